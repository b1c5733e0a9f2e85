/*
 * Callback that receives the scanner when its task has finished.
 */
package app.netdisk;

import app.media.ScannerBase;

public interface TaskCallback {
    void onTaskDone(ScannerBase scanner);
}
