/*
 * Popup menu for a local folder that controls whether and how the folder is backed up.
 * updateMenuState checks one of three upload items based on the folder's key in the sync service.
 * Delete opens a confirm dialog, and both upload modes first go through a login whose listener
 * does the work. Choosing no upload removes the folder from the service's key map, its saved
 * preference and its upload folders. Then, for each path prefix the scanner lists for the folder,
 * it cancels and drops matching upload tasks and deletes unfinished rows from the upload state
 * table.
 */
package app.netdisk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;

import app.cymevio.listing.PrefsHelper;
import app.cymevio.listing.UploadTaskImpl;
import app.media.ScannerBase;
import app.net.api.AuthSession;
import app.netdisk.KeyPrefixFilter;
import app.netdisk.NamePrefixFilter;
import app.netdisk.NetDiskDatabase;
import app.netdisk.PathPrefixFilter;
import app.netdisk.ScanerRegistry;
import app.netdisk.UploadTask;
import app.netdisk.UploadTaskManager;
import com.selmezo.R;
import com.selmezo.core.ScanerType;
import com.selmezo.ui.NetDiskSyncService;

import java.util.Set;

public class FolderItemMenu extends BaseItemMenu {
    public Activity activity;
    public NetDiskSyncService syncService = null;
    public String folderPath;
    public ScanerType scanerType;

    public FolderItemMenu(ScanerType scanerType, NetDiskSyncService syncService, String path, Activity activity, View view, MenuHost menuHost, int groupPosition, int childPosition) {
        super(activity, view, R.menu.menu_folder_item);
        this.activity = activity;
        this.scanerType = scanerType;
        this.syncService = syncService;
        this.folderPath = path;
    }

    @Override
    public void updateMenuState() {
        // null: folder is not uploaded, empty: uploaded as is, otherwise: uploaded encrypted
        String key = this.syncService.getFolderKey(this.folderPath);
        if (key != null) {
            if (!key.isEmpty()) {
                getMenu().findItem(R.id.menu_upload_jiami).setChecked(true);
            } else {
                getMenu().findItem(R.id.menu_upload_origin).setChecked(true);
            }
        } else {
            getMenu().findItem(R.id.menu_upload_none).setChecked(true);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        ConfirmDialog confirmDialog;
        int itemId = menuItem.getItemId();
        if (itemId == R.id.menu_delete_folder) {

            confirmDialog = new ConfirmDialog(this.activity, R.style.MyDialog);
            confirmDialog.titleValue = "删除文件夹：" + this.folderPath;
            confirmDialog.messageValue = "删除后就找不回来了，确定要删除吗？";
            DeleteConfirmListener confirmListener = new DeleteConfirmListener(this);
            confirmDialog.yesLabel = "确定";
            confirmDialog.yesListener = confirmListener;
            NoOpCancelListener cancelListener = new NoOpCancelListener(this);
            confirmDialog.noLabel = "取消";
            confirmDialog.noListener = cancelListener;
            confirmDialog.show();

        } else if (itemId == R.id.menu_upload_jiami) {

            // Encrypted upload needs a login first; the work happens in
            // BaiduLoginListener once the login succeeds.
            AuthSession.instance.login(this.activity, "该操作需要登录", "加密网盘app通过百度网盘官方授权登录，请输入您的百度网盘账号登录，是否现在登录？", new BaiduLoginListener(this));

        } else if (itemId == R.id.menu_upload_none) {

            NetDiskSyncService service = this.syncService;
            // The scanner is looked up by this menu's type, and its folderDirs map supplies the
            // path prefixes used below.
            ScannerBase scanner = ScanerRegistry.instance.getScaner(this.scanerType);
            String path = this.folderPath;
            // The folder's key is dropped both from the service's uploadKeys and from the
            // com.safedisk.upload.perf preferences, and both are keyed by the folder path.
            service.uploadKeys.remove(path);
            SharedPreferences sharedPreferences = service.getSharedPreferences("com.safedisk.upload.perf", Context.MODE_PRIVATE);
            // The editor is opened only when the key exists, so a folder with no saved entry
            // causes no preference write.
            if (sharedPreferences.contains(path)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove(path);
                PrefsHelper.CommitCompat.applyOrCommit(editor);
            }
            service.removeUploadFolder(path);
            // A null set means the scanner knows no prefixes for this folder, so all task and
            // database cleanup is skipped.
            Set<String> prefixes = scanner.folderDirs.get(path);
            if (prefixes != null) {
                for (String prefix : prefixes) {
                    UploadTaskManager manager = service.uploadManager;
                    UploadTask current = manager.currentTask;
                    // The running task is cancelled. Pending and waiting tasks are stopped inside
                    // the loops and only removed afterwards with removeIf, so these lists are not
                    // changed by this code while being iterated. Finished tasks are just removed.
                    if (current != null && current.getLocalPath().startsWith(prefix)) {
                        ((UploadTaskImpl) manager.currentTask).cancel();
                    }
                    for (UploadTask task : manager.activeTasks) {
                        if (task.getLocalPath().startsWith(prefix)) {
                            ((UploadTaskImpl) task).cancel();
                        }
                    }
                    for (UploadTask task : manager.taskQueue) {
                        if (task.getLocalPath().startsWith(prefix)) {
                            ((UploadTaskImpl) task).cancel();
                        }
                    }
                    manager.activeTasks.removeIf(new KeyPrefixFilter(prefix));
                    manager.taskQueue.removeIf(new NamePrefixFilter(prefix));
                    manager.stoppedTasks.removeIf(new PathPrefixFilter(prefix));
                    NetDiskDatabase database = service.database;
                    // With no open database handle, only the database step for this prefix is
                    // skipped, and the loop goes on to the next prefix.
                    if (database.database == null) {
                        continue;
                    }
                    // The LIKE pattern is the prefix plus %, bound as a parameter. For prefix
                    // "/sdcard/DCIM" it matches every unfinished row whose localFilePath starts
                    // with that text; finished rows are kept.
                    database.database.execSQL("delete from baidu_upload_state where isFinish=0 and localFilePath like ?",
                            new Object[]{prefix + "%"});
                }
            }

        } else if (itemId == R.id.menu_upload_origin) {

            // This uses the same login prompt as encrypted upload, but on success
            // FolderLoginListener adds the folder for upload with a null key argument.
            AuthSession.instance.login(this.activity, "该操作需要登录", "加密网盘app通过百度网盘官方授权登录，请输入您的百度网盘账号登录，是否现在登录？", new FolderLoginListener(this));

        }

        // true is returned for every item id, including ids this menu does not handle.
        return true;
    }
}
