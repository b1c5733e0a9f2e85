/*
 * Adds nothing to AsyncResultHandler besides a constructor that passes the AuthSession on.
 */
package app.net.api;

public class RequestHandler extends AsyncResultHandler
{
	
	public RequestHandler(AuthSession api)
	{
		super(api);
	}
}
