/*
 * Click handler that finishes the given IndexActivity, closing that screen.
 */
package app.netdisk.ui;

import android.view.View;

import com.selmezo.ui.IndexActivity;

public class CloseActivityListener implements View.OnClickListener {
    public final IndexActivity activity;

    public CloseActivityListener(IndexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.finish();
    }
}
