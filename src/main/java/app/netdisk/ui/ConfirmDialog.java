/*
 * A confirmation dialog built from the dialog layout. It shows either a title and message or a
 * caller-supplied view, plus yes and no buttons. Constructor arguments and the public label fields
 * are copied into the views only in onCreate, so labels must be set before the dialog is first
 * shown. Button clicks go through YesButtonClickListener and NoButtonClickListener, which read
 * this dialog's listener fields.
 */
package app.netdisk.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmezo.R;

public class ConfirmDialog extends Dialog {
    public interface DialogClickListener {
        void onClick(DialogInterface dialog, int which);
    }
    public interface DialogBooleanClickListener {
        boolean onClick(DialogInterface dialog, int which);
    }
    public Button yesButton, noButton;
    public DialogClickListener noListener;
    public DialogBooleanClickListener yesListener;
    public String yesLabel, noLabel;
    public TextView titleText, messageText;
    public String titleValue, messageValue = null;
    public View customView = null;

    /**
     * Title-and-message mode. Either value may be null to keep the layout's own text.
     */
    public ConfirmDialog(Context context, String title, String msg, int theme) {
        super(context, theme);
        titleValue = title;
        messageValue = msg;
    }

    /**
     * Custom-view mode. The view takes the place of the message text when onCreate runs.
     */
    public ConfirmDialog(Context context, View view, int theme) {
        super(context, theme);
        customView = view;
    }

    public ConfirmDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);
        // Touches outside the window do not close the dialog.
        setCanceledOnTouchOutside(false);
        yesButton = (Button) findViewById(R.id.yes);
        noButton = (Button) findViewById(R.id.no);
        titleText = (TextView) findViewById(R.id.title);
        messageText = (TextView) findViewById(R.id.message);

        if (customView != null) {
            LinearLayout layout = (LinearLayout)findViewById(R.id.diag_view);
            layout.addView(customView);
            // With a custom view, the message text is hidden. The window is then widened to full
            // width and centred, with its height fitted to the content.
            messageText.setVisibility(View.GONE);

            Window window = this.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        // Null fields leave the text defined in the layout.
        if(titleValue != null) {
            titleText.setText(titleValue);
        }
        if(messageValue != null) {
            messageText.setText(messageValue);
        }
        if(yesLabel != null) {
            yesButton.setText(yesLabel);
        }
        if(noLabel != null) {
            noButton.setText(noLabel);
        }
        // Listeners are read at click time, so noListener may still be changed after the dialog
        // is shown.
        yesButton.setOnClickListener(new YesButtonClickListener(this));
        noButton.setOnClickListener(new NoButtonClickListener(this));
    }
}
