/*
 * A bound service that starts the app's background work in onCreate: a thread that runs queued
 * downloads, a thread that takes backup uploads from the upload queue, a network watcher that
 * feeds NetworkState, and a thread that runs the local scanners before resuming backup folders on
 * the main thread. Backup folders are kept in uploadKeys and in the UPLOAD_PREFS preferences, and
 * queueFolder turns a scanner's files for a folder into rows of baidu_upload_state plus
 * UploadTaskImpl tasks. A finished download is recorded in baidu_local_file_map, which
 * findLocalPath later reads so a file with a local copy is not downloaded again.
 */
package com.selmezo.ui;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.cymevio.listing.PrefsHelper;
import app.cymevio.listing.UploadTaskImpl;
import app.media.AudioScanner;
import app.media.DocumentScanner;
import app.media.FileTypeResolver;
import app.media.MediaStoreScanner;
import app.media.ScannerBase;
import app.media.SndScanner;
import app.net.api.AuthSession;
import app.netdisk.DownloadManager;
import app.netdisk.KeyBackupManager;
import app.netdisk.NetDiskDatabase;
import app.netdisk.ScanerListener;
import app.netdisk.ScanerRegistry;
import app.netdisk.StringCallback;
import app.netdisk.SyncTask;
import app.netdisk.UploadTask;
import app.netdisk.UploadTaskManager;
import app.netdisk.thumb.ThumbStore;
import app.netdisk.ui.EncryptionKeyHelper;

import com.selmezo.core.KeyItem;
import com.selmezo.core.MyException;
import com.selmezo.core.NetworkState;
import com.selmezo.core.ScanerType;
import com.selmezo.cymevio.Downloader;
import com.selmezo.cymevio.FileInfo;
import com.selmezo.util.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Semaphore;

/**
 * 后台同步服务：扫描本地文件，执行下载队列和备份上传队列，并跟踪网络状态。
 * Listeners in listeners and scanListeners are called on the main thread.
 */
public class NetDiskSyncService extends Service {
    /**
     * Preferences file with one entry per backup folder, holding the same key tip as uploadKeys;
     * onCreate loads it and addUploadFolder writes to it.
     */
    public static final String UPLOAD_PREFS = "com.safedisk.upload.perf";
    // 备份文件在网盘上的根目录（与BaiduTabFragment的第一个页面相同）
    public static final String BACKUP_ROOT = "/apps/加密网盘/";

    /**
     * Returned by onBind so a bound component can call getService and use this instance's managers
     * directly.
     */
    public class LocalBinder extends Binder {
        public NetDiskSyncService getService() {
            return NetDiskSyncService.this;
        }
    }

    public LocalBinder binder = new LocalBinder();
    public DownloadManager downloadManager;
    public UploadTaskManager uploadManager;
    public NetDiskDatabase database;
    public ThumbStore thumbStore = new ThumbStore();
    /**
     * Each is called with a folder name when that folder is added to or removed from backup.
     */
    public List<StringCallback> listeners = new ArrayList<StringCallback>();
    /**
     * Each is called with a local path and its upload row after the file is queued or after an
     * upload attempt on it ends.
     */
    public List<ScanerListener> scanListeners = new ArrayList<ScanerListener>();
    // key = folder name, value = "" for a plain backup or the key tip for an encrypted one
    public Map<String, String> uploadKeys = new HashMap<String, String>();
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // Opened first because requeueDownloads and queueFolder read its tables later in this
        // method.
        NetDiskDatabase.instance.open();
        this.database = NetDiskDatabase.instance;
        // MainActivity may already have set up the token manager; it is only created here when
        // still missing.
        if (AuthSession.instance.tokenManager == null) {
            AuthSession.instance.initTokenManager(this);
        }
        KeyBackupManager.instance.keyStore = KeyBackupManager.instance.new SharedPrefsKeyStore(this);
        // Starts with no permits, so the first acquire on it blocks until some code releases one.
        KeyBackupManager.instance.semaphore = new Semaphore(0);
        for (Map.Entry<String, ?> entry : getSharedPreferences(UPLOAD_PREFS, Context.MODE_PRIVATE).getAll().entrySet()) {
            // Values are cast to String; addUploadFolder only stores strings in this file.
            uploadKeys.put(entry.getKey(), (String) entry.getValue());
        }

