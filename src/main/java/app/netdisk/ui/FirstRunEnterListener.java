/*
 * Click handler that leaves the first-run screen. It records that the first run is over, pauses
 * one second, opens MainActivity and finishes the current activity.
 */
package app.netdisk.ui;

import android.content.Intent;
import android.view.View;

import com.selmezo.ui.IndexActivity;
import com.selmezo.ui.MainActivity;

public class FirstRunEnterListener implements View.OnClickListener {
    public final IndexActivity activity;

    public FirstRunEnterListener(IndexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.editor.putBoolean("is_first_time", false);
        // commit writes synchronously, so the flag is stored before the screen closes.
        this.activity.editor.commit();
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // 进入主界面并关闭引导页
        this.activity.startActivity(new Intent(this.activity, MainActivity.class));
        this.activity.finish();
    }
}
