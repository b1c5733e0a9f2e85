/*
 * Shows one grid cell per album folder: albumNames fixes the order of cells and folderFiles
 * supplies each folder's files, whose first entry gives the thumbnail. The adapter is also a
 * callback target. A folder reported through onValue, onFolderRemoved or onItemRemoved is looked
 * up by name in albumNames, and only that cell is refreshed or removed. Each bind also reads the
 * folder's key from syncService to set the cloud badge, so syncService must be assigned before the
 * first bind. Tapping a thumbnail opens BrowseVideoActivity for that folder.
 */
package app.netdisk.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selmezo.R;
import com.selmezo.ui.BrowseVideoActivity;
import com.selmezo.ui.NetDiskSyncService;
import com.selmezo.util.FileItem;
import app.media.FileTypeResolver;
import app.media.FileUtils;
import app.media.ScannerBase;
import app.netdisk.StringCallback;
import app.netdisk.RemoveListener;

import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public class AlbumAdapter extends RecyclerView.Adapter implements StringCallback, MenuHost, RemoveListener {
    public Activity activity;
    /**
     * Maps a folder name to its files. A name in albumNames with no entry here is skipped at bind
     * time, and its cell keeps whatever it showed before.
     */
    public Map<String, Vector<FileItem>> folderFiles;
    /**
     * Row order: position n shows albumNames.get(n), so every notify call uses the index found in
     * this list.
     */
    public ArrayList<String> albumNames;
    /**
     * Width and height in pixels requested for each thumbnail.
     */
    public int thumbSize;
    public NetDiskSyncService syncService = null;
    /**
     * These two listeners are shared by every cell, since the toasts they show do not depend on
     * the folder.
     */
    public EncryptedBackupClickListener encryptedClickListener = new EncryptedBackupClickListener();
    public OriginalBackupClickListener originalClickListener = new OriginalBackupClickListener();

    /**
     * Keeps the given list and map by reference, so the removal in onFolderRemoved also shrinks
     * the list the caller passed in.
     */
    public AlbumAdapter(Activity act, ArrayList<String> albumNames, Map<String, Vector<FileItem>> grouped, int size) {
        activity = act;
        folderFiles = grouped;
        LayoutInflater.from(activity);
        thumbSize = size;
        this.albumNames = albumNames;
    }

    @Override
    public void onValue(String folder) {
        int index = albumNames.indexOf(folder);
        if(index >= 0) {
            notifyItemChanged(index);
        }
    }

    @Override
    public void onFolderRemoved(ScannerBase scanner, String folder) {
        int index = albumNames.indexOf(folder);
        if(index < 0 || index >= albumNames.size()) {
            return;
        }
        albumNames.remove(index);
        notifyItemRangeRemoved(index, 1);
    }

    @Override
    public void onItemRemoved(ScannerBase scanner, String albumDir, int position, FileItem item) {
        int index = albumNames.indexOf(albumDir);
        if(index >= 0) {
            notifyItemChanged(index);
        }
    }

    @Override
    public int getItemCount() {
        return albumNames.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AlbumViewHolder viewHolder = (AlbumViewHolder)holder;
        if(position >= albumNames.size()) {
            return;
        }
        String name = albumNames.get(position);
        Vector<FileItem> files = folderFiles.get(name);
        if(files == null) {
            return;
        }
        // The label is the display name followed by the file count, so a folder with 12 files
        // reads as its name plus (12项).
        viewHolder.nameText.setText(FileUtils.getDisplayName(name) + "(" + files.size() + "项)");
        viewHolder.nameText.setOnClickListener(new CategoryClickListener(this, name, files));
        if (files.isEmpty()) {
            viewHolder.encryptedIcon.setVisibility(View.INVISIBLE);
            viewHolder.thumbnailView.setImageBitmap(null);
        } else {
            // Only the first file of the folder decides the thumbnail and the encrypted badge.
            FileItem file = files.get(0);
            // Both checks must hold for the placeholder image. A file flagged encrypted whose path
            // the resolver does not treat as encrypted still gets a decoded thumbnail plus the
            // visible badge.
            if (file.encrypted && FileTypeResolver.resolve(file.path).isEncrypted()) {
                // encrypted files get a placeholder instead of a thumbnail
                viewHolder.encryptedIcon.setVisibility(View.INVISIBLE);
                viewHolder.thumbnailView.setImageResource(R.drawable.encrypt_picture_file);
            } else {
                if (file.encrypted) {
                    viewHolder.encryptedIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.encryptedIcon.setVisibility(View.INVISIBLE);
                }
                // A null result clears the image, so a recycled cell does not keep another album's
                // picture.
                Bitmap bmp = file.getThumbnail(activity, thumbSize, thumbSize);
                if (bmp != null) {
                    viewHolder.thumbnailView.setImageBitmap(bmp);
                } else {
                    viewHolder.thumbnailView.setImageBitmap(null);
                }
            }
        }
        viewHolder.thumbnailView.setOnClickListener(new AlbumClickListener(name, files));
        viewHolder.menuButton.setOnClickListener(new AlbumItemClickListener(this, name, position));

        // A null key hides the cloud button. An empty key selects the plain cloud icon and the
        // original-backup toast, and any other key selects the key icon and the encrypted-backup
        // toast.
        String key = syncService.getFolderKey(name);
        if (key != null) {
            viewHolder.cloudButton.setVisibility(View.VISIBLE);
            if (!key.isEmpty()) {
                viewHolder.cloudButton.setBackgroundResource(R.drawable.cloud_key);
                viewHolder.cloudButton.setOnClickListener(encryptedClickListener);
            } else {
                viewHolder.cloudButton.setBackgroundResource(R.drawable.cloud);
                viewHolder.cloudButton.setOnClickListener(originalClickListener);
            }
        } else {
            viewHolder.cloudButton.setVisibility(View.INVISIBLE);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_item, parent, false);
        return new AlbumViewHolder(v);
    }

    /**
     * Caches the five views of album_item so binding does not search the layout again.
     */
    public static class AlbumViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnailView;
        public ImageView encryptedIcon;
        public TextView nameText;
        public ImageButton cloudButton;
        public ImageButton menuButton;

        public AlbumViewHolder(View v) {
            super(v);
            thumbnailView = (ImageView) v.findViewById(R.id.iv_gridView_item);
            encryptedIcon = (ImageView) v.findViewById(R.id.imageEncrypted);
            nameText = (TextView) v.findViewById(R.id.tv_gridView_item);
            cloudButton = (ImageButton) v.findViewById(R.id.UPLOAD_SETTINGS);
            menuButton = (ImageButton) v.findViewById(R.id.imageAlbumMenu);
        }
    }

    /**
     * Shows a long toast saying the folder is backed up as original, unencrypted files, the same
     * as the local copies.
     */
    public class OriginalBackupClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Toast.makeText(activity, "该文件夹设置为原始文件备份到网盘，网盘上保存的文件和本地一样都是非加密的", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a long toast saying the folder is backed up encrypted on the net disk while the local
     * files stay unencrypted.
     */
    public class EncryptedBackupClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Toast.makeText(activity, "该文件夹设置为加密文件备份到网盘，网盘上的文件是加密的，本地保留原始非加密文件", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Opens BrowseVideoActivity with the folder path in the ALBUM_DIR extra.
     */
    public class AlbumClickListener implements View.OnClickListener {
        public String albumDir;
        public AlbumClickListener(String albumDir, Vector<FileItem> files) {
            this.albumDir = albumDir;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, BrowseVideoActivity.class);
            intent.putExtra("ALBUM_DIR", albumDir);
            activity.startActivity(intent);
        }
    }
}
