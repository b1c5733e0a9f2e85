/*
 * Dialog button handler that ignores its menu argument and does nothing when clicked.
 */
package app.netdisk.ui;

import android.content.DialogInterface;

public class NoOpDialogListener implements ConfirmDialog.DialogClickListener {
    public NoOpDialogListener(NetDiskItemMenu menu) {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
