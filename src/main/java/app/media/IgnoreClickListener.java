/*
 * Dialog button listener that does nothing: the constructor ignores its activity and onClick has
 * an empty body.
 */
package app.media;

import android.content.DialogInterface;

import com.selmezo.util.PlayVideoActivity;

public class IgnoreClickListener implements DialogInterface.OnClickListener {
    public IgnoreClickListener(PlayVideoActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
