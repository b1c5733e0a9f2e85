/*
 * Holds the visibility state shared by a fragment and its callback: the pending-show flag and a
 * lazily created listener list. notifyVisible sends each change to every listener in the order
 * added, and VisibilityCallback is what the fragment implements so the flag, the raw hint and
 * change events can be reached through the helper.
 */
package app.netdisk.ui;

import android.annotation.SuppressLint;

import androidx.fragment.app.Fragment;

import java.util.LinkedList;
import java.util.List;

@SuppressLint("LongLogTag")
public class VisibilityHelper {

	public boolean userVisible; // 待显示标记：父Fragment可见后需要重新显示

	/**
	 * Null until the first listener is added; notifyVisible and removeOnUserVisibleListener both
	 * allow for the null list.
	 */
	public List<OnUserVisibleListener> listeners;

	/**
	 * 当前的fragment实例
	 */
	public Fragment fragment;
	public VisibilityCallback callback;
	
	public VisibilityHelper(Fragment fragment, VisibilityCallback callback) {
		this.fragment = fragment;
		this.callback = callback;
	}

	//======== visibility listeners ========

	public final void notifyVisible(boolean visible, boolean fromLifecycle) {
		List<OnUserVisibleListener> listeners = this.listeners;
		if (listeners != null && listeners.size() > 0) {
			for (OnUserVisibleListener listener : this.listeners) {
				listener.onUserVisibleChanged(visible, fromLifecycle);
			}
		}
	}

	public void addOnUserVisibleListener(OnUserVisibleListener listener) {
		// Null listeners are ignored; adding the same listener twice makes it called twice.
		if (listener != null) {
			if (listeners == null) {
				listeners = new LinkedList<OnUserVisibleListener>();
			}
			listeners.add(listener);
		}
	}

	public void removeOnUserVisibleListener(OnUserVisibleListener listener) {
		if (listener != null) {
			List<OnUserVisibleListener> listeners = this.listeners;
			if (listeners != null) {
				listeners.remove(listener);
			}
		}
	}

	public interface OnUserVisibleListener {

		public void onUserVisibleChanged(boolean visible, boolean fromLifecycle);
	}
	
	//======== callback methods ========

	public interface VisibilityCallback {

		public boolean isUserVisible(); // 获取userVisible属性

		public void setUserVisible(boolean userVisible); // 设置userVisible属性

		public void onSetVisible(boolean isUserVisible); // 调用父类的setUserVisibleHint(boolean)

		public void onVisibilityChanged(boolean isUserVisible, boolean isInnerFragment); // 不可见到可见以及可见到不可见的变换
		
	}
}
