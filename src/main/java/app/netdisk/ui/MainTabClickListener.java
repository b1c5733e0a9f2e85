/*
 * Click handler that asks MainActivity to select its task navigation item with index 2; the
 * clicked view itself is not used.
 */
package app.netdisk.ui;

import android.view.View;

import com.selmezo.ui.MainActivity;

public class MainTabClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public MainTabClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.selectNav(activity.taskNavItem, 2);
    }
}
