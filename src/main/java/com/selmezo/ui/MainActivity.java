package com.selmezo.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import app.net.api.AuthSession;
import app.netdisk.ui.BaiduTabFragment;
import app.netdisk.ui.LocalTabFragment;
import app.netdisk.ui.LoginClickListener;
import app.netdisk.ui.MainConfirmListener;
import app.netdisk.ui.MainTabClickListener;
import app.netdisk.ui.NavClickListener;
import app.netdisk.ui.RestartAppListener;
import app.netdisk.ui.SettingsFragment;
import app.netdisk.ui.ShowTabClickListener;
import app.netdisk.ui.UpdateCheckThread;
import app.netdisk.ui.UpdateChecker;

import com.selmezo.R;

/**
 * Main screen: four pages (local, cloud, tasks, settings) in one container, switched by the nav
 * items of the bottom bar. A page is added on its first selection and then shown or hidden.
 */
public class MainActivity extends AppCompatActivity {
    public View localNavItem, cloudNavItem, taskNavItem, settingsNavItem;
    public Fragment[] pages = {new LocalTabFragment(), new BaiduTabFragment(), new TaskFragment(), new SettingsFragment()};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        AuthSession.instance.initTokenManager(this);

        localNavItem = findViewById(R.id.nav_local);
        cloudNavItem = findViewById(R.id.nav_cloud);
        taskNavItem = findViewById(R.id.nav_task);
        settingsNavItem = findViewById(R.id.nav_settings);
        localNavItem.setOnClickListener(new NavClickListener(this));
        // The cloud page needs a login; LoginCallback selects it once the login succeeds.
        cloudNavItem.setOnClickListener(new LoginClickListener(this));
        taskNavItem.setOnClickListener(new MainTabClickListener(this));
        settingsNavItem.setOnClickListener(new ShowTabClickListener(this));
        selectNav(localNavItem, 0);

        // The start-up upgrade check runs in the mode chosen in the settings, unless a check or a
        // download is already running.
        UpdateChecker checker = UpdateChecker.INSTANCE;
        try {
            checker.loadCurrentVersion(this);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        String mode = PreferenceManager.getDefaultSharedPreferences(this).getString("upgrade_mode", "ask_me_in_startup");
        synchronized (checker.autoDownload) {
            if (checker.checkThread == null && checker.manualCheckThread == null) {
                checker.checkThread = new UpdateCheckThread(checker, mode, this);
                checker.checkThread.start();
            }
        }
    }

    /**
     * The one page switch: 0 local, 1 cloud, 2 tasks, 3 settings. The given nav item is marked.
     */
    public void selectNav(View navItem, int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < pages.length; i++) {
            if (i == index) {
                if (pages[i].isAdded()) {
                    transaction.show(pages[i]);
                } else {
                    transaction.add(R.id.main_container, pages[i]);
                }
            } else if (pages[i].isAdded()) {
                transaction.hide(pages[i]);
            }
        }
        transaction.commitNow();

        for (View item : new View[]{localNavItem, cloudNavItem, taskNavItem, settingsNavItem}) {
            ((TextView) item).setTextColor(getColor(item == navItem ? R.color.red : R.color.black));
        }
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("确定要退出加密网盘吗？")
                .setPositiveButton("退出", new MainConfirmListener(this))
                .setNegativeButton("取消", null)
                .show();
    }

    public void onConfirm() {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 2 is the storage permission asked for in the settings; it takes effect after a
        // restart.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("已打开访问存储卡权限，重启app后生效，是否现在重启？")
                    .setPositiveButton("重启", new RestartAppListener(this))
                    .setNegativeButton("稍后", null)
                    .show();
        }
    }
}
