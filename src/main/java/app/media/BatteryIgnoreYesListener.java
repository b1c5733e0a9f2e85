/*
 * Handles a dialog click by starting the system request to exempt this app from battery
 * optimizations; the settings argument is not kept.
 */
package app.media;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.netdisk.ui.ConfirmDialog;

/**
 * Asks the system to exempt this app from battery optimizations.
 */
public class BatteryIgnoreYesListener implements ConfirmDialog.DialogClickListener {
    public final Activity activity;

    public BatteryIgnoreYesListener(AutoStartSettings settings, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The package: URI names this app, so the request is about its own package.
        intent.setData(Uri.parse("package:" + this.activity.getPackageName()));
        this.activity.startActivity(intent);
    }
}
