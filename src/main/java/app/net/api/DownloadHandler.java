/*
 * Handles results the same way as AsyncResultHandler: it stores the result and posts callback.
 */
package app.net.api;

public class DownloadHandler extends AsyncResultHandler
{
	public DownloadHandler(AuthSession api)
	{
		super(api);
	}

	@Override
	public void onResult(String result)
	{
		this.result = result;
		handler.post(callback);
	}
}
