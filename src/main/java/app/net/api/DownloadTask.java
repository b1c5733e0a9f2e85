package app.net.api;

import android.os.Bundle;

import com.baidu.api.BaiduException;

import java.io.IOException;

public class DownloadTask implements Runnable
{
	public final DownloadHandler handler;
	public final Bundle params;
	public final String accessToken;
	
	public DownloadTask(DownloadHandler handler, Bundle params, String accessToken)
	{
		this.handler = handler;
		this.params = params;
		this.accessToken = accessToken;
	}

	@Override
	public void run()
	{
		// A BaiduException or IOException ends the task without onResult, so no callback is
		// posted.
		try {
			final String result = handler.api.downloadFile("https://d.pcs.baidu.com/rest/2.0/pcs/file?method=download", params, accessToken);
			handler.onResult(result);
		} catch (BaiduException e) {
		} catch (IOException e) {
		}
	}
}
