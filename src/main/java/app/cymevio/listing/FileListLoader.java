/*
 * Pages through a remote file listing over HTTP and hands the collected entries to a callback.
 * Each pass of the loop builds a GET query from the fields and the current cursor, reads the body,
 * and turns each element of its list into a FileInfo. The cursor from each reply drives the next
 * request. Success is reported only once, after the last page, with every page's entries in a
 * single list. Any transport, status or parse failure goes to onError and ends the run without a
 * success call.
 */
package app.cymevio.listing;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selmezo.cymevio.FileInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Immutable request settings; run performs blocking network I/O on whatever thread calls it.
 */
public class FileListLoader implements Runnable {

    /**
     * Start offset of the first request; later pages use the cursor returned by the server
     * instead.
     */
    public final int cursor;
    public final String accessToken;
    public final FileListCallback callback;
    public final String path;
    public final int recursion;
    public final String order;
    /**
     * Sent only together with order, so it has no effect when order is null.
     */
    public final int desc;
    public final int limit;
    public final boolean web;
    public final boolean includeThumbs;
    public final boolean skipErrors;

    public FileListLoader(int cursor, String accessToken, FileListCallback callback,
                          String path, int recursion, String order, int desc, int limit, boolean web,
                          boolean includeThumbs, boolean skipErrors) {
        this.cursor = cursor;
        this.accessToken = accessToken;
        this.callback = callback;
        this.path = path;
        this.recursion = recursion;
        this.order = order;
        this.desc = desc;
        this.limit = limit;
        this.web = web;
        this.includeThumbs = includeThumbs;
        this.skipErrors = skipErrors;
    }

