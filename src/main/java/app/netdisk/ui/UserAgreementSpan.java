/*
 * A clickable text span that, when tapped, opens the page yonghu_xieyi.html through
 * IndexActivity.showPrivacyDetail for the given activity.
 */
package app.netdisk.ui;

import android.text.style.ClickableSpan;
import android.view.View;

import com.selmezo.ui.IndexActivity;

public class UserAgreementSpan extends ClickableSpan {
    public final IndexActivity activity;
    public UserAgreementSpan(IndexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        IndexActivity.showPrivacyDetail(activity, "yonghu_xieyi.html");
    }
}
