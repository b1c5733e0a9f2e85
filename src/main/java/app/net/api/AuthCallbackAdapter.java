/*
 * Wraps an AuthListener so that a successful sign-in is saved before the caller hears of it. The
 * other three outcomes pass straight through.
 */
package app.net.api;

import android.os.Bundle;

import com.baidu.api.BaiduDialogError;
import com.baidu.api.BaiduException;

/**
 * 授权回调：先把Access Token保存到session的tokenManager，再转给调用者的listener。
 */
public class AuthCallbackAdapter implements AuthDialog.AuthListener
{
    public final AuthSession session;
    public final AuthDialog.AuthListener listener;

    public AuthCallbackAdapter(AuthSession session, AuthDialog.AuthListener listener)
    {
        this.session = session;
        this.listener = listener;
    }

    @Override
    public void onComplete(Bundle values) {
        // Storing first means the caller's onComplete can already rely on the token in
        // session.tokenManager.
        session.tokenManager.storeToken(values);
        listener.onComplete(values);
    }

    @Override
    public void onError(BaiduDialogError e) {
        listener.onError(e);
    }

    @Override
    public void onCancel() {
        listener.onCancel();
    }

    @Override
    public void onException(BaiduException e) {
        listener.onException(e);
    }
}
