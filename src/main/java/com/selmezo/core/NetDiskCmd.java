/*
 * Base for network commands: subclasses implement execute, can send a POST body through
 * writePostBody, and report outcomes through Callback and CmdExcp.
 */
package com.selmezo.core;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;

public abstract class NetDiskCmd
{
	/**
	 * Must run before the response is read, because HttpURLConnection rejects a method change once
	 * connected; closing the writer also closes the request stream.
	 */
	public void writePostBody(HttpURLConnection conn, String body) throws IOException
	{
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		PrintWriter writer = new PrintWriter(conn.getOutputStream());
		writer.print(body);
		writer.flush();
		writer.close();
	}
	
	abstract public void execute() throws CmdExcp;

	public class CmdExcp extends Exception
	{
		public CmdExcp(int httpcode, String message)
		{
			super(message);
		}
		
		public CmdExcp(String msg, Exception e)
		{
			super(msg, e);
		}
	}
	
	public interface Callback
	{
		void onSuccess();
		void onError(CmdExcp error);
	}
}
