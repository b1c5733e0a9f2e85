/*
 * Handles the no button by calling the dialog's noListener, if one is set, with which equal to 1.
 * It then dismisses the dialog in every case.
 */
package app.netdisk.ui;

import android.view.View;

public class NoButtonClickListener implements View.OnClickListener {
    public final ConfirmDialog dialog;

    public NoButtonClickListener(ConfirmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        ConfirmDialog.DialogClickListener listener = dialog.noListener;
        if(listener != null) {
            listener.onClick(dialog, 1);
        }
        dialog.dismiss();
    }
}
