/*
 * Runs a NetDiskAction's blocking execute off the UI thread, then hands the outcome to the UI
 * through the callback, which is taken to be a VideoUrlCallback. On success it posts a
 * PlayFileTask for the file, and on NetDiskCmd.CmdExcp it posts a VideoUrlErrorTask. Each result
 * takes two hops: first onto the given activity's UI thread, then through the callback adapter's
 * activity.
 */
package app.cymevio.listing;

import android.app.Activity;

import com.selmezo.cymevio.FileInfo;
import com.selmezo.core.NetDiskCmd;

import app.netdisk.ui.PlayFileTask;
import app.netdisk.ui.VideoUrlCallback;
import app.netdisk.ui.VideoUrlErrorTask;

public class FileActionTask implements Runnable
{
    public final NetDiskAction action;
    public final Activity activity;
    public final NetDiskAction.ActionCallback callback;
    public final FileInfo file;

    public FileActionTask(NetDiskAction action, Activity activity, NetDiskAction.ActionCallback callback, FileInfo fileInfo)
    {
        this.action = action;
        this.activity = activity;
        this.callback = callback;
        file = fileInfo;
    }

    public void run()
    {
        try {
            // Only CmdExcp is caught here; any other exception thrown by execute leaves run
            // uncaught.
            action.execute();
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    // The callback must be a VideoUrlCallback, or this cast throws on the UI
                    // thread.
                    VideoUrlCallback playCallback = (VideoUrlCallback) callback;
                    playCallback.adapter.activity.runOnUiThread(new PlayFileTask(playCallback, file));
                }
            });
        } catch (NetDiskCmd.CmdExcp e) {
            e.printStackTrace();
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    // The failure path uses the same cast as the success path.
                    VideoUrlCallback playCallback = (VideoUrlCallback) callback;
                    playCallback.adapter.activity.runOnUiThread(new VideoUrlErrorTask(playCallback));
                }
            });
        }
    }
}
