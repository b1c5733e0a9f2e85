package com.selmezo.local;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import app.media.FileTypeResolver;
import app.media.FileUtils;
import app.netdisk.KeyBackupManager;
import app.netdisk.KeyStoreCipher;

import com.selmezo.R;
import com.selmezo.StandIns;
import com.selmezo.core.KeyItem;
import com.selmezo.ui.BrowseVideoActivity;
import com.selmezo.ui.MainActivity;
import com.selmezo.ui.ThirdPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.selmezo.local.AlbumPageTest.file;
import static com.selmezo.local.AlbumPageTest.open;
import static com.selmezo.local.AlbumPageTest.picture;
import static com.selmezo.local.AlbumPageTest.row;
import static com.selmezo.local.AlbumPageTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6, the album browser, and the album page hearing of its removals. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseVideoTest {
    /**
     * Recycler view of the browser under test; both tests assign it before calling item or check.
     */
    ViewGroup grid;

    /**
     * Idles the main looper first so pending adapter updates are bound, then finds the row whose
     * R.id.video_name text equals name through AlbumPageTest.row.
     */
    View item(String name) {
        ShadowLooper.idleMainLooper();
        return row(grid, R.id.video_name, name);
    }

    /**
     * Clicks each named row's checkbox, which toggles it, so naming a row that is already checked
     * unchecks it.
     */
    void check(String... names) {
        for (String name : names) ((CheckBox) item(name).findViewById(R.id.ic_chk_box_video_item)).performClick();
    }

    /**
     * The share button starts a chooser that carries the real send intent in EXTRA_INTENT; this
     * takes the next started intent off the shadow's queue and unwraps it.
     */
    static Intent shared(ShadowActivity activity) {
        return activity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void browserSelectsSharesDeletesAndOpens() throws Exception {
        StandIns.install();
        File a = picture("DCIM/Camera/a.png", Color.RED, 0);
        File b = picture("DCIM/Camera/b.png", Color.GREEN, 10);
        File v = file("DCIM/Camera/v.mp4", 10000);
        MainActivity main = open();
        // A finished row in baidu_upload_state for a.png marks it as uploaded; b.png has no row,
        // so its upload-state icon stays invisible.
        ContentValues uploaded = new ContentValues();
        uploaded.put("localFilePath", a.getPath());
        uploaded.put("remoteFilePath", "/apps/加密网盘/Camera/a.png");
        uploaded.put("isFinish", 1);
        StandIns.service.database.database.insert("baidu_upload_state", null, uploaded);
        ViewGroup album = main.findViewById(R.id.album_list);
        // Tapping the Camera album cover starts the browser; that started intent is handed to
        // Robolectric.buildActivity so the browser gets the same extras.
        row(album, R.id.tv_gridView_item, "Camera(3项)").findViewById(R.id.iv_gridView_item).performClick();
        BrowseVideoActivity browser = Robolectric.buildActivity(BrowseVideoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Lets posted loading work finish before the grid is read.
        ShadowLooper.idleMainLooper();
        ShadowActivity shadow = shadowOf(browser);
        grid = browser.findViewById(R.id.recycler_view);

        // sorted by size; a video shows its duration and a play button; dates; the upload state
        assertEquals(Arrays.asList("v.mp4", "b.png", "a.png"), texts(grid, R.id.video_name));
        assertEquals("01:02:05", ((TextView) item("v.mp4").findViewById(R.id.video_duration)).getText().toString());
        assertEquals(View.INVISIBLE, item("b.png").findViewById(R.id.ic_btn_play).getVisibility());
        assertEquals(FileUtils.formatDate(b.lastModified() / 1000),
                ((TextView) item("b.png").findViewById(R.id.token_date)).getText().toString());
        assertEquals(View.INVISIBLE, item("b.png").findViewById(R.id.ic_upload_state).getVisibility());
        // Only a.png has a finished upload row, so only its icon is shown, and clicking it toasts
        // that the file is already on the net disk.
        item("a.png").findViewById(R.id.ic_upload_state).performClick();
        assertEquals("文件已上传到网盘", ShadowToast.getTextOfLatestToast());

        // A video's play button starts ThirdPlayerActivity with the file path and isPlayNow set to
        // true.
        item("v.mp4").findViewById(R.id.ic_btn_play).performClick();
        Intent play = shadow.getNextStartedActivity();
        assertEquals(ThirdPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(v.getPath(), play.getStringExtra("path"));
        assertTrue(play.getBooleanExtra("isPlayNow", false));
        // Tapping a picture's thumbnail opens it with ACTION_VIEW through a FileProvider content
        // URI under the external root.
        item("b.png").findViewById(R.id.video_image).performClick();
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(Uri.parse("content://com.selmezo.fileprovider/external/DCIM/Camera/b.png"), view.getData());

        TextView select = browser.findViewById(R.id.browse_text_select);
        // Select-all toggles: the first click checks every row and relabels the button, the second
        // unchecks them all and leaves countSelected at 0.
        select.performClick();
        assertEquals("取消全选", select.getText().toString());
        assertTrue(((CheckBox) item("a.png").findViewById(R.id.ic_chk_box_video_item)).isChecked());
        select.performClick();
        assertEquals("全选", select.getText().toString());
        assertEquals(0, browser.countSelected());

        // nothing checked; one; two pictures; a picture and a video
        View share = browser.findViewById(R.id.browse_bt_share);
        // With nothing checked, sharing only shows a prompt toast.
        share.performClick();
        assertEquals("请选择要分享的文件", ShadowToast.getTextOfLatestToast());
        check("b.png");
        share.performClick();
        // One file goes out as ACTION_SEND with a single EXTRA_STREAM URI, and sharing clears the
        // selection, as the count of 0 shows.
        Intent one = shared(shadow);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals(Uri.parse("content://com.selmezo.fileprovider/external/DCIM/Camera/b.png"),
                one.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(0, browser.countSelected());
        check("a.png", "b.png");
        share.performClick();
        Intent two = shared(shadow);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, two.getAction());
        assertEquals("image/*", two.getType());
        assertEquals(2, two.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // Mixing a picture and a video is refused with a toast and no chooser is started, which
        // the null next activity confirms.
        check("a.png", "v.mp4");
        share.performClick();
        assertEquals("不能同时分享图片和视频", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());

        // delete the checked items: not on "cancel", then on "ok"; the album page hears of it
        View delete = browser.findViewById(R.id.browse_bt_delete);
        delete.performClick();
        // The confirmation dialog's no button deletes nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
        assertTrue(a.exists() && v.exists());
        // a.png and v.mp4 are still checked from the refused share, so confirming with yes deletes
        // exactly those two.
        delete.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // Idles so the removal reaches both the grid and the album list, where Camera drops from 3
        // items to 1.
        ShadowLooper.idleMainLooper();
        assertFalse(a.exists() || v.exists());
        assertEquals(Arrays.asList("b.png"), texts(grid, R.id.video_name));
        assertEquals(Arrays.asList("Camera(1项)"), texts(album, R.id.tv_gridView_item));
    }

    /** An encrypted picture opens as a decrypted copy in the cache, removed when the viewer returns. */
    @Test
    public void decryptedCopyIsRemovedWhenTheViewerReturns() throws Exception {
        StandIns.install();
        File plain = picture("DCIM/Camera/a.png", Color.RED, 0);
        // The local keystore key is generated only when it does not exist yet; it encrypts a
        // 32-byte content key stored in the KeyItem.
        KeyStoreCipher local = new KeyStoreCipher("com.safedisk.local.kkey");
        if (local.getSecretKey() == null) local.generateKey();
        KeyItem key = new KeyItem("t", 2, local.encrypt(new byte[32]).array(), new byte[0]);
        // Writes an encrypted .snd file beside the picture and deletes the plain one, so the
        // folder holds only the encrypted file.
        FileTypeResolver.encryptFile(key, plain.getPath(), plain.getPath() + ".snd");
        plain.delete();
        String camera = plain.getParent();
        open();
        // Saves the key to the key store so the browser can decrypt the .snd file.
        KeyBackupManager.instance.keyStore.saveKeyItem(StandIns.service, key);
        // Here the browser is started directly with an ALBUM_DIR extra naming the Camera folder,
        // not through the album page.
        Intent intent = new Intent().putExtra("ALBUM_DIR", camera);
        BrowseVideoActivity browser = Robolectric.buildActivity(BrowseVideoActivity.class, intent).setup().get();
        grid = browser.findViewById(R.id.recycler_view);

        // Clicking the encrypted item writes a copy named without the .snd suffix into the cache
        // dir and opens it through a FileProvider URI.
        item("a.png.snd").findViewById(R.id.video_image).performClick();
        File copy = new File(browser.getCacheDir(), "a.png");
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(FileUtils.getUriForFile(browser, copy), view.getData());
        assertTrue(copy.exists());
        // Delivering the viewer's result back to the browser is what deletes the cache copy.
        shadowOf(browser).receiveResult(view, Activity.RESULT_OK, null);
        assertFalse(copy.exists());
    }
}
