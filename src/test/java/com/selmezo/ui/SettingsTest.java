/*
 * Opens the settings page through the app's own launch path and taps preferences as a user would.
 * Results are read from the dialogs, toasts, started intents, clipboard, permissions and
 * preferences that Robolectric records. openSettings and tap are static because UpgradeTest reuses
 * them. The single test runs its steps in a fixed order on one activity, and later steps depend on
 * state set by earlier ones: the activity-check setting, the build brand, granted permissions and
 * the network state.
 */
package com.selmezo.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import app.netdisk.ui.ConfirmDialog;
import app.netdisk.ui.SettingsFragment;

import com.selmezo.R;
import com.selmezo.StandIns;
import com.selmezo.core.NetworkState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the settings page's items, tapped as a user would (the upgrade check has UpgradeTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    /** The settings page of a main screen started as the app starts it. */
    static SettingsFragment openSettings(Application app) {
        // Only the service is started here; the caller must already have run StandIns.install and
        // passes in the application it returned.
        StandIns.startService();
        app.getSharedPreferences("run_time_data", 0).edit().putBoolean("is_first_time", false).commit();
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(index).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.nav_settings).performClick();
        ShadowLooper.idleMainLooper();
        // Index 3 is the page the settings nav item shows.
        return (SettingsFragment) main.pages[3];
    }

    /**
     * Clicks the preference, idles the looper so the click's posted work runs, and returns the
     * latest dialog only when it is a ConfirmDialog, else null. getLatestDialog keeps the last
     * shown dialog even after it closes, so a tap that opens nothing can return an older dialog.
     */
    static ConfirmDialog tap(SettingsFragment settings, String key) {
        settings.findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ConfirmDialog ? (ConfirmDialog) dialog : null;
    }

    @Test
    public void settingsItems() throws Exception {
        Application app = (Application) StandIns.install();
        SettingsFragment settings = openSettings(app);
        Activity main = settings.requireActivity();
        ShadowActivity shadowMain = shadowOf(main);
        // The summary carries the app's version name, "1.0", the same version UpgradeTest compares
        // against.
        assertEquals("1.0", settings.findPreference("current_ver").getSummary());

        tap(settings, "yinsizhengce");
        // shownText dismisses the content dialog, so the following tap is not confused with it.
        assertTrue(shownText().startsWith("隐私政策\n"));
        tap(settings, "yonghuxieyi");
        assertTrue(shownText().startsWith("用户协议\n"));

        // WeChat: "是" copies the account name and opens WeChat, or says it is not installed.
        ConfirmDialog weixin = tap(settings, "weixin_erweima");
        assertEquals("联系官方客服", weixin.titleText.getText().toString());
        weixin.yesButton.performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("加密网盘", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // With activity checking off, Robolectric records the start of the messaging app's
        // launcher component even though no such package is installed.
        assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"),
                shadowMain.getNextStartedActivity().getComponent());
        assertFalse(weixin.isShowing());
        // With checking on, the same start fails for lack of a resolving activity, which the app
        // reports with the not-installed toast.
        shadowOf(app).checkActivities(true);
        tap(settings, "weixin_erweima").yesButton.performClick();
        assertEquals("检查到您手机没有安装微信，请安装后使用该功能", ShadowToast.getTextOfLatestToast());

        // Run in background: the vendor's auto-start page, then the battery optimisation request.
        ConfirmDialog background = tap(settings, "run_background");
        assertEquals("设置app进入后台后继续运行未完成的备份任务", background.messageText.getText().toString());
        // No brand-specific component is registered yet, so opening the auto-start page fails and
        // a failure toast is shown.
        background.findViewById(R.id.textSetRunBackground).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("尝试打开运行权限页面失败"));
        // The brand is changed and its auto-start activity registered, so the second tap resolves
        // and starts that component.
        ShadowBuild.setBrand("HUAWEI");
        ComponentName second = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.bootstart.BootStartActivity");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(second);
        background.findViewById(R.id.textSetRunBackground).performClick();
        assertEquals(second, shadowMain.getNextStartedActivity().getComponent());
        assertEquals("关闭\"加密网盘\"应用的自动管理开关，允许自启动和后台活动", ShadowToast.getTextOfLatestToast());

        // Activity checking is turned off again so that the battery optimisation request is
        // recorded without any activity resolving it.
        shadowOf(app).checkActivities(false);
        background.findViewById(R.id.textSetDianchiYouhua).performClick();
        ConfirmDialog battery = (ConfirmDialog) ShadowDialog.getLatestDialog();
        // In this dialog the noButton carries the "是" label, so pressing it is the confirming
        // choice.
        assertEquals("是", battery.noButton.getText().toString());
        battery.noButton.performClick();
        Intent request = shadowMain.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:com.selmezo", request.getDataString());
        assertFalse(battery.isShowing());
        // Once the package is marked as ignoring optimisations, the same row shows a success toast
        // instead of opening the dialog again.
        shadowOf((PowerManager) main.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations("com.selmezo", true);
        background.findViewById(R.id.textSetDianchiYouhua).performClick();
        assertEquals("电池优化已设置成功！", ShadowToast.getTextOfLatestToast());
        background.yesButton.performClick();
        assertFalse(background.isShowing());

        // Storage permission: asked for with request code 2 until granted.
        tap(settings, "agree_storage");
        ShadowActivity.PermissionsRequest asked = shadowMain.getLastRequestedPermission();
        // Request code 2 is the value MainActivityTest feeds to onRequestPermissionsResult to
        // reach the restart dialog.
        assertEquals(2, asked.requestCode);
        assertArrayEquals(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, asked.requestedPermissions);
        // Both requested permissions are granted, so the second tap finds them held and only shows
        // a toast.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        tap(settings, "agree_storage");
        assertEquals("您已经打开了访问存储卡权限了", ShadowToast.getTextOfLatestToast());

        // The backup network: uploads on mobile data only once "all" is chosen.
        NetworkState.instance.state = NetworkState.Type.MOBILE;
        // On mobile data with the default network_upload value, uploads are not allowed.
        assertFalse(StandIns.service.uploadManager.canUpload());
        ListPreference network = settings.findPreference("network_upload");
        tap(settings, "network_upload");
        ListView choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the list entry at index 1. performItemClick needs the child view at that
        // position, which exists once the dialog's list has been laid out.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("all", PreferenceManager.getDefaultSharedPreferences(app).getString("network_upload", null));
        assertEquals("WiFi和移动网络都备份", network.getSummary().toString());
        // Only the preference changed between the two canUpload calls, so uploadManager reads the
        // stored value at call time.
        assertTrue(StandIns.service.uploadManager.canUpload());
    }

    /**
     * Reads tv_content from the latest dialog and dismisses that dialog before returning.
     */
    private static String shownText() {
        Dialog detail = ShadowDialog.getLatestDialog();
        String text = ((TextView) detail.findViewById(R.id.tv_content)).getText().toString();
        detail.dismiss();
        return text;
    }
}
