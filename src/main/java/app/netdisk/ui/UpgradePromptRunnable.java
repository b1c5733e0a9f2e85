/*
 * Asks on the UI thread whether to upgrade to remoteVersionName, with buildHistoryText as the
 * dialog body. Yes opens the download dialog through UpdateChecker.showDownloadDialog; no only
 * shows a toast pointing to the manual upgrade entry. UpdateCheckThread posts this runnable when
 * the setting is "ask_me_in_startup".
 */
package app.netdisk.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.selmezo.R;

import app.common.text.util.StringUtils;

public class UpgradePromptRunnable implements Runnable {
    public UpgradePromptRunnable(UpdateChecker updater, Activity activity) {
        updater_ = updater;
        activity_ = activity;
    }

    @Override
    public void run() {
        ConfirmDialog dialog = new ConfirmDialog(activity_, StringUtils.builder("检查到新版本").append(updater_.remoteVersionName).append("，是否现在升级？").toString(),
                UpdateChecker.buildHistoryText(updater_), R.style.MyDialog);
        ConfirmDialog.DialogBooleanClickListener yesListener = new ConfirmDialog.DialogBooleanClickListener() {

            @Override
            public boolean onClick(DialogInterface dialog, int which) {
                UpdateChecker.showDownloadDialog(updater_, activity_);
                return true;
            }
        };
        ConfirmDialog.DialogClickListener noListener = new ConfirmDialog.DialogClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(activity_, "你可以点击\"我要\"->\"升级新版本\"进行手动升级。", Toast.LENGTH_SHORT).show();
            }
        };
        dialog.yesLabel = "是";
        dialog.yesListener = yesListener;
        dialog.noLabel = "否";
        dialog.noListener = noListener;
        dialog.show();
    }

    public final UpdateChecker updater_;
    public final Activity activity_;
}
