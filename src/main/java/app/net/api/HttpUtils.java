package app.net.api;

import android.os.Bundle;

import com.baidu.api.BaiduException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求的工具函数，供AuthSession使用。
 */
public class HttpUtils
{
	/**
	 * Joins the parameters as key=value pairs with '&'. Each value is String.valueOf of what the
	 * Bundle holds, percent-encoded in UTF-8 (a space as %20).
	 */
	public static String encodeUrl(Bundle params)
	{
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		for (String key : params.keySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(encode(key)).append('=').append(encode(String.valueOf(params.get(key))));
		}
		return sb.toString();
	}

	static String encode(String value)
	{
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A connection with the cloud drive's User-Agent, not yet connected. contentType may be null.
	 */
	public static HttpURLConnection openConnection(String url, String method, String contentType)
			throws IOException
	{
		HttpURLConnection conn = base.util.HttpUtils.openConnection(url, "pan.baidu.com");
		conn.setRequestMethod(method);
		if (contentType != null) {
			conn.setRequestProperty("Content-Type", contentType);
		}
		return conn;
	}

	/**
	 * Appends the encoded parameters after '?', or after '&' when url already has a query.
	 */
	public static String appendParams(String url, Bundle params)
	{
		return url + (url.contains("?") ? "&" : "?") + encodeUrl(params);
	}

	/**
	 * The whole stream as UTF-8 text; null gives "".
	 */
	public static String readStream(InputStream in) throws IOException
	{
		return base.util.HttpUtils.readStream(in).toString();
	}

	/**
	 * Throws when the answer is a JSON error: error_code with error_msg, or an OAuth error with
	 * error_description. Any other text passes.
	 */
	public static void checkResponse(String response) throws BaiduException
	{
		if (response == null || !response.trim().startsWith("{")) {
			return;
		}
		try {
			JSONObject json = new JSONObject(response);
			if (json.has("error_code")) {
				throw new BaiduException(json.getString("error_code") + ": " + json.optString("error_msg"));
			}
			if (json.has("error")) {
				throw new BaiduException(json.getString("error") + ": " + json.optString("error_description"));
			}
		} catch (JSONException e) {
			throw new BaiduException("bad response: " + response);
		}
	}

	/**
	 * GET url with the parameters; returns the body, or the error body for a status other than 200.
	 */
	public static String openUrl(String url, Bundle params) throws IOException
	{
		HttpURLConnection conn = openConnection(appendParams(url, params), "GET", null);
		try {
			return readStream(conn.getResponseCode() == 200 ? conn.getInputStream() : conn.getErrorStream());
		} finally {
			conn.disconnect();
		}
	}
}
