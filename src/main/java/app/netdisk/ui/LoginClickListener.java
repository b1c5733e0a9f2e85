/*
 * Starts login from the main screen through the shared AuthSession instance.
 */
package app.netdisk.ui;

import android.view.View;

import com.selmezo.ui.MainActivity;

import app.net.api.AuthSession;

public class LoginClickListener implements View.OnClickListener {

    public LoginClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) { // 引用百度登录.
        AuthSession session = AuthSession.instance;
        LoginCallback callback = new LoginCallback(this.activity);
        session.clientId = "YOUR_BAIDU_API_KEY";
        // initTokenManager must run before tokenManager is read on the next line. When
        // tokenManager.n() returns false, the callback's success path runs at once without a
        // dialog; otherwise the authorize dialog is shown with LoginCallback.
        session.initTokenManager(this.activity);
        if (!session.tokenManager.n()) {
            callback.onComplete(null);
        } else {
            session.showAuthorizeDialog(this.activity, false, false, callback);
        }
    }

    public final MainActivity activity;
}
