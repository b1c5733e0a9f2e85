/*
 * Copies a checkbox's state into the FileItem at a fixed position of an AlbumFileListAdapter and
 * tells that adapter's activity to update its select-all view. A null item at that position is
 * ignored.
 */
package app.netdisk.ui;

import android.widget.CompoundButton;

import com.selmezo.util.FileItem;

public class FileCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int position;
    public final AlbumFileListAdapter adapter;

    public FileCheckChangeListener(AlbumFileListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FileItem item = adapter.files.get(position);
        if(item != null) {
            item.checked = isChecked;
            adapter.files.set(position, item);
            adapter.activity.updateSelectAllView(isChecked);
        }
    }
}
