package base.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils
{
	/**
	 * The one server setting: the system property "selmezo.server" (e.g. "http://127.0.0.1:8080")
	 * replaces the scheme and host of every cloud, sign-in and upgrade URL; unset, realBase stays.
	 */
	public static String server(String realBase)
	{
		return System.getProperty("selmezo.server", realBase);
	}

	/**
	 * A GET connection, not yet connected, so the caller may still add headers or a body. An empty
	 * userAgent sends the default one.
	 */
	public static HttpURLConnection openConnection(String url, String userAgent) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (userAgent != null && !userAgent.isEmpty()) {
			conn.setRequestProperty("User-Agent", userAgent);
		}
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		return conn;
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it; null gives an empty text.
	 */
	public static StringBuilder readStream(InputStream in) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		if (in == null) {
			return sb;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			sb.append(out.toString("UTF-8"));
		} finally {
			in.close();
		}
		return sb;
	}
}
