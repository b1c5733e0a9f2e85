/*
 * Cancel handler for the rename dialog; it keeps no reference to the menu and does nothing.
 */
package app.netdisk.ui;

import android.content.DialogInterface;

public class RenameCancelListener implements ConfirmDialog.DialogClickListener{

		public RenameCancelListener(NetDiskItemMenu fileItemMenu) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			
		}
	}
