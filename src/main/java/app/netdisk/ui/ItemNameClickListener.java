/*
 * Shows an item's full name in a long toast when the name view is tapped, using the adapter's
 * activity as context.
 */
package app.netdisk.ui;

import android.view.View;
import android.widget.Toast;

 public class ItemNameClickListener implements View.OnClickListener {
		public final NetDiskFileListAdapter adapter;
		public final String itemName;
		public ItemNameClickListener(NetDiskFileListAdapter adapter, String itemName) {
			this.adapter = adapter;
			this.itemName = itemName;
		}
		
		@Override
		public void onClick(View v) {
			Toast.makeText(adapter.activity, itemName, Toast.LENGTH_LONG).show();
		}	
	}
