/*
 * Tests the local album page and how the local scanners group and order files. picture writes
 * one-colour PNGs whose width grows with extra; file writes zero-filled files, because only their
 * length matters. open registers the files, gives every video the same duration, starts the
 * service and MainActivity directly, and waits for the SND scan. The tests then read the album
 * list's labels, the row icons, toasts and started intents, and the scanners' itemsByFolder maps.
 * This waitFor always sleeps before its first check and asserts the condition at the end, after at
 * most 20 seconds.
 */
package com.selmezo.local;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;


import app.netdisk.ScanerRegistry;

import com.selmezo.R;
import com.selmezo.StandIns;
import com.selmezo.core.ScanerType;
import com.selmezo.ui.BrowseVideoActivity;
import com.selmezo.ui.MainActivity;
import com.selmezo.ui.NetDiskSyncService;
import com.selmezo.util.FileItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import mediastore.stub.MediaStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4, the local album page, and the grouping and order of the local scanners. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlbumPageTest {

    /** A one-colour picture of width 64 + extra under the device's storage. */
    static File picture(String path, int color, int extra) throws Exception {
        File f = new File(StandIns.storage, path);
        f.getParentFile().mkdirs();
        // A larger extra gives a wider picture; the tests rely on the wider picture being the
        // larger file in its folder.
        Bitmap b = Bitmap.createBitmap(64 + extra, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality argument has no effect and the colour reads back
            // exactly.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    static File file(String path, int size) throws Exception {
        File f = new File(StandIns.storage, path);
        f.getParentFile().mkdirs();
        // Only the length is used; the contents are all zero bytes.
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    /**
     * Registers the storage's files as the media scanner would (videos last 1 h 2 min 5 s), starts
     * the sync service and the main screen, and waits for the four scans.
     */
    static MainActivity open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaStoreStub.addFiles(app, StandIns.storage);
        ContentValues duration = new ContentValues();
        duration.put("duration", 3725000);
        // An update with no selection sets the duration on every video row that the media store
        // now holds.
        app.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, duration, null, null);
        StandIns.startService();
        // Built directly, without going through IndexActivity as BackupUploadTest.start does.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ScanerRegistry.instance.getScaner(ScanerType.SND).scanned);
        return main;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        do {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        } while (!condition.call() && System.currentTimeMillis() < end);
        // The condition is checked again after the loop, so a timeout ends as a failed assertion.
        assertTrue(condition.call());
    }

    /** The list's rows, or the views under a row, whose text view with the id reads text. */
    static View row(ViewGroup list, int id, String text) {
        // Matches the full text exactly; children without a view of that id are skipped. On no
        // match, the error lists every text found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null && t.getText().toString().equals(text)) return list.getChildAt(i);
        }
        throw new AssertionError(text + " not in " + texts(list, id));
    }

    static List<String> texts(ViewGroup list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null) texts.add(t.getText().toString());
        }
        return texts;
    }

    @Test
    public void albumPageShowsFoldersAndOpensTheBrowser() throws Exception {
        Application app = StandIns.install();
        // Camera holds two pictures and one video, so its label counts 3 items; w.png falls into
        // the WeiXin picture group.
        picture("DCIM/Camera/a.png", Color.RED, 0);
        picture("DCIM/Camera/b.png", Color.GREEN, 400);
        file("DCIM/Camera/v.mp4", 10);
        picture("Pictures/WeiXin/w.png", Color.BLUE, 0);
        // 微信/图片 is backed up encrypted with a key not on this device, so nothing is queued
        app.getSharedPreferences(NetDiskSyncService.UPLOAD_PREFS, 0).edit().putString("微信/图片", "tip").commit();
        MainActivity main = open();

        ViewGroup list = main.findViewById(R.id.album_list);
        // Folders are ordered by item count, so Camera with 3 comes before the group with 1.
        assertEquals(Arrays.asList("Camera(3项)", "微信/图片(1项)"), texts(list, R.id.tv_gridView_item));
        View camera = row(list, R.id.tv_gridView_item, "Camera(3项)");
        // the first item, the largest, gives the thumbnail
        ImageView thumbnail = camera.findViewById(R.id.iv_gridView_item);
        Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        // b.png, which is 400 pixels wider, must be the largest file in Camera, so its green
        // centre pixel shows in the thumbnail.
        assertEquals(Color.GREEN, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.imageEncrypted).getVisibility());
        // Camera has no upload preference, so both its encrypted and upload marks stay hidden.
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.UPLOAD_SETTINGS).getVisibility());
        View weChat = row(list, R.id.tv_gridView_item, "微信/图片(1项)").findViewById(R.id.UPLOAD_SETTINGS);
        assertEquals(View.VISIBLE, weChat.getVisibility());
        weChat.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("该文件夹设置为加密文件备份到网盘"));

        String cameraDir = new File(StandIns.storage, "DCIM/Camera").getAbsolutePath();
        camera.findViewById(R.id.tv_gridView_item).performClick();
        // Tapping the label shows the folder's absolute path together with its count.
        assertEquals(cameraDir + "(3项)", ShadowToast.getTextOfLatestToast());
        thumbnail.performClick();
        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowseVideoActivity.class.getName(), browse.getComponent().getClassName());
        // The browser receives the folder's absolute path as ALBUM_DIR.
        assertEquals(cameraDir, browse.getStringExtra("ALBUM_DIR"));
        // the local page gone: its lists leave the service and unbind from it
        main.getSupportFragmentManager().beginTransaction().remove(main.pages[0]).commitNow();
        assertTrue(StandIns.service.listeners.isEmpty());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /**
     * WeChat and QQ folders group by type, other folders by path; folders sort by item count, a
     * folder's items by size, equal sizes newest first; an item's size is the file's length.
     */
    @Test
    public void scannersGroupAndSort() throws Exception {
        StandIns.install();
        // Each file's time is set 1000 ms earlier than the one before, so files listed earlier
        // count as newer; c5new is newer than c5old.
        long time = 1_600_000_000_000L;
        String[][] files = {{"DCIM/Camera/c9.png", "9"}, {"DCIM/Camera/c5new.png", "5"}, {"DCIM/Camera/c2.png", "2"},
                {"DCIM/Camera/c5old.png", "5"}, {"Pictures/WeiXin/w.png", "7"}, {"Download/WeiXin/d.png", "8"},
                {"Android/data/com.tencent.mm/MicroMsg/a/v.mp4", "6"}, {"tencent/com.tencent.mobileqq/q.mp3", "4"},
                {"Android/data/com.tencent.mm/MicroMsg/Download/r.pdf", "3"}};
        for (String[] f : files) {
            // The decrement happens before the call, so the first file gets 1,599,999,999,000.
            file(f[0], Integer.parseInt(f[1])).setLastModified(time -= 1000);
        }
        MainActivity main = open();

        // Only these three groups appear on the album page; the QQ audio file and the WeChat
        // document are grouped by other scanners.
        assertEquals(Arrays.asList("Camera(4项)", "微信/图片(2项)", "微信/视频(1项)"),
                texts(main.findViewById(R.id.album_list), R.id.tv_gridView_item));
        String camera = new File(StandIns.storage, "DCIM/Camera").getAbsolutePath();
        List<String> names = new ArrayList<>();
        for (FileItem item : ScanerRegistry.instance.getScaner(ScanerType.ALBUM).itemsByFolder.get(camera)) {
            names.add(item.name);
        }
        // Sizes 9, 5, 5 and 2 sort largest first, and the two 5-byte files fall back to newest
        // first.
        assertEquals(Arrays.asList("c9.png", "c5new.png", "c5old.png", "c2.png"), names);
        assertEquals(1, ScanerRegistry.instance.getScaner(ScanerType.AUDIO).itemsByFolder.get("QQ/音频").size());
        FileItem doc = ScanerRegistry.instance.getScaner(ScanerType.DOC).itemsByFolder.get("微信/文档").get(0);
        FileItem video = ScanerRegistry.instance.getScaner(ScanerType.ALBUM).itemsByFolder.get("微信/视频").get(0);
        assertEquals(3, doc.size);
        assertEquals(6, video.size);
        // The video's duration is the one open wrote into the media store.
        assertEquals(3725000, video.duration);
    }
}
