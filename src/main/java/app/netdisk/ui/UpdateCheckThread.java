/*
 * Background update check that waits 5 seconds, fetches remote version info and, if a newer
 * version exists, acts on the auto-download setting. "auto_download_always" calls autoDownloadApk
 * with false and "auto_download_with_wifi" calls it with true. "ask_me_in_startup" posts
 * UpgradePromptRunnable to the UI thread, and any other value does nothing.
 */
package app.netdisk.ui;

import android.app.Activity;

public class UpdateCheckThread extends Thread {

    public UpdateCheckThread(UpdateChecker updater_, String autoDownloadSetting_, Activity activity_) {
        updater = updater_;
        autoDownloadSetting = autoDownloadSetting_;
        activity = activity_;
    }

    @Override
    public void run() {
        try {
            sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        updater.fetchRemoteInfo();

        if (updater.hasNewVersion()) {
            if (autoDownloadSetting.equalsIgnoreCase("auto_download_always")) {
                UpdateChecker.autoDownloadApk(updater, activity, false);
            } else if (autoDownloadSetting.equalsIgnoreCase("auto_download_with_wifi")) {
                UpdateChecker.autoDownloadApk(updater, activity, true);
            } else if (autoDownloadSetting.equalsIgnoreCase("ask_me_in_startup")) {
                activity.runOnUiThread(new UpgradePromptRunnable(updater, activity));
            }
        }
        // checkThread is cleared whenever run reaches its end, whether or not a new version was
        // found.
        updater.checkThread = null;
    }

    public final UpdateChecker updater;
    public final String autoDownloadSetting;
    public final Activity activity;
}
