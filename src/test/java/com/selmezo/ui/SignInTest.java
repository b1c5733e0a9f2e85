/*
 * Exercises sign-in started from the cloud nav item and the folder menu through AuthDialog, whose
 * WebView client is driven by hand. authorize does the browser's part: it fetches the page the
 * dialog loaded, posts a grant, and returns the redirect's Location header. That value is then
 * passed to shouldOverrideUrlLoading as if the WebView had followed it. Assigning a new
 * AuthSession to AuthSession.instance and building another MainActivity acts as a fresh start, so
 * any sign-in must come back from stored state. texts and waitFor let a test poll the view tree
 * while background loads fill it.
 */
package com.selmezo.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.net.api.AuthDialog;
import app.net.api.AuthSession;
import app.netdisk.ui.ConfirmDialog;
import app.netdisk.ui.FolderItemMenu;

import com.selmezo.R;
import com.selmezo.StandIns;
import com.selmezo.core.ScanerType;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3: the cloud page asks to sign in, the sign-in dialog gets its token from the stand-in's
 * authorize page, a later start stays signed in, and sign-out asks again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignInTest {

    @Test
    public void signInShowsTheDriveAndSignOutAsksAgain() throws Exception {
        StandIns.install();
        StandIns.startService();
        // Creates a folder under StandIns.drive whose name must appear on screen once the cloud
        // listing loads after sign-in.
        new File(StandIns.drive, "t-b-signin").mkdirs();
        // Built directly rather than through IndexActivity, so no launch intent is involved.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.cloudNavItem.performClick();
        AuthDialog dialog = (AuthDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The redirect carries the granted token; handling it closes the dialog.
        dialog.client.shouldOverrideUrlLoading(dialog.webView, authorize(dialog, "allow"));
        assertFalse(dialog.isShowing());
        // The listing arrives asynchronously, so the decor view is polled until the folder name is
        // shown.
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("t-b-signin"));

        // A second start: the token is read back from the preferences, no dialog opens.
        AuthSession.instance = new AuthSession();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.cloudNavItem.performClick();
        // The latest dialog is still the first one, which proves that no new sign-in dialog
        // opened.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertTrue(again.pages[1].isVisible());

        TokenInfoActivity info = Robolectric.buildActivity(TokenInfoActivity.class).setup().get();
        // TokenInfoActivity shows the access token held in the session's token manager field a.
        assertEquals(AuthSession.instance.tokenManager.a, info.accessEdit.getText().toString());
        info.apiButton.performClick();
        assertEquals(ApiInvokeActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

        ApiInvokeActivity api = Robolectric.buildActivity(ApiInvokeActivity.class).setup().get();
        // Logging out starts MainActivity again. The next cloud tap on the existing screen then
        // opens a new AuthDialog, a different object from the first.
        api.logOutButton.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(api).getNextStartedActivity().getComponent().getClassName());
        again.cloudNavItem.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AuthDialog);
        assertTrue(ShadowDialog.getLatestDialog() != dialog);
    }

    @Test
    public void cancelRefusalFailureAndExpiryEachAskAgain() throws Exception {
        StandIns.install();
        StandIns.startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.cloudNavItem.performClick();
        // Pressing back on the dialog is the cancel case.
        ShadowDialog.getLatestDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("您取消了登录，操作无法继续", ShadowToast.getTextOfLatestToast());

        // Toasts are reset before each case so that each message and the toast count belong to
        // that case alone.
        ShadowToast.reset();
        main.cloudNavItem.performClick();
        AuthDialog dialog = (AuthDialog) ShadowDialog.getLatestDialog();
        dialog.client.shouldOverrideUrlLoading(dialog.webView, authorize(dialog, "deny"));
        assertEquals("登录失败，操作无法继续", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        main.cloudNavItem.performClick();
        dialog = (AuthDialog) ShadowDialog.getLatestDialog();
        // A load error reported through the WebView client, as for a host that cannot be resolved.
        dialog.client.onReceivedError(dialog.webView, -2, "net::ERR_NAME_NOT_RESOLVED", "http://x/");
        assertFalse(dialog.isShowing());
        assertEquals("登录失败，操作无法继续", ShadowToast.getTextOfLatestToast());
        // A count of one means the error path shows its failure toast exactly once.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(AuthSession.instance.tokenManager.a);
        // After the failed attempts no token is stored and the cloud page was never added.
        assertFalse(main.pages[1].isAdded());

        // Signed in with a token whose lifetime has run out by the next start, which asks again.
        main.cloudNavItem.performClick();
        dialog = (AuthDialog) ShadowDialog.getLatestDialog();
        // Rewrites expires_in in the redirect to 0, so the stored token has already run out. This
        // sign-in still adds the cloud page; only the next start rejects the token.
        dialog.client.shouldOverrideUrlLoading(dialog.webView, authorize(dialog, "allow").replaceAll("expires_in=\\d+", "expires_in=0"));
        assertTrue(main.pages[1].isAdded());
        AuthSession.instance = new AuthSession();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.cloudNavItem.performClick();
        assertNotEquals(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AuthDialog);
    }

    /** The folder menu's uploads go through AuthSession.login, which asks before the sign-in dialog. */
    @Test
    public void folderMenuAsksBeforeSigningIn() throws Exception {
        StandIns.install();
        NetDiskSyncService service = StandIns.startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String folder = new File(StandIns.storage, "DCIM").getPath();
        // The menu is built directly over the DCIM folder under StandIns.storage, with the local
        // nav item as its anchor view.
        FolderItemMenu menu = new FolderItemMenu(ScanerType.ALBUM, service, folder, main, main.localNavItem, null, 0, -1);

        menu.onMenuItemClick(menu.getMenu().findItem(R.id.menu_upload_origin));
        ConfirmDialog confirm = (ConfirmDialog) ShadowDialog.getLatestDialog();
        // "否" labels the noButton, the decline choice, which aborts the upload with a toast.
        assertEquals("否", confirm.noButton.getText().toString());
        confirm.noButton.performClick();
        assertEquals("您取消了登录，操作中止。", ShadowToast.getTextOfLatestToast());
        // No folder key means the folder was not registered for upload.
        assertNull(service.getFolderKey(folder));

        menu.onMenuItemClick(menu.getMenu().findItem(R.id.menu_upload_origin));
        confirm = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals("是", confirm.yesButton.getText().toString());
        confirm.yesButton.performClick();
        AuthDialog dialog = (AuthDialog) ShadowDialog.getLatestDialog();
        dialog.client.shouldOverrideUrlLoading(dialog.webView, authorize(dialog, "allow"));
        // Once sign-in completes, the pending upload goes on and the folder now has a key.
        assertEquals("", service.getFolderKey(folder));

        // Signed in now: the menu goes straight on, with neither question nor dialog.
        service.removeUploadFolder(folder);
        menu.onMenuItemClick(menu.getMenu().findItem(R.id.menu_upload_origin));
        // The latest dialog is unchanged, so the signed-in path opened neither a question nor a
        // sign-in dialog.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals("", service.getFolderKey(folder));
    }

    /** Does the browser's part: fetches the page the dialog loaded, answers it, returns the redirect. */
    static String authorize(AuthDialog dialog, String grant) throws IOException {
        // The URL last loaded into the dialog's WebView is the authorize page.
        String url = shadowOf(dialog.webView).getLastLoadedUrl();
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // A plain GET first confirms the page is served.
        assertEquals(200, page.getResponseCode());
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header, which holds the result
        // for the app, can be read.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        // Writing the form body turns the request into a POST; grant is "allow" or "deny".
        c.getOutputStream().write(("user=t-b&grant=" + grant).getBytes());
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /**
     * Unlike shownTexts in MainActivityTest, this walks into every child but adds only TextViews
     * that are shown. isShown covers ancestors, so texts under hidden groups are still left out.
     */
    static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        if (v.isShown() && v instanceof TextView) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Polls every 50 ms and idles the main looper between polls, so UI updates posted by
     * background work can land. It fails after 20 seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
