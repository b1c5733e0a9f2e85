/*
 * Login callback for as-is upload of a folder. On success it adds the menu's folder to the sync
 * service's upload folders, using the scanner for the menu's type and a null key, then shows a
 * long hint toast. On cancel, dialog error or exception it shows a long toast and does not add the
 * folder.
 */
package app.netdisk.ui;

import android.os.Bundle;
import android.widget.Toast;

import app.media.ScannerBase;
import app.net.api.AuthDialog;
import app.netdisk.ScanerRegistry;
import com.baidu.api.BaiduDialogError;
import com.baidu.api.BaiduException;
import com.selmezo.ui.NetDiskSyncService;

public class FolderLoginListener
  implements AuthDialog.AuthListener
{
  public final FolderItemMenu folderMenu;
  
  public FolderLoginListener(FolderItemMenu folderMenu) {
    this.folderMenu = folderMenu;
  }
  
  @Override
  public void onComplete(Bundle values) {
    NetDiskSyncService service = this.folderMenu.syncService;
    // The scanner is fetched from the registry when the login completes, not when the menu was
    // built.
    ScannerBase scanner = ScanerRegistry.instance.getScaner(this.folderMenu.scanerType);
    service.addUploadFolder(scanner, this.folderMenu.folderPath, null);
    
    // Toast.LENGTH_LONG gives the longer hint time to be read.
    Toast.makeText(this.folderMenu.activity, "若发现备份任务经常不能在后台执行完成，请到\"我要\"页面设置app进入后台继续执行未完成的备份任务", Toast.LENGTH_LONG).show();
  }
  
  @Override
  public void onCancel() {
    Toast.makeText(this.folderMenu.activity, "您取消了，操作无法继续", Toast.LENGTH_LONG).show();
  }
  
  @Override
  public void onError(BaiduDialogError error) {
    Toast.makeText(this.folderMenu.activity, "登录失败，操作无法继续", Toast.LENGTH_LONG).show();
  }
  
  @Override
  public void onException(BaiduException e) {
    Toast.makeText(this.folderMenu.activity, "登录失败，操作无法继续", Toast.LENGTH_LONG).show();
  }
}
