/*
 * Holds the adapter that PlayFileTask and VideoUrlErrorTask reach through their owner field.
 */
package app.netdisk.ui;

import app.cymevio.listing.NetDiskAction;

public class VideoUrlCallback implements NetDiskAction.ActionCallback {
	public final NetDiskFileListAdapter adapter;
	public VideoUrlCallback(NetDiskFileListAdapter adapter) {
		this.adapter = adapter;
	}
}
