/*
 * Keeps at most one titled wait popup. show replaces any popup already open, and dismissWait
 * closes it and clears the reference.
 */
package app.netdisk.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selmezo.R;

public class WaitPopup {

    public void dismissWait() {
        if (this.waitPopup != null) {
            this.waitPopup.dismiss();
            // Clearing the field makes a second dismissWait call do nothing.
            this.waitPopup = null;
        }
    }

    public void show(View parent, String title) {
        if (this.waitPopup != null)
            this.waitPopup.dismiss();

        this.waitPopup = new PopupWindow();
        this.waitPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        this.waitPopup.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        // Because it is neither focusable nor outside-touchable, the popup takes no input focus
        // and does not close when touched outside. It stays until dismissWait or the next show.
        this.waitPopup.setFocusable(false);
        this.waitPopup.setOutsideTouchable(false);
        this.waitPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View contentView = inflater.inflate(R.layout.diag_wait, null);
        TextView waitTitle = (TextView)contentView.findViewById(R.id.textWaitTitle);

        waitTitle.setText(title);
        this.waitPopup.setContentView(contentView);
        // showAtLocation uses the parent's window token, so parent must already be attached to a
        // window. The popup is centred with no offset.
        this.waitPopup.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    // 等待信息类.
    public PopupWindow waitPopup = null; // 封装一个popup对象.
}
