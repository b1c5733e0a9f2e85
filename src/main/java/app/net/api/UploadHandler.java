/*
 * Holds the state of one upload and builds and parses the bodies for its precreate and create
 * requests. computeHashes fills info with the hashes that buildPrecreateParams reads.
 * parsePrecreate then stores the upload id or the remote path in the same info, and
 * buildCreateParams reads the upload id. onResult stores each response and posts callback.
 */
package app.net.api;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadHandler extends AsyncResultHandler
{
	/**
	 * FAIL covers a nonzero errno, a return_type other than 1 or 2, and unparsable JSON.
	 */
	public enum PrecreateResult {
		FAIL,
		FILE_EXIST,
		FILE_NOT_EXIST
	}
	
	public UploadState info;
	
	public UploadHandler(AuthSession api)
	{
		super(api);
		info = new UploadState();
	}

	@Override
	public void onResult(String result)
	{
		this.result = result;
		handler.post(callback);
	}
	
	/**
	 * Builds the create body as key=value pairs joined by '&', with the path percent-encoded and
	 * the other values appended as they are. computeHashes and parsePrecreate must run first,
	 * because it reads blockList and uploadId. Example:
	 * path=%2Fa&size=5&rtype=1&isdir=0&uploadid=U&block_list=["h1","h2"].
	 */
	public String buildCreateParams()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("path");
		builder.append('=');
		builder.append(HttpUtils.encode(info.path));
		builder.append('&');
		builder.append("size");
		builder.append('=');
		builder.append(info.size);
		builder.append('&');
		builder.append("rtype");
		builder.append('=');
		// rtype and isdir are fixed at 1 and 0.
		builder.append(1);
		builder.append('&');
		builder.append("isdir");
		builder.append('=');
		builder.append(0);
		builder.append('&');
		builder.append("uploadid");
		builder.append('=');
		builder.append(info.uploadId);
		builder.append('&');
		builder.append("block_list");
		builder.append('=');
		builder.append('[');
		// An empty blockList gives block_list=[].
		for (int i=0; i<info.blockList.size(); i++) {
			builder.append('\"');
			builder.append(info.blockList.get(i));
			builder.append('\"');
			if (i < (info.blockList.size() - 1)) {
				builder.append(',');
			}
		}
		builder.append(']');
		
		return builder.toString();
	}
	
	/**
	 * Uses the same layout as buildCreateParams, with autoinit=1, content-md5 and slice-md5 in
	 * place of uploadid. It needs only computeHashes to have run, since blockList starts null.
	 * Example:
	 * path=P&size=5&rtype=1&isdir=0&autoinit=1&content-md5=C&slice-md5=S&block_list=["h1"].
	 */
	public String buildPrecreateParams()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("path");
		builder.append('=');
		builder.append(HttpUtils.encode(info.path));
		builder.append('&');
		builder.append("size");
		builder.append('=');
		builder.append(info.size);
		builder.append('&');
		builder.append("rtype");
		builder.append('=');
		builder.append(1);
		builder.append('&');
		builder.append("isdir");
		builder.append('=');
		builder.append(0);
		builder.append('&');
		builder.append("autoinit");
		builder.append('=');
		builder.append(1);
		builder.append('&');
		builder.append("content-md5");
		builder.append('=');
		builder.append(info.contentMd5);
		builder.append('&');
		builder.append("slice-md5");
		builder.append('=');
		builder.append(info.sliceMd5);
		builder.append('&');
		builder.append("block_list");
		builder.append('=');
		builder.append('[');
		for (int i=0; i<info.blockList.size(); i++) {
			builder.append('\"');
			builder.append(info.blockList.get(i));
			builder.append('\"');
			if (i < (info.blockList.size() - 1)) {
				builder.append(',');
			}
		}
		builder.append(']');
		
		return builder.toString();
	}
	
	/**
	 * return_type 1 stores uploadid and gives FILE_NOT_EXIST. return_type 2 stores the nested path
	 * as remotePath and gives FILE_EXIST.
	 */
	public UploadHandler.PrecreateResult parsePrecreate(String result)
	{
		JSONObject object;
		try {
			object = new JSONObject(result);
			int errno = object.getInt("errno");
			if (errno == 0) {
				int returnType = object.getInt("return_type");
				if (returnType == 1) {
					info.uploadId = object.getString("uploadid");
					return PrecreateResult.FILE_NOT_EXIST;
				} else if (returnType == 2) {
					// object now points at the nested info object, so path is read from there and
					// not from the top level.
					object = object.getJSONObject("info");
					info.remotePath = object.getString("path");
					return PrecreateResult.FILE_EXIST;
				}
			} 
		} catch (JSONException e) {
			// After the stack trace is printed, the method falls through to FAIL.
			e.printStackTrace();
		}
		return PrecreateResult.FAIL;
	}
}
