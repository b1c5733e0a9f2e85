/*
 * Validates the name typed in the rename dialog and, if it passes, starts a rename command on a
 * new thread. Each failed check shows an error text in the dialog and returns false without
 * sending anything. A valid name gets the old file's extension appended before it is sent.
 */
package app.netdisk.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.cymevio.listing.RenameCmd;
import app.netdisk.CmdRunnable;
import app.common.text.util.StringUtils;

import com.selmezo.R;
import com.selmezo.cymevio.FileInfo;

public class RenameDialogOkListener implements ConfirmDialog.DialogBooleanClickListener {
    public final NetDiskItemMenu parent;
    public final View view;

    public RenameDialogOkListener(NetDiskItemMenu parent, View view) {
        this.parent = parent;
        this.view = view;
    }

    @Override
    public boolean onClick(DialogInterface dialog, int which) {
        EditText v = (EditText) this.view.findViewById(R.id.editTextInDiag);
        TextView error = (TextView) this.view.findViewById(R.id.errorInfoInDiag);
        String newName = v.getText().toString().trim();
        if (newName.isEmpty()) {
            error.setVisibility(View.VISIBLE);
            error.setText("文件名不能为空");
            return false;
        }
        // 扩展名沿用原文件的，用户输入了扩展名时提示错误
        if (newName.indexOf('.') >= 0) {
            error.setVisibility(View.VISIBLE);
            error.setText("不需要输入扩展名");
            return false;
        }
        // 验证输入字符串的合法性，不允许以点结尾
        if (!newName.matches("[^\\s\\\\/:\\*\\?\\\"<>\\|]((\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.])?$")) {
            error.setVisibility(View.VISIBLE);
            error.setText("文件名不合法");
            return false;
        }
        error.setText("");
        error.setVisibility(View.INVISIBLE);
        NetDiskFileListAdapter host = (NetDiskFileListAdapter) this.parent.fileList;
        String filePath = this.parent.filePath;
        FileInfo info = this.parent.fileInfo;
        // The extension is kept only if the last dot comes after the last slash. For example,
        // "/docs/report.pdf" with "summary" gives "summary.pdf", while "/dir.v2/readme" gives
        // plain "summary" because its dot falls before the slash.
        int lastSlash = filePath.lastIndexOf('/');
        // The command is sent only when the path contains a slash; in every case true is returned.
        if (lastSlash >= 0) {
            // 保留原文件的扩展名
            int dot = filePath.lastIndexOf('.');
            String fullName = StringUtils.concat(newName, dot > lastSlash ? filePath.substring(dot) : "");
            RenameCmd cmd = new RenameCmd(host.accessToken, filePath, fullName);
            RenameCallback callback = new RenameCallback(host, info, fullName, filePath);
            new Thread(new CmdRunnable(cmd, host.activity, callback)).start();
        }
        return true;
    }
}
