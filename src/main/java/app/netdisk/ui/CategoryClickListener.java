/*
 * Shows a short toast with the category title and its item count when the view is clicked; a title
 * X with five items shows "X(5项)".
 */
package app.netdisk.ui;

import android.view.View;
import android.widget.Toast;

import java.util.Vector;

public class CategoryClickListener implements View.OnClickListener {
	public final AlbumAdapter host;
	public final String title;
	public final Vector items;
	
	public CategoryClickListener(AlbumAdapter host, String name, Vector items)
	{
		this.host = host;
		this.title = name;
		this.items = items;
	}
	
	@Override
	public void onClick(View v) {

		Toast.makeText(host.activity, title + "("+items.size()+"项)", Toast.LENGTH_SHORT).show();
		
	}
	
}
