/*
 * Contract for one upload job as seen by a manager and the UI. It exposes progress, paths, status,
 * speed and size text, and the running, paused, cancelled and failed flags, plus setters for pause
 * and network permission. The nested listener lets an implementation report completion, errors,
 * pause changes, progress, removal, stop and state updates back to one receiver.
 */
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

    /**
     * Tells whether this task belongs to the given path; the matching rule is up to the
     * implementation.
     */
    boolean matchesPath(String path);

    void setPaused(boolean paused);

    void setNetworkAllowed(boolean allowed);

    String getSizeText();

    public static abstract interface UploadTaskListener
    {
        public abstract void onCompleted(UploadTask task);

        public abstract void onError(UploadTask task, String method, String errorMsg);

        public abstract void onPauseChanged(UploadTask task, boolean pause);

        public abstract void onProgress(UploadTask task, double progress);

        public abstract void onRemoved(UploadTask task);

        public abstract void onStopped(UploadTask task);

        public abstract void onTaskStateChanged(UploadTask task);

        public abstract void onUpdated(UploadTask task);
    }
}
