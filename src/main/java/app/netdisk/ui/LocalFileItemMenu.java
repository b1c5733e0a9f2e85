/*
 * Popup menu for one local file inside a scanned folder. Delete opens a confirm dialog. Its yes
 * listener reads this menu's context, scanType, folderPath and fileName to remove the item through
 * the scanner, and its no listener does nothing. Share resolves a content URI and MIME type from
 * the file's full path and hands them to the share helper between StatService page calls.
 */
package app.netdisk.ui;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

import app.media.FileUtils;
import com.baidu.mobstat.StatService;
import com.selmezo.R;
import com.selmezo.core.ScanerType;
import com.selmezo.ui.NetDiskSyncService;
import com.selmezo.util.FileItem;

public class LocalFileItemMenu extends BaseItemMenu {
    /**
     * FileDeleteConfirmListener reads these public fields directly, so renaming or reassigning
     * them changes what gets deleted.
     */
    public Context context;
    public FileItem fileItem;
    public String fileName;
    public ScanerType scanType;
    public String folderPath;

    public LocalFileItemMenu(ScanerType scanType, NetDiskSyncService syncService, String folderPath, FileItem fileItem, Context context, View view, MenuHost menuHost, int groupPosition, int childPosition) {
        super(context, view, R.menu.menu_file_item);
        this.context = context;
        this.fileItem = fileItem;
        // fileName holds the item's name, not fileItem.path. Deleting uses this name, while
        // sharing uses the full path.
        this.fileName = fileItem.name;
        this.scanType = scanType;
        this.folderPath = folderPath;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.menu_local_file_delete) {

            ConfirmDialog confirmDialog = new ConfirmDialog(this.context, R.style.MyDialog);
            confirmDialog.titleValue = "删除文件：" + this.fileName;
            confirmDialog.messageValue = "删除后就找不回来了，确定要删除吗？";
            FileDeleteConfirmListener confirmListener = new FileDeleteConfirmListener(this);
            confirmDialog.yesLabel = "确定";
            confirmDialog.yesListener = confirmListener;
            CancelClickListener cancelListener = new CancelClickListener(this);
            confirmDialog.noLabel = "取消";
            confirmDialog.noListener = cancelListener;
            confirmDialog.show();

        } else if (itemId == R.id.menu_local_file_share) {

            Context context = this.context;
            String path = this.fileItem.path;
            // The MIME type is derived from the path string only.
            String mimeType = FileUtils.getMimeType(path);
            StatService.onPageStart(context, "分享文件");
            common.share.ShareUtils.shareFile(context, FileUtils.getUriForFile(context, path), mimeType);
            StatService.onPageEnd(context, "分享文件");

        }

        // false is returned for every item, unlike FolderItemMenu, which returns true.
        return false;
    }
}
