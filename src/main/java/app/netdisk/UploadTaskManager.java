package app.netdisk;

import android.content.Context;
import android.util.Log;

import androidx.preference.PreferenceManager;

import app.net.api.AuthSession;
import app.cymevio.listing.UploadTaskImpl;
import com.selmezo.core.NetworkState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class UploadTaskManager
implements UploadTask.UploadTaskListener, NetworkState.Listener
{
    public AuthSession uploadCallback;
    public Context context;
    public ArrayList<UploadTask> activeTasks = new ArrayList();
    public ArrayList<UploadTask> stoppedTasks;
    public UploadTask currentTask = null;
    public LinkedBlockingQueue<UploadTask> taskQueue = new LinkedBlockingQueue();
    public boolean running = false;
    public ArrayList<UploadObserver> observers = new ArrayList();

    public UploadTaskManager(AuthSession paramAuthSession)
    {
        this.uploadCallback = null;
        new ArrayList();
        this.stoppedTasks = new ArrayList();
        this.uploadCallback = paramAuthSession;
    }

    // 无网络时不上传；WiFi下总是上传；否则取决于"network_upload"设置
    public final boolean canUpload()
    {
        if (NetworkState.instance.state == NetworkState.Type.NONE)
            return false;
        boolean bool = NetworkState.instance.state == NetworkState.Type.WIFI;
        if (bool)
            return true;
        String str = PreferenceManager.getDefaultSharedPreferences(this.context).getString("network_upload", "wifi");
        if (str.equalsIgnoreCase("all"))
            return true;
        return false;
    }

    public void notifyObservers(UploadTask paramUploadTask)
    {
        Iterator<UploadObserver> localIterator = this.observers.iterator();
        while (true)
        {
            if (!localIterator.hasNext())
                return;
            ((UploadObserver)localIterator.next()).onTaskChanged(paramUploadTask);
        }
    }

    public void onCompleted(UploadTask paramUploadTask)
    {
        this.currentTask = null;
        saveUploadState(paramUploadTask);
        notifyObservers(paramUploadTask);
    }

    public void onError(UploadTask paramUploadTask, String paramString1, String paramString2)
    {
        Log.d("UploadBlockAll", paramString2);
        notifyObservers(paramUploadTask);
        try
        {
            Thread.sleep(1000L);
            return;
        }
        catch (InterruptedException localInterruptedException)
        {
            localInterruptedException.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    public void onPauseChanged(UploadTask paramUploadTask, boolean paramBoolean)
    {
        if (((UploadTaskImpl)paramUploadTask).isCancelled())
            return;
        saveUploadState(paramUploadTask);
        if (paramBoolean)
        {
            if (paramUploadTask == this.currentTask)
                this.currentTask = null;
            else
                this.taskQueue.remove(paramUploadTask);
            this.activeTasks.remove(paramUploadTask);
            this.stoppedTasks.add(paramUploadTask);
        }
        else
        {
            this.stoppedTasks.remove(paramUploadTask);
            this.activeTasks.add(paramUploadTask);
            this.taskQueue.add(paramUploadTask);
        }
        notifyObservers(paramUploadTask);
    }

    public void onProgress(UploadTask paramUploadTask, double paramDouble)
    {
        notifyObservers(paramUploadTask);
    }

    public void onRemoved(UploadTask paramUploadTask)
    {
        if (paramUploadTask == this.currentTask)
            this.currentTask = null;
        if (((UploadTaskImpl)paramUploadTask).finished)
        {
            this.stoppedTasks.remove(paramUploadTask);
        }
        else
        {
            this.activeTasks.remove(paramUploadTask);
            this.taskQueue.remove(paramUploadTask);
        }
        notifyObservers(paramUploadTask);
    }

    public void onStateChanged(NetworkState.Type paramType)
    {
        UploadTask localUploadTask = this.currentTask;
        if (localUploadTask == null)
            return;
        localUploadTask.setNetworkAllowed(canUpload());
    }

    public void onStopped(UploadTask paramUploadTask)
    {
        this.currentTask = null;
        saveUploadState(paramUploadTask);
        notifyObservers(paramUploadTask);
    }

    public void onTaskStateChanged(UploadTask paramUploadTask)
    {
        updateUploadState(paramUploadTask);
    }

    public void onUpdated(UploadTask paramUploadTask)
    {
        saveUploadState(paramUploadTask);
    }

    public void saveUploadState(UploadTask paramUploadTask)
    {
        if (NetDiskDatabase.instance.uploadStateTable.getUploadState(paramUploadTask.getLocalPath()) == null)
            return;
        if ((paramUploadTask.isCancelled()) || (paramUploadTask.isFailed()))
        {
            NetDiskDatabase.instance.uploadStateTable.markFinished(paramUploadTask.getLocalPath(), true);
            return;
        }
        NetDiskDatabase.UploadStateTable localUploadStateWriter = NetDiskDatabase.instance.uploadStateTable;
        String str1 = paramUploadTask.getLocalPath();
        int i = paramUploadTask.isPaused() ? 1 : 0;
        String str2 = paramUploadTask.getUploadId();
        if (NetDiskDatabase.instance.database == null)
            return;
        String str3 = String.format("update %s set uploadId=?, isPause=%d where localFilePath=?", new Object[] { "baidu_upload_state", Integer.valueOf(i) });
        NetDiskDatabase.instance.database.execSQL(str3, new Object[] { str2, str1 });
    }

    public void updateUploadState(UploadTask paramUploadTask)
    {
        if (NetDiskDatabase.instance.uploadStateTable.getUploadState(paramUploadTask.getLocalPath()) == null)
            return;
        NetDiskDatabase.UploadStateTable localUploadStateWriter = NetDiskDatabase.instance.uploadStateTable;
        String str1 = paramUploadTask.getLocalPath();
        if (NetDiskDatabase.instance.database == null)
            return;
        String str2 = String.format("update %s set state='%d' where localFilePath=?", new Object[] { "baidu_upload_state", Integer.valueOf(1) });
        NetDiskDatabase.instance.database.execSQL(str2, new Object[] { str1 });
    }

    public static abstract interface UploadObserver
    {
        public abstract void onTaskChanged(UploadTask paramUploadTask);
    }
}
