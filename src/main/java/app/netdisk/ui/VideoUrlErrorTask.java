/*
 * Runnable that shows a short "failed to get video URL" toast in the owner adapter's activity; it
 * needs a looper thread such as the UI thread.
 */
package app.netdisk.ui;

import android.widget.Toast;

public class VideoUrlErrorTask implements Runnable{
	public final VideoUrlCallback owner;
	public VideoUrlErrorTask(VideoUrlCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Toast.makeText(this.owner.adapter.activity, "获取视频网址失败", Toast.LENGTH_SHORT).show();
	}
}
