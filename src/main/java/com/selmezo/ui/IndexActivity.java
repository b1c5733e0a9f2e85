/*
 * Entry screen. On the first run, as recorded by the is_first_time flag in the run_time_data
 * preferences, it shows a dialog that cannot be cancelled. The dialog text has clickable privacy
 * policy and user agreement spans; its OK button goes to FirstRunEnterListener and its other
 * button to CloseActivityListener. On later runs it starts MainActivity and finishes at once. The
 * preferences editor is created here and kept in the public editor field. showPrivacyDetail reads
 * an asset file through readStreamToString, renders it as HTML and shows it in a dialog sized to
 * the display.
 */
package com.selmezo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.netdisk.ui.CloseActivityListener;
import app.netdisk.ui.FirstRunEnterListener;
import app.netdisk.ui.PrivacyPolicySpan;
import app.netdisk.ui.UserAgreementSpan;

import com.selmezo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class IndexActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.index_activity);
        SharedPreferences setting = getSharedPreferences("run_time_data", Context.MODE_PRIVATE);

        //是否首次运行
        Boolean isFirstRun = setting.getBoolean("is_first_time", true);
        editor = setting.edit();
        // A missing is_first_time key reads as true, so a fresh install shows the dialog.
        if (isFirstRun) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_show, null);
            builder.setView(view);

            final TextView btnOk = view.findViewById(R.id.but_ok);
            final TextView btnCancel = view.findViewById(R.id.but_return);

            TextView detail = view.findViewById(R.id.tv_content);
            String text = getString(R.string.privacy_text);
            SpannableStringBuilder spannableText = new SpannableStringBuilder(text);
            String privacyLink = getString(R.string.privacy_yinsi_link);
            PrivacyPolicySpan privacySpan = new PrivacyPolicySpan(this);
            // Each link phrase is looked up in the full text, and only its first occurrence gets a
            // span, only if found. For example, a phrase starting at index 10 with length 6 covers
            // characters 10 through 15.
            int privacyStart = text.indexOf(privacyLink);
            if (privacyStart >= 0) {
                spannableText.setSpan(privacySpan, privacyStart, privacyStart + privacyLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            String userLink = getString(R.string.privacy_user_link);
            int userStart = text.indexOf(userLink);
            UserAgreementSpan userAgreementSpan = new UserAgreementSpan(this);
            if (userStart >= 0) {
                spannableText.setSpan(userAgreementSpan, userStart, userStart + userLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            detail.setText(spannableText);
            // LinkMovementMethod is what makes the clickable spans respond to taps.
            detail.setMovementMethod(LinkMovementMethod.getInstance());

            // The dialog cannot be cancelled, so back or an outside tap does not dismiss it and
            // the user must use one of its buttons.
            builder.setCancelable(false);
            builder.create();
            builder.create().show();

            // The listeners receive this activity, not the dialog.
            FirstRunEnterListener okListener = new FirstRunEnterListener(this);
            btnOk.setOnClickListener(okListener);

            CloseActivityListener cancelListener = new CloseActivityListener(this);
            btnCancel.setOnClickListener(cancelListener);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    public SharedPreferences.Editor editor;

    /**
     * Decodes the stream as UTF-8 line by line, appending a newline after each line, so non-empty
     * input ends with a newline and empty input yields an empty string. An IOException part way
     * returns the text read so far. The stream is not closed here; the caller owns it.
     */
    public static String readStreamToString(InputStream stream) {
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(stream, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        BufferedReader bufferedReader = new BufferedReader(reader);
        StringBuffer buffer = new StringBuffer("");
        String line = null;

        try {
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line);
                buffer.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buffer.toString();
    }

    public static void showPrivacyDetail(Activity activity, String filepath) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy_show_detail, null);
        TextView detail = dialogView.findViewById(R.id.tv_content);

        String text = "";
        // try-with-resources closes the asset stream. A missing asset leaves text empty, so the
        // dialog opens blank.
        try (InputStream stream = activity.getAssets().open(filepath)) {
            text = IndexActivity.readStreamToString(stream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Spanned html = null;

        // API 24 and later use the form with a flags argument; older versions use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            html = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            html = Html.fromHtml(text);
        }

        detail.setText(html);
        detail.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);

        Dialog dialog = builder.create();
        dialog.show();


        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The attributes are changed after show and set the dialog to the display's reported width
        // and height, with a white window background.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = dm.widthPixels;
        lp.height = dm.heightPixels;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
    }
}
