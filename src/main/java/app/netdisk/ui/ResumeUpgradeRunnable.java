/*
 * Runnable that reopens the update download dialog through UpdateChecker.showDownloadDialog for
 * the stored updater and activity.
 */
package app.netdisk.ui;

import android.app.Activity;

public class ResumeUpgradeRunnable implements Runnable {
    public ResumeUpgradeRunnable(UpdateChecker updater, Activity activity) {
        updater_ = updater;
        activity_ = activity;
    }

    @Override
    public void run() {
        UpdateChecker.showDownloadDialog(updater_, activity_);
    }

    public final UpdateChecker updater_;
    public final Activity activity_;
}
