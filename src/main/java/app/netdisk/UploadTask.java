package app.netdisk;

import com.selmezo.core.KeyItem;

public interface UploadTask
{
    double getProgress();

    String getLocalPath();

    String getMimeType();

    String getStatusText();

    KeyItem getKeyItem();

    String getFileName();

    String getTitle();

    String getUploadId();

    String getMd5();

    boolean isUploadFailed();

    boolean isRunning();

    boolean isPaused();

    boolean isCancelled();

    boolean isFailed();

    boolean isSelected();

    void reset();

    boolean matchesPath(String paramString);

    void setPaused(boolean paramBoolean);

    void setWifiOnly(boolean paramBoolean);

    String getRemotePath();

    public static abstract interface UploadTaskListener
    {
        public abstract void onCompleted(UploadTask paramUploadTask);

        public abstract void onError(UploadTask paramUploadTask, String paramString1, String paramString2);

        public abstract void onPauseChanged(UploadTask paramUploadTask, boolean paramBoolean);

        public abstract void onProgress(UploadTask paramUploadTask, double paramDouble);

        public abstract void onRemoved(UploadTask paramUploadTask);

        public abstract void onStopped(UploadTask paramUploadTask);

        public abstract void onTaskStateChanged(UploadTask paramUploadTask);

        public abstract void onUpdated(UploadTask paramUploadTask);
    }
}
