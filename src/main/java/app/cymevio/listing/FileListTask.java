/*
 * Builds a list request for one remote directory from the token, paging, ordering and filter
 * flags. It fetches the listing with a blocking GET and parses the JSON into FileInfo entries.
 * Failures report through callback.onError. onSuccess runs only after the reader and connection
 * are released, and only when the local errno has been set to 0. A thumbnail block that fails to
 * parse reports onError but does not stop the listing, so one run can call onError and then
 * onSuccess.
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

import app.common.text.util.StringUtils;

public class FileListTask implements Runnable
{
    public final FileListCallback callback;
    public final String accessToken;
    public final String dir;

    public final String order;
    /**
     * desc is sent only when order is non-null.
     */
    public final int desc;

    public final int start;
    public final int limit;
    public final boolean webMode;
    public final boolean filesOnly;
    public final boolean hideEmpty;

    public FileListTask(String accessToken,
                        FileListCallback cb,
                        String path,
                        String order,
                        int desc,
                        int start,
                        int limit,
                        boolean web,
                        boolean filesOnly,
                        boolean hideEmpty)
    {
        this.accessToken = accessToken;
        callback = cb;
        dir = path;
        this.order = order;
        this.desc = desc;

        this.start = start;
        this.limit = limit;
        webMode = web;
        this.filesOnly = filesOnly;
        this.hideEmpty = hideEmpty;
    }

    @Override
    public void run()
    {
        ArrayList<FileInfo> files = new ArrayList<>();

        // Stays -1 unless the response parses with code 0 or -9. Any other outcome leaves it at
        // -1, which suppresses onSuccess at the end.
        int errno = -1;

        // Example: start 0, limit 100, empty dir, web off, filesOnly and hideEmpty false, and
        // order null give a query ending in &start=0&limit=100&dir=/&folder=1&showempty=1.
        String url = base.util.HttpUtils.server("https://pan.baidu.com") + "/rest/2.0/xpan/file?method=list&access_token="+accessToken+
                "&start="+String.valueOf(start)+
                "&limit="+String.valueOf(limit);

        if (TextUtils.isEmpty(dir)) {
            url = StringUtils.concat(url, "&dir=/");
        } else {
            // Uri.encode also escapes the slashes, so "/a b" is sent as %2Fa%20b.
            url = StringUtils.concat(url, "&dir=", Uri.encode(dir));
        }

        if (webMode) {
            url = StringUtils.concat(url, "&web=web");
        }

        if (filesOnly) {
            url = StringUtils.concat(url, "&folder=0");
        } else {
            url = StringUtils.concat(url, "&folder=1");
        }

        if (hideEmpty) {
            url = StringUtils.concat(url, "&showempty=0");
        } else {
            url = StringUtils.concat(url, "&showempty=1");
        }

        // order is appended as given, without encoding.
        if (order!=null) {
            url += ("&order=" + order + "&desc=" + desc);
        }

        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            conn = (HttpURLConnection)(new URL(url)).openConnection();
            conn.setRequestProperty("User-Agent", "pan.baidu.com");
            // Replaces the process-wide default cookie handler on every run, after this connection
            // has already been opened.
            CookieManager manager = new CookieManager();
            CookieHandler.setDefault(manager);
            conn.setRequestMethod("GET");
            // Both timeouts are 10 seconds; when one expires, it surfaces as an IOException in the
            // catch below.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int responseCode = conn.getResponseCode();
            // Non-200 responses end the run with onError only. The finally block
            // still closes the reader and disconnects.
            if (responseCode != 200) {
                InputStream errorStream = conn.getErrorStream();
                // A status without a body has no error stream; it is read as empty text.
                reader = new BufferedReader(new InputStreamReader(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0])));
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) sb.append(line);

                try {
                    // If the body is not JSON or lacks errno or errmsg, the fallback below reports
                    // the HTTP status instead.
                    org.json.JSONObject object = new org.json.JSONObject(sb.toString());
                    String errCode = String.valueOf(object.getInt("errno"));
                    String errDesc = object.getString("errmsg");
                    callback.onError(errCode, errDesc);
                } catch (Exception e) {
                    callback.onError("get error", "response:" + responseCode);
                    e.printStackTrace();
                }
                return;
            }

            InputStream stream = conn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);

            try {
                JSONObject json = JSON.parseObject(sb.toString());
                // A missing errno makes getInteger return null, and unboxing that null throws into
                // the catch below.
                int code = json.getInteger("errno");
                // The do/while(false) is a block that break can leave. Every break skips the errno
                // = 0 at its end, and only the -9 case sets errno itself.
                do {
                    // -9 is reported as an empty listing
                    if (code == -9) {
                        errno = 0;
                        break;
                    }
                    if (code == -7) {
                        callback.onError("网盘返回错误", "文件或目录无权访问");
                        break;
                    }
                    // -7 and every other non-zero code report once and leave errno at -1, so no
                    // success follows.
                    if (code != 0) {
                        callback.onError("网盘返回错误", "错误码:" + code);
                        break;
                    }

                    // A missing list makes list.size() throw, which the outer catch reports along
                    // with the body.
                    JSONArray list = json.getJSONArray("list");
                    JSONObject entry = null;
                    for (int idx = 0; idx < list.size(); idx++) {
                        entry = list.getJSONObject(idx);
                        // Directories get an empty md5 rather than reading the field.
                        FileInfo file = new FileInfo(
                                entry.getInteger("category"),
                                entry.getInteger("isdir"),
                                entry.getInteger("server_ctime"),
                                entry.getInteger("local_mtime"),
                                entry.getInteger("isdir") == 1 ? "" : entry.getString("md5"),
                                entry.getLong("size"),
                                entry.getInteger("server_mtime"),
                                entry.getInteger("local_ctime"),
                                entry.getString("server_filename"),
                                entry.getString("path"),
                                entry.getString("fs_id"));
                        // An entry without thumbs is listed without them.
                        if ((file.isPicture() || file.isVideo()) && entry.containsKey("thumbs")) {
                            try {
                                JSONObject thumbs = entry.getJSONObject("thumbs");
                                file.addThumbs(thumbs.getString("url1"),
                                        thumbs.getString("url2"),
                                        thumbs.getString("url3"));
                            } catch (Exception e) {
                                // A malformed thumbs object reports the whole body, yet the entry
                                // is still added and the loop continues.
                                callback.onError("json error", sb.toString());
                                e.printStackTrace();
                            }
                        }

                        files.add(file);
                    }
                    // Reached only after every entry is processed; an exception inside the loop
                    // skips it, so no success is reported.
                    errno = 0;
                } while (false);
            } catch (Exception e) {
                // Every parse failure here, including a null being unboxed, is reported with the
                // full response body.
                callback.onError("succeed json error", "succeed json error：" + sb.toString());
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            callback.onError("get error", "MalformedURLException");
            e.printStackTrace();
        } catch (ProtocolException e){
            callback.onError("get error","ProtocolException");
            e.printStackTrace();
        } catch (IOException e) {
            callback.onError("get error", "IOException");
            e.printStackTrace();
        }finally {
            // Runs on every path, including the early return for non-200 statuses.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        if (errno == 0) {
            // Runs after cleanup, outside the try. The filter passed is 0 here, and for code -9
            // the list is empty.
            callback.onSuccess(dir, files, 0);
        }
    }
}
