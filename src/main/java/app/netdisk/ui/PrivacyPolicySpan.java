/*
 * A clickable text span that, when tapped, opens the page yinsi.html through
 * IndexActivity.showPrivacyDetail for the given activity.
 */
package app.netdisk.ui;

import android.text.style.ClickableSpan;
import android.view.View;

import com.selmezo.ui.IndexActivity;

public class PrivacyPolicySpan extends ClickableSpan {
    public final IndexActivity activity;
    public PrivacyPolicySpan(IndexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        IndexActivity.showPrivacyDetail(activity, "yinsi.html");
    }
}
