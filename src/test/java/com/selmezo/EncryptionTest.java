/*
 * Robolectric tests that drive the key dialogs and the encrypted-file pages through the real
 * activities, checking dialogs, toasts, rows and started intents. Each test first calls
 * StandIns.install, signIn and startService, and only then builds activities. start() sets the
 * shared fields context, key, picture and doc, which later helpers and assertions read. Background
 * work is awaited by polling, which also runs the main looper, so each UI step and its follow-up
 * tasks finish before the next assertion.
 */
package com.selmezo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.media.FileTypeResolver;
import app.netdisk.KeyBackupManager;
import app.netdisk.ui.BaiduTabFragment;
import app.netdisk.ui.EncryptionKeyHelper;

import com.selmezo.core.KeyItem;
import com.selmezo.core.MyException;
import com.selmezo.ui.BaiduOpenImageActivity;
import com.selmezo.ui.BrowseVideoActivity;
import com.selmezo.ui.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6 from the start: keys made in the app's dialogs, backed up, imported and re-entered (job
 * 16), and .snd files listed as encrypted locally and in the cloud with their embedded thumbnails,
 * opened with their key or after re-entering it (the encrypted branches of jobs 5, 6, 10, 13).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EncryptionTest {
    /**
     * BACKUP is the backup file's path relative to StandIns.drive, which tests delete, write or
     * read. PASSWORD is used both to create the key in start() and to re-enter it.
     */
    static final String BACKUP = "apps/加密网盘/com.safedisk.config", PASSWORD = "open sesame";
    Context context;
    KeyItem key;
    /**
     * picture and doc hold the plain bytes written before encryption, so that viewed() results can
     * be compared with them byte for byte.
     */
    byte[] picture, doc;

    static void poll(String what, Callable<Boolean> done) throws Exception {
        // The condition is checked before each wait, so an already true state returns at once.
        // Each miss idles the main looper and sleeps 50 ms, and fails after 20,000 ms with the
        // given description.
        for (long end = System.currentTimeMillis() + 20_000; !done.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The dialog on top, after its title shows {@code title}. */
    static Dialog dialog(String title) throws Exception {
        // The latest dialog must be showing and have the title; an older dialog left open does not
        // count once a newer one replaces it.
        poll("dialog " + title, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing()
                    && ((TextView) d.findViewById(R.id.title)).getText().toString().contains(title);
        });
        return ShadowDialog.getLatestDialog();
    }

    static void type(Dialog d, int index, String text) {
        // The fields are found through the parent of editTextInDiag, so index counts children of
        // that parent: 0 is the first field, 1 the second.
        ViewGroup inputs = (ViewGroup) d.findViewById(R.id.editTextInDiag).getParent();
        ((EditText) inputs.getChildAt(index)).setText(text);
    }

    static void tap(Dialog d, int id) {
        d.findViewById(id).performClick();
        // Idling after the click runs what the click posted before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Fills the new-key dialog and confirms it. */
    static Dialog enterKey(String tip, String password) throws Exception {
        // The tip goes in field 0 and the password in field 1. The dialog is returned so callers
        // can check its error text and whether it closed.
        Dialog entry = dialog("新建加密口令");
        type(entry, 0, tip);
        type(entry, 1, password);
        tap(entry, R.id.yes);
        return entry;
    }

    boolean backedUp() {
        return context.getSharedPreferences("com.safedisk.enc.key.backup.state", 0).getBoolean("isBackuped", false);
    }

    /**
     * A key made in the app's dialog, then a new start of the app with a picture, a video and a
     * document encrypted with it in {@code local} (registered) and in {@code cloud} (on the drive).
     */
    MainActivity start(String tip, String local, String cloud) throws Exception {
        // The key is created in a throwaway Activity and captured by the callback into the key
        // field.
        context = StandIns.install();
        StandIns.signIn(context);
        StandIns.startService();
        EncryptionKeyHelper.showKeyEntry(Robolectric.buildActivity(Activity.class).setup().get(), item -> key = item, null);
        enterKey(tip, PASSWORD);
        poll("backup", this::backedUp); // before this "process" ends

        // A second install and sign-in act as a new app start; the context from the first install
        // stays in the field.
        StandIns.install();
        StandIns.signIn(context);
        File plain = Files.createTempDirectory("plain").toFile();
        picture = SndFormatTest.jpg(0xffc02020);
        byte[] video = new byte[300_000];
        // A fixed seed of 5 makes the 300,000 video bytes the same on every run.
        new Random(5).nextBytes(video);
        doc = "notes of job 5".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(plain, "p.jpg").toPath(), picture);
        Files.write(new File(plain, "v.mp4").toPath(), video);
        Files.write(new File(plain, "notes.txt").toPath(), doc);
        // a frame for the video's thumbnail, as a device would decode it
        String v = plain + "/v.mp4";
        ShadowMediaMetadataRetriever.addMetadata(v, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(v, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(v, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The frame sits at 1,000,000 microseconds, inside the 2000 ms duration set above.
        ShadowMediaMetadataRetriever.addFrame(v, 1_000_000, BitmapFactory.decodeByteArray(picture, 0, picture.length));
        // Each plain file is encrypted into both folders with .snd appended, so p.jpg becomes
        // p.jpg.snd.
        for (String dir : new String[]{StandIns.storage + "/" + local, StandIns.drive + "/apps/加密网盘/" + cloud}) {
            new File(dir).mkdirs();
            for (String name : new String[]{"p.jpg", "v.mp4", "notes.txt"}) {
                FileTypeResolver.encryptFile(key, plain + "/" + name, dir + "/" + name + ".snd");
            }
        }
        // Only the local folder is registered with the MediaStore; the cloud copies exist only as
        // files under StandIns.drive.
        MediaStoreStub.addFiles(context, new File(StandIns.storage, local));
        StandIns.startService();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The key as the cloud backup brings it back: without its raw key, so its password is asked for. */
    void forgetRawKey(String tip) {
        KeyItem stored = KeyBackupManager.instance.keyStore.getKeyItem(tip);
        // The same tip is stored again as type 2 with a null raw key and the old verifyData, so a
        // re-entered password can still be checked.
        KeyBackupManager.instance.keyStore.saveKeyItem(context, new KeyItem(tip, 2, null, stored.verifyData));
    }

    /**
     * First confirms the invalid-key dialog, then types the password into the prompt whose title
     * names the tip.
     */
    static void reenter(String tip, String password) throws Exception {
        tap(dialog("口令无效"), R.id.yes);
        Dialog d = dialog("请输入口令（提示：" + tip + "）");
        type(d, 0, password);
        tap(d, R.id.yes);
    }

    /** The visible row of a list whose text contains {@code name}. */
    static View row(ViewGroup list, String name) throws Exception {
        // A one-element array lets the lambda hand back the match.
        View[] found = new View[1];
        poll("row " + name, () -> {
            list.measure(0, 0);
            // The first matching child is kept, and the loop stops there.
            for (int i = 0; i < list.getChildCount() && found[0] == null; i++) {
                if (text(list.getChildAt(i)).contains(name)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * A row is flattened to its texts, each followed by '|'. For example, a group holding
     * TextViews a and 1 KB gives a|1 KB|; other views give an empty text.
     */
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
        // A drawable created from a resource id has an id above 0, so resource placeholders fail
        // this check.
        return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() <= 0;
    }

    /** What the viewer that {@code activity} started reads. */
    byte[] viewed(Activity activity, String type) throws Exception {
        Intent[] seen = new Intent[1];
        // Waits for the next started activity, then checks that it is a VIEW intent of the
        // expected type and reads its data URI through the content resolver.
        poll("viewer " + type, () -> (seen[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, seen[0].getAction());
        assertEquals(type, seen[0].getType());
        return SndFormatTest.readAll(context.getContentResolver().openInputStream(seen[0].getData()));
    }

    /** A folder with one picture, registered with the MediaStore (before the service scans). */
    File pictureFolder(String name) throws Exception {
        // A grey picture is written as a.jpg inside the named folder, and that folder is then
        // registered.
        File folder = new File(SndFormatTest.write(name + "/a.jpg", SndFormatTest.jpg(0xff808080))).getParentFile();
        MediaStoreStub.addFiles(context, folder);
        return folder;
    }

    /** Starts the app on its local page and chooses "back up encrypted" in a folder's album menu. */
    static MainActivity backUpEncrypted(File folder) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView albums = main.findViewById(R.id.album_list);
        row(albums, folder.getName() + "(").findViewById(R.id.imageAlbumMenu).performClick();
        // The album menu item is performed directly on the latest popup; the idle lets the
        // resulting dialog appear.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_upload_jiami, 0);
        ShadowLooper.idleMainLooper();
        return main;
    }

    @Test
    public void createBackUpImportAndReenter() throws Exception {
        context = StandIns.install();
        StandIns.signIn(context);
        // Both folders are registered before the service starts.
        File folder = pictureFolder("DCIM/KeyJob"), second = pictureFolder("DCIM/KeyJob2");
        StandIns.startService();
        // Deleting the backup leaves no cloud backup, which forces the new-key path.
        new File(StandIns.drive, BACKUP).delete();

        // no key yet and no backup in the cloud: the app asks for a new key
        MainActivity main = backUpEncrypted(folder);
        dialog("新建加密口令");
        assertEquals("网盘上没有可用的口令备份，请新建口令", ShadowToast.getTextOfLatestToast());
        // The password is entered with surrounding spaces, but it is re-entered later as secret pw
        // and still verifies, so the test expects the spaces not to count.
        enterKey("job16-tip", " secret pw ");
        KeyItem created = KeyBackupManager.instance.keyStore.getKeyItem("job16-tip");
        assertTrue(created.verify());
        // The folder is now tied to the new key's tip.
        assertEquals("job16-tip", StandIns.service.getFolderKey(folder.getPath()));

        // the key list is backed up (without the wrapped key) and the state recorded
        poll("backup", this::backedUp);
        String backup = new String(Files.readAllBytes(new File(StandIns.drive, BACKUP).toPath()), StandardCharsets.UTF_8);
        assertTrue(backup, backup.startsWith("{\"keys\":[{\"keyTip\":\"job16-tip\",\"keyType\":2,\"verifyData\":\""));
        String doc = SndFormatTest.write("keyjob.txt", BACKUP.getBytes(StandardCharsets.UTF_8));
        // The document's text is the BACKUP path, so the decryption at the end can be checked
        // against a known string.
        FileTypeResolver.encryptFile(created, doc, doc + ".snd");

        // the local keys are gone (a new install): the next encrypted backup imports them first
        context.getSharedPreferences("com.safedisk.enc.key.list", 0).edit().clear().commit();
        // A fresh key store over the cleared preferences drops any keys still held in memory.
        KeyBackupManager.instance.keyStore = KeyBackupManager.instance.new SharedPrefsKeyStore(context);
        main.finish();
        backUpEncrypted(second);
        Dialog chooser = dialog("请选择加密口令");
        assertEquals("已从网盘导入口令备份", ShadowToast.getTextOfLatestToast());
        // The key spinner is the first child of diag_view; the imported tip comes first and the
        // new-key entry comes after it.
        Spinner spinner = (Spinner) ((ViewGroup) chooser.findViewById(R.id.diag_view)).getChildAt(0);
        assertEquals("job16-tip", spinner.getItemAtPosition(0));
        assertEquals("新建口令", spinner.getItemAtPosition(1));
        KeyItem imported = KeyBackupManager.instance.keyStore.getKeyItem("job16-tip");
        assertNull(imported.encKey);
        tap(chooser, R.id.yes);

        // an imported key has no raw key here: its password is asked for again
        reenter("job16-tip", "secret pw");
        assertTrue(imported.verify());
        assertEquals("job16-tip", StandIns.service.getFolderKey(second.getPath()));
        // The re-entered key decrypts a file made with the original one.
        FileTypeResolver.decryptFile(imported, doc + ".snd", doc + ".out");
        assertEquals(BACKUP, new String(Files.readAllBytes(new File(doc + ".out").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void keyDialogRules() throws Exception {
        context = StandIns.install();
        StandIns.signIn(context);
        StandIns.startService();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        KeyItem[] chosen = new KeyItem[1];
        EncryptionKeyHelper.KeyItemCallback callback = item -> chosen[0] = item;
        File backup = new File(StandIns.drive, BACKUP);
        backup.getParentFile().mkdirs();
        // The backup starts as an empty key list, so the import brings in nothing.
        Files.write(backup.toPath(), "{\"keys\":[]}".getBytes(StandardCharsets.UTF_8));

        // a new key: a tip the backup can't hold, or one already used, is refused in the dialog
        for (String[] tip : new String[][]{{"a\"b", "口令提示不能含引号或反斜杠"}, {"rules-tip", ""}, {"rules-tip", "该口令提示已存在"}}) {
            // The three rounds check a tip with a quote (refused), a first rules-tip (accepted, so
            // the dialog closes with no error) and a second rules-tip (refused as existing). A
            // dialog stays open exactly when its error text is not empty.
            EncryptionKeyHelper.showKeyEntry(host, callback, null);
            Dialog entry = enterKey(tip[0], "pw");
            assertEquals(tip[1], ((TextView) entry.findViewById(R.id.errorInfoInDiag)).getText().toString());
            assertEquals(!tip[1].isEmpty(), entry.isShowing());
            entry.dismiss();
        }
        assertEquals("rules-tip", chosen[0].keyTip);
        // Only the accepted key reached the callback and the store.
        assertEquals(1, KeyBackupManager.instance.keyStore.getAllKeyItems().size());

        // a stored key that verifies is handed on at once
        chosen[0] = null;
        // With a stored key that verifies, confirming the chooser hands that key on.
        EncryptionKeyHelper.requestBackupKey(host, callback, null);
        tap(dialog("请选择加密口令"), R.id.yes);
        assertEquals("rules-tip", chosen[0].keyTip);

        // decrypt errors: no key -> choose one; a key that fails -> re-enter it; damaged data -> say so
        EncryptionKeyHelper.handleDecryptError(host, null, new MyException(MyException.KEY_NOT_FOUND, "未找到对应的密钥"), callback);
        dialog("请选择加密口令").dismiss();
        EncryptionKeyHelper.handleDecryptError(host, chosen[0], new MyException(MyException.KEY_HEAD_FAIL, "密钥与文件不匹配"), callback);
        dialog("口令无效").dismiss();
        EncryptionKeyHelper.handleDecryptError(host, chosen[0], new MyException(MyException.DECRYPT_FILE_FAIL, "文件数据已损坏"), callback);
        assertEquals("解密文件失败：文件数据已损坏", ShadowToast.getTextOfLatestToast());
        // the new backup replaces the old one, where the import reads it
        poll("backup", this::backedUp);
        // The backup file now holds the key that was created.
        assertTrue(new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8).contains("rules-tip"));
    }

    @Test
    public void job5LocalDocument() throws Exception {
        MainActivity main = start("files-5", "Documents/Enc", "t-f5");
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2);
        ExpandableListView docs = main.findViewById(R.id.doc_list);
        // The adapter is polled until it has groups; every group is then expanded so its file rows
        // exist as children.
        poll("doc folder", () -> docs.getAdapter() != null && docs.getExpandableListAdapter().getGroupCount() > 0);
        for (int g = 0; g < docs.getExpandableListAdapter().getGroupCount(); g++) docs.expandGroup(g);
        View row = row(docs, "notes.txt.snd");
        // An encrypted document shows the encrypt_file icon rather than a preview.
        assertEquals(R.drawable.encrypt_file, shadowOf(((ImageView) row.findViewById(R.id.item_group_icon_iv)).getDrawable()).getCreatedFromResId());
        row.findViewById(R.id.textAudioFolder).performClick();
        assertNull(shadowOf(main).peekNextStartedActivity()); // decrypted off the UI thread
        // The viewer receives the decrypted text and the text/plain type.
        assertArrayEquals(doc, viewed(main, "text/plain"));
    }

    @Test
    public void job6AlbumPictureAfterReenteringTheKey() throws Exception {
        MainActivity main = start("files-6", "DCIM/Enc", "t-f6");
        RecyclerView albums = main.findViewById(R.id.album_list);
        // The album counts two items, the picture and the video; the document is not part of the
        // album.
        View album = row(albums, "Enc(2项)");
        ImageView cover = album.findViewById(R.id.iv_gridView_item);
        assertEquals(R.drawable.encrypt_picture_file, shadowOf(cover.getDrawable()).getCreatedFromResId());
        cover.performClick();
        // The intent the cover click started is used to build the browser, as the system would.
        BrowseVideoActivity browser = Robolectric.buildActivity(BrowseVideoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView grid = browser.findViewById(R.id.recycler_view);
        for (String name : new String[]{"p.jpg.snd", "v.mp4.snd"}) {
            View item = row(grid, name);
            assertEquals(View.VISIBLE, item.findViewById(R.id.imageEncrypted).getVisibility());
            // Both grid items show the encrypted badge and a real bitmap taken from the file.
            assertTrue(name, hasBitmap(item, R.id.video_image));
        }
        // imported keys have no raw key: a wrong password fails, the right one opens the picture
        forgetRawKey("files-6");
        row(grid, "p.jpg.snd").findViewById(R.id.video_image).performClick();
        reenter("files-6", "not it");
        // The wrong password is rejected with a toast; the next click asks for it again.
        assertEquals("口令错误", ShadowToast.getTextOfLatestToast());
        row(grid, "p.jpg.snd").findViewById(R.id.video_image).performClick();
        reenter("files-6", PASSWORD);
        assertArrayEquals(picture, viewed(browser, "image/*"));
    }

    RecyclerView cloudFolder(MainActivity main, String folder) throws Exception {
        main.cloudNavItem.performClick();
        ShadowLooper.idleMainLooper();
        // The list comes from the cloud page's first inner fragment.
        RecyclerView list = ((BaiduTabFragment) main.pages[1]).fragments.get(0).recyclerView;
        row(list, folder).findViewById(R.id.picture_img).performClick();
        // the encrypted picture and video show their embedded thumbnails (DecryptTask)
        poll("thumbnails", () -> hasBitmap(row(list, "p.jpg.snd"), R.id.picture_img) && hasBitmap(row(list, "v.mp4.snd"), R.id.picture_img));
        // All three files, including the document, carry the encrypted badge.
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
        // The first click only starts the download; nothing opens yet.
        assertEquals("开始下载该文件，等待下载完成后再重新打开", ShadowToast.getTextOfLatestToast());
        // downloaded beside the drive's path and decrypted after download
        poll("download", () -> new File(StandIns.storage, "加密网盘/t-f10/notes.txt").exists());
        row(list, "notes.txt.snd").findViewById(R.id.picture_img).performClick();
        // Nothing starts at once, even after the download, because decryption runs off the UI
        // thread.
        assertNull(shadowOf(main).peekNextStartedActivity());
        assertArrayEquals(doc, viewed(main, "text/plain"));
        ((BaiduTabFragment) main.pages[1]).fragments.get(0).listAdapter.deleteTempFile();
        // deleteTempFile removes that clear copy.
        assertFalse(new File(StandIns.storage, "加密网盘/t-f10/notes.txt").exists());
    }

    @Test
    public void job13CloudPictureAfterReenteringTheKey() throws Exception {
        MainActivity main = start("files-13", "DCIM/E13", "t-f13");
        RecyclerView list = cloudFolder(main, "t-f13");
        row(list, "p.jpg.snd").findViewById(R.id.picture_img).performClick();
        BaiduOpenImageActivity open = Robolectric.buildActivity(BaiduOpenImageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Before the download, the viewer shows the cached thumbnail as a bitmap.
        assertTrue(open.imageView.getDrawable() instanceof BitmapDrawable); // the cached thumbnail
        forgetRawKey("files-13");
        // The download button is only pressed once the activity has its sync service.
        poll("service", () -> open.syncService != null);
        open.downloadButton.performClick();
        // The progress bar shows while the key prompt is pending.
        assertEquals(View.VISIBLE, open.progressBar.getVisibility());
        reenter("files-13", PASSWORD);
        assertArrayEquals(picture, viewed(open, "image/*"));
        // After handing the picture to the viewer, the activity finishes.
        assertTrue(open.isFinishing());
    }
}
