package app.netdisk.ui;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Popup menu inflated from a menu resource that handles its own item clicks. Subclasses set the
 * items' state in updateMenuState, which show() runs first.
 */
public abstract class BaseItemMenu extends PopupMenu implements PopupMenu.OnMenuItemClickListener {

    public BaseItemMenu(Context context, View anchor, int menuRes) {
        super(context, anchor);
        inflate(menuRes);
        setOnMenuItemClickListener(this);
    }

    public void updateMenuState() {
    }

    @Override
    public void show() {
        updateMenuState();
        super.show();
    }
}
