/*
 * Checks whether the system already exempts this app from battery optimisations. If not, it shows
 * a confirmation dialog whose two buttons carry listeners from the media package; if so, only a
 * success toast appears.
 */
package app.netdisk.ui;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.view.View;
import android.widget.Toast;

import app.media.AutoStartSettings;
import app.media.BatteryIgnoreNoListener;
import app.media.BatteryIgnoreYesListener;

import com.selmezo.R;

public class BatteryOptimizeClickListener implements View.OnClickListener{
    public final SettingsFragment fragment;
    public BatteryOptimizeClickListener(SettingsFragment fragment){this.fragment=fragment;}
    @Override
    public void onClick(View v){
        Activity activity=fragment.requireActivity();
        AutoStartSettings settings=new AutoStartSettings(activity);
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // The exemption is queried for this app's own package name.
        if (!pm.isIgnoringBatteryOptimizations(settings.activity.getPackageName())) {
            Activity dialogActivity=settings.activity;
            ConfirmDialog dialog=new ConfirmDialog(dialogActivity, "设置忽略加密网盘忽略电池优化",
                    "是否允许加密网盘忽略电池优化，避免加密网盘的备份和下载任务无法在后退继续执行完成？", R.style.MyDialog);
            // Both button listeners receive the same settings helper and the activity that owns
            // the dialog.
            BatteryIgnoreYesListener ignoreListener=new BatteryIgnoreYesListener(settings, dialogActivity);
            dialog.noLabel="是";
            dialog.noListener=ignoreListener;
            BatteryIgnoreNoListener closeListener=new BatteryIgnoreNoListener(settings, dialogActivity);
            dialog.yesLabel="否";
            dialog.yesListener=closeListener;
            dialog.show();
        }else{
            Toast.makeText(settings.activity, "电池优化已设置成功！", Toast.LENGTH_LONG).show();
        }
    }
}
