/*
 * Runs after a key is chosen for a folder backup. It registers the menu's folder with the sync
 * service under that key, using the scanner looked up for the menu's scanner type, then shows a
 * long hint toast.
 */
package app.netdisk.ui;

import android.widget.Toast;

import com.selmezo.core.KeyItem;

import app.netdisk.ScanerRegistry;

public class BackupKeyCallback implements EncryptionKeyHelper.KeyItemCallback {
    public final FolderItemMenu menu;

    public BackupKeyCallback(FolderItemMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onKeyChosen(KeyItem item) {
        // 使用此密钥执行加密备份
        this.menu.syncService.addUploadFolder(ScanerRegistry.instance.getScaner(this.menu.scanerType), this.menu.folderPath, item);
        Toast.makeText(this.menu.activity, "若发现备份任务经常不能在后台执行完成，请到\"我要\"页面设置app进入后台继续执行未完成的备份任务", Toast.LENGTH_LONG).show();
    }
}
