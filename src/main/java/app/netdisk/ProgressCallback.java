package app.netdisk;

public interface ProgressCallback {
    void onProgress(String activityName,int progress,int total);
}
