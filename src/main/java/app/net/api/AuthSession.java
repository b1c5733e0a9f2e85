/*
 * Holds one shared session (the static instance) with an app key and an AccessTokenManager, drives
 * an OAuth token login through dialogs, and sends HTTP requests that carry the stored token. login
 * sets clientId, calls initTokenManager, then either asks the user to confirm or goes straight to
 * showAuthorizeDialog, which reports to the caller's AuthListener through an AuthCallbackAdapter.
 * download, post, upload and requestApi each add an access_token taken from getAccessToken, except
 * requestApi's public branch, which adds client_id instead. tokenManager starts null, so
 * initTokenManager must run before any token-dependent call.
 */
package app.net.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import app.netdisk.ui.ConfirmDialog;

import com.baidu.api.AccessTokenManager;
import com.baidu.api.BaiduException;
import com.selmezo.R;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

/**
 * 这个类用来保存授权时获取的Access Token，并提供相应的接口和网络请求。
 * <p>
 * 这个类默认使用了Access Token表明用户的身份，并通过requestApi()函数来完成网络请求。
 */
public class AuthSession
{
    /**
     * 创建时返回的实例对象。
     */
    public static AuthSession instance = new AuthSession();

    /**
     * 申请的AppKey。
     */
    public String clientId;

    /**
     * 管理Access Token的实例。
     */
    public AccessTokenManager tokenManager;

    /**
     * 授权时请求的权限。
     */
    public static final String[] scopes = { "basic", "netdisk" };

