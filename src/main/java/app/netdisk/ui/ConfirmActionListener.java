package app.netdisk.ui;

import android.content.DialogInterface;

import app.cymevio.listing.DeleteCmd;
import app.netdisk.CmdRunnable;

import com.selmezo.cymevio.FileInfo;

public class ConfirmActionListener implements ConfirmDialog.DialogBooleanClickListener {
    public final NetDiskItemMenu menu;

    public ConfirmActionListener(NetDiskItemMenu menu) {
        this.menu = menu;
    }

    /**
     * The menu's listener must be a NetDiskFileListAdapter, or the cast throws. The method returns true
     * at once; the delete result arrives later through DeleteCallback.
     */
    @Override
    public boolean onClick(DialogInterface dialog, int id) {
        NetDiskFileListAdapter host = (NetDiskFileListAdapter) this.menu.fileList;
        String filePath = this.menu.filePath;
        FileInfo info = this.menu.fileInfo;
        // 获得执行删除命令的控制器
        DeleteCmd cmd = new DeleteCmd(host.accessToken, filePath);
        // 并定义成功和不成功之后的回调处理
        DeleteCallback callback = new DeleteCallback(host, info, filePath);
        // 执行删除操作，避免阻塞UI线程
        new Thread(new CmdRunnable(cmd, host.activity, callback)).start();
        return true;
    }
}
