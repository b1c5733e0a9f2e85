/*
 * Checks the rules that backup upload rests on by calling the app classes directly instead of
 * going through screens. The tests cover UploadState's per-block MD5 hashing, UploadTaskImpl's
 * pause, resume and retry limit, and the manager's network rule against NetworkState. They also
 * cover how stopping a folder through FolderItemMenu treats tasks and saved rows, and how rows in
 * baidu_upload_state are restored by a newly started service. File creation, network changes and
 * polling come from BackupUploadTest.
 */
package com.selmezo.backup;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import androidx.preference.PreferenceManager;

import app.cymevio.listing.UploadTaskImpl;
import app.media.ScannerBase;
import app.net.api.UploadState;
import app.netdisk.NetDiskDatabase;
import app.netdisk.ScanerRegistry;
import app.netdisk.SyncTask;
import app.netdisk.UploadTask;
import app.netdisk.UploadTaskManager;
import app.netdisk.ui.FolderItemMenu;

import com.selmezo.R;
import com.selmezo.StandIns;
import com.selmezo.core.NetworkState;
import com.selmezo.core.ScanerType;
import com.selmezo.ui.NetDiskSyncService;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediastore.stub.MediaStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.selmezo.backup.BackupUploadTest.*;
import static org.junit.Assert.*;

