/*
 * Base for file-manager commands that POST a form body to the remote disk service and turn the
 * reply into success or failure. A subclass supplies the operation name through the constructor
 * and the body through requestBody(). execute() puts the operation and token in the URL and sends
 * the body. It returns normally only for HTTP 200 with errno 0; every other outcome raises
 * CmdExcp.
 */
package app.cymevio.listing;

import base.util.HttpUtils;

import com.selmezo.core.NetDiskCmd;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetCmd extends NetDiskCmd {
    public String operation = null;
    public String accessToken = null;

    public NetCmd(final String accessToken,final String operation) {
        this.accessToken = accessToken;
        this.operation = operation;
    }

    public abstract String requestBody();

    @Override
    public void execute() throws NetDiskCmd.CmdExcp {
        String url = HttpUtils.server("https://pan.baidu.com") + "/rest/2.0/xpan/file?method=filemanager&access_token=";
        url += accessToken;
        url += "&opera=";
        url += operation;
        HttpURLConnection connection = null;
        try {
            connection = HttpUtils.openConnection(url, "pan.baidu.com");
            // requestBody() is called here once per execute(), and its result is passed to
            // writePostBody before the response code is read.
            writePostBody(connection, requestBody());

            if(connection.getResponseCode() == 200) {
                StringBuilder response = HttpUtils.readStream(connection.getInputStream());
                try {
                    JSONObject obj = new JSONObject(response.toString());
                    int errno = obj.getInt("errno");
                    // A 200 reply can still carry a non-zero errno, which is raised as a CmdExcp
                    // with that code.
                    if(errno != 0)
                        throw new CmdExcp(errno, "百度网盘命令返回失败");
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new CmdExcp("百度网盘返回数据错误", e);
                }
            }
            else {
                // Non-200 replies are read from the error stream as JSON holding errno and errmsg.
                StringBuilder response = HttpUtils.readStream(connection.getErrorStream());
                try {
                    JSONObject obj = new JSONObject(response.toString());
                    int errno = obj.getInt("errno");
                    String errmsg = obj.getString("errmsg");
                    throw new CmdExcp(errno, errmsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new CmdExcp("百度网盘返回数据错误", e);
                }
            }
        }
        catch(final MalformedURLException e) {
            // These two subclasses of IOException are caught before the IOException clause so they
            // keep their own message; other I/O errors get a generic network-error text.
            e.printStackTrace();
            throw new CmdExcp(e.getMessage(), e);
        }
        catch(final ProtocolException e) {
            e.printStackTrace();
            throw new CmdExcp(e.getMessage(), e);
        }
        catch(final IOException e) {
            e.printStackTrace();
            throw new CmdExcp("网络错误，请稍后重试", e);
        }
        finally {
            if(connection != null)
                connection.disconnect();
        }
    }
}
