/*
 * Process-wide holder of the current network type; each change is pushed to the registered
 * listeners synchronously, on the caller's thread.
 */
package com.selmezo.core;

import java.util.ArrayList;

public class NetworkState
{
	public enum Type
	{
		NONE,
		WIFI,
		MOBILE
	};
	
	public interface Listener
	{
		void onStateChanged(NetworkState.Type state);
	}
	
	public static NetworkState instance = new NetworkState();
	public Type state;
	public ArrayList<Listener> listeners = new ArrayList<>();
	
	public void setState(Type state)
	{
		this.state = state;
		synchronized (this.listeners)
		{
			// A listener must not add or remove listeners inside onStateChanged, or this for-each
			// iterator throws ConcurrentModificationException.
			for (Listener listener: this.listeners)
			{
				listener.onStateChanged(this.state);
			}
		}
	}
}
