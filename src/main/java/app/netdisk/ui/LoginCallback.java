/*
 * Receives the outcome of the Baidu authorization dialog for the main activity and either switches
 * to the cloud tab or shows a failure toast.
 */
package app.netdisk.ui;

import android.os.Bundle;
import android.widget.Toast;

import app.net.api.AuthDialog;
import com.baidu.api.BaiduDialogError;
import com.baidu.api.BaiduException;
import com.selmezo.ui.MainActivity;

public class LoginCallback implements AuthDialog.AuthListener {

    public LoginCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(BaiduDialogError error) {
        // Errors and exceptions share the same message, which says login failed and the operation
        // cannot continue.
        Toast.makeText(this.activity, "登录失败，操作无法继续", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onComplete(Bundle values) {
        // A successful login switches to the cloud navigation item at index 1. The values bundle
        // is not read, which lets LoginClickListener call this method with null.
        this.activity.selectNav(this.activity.cloudNavItem, 1);
    }

    @Override
    public void onCancel() {
        Toast.makeText(this.activity, "您取消了登录，操作无法继续", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onException(BaiduException e) {
        Toast.makeText(this.activity, "登录失败，操作无法继续", Toast.LENGTH_LONG).show();
    }

    public final MainActivity activity;
}
