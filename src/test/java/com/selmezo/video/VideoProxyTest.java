package com.selmezo.video;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.SurfaceHolder;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.media.FileTypeResolver;
import app.media.FileUtils;
import app.net.api.AuthSession;
import app.netdisk.ScanerRegistry;
import app.netdisk.KeyBackupManager;
import app.netdisk.proxy.ProxyClient;
import app.netdisk.proxy.ProxyServer;
import app.netdisk.ui.BaiduTabFragment;
import app.netdisk.ui.ConfirmDialog;
import app.netdisk.ui.AlbumFileListAdapter;
import app.netdisk.ui.NetDiskFileListAdapter;
import app.netdisk.ui.EncryptionKeyHelper;

import com.selmezo.R;
import com.selmezo.StandIns;
import com.selmezo.core.KeyItem;
import com.selmezo.core.ScanerType;
import com.selmezo.cymevio.FileInfo;
import com.selmezo.ui.BrowseVideoActivity;
import com.selmezo.ui.MainActivity;
import com.selmezo.ui.MyApp;
import com.selmezo.ui.ThirdPlayerActivity;
import com.selmezo.util.PlayVideoActivity;
import com.selmezo.videocache.ProxyCacheException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

import mediastore.stub.MediaStoreStub;
import proxy.cache.Source;
import proxy.cache.disk.MappedFileCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 14: videos play through the local caching proxy (MyApp.getProxy, ThirdPlayerActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoProxyTest {

    @Before
    public void playerNotRendered() {
        // Every media source reports a 1000 ms duration and no preparation delay, so the player
        // never needs real video data.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** A cloud video without a link gets one (FileMetaCmd), then plays through the proxy, plain or .snd. */
    @Test
    public void cloudVideosPlayThroughTheProxy() throws Exception {
        // Signs in on the Application that install returns, then starts the sync service against
        // that session.
        StandIns.signIn(StandIns.install());
        StandIns.startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // nanoTime gives each run its own folder name, so rows left from earlier runs on the same
        // drive don't mix in.
        File folder = new File(StandIns.drive, "t-g-" + System.nanoTime());
        folder.mkdirs();
        // 3 << 20 = 3,145,728 bytes; clear is what both rows must play back, because the .snd file
        // is this same file encrypted.
        byte[] clear = video(new File(folder, "plain.mp4"), 3 << 20);
        // The encrypted copy is written as clip.mp4.snd and plain.mp4 stays, so the folder lists
        // two rows.
        FileTypeResolver.encryptFile(makeKey("g-key", "secret"), new File(folder, "plain.mp4").getPath(),
                new File(folder, "clip.mp4.snd").getPath());

        main.cloudNavItem.performClick();
        BaiduTabFragment tab = (BaiduTabFragment) main.pages[1];
        // Waits for a second fragment whose adapter lists files; each && part guards the next
        // against nulls and a short list.
        NetDiskFileListAdapter list = waitFor(() -> tab.fragments.size() > 1 && tab.fragments.get(1).listAdapter != null
                && tab.fragments.get(1).listAdapter.files.size() > 0 ? tab.fragments.get(1).listAdapter : null);
        tap(list, folder.getName());
        // currentPath ends with the folder name and a slash once the folder's listing is shown.
        waitFor(() -> list.currentPath.endsWith(folder.getName() + "/") ? true : null);
        for (String name : new String[]{"plain.mp4", "clip.mp4.snd"}) {
            FileInfo info = find(list, name);
            if (name.equals("plain.mp4")) assertNull(info.dlink); // the .snd row's thumbnail task may fetch it
            tap(list, name);
            // getNextStartedActivity is null until the tap has started something, which keeps
            // waitFor polling.
            Intent play = waitFor(() -> shadowOf(main).getNextStartedActivity());
            // By now the tap has filled in the link, which points at the drive's file endpoint.
            assertTrue(info.dlink.contains("/file?fid="));
            String path = play.getStringExtra("path");
            assertEquals((name.endsWith(".snd") ? "snd://" : "") + info.dlink + "&access_token=" + list.accessToken, path);
            assertEquals(ThirdPlayerActivity.class.getName(), play.getComponent().getClassName());
            // played ends with the proxy holding no clients, so the second row starts clean.
            played(play, path, clear);
        }
    }

    /** From the album: a local .snd video plays through the proxy, a local plain one opens directly. */
    @Test
    public void localVideosFromTheAlbum() throws Exception {
        StandIns.signIn(StandIns.install());
        StandIns.startService();
        // other exists only to supply mismatching encKey and verifyData later.
        KeyItem key = makeKey("g-key", "secret");
        KeyItem other = makeKey("g-other", "wrong");
        Application app = StandIns.install(); // the app starts again, with the key and the videos on the device
        File camera = new File(StandIns.storage, "DCIM/Camera");
        // 2 << 20 = 2,097,152 bytes.
        byte[] clear = video(new File(camera, "trip.mp4"), 2 << 20);
        String snd = new File(camera, "clip.mp4.snd").getPath();
        FileTypeResolver.encryptFile(key, new File(camera, "trip.mp4").getPath(), snd);
        BrowseVideoActivity album = album(camera);

        // The .snd row hands over the plain file path; played then checks that ThirdPlayerActivity
        // turns it into a proxy URL.
        Intent play = tapPlay(album, "clip.mp4.snd");
        assertEquals(snd, play.getStringExtra("path"));
        played(play, snd, clear);

        play = tapPlay(album, "trip.mp4");
        ThirdPlayerActivity third = Robolectric.buildActivity(ThirdPlayerActivity.class, play).setup().get();
        Intent player = shadowOf(third).getNextStartedActivityForResult().intent;
        // The plain video skips the proxy: the player gets a FileUtils content URI with read
        // permission granted, and no proxy client is created.
        assertEquals(FileUtils.getUriForFile(app, new File(camera, "trip.mp4")), player.getData());
        assertTrue((player.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(MyApp.getProxy(app).clients.isEmpty());

        // the stored key of the file's tip is another one: the player shows the decrypt-failure dialog
        KeyBackupManager.instance.keyStore.saveKeyItem(app, new KeyItem("g-key", 2, other.encKey, other.verifyData));
        // Opens the same .snd file again while the stored g-key entry now holds other's key
        // material.
        play = tapPlay(album, "clip.mp4.snd");
        third = Robolectric.buildActivity(ThirdPlayerActivity.class, play).setup().get();
        player = shadowOf(third).getNextStartedActivityForResult().intent;
        PlayVideoActivity video = Robolectric.buildActivity(PlayVideoActivity.class, player).setup().get();
        // Requires the latest dialog to be a ConfirmDialog that is showing, not just one that was
        // created.
        ConfirmDialog dialog = waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (ConfirmDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals("文件解密失败", dialog.titleText.getText().toString());
        assertEquals("密钥与文件不匹配", dialog.messageText.getText().toString());
        // the user leaves the player and comes back: its surface is made again
        for (SurfaceHolder.Callback c : shadowOf(video.surfaceView).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(video.surfaceHolder);
        // Even after the repeated surfaceCreated, confirming must finish the player and leave no
        // proxy client keyed by the .snd path.
        dialog.yesButton.performClick();
        assertTrue(video.isFinishing());
        assertFalse(MyApp.getProxy(app).clients.containsKey(snd));
    }

    /** Registers the folder's files, starts the sync service (it scans them) and opens the folder as AlbumAdapter does. */
    static BrowseVideoActivity album(File folder) throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Registers the folder's files with MediaStoreStub, where the album scanner reads them.
        MediaStoreStub.addFiles(app, folder);
        StandIns.startService();
        String dir = folder.getAbsolutePath();
        // The count compared is folder.list().length, so the folder must hold only the files meant
        // to be listed; until both match, waitFor keeps polling.
        waitFor(() -> ScanerRegistry.instance.getScaner(ScanerType.ALBUM).itemsByFolder.get(dir) != null
                && ScanerRegistry.instance.getScaner(ScanerType.ALBUM).itemsByFolder.get(dir).size() == folder.list().length ? true : null);
        Intent intent = new Intent(app, BrowseVideoActivity.class).putExtra("ALBUM_DIR", dir);
        BrowseVideoActivity album = Robolectric.buildActivity(BrowseVideoActivity.class, intent).setup().get();
        // Returns once the adapter field is set, because tapPlay needs the list bound.
        waitFor(() -> album.adapter);
        return album;
    }

    /** Taps the play button of the named album item; returns the intent it starts for request 1. */
    static Intent tapPlay(BrowseVideoActivity album, String name) {
        // The search has no bound: a name that is not listed runs off the list and throws
        // IndexOutOfBoundsException.
        int position = 0;
        while (!album.fileItems.get(position).name.equals(name)) position++;
        RecyclerView view = album.recyclerView;
        // Robolectric does no layout here by itself. Scrolling, then measuring and laying out at
        // 720x1280 px (360x640 dp at xhdpi), makes the holder at this position exist.
        view.scrollToPosition(position);
        view.measure(720, 1280);
        view.layout(0, 0, 720, 1280);
        ((AlbumFileListAdapter.FileViewHolder) view.findViewHolderForAdapterPosition(position)).playButton.performClick();
        ShadowActivity.IntentForResult started = shadowOf(album).getNextStartedActivityForResult();
        // The album must start the player with request code 1.
        assertEquals(1, started.requestCode);
        return started.intent;
    }

    /** The proxy answers no Range with 200 and the whole video, a Range with 206 and its part. */
    @Test
    public void rangeArithmetic() throws Exception {
        Application app = StandIns.install();
        StandIns.signIn(app);
        // 300000 random bytes under t-g-range on the drive that StandIns.server serves.
        byte[] data = video(new File(StandIns.drive, "t-g-range/v.mp4"), 300000);
        String path = StandIns.server.base() + "/rest/2.0/pcs/file?method=download&path=/t-g-range/v.mp4&access_token="
                + AuthSession.instance.getAccessToken();
        ProxyServer proxy = MyApp.getProxy(app);
        // Starts the proxy's fetch for this path before its local URL is requested and read.
        proxy.startCaching(path);
        String url = proxy.getProxyUrl(path);
        assertArrayEquals(data, get(url, null));
        // Each case is a header, then the first and last byte expected. 299990- runs to the last
        // byte 299999, 1000-999999 is cut to 299999, and 0-0 is one byte.
        String[][] cases = {{"bytes=100-199", "100", "199"}, {"bytes=299990-", "299990", "299999"},
                {"bytes=1000-999999", "1000", "299999"}, {"bytes=0-0", "0", "0"}};
        for (String[] range : cases) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("Range", range[0]);
            int from = Integer.parseInt(range[1]), to = Integer.parseInt(range[2]);
            assertEquals(206, c.getResponseCode());
            assertEquals("bytes " + from + "-" + to + "/300000", c.getHeaderField("Content-Range"));
            // The length is to - from + 1: 100-199 gives 100 bytes, and 299990- gives 10.
            assertEquals(to - from + 1, c.getContentLengthLong());
            // A separate request fetches the body; copyOfRange's end is exclusive, hence to + 1.
            assertArrayEquals(Arrays.copyOfRange(data, from, to + 1), get(url, range[0]));
        }
    }

    /**
     * A read outside the cached window moves the window there (the source reopens at that offset),
     * only the newest request may move it, and release ends the fetch and deletes the cache file.
     */
    @Test
    public void cacheWindowMovesAndRelease() throws Exception {
        StandIns.install();
        // 8 << 20 = 8 MiB of data from a fixed seed, so every run sees the same bytes.
        byte[] data = new byte[8 << 20];
        new Random(1).nextBytes(data);
        Source slow = new Source() {
            // pos is -1 while closed; open(offset) sets where the next read starts.
            long pos = -1;

            public boolean isOpen() { return pos >= 0; }
            public String getMime() { return "video/mp4"; }
            public String getUrl() { return "slow"; }
            public void close() { pos = -1; }
            public void open(long offset) { pos = offset; }
            public long length() { return data.length; }
            public int read(byte[] buffer) {
                // At most 4096 bytes per read; at or past the end, n <= 0 and read returns -1.
                int n = (int) Math.min(4096, data.length - pos);
                if (n <= 0) return -1;
                // 2 ms per 4 KiB chunk makes the whole 8 MiB take about 2048 × 2 ms ≈ 4.1 s, so
                // the fetch is still running while reads jump.
                LockSupport.parkNanos(2000000);
                System.arraycopy(data, (int) pos, buffer, 0, n);
                pos += n;
                return n;
            }
        };
        File file = new File(StandIns.storage, "window");
        ProxyClient client = new ProxyClient("slow", slow);
        // Begins fetching into a MappedFileCache over this file; the fetch runs on client.thread,
        // which the test joins later.
        client.start(new MappedFileCache(file));
        byte[] buffer = new byte[1000];
        // First 6 MiB (6,291,456), then offset 10. After each read the cache offset must equal
        // pos, showing the window moved there.
        for (int pos : new int[]{6 << 20, 10}) {
            // A fresh request id makes this read the newest, which is what allows it to move the
            // window.
            int n = client.read(buffer, pos, buffer.length, client.newRequest());
            assertEquals(pos, client.cache.getOffset());
            // n can be below 1000, so only the first n bytes are compared.
            assertArrayEquals(Arrays.copyOfRange(data, pos, pos + n), Arrays.copyOf(buffer, n));
        }
        // older is overtaken by the next newRequest, so its read at 7 MiB must throw
        // ProxyCacheException instead of moving the window.
        int older = client.newRequest();
        client.newRequest();
        try {
            client.read(buffer, 7 << 20, buffer.length, older);
            fail("an older request moved the window");
        } catch (ProxyCacheException expected) {
        }
        // The refused read left the window at offset 10.
        assertEquals(10, client.cache.getOffset());
        client.release();
        // release must stop the fetch thread; join waits up to 5 s before the liveness check.
        client.thread.join(5000);
        assertFalse(client.thread.isAlive());
        // The cache file is gone after release.
        assertFalse(file.exists());
    }

    /** A writer waiting for room in a full window: an interrupt ends the wait, a seek frees it without sliding. */
    @Test
    public void fullWindowWriter() throws Exception {
        StandIns.install();
        MappedFileCache cache = new MappedFileCache(new File(StandIns.storage, "full"));
        byte[] mb = new byte[1 << 20];
        // 200 chunks of 1 MiB at offsets 0, 1 MiB, ... 199 MiB; blockedWriter relies on the next
        // append having to wait.
        for (int i = 0; i < 200; i++) cache.append(mb, (long) i << 20, mb.length);
        Thread writer = blockedWriter(cache, mb);
        // The interrupt makes append throw ProxyCacheException, which the writer catches, so its
        // thread ends.
        writer.interrupt();
        writer.join(5000);
        assertFalse(writer.isAlive());
        writer = blockedWriter(cache, mb);
        // Moving the offset to 5 MiB frees room, which lets the second writer go without an
        // interrupt.
        cache.setOffset(5 << 20);
        writer.join(5000);
        // Rewriting the chunk at 5 MiB keeps the offset there, and available() becomes 6 MiB (5
        // MiB plus one 1 MiB chunk), so the window did not slide.
        cache.append(mb, 5 << 20, mb.length);
        assertEquals(5 << 20, cache.getOffset());
        assertEquals(6 << 20, cache.available());
        cache.close();
    }

    /** Appends at the end of the full window from another thread; returns once it waits there. */
    static Thread blockedWriter(MappedFileCache cache, byte[] data) throws Exception {
        Thread writer = new Thread(() -> {
            try {
                // Appends at the offset available() reports, continuing the data the cache holds.
                cache.append(data, cache.available(), data.length);
            } catch (ProxyCacheException interrupted) {
            }
        });
        // Daemon, so a writer that never unblocks cannot keep the JVM running.
        writer.setDaemon(true);
        writer.start();
        // The writer counts as blocked once it is queued on the cache's semaphore.
        waitFor(() -> cache.semaphore.hasQueuedThreads() ? true : null);
        return writer;
    }

    /** Starts ThirdPlayerActivity as the app does, checks the 127.0.0.1 URL the player gets, then returns. */
    static void played(Intent play, String path, byte[] clear) throws Exception {
        ThirdPlayerActivity third = Robolectric.buildActivity(ThirdPlayerActivity.class, play).setup().get();
        // ThirdPlayerActivity starts the player for a result; this intent's data is the loopback
        // proxy URL.
        Intent player = shadowOf(third).getNextStartedActivityForResult().intent;
        String url = player.getDataString();
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        ActivityController<PlayVideoActivity> video = Robolectric.buildActivity(PlayVideoActivity.class, new Intent(player)).setup();
        // The player's playUrl must be exactly the URL it was given.
        assertEquals(url, video.get().playUrl);
        waitFor(() -> video.get().isPlaying() ? true : null); // started by the proxy's cache progress
        // Both a whole read and an open-ended range from byte 1,000,000 must return the clear
        // bytes, for .snd sources too.
        assertArrayEquals(clear, get(url, null));
        assertArrayEquals(Arrays.copyOfRange(clear, 1000000, clear.length), get(url, "bytes=1000000-"));
        ProxyServer proxy = MyApp.getProxy(third);
        // The cache file is named by the configured generator from the original path, not from the
        // proxy URL.
        File cache = new File(proxy.config.cacheRoot, proxy.config.fileNameGenerator.generate(path));
        assertTrue(cache.exists());
        // Handing RESULT_OK back must finish ThirdPlayerActivity and remove the path's client from
        // the proxy.
        shadowOf(third).receiveResult(player, Activity.RESULT_OK, null);
        assertTrue(third.isFinishing());
        assertFalse(proxy.clients.containsKey(path));
        // The cache file is removed after a delay; waitFor returns true once it no longer exists.
        waitFor(() -> cache.exists() ? null : true);
        // Tearing down the player must leave the proxy with no clients at all.
        video.pause().stop().destroy();
        assertTrue(proxy.clients.isEmpty());
    }

    /** Creates a key in EncryptionKeyHelper's new-key dialog. */
    static KeyItem makeKey(String tip, String password) throws Exception {
        KeyItem[] chosen = new KeyItem[1];
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clearing the backup state ensures that the isBackuped flag waited for below comes from
        // this key's backup.
        SharedPreferences state = activity.getSharedPreferences("com.safedisk.enc.key.backup.state", 0);
        state.edit().clear().commit();
        // The callback stores the new key in chosen[0]; a one-slot array is used because a lambda
        // can only capture effectively final locals.
        EncryptionKeyHelper.showKeyEntry(activity, item -> chosen[0] = item, null);
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((LinearLayout) dialog.customView).getChildAt(0)).setText(tip);
        ((EditText) dialog.findViewById(R.id.editTextInDiag)).setText(password);
        // Confirms the dialog with its yes button.
        dialog.findViewById(R.id.yes).performClick();
        waitFor(() -> state.contains("isBackuped") ? true : null); // the key list is backed up to the drive
        // The created key must be stored under its tip.
        assertEquals(chosen[0].keyTip, KeyBackupManager.instance.keyStore.getKeyItem(tip).keyTip);
        return chosen[0];
    }

    /**
     * Returns the first listed row whose server_filename matches, or fails the test with an
     * AssertionError when none does.
     */
    static FileInfo find(NetDiskFileListAdapter list, String name) {
        for (FileInfo info : list.files) {
            if (info.server_filename.equals(name)) return info;
        }
        throw new AssertionError(name + " not listed");
    }

    /** Taps the thumbnail of the named row. */
    static void tap(NetDiskFileListAdapter list, String name) {
        // The same forced layout as tapPlay, but here the row's thumbnail is what opens the video.
        int position = list.files.indexOf(find(list, name));
        RecyclerView view = list.recyclerView;
        view.scrollToPosition(position);
        view.measure(720, 1280);
        view.layout(0, 0, 720, 1280);
        ((NetDiskFileListAdapter.FileViewHolder) view.findViewHolderForAdapterPosition(position)).thumbnailView.performClick();
    }

    /**
     * Writes size random bytes seeded with size itself, so files of equal size get equal content;
     * parent folders are created first.
     */
    static byte[] video(File file, int size) throws IOException {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return data;
    }

    /**
     * Fetches url, with a Range header when range is non-null, asserts 200 without it and 206 with
     * it, and returns the whole body.
     */
    static byte[] get(String url, String range) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        assertEquals(range == null ? 200 : 206, c.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[65536];
            // Copies until read returns -1, or 0.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Polls about every 50 ms for up to 20 s, idling the main looper before each call so posted UI
     * work runs; returns the first non-null value and otherwise fails with "timed out".
     */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            T value = condition.call();
            if (value != null) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