    @Override
    public void run() {
        // Collects entries across all pages, so the success callback receives the full listing
        // rather than only the last page.
        ArrayList<FileInfo> fileInfoList = new ArrayList<>();
        // Local copy because the field is final and the loop advances it. The do-while sends at
        // least one request even when this starts at zero or below.
        int cursor = this.cursor;
        do {
            URL url;
            int hasMore;
            JSONObject json;
            // Example: with cursor 0 and limit 100 the first query carries start=0&limit=100; a
            // reply of cursor 100 and has_more 1 makes the next pass use start=100.
            String stringURL = base.util.HttpUtils.server("https://pan.baidu.com") + "/rest/2.0/xpan/multimedia" +
                    "?method=listall" +
                    "&access_token=" + accessToken +
                    "&start=" + String.valueOf(cursor) +
                    "&limit=" + String.valueOf(limit) +
                    "&recursion=" + String.valueOf(recursion);
            // A null or empty path lists from the root; any other path is URL-encoded so
            // separators and spaces survive the query string.
            if (TextUtils.isEmpty(path))
                stringURL = stringURL + "&path=/";
            else
                stringURL = stringURL + "&path=" + Uri.encode(path);
            if (web) stringURL = stringURL + "&web=1";
            if (order != null) {
                stringURL += "&order=" + order;
                stringURL += "&desc=" + desc;
            }

            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                url = new URL(stringURL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "pan.baidu.com");
                // Installs a fresh process-wide default cookie handler on every page, replacing
                // whatever default was set before.
                CookieManager cookieManager = new CookieManager();
                CookieHandler.setDefault(cookieManager);
                connection.setRequestMethod("GET");
                // Connect and read each give up after five seconds, and the resulting IOException
                // ends the run through the catch below.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                StringBuilder buffer;
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(in));
                    buffer = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    try {
                        json = JSON.parseObject(buffer.toString());
                        // A missing errno makes unboxing throw, which the outer catch reports. A
                        // nonzero errno skips this block, reaching the -1 assignment with no
                        // callback at all.
                        if (json.getInteger("errno") == 0) {
                            // Set before the list is parsed. If a later entry throws, the catch
                            // still leads to -1, so entries from this page stay in the list but
                            // success is never reported.
                            cursor = json.getInteger("cursor");
                            hasMore = json.getInteger("has_more");
                            JSONArray array = json.getJSONArray("list");
                            for (int i = 0; i < array.size(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                int category = object.getInteger("category");
                                int isdir = object.getInteger("isdir");
                                int server_ctime = object.getInteger("server_ctime");
                                int local_mtime = object.getInteger("local_mtime");
                                // Directories carry no md5, so an empty string is stored for them.
                                String md5 = isdir == 1 ? "" : object.getString("md5");
                                long size = object.getLong("size");
                                int server_mtime = object.getInteger("server_mtime");
                                int local_ctime = object.getInteger("local_ctime");
                                String server_filename = object.getString("server_filename");
                                // This local shadows the field only inside the loop body. The
                                // success callback after the loop receives the requested path, not
                                // an entry's path.
                                String path = object.getString("path");
                                String fs_id = object.getString("fs_id");
                                FileInfo info = new FileInfo(category, isdir, server_ctime, local_mtime, md5,
                                        size, server_mtime, local_ctime, server_filename, path, fs_id);
                                // An entry without thumbs is added without them. A malformed thumbs
                                // object is reported, but the entry is still added and the page
                                // keeps going.
                                if ((info.isPicture() || info.isVideo()) && object.containsKey("thumbs")) {
                                    try {
                                        JSONObject thumbs = object.getJSONObject("thumbs");
                                        String url1 = thumbs.getString("url1");
                                        String url2 = thumbs.getString("url2");
                                        String url3 = thumbs.getString("url3");
                                        info.addThumbs(url1, url2, url3);
                                    } catch (Exception ex) {
                                        callback.onError("json error", buffer.toString());
                                        ex.printStackTrace();
                                    }
                                }
                                fileInfoList.add(info);
                            }
                            // the cursor from the response fetches the next page; without more pages the listing is done
                            if (hasMore != 1) cursor = 0;
                            // In a do-while, continue jumps straight to the condition after the
                            // finally block runs, skipping the -1 assignment. A positive cursor
                            // fetches another page, and zero finishes with success.
                            continue;
                        }
                    } catch (Exception e) {
                        // Covers an unparsable body and any entry with missing numeric fields,
                        // since the getInteger results are unboxed into ints.
                        callback.onError("succeed json error", "succeed json error：" + buffer.toString());
                        e.printStackTrace();
                    }
                } else {
                    InputStream in = connection.getErrorStream();
                    // A status without a body has no error stream; it is read as empty text.
                    reader = new BufferedReader(new InputStreamReader(in != null ? in : new ByteArrayInputStream(new byte[0])));
                    buffer = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    try {
                        // Error bodies are parsed with org.json rather than fastjson. A body
                        // without errno or errmsg, or an empty one, falls to the generic message
                        // with the HTTP status.
                        org.json.JSONObject errorJson = new org.json.JSONObject(buffer.toString());
                        String errno = String.valueOf(errorJson.getInt("errno"));
                        String errmsg = errorJson.getString("errmsg");
                        callback.onError(errno, errmsg);
                    } catch (Exception e) {
                        callback.onError("get error", "response:" + connection.getResponseCode());
                        e.printStackTrace();
                    }
                }
            } catch (MalformedURLException e) {
                callback.onError("get error", "MalformedURLException");
                e.printStackTrace();
            } catch (ProtocolException e) {
                callback.onError("get error", "ProtocolException");
                e.printStackTrace();
            } catch (IOException e) {
                callback.onError("get error", "IOException");
                e.printStackTrace();
            } finally {
                // The reader may be unset when the exception came from opening or configuring the
                // connection, so both cleanups are guarded.
                if (reader != null) try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            //当有错误时，停止录入cursor
            cursor = -1;
        } while (cursor > 0);
        //在cursor=0的情况下返回结果
        if (cursor == 0)
            callback.onSuccess(path, fileInfoList, cursor);
    }
}
