/*
 * Tracks upload tasks and reacts to their lifecycle callbacks and to network changes. Paused tasks
 * move from activeTasks to stoppedTasks, resumed ones move back and are appended to taskQueue, and
 * currentTask is cleared when the running task completes, stops, pauses or is removed. Most task
 * events persist the pause flag and upload id to a database row keyed by local path, then pass the
 * task to every registered UploadObserver. The context field has to be set before canUpload runs,
 * because it reads shared preferences through it.
 */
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
    public AuthSession authSession;
    public Context context;
    /**
     * Tasks still meant to upload; pausing moves a task out of this list and resuming puts it
     * back.
     */
    public ArrayList<UploadTask> activeTasks = new ArrayList();
    /**
     * Paused tasks, plus finished ones, which onRemoved drops from here rather than from the
     * active list.
     */
    public ArrayList<UploadTask> stoppedTasks;
    public UploadTask currentTask = null;
    /**
     * Waiting tasks; a resumed task is appended, and pausing or removing a waiting task takes it
     * out.
     */
    public LinkedBlockingQueue<UploadTask> taskQueue = new LinkedBlockingQueue();
    public boolean running = false;
    public ArrayList<UploadObserver> observers = new ArrayList();

    public UploadTaskManager(AuthSession authSession)
    {
        this.stoppedTasks = new ArrayList();
        this.authSession = authSession;
    }

    // 无网络时不上传；WiFi下总是上传；否则取决于"network_upload"设置
    public final boolean canUpload()
    {
        if (NetworkState.instance.state == NetworkState.Type.NONE)
            return false;
        boolean wifi = NetworkState.instance.state == NetworkState.Type.WIFI;
        if (wifi)
            return true;
        // A missing setting defaults to "wifi", so mobile data is refused unless the stored value
        // is "all" in any letter case.
        String setting = PreferenceManager.getDefaultSharedPreferences(this.context).getString("network_upload", "wifi");
        if (setting.equalsIgnoreCase("all"))
            return true;
        return false;
    }

    /**
     * Calls onTaskChanged on every registered observer in list order.
     */
    public void notifyObservers(UploadTask task)
    {
        Iterator<UploadObserver> iterator = this.observers.iterator();
        while (true)
        {
            if (!iterator.hasNext())
                return;
            iterator.next().onTaskChanged(task);
        }
    }

    public void onCompleted(UploadTask task)
    {
        // Clearing currentTask first frees the running slot before the state is saved and
        // observers run.
        this.currentTask = null;
        saveUploadState(task);
        notifyObservers(task);
    }

    public void onError(UploadTask task, String method, String errorMsg)
    {
        // Only logs and notifies; the task stays in its lists and currentTask is left as it is.
        Log.d("UploadBlockAll", errorMsg);
        notifyObservers(task);
        try
        {
            // Blocks the calling thread for one second after notifying; an interrupt ends the wait
            // early and the interrupt flag is restored for the caller.
            Thread.sleep(1000L);
            return;
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    public void onPauseChanged(UploadTask task, boolean pause)
    {
        // Cancelled tasks are ignored entirely: no save, no list moves and no notification.
        if (task.isCancelled())
            return;
        saveUploadState(task);
        if (pause)
        {
            // A pausing task is either the running one, which only frees the slot, or a waiting
            // one, which is pulled from the queue.
            if (task == this.currentTask)
                this.currentTask = null;
            else
                this.taskQueue.remove(task);
            this.activeTasks.remove(task);
            this.stoppedTasks.add(task);
        }
        else
        {
            // Resuming puts the task at the end of the queue, behind tasks already waiting.
            this.stoppedTasks.remove(task);
            this.activeTasks.add(task);
            this.taskQueue.add(task);
        }
        notifyObservers(task);
    }

    public void onProgress(UploadTask task, double progress)
    {
        notifyObservers(task);
    }

    public void onRemoved(UploadTask task)
    {
        if (task == this.currentTask)
            this.currentTask = null;
        // Requires the task to be an UploadTaskImpl; finished tasks are looked for only in
        // stoppedTasks, unfinished ones in the active list and the queue.
        if (((UploadTaskImpl)task).finished)
        {
            this.stoppedTasks.remove(task);
        }
        else
        {
            this.activeTasks.remove(task);
            this.taskQueue.remove(task);
        }
        notifyObservers(task);
    }

    public void onStateChanged(NetworkState.Type type)
    {
        UploadTask task = this.currentTask;
        if (task == null)
            return;
        // Only the running task gets the new permission from canUpload; queued tasks are not
        // touched.
        task.setNetworkAllowed(canUpload());
    }

    public void onStopped(UploadTask task)
    {
        this.currentTask = null;
        saveUploadState(task);
        notifyObservers(task);
    }

    public void onTaskStateChanged(UploadTask task)
    {
        updateUploadState(task);
    }

    public void onUpdated(UploadTask task)
    {
        saveUploadState(task);
    }

    /**
     * Does nothing unless a row already exists for the local path. Cancelled or failed tasks only
     * get the row marked finished; others get uploadId and isPause written, 1 when paused and 0
     * otherwise.
     */
    public void saveUploadState(UploadTask task)
    {
        if (NetDiskDatabase.instance.uploadStateTable.getUploadState(task.getLocalPath()) == null)
            return;
        if ((task.isCancelled()) || (task.isFailed()))
        {
            NetDiskDatabase.instance.uploadStateTable.markFinished(task.getLocalPath(), true);
            return;
        }
        String localPath = task.getLocalPath();
        int pauseFlag = task.isPaused() ? 1 : 0;
        String uploadId = task.getUploadId();
        if (NetDiskDatabase.instance.database == null)
            return;
        // Table name and pause flag are formatted into the SQL text, while uploadId and path go in
        // as bound parameters; a paused task yields isPause=1.
        String sql = String.format("update %s set uploadId=?, isPause=%d where localFilePath=?", new Object[] { "baidu_upload_state", Integer.valueOf(pauseFlag) });
        NetDiskDatabase.instance.database.execSQL(sql, new Object[] { uploadId, localPath });
    }

    /**
     * Sets the state column of the task's row to 1 when the row exists and the database is open;
     * other columns keep their values.
     */
    public void updateUploadState(UploadTask task)
    {
        if (NetDiskDatabase.instance.uploadStateTable.getUploadState(task.getLocalPath()) == null)
            return;
        String localPath = task.getLocalPath();
        if (NetDiskDatabase.instance.database == null)
            return;
        String sql = String.format("update %s set state='%d' where localFilePath=?", new Object[] { "baidu_upload_state", Integer.valueOf(1) });
        NetDiskDatabase.instance.database.execSQL(sql, new Object[] { localPath });
    }

    /**
     * Receiver for the per-task notifications sent by notifyObservers.
     */
    public static abstract interface UploadObserver
    {
        public abstract void onTaskChanged(UploadTask task);
    }
}
