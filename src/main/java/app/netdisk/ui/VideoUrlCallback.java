package app.netdisk.ui;

import app.cymevio.listing.NetDiskAction;

/**
 * Gives PlayFileTask and VideoUrlErrorTask access to the adapter that started the request.
 */
public class VideoUrlCallback implements NetDiskAction.ActionCallback {
	public final FileListAdapter2 adapter;
	public VideoUrlCallback(FileListAdapter2 adapter) {
		this.adapter = adapter;
	}
}
