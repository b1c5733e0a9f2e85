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
    public void onUpdated(UploadTask t) {

    }

    @Override
    public void onError(UploadTask t, String method, String errorMsg) {
        owner.semaphore.release();

    }

    @Override
    public void onRemoved(UploadTask t) {

    }

    @Override
    public void onProgress(UploadTask t, double bytepassed) {

    }
    @Override
    public void onStopped(UploadTask t) {
        KeyBackupManager.instance.saveBackupState(this.context,owner.semaphore.availablePermits() == 0);
    }

    @Override
    public void onCompleted(UploadTask t) {
        KeyBackupManager.instance.saveBackupState(this.context,owner.semaphore.availablePermits() == 0);

    }

    @Override
    public void onPauseChanged(UploadTask t, boolean pause) {

    }

    @Override
    public void onTaskStateChanged(UploadTask t) {

    }
}
