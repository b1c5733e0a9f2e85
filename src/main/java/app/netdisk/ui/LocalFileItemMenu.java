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

/**
 * Popup menu for a local file: delete it after confirmation, or share it.
 */
public class LocalFileItemMenu extends BaseItemMenu {
    public Context context;
    public FileItem fileItem;
    public String filePath;
    public ScanerType scanType;
    public String folderPath;

    public LocalFileItemMenu(ScanerType scanType, NetDiskSyncService syncService, String str, FileItem fileItem2, Context context2, View view, SelectionMarker menuHost, int i, int i2) {
        super(context2, view, R.menu.menu_file_item);
        this.context = context2;
        this.fileItem = fileItem2;
        // filePath holds the item's name, not fileItem.path. Deleting uses this name, while
        // sharing uses the full path.
        this.filePath = fileItem2.name;
        this.scanType = scanType;
        this.folderPath = str;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.menu_local_file_delete) {

            // Nothing is deleted until the positive button of this dialog is pressed.
            ConfirmDialog confirmDialog = new ConfirmDialog(this.context, R.style.MyDialog);
            confirmDialog.titleValue = "删除文件：" + this.filePath;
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
            String mimeType = FileUtils.getMimeType(path);
            StatService.onPageStart(context, "分享文件");
            common.share.ShareUtils.shareFile(context, FileUtils.getUriForFile(context, path), mimeType);
            StatService.onPageEnd(context, "分享文件");

        }

        // Returns false for every item, including the ones handled above.
        return false;
    }
}
