/*
 * Toggles the selection of every item in the video browser and updates the button text and icon to
 * match.
 */
package app.netdisk.ui;

import android.view.View;

import com.selmezo.R;
import com.selmezo.ui.BrowseVideoActivity;

public class SelectAllClickListener implements View.OnClickListener {

    public SelectAllClickListener(BrowseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // With 3 of 5 items selected, 3 < 5 selects all, and the button then offers "取消全选". With 5
        // of 5, or with an empty list where 0 < 0 is false, everything is deselected.
        if (this.activity.countSelected() < this.activity.fileItems.size()) {
            this.activity.setAllSelected(true);
            this.activity.selectText.setText("取消全选");
            this.activity.selectButton.setImageDrawable(
                    this.activity.getResources().getDrawable(R.drawable.ic_btn_sel_true_72));
        } else {
            this.activity.setAllSelected(false);
            this.activity.selectText.setText("全选");
            this.activity.selectButton.setImageDrawable(
                    this.activity.getResources().getDrawable(R.drawable.ic_btn_sel_false_72));
        }
    }

    public final BrowseVideoActivity activity;
}
