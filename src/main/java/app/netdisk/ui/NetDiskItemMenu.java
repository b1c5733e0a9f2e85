/*
 * Popup menu for one cloud-disk entry with three actions. Rename opens a text-edit ConfirmDialog
 * handled by RenameDialogOkListener and RenameCancelListener. Download either lists the folder on
 * a new thread and hands the result to the adapter's BatchDownloadCallback, or queues one file
 * unless a local copy with the same md5 exists. Delete opens a confirmation dialog whose yes
 * button goes to ConfirmActionListener.
 */
package app.netdisk.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import app.cymevio.listing.FileListLoader;

import com.selmezo.R;
import com.selmezo.cymevio.Downloader;
import com.selmezo.cymevio.FileInfo;

public class NetDiskItemMenu extends BaseItemMenu implements PopupMenu.OnMenuItemClickListener{
	public Context context;
	public FileListOwner fileList;
    public FileInfo fileInfo;
    public String filePath;
	public boolean recursive;
	/**
	 * fileList must be a NetDiskFileListAdapter, because the download action casts it.
	 */
	public NetDiskItemMenu(boolean recursive, String filePath, FileInfo fi, FileListOwner fileList, Context context, View view) {
		super(context, view, R.menu.menu_netdisk_item);
		this.context = context;
		this.recursive = recursive;
		this.filePath = filePath;
		this.fileInfo = fi;
		this.fileList = fileList;
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		switch(itemId){
			case R.id.menu_netdisk_rename:
				View view = LayoutInflater.from(this.context).inflate(R.layout.diag_text_edit, null);
   	    		ConfirmDialog dialog = new ConfirmDialog(this.context, view, R.style.MyDialog);
				dialog.titleValue = "请输入新的文件名";
				// The OK listener receives the inflated edit view, which holds the text field of
				// the dialog.
				RenameDialogOkListener okListener = new RenameDialogOkListener(this, view);
	    		dialog.yesLabel = "确定";
	    		dialog.yesListener = okListener;
	    		RenameCancelListener cancelListener = new RenameCancelListener(this);
	    		dialog.noLabel = "取消";
	    		dialog.noListener = cancelListener;
	    		dialog.show();
				break;
			case R.id.menu_netdisk_download:
				NetDiskFileListAdapter adapter = (NetDiskFileListAdapter)this.fileList;
				if (this.recursive) {
					// In recursive mode the listing result feeds BatchDownloadCallback with
					// autoStart false, so each file found is passed to startDownload with that
					// flag.
					NetDiskFileListAdapter.BatchDownloadCallback callback = adapter.new BatchDownloadCallback(false);
					new Thread(new FileListLoader(0, adapter.accessToken, callback, this.filePath, 1, "time", 1, 1000, true, true, true)).start();
					break;
				}
				// A single file is looked up by md5; if a copy exists, only its local path is
				// reported and no download is queued.
				String localPath = adapter.syncService.findLocalPath(this.fileInfo.md5);
				if (localPath == null) {
					String savePath = Downloader.getLocalSavePath(this.fileInfo);
					// The toast shows the remote path that was queued, while the other branch
					// shows the local path found.
					adapter.syncService.downloadManager.startDownload(this.fileInfo, savePath, false);
					Toast.makeText(adapter.activity, String.format("添加文件到下载任务：%s", this.fileInfo.path), Toast.LENGTH_SHORT).show();
					break;
				}
				Toast.makeText(adapter.activity, String.format("文件已在本地：%s", localPath), Toast.LENGTH_SHORT).show();
				break;
			case R.id.menu_netdisk_delete:
				// The delete dialog has no custom view, and its message names the path to be
				// deleted.
				ConfirmDialog dialog1 = new ConfirmDialog(context, R.style.MyDialog);
				dialog1.messageValue = "确认是否删除：" + this.filePath;
	    		dialog1.titleValue = "该操作将删除网盘上的文件，确定要删除吗？";
	    		ConfirmActionListener confirmListener = new ConfirmActionListener(this);
	    		dialog1.yesLabel = "确定";
	    		dialog1.yesListener = confirmListener;
	    		NoOpDialogListener noOpListener = new NoOpDialogListener(this);
	    		dialog1.noLabel = "取消";
	    		dialog1.noListener = noOpListener;
	    		dialog1.show();
				
				break;
		}
		
		// Every click, including an id matched by no case, is reported as handled.
		return true;
	}
}
