/*
 * Dialog button handler for when the user cancels entering the passphrase; it only shows a long
 * toast saying that encrypted backup cannot go ahead.
 */
package app.netdisk.ui;

import android.content.DialogInterface;
import android.widget.Toast;

public class CancelPasswordListener implements ConfirmDialog.DialogClickListener {
    public final FolderItemMenu menu;

    public CancelPasswordListener(FolderItemMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        Toast.makeText(this.menu.activity, "您取消了输入加密解密口令，无法进行加密备份", Toast.LENGTH_LONG).show();
    }
}
