/*
 * Click listener that switches the main activity to the local navigation item at index 0.
 */
package app.netdisk.ui;

import android.view.View;

import com.selmezo.ui.MainActivity;

public class NavClickListener implements View.OnClickListener {

    public NavClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.selectNav(this.activity.localNavItem, 0);
    }

    public final MainActivity activity;
}
