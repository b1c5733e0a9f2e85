/*
 * Downloads a file with the handler's AuthSession into savePath. It passes the returned string, or
 * an IOException's message, to handler.onResult, which posts its callback.
 */
package app.net.api;

import android.os.Bundle;

import java.io.IOException;

public class DownloadTask implements Runnable
{
	public final DownloadHandler handler;
	public final Bundle params;
	public final String savePath;
	
	public DownloadTask(DownloadHandler handler, Bundle params, String savePath)
	{
		this.handler = handler;
		this.params = params;
		this.savePath = savePath;
	}

	@Override
	public void run()
	{
		// An IOException ends the task with its message as the result.
		try {
			// The base address comes from base.util.HttpUtils.server, and the download path is
			// appended to it.
			final String result = handler.api.download(base.util.HttpUtils.server("https://d.pcs.baidu.com") + "/rest/2.0/pcs/file?method=download", params, savePath);
			handler.onResult(result);
		} catch (IOException e) {
			handler.onResult(e.getMessage());
		}
	}
}
