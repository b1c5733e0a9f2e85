package app.net.api;

import android.os.Bundle;

import com.baidu.api.BaiduException;

import java.io.IOException;

public class RequestTask implements Runnable
{
	public final RequestHandler handler;
	public final String url;
	public final Bundle params;
	public final ApiClient.ResultCallback callback;
	
	public RequestTask(RequestHandler handler, String url, Bundle params, ApiClient.ResultCallback callback)
	{
		this.handler = handler;
		this.url = url;
		this.params = params;
		this.callback = callback;
	}

	@Override
	public void run()
	{
		try {
			final String result = handler.api.requestApi(url, params);
			// Results go to callback, not to handler; handler only supplies api. On BaiduException
			// or IOException, callback gets the error's message.
			callback.onResult(result);
		} catch (BaiduException e) {
			callback.onResult(e.getMessage());
		} catch (IOException e) {
			callback.onResult(e.getMessage());
		}
	}
}
