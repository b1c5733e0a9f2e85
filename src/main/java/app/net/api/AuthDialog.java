/*
 * Shows the sign-in page full screen in a WebView and checks each navigation for the redirect to
 * REDIRECT_PATH. The first redirect, page error or dismissal sets finished and reports one
 * outcome; finished turns any later one into a no-op. The redirect's query or fragment is parsed
 * into a Bundle, which picks between onError, onComplete and onException.
 */
package app.net.api;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.api.BaiduDialogError;
import com.baidu.api.BaiduException;

/**
 * 授权对话框：在WebView中打开授权页，从跳转地址的fragment中取得Access Token。
 * <p>
 * Each listener method is called once: onComplete, onError, onException, or onCancel when the
 * dialog is closed (back key or dismiss) before the redirect came.
 */
public class AuthDialog extends Dialog
{
    public interface AuthListener
    {
        void onComplete(Bundle values);

        void onError(BaiduDialogError e);

        void onCancel();

        void onException(BaiduException e);
    }

    /**
     * The sign-in server redirects here (redirect_uri=oob), with access_token and expires_in, or
     * error and error_description, in the fragment.
     */
    public static final String REDIRECT_PATH = "/oauth/2.0/login_success";

    public final AuthListener listener;
    public final WebView webView;
    /**
     * Set before dismiss() on every path that reports an outcome, so the dismiss listener does not
     * also report onCancel.
     */
    public boolean finished = false;

    public final WebViewClient client = new WebViewClient()
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleRedirect(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Checked here too, so the redirect is caught even when shouldOverrideUrlLoading was
            // not called for it; the redirect page itself is not needed, so loading stops.
            if (handleRedirect(url)) {
                view.stopLoading();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (!finished) {
                finished = true;
                dismiss();
                listener.onException(new BaiduException(description + " (" + errorCode + "): " + failingUrl));
            }
        }
    };

    public AuthDialog(Context context, String url, AuthListener listener)
    {
        super(context);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(client);
        setContentView(webView);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only a dismissal with no outcome yet counts as a cancel.
                if (!finished) {
                    finished = true;
                    AuthDialog.this.listener.onCancel();
                }
            }
        });
        webView.loadUrl(url);
    }

    /**
     * Answers the redirect to REDIRECT_PATH: false for any other page, which the WebView then loads.
     */
    public boolean handleRedirect(String url)
    {
        if (finished || !url.contains(REDIRECT_PATH)) {
            return false;
        }
        finished = true;
        Bundle values = new Bundle();
        // Parameters start after '?' if there is one, else after '#'. Each '#' then becomes '&' so
        // fragment pairs are read as well, and with neither sign start is -1 and the whole url is
        // split. Example: ".../login_success#access_token=abc&expires_in=3600" gives the keys
        // access_token and expires_in.
        int start = url.indexOf('?') >= 0 ? url.indexOf('?') : url.indexOf('#');
        for (String pair : url.substring(start + 1).replace('#', '&').split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without '=' or with an empty key are skipped; keys and values are
            // percent-decoded.
            if (eq > 0) {
                values.putString(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
            }
        }
        dismiss();
        // An error key wins over a token, and a token without expires_in goes to onException.
        if (values.containsKey("error")) {
            listener.onError(new BaiduDialogError(values.getString("error") + ": " + values.getString("error_description")));
        } else if (values.containsKey("access_token") && values.containsKey("expires_in")) {
            listener.onComplete(values);
        } else {
            listener.onException(new BaiduException("no access_token in " + url));
        }
        // Returning true also keeps the WebView from loading the redirect page.
        return true;
    }
}
