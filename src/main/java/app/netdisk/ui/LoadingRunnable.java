/*
 * Shows the adapter's loading overlay with a fetching-file-list message, anchored on the activity
 * window's decor view.
 */
package app.netdisk.ui;

public class LoadingRunnable implements Runnable {
    public final NetDiskFileListAdapter host;

    public LoadingRunnable(NetDiskFileListAdapter host) {
        this.host = host;
    }

    @Override
    public void run() {
        this.host.loadingOverlay.show(this.host.activity.getWindow().getDecorView(), "正在获取文件列表...");
    }
}
