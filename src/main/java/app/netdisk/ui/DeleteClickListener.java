/*
 * Handles the delete button of the video browser. With nothing selected it only shows a toast.
 * Otherwise it opens a confirmation dialog whose positive button runs DeleteSelectedListener and
 * whose negative button does nothing, so deletion itself happens only through that dialog.
 */
package app.netdisk.ui;

import android.view.View;
import android.widget.Toast;

import com.selmezo.R;
import com.selmezo.ui.BrowseVideoActivity;

public class DeleteClickListener implements View.OnClickListener {

    public DeleteClickListener(BrowseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // A countSelected of zero or less ends here with a short toast asking the user to choose
        // videos, and no dialog is built.
        if (this.activity.countSelected() <= 0) {
            Toast.makeText(this.activity, "请选择要删除的视频", Toast.LENGTH_SHORT).show();
        } else {
            ConfirmDialog dialog = new ConfirmDialog(this.activity, R.style.MyDialog);
            dialog.titleValue = "提示";
            dialog.messageValue = "删除后就找不回来了，确定要删除吗？";
            // DeleteSelectedListener goes in the yesListener slot, and the no-op
            // CancelDeleteListener goes in noListener.
            DeleteSelectedListener deleteListener = new DeleteSelectedListener(this.activity);
            dialog.yesLabel = "确定";
            dialog.yesListener = deleteListener;
            CancelDeleteListener cancelListener = new CancelDeleteListener(this.activity);
            dialog.noLabel = "取消";
            dialog.noListener = cancelListener;
            dialog.show();
        }
    }

    public final BrowseVideoActivity activity;
}
