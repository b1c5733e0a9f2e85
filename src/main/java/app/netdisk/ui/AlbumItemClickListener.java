/*
 * Opens a FolderItemMenu for an album folder when its view is clicked, passing the adapter's sync
 * service and activity with the clicked path and position.
 */
package app.netdisk.ui;

import android.view.View;

import com.selmezo.core.ScanerType;

//点击 相册项
public class AlbumItemClickListener implements View.OnClickListener {
	public final AlbumAdapter owner;
	public final String path; 
	public final int position; 
	
	public AlbumItemClickListener(AlbumAdapter owner, String path, int position) {
		this.owner = owner;
		this.path = path;
		this.position = position;
	}

	@Override
	public void onClick(View v) {

		new FolderItemMenu(ScanerType.ALBUM,
				owner.syncService, path, owner.activity, v, 
				owner, position, -1
			).show();
	}
}
