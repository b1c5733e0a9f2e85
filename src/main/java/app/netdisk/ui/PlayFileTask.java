/*
 * Runnable that starts streaming one file through the adapter held by its VideoUrlCallback owner,
 * by calling playStream.
 */
package app.netdisk.ui;

import com.selmezo.cymevio.FileInfo;

public class PlayFileTask implements Runnable
{
	public final VideoUrlCallback owner;
	public final FileInfo file;
	public PlayFileTask(VideoUrlCallback owner, FileInfo file){
		this.owner = owner;
		this.file = file;
	}
	
	@Override
	public void run() {
		this.owner.adapter.playStream(this.file);
	}

}
