package app.netdisk;

import com.selmezo.core.KeyItem;

public interface UploadTask
{
    double getProgress();

    String getLocalPath();

    String getStatus();

    String getStatusText();

    KeyItem getKeyItem();

    String getFileName();

    String getTargetPath();

    String getUploadId();

    String getSpeedText();

    boolean isUploadFailed();

    boolean isRunning();

    boolean isPaused();

    boolean isCancelled();

    boolean isFailed();

    boolean isNetworkAllowed();

    void reset();

    boolean matchesPath(String paramString);

    void setPaused(boolean paramBoolean);

    void setNetworkAllowed(boolean paramBoolean);

    String getSizeText();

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
