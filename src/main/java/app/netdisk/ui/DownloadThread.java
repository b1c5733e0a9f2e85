/*
 * Background thread that downloads the update package through UpdateChecker.downloadApk and hands
 * a successful file to InstallPromptRunnable on the UI thread. The progress dialog is dismissed on
 * success, on a null file and on any exception, so it does not stay open after run ends.
 */
package app.netdisk.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import java.io.File;

public class DownloadThread extends Thread {
    public DownloadThread(UpdateChecker updater, Activity activity, String url, ProgressDialog progressDialog) {
        this.updater = updater;
        this.activity = activity;
        this.url = url;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {

        try {
            File apkFile = updater.downloadApk(activity, url, progressDialog);
            // A null file skips the install prompt without showing any message.
            if (apkFile != null) {
                activity.runOnUiThread(new InstallPromptRunnable(updater, apkFile, activity));
            }
            progressDialog.dismiss();
        } catch (Exception e) {
            // Toast needs a looper, so show it on the UI thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "下载新版本失败", Toast.LENGTH_LONG).show();
                }
            });
            e.printStackTrace();
            progressDialog.dismiss();
        }
    }

    public final UpdateChecker updater;
    public final Activity activity;
    public final String url;
    public final ProgressDialog progressDialog;
}
