/*
 * Handles the delete choice of a dialog in PlayVideoActivity. It takes the ALBUM scanner from
 * ScanerRegistry and finds which album folder key lists the file's parent directory in folderDirs.
 * It then asks removeItem to drop the item by file name, which also deletes the file. On success
 * the activity returns result code 1 with the deleted path and closes. In every other case a toast
 * reports the failure and the activity stays open.
 */
package app.media;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.selmezo.core.ScanerType;
import com.selmezo.util.PlayVideoActivity;

import app.netdisk.ScanerRegistry;

import java.io.File;
import java.util.Map;
import java.util.Set;

public class DeleteClickListener implements DialogInterface.OnClickListener {
    public final PlayVideoActivity activity;

    public DeleteClickListener(PlayVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ScanerRegistry registry = ScanerRegistry.instance;
        String mediaPath = this.activity.mediaSource.getPath();
        // Without an ALBUM scanner there is no folder index to search, so the delete counts as
        // failed.
        ScannerBase scanner = registry.scanners.get(ScanerType.ALBUM);
        boolean success;
        if (scanner != null) {
            File mediaFile = new File(mediaPath);
            String parent = mediaFile.getParent();
            String fileName = mediaFile.getName();
            // find the album folder that contains the file's directory
            String folderName = null;
            if (parent != null) {
                // A linear scan of folderDirs that stops at the first folder key whose directory
                // set holds the parent. This works because addItem records every item's directory
                // under the key it grouped the item into.
                for (Map.Entry<String, Set<String>> entry : scanner.folderDirs.entrySet()) {
                    if (entry.getValue().contains(parent)) {
                        folderName = entry.getKey();
                        break;
                    }
                }
            }
            if (folderName != null && fileName != null) {
                // removeItem matches names case-insensitively, takes only the first match,
                // notifies remove listeners and then deletes the file.
                success = scanner.removeItem(this.activity, folderName, fileName);
            } else {
                success = false;
            }
        } else {
            success = false;
        }
        if (!success) {
            Toast.makeText(this.activity, "删除失败", Toast.LENGTH_SHORT).show();
        } else {
            Intent data = new Intent();
            data.putExtra("path", this.activity.mediaSource.getPath());
            // Result code 1 with a "path" extra tells the caller which file went away;
            // RenameClickListener uses code 2.
            this.activity.setResult(1, data);
            this.activity.finish();
        }
    }
}
