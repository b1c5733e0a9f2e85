/*
 * Handles the result of the Baidu login dialog for a folder menu. On success it asks
 * EncryptionKeyHelper for the backup key, passing a BackupKeyCallback and a CancelPasswordListener
 * that both wrap the same menu. On an error, an exception or a cancel, it shows a long toast in
 * the menu's activity saying the operation cannot continue.
 */
package app.netdisk.ui;

import android.os.Bundle;
import android.widget.Toast;

import app.net.api.AuthDialog;

import com.baidu.api.BaiduDialogError;
import com.baidu.api.BaiduException;

public class BaiduLoginListener implements AuthDialog.AuthListener {
	public final FolderItemMenu menu;
	public BaiduLoginListener(FolderItemMenu menu) {
		this.menu = menu;
	}

	@Override
	public void onError(BaiduDialogError error) {
		Toast.makeText(this.menu.activity, "登录失败，操作无法继续", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onComplete(Bundle values) {
		BackupKeyCallback cb = new BackupKeyCallback(menu);
		CancelPasswordListener cancel = new CancelPasswordListener(menu);
		EncryptionKeyHelper.requestBackupKey(menu.activity, cb, cancel);
	}

	@Override
	public void onCancel() {
		Toast.makeText(this.menu.activity, "您取消了登录，操作无法继续", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onException(BaiduException exp) {
		Toast.makeText(this.menu.activity, "登录失败，操作无法继续", Toast.LENGTH_LONG).show();
	}
}
