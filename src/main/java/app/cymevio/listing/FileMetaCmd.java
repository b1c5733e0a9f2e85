/*
 * Fetches server metadata for the single file named by fileInfo.fs_id and uses it to fill in that
 * file's download link. execute() sends a GET request and reads the whole body. It then checks
 * that the first returned entry still matches the category, directory flag, server timestamps and
 * size held in fileInfo. Only then are dlink, its md5 and the fetch time written back into that
 * same fileInfo object. A mismatch, an empty list or a non-200 reply raises CmdExcp, so the caller
 * gets either an updated fileInfo or an exception.
 */
package app.cymevio.listing;

import com.selmezo.cymevio.FileInfo;
import com.selmezo.core.NetDiskCmd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileMetaCmd extends NetDiskAction {

    public final FileInfo fileInfo;
    public final String accessToken;

    public FileMetaCmd(final String accessToken, final FileInfo fileInfo) {
        this.accessToken = accessToken;
        this.fileInfo = fileInfo;
    }

    @Override
    public void execute() throws NetDiskCmd.CmdExcp {
        // param
        String requestUrl = base.util.HttpUtils.server("https://pan.baidu.com") + "/rest/2.0/xpan/multimedia?method=filemetas&access_token=";
        requestUrl += accessToken;
        // The fsids value is a one-element JSON array: fs_id 42 gives fsids=[42]. It is appended
        // without URL encoding.
        requestUrl += "&fsids=[";
        requestUrl += fileInfo.fs_id;
        requestUrl += "]";
        requestUrl += "&thumb=1";
        requestUrl += "&dlink=1";
        requestUrl += "&extra=1";

        BufferedReader bufferedReader = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(requestUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent",
                    "pan.baidu.com");
            // Installs a new process-wide default CookieManager on each call, replacing whatever
            // default was set before.
            CookieHandler.setDefault(new CookieManager());
            connection.setRequestMethod("GET");
            // Connect and read timeouts are 5 000 ms each.
            connection.setConnectTimeout(5 * 1000);
            connection.setReadTimeout(5 * 1000);

            if (connection.getResponseCode() == 200) {
                InputStream inputStream = connection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) {
                    response.append(line);
                }

                try {
                    JSONObject obj = new JSONObject(response.toString());
                    JSONArray list = obj.getJSONArray("list");
                    // Only the first entry of list is examined, since the request named just one
                    // fs_id.
                    if(list.length() > 0) {
                        JSONObject item = list.getJSONObject(0);
                        int category = item.getInt("category");
                        int isdir = item.getInt("isdir");
                        int ctime = item.getInt("server_ctime");
                        int mtime = item.getInt("server_mtime");
                        // date_taken is optional: if it is missing or not an int, the exception is
                        // swallowed and token_time keeps its previous value.
                        try {
                            fileInfo.token_time = item.getInt("date_taken");
                        }
                        catch (final Exception e) {
                        }
                        long size = item.getLong("size");
                        String dlink = item.getString("dlink");
                        String serverName = item.getString("filename");
                        String md5 = item.getString("md5");
                        // The fields already held in fileInfo act as a staleness check: if any of
                        // them differs from the server's copy, the link is not saved and the call
                        // fails.
                        if(category == fileInfo.category
                                && isdir == fileInfo.isdir
                                && ctime == fileInfo.server_ctime
                                && mtime == fileInfo.server_mtime
                                && size == fileInfo.size) {
                            fileInfo.dlink = dlink;
                            fileInfo.dlink_md5 = md5;
                            Date date = new Date();
                            // Whole seconds since the epoch: a getTime() of 1234567890123 ms
                            // becomes 1234567890 after division, which then passes through a
                            // string into Integer.valueOf.
                            fileInfo.dlink_time = Integer.valueOf(String.valueOf(date.getTime() / 1000));
                        }
                        else {
                            throw new CmdExcp(-1, "文件信息不匹配");
                        }
                    }
                    else {
                        throw new CmdExcp(-1, "百度网盘返回数据错误");
                    }
                    // Returns here so the success path does not fall into the error-stream
                    // handling below.
                    return;
                } catch (final JSONException e) {
                    e.printStackTrace();
                    throw new CmdExcp("百度网盘返回数据错误", e);
                }
            }
            // A non-200 error body is parsed as JSON, and its errno and errmsg become the CmdExcp
            // code and message. If getErrorStream returns null, the exception that follows is
            // wrapped by the generic handler below.
            InputStream errorStream = connection.getErrorStream();
            bufferedReader = new BufferedReader(new InputStreamReader(errorStream));
            String line;
            StringBuilder errorResponse = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                errorResponse.append(line);
            }
            try {
                JSONObject obj = new JSONObject(errorResponse.toString());
                int errno = obj.getInt("errno");
                String errmsg = obj.getString("errmsg");
                throw new CmdExcp(errno, errmsg);
            } catch (final JSONException e) {
                e.printStackTrace();
                throw new CmdExcp("百度网盘返回数据错误", e);
            }

        } catch (final CmdExcp e) {
            // the server's error and the mismatch reach the caller as they are
            throw e;
        } catch (final Exception e) {
            // Any other failure, including runtime exceptions such as a number-format error, is
            // wrapped in a CmdExcp with a generic request-failed message.
            e.printStackTrace();
            throw new CmdExcp("百度网盘请求操作失败", e);
        } finally {
            // bufferedReader is still null if the failure came before any body was read; the
            // connection is disconnected on every path.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }

            if (connection != null)
                connection.disconnect();
        }
    }
}
