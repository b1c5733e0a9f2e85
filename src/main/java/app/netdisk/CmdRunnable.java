/*
 * Runs a NetDiskCmd on whatever thread calls run, then posts the outcome to the activity's UI
 * thread: onSuccess after execute returns, or onError with the CmdExcp if execute throws one.
 */
package app.netdisk;

import android.app.Activity;

import com.selmezo.core.NetDiskCmd;

public class CmdRunnable implements Runnable {
    public final NetDiskCmd cmd;
    public final Activity activity;
    public final NetDiskCmd.Callback callback;
    public  CmdRunnable(NetDiskCmd cmd, Activity activity, NetDiskCmd.Callback callback) {
        this.cmd = cmd;
        this.activity = activity;
        this.callback = callback;
    }
    @Override
    public void run() {
        // Only CmdExcp is caught; any other exception from execute escapes run, and no callback
        // fires.
        try {
            this.cmd.execute();
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
        catch (NetDiskCmd.CmdExcp excp){
            excp.printStackTrace();
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(excp);
                }
            });

        }
    }
}
