/*
 * Click handler that selects the activity's settingsNavItem through selectNav.
 */
package app.netdisk.ui;

import android.view.View;

import com.selmezo.ui.MainActivity;

//切换到主界面索引为3的页面
public class ShowTabClickListener implements View.OnClickListener {
	public final MainActivity activity;
	public ShowTabClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		
		activity.selectNav(activity.settingsNavItem, 3);
	}
}
