/*
 * Does nothing when the delete confirmation is cancelled. The activity passed to the constructor
 * is not kept, so no state changes.
 */
package app.netdisk.ui;

import android.content.DialogInterface;

import com.selmezo.ui.BrowseVideoActivity;

public class CancelDeleteListener implements ConfirmDialog.DialogClickListener {

    public CancelDeleteListener(BrowseVideoActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // canceled
    }
}
