/*
 * Shared state and logic for the media scanners. Subclasses query MediaStore in scanAll or
 * scanFile and feed each row to addItem. addItem picks a folder key from the file's directory,
 * records that directory under the key, and inserts the item into the key's list in descending
 * size order. Progress, finish and remove listeners are kept in plain lists and called
 * synchronously. ScanTask runs a full scan, marks the scanner as scanned and notifies finish
 * listeners, in that order. removeItem and getFolderDirs let other code find and delete items by
 * folder key.
 */
package app.media;

import android.content.Context;
import android.util.Log;

import com.selmezo.util.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import app.netdisk.ProgressCallback;
import app.netdisk.TaskCallback;
import app.netdisk.RemoveListener;

public abstract class ScannerBase {
    public Context context;
    // key = folder name, value = items in that folder
    public Map<String, Vector<FileItem>> itemsByFolder = new ConcurrentHashMap<String, Vector<FileItem>>();
    /**
     * Maps each folder key to the absolute directories whose items went into it. This lets a
     * grouped key such as a QQ bucket cover many real directories; DeleteClickListener searches it
     * to find a file's key.
     */
    public HashMap<String, Set<String>> folderDirs = new HashMap<String, Set<String>>();
    /**
     * Set to true only by ScanTask after scanAll returns, not by scanFile.
     */
    public boolean scanned = false;
    /**
     * These three listener lists are plain ArrayLists, iterated without locking on whichever
     * thread scans.
     */
    public List<ProgressCallback> scanListeners = new ArrayList<ProgressCallback>();
    public List<TaskCallback> finishListeners = new ArrayList<TaskCallback>();
    public List<RemoveListener> removeListeners = new ArrayList<RemoveListener>();

    public ScannerBase(Context context){
        this.context = context;
    }

    /**
     * With checkDup on, an item already in the list by equals is not added and no progress is
     * reported. A missing file is only logged, and its item is still added.
     */
    public void addItem(FileItem item, boolean checkDup){
        File file = new File(item.path);
        if(!file.exists()){
            Log.d("file not exists", item.path);
        }
        File folder = file.getParentFile();
        String dir = folder.getAbsolutePath();

        file = new File(item.path);
        if(!file.exists()){
            Log.d("file not exists", item.path);
        }
        folder = file.getParentFile();
        String folderPath = null;
        if (folder != null) {
            folderPath = folder.getAbsolutePath();
        }
        // WeChat and QQ folders are grouped by item type, other folders keep their path
        String folderName = folderPath;
        // indexOf > 0 requires the marker after the first character, which holds for absolute
        // paths starting with "/". Example:
        // /storage/emulated/0/Android/data/com.tencent.mobileqq/x goes to "QQ/" plus the item's
        // type name.
        if(folderPath != null && !folderPath.isEmpty()){
            if (folderPath.indexOf("com.tencent.mm/MicroMsg") > 0) {
                folderName = "微信/" + item.getTypeName();
            }
            else if(folderPath.indexOf("Pictures/WeiXin") > 0) {
                folderName = "微信/" + item.getTypeName();
            }
            else if(folderPath.indexOf("Download/WeiXin") > 0) {
                folderName = "微信/" + item.getTypeName();
            }
            else if (folderPath.indexOf("com.tencent.mobileqq") > 0) {
                folderName = "QQ/" + item.getTypeName();
            }
        }
        else{
            // A null or empty parent path puts the item under the fixed key "其他".
            folderName = "其他";
        }

        // The directory is recorded even if the item turns out to be a duplicate below.
        Set<String> dirs = folderDirs.get(folderName);
        if(dirs == null){
            dirs = new HashSet<String>();
            dirs.add(dir);
            folderDirs.put(folderName, dirs);
        }
        else{
            dirs.add(dir);
        }

        Vector<FileItem> items = itemsByFolder.get(folderName);
        // previousSize is the list length before this insert; it is sent as the first number of
        // the progress callback.
        int previousSize = 0;
        if (items == null) {
            previousSize = 0;
            items = new Vector<FileItem>();
            itemsByFolder.put(folderName, items);
        } else {
            previousSize = items.size();
        }

        boolean success = false;
        synchronized (items) {
            if (checkDup) {
                if (!items.contains(item)) {
                    insertSorted(items, item);
                    success = true;
                }
            } else {
                insertSorted(items, item);
                success = true;
            }
        }
        //notify the add progress
        if (success) {
            for (ProgressCallback listener : scanListeners) {
                // Each added item reports a count of 1, so listeners get one call per item during
                // a scan.
                listener.onProgress(folderName, previousSize, 1);
            }
        }
    }

    // keeps the items in descending order
    public final void insertSorted(Vector<FileItem> items, FileItem item){
        // Walks from the end past every smaller item and inserts after the first item whose size
        // is greater or equal. With sizes [9,5,2], inserting 5 stops at index 1 and gives
        // [9,5,5,2], so equal sizes keep their arrival order. Inserting 10 passes all items and
        // goes to index 0.
        int i = items.size()-1;
        while(i >= 0){
            FileItem cur = items.get(i);
            if(cur.size < item.size){
                --i;
                continue;
            }
            else{
                items.add(i+1, item);
                return;
            }
        }

        items.add(0, item);
    }

    /**
     * Removes the first item in the folder whose name matches ignoring case, and returns false if
     * the folder key or the name is unknown. Listeners get the item's former index before its file
     * is deleted, all while the list lock is held.
     */
    public boolean removeItem(Context context, String folderName, String fileName) {
        Vector<FileItem> items = itemsByFolder.get(folderName);
        if (items == null) {
            return false;
        }
        synchronized (items) {
            Iterator<FileItem> iter = items.iterator();
            int index = 0;
            while(iter.hasNext()) {
                FileItem item = iter.next();
                if (item.name.equalsIgnoreCase(fileName)) {
                    iter.remove();
                    notifyItemRemoved(folderName, index, item);
                    item.deleteFile(context);
                    return true;
                }
                index++;
            }
        }
        return false;
    }

    /**
     * Returns null for a folder key never seen by addItem.
     */
    public Set<String> getFolderDirs(String folderName) {
        return folderDirs.get(folderName);
    }

    public final void notifyItemRemoved(String folderName, int position, FileItem item) {
        for (RemoveListener listener : removeListeners) {
            listener.onItemRemoved(this, folderName, position, item);
        }
    }

    public abstract boolean scanFile(String filePath);

    public abstract void scanAll();

    /**
     * Runs a full scan, for example on a worker thread. scanned becomes true before the finish
     * listeners run, so they see the completed state.
     */
    public class ScanTask implements Runnable {
        @Override
        public void run(){
            scanAll();
            scanned = true;
            notifyScanFinished();
        }
    }

    /**
     * Also called by the subclasses' scanFile after a single-file add, so finish listeners fire
     * for single-file adds as well as for full scans.
     */
    public void notifyScanFinished() {
        for (TaskCallback callback : finishListeners) {
            callback.onTaskDone(this);
        }
    }
}
