/*
 * Deletes every checked item in the album folder the activity is showing once the confirm button
 * is pressed. Each item is removed from the scanner's per-folder vector under that vector's lock,
 * the scanner is told the position it had at that moment, and then its file is deleted.
 */
package app.netdisk.ui;

import android.content.DialogInterface;

import app.media.ScannerBase;

import com.selmezo.ui.BrowseVideoActivity;
import com.selmezo.util.FileItem;

import java.util.Iterator;
import java.util.Vector;

public class DeleteSelectedListener implements ConfirmDialog.DialogBooleanClickListener{
    public final BrowseVideoActivity activity;
    public DeleteSelectedListener(BrowseVideoActivity activity){this.activity=activity;}
    @Override
    public boolean onClick(DialogInterface dialog, int which){
        ScannerBase albumScanner=activity.albumScanner;
        String folder=activity.albumDir;
        // A folder with no entry in the map leaves nothing to delete.
        Vector<FileItem> items=albumScanner.itemsByFolder.get(folder);
        if(items!=null){
            int idx=0;
            int removed=0;
            // The lock is held across the whole loop, file deletions included, so other code
            // synchronising on this vector waits until all of them finish.
            synchronized(items){
                for(Iterator<FileItem> it = items.iterator(); it.hasNext();){
                    FileItem item=it.next();
                    if(item.checked){
                        it.remove();
                        // idx-removed is the item's position in the list after earlier removals
                        albumScanner.notifyItemRemoved(folder, idx-removed, item);
                        item.deleteFile(activity);
                        // For example, with A, B, C where A and C are checked, A is reported at 0
                        // - 0 = 0 and C at 2 - 1 = 1, its index once A is gone.
                        ++removed;
                    }
                    ++idx;
                }
            }
        }
        return true;
    }
}
