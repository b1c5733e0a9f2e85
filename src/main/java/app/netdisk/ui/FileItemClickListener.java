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
  public final boolean recursive;
  public final String subPath;
  public final FileInfo fileInfo;
  
  public FileItemClickListener(NetDiskFileListAdapter fileList, boolean recursive, String subPath, FileInfo fileInfo)
  {
    this.fileList = fileList;
    this.recursive = recursive;
    this.subPath = subPath;
    this.fileInfo = fileInfo;
  }
  
  @Override
  public void onClick(View v)
  {
    // This is plain concatenation, so currentPath must end with "/". FileOpenClickListener builds
    // folder paths that way.
    NetDiskItemMenu menu = new NetDiskItemMenu(recursive, 
      this.fileList.currentPath + this.subPath, fileInfo, 
      this.fileList, 
      this.fileList.activity, v);
    menu.show();
  }
}
