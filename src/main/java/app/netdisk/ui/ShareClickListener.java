/*
 * Shares the checked files of the video browser with other apps. It walks fileItems, turns each
 * checked item's path into a Uri via FileUtils.getUriForFile, and fixes a single MIME type from
 * the first checked item. One file goes to ShareUtils.shareFile and several go to an
 * ACTION_SEND_MULTIPLE chooser. Afterwards the shared items are unchecked and the list is
 * refreshed.
 */
package app.netdisk.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.selmezo.ui.BrowseVideoActivity;
import com.selmezo.util.FileItem;

import app.common.text.util.StringUtils;
import app.media.FileUtils;

import java.util.ArrayList;

/**
 * 分享相册文件功能按钮功能绑定入口.
 */
public class ShareClickListener implements View.OnClickListener {

    public ShareClickListener(BrowseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // 构建共享列表.
        ArrayList<Uri> uris = new ArrayList<>();
        ArrayList<FileItem> items = new ArrayList<>();
        String mimeType = "";
        for (FileItem item : this.activity.fileItems) {
            if (item.checked) {
                Uri uri = FileUtils.getUriForFile(this.activity, item.path);
                uris.add(uri);
                items.add(item);
                if (item.type == FileItem.Type.PICTURE) {
                    if (mimeType.isEmpty() || mimeType.equalsIgnoreCase("image/*")) {
                        mimeType = "image/*";
                    } else {
                        Toast.makeText(this.activity, "不能同时分享图片和视频", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    if (mimeType.isEmpty() || mimeType.equalsIgnoreCase("video/*")) {
                        mimeType = "video/*";
                    } else {
                        Toast.makeText(this.activity, "不能同时分享图片和视频", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
        }

        if (!uris.isEmpty()) {
            // onPageStart and onPageEnd bracket the share call for StatService statistics under
            // the same page name.
            StatService.onPageStart(this.activity, "分享相册文件");
            // A single file goes through ShareUtils.shareFile. Two or more use ACTION_SEND_MULTIPLE with a
            // chooser titled with the count, for example "分享3个文件给".
            if (uris.size() == 1) {
                // Single
                common.share.ShareUtils.shareFile(this.activity, uris.get(0), mimeType);
            } else {
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType(mimeType);
                intent.putExtra(Intent.EXTRA_STREAM, uris);
                this.activity.startActivity(Intent.createChooser(
                        intent, StringUtils.builder("分享").append(uris.size()).append("个文件给").toString()));
            }
            StatService.onPageEnd(this.activity, "分享相册文件");

            // 清除选中状态.
            for (FileItem item : items) item.checked = false;
            this.activity.adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(this.activity, "请选择要分享的文件", Toast.LENGTH_SHORT).show();
        }
    }

    public final BrowseVideoActivity activity;
}
