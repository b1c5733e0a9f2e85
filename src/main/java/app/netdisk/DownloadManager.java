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
    public AuthSession store = null;
    public  ArrayList<DownloadListener> listeners= new ArrayList<DownloadListener>();
    public DownloadManager(AuthSession authSession){
        this.store = authSession;
    }
    public Downloader startDownload(FileInfo fi, String localPath, boolean decryptAfterDownload){
       if(!enabled){
           return null;
       }
        Downloader l = new Downloader(fi,localPath,decryptAfterDownload,0L,false);
        l.setListener(this);
        pendingQueue.add(l);
        downloaders.add(l);
        downloadsByPath.put(fi.path, l);
        try {
            NetDiskDatabase.instance.downloadTaskTable.insertTask(1,localPath,fi.path,decryptAfterDownload,fi);
        } catch (IOException e){
            e.printStackTrace();
        }
        return  l;
    }
    @Override
    public void onDownloadError(Downloader l, String method, String msg) {
        Log.d("Download",msg);
        l.setLastError(method+": "+msg);
        if(l.getFailTimes()>10){
            this.pendingQueue.remove(l);
            this.downloadsByPath.remove(l.fileInfo.path);
        }
        this.notifyListeners(l);

    }
    public void notifyListeners(Downloader l){
        for(DownloadListener listener:listeners){
            listener.onUpdated(l);
        }
    }
    @Override
    public void onDownloadProgress(Downloader l, double progress){
        NetDiskDatabase.instance.downloadTaskTable.updateTaskProgress(l.getRemoteFilePath(),l.isFinish(),l.isPause(),l.getTotalDownloadBytes());
        this.notifyListeners(l);

    }
    public interface DownloadListener {
        void onUpdated(Downloader l);
    }
}
