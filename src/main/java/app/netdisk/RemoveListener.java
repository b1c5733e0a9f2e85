/*
 * Receives a scanner's removals: either a whole folder, or one item at a position in a folder.
 */
package app.netdisk;

import app.media.ScannerBase;

import com.selmezo.util.FileItem;

public interface RemoveListener {
    void onFolderRemoved(ScannerBase scanner, String folderName);
    void onItemRemoved(ScannerBase scanner,String folderName,int position,FileItem item);
}
