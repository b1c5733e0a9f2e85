/*
 * Restarts the app from a dialog button. It launches MainActivity through the application context
 * and then kills the current process.
 */
package app.netdisk.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.selmezo.ui.MainActivity;
import com.selmezo.ui.MyApp;

public class RestartAppListener implements DialogInterface.OnClickListener {

    public RestartAppListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(MyApp.appContext, MainActivity.class);
        // The application context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApp.appContext.startActivity(intent);

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public final MainActivity activity;
}
