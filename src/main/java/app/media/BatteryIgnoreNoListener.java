package app.media;

import android.app.Activity;
import android.content.DialogInterface;

import app.netdisk.ui.ConfirmDialog;

/**
 * Returns true so the dialog just closes; the arguments are not kept.
 */
public class BatteryIgnoreNoListener implements ConfirmDialog.DialogBooleanClickListener {
    public BatteryIgnoreNoListener(AutoStartSettings settings, Activity activity) {
    }

    @Override
    public boolean onClick(DialogInterface dialog, int which) {
        return true;
    }
}
