/*
 * Ties upload events to the key backup flag. An error releases one permit of the owner's
 * semaphore. A stop or completion saves backedUp as true only when that semaphore has no permits
 * left, so a single release from an error turns later saves to false. The flag is saved through
 * the shared KeyBackupManager instance, and all other events are ignored.
 */
package app.netdisk;

import android.content.Context;

public class TransferStateListener implements UploadTask.UploadTaskListener {
    public final KeyBackupManager owner;
    public final Context context;
    public TransferStateListener(KeyBackupManager owner,Context context){
        this.owner=owner;
        this.context=context;
    }
    @Override
    public void onUpdated(UploadTask task) {

    }

    @Override
    public void onError(UploadTask task, String method, String errorMsg) {
        owner.semaphore.release();

    }

    @Override
    public void onRemoved(UploadTask task) {

    }

    @Override
    public void onProgress(UploadTask task, double progress) {

    }
    @Override
    public void onStopped(UploadTask task) {
        KeyBackupManager.instance.saveBackupState(this.context,owner.semaphore.availablePermits() == 0);
    }

    @Override
    public void onCompleted(UploadTask task) {
        KeyBackupManager.instance.saveBackupState(this.context,owner.semaphore.availablePermits() == 0);

    }

    @Override
    public void onPauseChanged(UploadTask task, boolean pause) {

    }

    @Override
    public void onTaskStateChanged(UploadTask task) {

    }
}