/** The rules backup upload rests on: block hashes, pause between blocks, retries, the network rule, stop, state rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadRulesTest {

    /**
     * Data of 8 MiB plus 5 bytes, 8,388,613 in all, must give three block hashes: two full 4 MiB
     * blocks and a final 5-byte block.
     */
    @Test
    public void blockHashesCoverEachFourMegabyteBlock() throws Exception {
        StandIns.install();
        File file = new File(StandIns.storage, "blocks.bin");
        byte[] data = new byte[(8 << 20) + 5];
        // A fixed seed makes the data, and so the expected hashes, the same on every run.
        new java.util.Random(7).nextBytes(data);
        Files.write(file.toPath(), data);
        UploadState state = new UploadState();
        state.computeHashes(file.getPath(), "/t-e/blocks.bin");
        assertEquals(data.length, state.size);
        assertEquals(Arrays.asList(md5(data, 0, 4 << 20), md5(data, 4 << 20, 4 << 20), md5(data, 8 << 20, 5)), state.blockList);
        // contentMd5 is the hash of the whole file, not of any single block.
        assertEquals(md5(data, 0, data.length), state.contentMd5);

        File empty = new File(StandIns.storage, "empty.bin");
        empty.createNewFile();
        // The same state object is reused, so these checks also show that computeHashes replaces
        // the earlier size and block list.
        state.computeHashes(empty.getPath(), "/t-e/empty.bin");
        assertEquals(0, state.size);
        assertTrue(state.blockList.isEmpty());
    }

    /**
     * run is called on the test thread, so each call returns only when the task stops, pauses,
     * fails or finishes.
     */
    @Test
    public void pauseStopsBetweenBlocksAndFailuresAreRetriedTenTimes() throws Exception {
        Application app = StandIns.install();
        StandIns.signIn(app);
        // The database is opened by hand because this test starts no service.
        NetDiskDatabase.instance.open();
        File local = new File(StandIns.storage, "t-e/blocks.jpg");
        picture(local, Color.MAGENTA, 9 << 20);
        // The remote path lies under StandIns.drive exactly as given, with no backup root added,
        // because the task is built directly.
        File remote = new File(StandIns.drive, "t-e/blocks.jpg");
        List<String> calls = new ArrayList<String>();
        UploadTaskImpl task = new UploadTaskImpl(local.getPath(), "/t-e/blocks.jpg", null, recorder(calls));
        task.run();
        // The recorder pauses after the first block, so run stops at the next block boundary: 4
        // MiB of about 9 MiB sent, as the size line shows.
        assertEquals(Arrays.asList("onUpdated", "onTaskStateChanged", "onProgress", "onPauseChanged", "onStopped"), calls);
        assertEquals("已暂停", task.getStatus());
        assertEquals("4.00MB/9.00MB", task.getSizeText());
        assertFalse(remote.exists());
        // Resuming and running again finishes the upload; the remote file must hold every byte,
        // including the part sent before the pause.
        task.setPaused(false);
        task.run();
        assertTrue(task.finished);
        assertEquals("上传完成", task.getStatus());
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(remote.toPath()));

        // a failed attempt is retried; the eleventh failure gives up
        calls.clear();
        // gone.jpg is never created, so each attempt fails.
        UploadTaskImpl lost = new UploadTaskImpl(new File(StandIns.storage, "gone.jpg").getPath(), "/t-e/gone.jpg", null, recorder(calls));
        // Ten failures leave the task in the retry state, not failed; only the eleventh run marks
        // it failed for good.
        for (int i = 0; i < 10; i++) lost.run();
        assertFalse(lost.isFailed());
        assertTrue(lost.isUploadFailed());
        assertEquals("上传出错，等待重试", lost.getStatus());
        lost.run();
        assertTrue(lost.isFailed());
        assertEquals("上传失败", lost.getStatus());
        assertEquals("onStopped", calls.get(calls.size() - 1));
    }

    @Test
    public void networkRuleDecidesWhetherTheRunningTaskMayUpload() throws Exception {
        Application app = StandIns.install();
        connect(ConnectivityManager.TYPE_WIFI);
        NetDiskSyncService service = StandIns.startService();
        UploadTaskManager manager = service.uploadManager;
        // connect alone sets the state seen at service start; the later changes arrive only
        // through network().
        assertEquals(NetworkState.Type.WIFI, NetworkState.instance.state);
        assertTrue(manager.canUpload());
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertEquals(NetworkState.Type.MOBILE, NetworkState.instance.state);
        // Mobile data is refused while network_upload is unset, and accepted once it is "all";
        // with no network, uploading is refused whatever the preference.
        assertFalse(manager.canUpload());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("network_upload", "all").commit();
        assertTrue(manager.canUpload());
        network(-1);
        assertEquals(NetworkState.Type.NONE, NetworkState.instance.state);
        assertFalse(manager.canUpload());

        // the running task is told on each change
        UploadTaskImpl task = new UploadTaskImpl(new File(StandIns.storage, "x.jpg").getPath(), "/t-e/x.jpg", null, manager);
        // Set directly, so the manager's network handling reaches this task without it being
        // queued. The preference is still "all", so mobile data is allowed.
        manager.currentTask = task;
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertTrue(task.isNetworkAllowed());
        network(-1);
        assertFalse(task.isNetworkAllowed());
        network(NetworkCapabilities.TRANSPORT_WIFI);
        assertTrue(task.isNetworkAllowed());
        // Cleared so the manager is left holding no task that was never queued.
        manager.currentTask = null;
    }

    @Test
    public void stopCancelsTheFolderTasksAndDropsItsUnfinishedRows() throws Exception {
        Application app = StandIns.install();
        File a = new File(StandIns.storage, "t-e/a"), b = new File(StandIns.storage, "t-e/b");
        // The padding shrinks from 4000 to 1000 bytes, so a1 is the largest file and a4 the
        // smallest; a1 is the task the test expects to run first.
        for (int i = 1; i <= 4; i++) picture(new File(a, "a" + i + ".jpg"), Color.rgb(i, 0, 0), 1000 * (5 - i));
        picture(new File(b, "b1.jpg"), Color.BLUE, 0);
        MediaStoreStub.addFiles(app, StandIns.storage);
        // Mobile data with the default rule keeps the running task blocked, so the other tasks
        // stay queued while the stop is tested.
        connect(ConnectivityManager.TYPE_MOBILE);
        NetDiskSyncService service = StandIns.startService();
        waitFor(() -> ScanerRegistry.instance.getScaner(ScanerType.SND).scanned);
        ScannerBase scanner = ScanerRegistry.instance.getScaner(ScanerType.ALBUM);
        UploadTaskManager manager = service.uploadManager;
        // A finished row for a4 exists before the folder is added, so no task is made for it and
        // its row must survive the stop.
        NetDiskDatabase.instance.database.execSQL("insert into baidu_upload_state(localFilePath, isFinish) values(?, 1)", new Object[]{a + "/a4.jpg"});
        service.addUploadFolder(scanner, a.getPath(), null);
        service.addUploadFolder(scanner, b.getPath(), null);
        UploadTask a1 = service.findTask(a + "/a1.jpg"), a2 = service.findTask(a + "/a2.jpg"), a3 = service.findTask(a + "/a3.jpg");
        waitFor(() -> manager.currentTask == a1 && !a1.isNetworkAllowed());
        assertNull(service.findTask(a + "/a4.jpg"));
        // Pausing moves a3 into stoppedTasks, so the stop is checked against all three lists.
        a3.setPaused(true);
        assertTrue(manager.stoppedTasks.contains(a3));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The menu is built for folder a with a bare Activity and View, so only its stop item is
        // exercised, not the album screen.
        FolderItemMenu menu = new FolderItemMenu(ScanerType.ALBUM, service, a.getPath(), activity, new View(activity), null, 0, -1);
        menu.onMenuItemClick(menu.getMenu().findItem(R.id.menu_upload_none));
        assertTrue(a1.isCancelled() && a2.isCancelled());
        for (UploadTask t : new UploadTask[]{a1, a2, a3}) {
            // No stopped task may stay in any list, and each one's unfinished row is deleted.
            assertFalse(manager.activeTasks.contains(t) || manager.taskQueue.contains(t) || manager.stoppedTasks.contains(t));
            assertNull(NetDiskDatabase.instance.uploadStateTable.getUploadState(t.getLocalPath()));
        }
        // The finished row for a4 is kept after the stop.
        assertEquals(1, NetDiskDatabase.instance.uploadStateTable.getUploadState(a + "/a4.jpg").isFinish);
        UploadTask b1 = service.findTask(b + "/b1.jpg");
        assertTrue(manager.activeTasks.contains(b1) && !b1.isCancelled());
        // Folder a no longer has a key at all, while the plain folder b keeps an empty key.
        assertNull(service.getFolderKey(a.getPath()));
        assertEquals("", service.getFolderKey(b.getPath()));
        // the worker leaves the cancelled task and takes the next folder's
        waitFor(() -> manager.currentTask == b1);
        assertEquals("已取消", a1.getStatus());
    }

    @Test
    public void stateRowsFollowEachFileAndSurviveARestart() throws Exception {
        Application app = StandIns.install();
        StandIns.signIn(app);
        File folder = new File(StandIns.storage, "t-e/rows");
        // new.jpg gets 5 MiB of padding, so it needs two blocks; known.jpg is small, and a copy of
        // it is placed on the drive under another name.
        picture(new File(folder, "new.jpg"), Color.rgb(1, 2, 3), 5 << 20);
        picture(new File(folder, "known.jpg"), Color.rgb(4, 5, 6), 100);
        File known = new File(StandIns.drive, "t-e/known-before.jpg");
        known.getParentFile().mkdirs();
        Files.copy(new File(folder, "known.jpg").toPath(), known.toPath());
        MediaStoreStub.addFiles(app, StandIns.storage);
        connect(ConnectivityManager.TYPE_MOBILE);
        NetDiskSyncService service = StandIns.startService();
        waitFor(() -> ScanerRegistry.instance.getScaner(ScanerType.SND).scanned);
        String fresh = folder + "/new.jpg", same = folder + "/known.jpg";
        // null means no row exists; once the folder is added, the same call returns false for a
        // row that is not finished.
        assertNull(service.getUploadState("baidu", fresh));
        service.addUploadFolder(ScanerRegistry.instance.getScaner(ScanerType.ALBUM), folder.getPath(), null);
        SyncTask row = NetDiskDatabase.instance.uploadStateTable.getUploadState(fresh);
        // The remote path is BACKUP_ROOT plus the local folder path without its leading slash,
        // then the file name.
        assertEquals(NetDiskSyncService.BACKUP_ROOT + folder.getPath().substring(1) + "/new.jpg", row.remoteFilePath);
        assertEquals(0, row.isFinish);
        assertEquals(Boolean.FALSE, service.getUploadState("baidu", fresh));
        service.findTask(fresh).setPaused(true);
        // Pausing is written to the row at once, so it can survive a restart.
        assertEquals(1, NetDiskDatabase.instance.uploadStateTable.getUploadState(fresh).isPause);

        // a restart: the new service finds the folder and its rows again (the old one waits on)
        waitFor(() -> service.uploadManager.currentTask == service.findTask(same) && !service.findTask(same).isNetworkAllowed());
        // A fresh NetworkState makes the second service start without the first one's network
        // state.
        NetworkState.instance = new NetworkState();
        NetDiskSyncService again = StandIns.startService();
        waitFor(() -> again.findTask(same) != null);
        // The paused flag comes back from the saved row, not from the old task object.
        assertTrue(again.findTask(fresh).isPaused());
        network(NetworkCapabilities.TRANSPORT_WIFI);
        waitFor(() -> again.getUploadState("baidu", same));
        row = NetDiskDatabase.instance.uploadStateTable.getUploadState(same);
        assertEquals("", row.uploadId);
        assertEquals(0, row.state);   // finished at precreate: the content was there
        // The remote copy must match the known content; the empty uploadId and state 0 show that
        // no blocks were sent.
        assertArrayEquals(Files.readAllBytes(known.toPath()), Files.readAllBytes(new File(StandIns.drive, row.remoteFilePath).toPath()));
        again.findTask(fresh).setPaused(false);
        waitFor(() -> again.getUploadState("baidu", fresh));
        row = NetDiskDatabase.instance.uploadStateTable.getUploadState(fresh);
        // new.jpg went through a real block upload, so its row records state 1 and an upload id,
        // and resuming cleared isPause.
        assertEquals(1, row.state);
        assertFalse(row.uploadId.isEmpty());
        assertEquals(0, row.isPause);
    }

    static String md5(byte[] data, int offset, int length) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Hashes bytes offset to offset + length and writes each byte as two lowercase hex digits,
        // the form the block list is compared in.
        for (byte b : MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(data, offset, offset + length))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Records the task's calls; pauses the task after its first block. */
    static UploadTask.UploadTaskListener recorder(final List<String> calls) {
        return new UploadTask.UploadTaskListener() {
            public void onCompleted(UploadTask t) { calls.add("onCompleted"); }
            public void onError(UploadTask t, String method, String error) { calls.add("onError"); }
            public void onPauseChanged(UploadTask t, boolean paused) { calls.add("onPauseChanged"); }
            public void onProgress(UploadTask t, double progress) {
                calls.add("onProgress");
                // indexOf equals the last index only for the first onProgress ever recorded, so
                // the task is paused once. Progress after a resume does not pause it again.
                if (calls.indexOf("onProgress") == calls.size() - 1 && !calls.contains("onPauseChanged")) t.setPaused(true);
            }
            public void onRemoved(UploadTask t) { calls.add("onRemoved"); }
            public void onStopped(UploadTask t) { calls.add("onStopped"); }
            public void onTaskStateChanged(UploadTask t) { calls.add("onTaskStateChanged"); }
            public void onUpdated(UploadTask t) { calls.add("onUpdated"); }
        };
    }
}
