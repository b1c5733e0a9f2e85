/*
 * Drives the app through Robolectric from the launcher to the cloud page, then acts on the list by
 * taps and waits on the main looper until the expected state shows. Every test first calls
 * StandIns.install(), lays out its own folder under t-c on StandIns.drive, and reads results back
 * from that folder or from StandIns.storage, where downloads land. openCloud sets the fields main
 * and cloud, so it has to run before downloadPage and the navigation taps. Helpers find rows by
 * name and scroll them into view because only laid-out rows have views, and waitFor polls against
 * a 20-second deadline.
 */
package com.selmezo;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cymevio.listing.FileListCallback;
import app.cymevio.listing.FileListLoader;
import app.cymevio.listing.FileListTask;
import app.cymevio.listing.FileMetaCmd;
import app.net.api.AuthSession;
import app.netdisk.NetDiskDatabase;
import app.netdisk.ui.BaiduTabFragment;
import app.netdisk.ui.NetDiskFileListAdapter;

import com.google.android.material.tabs.TabLayout;
import com.selmezo.core.NetDiskCmd;
import com.selmezo.cymevio.Downloader;
import com.selmezo.cymevio.FileInfo;
import com.selmezo.ui.BaiduFragment;
import com.selmezo.ui.DownloadFragment;
import com.selmezo.ui.IndexActivity;
import com.selmezo.ui.MainActivity;
import com.selmezo.ui.NetDiskSyncService;
import com.selmezo.ui.TaskFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud drive's jobs from the main screen against the stand-in server: the cloud browser (job 10),
 * the cloud item menu (job 11) and downloads (job 12), and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CloudDriveTest {
    /**
     * Set by openCloud and used by downloadPage and the navigation taps; pages[1] holds the cloud
     * page and pages[2] the task page.
     */
    MainActivity main;
    /**
     * The all-files tab set by openCloud; its view holds the back button, and the download test
     * removes it from the activity at the end.
     */
    BaiduFragment cloud;

    /** Job 10: list, enter a folder, page on at the end, go back up, thumbnails, a name's toast. */
    @Test
    public void browsesTheCloudDrive() throws Exception {
        StandIns.install();
        File top = folder("browse");
        picture(new File(top, "p&q/red.jpg"), Color.RED);
        write(new File(top, "notes.txt"), "notes");
        File many = new File(top, "many");
        // 250 files make the folder longer than one page: it first shows 200, one drag at the end
        // loads the other 50, and the next drag only finds that no page is left.
        for (int i = 0; i < 250; i++) write(new File(many, String.format("f%03d.txt", i)), "file " + i);
        NetDiskFileListAdapter list = openCloud();

        open(list, "t-c");
        open(list, "browse");
        assertEquals("/t-c/browse/", list.pathView.getText().toString());
        // Three entries: the folders p&q and many, and the file notes.txt.
        assertEquals(3, list.getItemCount());
        // A tap on the name text, not the picture, shows the name as a toast instead of opening
        // the item.
        row(list, "notes.txt").findViewById(R.id.content_tv).performClick();
        assertEquals("notes.txt", ShadowToast.getTextOfLatestToast());

        open(list, "many");
        assertEquals(200, list.getItemCount());
        dragAtEnd(list);
        waitFor(() -> list.getItemCount() == 250);
        dragAtEnd(list);
        waitFor(() -> list.lastPageReached);
        assertEquals(250, list.getItemCount());

        // Going back has to restore both the path and the parent's three rows, so the wait checks
        // both.
        cloud.requireView().findViewById(R.id.baidu_nav_back).performClick();
        waitFor(() -> "/t-c/browse/".equals(list.pathView.getText().toString()) && list.getItemCount() == 3);
        open(list, "p&q");
        // The thumbnail is decoded from a JPEG, so its centre pixel is checked within margins
        // rather than for exact red.
        waitFor(() -> {
            Bitmap shown = ((BitmapDrawable) ((ImageView) row(list, "red.jpg").findViewById(R.id.picture_img)).getDrawable()).getBitmap();
            int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
            return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
        });
        // the cloud page's view made again keeps its two tabs
        BaiduTabFragment tabs = (BaiduTabFragment) main.pages[1];
        // Detaching and then attaching rebuilds the fragment's view; the tab layout has to come
        // back with both tabs.
        main.getSupportFragmentManager().beginTransaction().detach(tabs).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(tabs).commitNow();
        assertEquals(2, tabs.tabLayout.getTabCount());
        NetDiskDatabase.instance.thumbsTable.saveThumb("md5-none", 5, null, null); // a row kept without a picture
        assertEquals(null, NetDiskDatabase.instance.thumbsTable.getThumb("md5-none").bitmap);
    }

    /** Job 11: rename keeping the old extension, delete after confirming, download a file and a folder. */
    @Test
    public void managesCloudItems() throws Exception {
        StandIns.install();
        File top = folder("menu");
        write(new File(top, "notes.2024.txt"), "archive");
        write(new File(top, "junk+1.txt"), "junk");
        write(new File(top, "single.txt"), "single");
        write(new File(top, "s+b/a.txt"), "a");
        write(new File(top, "s+b/deep/b.txt"), "b");
        NetDiskFileListAdapter list = openCloud();
        open(list, "t-c");
        open(list, "menu");

        // The new name is typed without an extension; the rename keeps the old file's last
        // extension, so the file becomes back+up.txt.
        Dialog rename = menu(list, "notes.2024.txt", R.id.menu_netdisk_rename);
        ((EditText) rename.findViewById(R.id.editTextInDiag)).setText("back+up");
        rename.findViewById(R.id.yes).performClick();
        // The drive folder is checked for the new file and the absence of the old one, and the
        // toast names the old full path.
        waitFor(() -> new File(top, "back+up.txt").isFile() && !new File(top, "notes.2024.txt").exists());
        waitFor(() -> "/t-c/menu/notes.2024.txt 重命名成功".equals(ShadowToast.getTextOfLatestToast()));
        // row throws if back+up.txt is not listed, so this checks that the list was refreshed.
        row(list, "back+up.txt");

        // Delete opens a confirmation whose message carries the full path; only the yes tap
        // removes the file.
        Dialog confirm = menu(list, "junk+1.txt", R.id.menu_netdisk_delete);
        assertEquals("确认是否删除：/t-c/menu/junk+1.txt", ((TextView) confirm.findViewById(R.id.message)).getText().toString());
        confirm.findViewById(R.id.yes).performClick();
        waitFor(() -> "/t-c/menu/junk+1.txt 删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(top, "junk+1.txt").exists());
        // Left: back+up.txt, single.txt and the folder s+b.
        assertEquals(3, list.getItemCount());

        // A download opens no dialog, so menu returns null here and the toast is the only
        // feedback.
        menu(list, "single.txt", R.id.menu_netdisk_download);
        assertEquals("添加文件到下载任务：/t-c/menu/single.txt", ShadowToast.getTextOfLatestToast());
        // Downloading a folder fetches its files at every depth, laid out under StandIns.storage
        // by their cloud path.
        menu(list, "s+b", R.id.menu_netdisk_download);
        File local = new File(StandIns.storage, "t-c/menu");
        // read gives an empty string until each file exists, so the wait polls without throwing.
        waitFor(() -> read(new File(local, "single.txt")).equals("single") && read(new File(local, "s+b/a.txt")).equals("a")
                && read(new File(local, "s+b/deep/b.txt")).equals("b"));
    }

    /** Rename refuses an empty name, one with an extension and an illegal one, and keeps its dialog open. */
    @Test
    public void renameChecksTheName() throws Exception {
        StandIns.install();
        write(new File(folder("rename"), "keep.txt"), "keep");
        NetDiskFileListAdapter list = openCloud();
        open(list, "t-c");
        open(list, "rename");
        Dialog rename = menu(list, "keep.txt", R.id.menu_netdisk_rename);
        TextView error = rename.findViewById(R.id.errorInfoInDiag);
        // Each pair holds an input and the error text it must produce: whitespace only counts as
        // empty, new.txt is refused for carrying an extension, and a slash or a question mark is
        // illegal.
        String[][] cases = {{"  ", "文件名不能为空"}, {"new.txt", "不需要输入扩展名"}, {"a/b", "文件名不合法"}, {"what?", "文件名不合法"}};
        for (String[] c : cases) {
            ((EditText) rename.findViewById(R.id.editTextInDiag)).setText(c[0]);
            rename.findViewById(R.id.yes).performClick();
            // c[0] is the failure message, so a failing case names its input.
            assertEquals(c[0], c[1], error.getText().toString());
            assertEquals(View.VISIBLE, error.getVisibility());
            assertTrue(rename.isShowing());
        }
        // Gives any rename sent by mistake time to reach the drive before the folder is checked to
        // still hold only keep.txt.
        Thread.sleep(500);
        assertEquals(1, new File(StandIns.drive, "t-c/rename").list().length);
        assertTrue(new File(StandIns.drive, "t-c/rename/keep.txt").isFile());
    }

    /**
     * Job 12: two downloads queued from the cloud menu; the second is paused on the download page while
     * it waits, stays undone, is resumed and finishes; the cloud list then marks it as downloaded.
     */
    @Test
    public void downloadsPauseAndResume() throws Exception {
        StandIns.install();
        File top = folder("download");
        // 300000 random bytes show as 292.97KB once done (300000 / 1024 = 292.97); seed 1 gives
        // the same bytes on every run.
        byte[] big = new byte[300000];
        new Random(1).nextBytes(big);
        Files.write(new File(top, "big.bin").toPath(), big);
        write(new File(top, "first.txt"), "first");
        NetDiskFileListAdapter list = openCloud();
        DownloadFragment page = downloadPage();
        // Back to the cloud page, which downloadPage left for the task page.
        main.findViewById(R.id.nav_cloud).performClick();
        // the worker waits here once the first file is done, so that the second is still queued
        CountDownLatch firstDone = new CountDownLatch(1), goOn = new CountDownLatch(1);
        // The count check makes only the first finished task block, until goOn is counted down or
        // 20 seconds pass.
        StandIns.service.downloadManager.listeners.add(l -> {
            if (l.isFinish() && firstDone.getCount() > 0) {
                firstDone.countDown();
                try {
                    goOn.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        open(list, "t-c");
        open(list, "download");
        menu(list, "first.txt", R.id.menu_netdisk_download);
        menu(list, "big.bin", R.id.menu_netdisk_download);
        // Fails unless a task finishes within 20 seconds; at that point big.bin is still queued.
        assertTrue(firstDone.await(20, TimeUnit.SECONDS));

        main.findViewById(R.id.nav_task).performClick();
        View row = task(page, "/t-c/download/big.bin");
        // Still queued, so no bytes have been fetched yet: 0%.
        assertEquals("0%", text(row, R.id.task_process));
        // This tap pauses the waiting task, and only afterwards is the worker released.
        row.findViewById(R.id.buttonTask).performClick();
        goOn.countDown();
        // A fixed wait: if the pause had not held, big.bin would download in this time and the
        // next checks would catch it.
        Thread.sleep(1500);
        row = task(page, "/t-c/download/big.bin");
        assertEquals("暂停", text(row, R.id.task_speed));
        File local = new File(StandIns.storage, "t-c/download/big.bin");
        assertFalse(local.exists());

        // A second tap on the same button resumes the task.
        row.findViewById(R.id.buttonTask).performClick();
        // task returns null while the row is not laid out, so that is checked before the row's
        // text is read.
        waitFor(() -> task(page, "/t-c/download/big.bin") != null
                && "100%".equals(text(task(page, "/t-c/download/big.bin"), R.id.task_process)));
        row = task(page, "/t-c/download/big.bin");
        assertEquals("292.97KB/292.97KB", text(row, R.id.task_size));
        // A finished row hides its button but keeps its space (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, row.findViewById(R.id.buttonTask).getVisibility());
        // The whole file matches, so resuming after the pause neither skipped nor repeated bytes.
        assertArrayEquals(big, Files.readAllBytes(local.toPath()));
        assertEquals("first", read(new File(StandIns.storage, "t-c/download/first.txt")));

        main.findViewById(R.id.nav_cloud).performClick();
        // The cloud row of a downloaded file shows the download status icon.
        waitFor(() -> row(list, "big.bin").findViewById(R.id.imageDownloadStatus).getVisibility() == View.VISIBLE);

        // both pages let go of the service when they go
        main.getSupportFragmentManager().beginTransaction().remove(cloud).remove(page).commitNow();
        // After removal, the page's adapter is no longer a download listener, and neither
        // fragment's service connection is still bound.
        assertFalse(StandIns.service.downloadManager.listeners.contains(page.adapter));
        List<?> bound = shadowOf(main.getApplication()).getBoundServiceConnections();
        assertFalse(bound.contains(cloud.serviceConnection) || bound.contains(page.serviceConnection));
    }

    /**
     * A download cut off in an earlier run (its row and its first bytes kept) goes on from those bytes when the
     * service starts again: they stay as they are and only the rest is fetched.
     */
    @Test
    public void resumesFromThePartialFile() throws Exception {
        // install returns the Application, which is used here to sign in before the service is
        // started.
        Application app = StandIns.install();
        byte[] data = new byte[200000];
        new Random(2).nextBytes(data);
        Files.write(new File(folder("resume"), "part.bin").toPath(), data);
        StandIns.signIn(app);
        List<FileInfo> listing = new ArrayList<>();
        // run() lists the folder on this thread, so listing is filled when it returns; onError
        // fails the test.
        new FileListTask(AuthSession.instance.getAccessToken(), new FileListCallback() {
            public void onSuccess(String path, ArrayList<FileInfo> files, int filter) {
                listing.addAll(files);
            }

            public void onError(String label, String msg) {
                throw new AssertionError(msg);
            }
        }, "/t-c/resume/", "time", 1, 0, 200, true, true, true).run();
        // part.bin is the folder's only entry.
        FileInfo fi = listing.get(0);
        String savePath = Downloader.getLocalSavePath(fi);
        // 80000 bytes, all set to 7, differ from the drive's random bytes, so a download restarted
        // from zero would visibly overwrite them.
        byte[] kept = new byte[80000];
        Arrays.fill(kept, (byte) 7);
        new File(savePath).getParentFile().mkdirs();
        Files.write(new File(savePath).toPath(), kept);
        NetDiskDatabase.instance.open();
        // The task row and its progress of 80000 bytes are written before the service starts, so
        // it meets an unfinished task when it starts.
        NetDiskDatabase.instance.downloadTaskTable.insertTask(1, savePath, fi.path, false, fi);
        NetDiskDatabase.instance.downloadTaskTable.updateTaskProgress(fi.path, false, false, kept.length);

        NetDiskSyncService service = StandIns.startService();
        // findLocalPath gives a path, keyed by md5, once the file is done.
        waitFor(() -> service.findLocalPath(fi.md5) != null);
        assertEquals(savePath, service.findLocalPath(fi.md5));
        byte[] saved = Files.readAllBytes(new File(savePath).toPath());
        // Of the 200000 bytes, the first 80000 stay 7s and the other 120000 equal the drive's
        // bytes from offset 80000 on.
        assertArrayEquals(kept, Arrays.copyOf(saved, kept.length));
        assertArrayEquals(Arrays.copyOfRange(data, kept.length, data.length), Arrays.copyOfRange(saved, kept.length, saved.length));
    }

    /**
     * Errors: a folder gone from the drive lists as empty (errno -9), a token the drive refuses fails the listing
     * (errno -7), a delete the drive answers with 404 keeps the row and shows its message, as does the link's
     * refusal (404) to FileMetaCmd, a file whose link the drive refuses shows the error on its download row.
     */
    @Test
    public void reportsCloudErrors() throws Exception {
        StandIns.install();
        File top = folder("errors");
        write(new File(top, "gone/x.txt"), "x");
        write(new File(top, "lost.txt"), "lost");
        NetDiskFileListAdapter list = openCloud();
        DownloadFragment page = downloadPage();
        main.findViewById(R.id.nav_cloud).performClick();
        open(list, "t-c");
        open(list, "errors");

        // The folder is deleted after its parent listed it, so opening it asks the drive for a
        // path that is gone.
        delete(new File(top, "gone"));
        open(list, "gone");
        assertEquals(0, list.getItemCount());

        // Lists the parent again with the token "expired", which the drive refuses.
        list.loadFileList("expired", list, "/t-c/errors/", "time", 1, 0, list.pageSize, true, true, true);
        waitFor(() -> "获取文件列表失败:文件或目录无权访问".equals(ShadowToast.getTextOfLatestToast()));
        // A failed listing clears the loading popup and leaves currentPath on the folder opened
        // last.
        assertEquals(null, list.loadingOverlay.waitPopup);
        assertEquals("/t-c/errors/gone/", list.currentPath);

        // Back in the errors folder only lost.txt is left.
        cloud.requireView().findViewById(R.id.baidu_nav_back).performClick();
        waitFor(() -> list.getItemCount() == 1);
        // Removed from the drive while still listed, so the row stays and the delete request
        // fails.
        new File(top, "lost.txt").delete();
        menu(list, "lost.txt", R.id.menu_netdisk_delete).findViewById(R.id.yes).performClick();
        waitFor(() -> "/t-c/errors/lost.txt 删除失败：file does not exist: /t-c/errors/lost.txt".equals(ShadowToast.getTextOfLatestToast()));
        // row throws if lost.txt is gone from the list, so this checks that a failed delete keeps
        // it.
        row(list, "lost.txt");
        try {
            // lost.txt is the only row, so it sits at files.get(0).
            new FileMetaCmd(list.accessToken, list.files.get(0)).execute();
            throw new AssertionError();
        } catch (NetDiskCmd.CmdExcp e) {
            assertEquals("file does not exist", e.getMessage());
        }
        // a server answering 404 (no such api) to the listing
        String real = System.getProperty("selmezo.server");
        System.setProperty("selmezo.server", real + "/none");
        List<String> errors = new ArrayList<>();
        new FileListLoader(0, list.accessToken, new FileListCallback() {
            public void onSuccess(String path, ArrayList<FileInfo> files, int filter) {
            }

            public void onError(String label, String msg) {
                errors.add(label + " " + msg);
            }
        }, "/t-c", 1, "time", 1, 1000, true, true, true).run();
        System.setProperty("selmezo.server", real);
        // Exactly one error is expected, with its label and message joined by a space.
        assertEquals(Arrays.asList("3 unknown api"), errors);

        // With the file gone its link is refused, and the task row shows the failure in its
        // progress field.
        menu(list, "lost.txt", R.id.menu_netdisk_download);
        main.findViewById(R.id.nav_task).performClick();
        waitFor(() -> task(page, "/t-c/errors/lost.txt") != null
                && "download fail: get dlink fail".equals(text(task(page, "/t-c/errors/lost.txt"), R.id.task_process)));
    }

    // ---- helpers

    /** Opens the task page's download tab, bound to the service. */
    DownloadFragment downloadPage() throws InterruptedException {
        main.findViewById(R.id.nav_task).performClick();
        TaskFragment tasks = (TaskFragment) main.pages[2];
        ((TabLayout) tasks.requireView().findViewById(R.id.task_tab_layout)).getTabAt(1).select();
        DownloadFragment page = (DownloadFragment) tasks.fragments.get(1);
        // Waits until the adapter exists and is bound to the service.
        waitFor(() -> page.adapter != null && page.adapter.syncService != null);
        return page;
    }

    /** The download page's row of this cloud path, null when it shows none. */
    static View task(DownloadFragment page, String path) {
        // Runs pending main-looper work first, so the rows show the latest updates.
        idle();
        // Only laid-out rows have holders; a row that is not laid out is skipped, which can make
        // this return null.
        for (int i = 0; i < page.adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = page.recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null && path.equals(text(holder.itemView, R.id.task_name))) return holder.itemView;
        }
        return null;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row's menu button and the item; the dialog it opens, if any. */
    static Dialog menu(NetDiskFileListAdapter list, String name, int item) {
        // Comparing the newest dialog before and after the tap tells whether the item opened one.
        Dialog before = ShadowDialog.getLatestDialog();
        row(list, name).findViewById(R.id.imageItemMenu).performClick();
        // Picks the item from the popup that the tap just showed.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == before ? null : dialog;
    }

    static String read(File f) {
        try {
            // A missing file or a read error gives an empty string, which never equals expected
            // content, so polls keep waiting.
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
        } catch (IOException e) {
            return "";
        }
    }

    /** A fresh folder /t-c/name on the drive. */
    static File folder(String name) throws IOException {
        // Deleted first, so files left by an earlier run cannot change the counts; the folder
        // lists as t-c/name in the cloud.
        File f = new File(StandIns.drive, "t-c/" + name);
        if (f.exists()) delete(f);
        f.mkdirs();
        return f;
    }

    static void delete(File f) {
        // listFiles is null for a plain file, which ends the recursion.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    static void picture(File f, int color) throws IOException {
        f.getParentFile().mkdirs();
        // A 320x240 image filled with one colour, saved as a JPEG at quality 90.
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** After StandIns.install(): starts signed in from the launcher (agreeing), opens the cloud page's tab of all files and waits for the root listing. */
    NetDiskFileListAdapter openCloud() throws Exception {
        // Signs in through the newly started service before any activity is built.
        StandIns.signIn(StandIns.startService());
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        idle();
        // The newest dialog is the launcher's agreement; its ok button makes the launcher start
        // MainActivity, which is built here from that intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.but_ok).performClick();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(index).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.nav_cloud).performClick();
        idle();
        // pages[1] is the cloud page, and its tab 1 lists all files.
        BaiduTabFragment tabs = (BaiduTabFragment) main.pages[1];
        tabs.tabLayout.getTabAt(1).select();
        // Also stored in cloud for the later back taps and the final removal.
        BaiduFragment all = cloud = tabs.fragments.get(1);
        // listAdapter appears once the tab's view is made, and the root path shows once the first
        // listing is in.
        waitFor(() -> all.listAdapter != null && "/".equals(all.listAdapter.pathView.getText().toString()));
        return all.listAdapter;
    }

    /** Taps the folder's picture and waits for its listing. */
    static void open(NetDiskFileListAdapter list, String name) throws Exception {
        // Built before the tap, since currentPath changes once the folder opens.
        String path = list.currentPath + name + "/";
        row(list, name).findViewById(R.id.picture_img).performClick();
        // waitPopup is null once loading ends, so the rows then belong to the new folder.
        waitFor(() -> path.equals(list.pathView.getText().toString()) && list.loadingOverlay.waitPopup == null);
    }

    /** The row showing this name, scrolled into view. */
    static View row(NetDiskFileListAdapter list, String name) {
        for (int i = 0; i < list.files.size(); i++) {
            if (list.files.get(i).server_filename.equals(name)) {
                // findViewHolderForAdapterPosition is null for rows that are not laid out, so the
                // row is scrolled into view and the looper idled first.
                list.recyclerView.scrollToPosition(i);
                idle();
                RecyclerView.ViewHolder holder = list.recyclerView.findViewHolderForAdapterPosition(i);
                // Checks that the holder is bound to this file and is not a recycled view.
                assertEquals(name, ((TextView) holder.itemView.findViewById(R.id.content_tv)).getText().toString());
                return holder.itemView;
            }
        }
        throw new AssertionError("no row " + name + " in " + list.currentPath);
    }

    /** Scrolls to the end of the list and drags on, as a finger would. */
    static void dragAtEnd(NetDiskFileListAdapter list) {
        RecyclerView view = list.recyclerView;
        // Lands on the last row first, so the drag that follows starts at the end.
        view.scrollToPosition(list.getItemCount() - 1);
        idle();
        long t = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // A down, a 200-pixel upward move and an up within 20 ms make a drag past the end.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, x, y - 200, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, x, y - 200, 0));
        idle();
    }

    static void idle() {
        // Runs the main looper's pending tasks, such as posted results and layout.
        ShadowLooper.idleMainLooper();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms, idling the looper between tries, and fails after 20 seconds; a
        // condition that is already true returns at once.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle();
        }
    }
}
