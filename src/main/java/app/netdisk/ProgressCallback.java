/*
 * Reports progress on a folder: its previous size and how many items were added.
 */
package app.netdisk;

public interface ProgressCallback {
    void onProgress(String folderName,int previousSize,int added);
}
