/*
 * Adds nothing to RequestHandler; it only passes the AuthSession to the base constructor.
 */
package app.net.api;

public class FileOpHandler extends RequestHandler
{
	public FileOpHandler(AuthSession api)
	{
		super(api);
	}
}
