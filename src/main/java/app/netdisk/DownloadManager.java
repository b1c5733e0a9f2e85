/*
 * Tracks downloads for one AuthSession. startDownload creates a Downloader, queues it, indexes it
 * by remote path and persists a task row. The manager then acts as each Downloader's listener: it
 * records progress in the shared NetDiskDatabase and forwards every error or progress event to its
 * registered DownloadListeners. No download is accepted until enabled is set to true.
 */
package app.netdisk;

import android.util.Log;

import app.net.api.AuthSession;

import com.selmezo.cymevio.Downloader;
import com.selmezo.cymevio.FileInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class DownloadManager implements Downloader.DownloadListener {
    public LinkedBlockingQueue<Downloader> pendingQueue = new LinkedBlockingQueue<Downloader>();
    public ArrayList<Downloader> downloaders = new ArrayList<Downloader>();
    public ArrayList<Downloader> finishedDownloaders = new ArrayList<Downloader>();
    public Map<String, Downloader> downloadsByPath = new HashMap<String, Downloader>();
    public boolean enabled = false;
    public AuthSession authSession = null;
    public  ArrayList<DownloadListener> listeners= new ArrayList<DownloadListener>();
    public DownloadManager(AuthSession authSession){
        this.authSession = authSession;
    }
    /**
     * Returns null while disabled. A second download of the same remote path replaces the earlier
     * map entry, and the task row, whose primary key is that path, is not inserted again.
     */
    public Downloader startDownload(FileInfo fi, String localPath, boolean decryptAfterDownload){
       if(!enabled){
           return null;
       }
        Downloader downloader = new Downloader(fi,localPath,decryptAfterDownload,0L,false);
        downloader.setListener(this);
        pendingQueue.add(downloader);
        downloaders.add(downloader);
        downloadsByPath.put(fi.path, downloader);
        try {
            // netDiskType is fixed at 1. An IOException from serializing the FileInfo is only
            // logged, and the downloader is still returned and queued.
            NetDiskDatabase.instance.downloadTaskTable.insertTask(1,localPath,fi.path,decryptAfterDownload,fi);
        } catch (IOException e){
            e.printStackTrace();
        }
        return  downloader;
    }
    @Override
    public void onDownloadError(Downloader downloader, String method, String msg) {
        Log.d("Download",msg);
        downloader.setLastError(method+": "+msg);
        // From the eleventh failure on, the downloader leaves the pending queue and the path map
        // but stays in downloaders.
        if(downloader.getFailTimes()>10){
            this.pendingQueue.remove(downloader);
            this.downloadsByPath.remove(downloader.fileInfo.path);
        }
        this.notifyListeners(downloader);

    }
    public void notifyListeners(Downloader downloader){
        for(DownloadListener listener:listeners){
            listener.onUpdated(downloader);
        }
    }
    @Override
    public void onDownloadProgress(Downloader downloader, double progress){
        // Progress is saved under the remote path before listeners are told, so a listener that
        // reads the table sees the new values.
        NetDiskDatabase.instance.downloadTaskTable.updateTaskProgress(downloader.getRemoteFilePath(),downloader.isFinish(),downloader.isPause(),downloader.getTotalDownloadBytes());
        this.notifyListeners(downloader);

    }
    public interface DownloadListener {
        void onUpdated(Downloader downloader);
    }
}
