/*
 * Drives PlayVideoActivity under Robolectric in two ways: from an album through
 * ThirdPlayerActivity with a file path, and directly from an ACTION_VIEW intent carrying a
 * MediaStore content URI. setUp installs the app, sets one fixed 8x8 bitmap as every thumbnail and
 * gives every media source a 1000 ms duration. With that, playedWithCover can wait for playback,
 * advance the main looper one second past the end, and check that the play button and cover come
 * back. Each test then uses the player's rename, share or delete action and follows the result
 * code and intent back to the caller.
 */
package com.selmezo.video;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.selmezo.StandIns;
import com.selmezo.ui.BrowseVideoActivity;
import com.selmezo.ui.ThirdPlayerActivity;
import com.selmezo.util.PlayVideoActivity;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import static com.selmezo.video.VideoProxyTest.album;
import static com.selmezo.video.VideoProxyTest.tapPlay;
import static com.selmezo.video.VideoProxyTest.video;
import static com.selmezo.video.VideoProxyTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 15: PlayVideoActivity, the ACTION_VIEW video handler. The player is not rendered: every video
 * "plays" for one second; the device's thumbnail maker is Robolectric's stub bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayVideoActivityTest {
    Application app;
    File camera;
    /**
     * One shared bitmap object: playedWithCover compares with assertSame, so the surface
     * background must hold this very instance.
     */
    Bitmap cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);

    @Before
    public void setUp() throws Exception {
        // Runs before any activity is built; the returned Application serves the package manager
        // lookup below.
        app = StandIns.install();
        camera = new File(StandIns.storage, "DCIM/Camera");
        ShadowMediaStore.setStubBitmapForThumbnails(cover);
        // MediaInfo(1000, 0) means a 1000 ms duration with no preparation delay, which is why one
        // second of looper time in playedWithCover reaches the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Plays to the end, then shows the cover. */
    void playedWithCover(PlayVideoActivity video) throws Exception {
        // waitFor keeps polling while this returns null, so it returns only once the player
        // reports it is playing.
        waitFor(() -> video.isPlaying() ? true : null);
        // Advances the main looper clock by exactly the 1000 ms duration so the shadow player
        // reaches completion.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, video.playButton.getVisibility());
        // The completion state must set the thumbnail as a BitmapDrawable background; any other
        // drawable type fails the cast.
        assertSame(cover, ((BitmapDrawable) video.surfaceView.getBackground()).getBitmap());
    }

    /** The album plays a video through ThirdPlayerActivity; renamed in the player, the album shows the new name. */
    @Test
    public void playsAPathAndRenamesForTheAlbum() throws Exception {
        File trip = new File(camera, "trip.mp4");
        // 1 << 20 = 1,048,576 random bytes; the content is never decoded because the player is not
        // rendered.
        video(trip, 1 << 20);
        BrowseVideoActivity album = album(camera);
        Intent play = tapPlay(album, "trip.mp4");
        ThirdPlayerActivity third = Robolectric.buildActivity(ThirdPlayerActivity.class, play).setup().get();
        // ThirdPlayerActivity starts the player for a result; the test takes that intent rather
        // than letting Robolectric launch it.
        Intent player = shadowOf(third).getNextStartedActivityForResult().intent;
        // Resolving through the package manager checks that the intent matches PlayVideoActivity's
        // declared filter, not only an explicit class.
        assertEquals(PlayVideoActivity.class.getName(),
                app.getPackageManager().queryIntentActivities(player, 0).get(0).activityInfo.name);
        // The activity gets a copy, leaving the recorded intent unchanged for receiveResult
        // further down.
        PlayVideoActivity video = Robolectric.buildActivity(PlayVideoActivity.class, new Intent(player)).setup().get();
        playedWithCover(video);

        video.renameText.performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(rename).getView();
        // The dialog offers the name without .mp4, and the extension is kept on save, as
        // holiday.mp4 below shows.
        assertEquals("trip", name.getText().toString());
        name.setText("gone/holiday"); // no folder "gone": the rename fails and the player stays
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so any work the click posted there runs before the toast and file
        // checks.
        ShadowLooper.idleMainLooper();
        // The failure toast text is compared exactly, and the player must stay open so the user
        // can try again.
        assertEquals("重命名失败", ShadowToast.getTextOfLatestToast());
        assertFalse(video.isFinishing());
        video.renameText.performClick();
        rename = ShadowAlertDialog.getLatestAlertDialog();
        name = (EditText) shadowOf(rename).getView();
        name.setText("holiday");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        File holiday = new File(camera, "holiday.mp4");
        assertTrue(holiday.exists());
        assertFalse(trip.exists());
        // A successful rename finishes the player, leaving its result code and intent for
        // ThirdPlayerActivity.
        assertTrue(video.isFinishing());

        // Robolectric does not pass results between built activities, so the player's result is
        // handed to ThirdPlayerActivity by hand.
        shadowOf(third).receiveResult(player, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        assertTrue(third.isFinishing());
        // ThirdPlayerActivity relays code 2 upward; with it and the relayed intent, the album
        // replaces the first item's path and name.
        assertEquals(2, shadowOf(third).getResultCode());
        // play was started for request code 1, which tapPlay checks, so the album receives the
        // result under that request.
        shadowOf(album).receiveResult(play, 2, shadowOf(third).getResultIntent());
        // Index 0 holds because the folder contains only this one video.
        assertEquals(holiday.getPath(), album.fileItems.get(0).path);
        assertEquals("holiday.mp4", album.fileItems.get(0).name);
    }

    /** Another app's content URI: it plays, shows its cover, shares the URI and deletes the video. */
    @Test
    public void playsADataUriSharesAndDeletes() throws Exception {
        File clip = new File(camera, "clip.mp4");
        video(clip, 1 << 20);
        BrowseVideoActivity album = album(camera);
        // Builds the URI from the MediaStore id the album scan assigned, the form another app
        // would pass.
        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, album.fileItems.get(0).fileId);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*");
        // Started directly with ACTION_VIEW, without ThirdPlayerActivity in between.
        PlayVideoActivity video = Robolectric.buildActivity(PlayVideoActivity.class, view).setup().get();
        playedWithCover(video);

        video.shareButton.performClick();
        // Sharing goes through a chooser whose wrapped ACTION_SEND intent must carry the very URI
        // the player received, as EXTRA_STREAM.
        Intent chooser = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        video.deleteText.performClick();
        // Confirms the delete dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(clip.exists());
        // The album built earlier is still open and must have dropped its entry as well.
        assertTrue(album.fileItems.isEmpty());
        // Result code 1 with a path extra holding the file path, not the content URI the player
        // was given.
        assertEquals(1, shadowOf(video).getResultCode());
        assertEquals(clip.getPath(), shadowOf(video).getResultIntent().getStringExtra("path"));
        assertTrue(video.isFinishing());
    }
}
