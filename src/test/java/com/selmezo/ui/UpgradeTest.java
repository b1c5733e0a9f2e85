/*
 * Runs UpdateChecker against files in StandIns.server.upgradeDir, named code_name.apk with an
 * optional code_name.txt holding the description; the app itself is version 1, "1.0". Checks start
 * either from a main screen opened by SettingsTest.openSettings, which starts its own check, or
 * from an UpdateChecker and UpdateCheckThread built by the test. Downloads land in the cache
 * directory as selmezo_<code>.apk. @Before waits for leftover check threads and @After empties the
 * upgrade folder, because otherwise a check from one test could see another test's published
 * versions. shown finds a visible ConfirmDialog by its title.
 */
package com.selmezo.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import app.netdisk.ui.ConfirmDialog;
import app.netdisk.ui.SettingsFragment;
import app.netdisk.ui.UpdateCheckThread;
import app.netdisk.ui.UpdateChecker;

import com.selmezo.StandIns;
import com.selmezo.core.NetworkState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 17's upgrade: UpdateChecker against the stand-in server's upgrade folder (the app itself is
 * version 1, "1.0"), from the start-up check and from the settings item.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UpgradeTest {

    /** Start-up checks left by earlier tests' main screens would see the versions published here. */
    @Before
    public void noCheckLeftRunning() throws InterruptedException {
        // getAllStackTraces lists the live threads, and each UpdateCheckThread among them is
        // joined until it ends.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof UpdateCheckThread) t.join();
        }
    }

    @After
    public void unpublish() {
        // Deletes every published file so that the next test starts from an empty upgrade folder.
        for (File f : StandIns.server.upgradeDir.listFiles()) f.delete();
    }

    @Test
    public void newerVersionAskedAtStartThenDownloadedAndInstalled() throws Exception {
        Application app = (Application) StandIns.install();
        // Publishing comes before the main screen opens, so the start-up check finds version 2.
        byte[] apk = publish("2_1.1", "修复了备份");
        SettingsFragment settings = SettingsTest.openSettings(app);

        // The start-up check asks on its own schedule, so the question dialog is polled for.
        waitFor(() -> shown("检查到新版本1.1，是否现在升级？") != null);
        ConfirmDialog ask = shown("检查到新版本1.1，是否现在升级？");
        assertEquals("\n1.1版本新特性:\n修复了备份\n", ask.messageText.getText().toString());
        // Declining leaves a toast that points to the manual upgrade path in settings.
        ask.noButton.performClick();
        assertEquals("你可以点击\"我要\"->\"升级新版本\"进行手动升级。", ShadowToast.getTextOfLatestToast());
        // Waits until the start-up check clears checkThread; otherwise the settings tap would only
        // report that a check is already running, as in noNewerVersion.
        waitFor(() -> UpdateChecker.INSTANCE.checkThread == null);

        SettingsTest.tap(settings, "check_upgrade");
        // The summary shows the result of the check that has just finished.
        assertEquals("检查到新版本1.1，点我开始升级", settings.findPreference("check_upgrade").getSummary());
        waitFor(() -> shown("新版本1.1已下载完，是否现在安装？") != null);
        ProgressDialog progress = null;
        // Keeps the last ProgressDialog found among the shown dialogs.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) progress = (ProgressDialog) d;
        // Max and progress both equal the APK length, so the whole file was counted, and the
        // dialog is closed once the download finishes.
        assertEquals(apk.length, progress.getMax());
        assertEquals(apk.length, progress.getProgress());
        assertFalse(progress.isShowing());

        shown("新版本1.1已下载完，是否现在安装？").yesButton.performClick();
        Intent install = shadowOf(settings.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install.getData();
        // The file provider serves the cache file; the 2 in its name is the version code from
        // "2_1.1".
        assertEquals("content://com.selmezo.fileprovider/cache/selmezo_2.apk", uri.toString());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // Reading through the content resolver returns exactly the published bytes.
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void noNewerVersion() throws Exception {
        Application app = (Application) StandIns.install();
        // Only the installed version is published, so no check can find a newer one.
        publish("1_1.0", null);
        SettingsFragment settings = SettingsTest.openSettings(app);

        // While the start-up check runs, a tap starts no second one.
        SettingsTest.tap(settings, "check_upgrade");
        assertEquals("版本升级检测已开始执行，完成后会提示您", ShadowToast.getTextOfLatestToast());
        waitFor(() -> UpdateChecker.INSTANCE.checkThread == null);
        SettingsTest.tap(settings, "check_upgrade");
        // With the first check finished, a second tap runs a new check, which reports that no
        // newer version exists.
        waitFor(() -> "没有找到新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已经是最新版本了", settings.findPreference("check_upgrade").getSummary());
    }

    @Test
    public void wrongMd5DeletesTheDownload() throws Exception {
        Application app = (Application) StandIns.install();
        // auto_download_always makes the start-up check download without asking first.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("upgrade_mode", "auto_download_always").commit();
        byte[] apk = publish("2_1.1", null);
        // A partial download whose bytes are not the server's: resumed, it does not match the md5.
        File partial = new File(app.getCacheDir(), "selmezo_2.apk");
        // The file holds half the length in zero bytes. Resuming appends the server's remaining
        // bytes, so the finished file's md5 does not match.
        Files.write(partial.toPath(), new byte[apk.length / 2]);
        SettingsTest.openSettings(app);

        waitFor(() -> "升级文件md5校验失败，本次升级中止".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(partial.exists());
        // After the md5 failure the file is deleted and no install question is shown.
        assertNull(shown("新版本1.1已下载完，是否现在安装？"));
    }

    @Test
    public void versionComparisonAndHistory() throws Exception {
        StandIns.install();
        UpdateChecker checker = new UpdateChecker();
        checker.loadCurrentVersion(Robolectric.buildActivity(Activity.class).get());
        // Before any fetch, the message is empty.
        assertEquals("", checker.getUpdateMessage());
        // With nothing published, the fetch returns 0 and finds no newer version.
        assertEquals(0, checker.fetchRemoteInfo());
        assertFalse(checker.hasNewVersion());
        assertEquals("", checker.getUpdateMessage());

        // History runs from the newest down to the installed version.
        publish("0_0.9", "最早");
        publish("1_1.0", "当前");
        publish("3_1.2", "最新");
        assertEquals(3, checker.fetchRemoteInfo()); // a failed check is tried again
        // A new checker is used for the history case.
        checker = new UpdateChecker();
        checker.loadCurrentVersion(Robolectric.buildActivity(Activity.class).get());
        assertEquals(3, checker.fetchRemoteInfo());
        assertTrue(checker.hasNewVersion());
        assertEquals("检查到新版本1.2，点我开始升级", checker.getUpdateMessage());
        // The history runs from code 3 down to the installed code 1, so 0.9 is left out.
        assertEquals("\n1.2版本新特性:\n最新\n\n1.0版本新特性:\n当前\n", UpdateChecker.buildHistoryText(checker));
        checker.downloading = true;
        // Setting downloading switches the message to the downloading text.
        assertEquals("正在下载新版本1.2", checker.getUpdateMessage());
        // One check a run: a later version is not seen until the next start.
        publish("4_1.3", "");
        // Still 3 with version 4 published, because this checker keeps the result of its first
        // successful fetch.
        assertEquals(3, checker.fetchRemoteInfo());
    }

    @Test
    public void startUpModes() throws Exception {
        StandIns.install();
        publish("2_1.1", "");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File apk = new File(activity.getCacheDir(), "selmezo_2.apk");

        NetworkState.instance.state = NetworkState.Type.MOBILE;
        // On mobile data, the Wi-Fi-only auto download downloads nothing.
        check("auto_download_with_wifi", activity);
        assertFalse(apk.exists());
        check("none", activity);
        // Mode "none" shows no dialog at all; this relies on no earlier dialog having been shown
        // in this test.
        assertNull(ShadowDialog.getLatestDialog());
        check("ask_me_in_startup", activity);
        assertTrue(shown("检查到新版本1.1，是否现在升级？").isShowing());
        assertFalse(apk.exists());
        NetworkState.instance.state = NetworkState.Type.WIFI;
        // The upper-case mode acts like the lower-case one, so mode names are compared without
        // regard to case.
        UpdateChecker checker = check("AUTO_DOWNLOAD_WITH_WIFI", activity);
        assertTrue(shown("新版本1.1已下载完，是否现在安装？").isShowing());
        assertTrue(apk.exists());
        // downloading is cleared again once the download has finished.
        assertFalse(checker.downloading);
    }

    /** A start-up check in the mode, without its wait; the check it used. */
    private static UpdateChecker check(String mode, Activity activity) throws Exception {
        // Builds the checker, sets its checkThread, starts it and interrupts it to cut short the
        // wait the start-up check would otherwise make. It joins for up to 20 s, then idles the
        // looper so any dialog the check posted is shown. The thread must clear checkThread by the
        // time it ends.
        UpdateChecker checker = new UpdateChecker();
        checker.loadCurrentVersion(activity);
        Thread thread = checker.checkThread = new UpdateCheckThread(checker, mode, activity);
        thread.start();
        thread.interrupt(); // the check may end, and clear checkThread, before the join
        thread.join(20000);
        ShadowLooper.idleMainLooper();
        assertNull(checker.checkThread);
        return checker;
    }

    @Test
    public void resumeOfAPartialApk() throws Exception {
        StandIns.install();
        byte[] apk = publish("2_1.1", null);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        UpdateChecker checker = new UpdateChecker();
        checker.loadCurrentVersion(activity);
        // The fetch fills in apkUrl, which the downloads below use.
        checker.fetchRemoteInfo();
        File file = new File(activity.getCacheDir(), "selmezo_2.apk");

        // A partial file is completed from where it stops, with the progress counted from there.
        Files.write(file.toPath(), Arrays.copyOf(apk, 100000));
        ProgressDialog progress = new ProgressDialog(activity);
        // Only the remaining bytes are fetched, yet max and progress both end at the full length
        // because counting starts from the existing size.
        assertEquals(file, checker.downloadApk(activity, checker.apkUrl, progress));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals(apk.length, progress.getMax());
        assertEquals(apk.length, progress.getProgress());

        // A complete file is kept; a longer one or a wrong one of full length is fetched again.
        file.setLastModified(1000000L);
        assertEquals(file, checker.downloadApk(activity, checker.apkUrl, null));
        // The unchanged timestamp shows that a complete, correct file is returned without being
        // written.
        assertEquals(1000000L, file.lastModified());
        // Two bad files: one byte too long, and the right length but all zeros.
        for (byte[] bad : new byte[][]{new byte[apk.length + 1], new byte[apk.length]}) {
            Files.write(file.toPath(), bad);
            assertEquals(file, checker.downloadApk(activity, checker.apkUrl, null));
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        }
    }

    /** Puts version code_name (with its description) into the stand-in's upgrade folder. */
    private static byte[] publish(String name, String desc) throws IOException {
        // Seeding Random with the name's hash makes the same name produce the same bytes, so files
        // differ between versions.
        byte[] apk = new byte[250000];
        new Random(name.hashCode()).nextBytes(apk);
        Files.write(new File(StandIns.server.upgradeDir, name + ".apk").toPath(), apk);
        // A null description writes no .txt file, while an empty string writes an empty one.
        if (desc != null) {
            Files.write(new File(StandIns.server.upgradeDir, name + ".txt").toPath(), desc.getBytes(StandardCharsets.UTF_8));
        }
        return apk;
    }

    private static ConfirmDialog shown(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Matches on titleValue and only among dialogs still showing, so closed dialogs with
            // the same title are skipped.
            if (d instanceof ConfirmDialog && d.isShowing() && title.equals(((ConfirmDialog) d).titleValue)) return (ConfirmDialog) d;
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms, idling the main looper after each check, and fails after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ShadowLooper.idleMainLooper()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
