package com.selmezo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.media.FileTypeResolver;
import app.netdisk.KeyBackupManager;
import app.netdisk.ui.LoginHelper;

import com.selmezo.core.KeyItem;
import com.selmezo.ui.BaiduOpenImageActivity;
import com.selmezo.ui.BrowseVideoActivity;
import com.selmezo.ui.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import mediastore.stub.MediaStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import static com.selmezo.EncryptionKeysTest.dialog;
import static com.selmezo.EncryptionKeysTest.poll;
import static com.selmezo.EncryptionKeysTest.tap;
import static com.selmezo.EncryptionKeysTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The encrypted branches of jobs 5, 6, 10 and 13: .snd files listed as encrypted locally and in
 * the cloud, with their embedded thumbnails, opened with their key, or after re-entering it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EncryptedFilesTest {
    static final String PASSWORD = "open sesame";
    Context context;
    KeyItem key;
    File plain;
    byte[] picture, video, doc;

    /**
     * A key made in the app's dialog, then a new start of the app with a picture, a video and a
     * document encrypted with it in {@code local} (registered) and in {@code cloud} (on the drive).
     */
    MainActivity start(String tip, String local, String cloud) throws Exception {
        context = StandIns.install();
        StandIns.signIn(context);
        StandIns.startService();
        LoginHelper.showKeyEntry(Robolectric.buildActivity(Activity.class).setup().get(), item -> key = item, null);
        Dialog entry = dialog("新建加密口令");
        type(entry, 0, tip);
        type(entry, 1, PASSWORD);
        tap(entry, R.id.yes);
        poll("backup", () -> context.getSharedPreferences("com.safedisk.enc.key.backup.state", 0).getBoolean("isBackuped", false));

        StandIns.install();
        StandIns.signIn(context);
        plain = Files.createTempDirectory("plain").toFile();
        Bitmap bm = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xffc02020);
        try (FileOutputStream out = new FileOutputStream(new File(plain, "p.jpg"))) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        picture = Files.readAllBytes(new File(plain, "p.jpg").toPath());
        video = new byte[300_000];
        new Random(5).nextBytes(video);
        doc = "notes of job 5".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(plain, "v.mp4").toPath(), video);
        Files.write(new File(plain, "notes.txt").toPath(), doc);
        String v = new File(plain, "v.mp4").getPath();
        ShadowMediaMetadataRetriever.addMetadata(v, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(v, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(v, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(v, 1_000_000, bm);
        for (String dir : new String[]{StandIns.storage + "/" + local, StandIns.drive + "/apps/加密网盘/" + cloud}) {
            new File(dir).mkdirs();
            FileTypeResolver.encryptFile(key, plain + "/p.jpg", dir + "/p.jpg.snd");
            FileTypeResolver.encryptFile(key, v, dir + "/v.mp4.snd");
            FileTypeResolver.encryptFile(key, plain + "/notes.txt", dir + "/notes.txt.snd");
        }
        MediaStoreStub.addFiles(context, new File(StandIns.storage, local));
        StandIns.startService();
        // FileProvider keeps the roots it read first, static; each install has a new storage folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The key as the cloud backup brings it back: without its raw key, so its password is asked for. */
    static void forgetRawKey(Context context, String tip) {
        KeyItem stored = KeyBackupManager.instance.keyStore.getKeyItem(tip);
        KeyBackupManager.instance.keyStore.saveKeyItem(context, new KeyItem(tip, 2, null, stored.verifyData));
    }

    static void reenter(String tip, String password) throws Exception {
        tap(dialog("口令无效"), R.id.yes);
        Dialog d = dialog("请输入口令（提示：" + tip + "）");
        type(d, 0, password);
        tap(d, R.id.yes);
    }

    /** The visible row of a list whose text contains {@code name}. */
    static View row(ViewGroup list, String name) throws Exception {
        View[] found = new View[1];
        poll("row " + name, () -> {
            list.measure(0, 0);
            for (int i = 0; i < list.getChildCount() && found[0] == null; i++) {
                if (text(list.getChildAt(i)).contains(name)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(text(((ViewGroup) v).getChildAt(i))).append('|');
        }
        return sb.toString();
    }

    /** A picture set as a bitmap, not a placeholder drawable. */
    static boolean hasBitmap(View row, int id) {
        Drawable d = ((ImageView) row.findViewById(id)).getDrawable();
        return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() <= 0;
    }

    Intent viewed(Activity activity, String type) throws Exception {
        Intent[] seen = new Intent[1];
        poll("viewer " + type, () -> (seen[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, seen[0].getAction());
        assertEquals(type, seen[0].getType());
        return seen[0];
    }

    byte[] read(Intent intent) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(intent.getData())) {
            return SndFormatTest.readAll(in);
        }
    }

    @Test
    public void job5LocalDocument() throws Exception {
        MainActivity main = start("files-5", "Documents/Enc", "t-f5");
        ViewPager pager = main.findViewById(R.id.viewPager);
        pager.setCurrentItem(2);
        ExpandableListView docs = main.findViewById(R.id.doc_list);
        poll("doc folder", () -> docs.getAdapter() != null && docs.getExpandableListAdapter().getGroupCount() > 0);
        for (int g = 0; g < docs.getExpandableListAdapter().getGroupCount(); g++) docs.expandGroup(g);
        View row = row(docs, "notes.txt.snd");
        assertEquals(R.drawable.encrypt_file, shadowOf(((ImageView) row.findViewById(R.id.item_group_icon_iv)).getDrawable()).getCreatedFromResId());
        row.findViewById(R.id.textAudioFolder).performClick();
        assertArrayEquals(doc, read(viewed(main, "text/plain")));
    }

    @Test
    public void job6AlbumPictureAfterReenteringTheKey() throws Exception {
        MainActivity main = start("files-6", "DCIM/Enc", "t-f6");
        RecyclerView albums = main.findViewById(R.id.album_list);
        View album = row(albums, "Enc(2项)");
        ImageView cover = album.findViewById(R.id.iv_gridView_item);
        assertEquals(R.drawable.encrypt_picture_file, shadowOf(cover.getDrawable()).getCreatedFromResId());
        cover.performClick();
        BrowseVideoActivity browser = Robolectric.buildActivity(BrowseVideoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView grid = browser.findViewById(R.id.recycler_view);
        for (String name : new String[]{"p.jpg.snd", "v.mp4.snd"}) {
            View item = row(grid, name);
            assertEquals(View.VISIBLE, item.findViewById(R.id.imageEncrypted).getVisibility());
            assertTrue(name, hasBitmap(item, R.id.video_image));
        }
        // imported keys have no raw key: a wrong password fails, the right one opens the picture
        forgetRawKey(context, "files-6");
        row(grid, "p.jpg.snd").findViewById(R.id.video_image).performClick();
        reenter("files-6", "not it");
        assertEquals("口令错误", ShadowToast.getTextOfLatestToast());
        row(grid, "p.jpg.snd").findViewById(R.id.video_image).performClick();
        reenter("files-6", PASSWORD);
        assertArrayEquals(picture, read(viewed(browser, "image/*")));
    }

    RecyclerView cloudFolder(MainActivity main, String folder) throws Exception {
        main.secondNavItem.performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = ((com.selmezo.ui.BaiduFragment) ((app.netdisk.ui.BaiduTabFragment) main.pages[1]).fragments.get(0)).recyclerView;
        row(list, folder).findViewById(R.id.picture_img).performClick();
        // the encrypted picture and video show their embedded thumbnails (DecryptTask)
        poll("thumbnails", () -> hasBitmap(row(list, "p.jpg.snd"), R.id.picture_img) && hasBitmap(row(list, "v.mp4.snd"), R.id.picture_img));
        for (String name : new String[]{"p.jpg.snd", "v.mp4.snd", "notes.txt.snd"}) {
            assertEquals(name, View.VISIBLE, row(list, name).findViewById(R.id.imageEncrypted).getVisibility());
        }
        return list;
    }

    @Test
    public void job10CloudListAndDownloadedDocument() throws Exception {
        MainActivity main = start("files-10", "DCIM/E10", "t-f10");
        RecyclerView list = cloudFolder(main, "t-f10");
        row(list, "notes.txt.snd").findViewById(R.id.picture_img).performClick();
        assertEquals("开始下载该文件，等待下载完成后再重新打开", ShadowToast.getTextOfLatestToast());
        // downloaded beside the drive's path and decrypted after download
        poll("download", () -> new File(StandIns.storage, "加密网盘/t-f10/notes.txt").exists());
        row(list, "notes.txt.snd").findViewById(R.id.picture_img).performClick();
        assertArrayEquals(doc, read(viewed(main, "text/plain")));
    }

    @Test
    public void job13CloudPictureAfterReenteringTheKey() throws Exception {
        MainActivity main = start("files-13", "DCIM/E13", "t-f13");
        RecyclerView list = cloudFolder(main, "t-f13");
        row(list, "p.jpg.snd").findViewById(R.id.picture_img).performClick();
        BaiduOpenImageActivity open = Robolectric.buildActivity(BaiduOpenImageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(open.imageView.getDrawable() instanceof BitmapDrawable); // the cached thumbnail
        forgetRawKey(context, "files-13");
        poll("service", () -> open.syncService != null);
        open.downloadButton.performClick();
        assertEquals(View.VISIBLE, open.progressBar.getVisibility());
        reenter("files-13", PASSWORD);
        assertArrayEquals(picture, read(viewed(open, "image/*")));
        assertTrue(open.isFinishing());
    }
}
