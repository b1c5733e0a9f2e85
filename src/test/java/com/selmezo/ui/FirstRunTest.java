/*
 * Follows the first-run consent flow of IndexActivity through three launches sharing one installed
 * app and its run_time_data preferences. The first launch declines, which finishes the activity
 * without starting anything. The second taps both links inside the consent text with tap, which
 * sends a touch down and up at the link's position, and checks each opened detail with
 * assertDetail before agreeing. The third, after ShadowDialog.reset, expects no dialog and a
 * direct start of MainActivity.
 */
package com.selmezo.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.TextView;

import com.selmezo.R;
import com.selmezo.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the consent dialog of the first run, its two links, decline, agree, and the later runs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FirstRunTest {

    @Test
    public void consentOnFirstRunOnly() throws Exception {
        Context app = StandIns.install();

        // Decline closes the app and the next start asks again.
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        // Declining leaves is_first_time unset, so the next launch asks again.
        consent.findViewById(R.id.but_return).performClick();
        assertTrue(index.isFinishing());
        assertNull(shadowOf(index).getNextStartedActivity());

        index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        TextView content = consent.findViewById(R.id.tv_content);
        // Each link opens a detail dialog that assertDetail dismisses, so the next tap's
        // getLatestDialog returns the new one.
        assertDetail(tap(content, "《隐私政策》"), index, "隐私政策");
        assertDetail(tap(content, "《用户协议》"), index, "用户协议");

        consent.findViewById(R.id.but_ok).performClick();
        // Reading with a default of true proves agreeing stored false rather than leaving the key
        // unset.
        assertFalse(app.getSharedPreferences("run_time_data", 0).getBoolean("is_first_time", true));
        Intent next = shadowOf(index).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(index.isFinishing());

        // A later start goes straight to the main screen.
        ShadowDialog.reset();
        index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
        assertTrue(index.isFinishing());
    }

    /** Taps the middle of the link text as a finger would and returns the dialog it opened. */
    private static Dialog tap(TextView view, String link) {
        // Offset of the link's middle character: 《隐私政策》 has 6 chars, so 6 / 2 = 3 is added to the
        // index where the link starts.
        int offset = view.getText().toString().indexOf(link) + link.length() / 2;
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        // Layout coordinates are relative to the text area, so the total paddings are added; y is
        // the vertical middle of the link's line.
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point form one tap on the link.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idles so the dialog opened by the tap is showing before it is fetched.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static void assertDetail(Dialog detail, IndexActivity activity, String title) {
        String text = ((TextView) detail.findViewById(R.id.tv_content)).getText().toString();
        assertTrue(text, text.startsWith(title + "\n"));
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The detail window must fill the whole display, checked against the DisplayMetrics width
        // and height in pixels.
        assertEquals(dm.widthPixels, detail.getWindow().getAttributes().width);
        assertEquals(dm.heightPixels, detail.getWindow().getAttributes().height);
        detail.dismiss();
    }
}