        // 下载：完成的任务由第一个监听者处理，其他监听者收到通知时映射和解密已经完成
        downloadManager = new DownloadManager(AuthSession.instance);
        downloadManager.enabled = true;
        downloadManager.listeners.add(new DownloadManager.DownloadListener() {
            @Override
            public void onUpdated(Downloader downloader) {
                // remove succeeds only once per downloader, so a finished downloader that reaches
                // onUpdated again is not mapped and decrypted a second time.
                if (downloader.isFinish() && downloadManager.downloaders.remove(downloader)) {
                    onDownloadFinished(downloader);
                }
            }
        });
        // Runs before the download thread starts, so its first peek already sees the saved tasks.
        requeueDownloads();
        new Thread(new Runnable() {
            @Override
            public void run() {
                runDownloads();
            }
        }).start();

        // 上传
        uploadManager = new UploadTaskManager(AuthSession.instance);
        uploadManager.context = this;
        // Same lock that runUploads holds while it reads the network state.
        synchronized (NetworkState.instance.listeners) {
            NetworkState.instance.listeners.add(uploadManager);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                runUploads();
            }
        }).start();

        // uploadManager is already in NetworkState's listeners when this sets the first state.
        watchNetwork();

        // 扫描本地文件，SND最后扫描，因为它把加密文件归入其他扫描器的分组
        final ScanerRegistry registry = ScanerRegistry.instance;
        registry.scanners.put(ScanerType.ALBUM, new MediaStoreScanner(this));
        registry.scanners.put(ScanerType.AUDIO, new AudioScanner(this));
        registry.scanners.put(ScanerType.DOC, new DocumentScanner(this));
        registry.scanners.put(ScanerType.SND, new SndScanner(this));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each ScanTask runs directly on this thread, so a scanner starts only after the
                // previous one has returned.
                for (ScanerType type : new ScanerType[]{ScanerType.ALBUM, ScanerType.AUDIO, ScanerType.DOC, ScanerType.SND}) {
                    registry.getScaner(type).new ScanTask().run();
                }
                // Posted only after every scan, so itemsByFolder is filled, and on the main
                // thread, where addUploadFolder also calls queueFolder.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resumeUploadFolders();
                    }
                });
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // null: 不备份，""：原文件备份，其他：加密备份所用密钥的提示
    public String getFolderKey(String folder) {
        return uploadKeys.get(folder);
    }

    /**
     * Remembers the folder's key, writes an upload row for each of its files and queues the files
     * not yet uploaded. Called on the main thread.
     */
    public void addUploadFolder(ScannerBase scanner, String folder, KeyItem keyItem) {
        // A null key means a plain backup, stored as the empty tip.
        String keyTip = keyItem == null ? "" : keyItem.keyTip;
        uploadKeys.put(folder, keyTip);
        SharedPreferences.Editor editor = getSharedPreferences(UPLOAD_PREFS, Context.MODE_PRIVATE).edit();
        editor.putString(folder, keyTip);
        PrefsHelper.CommitCompat.applyOrCommit(editor);
        // Rows and tasks are created before listeners hear of the folder change.
        queueFolder(scanner, folder, keyItem);
        notifyFolderChanged(folder);
    }

    // 调用者(FolderItemMenu)已从设置中删除该文件夹
    public void removeUploadFolder(String folder) {
        uploadKeys.remove(folder);
        notifyFolderChanged(folder);
    }

    public final void queueFolder(ScannerBase scanner, String folder, KeyItem keyItem) {
        // Most calls from resumeUploadFolders end here, since it asks each of three scanners for
        // every folder.
        Vector<FileItem> items = scanner.itemsByFolder.get(folder);
        if (items == null) {
            return;
        }
        // Iterates a copy, so the scanner may change its Vector meanwhile.
        for (FileItem item : items.toArray(new FileItem[0])) {
            // 已加密的文件原样上传
            KeyItem fileKey = item.encrypted ? null : keyItem;
            ContentValues values = new ContentValues();
            values.put("localFilePath", item.path);
            // Example: folder "/DCIM/Camera", file "a.jpg" and a key give
            // "/apps/加密网盘/DCIM/Camera/a.jpg.snd"; without a key the ".snd" is left off. Only one
            // leading slash is stripped.
            values.put("remoteFilePath", BACKUP_ROOT + folder.replaceFirst("^/", "") + "/" + item.name + (fileKey != null ? ".snd" : ""));
            values.put("uploadId", "");
            // Stored in seconds, not milliseconds.
            values.put("modifyTime", new File(item.path).lastModified() / 1000);
            values.put("isFinish", 0);
            values.put("isPause", 0);
            // Stored as the enum's position, so reordering ScanerType changes the meaning of saved
            // rows.
            values.put("fileType", item.type.ordinal());
            values.put("state", 0);
            values.put("encKeyName", fileKey != null ? fileKey.keyTip : "");
            // When the insert conflicts with an existing row, that row is kept as it was.
            database.database.insertWithOnConflict("baidu_upload_state", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            // Read back so isFinish, isPause and remoteFilePath come from the stored row, not from
            // the values built above.
            SyncTask row = database.uploadStateTable.getUploadState(item.path);
            // Skipping finished files and files with an active or stopped task keeps repeated
            // calls from addUploadFolder and resumeUploadFolders from queueing duplicates.
            if (row.isFinish == 1 || findTask(item.path) != null) {
                continue;
            }
            UploadTaskImpl task = new UploadTaskImpl(item.path, row.remoteFilePath, fileKey, uploadManager);
            // runUploads takes tasks from taskQueue; activeTasks is what findTask and observers
            // see.
            uploadManager.activeTasks.add(task);
            uploadManager.taskQueue.add(task);
            // A paused row still gets a queued task, but it starts out paused.
            if (row.isPause == 1) {
                task.setPaused(true);
            }
            notifyScanResult(item.path);
        }
    }

    public final UploadTask findTask(String path) {
        // Stopped tasks are searched too, so a file that finished or failed in this session is not
        // queued again.
        List<UploadTask> tasks = new ArrayList<UploadTask>(uploadManager.activeTasks);
        tasks.addAll(uploadManager.stoppedTasks);
        for (UploadTask task : tasks) {
            if (task.matchesPath(path)) {
                return task;
            }
        }
        return null;
    }

    // 启动时继续备份已登记的文件夹：未完成的文件和新出现的文件
    public final void resumeUploadFolders() {
        for (Map.Entry<String, String> entry : uploadKeys.entrySet()) {
            KeyItem keyItem = null;
            // An empty tip means plain backup; otherwise the key is looked up, and a folder whose
            // key is missing is skipped.
            if (!entry.getValue().isEmpty()) {
                keyItem = KeyBackupManager.instance.keyStore.getKeyItem(entry.getValue());
                if (keyItem == null) {
                    continue;
                }
            }
            // SND is left out; only these three scanners have their folders re-queued.
            for (ScanerType type : new ScanerType[]{ScanerType.ALBUM, ScanerType.AUDIO, ScanerType.DOC}) {
                queueFolder(ScanerRegistry.instance.getScaner(type), entry.getKey(), keyItem);
            }
        }
    }

    public final void notifyFolderChanged(final String folder) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Iterates a copy, so a listener may add or remove listeners during the call.
                for (StringCallback listener : new ArrayList<StringCallback>(listeners)) {
                    listener.onValue(folder);
                }
            }
        });
    }

    public final void notifyScanResult(final String path) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read when the post runs, so listeners get the row as it is then, not when
                // notifyScanResult was called.
                SyncTask row = database.uploadStateTable.getUploadState(path);
                for (ScanerListener listener : new ArrayList<ScanerListener>(scanListeners)) {
                    listener.onScanResult(path, row);
                }
            }
        });
    }

    // 本地已下载文件的路径，没有记录或文件已被删除时返回null
    public String findLocalPath(String md5) {
        Cursor cursor = database.database.query("baidu_local_file_map", new String[]{"localFilePath"}, "remoteMd5=?", new String[]{md5}, null, null, null);
        // Only the first matching row is used.
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        // A mapping whose file is gone is deleted and null returned, so the caller downloads the
        // file again.
        if (path != null && !new File(path).exists()) {
            database.database.delete("baidu_local_file_map", "remoteMd5=?", new String[]{md5});
            return null;
        }
        return path;
    }

    // null: 没有上传记录，TRUE: 已上传，FALSE: 等待上传
    public Boolean getUploadState(String disk, String path) {
        SyncTask row = database.uploadStateTable.getUploadState(path);
        if (row == null) {
            return null;
        }
        return row.isFinish == 1;
    }

    public static void decryptFile(KeyItem key, String in, String out) throws MyException {
        FileTypeResolver.decryptFile(key, in, out);
    }

    // 上次未完成的下载任务重新排队
    public final void requeueDownloads() {
        try {
            for (NetDiskDatabase.DownloadTask savedTask : database.downloadTaskTable.queryTasks(false)) {
                FileInfo fileInfo = (FileInfo) savedTask.taskObject;
                // Rebuilt with the saved size and pause flag; a decryptAfterDownload of 1 turns
                // decryption on.
                Downloader downloader = new Downloader(fileInfo, savedTask.localPath, savedTask.decryptAfterDownload == 1, savedTask.downloadSize, savedTask.pauseFlag == 1);
                downloader.setListener(downloadManager);
                // Paused downloads go to finishedDownloaders, not pendingQueue, so runDownloads
                // does not start them.
                if (downloader.isPause()) {
                    downloadManager.finishedDownloaders.add(downloader);
                } else {
                    downloadManager.downloaders.add(downloader);
                    downloadManager.pendingQueue.add(downloader);
                    downloadManager.downloadsByPath.put(fileInfo.path, downloader);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void runDownloads() {
        while (true) {
            // peek does not remove the downloader, so the same head is downloaded again next pass
            // unless it has left pendingQueue by then.
            Downloader downloader = downloadManager.pendingQueue.peek();
            if (downloader != null) {
                downloader.download(AuthSession.instance.getAccessToken(), downloadManager);
            }
            // 队列为空或下载失败后稍等再试
            if (downloader == null || !downloader.isFinish()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void onDownloadFinished(Downloader downloader) {
        // Keyed by the remote md5, which is what findLocalPath queries.
        downloadManager.finishedDownloaders.add(downloader);
        database.localFileMapTable.insertMapping(downloader.fileInfo.md5, downloader.savePath, downloader.getLocalFileMd5());
        // Example: "photo.jpg.snd" is decrypted to "photo.jpg" by cutting the last four
        // characters, with the key found from the saved path.
        if (downloader.isDecryptAfterDownload() && downloader.savePath.endsWith(".snd")) {
            try {
                decryptFile(EncryptionKeyHelper.findKey(downloader.savePath), downloader.savePath, downloader.savePath.substring(0, downloader.savePath.length() - 4));
            } catch (MyException e) {
                e.printStackTrace();
            }
        }
    }

    public final void runUploads() {
        while (true) {
            final UploadTask task;
            try {
                // Blocks until a task is queued.
                task = uploadManager.taskQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
                continue;
            }
            // 与NetworkState.setState互斥，网络变化不会在两句之间丢失
            synchronized (NetworkState.instance.listeners) {
                uploadManager.currentTask = task;
                task.setNetworkAllowed(uploadManager.canUpload());
            }
            ((UploadTaskImpl) task).run();
            // Finished or failed tasks move from activeTasks to stoppedTasks on the main thread,
            // where findTask still finds them.
            if (((UploadTaskImpl) task).finished || task.isFailed()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (uploadManager.activeTasks.remove(task)) {
                            uploadManager.stoppedTasks.add(task);
                        }
                        uploadManager.notifyObservers(task);
                    }
                });
            } else if (!task.isPaused() && !task.isCancelled()) {
                // 出错的任务排到队尾重试
                uploadManager.taskQueue.add(task);
            }
            // Sent after every attempt, whatever its outcome.
            notifyScanResult(task.getLocalPath());
        }
    }

    public final void watchNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the state at start; the callback below keeps it current after that.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            NetworkState.instance.setState(NetworkState.Type.NONE);
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            NetworkState.instance.setState(NetworkState.Type.WIFI);
        } else {
            NetworkState.instance.setState(NetworkState.Type.MOBILE);
        }
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                // Any transport other than Wi-Fi counts as MOBILE.
                NetworkState.instance.setState(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        ? NetworkState.Type.WIFI : NetworkState.Type.MOBILE);
            }

            @Override
            public void onLost(Network network) {
                // A lost default network sets NONE.
                NetworkState.instance.setState(NetworkState.Type.NONE);
            }
        });
    }
}
