/*
 * Drives the main screen the way the app launches it. IndexActivity is built first, and the intent
 * it starts is handed to MainActivity. Each nav tap is then checked by three things: which entry
 * of main.pages is visible, the tapped item's text colour, and a text shown inside main_container.
 * Afterwards a granted permission result is fed in to reach the restart dialog, and back is
 * pressed to reach the exit dialog. Both dialogs are read through ShadowDialog, which keeps the
 * most recently shown dialog.
 */
package com.selmezo.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import com.selmezo.R;
import com.selmezo.StandIns;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the main screen's four pages switched by the nav items, and its exit and restart dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    @Test
    public void fourPagesExitAndRestart() throws Exception {
        Context app = StandIns.install();
        StandIns.startService();
        StandIns.signIn(app);
        // The flag is committed before IndexActivity is built, because setup() runs the activity's
        // start-up code during the build.
        app.getSharedPreferences("run_time_data", 0).edit().putBoolean("is_first_time", false).commit();
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // getNextStartedActivity hands back the intent IndexActivity started, so MainActivity
        // receives the same extras and flags as on a real launch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(index).getNextStartedActivity()).setup().get();

        assertPage(main, 0, R.id.nav_local, "相册");
        // Page indexes follow nav order: local 0, cloud 1, task 2, settings 3. The taps visit 2,
        // 3, 1 and then 0, so every switch leaves a different page than it enters.
        main.findViewById(R.id.nav_task).performClick();
        assertPage(main, 2, R.id.nav_task, "下载");
        main.findViewById(R.id.nav_settings).performClick();
        assertPage(main, 3, R.id.nav_settings, "当前版本");
        main.findViewById(R.id.nav_cloud).performClick();
        assertPage(main, 1, R.id.nav_cloud, "所有文件");
        main.findViewById(R.id.nav_local).performClick();
        assertPage(main, 0, R.id.nav_local, "相册");

        // The storage permission granted (asked for in the settings) offers a restart.
        main.onRequestPermissionsResult(2, new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The restart dialog is taken as the latest shown dialog, so no other dialog may open
        // between the permission result and this read.
        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        restart.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted, so the looper is idled before reading the started
        // intent. The restart shows up as a NEW_TASK start of MainActivity plus a kill of this
        // process, both recorded by the shadows.
        ShadowLooper.idleMainLooper();
        Intent again = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Back asks before leaving; "退出" closes the main screen.
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定要退出加密网盘吗？", ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // isFinishing turns true once finish() has been called, so this confirms the positive
        // button ended the activity.
        assertTrue(main.isFinishing());
    }

    /**
     * Passes only when the page at index page is the one visible page, the nav item is tinted
     * R.color.red, and text is among the shown texts. The looper is idled first so that posted
     * fragment transactions have run.
     */
    private static void assertPage(MainActivity main, int page, int navId, String text) {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < main.pages.length; i++) {
            assertEquals("page " + i, i == page, main.pages[i].isVisible());
        }
        TextView nav = main.findViewById(navId);
        assertEquals(main.getColor(R.color.red), nav.getCurrentTextColor());
        List<String> texts = new ArrayList<>();
        // Searching only main_container keeps nav labels out of the list.
        shownTexts(main.findViewById(R.id.main_container), texts);
        assertTrue(texts.toString(), texts.contains(text));
    }

    /**
     * Depth-first walk that returns at the first view not shown. isShown also covers ancestors, so
     * the whole subtree of a hidden page contributes no text.
     */
    private static void shownTexts(View v, List<String> texts) {
        if (!v.isShown()) return;
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) shownTexts(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
