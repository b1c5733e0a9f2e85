/*
 * Binds a Vector of FileItem entries to RecyclerView rows for a multi-select album grid.
 * onCreateViewHolder inflates a row, and FileViewHolder caches its child views. onBindViewHolder
 * then fills those views from the item at a position. It picks the thumbnail, date, encrypted
 * badge, duration and play button by whether the item is encrypted and whether it is a video. It
 * also shows a cloud icon from the sync service's upload state. Clicks go to inner listener
 * classes: toasts for the state icons, and ItemClickListener, which opens videos in a player
 * activity and pictures through the hosting activity.
 */
package app.netdisk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.media.FileTypeResolver;
import app.media.FileUtils;

import com.baidu.mobstat.StatService;
import com.selmezo.R;
import com.selmezo.core.KeyItem;
import com.selmezo.ui.BrowseVideoActivity;
import com.selmezo.ui.NetDiskSyncService;
import com.selmezo.ui.ThirdPlayerActivity;
import com.selmezo.util.FileItem;

import java.util.Locale;
import java.util.Vector;

public class AlbumFileListAdapter extends RecyclerView.Adapter {
    /**
     * The constructor stores the caller's Vector itself, and getItemCount and onBindViewHolder
     * read it directly, so changes made elsewhere need a notify call before the list shows them.
     */
    public Vector<FileItem> files;
    public BrowseVideoActivity activity;
    /**
     * Passed as both width and height to getThumbnail, so thumbnails are always requested square.
     */
    public int thumbSize;
    /**
     * Starts as null, but the constructor overwrites it. onBindViewHolder calls getUploadState on
     * it with no null check, so it must be non-null by the first bind.
     */
    public NetDiskSyncService syncService = null;
    /**
     * One instance of each toast listener is shared by every row, since none of them depends on
     * the row it is attached to.
     */
    public UploadedToastListener uploadedListener = new UploadedToastListener();
    public UploadingToastListener uploadingListener = new UploadingToastListener();
    public EncryptedToastListener encryptedListener = new EncryptedToastListener();

    public AlbumFileListAdapter(NetDiskSyncService syncService, BrowseVideoActivity activity, Vector<FileItem> files, int thumbSize) {
        this.files = files;
        this.activity = activity;
        this.thumbSize = thumbSize;
        this.syncService = syncService;
    }

