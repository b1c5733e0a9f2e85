package app.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Toast;

/**
 * Opens a vendor's auto-start or battery settings page. Each open throws when the page is not on
 * the device, so the caller can try the next one.
 */
public class AutoStartSettings {
    public Activity activity;

    public AutoStartSettings(Activity activity) {
        this.activity = activity;
    }

    public void openComponent(String packageName, String className) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.activity.startActivity(intent);
    }

    // Starts the package's launcher page.
    public void openPackage(String packageName) {
        Intent intent = this.activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            throw new ActivityNotFoundException(packageName);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.activity.startActivity(intent);
    }

    public void showHint(String hint) {
        Toast.makeText(this.activity, hint, Toast.LENGTH_LONG).show();
    }
}
