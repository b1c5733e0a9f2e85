/*
 * Stores a result and posts callback to the Handler created in the constructor. callback therefore
 * runs on the thread that built this object, and that thread needs a Looper.
 */
package app.net.api;

import android.os.Handler;

public class AsyncResultHandler extends ApiClient implements ApiClient.ResultCallback
{
	public Handler handler;
	public String result;
	public Runnable callback;
	
	public AsyncResultHandler(AuthSession api)
	{
		super(api);
		handler = new Handler();
		result = null;
		callback = null;
	}

	@Override
	public void onResult(String result)
	{
		this.result = result;
		handler.post(callback);
	}
}
