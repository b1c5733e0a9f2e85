/*
 * Opens a cloud file entry when it is clicked in the list adapter. A folder (isdir not 0) reloads
 * the adapter at currentPath plus the folder name and a trailing slash. A file needs the adapter's
 * sync service. If a local copy is found by md5, it is opened through an intent, or through
 * openFile with a looked-up key for .snd files. Otherwise a picture goes to an image activity, a
 * video is streamed once it has a download link, and any other file is queued for download. Each
 * open or download branch is wrapped in StatService page start and end calls.
 */
package app.netdisk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import app.cymevio.listing.FileActionTask;
import app.cymevio.listing.FileMetaCmd;
import app.media.FileUtils;
import com.baidu.mobstat.StatService;
import com.selmezo.cymevio.Downloader;
import com.selmezo.cymevio.FileInfo;
import com.selmezo.ui.BaiduOpenImageActivity;
import com.selmezo.ui.NetDiskSyncService;

public class FileOpenClickListener
  implements View.OnClickListener
{
  public final NetDiskFileListAdapter fileList;
  
  public final FileInfo fileInfo;
  
  public FileOpenClickListener(NetDiskFileListAdapter fileList, FileInfo fileInfo)
  {
    this.fileList = fileList;
    this.fileInfo = fileInfo;
  }
  
  @Override
  public void onClick(View v)
  {
    NetDiskFileListAdapter browser = this.fileList;
    FileInfo info = this.fileInfo;
    if (info.isdir == 0) {
      NetDiskSyncService service = browser.syncService;
      // If the sync service is not there yet, only a short toast is shown.
      if (service == null) {
        Toast.makeText(browser.activity, "下载服务尚未启动，请稍后重试", Toast.LENGTH_SHORT).show();
      } else {
        // The md5 lookup picks the branch: a non-null path is a copy already on this device, and
        // null means the file must be fetched or streamed.
        String localPath = service.findLocalPath(info.md5);
        if (localPath == null) {
          if (!info.isPicture() && !info.isEncryptPicture()) {
            if (!info.isVideo() && !info.isEncryptVideo()) {
              StatService.onPageStart(browser.activity, "点击网盘文件触发下载");
              // The save path comes from the FileInfo alone, and the download goes through the
              // manager owned by the sync service; the user must tap again once it finishes.
              String localSavePath = Downloader.getLocalSavePath(info);
              browser.syncService.downloadManager.startDownload(info, localSavePath, true);
              Toast.makeText(browser.activity, "开始下载该文件，等待下载完成后再重新打开", Toast.LENGTH_SHORT).show();
              StatService.onPageEnd(browser.activity, "点击网盘文件触发下载");
            } else {
              String dlink = info.dlink;
              if (dlink != null && !dlink.isEmpty()) {
                browser.playStream(info);
              } else {
                // the download link is missing, fetch it in the background first
                FileMetaCmd metaCmd = new FileMetaCmd(browser.accessToken, info);
                Activity activity = browser.activity;
                VideoUrlCallback callback = new VideoUrlCallback(browser);
                // FileMetaCmd runs inside FileActionTask on a separate thread, which keeps the UI
                // thread free; VideoUrlCallback is handed the adapter for the follow-up.
                new Thread(new FileActionTask(metaCmd, activity, callback, info)).start();
              }
            }
          } else {
            StatService.onPageStart(browser.activity, "打开网盘图片");
            Intent intent = new Intent(browser.activity, BaiduOpenImageActivity.class);
            intent.putExtra("FileInfo", info);
            browser.activity.startActivity(intent);
            StatService.onPageEnd(browser.activity, "打开网盘图片");
          }
        } else {
          StatService.onPageStart(browser.activity, "打开下载到本地的网盘文件");
          // Local ".snd" files are opened through openFile, with key info read from the
          // file itself. All other files go to an ACTION_VIEW intent.
          if (!localPath.endsWith(".snd")) {
            Context context = browser.activity;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = FileUtils.getUriForFile(context, localPath);
            intent.setDataAndType(uri, FileUtils.getMimeType(localPath));
            // This grant lets the receiving app read the file URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
          } else {
            browser.openFile(EncryptionKeyHelper.findKey(localPath), localPath);
          }
          StatService.onPageEnd(browser.activity, "打开下载到本地的网盘文件");
        }
      }
    } else {
      // Example: currentPath "/a/" and server_filename "b" give "/a/b/", so currentPath must
      // already end with a slash for this join to produce a valid path.
      String path = browser.currentPath + info.server_filename + "/";
      browser.loadFileList(browser.accessToken, browser, path, "time", 1, 0, browser.pageSize, true, true, true);
    }
  }
}
