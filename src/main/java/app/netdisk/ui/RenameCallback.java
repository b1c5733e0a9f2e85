/*
 * Applies the result of a net-disk rename for one file, both to the shown list and as a toast.
 */
package app.netdisk.ui;

import android.widget.Toast;

import com.selmezo.cymevio.FileInfo;
import com.selmezo.core.NetDiskCmd;

public class RenameCallback implements NetDiskCmd.Callback {
    public final NetDiskFileListAdapter host;
    public final FileInfo info;
    public final String newName;
    public final String oldName;

    public RenameCallback(NetDiskFileListAdapter host, FileInfo info, String newName, String oldName) {
        this.host = host;
        this.info = info;
        this.newName = newName;
        this.oldName = oldName;
    }

    @Override
    public void onSuccess() {
        // Updates the name in place on the FileInfo the list holds, then redraws every row, since
        // the callback knows no row position. The toast shows oldName, which
        // RenameDialogOkListener fills with the full old path.
        this.info.server_filename = this.newName;
        this.host.notifyDataSetChanged();
        Toast.makeText(this.host.activity, String.format("%s 重命名成功", this.oldName), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(NetDiskCmd.CmdExcp e) {
        Toast.makeText(this.host.activity, String.format("%s 重命名失败：%s", this.oldName, e.getMessage()), Toast.LENGTH_SHORT).show();
    }
}
