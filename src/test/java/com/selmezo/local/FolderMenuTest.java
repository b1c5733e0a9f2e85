/*
 * Exercises deleting a whole album folder from the album page's per-row popup menu, behind a
 * confirmation dialog. deleteDialog reaches that dialog by clicking a row's menu icon and firing
 * the delete item. The test checks that cancelling keeps the folder and confirming removes it and
 * refreshes the list. It also checks that the WeChat group row combines WeiXin folders under two
 * different parents, so deleting it removes both while a picture directly in Pictures survives.
 */
package com.selmezo.local;

import android.app.Dialog;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.selmezo.R;
import com.selmezo.StandIns;
import com.selmezo.ui.MainActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import static com.selmezo.local.AlbumPageTest.open;
import static com.selmezo.local.AlbumPageTest.picture;
import static com.selmezo.local.AlbumPageTest.row;
import static com.selmezo.local.AlbumPageTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 7, deleting a local folder from its menu; a WeChat group takes all its directories along. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FolderMenuTest {

    /**
     * Opens the menu of the row with the given label, fires the delete-folder item on the latest
     * popup, and returns the newest dialog, which is the confirmation.
     */
    static Dialog deleteDialog(ViewGroup album, String row) {
        row(album, R.id.tv_gridView_item, row).findViewById(R.id.imageAlbumMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(R.id.menu_delete_folder, 0);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void folderMenuDeletesTheFolderAfterConfirming() throws Exception {
        StandIns.install();
        // Camera gets two pictures; WeiXin folders under Pictures and Download form the grouped
        // row with 2 items; x.png sits directly in Pictures.
        File camera = picture("DCIM/Camera/a.png", Color.RED, 0).getParentFile();
        picture("DCIM/Camera/b.png", Color.GREEN, 0);
        File weChat = picture("Pictures/WeiXin/w.png", Color.BLUE, 0).getParentFile();
        File download = picture("Download/WeiXin/d.png", Color.BLUE, 0).getParentFile();
        File other = picture("Pictures/x.png", Color.BLUE, 0);
        MainActivity main = open();
        ViewGroup album = main.findViewById(R.id.album_list);

        deleteDialog(album, "Camera(2项)").findViewById(R.id.no).performClick();
        assertTrue(camera.exists());
        Dialog confirm = deleteDialog(album, "Camera(2项)");
        // The folder dialog's title shows the full path of the folder.
        assertEquals("删除文件夹：" + camera.getPath(), ((TextView) confirm.findViewById(R.id.title)).getText().toString());
        confirm.findViewById(R.id.yes).performClick();
        // Idles so the list is read after it refreshes.
        ShadowLooper.idleMainLooper();
        assertFalse(camera.exists());
        assertEquals(Arrays.asList("微信/图片(2项)", "Pictures(1项)"), texts(album, R.id.tv_gridView_item));

        // Confirming the grouped row deletes both WeiXin directories but keeps Pictures and its
        // x.png.
        deleteDialog(album, "微信/图片(2项)").findViewById(R.id.yes).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(weChat.exists() || download.exists());
        assertTrue(other.exists());
        assertEquals(Arrays.asList("Pictures(1项)"), texts(album, R.id.tv_gridView_item));
    }
}
