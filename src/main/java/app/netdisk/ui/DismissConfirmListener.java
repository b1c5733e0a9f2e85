/*
 * Confirm-dialog callback that ignores its arguments and always returns true. The settings
 * fragment passed in is not stored.
 */
package app.netdisk.ui;

import android.content.DialogInterface;

public class DismissConfirmListener implements ConfirmDialog.DialogBooleanClickListener {

    public DismissConfirmListener(SettingsFragment settingsFragment) {
    }

    @Override
    public boolean onClick(DialogInterface dialog, int which) {
        return true;
    }
}