    @Override
    public int getItemCount() {
        return this.files.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, @SuppressLint({"RecyclerView"}) final int pos) {
        FileViewHolder holder = (FileViewHolder) viewholder;
        // Installed before the setChecked call near the end of this method. Any change event that
        // call raises therefore reaches the listener for this position, not the one left from a
        // recycled row.
        holder.checkBox.setOnCheckedChangeListener(new FileCheckChangeListener(this, pos));
        final FileItem item = this.files.get(pos);
        // 无法读取的加密文件只显示占位图，不加载缩略图
        boolean placeholderShown = false;
        // For encrypted items, an invalid resolver gets the encrypted placeholder and no thumbnail.
        // Otherwise the encrypted badge shows and the date comes from the resolver timestamp; a
        // timestamp of 0 leaves the date blank.
        if (item.encrypted) {
            FileTypeResolver resolver = FileTypeResolver.resolve(item.path);
            if (resolver.isInvalid()) {
                // View.INVISIBLE hides the view but keeps its layout space.
                holder.encryptedIcon.setVisibility(View.INVISIBLE);
                holder.thumbnail.setImageResource(R.drawable.encrypt_picture_file);
                holder.dateView.setText("");
                placeholderShown = true;
            } else {
                holder.encryptedIcon.setVisibility(View.VISIBLE);
                holder.encryptedIcon.setOnClickListener(this.encryptedListener);
                TextView textView = holder.dateView;
                long epoch = resolver.timestamp;
                textView.setText(epoch == 0 ? "" : FileUtils.formatDate(epoch));
            }
        } else {
            holder.encryptedIcon.setVisibility(View.INVISIBLE);
            holder.dateView.setText(FileUtils.getFileDate(item.path));
        }
        // Runs for unencrypted items and for encrypted items whose resolver is valid.
        if (!placeholderShown) {
            Bitmap image = item.getThumbnail(this.activity, this.thumbSize, this.thumbSize);
            if (image != null) {
                holder.thumbnail.setImageBitmap(image);
            } else {
                // Clearing the image matters because rows are recycled; without it, a missing
                // thumbnail would leave the previous item's bitmap visible.
                holder.thumbnail.setImageBitmap(null);
            }
        }
        holder.nameView.setText(item.name);
        holder.checkBox.setChecked(item.checked);
        ItemClickListener l = new ItemClickListener(item);
        if (item.type == FileItem.Type.VIDEO) {
            // duration is treated as milliseconds. For example, 3725000 gives 3725 s, which is 1
            // h, 2 min and 5 s, shown as "01:02:05". Under an hour the format is "MM:SS".
            int duration = item.duration / 1000;
            int hours = duration / 3600;
            int minutes = (duration - (hours * 3600)) / 60;
            int seconds = duration % 60;
            holder.durationView.setText(hours > 0 ? String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds) : String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
            holder.durationView.setVisibility(View.VISIBLE);
            holder.playButton.setOnClickListener(l);
            holder.playButton.setVisibility(View.VISIBLE);
            // Taps on a video row go through the play button, not the thumbnail.
            holder.thumbnail.setClickable(false);
        } else {
            holder.playButton.setVisibility(View.INVISIBLE);
            // For non-video rows, unencrypted items keep an empty but visible duration field,
            // while encrypted items hide it.
            if (!item.encrypted) {
                holder.durationView.setText("");
                holder.durationView.setVisibility(View.VISIBLE);
            } else {
                holder.durationView.setVisibility(View.INVISIBLE);
            }
            holder.thumbnail.setOnClickListener(l);
        }
        holder.thumbnail.setLongClickable(true);
        // The listener returns true, so long presses on the thumbnail are consumed and go no
        // further.
        holder.thumbnail.setOnLongClickListener(new ConsumeLongClickListener(item));
        // The result is three-valued: null hides the icon, true shows the uploaded cloud, and
        // false shows the uploading cloud. The unboxing below runs only after the null check.
        Boolean isCloud = this.syncService.getUploadState("baidu", item.path);
        if (isCloud != null) {
            holder.uploadStateButton.setVisibility(View.VISIBLE);
            if (isCloud) {
                holder.uploadStateButton.setBackgroundResource(R.drawable.cloud_comp);
                holder.uploadStateButton.setOnClickListener(this.uploadedListener);
            } else {
                holder.uploadStateButton.setBackgroundResource(R.drawable.cloud_upload);
                holder.uploadStateButton.setOnClickListener(this.uploadingListener);
            }
        } else {
            holder.uploadStateButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the row's layout params resolve against it.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.video_item_multi_sel, viewGroup, false);
        return new FileViewHolder(view);
    }

    public class UploadedToastListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Toast.makeText(AlbumFileListAdapter.this.activity, "文件已上传到网盘", Toast.LENGTH_SHORT).show();
        }
    }

    public class UploadingToastListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Toast.makeText(AlbumFileListAdapter.this.activity, "文件正在上传到网盘", Toast.LENGTH_SHORT).show();
        }
    }

    public class EncryptedToastListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Toast.makeText(AlbumFileListAdapter.this.activity, "该文件已经被加密网盘加密了", Toast.LENGTH_SHORT).show();
        }
    }

    public class ConsumeLongClickListener implements View.OnLongClickListener {
        public ConsumeLongClickListener(FileItem item) {
        }

        @Override
        public boolean onLongClick(View view) {
            return true;
        }
    }

    /**
     * Handles only two item types: videos open ThirdPlayerActivity, and pictures go to the
     * activity's openFile. Any other type does nothing on click.
     */
    public class ItemClickListener implements View.OnClickListener {
        public FileItem item;

        public ItemClickListener(FileItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            FileItem fileItem = this.item;
            FileItem.Type type = fileItem.type;
            KeyItem key;
            String presentName;
            if (type == FileItem.Type.VIDEO) {
                Activity ac = AlbumFileListAdapter.this.activity;
                int id = fileItem.fileId;
                String path = fileItem.path;
                Intent iplayer = new Intent(ac, ThirdPlayerActivity.class);
                iplayer.putExtra("videoId", id);
                iplayer.putExtra("path", path);
                iplayer.putExtra("isPlayNow", true);
                // Request code 1 routes the player's result back to the hosting activity's
                // onActivityResult.
                ac.startActivityForResult(iplayer, 1);
            } else if (type == FileItem.Type.PICTURE) {
                // A null key selects the unencrypted-picture page name. The key, null or not, is
                // passed unchanged to openFile.
                key = EncryptionKeyHelper.findKey(fileItem.path);
                if (key == null) {
                    presentName = "打开本地非加密图片";
                } else {
                    presentName = "打开本地加密图片";
                }
                // Baidu mobstat page start and end calls bracket openFile under the chosen page
                // name.
                StatService.onPageStart(AlbumFileListAdapter.this.activity, presentName);
                AlbumFileListAdapter.this.activity.openFile(key, this.item);
                StatService.onPageEnd(AlbumFileListAdapter.this.activity, presentName);
            }
        }
    }

    /**
     * Looks up each child view once when a row is inflated, so that binding reuses these
     * references instead of searching the layout again.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ImageView encryptedIcon;
        public TextView nameView;
        public TextView dateView;
        public TextView durationView;
        public ImageButton playButton;
        public ImageButton uploadStateButton;
        public CheckBox checkBox;

        public FileViewHolder(View view) {
            super(view);
            this.thumbnail = (ImageView) view.findViewById(R.id.video_image);
            this.encryptedIcon = (ImageView) view.findViewById(R.id.imageEncrypted);
            this.nameView = (TextView) view.findViewById(R.id.video_name);
            this.dateView = (TextView) view.findViewById(R.id.token_date);
            this.durationView = (TextView) view.findViewById(R.id.video_duration);
            this.playButton = (ImageButton) view.findViewById(R.id.ic_btn_play);
            this.uploadStateButton = (ImageButton) view.findViewById(R.id.ic_upload_state);
            this.checkBox = (CheckBox) view.findViewById(R.id.ic_chk_box_video_item);
        }
    }
}
