/*
 * Base for the handlers: holds the AuthSession used for calls and starts a given task on a new
 * thread.
 */
package app.net.api;

public class ApiClient {
	public AuthSession api;
	
	public interface ResultCallback {
		public void onResult(String result);
	}
	
	public ApiClient(AuthSession api)
	{
		this.api = api;
	}
	
	public void runAsync(Runnable task)
	{
		new Thread(task).start();
	}
}
