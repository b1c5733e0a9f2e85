/*
 * Runs backup upload end to end under Robolectric, from the album screen through to the files that
 * land under StandIns.drive. Each test writes JPEGs into StandIns.storage, registers them with
 * MediaStoreStub, sets the connectivity state, starts the sync service and then the main screen.
 * The tests then act through folder menus, key dialogs and the upload task page. The service works
 * off the test thread, so every check that depends on it goes through waitFor, which polls and
 * drains the main looper between tries. The static helpers below are also imported by
 * UploadRulesTest.
 */
package com.selmezo.backup;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.media.FileTypeResolver;
import app.netdisk.KeyBackupManager;

import com.selmezo.R;
import com.selmezo.StandIns;
import com.selmezo.ui.BrowseVideoActivity;
import com.selmezo.ui.IndexActivity;
import com.selmezo.ui.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

import mediastore.stub.MediaStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Backup upload from the start: the folder menu's backup branches (job 7) and the upload page with
 * its pause button and network rule (job 9), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BackupUploadTest {

    /**
     * The padding sizes make each backed-up picture larger than one 4 MiB upload block, so big.jpg
     * and s.jpg go through several blocks, while small.jpg goes through only one.
     */
    @Test
    public void folderMenuBacksUpPlainAndEncryptedThenStops() throws Exception {
        Application app = StandIns.install();
        StandIns.signIn(app);
        // Two sibling folders, so the album list is expected to show exactly two rows and each can
        // get a different backup mode.
        File plain = new File(StandIns.storage, "t-e/plain"), secret = new File(StandIns.storage, "t-e/secret");
        // 9 << 20 is 9,437,184 random bytes appended after the JPEG data, so big.jpg spans three 4
        // MiB blocks.
        picture(new File(plain, "big.jpg"), Color.RED, 9 << 20);
        picture(new File(plain, "small.jpg"), Color.GREEN, 0);
        picture(new File(secret, "s.jpg"), Color.BLUE, 5 << 20);
        // Registered only after all files are written, so the media scan sees every one of them.
        MediaStoreStub.addFiles(app, StandIns.storage);
        // Set before startService, because connect only changes the active network info that the
        // service reads at start and fires no callbacks.
        connect(ConnectivityManager.TYPE_WIFI);
        StandIns.startService();
        RecyclerView albums = start(app).findViewById(R.id.album_list);
        waitFor(() -> albums.getChildCount() == 2);

        // The plain folder is backed up unencrypted; choosing the encrypted item for the second
        // folder opens the key dialogs that newKey then answers.
        menu(row(albums, "plain"), R.id.menu_upload_origin);
        menu(row(albums, "secret"), R.id.menu_upload_jiami);
        newKey("t-e key", "secret words");
        // Remote copies are expected at the cloud root followed by the full local path, because
        // File.toString on plain or secret yields its path; the encrypted copy carries an extra
        // .snd suffix.
        File cloud = new File(StandIns.drive, "apps/加密网盘");
        File big = new File(cloud, plain + "/big.jpg"), small = new File(cloud, plain + "/small.jpg"), enc = new File(cloud, secret + "/s.jpg.snd");
        waitFor(() -> big.exists() && small.exists() && enc.exists());
        // The plain copies must match byte for byte, including the random padding after the JPEG
        // end.
        assertArrayEquals(bytes(new File(plain, "big.jpg")), bytes(big));
        assertArrayEquals(bytes(new File(plain, "small.jpg")), bytes(small));
        File clear = new File(StandIns.storage, "clear.jpg");
        // The key is looked up by its tip, "t-e key", which is the same text newKey typed into the
        // dialog.
        FileTypeResolver.decryptFile(KeyBackupManager.instance.keyStore.getKeyItem("t-e key"), enc.getPath(), clear.getPath());
        assertArrayEquals(bytes(new File(secret, "s.jpg")), bytes(clear));
        // The row's upload icon is checked by the drawable resource it was created from: cloud for
        // a plain backup, cloud_key for an encrypted one.
        assertEquals(R.drawable.cloud, shadowOf(row(albums, "plain").findViewById(R.id.UPLOAD_SETTINGS).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.cloud_key, shadowOf(row(albums, "secret").findViewById(R.id.UPLOAD_SETTINGS).getBackground()).getCreatedFromResId());
        // Passing 0 opens the menu without tapping anything, only to read which item is checked.
        assertTrue(menu(row(albums, "secret"), 0).findItem(R.id.menu_upload_jiami).isChecked());

        // stop backing up: the folder is forgotten, the other one kept
        menu(row(albums, "plain"), R.id.menu_upload_none);
        // Drains posted UI work so the row reflects the stop before its icon and menu are read.
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, row(albums, "plain").findViewById(R.id.UPLOAD_SETTINGS).getVisibility());
        assertTrue(menu(row(albums, "plain"), 0).findItem(R.id.menu_upload_none).isChecked());
        // Both folders are stored in the same preferences file, keyed by path. Stopping removes
        // the plain folder's entry, while the encrypted folder's value stays as its key tip.
        assertFalse(app.getSharedPreferences("com.safedisk.upload.perf", 0).contains(plain.getPath()));
        assertEquals("t-e key", app.getSharedPreferences("com.safedisk.upload.perf", 0).getString(secret.getPath(), null));
    }

    /**
     * Starts on mobile data with no network_upload preference set, a state in which the app is
     * expected to hold uploads until the preference allows mobile data.
     */
    @Test
    public void uploadPageShowsProgressPausesAndWaitsForTheNetwork() throws Exception {
        Application app = StandIns.install();
        StandIns.signIn(app);
        File folder = new File(StandIns.storage, "t-e/page");
        picture(new File(folder, "big.jpg"), Color.YELLOW, 9 << 20);
        picture(new File(folder, "small.jpg"), Color.CYAN, 0);
        MediaStoreStub.addFiles(app, StandIns.storage);
        connect(ConnectivityManager.TYPE_MOBILE);
        StandIns.startService();
        MainActivity main = start(app);
        RecyclerView albums = main.findViewById(R.id.album_list);
        // A single folder gives a single album row.
        waitFor(() -> albums.getChildCount() == 1);
        menu(row(albums, "page"), R.id.menu_upload_origin);

        // The task page is inflated after the click, so its list is looked up only once it exists.
        main.findViewById(R.id.nav_task).performClick();
        waitFor(() -> main.findViewById(R.id.task_list_upload) != null);
        RecyclerView tasks = main.findViewById(R.id.task_list_upload);
        TextView rule = main.findViewById(R.id.uplodaTaskNetwork);
        // Waits until both files are queued and big.jpg's speed line shows the waiting-for-network
        // text, so the rule text below is already updated.
        waitFor(() -> tasks.getChildCount() == 2 && text(task(tasks, "big"), R.id.task_speed).equals("等待网络连接"));
        assertEquals("您选择在连接wifi时才允许备份，当前使用的是移动网络，暂停上传", rule.getText().toString());
        assertEquals("等待上传", text(task(tasks, "big"), R.id.task_process));

        // pause the waiting task; mobile data allowed: the other one goes, the paused one stays
        task(tasks, "big").findViewById(R.id.buttonTask).performClick();
        // After the tap, the button's drawable switches to task_resume, which marks the task as
        // paused.
        assertEquals(R.drawable.task_resume, shadowOf(((android.widget.ImageButton) task(tasks, "big").findViewById(R.id.buttonTask)).getDrawable()).getCreatedFromResId());
        // commit is synchronous, so the new rule is in place before the network callback below
        // asks whether uploading is allowed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("network_upload", "all").commit();
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        File big = new File(StandIns.drive, "apps/加密网盘" + folder + "/big.jpg"), small = new File(big.getParentFile(), "small.jpg");
        // Only small.jpg finishes; the paused big.jpg stays paused even though mobile data is now
        // allowed, so nothing is written at its remote path.
        waitFor(() -> text(task(tasks, "small"), R.id.task_process).equals("上传完成"));
        assertEquals("当前使用移动网络流量上传", rule.getText().toString());
        assertEquals("已暂停", text(task(tasks, "big"), R.id.task_process));
        assertArrayEquals(bytes(new File(folder, "small.jpg")), bytes(small));
        assertFalse(big.exists());

        // the album page shows each file's upload state
        row(albums, "page").findViewById(R.id.iv_gridView_item).performClick();
        // Tapping the thumbnail starts BrowseVideoActivity; the test builds it from that intent so
        // the grid shows the same folder.
        BrowseVideoActivity browser = Robolectric.buildActivity(BrowseVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView grid = browser.findViewById(R.id.recycler_view);
        waitFor(() -> grid.getChildCount() == 2);
        // cloud_upload marks a file that is not yet uploaded, and cloud_comp marks a completed
        // one.
        assertEquals(R.drawable.cloud_upload, uploadIcon(grid, "big"));
        assertEquals(R.drawable.cloud_comp, uploadIcon(grid, "small"));

        // no network: the resumed task waits; wifi: it goes
        network(-1);
        task(tasks, "big").findViewById(R.id.buttonTask).performClick();
        waitFor(() -> text(task(tasks, "big"), R.id.task_speed).equals("等待网络连接"));
        assertEquals("当前无网络连接，暂停上传", rule.getText().toString());
        assertFalse(big.exists());
        network(NetworkCapabilities.TRANSPORT_WIFI);
        waitFor(() -> text(task(tasks, "big"), R.id.task_process).equals("上传完成"));
        assertEquals("当前使用WIFI网络上传", rule.getText().toString());
        // The size line shows two decimals: 9 MiB of padding plus a small JPEG rounds to 9.00MB on
        // both sides once all bytes are sent.
        assertEquals(100, ((ProgressBar) task(tasks, "big").findViewById(R.id.task_progress_bar)).getProgress());
        assertEquals("9.00MB/9.00MB", text(task(tasks, "big"), R.id.task_size));
        assertArrayEquals(bytes(new File(folder, "big.jpg")), bytes(big));
        // The grid is updated after the upload ends, so its icon is polled rather than read once.
        waitFor(() -> uploadIcon(grid, "big") == R.drawable.cloud_comp);
        // the upload page's view gone: it stops observing and unbinds
        app.netdisk.ui.UploadTaskFragment page = (app.netdisk.ui.UploadTaskFragment) ((com.selmezo.ui.TaskFragment) main.pages[2]).fragments.get(0);
        // commitNow removes the fragment synchronously, so its teardown has already run when the
        // two assertions below check it.
        main.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        assertFalse(StandIns.service.uploadManager.observers.contains(page.taskAdapter));
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(page.serviceConnection));
    }

    // ---- helpers ----

    /** A small JPEG with padding bytes after its end, which decoders ignore. */
    static void picture(File file, int color, int padding) throws Exception {
        // Creates the folder tree first, because FileOutputStream does not create missing
        // directories.
        file.getParentFile().mkdirs();
        // A 64×48 picture filled with one colour keeps the encoded JPEG small, so the padding sets
        // almost all of the file size.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] tail = new byte[padding];
        // Seeding with the colour makes the padding repeatable for each colour; a padding of 0
        // gives an empty tail and a plain JPEG.
        new Random(color).nextBytes(tail);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg.toByteArray());
            out.write(tail);
        }
    }

    static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /** The network the device is on when the service starts. */
    static void connect(int type) {
        // Sets only the active NetworkInfo, which is connected, of the given legacy type and
        // roaming-free. Nothing registered is notified.
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The system reports a new default network (a transport), or its loss (-1). */
    static void network(int transport) {
        // Calls every callback the app has registered with the ConnectivityManager shadow; if none
        // is registered yet, nothing is reported.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks()) {
            if (transport < 0) {
                // A negative transport means loss; the same fake network id 1 is used for loss and
                // change.
                callback.onLost(ShadowNetwork.newInstance(1));
            } else {
                // Each change reports a capabilities object that has exactly one transport type.
                NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
                shadowOf(capabilities).addTransportType(transport);
                callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), capabilities);
            }
        }
        // Runs the work the callbacks posted to the main thread, so callers can assert right after
        // this returns.
        ShadowLooper.idleMainLooper();
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) ApplicationProvider.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Later runs go straight from the launcher to the main screen. */
    static MainActivity start(Context app) {
        // With is_first_time false, IndexActivity is expected to start MainActivity at once; that
        // started intent is then used to build the main screen.
        app.getSharedPreferences("run_time_data", 0).edit().putBoolean("is_first_time", false).commit();
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(index).getNextStartedActivity()).setup().get();
    }

    /**
     * Album labels begin with the folder name, as in "plain(2项)", so the prefix test in child
     * matches them.
     */
    static View row(RecyclerView albums, String name) {
        return child(albums, R.id.tv_gridView_item, name);
    }

    /**
     * Task names hold a path, so the leading slash plus the later "." check matches "/big" inside
     * ".../big.jpg".
     */
    static View task(RecyclerView tasks, String name) {
        return child(tasks, R.id.task_name, "/" + name);
    }

    static int uploadIcon(RecyclerView grid, String name) {
        // Returns the resource id the row's upload-state background was created from, for
        // comparison with R.drawable values.
        return shadowOf(child(grid, R.id.video_name, name).findViewById(R.id.ic_upload_state).getBackground()).getCreatedFromResId();
    }

    /**
     * Returns the first child in layout order whose text starts with the name, or contains the
     * name followed by a dot. An AssertionError fails the test when no child matches.
     */
    static View child(RecyclerView list, int id, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            String text = text(list.getChildAt(i), id);
            if (text.startsWith(name) || text.contains(name + ".")) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the folder's menu and taps an item (0: none); returns the menu. */
    static android.view.Menu menu(View row, int item) {
        // The popup is not found through the view tree: after the click, the shadow's latest popup
        // is taken as this row's menu.
        row.findViewById(R.id.imageAlbumMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the click listener directly with the menu item instead of clicking a rendered
        // item.
        if (item != 0) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        return popup.getMenu();
    }

    /** Makes a new key through the key dialogs, as a user would: choose "new key" if asked, then tip and password. */
    static void newKey(String tip, String password) throws Exception {
        // Either dialog may come first: the chooser appears when keys already exist, the new-key
        // dialog when there are none.
        waitFor(() -> title().equals("新建加密口令") || title().equals("请选择加密口令"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (title().equals("请选择加密口令")) {
            // The spinner is expected as the first child of diag_view; its last entry is the one
            // that leads to making a new key.
            Spinner spinner = (Spinner) ((LinearLayout) dialog.findViewById(R.id.diag_view)).getChildAt(0);
            spinner.setSelection(spinner.getCount() - 1);
            dialog.findViewById(R.id.yes).performClick();
            // Confirming the chooser opens a second dialog, so the latest dialog is fetched again
            // before filling in fields.
            dialog = ShadowDialog.getLatestDialog();
        }
        // The tip field is the first child of the layout that holds the password field.
        EditText secret = dialog.findViewById(R.id.editTextInDiag);
        ((EditText) ((LinearLayout) secret.getParent()).getChildAt(0)).setText(tip);
        secret.setText(password);
        dialog.findViewById(R.id.yes).performClick();
    }

    static String title() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string while no dialog is showing, so waitFor keeps polling until one
        // opens.
        return dialog == null || !dialog.isShowing() ? "" : ((TextView) dialog.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Checks the condition first, so a true condition returns at once with no sleep. Between tries
     * it sleeps 50 ms and drains the main looper. The test fails with "timed out" once 60 seconds
     * pass without the condition turning true.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
