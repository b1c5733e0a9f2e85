/*
 * Checks the audio and document pages of MainActivity's ViewPager and the popup menu on their file
 * rows. The page helper switches the pager, idles, and expands the first group so that file rows
 * appear under their folder header. Headers and file rows share the R.id.textAudioFolder id, so
 * texts and row from AlbumPageTest read both. Tapping a file starts a viewer intent checked by
 * assertViewer. The menu test shares through a chooser, deletes after confirming, and counts the
 * audio rows left in MediaStore.
 */
package com.selmezo.local;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;

import androidx.viewpager.widget.ViewPager;

import app.netdisk.ScanerRegistry;

import com.selmezo.R;
import com.selmezo.StandIns;
import com.selmezo.core.ScanerType;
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

import static com.selmezo.local.AlbumPageTest.file;
import static com.selmezo.local.AlbumPageTest.open;
import static com.selmezo.local.AlbumPageTest.row;
import static com.selmezo.local.AlbumPageTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5, the audio and document pages, and job 8, the file menu of their files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LocalFilesTest {

    /**
     * Selects the pager position, idles so that page's list is created and filled, then expands
     * group 0 and idles again so its child rows are laid out; position 1 is audio and 2 is
     * documents below.
     */
    static ExpandableListView page(MainActivity main, int position, int list) {
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(position);
        ShadowLooper.idleMainLooper();
        ExpandableListView view = main.findViewById(list);
        view.expandGroup(0);
        ShadowLooper.idleMainLooper();
        return view;
    }

    /**
     * A viewer intent must carry the MIME type, a FileProvider URI under the external root and the
     * read-grant flag, without which the receiving app could not read the content URI.
     */
    static void assertViewer(Intent intent, String type, String path) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(type, intent.getType());
        assertEquals(Uri.parse("content://com.selmezo.fileprovider/external/" + path), intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void pagesListFoldersAndOpenFiles() throws Exception {
        StandIns.install();
        file("Music/a.mp3", 30);
        file("Music/b.mp3", 20);
        file("Documents/r.pdf", 10);
        file("Android/data/com.x/cache/c.pdf", 10);
        // p.jpg sits in Documents but is not a document, so the Documents header below counts only
        // r.pdf.
        File picture = file("Documents/p.jpg", 10);
        MainActivity main = open();

        ExpandableListView audio = page(main, 1, R.id.audio_list);
        String music = new File(StandIns.storage, "Music").getAbsolutePath();
        // The header is the folder's absolute path with its item count, followed by its file
        // names, all under the same view id.
        assertEquals(Arrays.asList(music + "(2项)", "a.mp3", "b.mp3"), texts(audio, R.id.textAudioFolder));
        row(audio, R.id.textAudioFolder, "b.mp3").findViewById(R.id.textAudioFolder).performClick();
        assertViewer(shadowOf(main).getNextStartedActivity(), "audio/*", "Music/b.mp3");

        // a document under a "cache" folder is not listed
        ExpandableListView docs = page(main, 2, R.id.doc_list);
        String documents = new File(StandIns.storage, "Documents").getAbsolutePath();
        assertEquals(Arrays.asList(documents + "(1项)", "r.pdf"), texts(docs, R.id.textAudioFolder));
        row(docs, R.id.textAudioFolder, "r.pdf").findViewById(R.id.textAudioFolder).performClick();
        assertViewer(shadowOf(main).getNextStartedActivity(), "application/pdf", "Documents/r.pdf");
        // Asks the DOC scanner directly whether it accepts the jpg path.
        assertFalse(ScanerRegistry.instance.getScaner(ScanerType.DOC).scanFile(picture.getPath())); // no document
    }

    @Test
    public void fileMenuSharesAndDeletesAfterConfirming() throws Exception {
        StandIns.install();
        File a = file("Music/a.mp3", 30);
        file("Music/b.mp3", 20);
        MainActivity main = open();
        ExpandableListView audio = page(main, 1, R.id.audio_list);

        // Clicking the row's menu icon opens a popup; the same menu object is then used for the
        // share and both delete actions.
        row(audio, R.id.textAudioFolder, "a.mp3").findViewById(R.id.imageAudioMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(R.id.menu_local_file_share, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/mpeg", share.getType());
        assertEquals(Uri.parse("content://com.selmezo.fileprovider/external/Music/a.mp3"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        menu.getMenu().performIdentifierAction(R.id.menu_local_file_delete, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Cancelling leaves the file on disk.
        confirm.findViewById(R.id.no).performClick();
        assertTrue(a.exists());
        // Fires delete again to get a fresh dialog; unlike the folder dialog, its title shows only
        // the file name.
        menu.getMenu().performIdentifierAction(R.id.menu_local_file_delete, 0);
        confirm = ShadowDialog.getLatestDialog();
        assertEquals("删除文件：a.mp3", ((android.widget.TextView) confirm.findViewById(R.id.title)).getText().toString());
        confirm.findViewById(R.id.yes).performClick();
        // Idles so the list refresh is done before it is read.
        ShadowLooper.idleMainLooper();
        assertFalse(a.exists());
        String music = new File(StandIns.storage, "Music").getAbsolutePath();
        assertEquals(Arrays.asList(music + "(1项)", "b.mp3"), texts(audio, R.id.textAudioFolder));
        // its MediaStore row is gone, so the next scan does not list it again
        assertEquals(1, main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null).getCount());
    }
}
