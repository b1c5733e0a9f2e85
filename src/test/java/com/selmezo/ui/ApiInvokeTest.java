package com.selmezo.ui;

import android.app.Application;

import com.selmezo.StandIns;

import app.net.api.AuthSession;
import app.net.api.UploadHandler;
import app.net.api.UploadTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.selmezo.ui.SignInTest.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 18: the API test screen lists a folder with listall, shows the user, downloads a file by
 * path and uploads one in three steps (every block of a larger one), against the stand-in server. (Its sign-out is in SignInTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class ApiInvokeTest {

    @Test
    public void listsShowsUserDownloadsAndUploads() throws Exception {
        Application app = StandIns.install();
        StandIns.signIn(app);
        File grade = new File(StandIns.drive, "一年级"), unit = new File(grade, "第一单元");
        unit.mkdirs();
        Files.write(new File(grade, "一天一过关拼音练习（全部）.doc").toPath(), "拼音练习".getBytes(UTF_8));
        Files.write(new File(unit, "b.txt").toPath(), "b".getBytes(UTF_8));
        ApiInvokeActivity api = Robolectric.buildActivity(ApiInvokeActivity.class).setup().get();

        api.apiButton.performClick();
        // Waits for the JSON's list key; the listing must hold both the nested and the top-level
        // path, each followed by a comma.
        waitFor(() -> api.asyncTextView.getText().toString().contains("\"list\""));
        String listing = api.asyncTextView.getText().toString();
        assertTrue(listing, listing.contains("/一年级/第一单元/b.txt,") && listing.contains("/一年级/一天一过关拼音练习（全部）.doc,"));

        api.asyncButton.performClick();
        waitFor(() -> api.asyncTextView.getText().toString().contains("\"baidu_name\":\"tester\""));

        api.downloadButton.performClick();
        // The download fetches the document by path into download_text.txt in the app dir, and
        // response:200 marks that it finished.
        waitFor(() -> api.asyncTextView.getText().toString().equals("response:200"));
        File saved = new File(ApiInvokeActivity.getAppDir(app, null), "download_text.txt");
        assertEquals("拼音练习", new String(Files.readAllBytes(saved.toPath()), UTF_8));

        // The upload button has no field on the activity, so it is found by id; it stores test.txt
        // holding 1234567890 under apps/加密百度网盘 on the drive.
        api.findViewById(com.selmezo.R.id.buttonUPLOAD).performClick();
        waitFor(() -> api.asyncTextView.getText().toString().equals("上传文件成功，文件名：/apps/加密百度网盘/test.txt"));
        assertEquals("1234567890", new String(Files.readAllBytes(new File(StandIns.drive, "apps/加密百度网盘/test.txt").toPath()), UTF_8));

        // a file of two blocks (4 MB and 1 MB) sends both
        byte[] big = new byte[5 << 20];
        // 5 << 20 is 5,242,880 bytes; the fixed seed 3 makes the random content the same on every
        // run, and random bytes make any block out of place fail the comparison.
        new Random(3).nextBytes(big);
        File local = new File(app.getCacheDir(), "big.bin");
        Files.write(local.toPath(), big);
        // run() is called on this thread, so the upload has finished when it returns; the
        // completion callback does nothing.
        new UploadTask(new UploadHandler(AuthSession.instance), () -> { }, "/apps/big.bin", local.getPath()).run();
        assertArrayEquals(big, Files.readAllBytes(new File(StandIns.drive, "apps/big.bin").toPath()));
    }
}
