/*
 * Runnable that shows a short toast saying no new version was found; the UpdateChecker argument is
 * accepted but not stored.
 */
package app.netdisk.ui;

import android.app.Activity;
import android.widget.Toast;

public class NoUpdateToast implements Runnable {
    public final Activity activity;

    public NoUpdateToast(UpdateChecker updater, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity, "没有找到新版本", Toast.LENGTH_SHORT).show();
    }
}
