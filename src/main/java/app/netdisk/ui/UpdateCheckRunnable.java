/*
 * Background job that fetches remote update info, then posts either the upgrade prompt or the
 * no-update toast to the UI thread, and finally clears the checker's manualCheckThread reference.
 */
package app.netdisk.ui;

import android.app.Activity;

//检查更新 比较应用版本
public class UpdateCheckRunnable implements Runnable {
	
	public final Activity activity;
	public final UpdateChecker checker;
	
	public UpdateCheckRunnable(UpdateChecker checker, Activity activity) {
		this.checker = checker;
		this.activity = activity;
	}

	@Override
	public void run() {

		checker.fetchRemoteInfo();
		
		if(checker.hasNewVersion()) {
			activity.runOnUiThread(new ResumeUpgradeRunnable(checker, activity));
		}else {
			activity.runOnUiThread(new NoUpdateToast(checker, activity));
		}
		checker.manualCheckThread = null;
	}
}
