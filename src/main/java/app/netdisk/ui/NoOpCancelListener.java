/*
 * Cancel handler for folder-menu dialogs that ignores the menu passed in and does nothing.
 */
package app.netdisk.ui;

import android.content.DialogInterface;

public class NoOpCancelListener implements ConfirmDialog.DialogClickListener{

	public NoOpCancelListener(FolderItemMenu folderItemMenu) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
}