    /**
     * Chooses between three outcomes from tokenManager.o() and tokenManager.n(): a yes/no
     * confirmation dialog, an immediate onComplete(null), or a call to showAuthorizeDialog.
     */
    public void login(final Context context,
                      String title, String msg,
                      final AuthDialog.AuthListener authListener) {
        // clientId is assigned on every login, so showAuthorizeDialog and the public branch of
        // requestApi only see this value after login has run at least once.
        clientId = "YOUR_CLIENT_ID";

        initTokenManager(context);

        if (!this.tokenManager.o()) {
            final ConfirmDialog dialog = new ConfirmDialog(context, title, msg, R.style.MyDialog);
            ConfirmDialog.DialogBooleanClickListener positiveListener =
                    new ConfirmDialog.DialogBooleanClickListener()
                    {
                        @Override
                        public boolean onClick(DialogInterface dialogInterface, int which) {
                            // Both flags are false, so the authorize URL carries neither
                            // force_login nor confirm_login.
                            showAuthorizeDialog(context, false, false, authListener);
                            return true;
                        }
                    };
            dialog.yesLabel = "是";
            dialog.yesListener = positiveListener;
            ConfirmDialog.DialogClickListener negativeListener = new ConfirmDialog.DialogClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Declining only shows a toast and never calls authListener, so the caller
                    // gets no callback in this case.
                    Toast.makeText(context, "您取消了登录，操作中止。", Toast.LENGTH_SHORT).show();
                }
            };
            dialog.noLabel = "否";
            dialog.noListener = negativeListener;
            dialog.show();
        } else {
            if (!this.tokenManager.n()) {
                authListener.onComplete(null);
            } else {
                // showAuthorizeDialog checks o() again; if it still returns true, the listener
                // receives an empty Bundle there instead of the null given one branch above.
                showAuthorizeDialog(context, false, false, authListener);
            }
        }
    }

    /**
     * If o() returns true, completes at once with an empty Bundle; otherwise builds the authorize
     * URL and shows an AuthDialog whose result goes through an AuthCallbackAdapter to
     * authListener.
     */
    public void showAuthorizeDialog(Context context, boolean forceLogin, boolean confirmLogin, AuthDialog.AuthListener authListener) {
        if (this.tokenManager.o()) {
            authListener.onComplete(new Bundle());
        } else {
            // The adapter receives this session as well as the caller's listener.
            AuthCallbackAdapter authorizeListener = new AuthCallbackAdapter(this, authListener);

            // The cookie sync manager is created before the authorize dialog is shown.
            CookieSyncManager.createInstance(context);

            // With no flags set, the query holds client_id, redirect_uri=oob, response_type=token
            // and display=mobile, plus scope.
            Bundle params = new Bundle();
            params.putString("client_id", this.clientId);
            params.putString("redirect_uri", "oob");
            params.putString("response_type", "token");
            params.putString("display", "mobile");

            if (forceLogin) {
                params.putString("force_login", "1");
            }
            if (confirmLogin) {
                params.putString("confirm_login", "1");
            }
            if (scopes.length > 0) {
                // The two scopes are joined with a space, giving "basic netdisk".
                params.putString("scope", TextUtils.join(" ", scopes));
            }
            // The host goes through base.util.HttpUtils.server, while the query is encoded by this
            // package's HttpUtils.
            String url = base.util.HttpUtils.server("https://openapi.baidu.com") + "/oauth/2.0/authorize?" + HttpUtils.encodeUrl(params);
            Log.d("Baidu-Authorize URL", url);

            // A result other than 0 (PERMISSION_GRANTED) means INTERNET is not granted, so a
            // notice is shown and authListener is never called.
            if (context.checkCallingOrSelfPermission("android.permission.INTERNET") != 0) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("没有权限");
                alertDialog.setMessage("应用需要访问互联网的权限");
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
            } else {
                new AuthDialog(context, url, authorizeListener).show();
            }
        }
    }

    public String download(String url, Bundle bundle, String savePath)
            throws IOException
    {
        Bundle requestParams = new Bundle();
        if (bundle != null) {
            requestParams.putAll(bundle);
        }
        // The token is put after the caller's bundle, so any access_token the caller supplied is
        // replaced.
        requestParams.putString("access_token", getAccessToken());
        InputStream inputStream = null;
        try
        {
            String requestUrl;
            // Uses & when the URL already has a query, otherwise ?, so existing parameters are
            // kept.
            if (url.contains("?")) {
                requestUrl = url + "&" + HttpUtils.encodeUrl(requestParams);
            } else {
                requestUrl = url + "?" + HttpUtils.encodeUrl(requestParams);
            }
            HttpURLConnection httpConnection;
            String result;
            // 手动跟随302跳转
            for (;;)
            {
                httpConnection = HttpUtils.openConnection(requestUrl, "GET", null);
                httpConnection.setInstanceFollowRedirects(false);
                httpConnection.connect();
                int responseCode = httpConnection.getResponseCode();
                result = String.format("response:%d", Integer.valueOf(responseCode));

                // Only 302 is followed by hand; any other status, including 301 or 307, ends the
                // loop and that response is read.
                if (302 != responseCode) {
                    break;
                }
                requestUrl = httpConnection.getHeaderField("Location");
                httpConnection.disconnect();
            }
            // For a final status of 400 or above, HttpURLConnection throws an IOException here, so
            // no file is written.
            inputStream = httpConnection.getInputStream();
            BufferedInputStream bufferedInput = new BufferedInputStream(inputStream);

            FileOutputStream fileOutput = new FileOutputStream(savePath);
            BufferedOutputStream bufferedOutput = new BufferedOutputStream(fileOutput);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = bufferedInput.read(buffer, 0, 1024)) != -1) {
                bufferedOutput.write(buffer, 0, read);
            }
            bufferedInput.close();
            bufferedOutput.close();
            // Returns only the last status as text, for example "response:200"; the body goes to
            // savePath.
            return result;
        }
        finally
        {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    public String post(String url, Bundle bundle, String body)
            throws BaiduException, IOException
    {
        Bundle requestParams = new Bundle();
        // Here the token goes in first, so an access_token in the caller's bundle takes precedence
        // over the stored one.
        requestParams.putString("access_token", getAccessToken());
        requestParams.putAll(bundle);
        String contentType = "application/x-www-form-urlencoded;charset=" + "UTF-8";

        InputStream inputStream = null;
        try
        {
            url = HttpUtils.appendParams(url, requestParams);
            HttpURLConnection connection = HttpUtils.openConnection(url, "POST", contentType);
            connection.setDoOutput(true);
            // The body is written as UTF-8, matching the charset declared in the content type.
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            writer.write(body);
            writer.close();
            int responseCode = connection.getResponseCode();
            // On any status other than 200 the error stream is read, so error bodies still reach
            // checkResponse.
            if (200 == responseCode) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }
            // url is reused to hold the response body, which becomes the return value.
            url = HttpUtils.readStream(inputStream);
        }
        finally
        {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        // Checked only after the finally block, so the stream is closed even when checkResponse
        // throws.
        HttpUtils.checkResponse(url);

        return url;
    }

    /**
     * Posts data as a single multipart part named "file" with no filename; the token and the
     * bundle's entries go into the query string, with the bundle winning on an access_token clash.
     */
    public String upload(String url, Bundle bundle, byte[] data)
            throws IOException
    {
        Bundle requestParams = new Bundle();
        requestParams.putString("access_token", getAccessToken());
        requestParams.putAll(bundle);
        String requestUrl = HttpUtils.appendParams(url, requestParams);

        HttpPost post = new HttpPost(requestUrl);
        // Waits up to 5000 ms for a pooled connection, 5000 ms to connect and 15000 ms between
        // packets.
        post.setConfig(RequestConfig.custom().setConnectionRequestTimeout(5000)
                .setConnectTimeout(5000).setSocketTimeout(15000).build());
        post.setEntity(MultipartEntityBuilder.create().setContentType(ContentType.MULTIPART_FORM_DATA)
                .addBinaryBody("file", data, ContentType.DEFAULT_BINARY, null).build()); // one part, no filename
        // Both the response and the client are closed when the block exits, including on an
        // exception.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            HttpEntity entity = response.getEntity();
            // A response with no entity yields an empty string rather than null.
            return entity == null ? "" : EntityUtils.toString(entity, "utf-8");
        }
    }

    public String getAccessToken()
    {
        // Calls tokenManager.m() only when field a is null, then returns whatever a holds
        // afterwards, which can still be null.
        if (tokenManager.a == null) {
            tokenManager.m();
        }
        return tokenManager.a;
    }

    /**
     * 向指定的url发送请求，函数会自动附上access_token或client_id，并发起网络请求。
     * <p>
     * url路径的第一段为rest或api时附上access_token，为public时附上client_id，其他情况不发起请求并返回null。
     *
     * @param url 完整的请求地址，例如：https://openapi.baidu.com/rest/2.0/pcs/file
     * @param params 请求内附上的参数，可以为null
     * @return 请求的返回结果
     * @throws BaiduException 如果请求返回baidu错误，将会抛出此异常
     * @throws IOException 如果请求的过程中发生io错误，将会抛出此异常
     */

    public String requestApi(String url, Bundle params) throws BaiduException, IOException{
        String[] parts = url.split("/");
        String name = parts[3];

        // 使用access token表明用户身份的请求
        if ("rest".equals(name) || "api".equals(name)) {
            Bundle tokenParams = new Bundle();
            // The token is put first, so an access_token in params overrides it.
            tokenParams.putString("access_token", getAccessToken());
            if (params != null) {
                tokenParams.putAll(params);
            }
            String resp = HttpUtils.openUrl(url, tokenParams);
            HttpUtils.checkResponse(resp);
            return resp;
        }

        // 这里处理使用client id的请求
        if ("public".equals(name)) {
            Bundle clientIdParams = new Bundle();
            clientIdParams.putString("client_id", this.clientId);
            if (params != null) {
                clientIdParams.putAll(params);
            }
            String resp = HttpUtils.openUrl(url, clientIdParams);
            HttpUtils.checkResponse(resp);
            return resp;
        }

        // Any other first segment sends nothing and returns null, which callers must handle.
        return null;
    }

    /**
     * 初始化AccessTokenManager，已存在时更新其context。
     *
     * @param context 当前的Context
     */

    public void initTokenManager(Context context) {
        // A non-zero result means ACCESS_NETWORK_STATE is missing; this only logs a warning and
        // setup goes on.
        if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != 0) {
            Log.w("Baidu", "App miss permission android.permission.ACCESS_NETWORK_STATE! Some mobile's WebView don't display page!");
        }

        // Creates the manager on first use; later calls keep the same instance, assign the new
        // context to its field d, and call k().
        if (this.tokenManager == null) {
            this.tokenManager = new AccessTokenManager(context);
        } else {
            this.tokenManager.d = context;

            this.tokenManager.k();
        }

        // m() runs on both the create and the update path.
        this.tokenManager.m();
    }
}
