package app.netdisk.ui;

import android.view.View;

import com.selmezo.cymevio.FileInfo;

/**
 * Click handler for a list entry. It shows a NetDiskItemMenu on the browser's current path joined
 * with subPath.
 */
public class FileItemClickListener
  implements View.OnClickListener
{
  public final NetDiskFileListAdapter fileList;
  public final boolean openInPlace;
  public final String subPath;
  public final FileInfo fileInfo;
  
  public FileItemClickListener(NetDiskFileListAdapter paramMainActivity, boolean paramBoolean, String paramString, FileInfo paramFileInfo)
  {
    this.fileList = paramMainActivity;
    this.openInPlace = paramBoolean;
    this.subPath = paramString;
    this.fileInfo = paramFileInfo;
  }
  
  @Override
  public void onClick(View paramView)
  {
    // This is plain concatenation, so currentPath must end with "/". FileOpenClickListener builds
    // folder paths that way.
    NetDiskItemMenu localItemActionTask = new NetDiskItemMenu(openInPlace, 
      this.fileList.currentPath + this.subPath, fileInfo, 
      this.fileList, 
      this.fileList.activity, paramView);
    localItemActionTask.show();
  }
}
