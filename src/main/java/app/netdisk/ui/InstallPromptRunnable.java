/*
 * Runs on the UI thread once an update package has been downloaded. It checks the file with
 * UpdateChecker.isApkValid, and if the check fails it deletes the file and stops with a toast.
 * Otherwise it asks in a ConfirmDialog whether to install now, with remoteVersionName in the title
 * and buildHistoryText as the body. Choosing yes hands the file to the system package installer;
 * choosing no only explains how to upgrade by hand later.
 */
package app.netdisk.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.selmezo.R;

import app.common.text.util.StringUtils;
import app.media.FileUtils;

import java.io.File;

public class InstallPromptRunnable implements Runnable {
    public InstallPromptRunnable(UpdateChecker updater, File file, Activity activity) {
        this.updater = updater;
        this.apkFile = file;
        this.activity = activity;
    }

    @Override
    public void run() {
        // The file is deleted before returning, so a package that fails the md5 check is not left
        // on storage.
        if (!this.updater.isApkValid(this.apkFile)) {
            this.apkFile.delete();
            Toast.makeText(this.activity, "升级文件md5校验失败，本次升级中止", Toast.LENGTH_SHORT).show();
            return;
        }

        ConfirmDialog dialog = new ConfirmDialog(
                this.activity,
                StringUtils.concat(StringUtils.builder("新版本"), this.updater.remoteVersionName, "已下载完，是否现在安装？"),
                UpdateChecker.buildHistoryText(this.updater),
                R.style.MyDialog
        );
        ConfirmDialog.DialogBooleanClickListener yesListener = new ConfirmDialog.DialogBooleanClickListener() {

            @Override
            public boolean onClick(DialogInterface dialog, int which) {
                Activity activity = InstallPromptRunnable.this.activity;
                File apkFile = InstallPromptRunnable.this.apkFile;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // FLAG_ACTIVITY_NEW_TASK lets the installer start as its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(FileUtils.getUriForFile(activity, apkFile), "application/vnd.android.package-archive");
                } else {
                    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                }
                activity.startActivity(intent);
                return true;
            }
        };
        ConfirmDialog.DialogClickListener noListener = new ConfirmDialog.DialogClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The hint points to the manual upgrade entry under "我要" -> "升级新版本".
                Toast.makeText(InstallPromptRunnable.this.activity, "你可以点击\"我要\"->\"升级新版本\"进行手动升级。", Toast.LENGTH_SHORT).show();
            }
        };
        dialog.yesLabel = "是";
        dialog.yesListener = yesListener;
        dialog.noLabel = "否";
        dialog.noListener = noListener;
        dialog.show();
    }

    public final UpdateChecker updater;
    public final File apkFile;
    public final Activity activity;
}
