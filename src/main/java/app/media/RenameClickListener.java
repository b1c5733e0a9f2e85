/*
 * Handles the rename choice of a dialog in PlayVideoActivity. It reads the new base name from the
 * text field, keeps the old extension and renames the file in the same directory. It then rewrites
 * that file's row in the MediaStore video table and broadcasts a media scan of the new file. On
 * success the activity returns result code 2 with the old and new paths and closes; otherwise a
 * toast reports the failure.
 */
package app.media;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Toast;

import com.selmezo.util.PlayVideoActivity;

import java.io.File;

public class RenameClickListener implements DialogInterface.OnClickListener {
    public final PlayVideoActivity activity;
    public final File file;
    public final EditText nameInput;

    public RenameClickListener(PlayVideoActivity activity, File file, EditText nameInput) {
        this.activity = activity;
        this.file = file;
        this.nameInput = nameInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String newName = this.nameInput.getText().toString();
        String oldPath = this.file.getPath();
        // keep the original extension
        int dotIndex = oldPath.lastIndexOf('.');
        String extension;
        if (dotIndex > 0) {
            extension = oldPath.substring(dotIndex);
        } else {
            extension = "";
        }
        String newPath = this.file.getParent() + "/" + newName + extension;
        File newFile = new File(newPath);
        // Success needs both the rename and the MediaStore update below.
        boolean renamed = this.file.renameTo(newFile);
        // Only rows in the video table whose _data equals the old path are updated. If no row
        // matches, the update returns 0 and the rename is reported as failed, even though the file
        // was already moved on disk.
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put("_data", newPath);
        values.put("_display_name", newName + extension);
        if (renamed && this.activity.getContentResolver().update(uri, values, "_data=?", new String[] { oldPath }) > 0) {
            // The scan broadcast asks the system media scanner to index the new path.
            Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            scanIntent.setData(FileUtils.getUriForFile(this.activity, newFile));
            this.activity.sendBroadcast(scanIntent);
        } else {
            // A null newPath marks failure for the check below.
            newPath = null;
        }
        if (newPath == null) {
            Toast.makeText(this.activity, "重命名失败", Toast.LENGTH_SHORT).show();
        } else {
            Intent data = new Intent();
            // Result code 2 carries the old path as "path" and the new one as "newPath", so the
            // caller can replace the entry; deletes use code 1.
            data.putExtra("path", this.file.getPath());
            data.putExtra("newPath", newPath);
            this.activity.setResult(2, data);
            this.activity.finish();
        }
    }
}
