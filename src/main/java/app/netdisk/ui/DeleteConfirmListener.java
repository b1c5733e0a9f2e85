/*
 * Deletes a folder's contents after the user confirms, using the scanner registered for the menu's
 * scanner type. It deletes each file item listed under the folder path, then each sub-directory
 * recorded for that path. It then removes both map entries and tells every remove listener. If no
 * scanner is registered for the type, nothing is deleted; onClick returns true in both cases.
 */
package app.netdisk.ui;

import android.app.Activity;
import android.content.DialogInterface;

import app.media.FileUtils;
import app.media.ScannerBase;
import app.netdisk.ScanerRegistry;
import app.netdisk.RemoveListener;

import com.selmezo.core.ScanerType;
import com.selmezo.util.FileItem;

import java.io.File;
import java.util.Set;
import java.util.Vector;

public class DeleteConfirmListener implements ConfirmDialog.DialogBooleanClickListener{
		public final FolderItemMenu target;
		public DeleteConfirmListener(FolderItemMenu folderItemMenu) {
			this.target = folderItemMenu;
		}

		@Override
		public boolean onClick(DialogInterface dialog, int which) {
			ScanerRegistry registry = ScanerRegistry.instance;
	    	Activity activity = target.activity;
	    	ScanerType type = target.scanerType;
	    	String path  = target.folderPath;
	    	ScannerBase base = registry.scanners.get(type);
	    	if (base != null) {
	    		Vector<FileItem> files = base.itemsByFolder.get(path);
	    		if (files != null) {
	    			// Holding the Vector's own lock blocks its synchronized mutators while the
	    			// loop runs, so another thread cannot change the list mid-iteration.
	    			synchronized(files){
		    			for (FileItem fi: files){
		    				fi.deleteFile(activity);
		    			}
	    			}
	    		}
	    		Set<String> dirs = base.folderDirs.get(path);
	    		if (dirs != null) {
	    			synchronized(dirs){
		    			for (String sub: dirs){
		    				FileUtils.deleteFile(activity, new File(sub));
		    			}
	    			}
	    		}
	    		// The entries are dropped only after deleting, so listeners called below already
	    		// see the folder gone from both maps.
	    		base.itemsByFolder.remove(path);
	    		base.folderDirs.remove(path);
	    		for (RemoveListener listener: base.removeListeners) {
	    			listener.onFolderRemoved(base, path);
	    		}
	    	}
			return true;	
		}	
	}
