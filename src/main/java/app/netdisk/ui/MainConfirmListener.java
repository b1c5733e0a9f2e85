/*
 * Dialog button listener that forwards any click to MainActivity.onConfirm, ignoring which button
 * was pressed.
 */
package app.netdisk.ui;

import android.content.DialogInterface;

import com.selmezo.ui.MainActivity;

public class MainConfirmListener implements DialogInterface.OnClickListener {

    public MainConfirmListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onConfirm();
    }

    public final MainActivity activity;
}
