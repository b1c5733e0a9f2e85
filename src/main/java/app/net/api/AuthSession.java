package app.net.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import b.u.s;

import app.netdisk.ui.ConfirmDialog;

import com.baidu.api.AccessTokenManager;
import com.baidu.api.BaiduException;
import com.selmezo.R;

import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.impl.client.BasicCookieStore;
import cz.msebera.android.httpclient.impl.cookie.DefaultCookieSpecProvider;
import cz.msebera.android.httpclient.impl.cookie.RFC6265CookieSpecProvider;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.ssl.SSLInitializationException;
import cz.msebera.android.httpclient.util.CharArrayBuffer;

import d.a.a.a.d0.i.q;
import d.a.a.a.r;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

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

    public void login(final Context context,
                      String title, String msg,
                      final AuthDialog.AuthListener authListener) {
        clientId = "YOUR_CLIENT_ID";

        initTokenManager(context);

        // When o() is false, the user must confirm before the authorization dialog opens.
        if (!this.tokenManager.o()) {
            final ConfirmDialog dialog = new ConfirmDialog(context, title, msg, R.style.MyDialog);
            ConfirmDialog.DialogBooleanClickListener positiveListener =
                    new ConfirmDialog.DialogBooleanClickListener()
                    {
                        @Override
                        public boolean onClick(DialogInterface dialogInterface, int which) {
                            showAuthorizeDialog(context, false, false, authListener);
                            return true;
                        }
                    };
            dialog.positiveText = "是";
            dialog.positiveListener = positiveListener;
            ConfirmDialog.DialogClickListener negativeListener = new ConfirmDialog.DialogClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // On "否" only a toast is shown; authListener is never called.
                    Toast.makeText(context, "您取消了登录，操作中止。", Toast.LENGTH_SHORT).show();
                }
            };
            dialog.negativeText = "否";
            dialog.negativeListener = negativeListener;
            dialog.show();
        } else {
            if (!this.tokenManager.n()) {
                // The listener must accept a null Bundle on this path.
                authListener.onComplete(null);
            } else {
                showAuthorizeDialog(context, false, false, authListener);
            }
        }
    }

    /**
     * This method reads clientId and tokenManager, which only login() sets together. Calling it
     * first sends a null client_id, or fails if tokenManager is null.
     */
    public void showAuthorizeDialog(Context context, boolean forceLogin, boolean confirmLogin, AuthDialog.AuthListener authListener) {
        // In this branch no dialog opens and the listener receives an empty Bundle, not null as in
        // login().
        if (this.tokenManager.o()) {
            authListener.onComplete(new Bundle());
        } else {
            AuthCallbackAdapter authorizeListener = new AuthCallbackAdapter(this, authListener);

            // CookieSyncManager.getInstance() fails unless createInstance has run in this process,
            // so it is done here before the dialog opens.
            CookieSyncManager.createInstance(context);

            Bundle params = new Bundle();
            params.putString("client_id", this.clientId);
            params.putString("redirect_uri", "oob");
            // response_type "token" is the OAuth 2.0 implicit grant: the token comes back in the
            // redirect, with no separate code exchange.
            params.putString("response_type", "token");
            params.putString("display", "mobile");

            if (forceLogin) {
                params.putString("force_login", "1");
            }
            if (confirmLogin) {
                params.putString("confirm_login", "1");
            }
            if (scopes.length > 0) {
                // With the current scopes this gives "basic netdisk". The scope parameter is left
                // out when the array is empty.
                params.putString("scope", TextUtils.join(" ", scopes));
            }
            String url = "https://openapi.baidu.com/oauth/2.0/authorize?" + HttpUtils.encodeUrl(params);
            Log.d("Baidu-Authorize URL", url);

            // A non-zero result means the permission is denied. Only an alert is shown, and the
            // listener is never called.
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
        // Here the caller's bundle is copied first and access_token after it, so the stored token
        // always wins, unlike in post(), upload() and requestApi().
        if (bundle != null) {
            requestParams.putAll(bundle);
        }
        requestParams.putString("access_token", getAccessToken());
        InputStream inputStream = null;
        try
        {
            String requestUrl;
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
                // Redirects are handled by the loop itself. Only 302 is followed; any other
                // status, including other 3xx codes, ends the loop, and that response is what gets
                // saved.
                httpConnection.setInstanceFollowRedirects(false);
                httpConnection.connect();
                int responseCode = httpConnection.getResponseCode();
                // The returned string reports only the final non-302 status, e.g. "response:200".
                result = String.format("response:%d", Integer.valueOf(responseCode));

                if (302 != responseCode) {
                    break;
                }
                requestUrl = httpConnection.getHeaderField("Location");
                // Each hop's connection is released before the next Location is opened.
                httpConnection.disconnect();
            }
            // For a status of 400 or higher, HttpURLConnection.getInputStream throws IOException,
            // so nothing is written to savePath in that case.
            inputStream = httpConnection.getInputStream();
            BufferedInputStream bufferedInput = new BufferedInputStream(inputStream);

            // FileOutputStream(String) truncates an existing file at savePath before the copy
            // starts.
            FileOutputStream fileOutput = new FileOutputStream(savePath);
            BufferedOutputStream bufferedOutput = new BufferedOutputStream(fileOutput);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = bufferedInput.read(buffer, 0, 1024)) != -1) {
                bufferedOutput.write(buffer, 0, read);
            }
            bufferedInput.close();
            bufferedOutput.close();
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
        requestParams.putString("access_token", getAccessToken());
        // The bundle goes in after access_token, so a caller's access_token replaces the stored
        // one. There is no null check here, unlike in download().
        requestParams.putAll(bundle);
        // The body is written verbatim under this header, so the caller must pass it already
        // form-encoded in UTF-8, e.g. "a=1&b=x%20y".
        String contentType = "application/x-www-form-urlencoded;charset=" + "UTF-8";

        InputStream inputStream = null;
        try
        {
            url = HttpUtils.appendParams(url, requestParams);
            HttpURLConnection connection = HttpUtils.openConnection(url, "POST", contentType);
            connection.setDoOutput(true);
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            writer.write(body);
            writer.close();
            int responseCode = connection.getResponseCode();
            // A non-200 status reads the error stream, so the server's error body reaches
            // checkResponse instead of an IOException from getInputStream.
            if (200 == responseCode) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }
            // The url variable is reused to hold the response text, which is what the method
            // returns.
            url = HttpUtils.readStream(inputStream);
        }
        finally
        {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        // This runs after the finally block has closed the stream, so a thrown error never leaves
        // the stream open.
        HttpUtils.checkResponse(url);

        return url;
    }

    public String upload(String url, Bundle bundle, byte[] data)
            throws IOException
    {
        Bundle requestParams = new Bundle();
        requestParams.putString("access_token", getAccessToken());
        requestParams.putAll(bundle);
        String requestUrl = HttpUtils.appendParams(url, requestParams);

        // 构建multipart请求体
        d.a.a.a.b0.f.i_2 entityBuilder = new d.a.a.a.b0.f.i_2();
        ContentType multipartType = ContentType.MULTIPART_FORM_DATA;
        s.y0(multipartType, "Content type");
        entityBuilder.a = multipartType;
        ContentType binaryType = ContentType.DEFAULT_BINARY;
        d.a.a.a.b0.f.k.b_2 fileBody = new d.a.a.a.b0.f.k.b_2(data, binaryType, null);
        s.y0("file", "Name");
        s.y0(fileBody, "Content body");
        LinkedList partHeaders = new LinkedList<>();
        new HashMap<>();
        if (s.k0("file")) {
            throw new IllegalStateException("Name is blank");
        }
        s.z0(fileBody, "Content body");
        d.a.a.a.b0.f.c_2 header = new d.a.a.a.b0.f.c_2();
        // partHeaders is a new empty list, so this loop adds nothing and the three default headers
        // below always get added.
        for (Iterator headerIterator = new ArrayList<>(partHeaders).iterator(); headerIterator.hasNext();) {
            d.a.a.a.b0.f.h_2 field = (d.a.a.a.b0.f.h_2) headerIterator.next();
            header.a(field);
        }
        if (header.b("Content-Disposition") == null) {
            StringBuilder disposition = new StringBuilder();
            disposition.append("form-data; name=\"");
            disposition.append("file");
            disposition.append("\"");
            if (fileBody.c != null) {
                disposition.append("; filename=\"");
                disposition.append(fileBody.c);
                disposition.append("\"");
            }
            header.a(new d.a.a.a.b0.f.h_2("Content-Disposition", disposition.toString()));
        }
        if (header.b("Content-Type") == null) {
            ContentType bodyType = fileBody.a;
            if (bodyType != null) {
                header.a(new d.a.a.a.b0.f.h_2("Content-Type", bodyType.toString()));
            } else {
                String mimeType = "" + fileBody.a.getMimeType();
                header.a(new d.a.a.a.b0.f.h_2("Content-Type", mimeType));
            }
        }
        if (header.b("Content-Transfer-Encoding") == null) {
            header.a(new d.a.a.a.b0.f.h_2("Content-Transfer-Encoding", "binary"));
        }
        d.a.a.a.b0.f.b_2 filePart = new d.a.a.a.b0.f.b_2("file", fileBody, header);
        if (entityBuilder.c == null) {
            entityBuilder.c = new ArrayList<>();
        }
        entityBuilder.c.add(filePart);

        // 构建HttpClient
        d.a.a.a.d0.g.i_2 clientBuilder = new d.a.a.a.d0.g.i_2();
        d.a.a.a.z.m.b_2 suffixMatcher = d.a.a.a.z.m.c_2.a();
        d.a.a.a.i0.g_2 requestExecutor = new d.a.a.a.i0.g_2();
        d.a.a.a.z.l.d_2 hostnameVerifier = new d.a.a.a.z.l.d_2(suffixMatcher);
        SSLContext sslContext;
        try
        {
            sslContext = SSLContext.getInstance("TLS");
            // Null arguments make SSLContext use the platform's default key managers, trust
            // managers and random source.
            sslContext.init(null, null, null);
        }
        catch (NoSuchAlgorithmException e)
        {
            String message = e.getMessage();
            throw new SSLInitializationException(message, e);
        }
        catch (KeyManagementException e)
        {
            String message = e.getMessage();
            throw new SSLInitializationException(message, e);
        }
        s.y0(sslContext, "SSL context");
        SSLSocketFactory socketFactory = sslContext.getSocketFactory();
        d.a.a.a.z.l.f_2 sslConnectionFactory = new d.a.a.a.z.l.f_2(socketFactory, null, null, hostnameVerifier);

        // Only http and https are registered, so a request URL with any other scheme has no
        // connection factory.
        HashMap connectionFactories = new HashMap<>();
        d.a.a.a.z.k.c_2 plainConnectionFactory = d.a.a.a.z.k.c_2.a;
        s.u0("http", "ID");
        s.y0(plainConnectionFactory, "Item");
        Locale locale = Locale.ROOT;
        // Scheme keys are lowercased with Locale.ROOT so the result does not depend on the device
        // locale, e.g. the Turkish dotless i.
        connectionFactories.put("http".toLowerCase(locale), plainConnectionFactory);
        s.u0("https", "ID");
        s.y0(sslConnectionFactory, "Item");
        connectionFactories.put("https".toLowerCase(locale), sslConnectionFactory);
        d.a.a.a.y.d_2 connectionFactoryRegistry = new d.a.a.a.y.d_2<>(connectionFactories);
        TimeUnit builderUnit = clientBuilder.a;
        TimeUnit unit = builderUnit == null ? TimeUnit.MILLISECONDS : builderUnit;
        d.a.a.a.d0.h.l connectionManager = new d.a.a.a.d0.h.l(connectionFactoryRegistry, null, null, null, -1L, unit);
        d.a.a.a.d0.b_2 reuseStrategy = d.a.a.a.d0.b_2.a;
        d.a.a.a.d0.g.d_2 keepAliveStrategy = d.a.a.a.d0.g.d_2.a;
        d.a.a.a.d0.g.n targetAuthStrategy = d.a.a.a.d0.g.n.e;
        d.a.a.a.d0.g.k proxyAuthStrategy = d.a.a.a.d0.g.k.e;
        d.a.a.a.d0.g.g_2 userTokenHandler = d.a.a.a.d0.g.g_2.a_3;

        // 读取HttpClient的版本信息，用于User-Agent
        ClassLoader classLoader = d.a.a.a.d0.g.i_2.class.getClassLoader();
        s.y0("cz.msebera.android.httpclient.client", "Package identifier");
        // A null class loader falls back to the thread context loader, so the version lookup still
        // has a loader.
        ClassLoader loader = classLoader == null ? Thread.currentThread().getContextClassLoader() : classLoader;
        Properties properties = null;
        try
        {
            // The resource path resolves to
            // "cz/msebera/android/httpclient/client/version.properties". A missing resource leaves
            // properties null.
            InputStream resourceStream = loader.getResourceAsStream(
                    "cz.msebera.android.httpclient.client".replace('.', '/') + "/" + "version.properties");
            if (resourceStream != null) {
                Properties loaded = new Properties();
                try {
                    loaded.load(resourceStream);
                } finally {
                    try {
                        resourceStream.close();
                    } catch (IOException e) {
                        // 关闭失败不影响已读取的内容
                    }
                }
                properties = loaded;
            }
        }
        catch (IOException e)
        {
            // 读取失败时不使用版本信息
            properties = null;
        }
        d.a.a.a.j0.b_2 versionInfo;
        if (properties != null) {
            s.y0("cz.msebera.android.httpclient.client", "Package identifier");
            String module = (String) properties.get("info.module");
            String moduleValue = module != null && module.length() < 1 ? null : module;
            String release = (String) properties.get("info.release");
            // Empty values and the unfiltered "${pom.version}" placeholder count as absent.
            // Timestamps with "${mvn.timestamp}" get the same treatment below.
            String releaseValue = release != null && (release.length() < 1 || release.equals("${pom.version}")) ? null : release;
            String timestamp = (String) properties.get("info.timestamp");
            String timestampValue = timestamp != null && (timestamp.length() < 1 || timestamp.equals("${mvn.timestamp}")) ? null : timestamp;
            String loaderName = loader != null ? loader.toString() : null;
            versionInfo = new d.a.a.a.j0.b_2("cz.msebera.android.httpclient.client", moduleValue, releaseValue, timestampValue, loaderName);
        } else {
            versionInfo = null;
        }
        // Without version properties the header reads "Apache-HttpClient/UNAVAILABLE (Java/...)".
        String userAgent = String.format("%s/%s (Java/%s)", "Apache-HttpClient", versionInfo != null ? versionInfo.c : "UNAVAILABLE",
                System.getProperty("java.version"));

        d.a.a.a.n[] execInterceptors = {new d.a.a.a.i0.j(), new d.a.a.a.i0.k(userAgent)};
        d.a.a.a.i0.h_2 execProcessor = new d.a.a.a.i0.h_2(execInterceptors);
        d.a.a.a.d0.k.d_2 mainExec = new d.a.a.a.d0.k.d_2(requestExecutor, connectionManager, reuseStrategy, keepAliveStrategy,
                execProcessor, targetAuthStrategy, proxyAuthStrategy, userTokenHandler);
        d.a.a.a.i0.f_2 processorBuilder = new d.a.a.a.i0.f_2();
        d.a.a.a.n[] requestInterceptors = {new d.a.a.a.w.k.f_2(null), new d.a.a.a.i0.i_2(), new d.a.a.a.i0.j(),
                new d.a.a.a.w.k.e_2(), new d.a.a.a.i0.k(userAgent), new d.a.a.a.w.k.g_2()};
        d.a.a.a.i0.b_2<d.a.a.a.n> requestChain = processorBuilder.c();
        for (int i = 0; i < requestInterceptors.length; i++) {
            requestChain.a(requestInterceptors[i]);
        }
        processorBuilder.a(new d.a.a.a.w.k.c_2());
        processorBuilder.a(new d.a.a.a.w.k.b_2(null));
        processorBuilder.a(new d.a.a.a.w.k.d_2());
        processorBuilder.b(new d.a.a.a.w.k.i_2());
        processorBuilder.b(new d.a.a.a.w.k.h_2(null));
        d.a.a.a.i0.b_2 requestInterceptorChain = processorBuilder.a;
        LinkedList requestInterceptorList;
        if (requestInterceptorChain != null) {
            LinkedList interceptors = requestInterceptorChain.a;
            requestInterceptorList = new LinkedList<>(interceptors);
        } else {
            requestInterceptorList = null;
        }
        d.a.a.a.i0.b_2 responseInterceptorChain = processorBuilder.b;
        LinkedList responseInterceptorList;
        if (responseInterceptorChain != null) {
            LinkedList interceptors = responseInterceptorChain.a;
            responseInterceptorList = new LinkedList<>(interceptors);
        } else {
            responseInterceptorList = null;
        }
        d.a.a.a.i0.h_2 httpProcessor = new d.a.a.a.i0.h_2(requestInterceptorList, responseInterceptorList);
        d.a.a.a.d0.k.e_2 protocolExec = new d.a.a.a.d0.k.e_2(mainExec, httpProcessor);
        d.a.a.a.d0.g.e_2 retryHandler = d.a.a.a.d0.g.e_2.c;
        d.a.a.a.d0.k.i_2 retryExec = new d.a.a.a.d0.k.i_2(protocolExec, retryHandler);
        d.a.a.a.d0.h.i_2 schemePortResolver = d.a.a.a.d0.h.i_2.a_3;
        d.a.a.a.d0.h.h_2 routePlanner = new d.a.a.a.d0.h.h_2(schemePortResolver);
        d.a.a.a.d0.g.f_2 redirectStrategy = d.a.a.a.d0.g.f_2.b_4;
        d.a.a.a.d0.k.f_2 redirectExec = new d.a.a.a.d0.k.f_2(retryExec, routePlanner, redirectStrategy);

        HashMap authSchemes = new HashMap<>();
        d.a.a.a.d0.f.b_2 basicScheme = new d.a.a.a.d0.f.b_2();
        s.u0("Basic", "ID");
        s.y0(basicScheme, "Item");
        Locale rootLocale = Locale.ROOT;
        // Auth scheme keys are lowercased with Locale.ROOT as well, for the same
        // locale-independent lookup.
        authSchemes.put("Basic".toLowerCase(rootLocale), basicScheme);
        d.a.a.a.d0.f.c_2 digestScheme = new d.a.a.a.d0.f.c_2();
        s.u0("Digest", "ID");
        s.y0(digestScheme, "Item");
        authSchemes.put("Digest".toLowerCase(rootLocale), digestScheme);
        d.a.a.a.d0.f.i_2 ntlmScheme = new d.a.a.a.d0.f.i_2();
        s.u0("NTLM", "ID");
        s.y0(ntlmScheme, "Item");
        authSchemes.put("NTLM".toLowerCase(rootLocale), ntlmScheme);
        d.a.a.a.y.d_2 authSchemeRegistry = new d.a.a.a.y.d_2<>(authSchemes);

        DefaultCookieSpecProvider defaultProvider = new DefaultCookieSpecProvider(suffixMatcher);
        RFC6265CookieSpecProvider.CompatibilityLevel relaxedLevel = RFC6265CookieSpecProvider.CompatibilityLevel.RELAXED;
        RFC6265CookieSpecProvider relaxedProvider = new RFC6265CookieSpecProvider(relaxedLevel, suffixMatcher);
        RFC6265CookieSpecProvider.CompatibilityLevel strictLevel = RFC6265CookieSpecProvider.CompatibilityLevel.STRICT;
        RFC6265CookieSpecProvider strictProvider = new RFC6265CookieSpecProvider(strictLevel, suffixMatcher);
        d.a.a.a.y.e_2 cookieRegistryBuilder = new d.a.a.a.y.e_2<>();
        cookieRegistryBuilder.b("default", defaultProvider);
        cookieRegistryBuilder.b("best-match", defaultProvider);
        cookieRegistryBuilder.b("compatibility", defaultProvider);
        cookieRegistryBuilder.b("standard", relaxedProvider);
        cookieRegistryBuilder.b("standard-strict", strictProvider);
        cookieRegistryBuilder.b("netscape", new q());
        cookieRegistryBuilder.b("ignoreCookies", new d.a.a.a.d0.i.k());
        d.a.a.a.y.d_2 cookieSpecRegistry = cookieRegistryBuilder.a();
        BasicCookieStore cookieStore = new BasicCookieStore();
        d.a.a.a.d0.g.c_2 credentialsProvider = new d.a.a.a.d0.g.c_2();
        ArrayList<Closeable> closeables = new ArrayList<>(1);
        closeables.add(new d.a.a.a.d0.g.h_2(clientBuilder, connectionManager));
        d.a.a.a.w.h.a defaultConfig = d.a.a.a.w.h.a.q;
        d.a.a.a.d0.g.j httpClient = new d.a.a.a.d0.g.j(redirectExec, connectionManager, routePlanner, cookieSpecRegistry,
                authSchemeRegistry, cookieStore, credentialsProvider, defaultConfig, closeables);

        d.a.a.a.w.j.g_2 httpPost = new d.a.a.a.w.j.g_2(requestUrl);
        httpPost.g = new d.a.a.a.w.h.a(false, null, null, false, null, true, true, false, 50, true, null, null, 5000, 5000,
                15000, true);

        ContentType boundaryType = entityBuilder.a;
        String boundary;
        if (boundaryType != null) {
            boundary = boundaryType.getParameter("boundary");
        } else {
            boundary = null;
        }
        if (boundary == null) {
            StringBuilder boundaryBuilder = new StringBuilder();
            Random random = new Random();
            // nextInt(11) returns 0..10, so the generated boundary is 30 to 40 characters long. It
            // is built only when the builder's content type has no boundary parameter.
            int length = random.nextInt(11) + 30;
            for (int i = 0; i < length; i++) {
                char[] chars = d.a.a.a.b0.f.i_2.d;
                boundaryBuilder.append(chars[random.nextInt(chars.length)]);
            }
            boundary = boundaryBuilder.toString();
        }
        ContentType charsetType = entityBuilder.a;
        Charset charset;
        if (charsetType != null) {
            charset = charsetType.getCharset();
        } else {
            charset = null;
        }
        ArrayList typeParameterList = new ArrayList<>(2);
        typeParameterList.add(new BasicNameValuePair("boundary", boundary));
        if (charset != null) {
            typeParameterList.add(new BasicNameValuePair("charset", charset.name()));
        }
        r[] typeParameters = (r[]) typeParameterList.toArray(new r[typeParameterList.size()]);
        ContentType builderType = entityBuilder.a;
        // The entity type carries the boundary and, when one is known, the charset, e.g.
        // multipart/form-data; boundary=...; charset=UTF-8.
        ContentType entityType = builderType != null ? builderType.withParameters(typeParameters)
                : ContentType.create("multipart/form-data", typeParameters);
        List parts;
        if (entityBuilder.c != null) {
            List builderParts = entityBuilder.c;
            parts = new ArrayList<>(builderParts);
        } else {
            parts = Collections.emptyList();
        }
        HttpMultipartMode builderMode = entityBuilder.b;
        // The ordinals follow HttpMultipartMode's declaration order. STRICT, the default when no
        // mode is set, is ordinal 0 and takes the first branch, so reordering that enum changes
        // which multipart form is built.
        int ordinal = (builderMode == null ? HttpMultipartMode.STRICT : builderMode).ordinal();
        d.a.a.a.b0.f.a multipart;
        if (ordinal != 1) {
            if (ordinal != 2) {
                multipart = new d.a.a.a.b0.f.f_2(charset, boundary, parts);
            } else {
                multipart = new d.a.a.a.b0.f.e_2(charset, boundary, parts);
            }
        } else {
            multipart = new d.a.a.a.b0.f.d_2(charset, boundary, parts);
        }

        // 计算请求体长度，无法计算时为-1
        Iterator partIterator = multipart.d().iterator();
        long totalLength = 0L;
        long contentLength = -1L;
        while (true) {
            if (!partIterator.hasNext()) {
                ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
                try {
                    multipart.a(headerStream, false);
                    // With no parts, the length is just the bytes written to headerStream. If that
                    // write throws, contentLength stays -1.
                    contentLength = totalLength + headerStream.toByteArray().length;
                } catch (IOException e) {
                    // 长度保持为-1
                }
                break;
            }
            // The cast assumes every part body is the byte-array body created above. Any other
            // body type would throw ClassCastException here.
            long partLength = ((d.a.a.a.b0.f.k.b_2) ((d.a.a.a.b0.f.b_2) partIterator.next()).b_4).b_4.length;
            if (partLength < 0L) {
                // A negative part length stops the loop with contentLength still -1, even if
                // earlier parts were already summed.
                break;
            }
            totalLength += partLength;
        }
        // A contentLength of -1 marks the entity length as unknown to HttpClient.
        httpPost.h = new d.a.a.a.b0.f.j(multipart, entityType, contentLength);

        s.y0(httpPost, "HTTP request");
        URI requestUri = httpPost.f;
        HttpHost target;
        // A relative URI leaves target null, and the route then falls back to the
        // "http.default-host" parameter.
        if (requestUri.isAbsolute()) {
            target = s.E(requestUri);
            if (target == null) {
                // An absolute URI whose host cannot be parsed fails here, before any connection is
                // opened.
                throw new ClientProtocolException("URI does not specify a valid host name: " + requestUri);
            }
        } else {
            target = null;
        }
        s.y0(httpPost, "HTTP request");
        d.a.a.a.d0.k.c_2 response;
        try
        {
            d.a.a.a.w.j.i_2 requestWrapper = d.a.a.a.w.j.i_2.a(httpPost, target);
            d.a.a.a.w.k.a httpContext = d.a.a.a.w.k.a.d(new d.a.a.a.i0.a());
            d.a.a.a.w.h.a requestConfig = httpPost.g;
            if (requestConfig == null) {
                d.a.a.a.g0.b_2 httpParams = httpPost.E();
                if (httpParams instanceof d.a.a.a.g0.c_2) {
                    if (!((d.a.a.a.g0.c_2) httpParams).getNames().isEmpty()) {
                        requestConfig = s.W(httpParams);
                    }
                } else {
                    requestConfig = s.W(httpParams);
                }
            }
            if (requestConfig != null) {
                httpContext.a_3.b("http.request-config", requestConfig);
            }
            httpClient.b(httpContext);
            HttpHost routeTarget = target == null ? (HttpHost) requestWrapper.E().getParameter("http.default-host") : target;
            d.a.a.a.z.j.b_2 route = httpClient.d.a(routeTarget, requestWrapper, httpContext);
            response = httpClient.b_4.a(route, requestWrapper, httpContext, httpPost);
        }
        catch (HttpException e)
        {
            // HttpException is wrapped in ClientProtocolException, an IOException, so callers only
            // need to handle IOException.
            throw new ClientProtocolException(e);
        }

        // 读取响应内容
        d.a.a.a.i_2 responseEntity = response.g();
        String result;
        if (responseEntity != null) {
            Charset defaultCharset = Charset.forName("utf-8");
            s.y0(responseEntity, "Entity");
            InputStream content = responseEntity.g();
            if (content == null) {
                // An entity with no content stream returns null, while a response with no entity
                // returns "".
                result = null;
            } else {
                try {
                    s.h(responseEntity.h() <= 2147483647L, "HTTP entity too large to be buffered in memory");
                    int entityLength = (int) responseEntity.h();
                    // A negative entity length means unknown; the buffer then starts at 4096
                    // chars.
                    int capacity = entityLength < 0 ? 4096 : entityLength;
                    Charset contentCharset;
                    try {
                        ContentType responseType = ContentType.get(responseEntity);
                        if (responseType != null) {
                            contentCharset = responseType.getCharset();
                        } else {
                            contentCharset = null;
                        }
                    } catch (UnsupportedCharsetException e) {
                        // defaultCharset was set to UTF-8 above and is still non-null here, so an
                        // unsupported declared charset falls back to UTF-8 instead of throwing.
                        if (defaultCharset == null) {
                            throw new UnsupportedEncodingException(e.getMessage());
                        }
                        contentCharset = null;
                    }
                    if (contentCharset != null) {
                        defaultCharset = contentCharset;
                    }
                    // The text is decoded with the response's declared charset, or UTF-8 when none
                    // is declared.
                    Charset readCharset = defaultCharset == null ? d.a.a.a.i0.c_2.a : defaultCharset;
                    Reader reader = new InputStreamReader(content, readCharset);
                    CharArrayBuffer buffer = new CharArrayBuffer(capacity);
                    char[] chars = new char[1024];
                    int read;
                    while ((read = reader.read(chars)) != -1) {
                        buffer.append(chars, 0, read);
                    }
                    result = buffer.toString();
                } finally {
                    content.close();
                }
            }
        } else {
            result = "";
        }
        d.a.a.a.j0.a.a(responseEntity);
        response.close();
        return result;
    }

    public String getAccessToken()
    {
        // tokenManager starts out null, so initTokenManager() or login() must run before any
        // request. Otherwise this line throws NullPointerException.
        AccessTokenManager manager = this.tokenManager;
        if (manager.a == null) {
            manager.m();
        }
        return manager.a;
    }

    /**
     * 向指定的url发送请求，函数会自动附上access_token或client_id，并发起网络请求。
     * <p>
     * url路径的第一段为rest或api时附上access_token，为public时附上client_id，其他情况不发起请求并返回null。
     *
     * @param apiName 完整的请求地址，例如：https://openapi.baidu.com/rest/2.0/pcs/file
     * @param params 请求内附上的参数，可以为null
     * @return 请求的返回结果
     * @throws BaiduException 如果请求返回baidu错误，将会抛出此异常
     * @throws IOException 如果请求的过程中发生io错误，将会抛出此异常
     */

    public String requestApi(String apiName, Bundle params) throws BaiduException, IOException{
        String[] parts = apiName.split("/");
        String name = parts[3];

        // 使用access token表明用户身份的请求
        if ("rest".equals(name) || "api".equals(name)) {
            Bundle tokenHelper = new Bundle();
            tokenHelper.putString("access_token", getAccessToken());
            // Caller params are copied after the token, and Bundle.putAll replaces existing keys,
            // so an access_token in params overrides the stored one.
            if (params != null) {
                tokenHelper.putAll(params);
            }
            String resp = HttpUtils.openUrl(apiName, tokenHelper);
            HttpUtils.checkResponse(resp);
            return resp;
        }

        // 这里处理使用client id的请求
        if ("public".equals(name)) {
            Bundle clientIdHelper = new Bundle();
            clientIdHelper.putString("client_id", this.clientId);
            // As above, a client_id in params overrides this.clientId.
            if (params != null) {
                clientIdHelper.putAll(params);
            }
            String resp = HttpUtils.openUrl(apiName, clientIdHelper);
            HttpUtils.checkResponse(resp);
            return resp;
        }

        // Any first segment other than rest, api or public returns null without a network call, so
        // callers must handle a null result.
        return null;
    }

    /**
     * 初始化AccessTokenManager，已存在时更新其context。
     *
     * @param context 当前的Context
     */

    public void initTokenManager(Context context) {
        // A missing permission is only logged, and initialization still continues.
        if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != 0) {
            Log.w("Baidu", "App miss permission android.permission.ACCESS_NETWORK_STATE! Some mobile's WebView don't display page!");
        }

        if (this.tokenManager == null) {
            this.tokenManager = new AccessTokenManager(context);
        } else {
            this.tokenManager.d = context;

            this.tokenManager.k();
        }

        // This runs for both a new manager and a reused one.
        this.tokenManager.m();
    }
}
