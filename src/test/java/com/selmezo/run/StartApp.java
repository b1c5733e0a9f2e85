package com.selmezo.run;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.netdisk.ScanerRegistry;

import com.selmezo.R;
import com.selmezo.StandIns;
import com.selmezo.core.ScanerType;
import com.selmezo.ui.IndexActivity;
import com.selmezo.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import mediastore.stub.MediaStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a new user would, with the stand-ins of stubs/ in place
 * (StandIns): the launcher IndexActivity shows the consent dialog, "agree" opens MainActivity.
 * Prints each screen's visible view tree and writes target/screenshots/consent.png and start.png.
 * Not matched by Surefire's default includes; run it with {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIns.install();
        File camera = new File(StandIns.storage, "DCIM/Camera");
        // FileOutputStream does not create parent directories, so the folder is made first.
        camera.mkdirs();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            // Each picture is a 320x240 bitmap filled with one color and saved as JPEG at quality
            // 90, named IMG_0.jpg to IMG_2.jpg.
            Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            picture.eraseColor(colors[i]);
            try (FileOutputStream out = new FileOutputStream(new File(camera, "IMG_" + i + ".jpg"))) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // Registers the files under the storage root with the MediaStore stub so MediaStore
        // queries can return them.
        MediaStoreStub.addFiles(RuntimeEnvironment.getApplication(), StandIns.storage);
        StandIns.startService();

        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Dialog consent = ShadowDialog.getLatestDialog();
        System.out.println("Started " + index.getClass().getName() + ", consent dialog:");
        show(consent.getWindow().getDecorView(), "consent.png");

        // The consent dialog's ok button starts the next activity; that intent is used to build
        // MainActivity.
        consent.findViewById(R.id.but_ok).performClick();
        Intent next = shadowOf(index).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // the sync service scans the storage on its own thread
        for (int i = 0; i < 200 && !ScanerRegistry.instance.getScaner(ScanerType.SND).scanned; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        System.out.println("Agreed; " + main.getClass().getName() + " (" + main.getTitle() + "):");
        show(main.getWindow().getDecorView(), "start.png");
    }

    /**
     * Prints the tree, then draws the root into a bitmap of its current size; the root must
     * already be laid out, since a zero width or height makes createBitmap throw.
     */
    private static void show(View root, String name) throws Exception {
        dump(root, "  ");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its parent folder is created if
        // missing.
        File out = new File("target/screenshots/" + name);
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    /**
     * Walks depth first and skips any view that is not VISIBLE, together with its whole subtree.
     * Each line shows the class's simple name, the resource entry name when the view has an id,
     * and the quoted text for a TextView. Children are indented two more spaces.
     */
    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
