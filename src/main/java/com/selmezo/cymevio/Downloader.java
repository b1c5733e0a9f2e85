/*
 * Performs and tracks one resumable download of a network-disk file into a local file. download
 * obtains a download link through a meta command, trying up to three times. downloadFile then
 * sends a ranged GET starting at the bytes already saved, and saveStream writes the body at that
 * offset while reporting throttled progress and speed. Completion is judged by comparing the local
 * file length with fileInfo.size. The listener is cast to DownloadManager, whose queues and path
 * map this class edits directly, so setListener must come before delete or setPause.
 */
package com.selmezo.cymevio;

import android.os.Environment;

import app.cymevio.listing.FileMetaCmd;
import app.netdisk.DownloadManager;
import app.netdisk.NetDiskDatabase;

import com.selmezo.core.NetDiskCmd;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class Downloader implements Serializable {
    private static final long serialVersionUID = -4025548453543301445L;

    //文件属性信息
    public FileInfo fileInfo;
    //文件保存路径
    public String savePath;
    private ArrayList<String> pcsMd5 = new ArrayList<>();
    private ArrayList<String> block_list = new ArrayList<>();
    /**
     * Cleared whenever a progress report fires or the download completes; otherwise it changes
     * only through setLastError.
     */
    private String lastError = null;
    private boolean isInit = false;
    /**
     * Becomes true only when the local file length equals fileInfo.size; once true, download
     * returns at once and getProgress reports 100.
     */
    private boolean isFinish = false;
    /**
     * Stops download from starting a second time while it runs; the finally block in download
     * clears it on every exit path.
     */
    private boolean isStart = false;
    private boolean isDecrypt = false;
    /**
     * Read by saveStream before each buffer write, so setting it stops the transfer after at most
     * one more read; the partial file is kept for resuming.
     */
    private boolean mIsPause = false;
    /**
     * Set by delete; saveStream stops on it, and downloadFile then removes the partial file and
     * resets the counter.
     */
    private boolean mIsDelete = false;
    /**
     * Count of bytes already in the local file, used both as the seek offset and as the Range
     * start; reset to zero on a 200 reply or a failed size check.
     */
    private long mTotalDownloadSize = 0;
    /**
     * Incremented once for every error reported to the listener.
     */
    private int failTimes = 0;
    /**
     * Bytes per second measured over the latest progress window; reset to zero at the start of
     * each downloadFile.
     */
    private long mSpeed = 0;
    /**
     * Used by delete and setPause, which cast it to DownloadManager; it must be set before either
     * is called.
     */
    private DownloadListener mListener = null;

    /**
     * Creates the parent directories of savePath but not the file itself; totalDownloadSize lets a
     * task resume from bytes saved earlier, and isPause restores a paused state.
     */
    public Downloader(FileInfo fileInfo, String savePath, boolean decrypt, long totalDownloadSize, boolean isPause) {
        this.fileInfo = fileInfo;
        this.mTotalDownloadSize = totalDownloadSize;
        this.mIsPause = isPause;
        this.mIsDelete = false;
        isDecrypt = decrypt;

        File file = new File(savePath);
        File parentDir = file.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        this.isStart = false;
        this.savePath = savePath;
    }

    /**
     * Returns true only if the meta command finishes without CmdExcp; downloadFile then reads
     * fileInfo.dlink.
     */
    public static boolean getFileDlink(String accessToken, FileInfo fileInfo) {
        // The command is given this very fileInfo object; any exception other than CmdExcp
        // propagates to the caller.
        FileMetaCmd fileMetaCmd = new FileMetaCmd(accessToken, fileInfo);
        try {
            fileMetaCmd.execute();
            return true;
        } catch (NetDiskCmd.CmdExcp cmdExcp) {
            cmdExcp.printStackTrace();
        }
        return false;
    }

    /**
     * Maps a remote path onto external storage: a leading /apps is stripped and any .. segment is
     * rejected. For example, /apps/docs/a.txt becomes the external root followed by /docs/a.txt.
     */
    public static String getLocalSavePath(FileInfo fileInfo) {
        String filename = "";
        // Get download path
        filename = fileInfo.path;
        if (filename.startsWith("/apps")) {
            filename = filename.substring("/apps".length());
        }
        // Each segment is checked on its own, so a/../b throws while a..b or ..x pass.
        for (String segment : filename.split("/")) {
            if (segment.equals("..")) {
                throw new IllegalArgumentException("Invalid file path: " + fileInfo.path);
            }
        }

        //默认的下载保存路径：外部存储根目录 + 网盘中的路径
        return Environment.getExternalStorageDirectory().getAbsolutePath() + filename;
    }

    /**
     * Returns without doing anything if the task is finished or already running. The link lookup
     * is retried up to three times back to back; if every attempt fails, the failure is counted
     * and reported and no HTTP transfer happens.
     */
    public void download(String accessToken, DownloadListener listener) {
        if (this.isFinish == true) {
            return;
        }

        if (this.isStart == true) {
            return;
        }

        this.isStart = true;
        try {
            boolean gotDlink = false;
            for (int i = 1; i <= 3; i++) {
                if (getDLink(accessToken)) {
                    gotDlink = true;
                    break;
                }
            }
            if (gotDlink) {
                downloadFile(accessToken, listener);
                this.isStart = false;
            } else {
                failTimes++;
                DownloadManager downloadManager = (DownloadManager) listener;
                downloadManager.onDownloadError(this, "download fail", "get dlink fail");
                this.isStart = false;
            }
        } catch (Exception error) {
            error.printStackTrace();
            // Any exception from the link lookup or the transfer is counted and reported;
            // String.valueOf turns a null message into the text null.
            failTimes++;
            ((DownloadManager) listener).onDownloadError(this, "download fail", String.valueOf(error.getMessage()));
        } finally {
            this.isStart = false;
        }
    }

    /**
     * Uses binary units with two decimals above bytes: 1536 gives 1.50KB and 5 gives 5B.
     * String.format uses the default locale, so the decimal separator can differ.
     */
    public final String formatSize(long size) {
        String result = "0B";
        if (size < 1024) {
            result = String.format("%dB", size);
        } else if (size < 1024 * 1024) {
            double doubleValue = (double) size / 1024.0;
            result = String.format("%.2fKB", doubleValue);
        } else if (size < 1024 * 1024 * 1024) {
            double doubleValue = (double) size / 1024 / 1024.0;
            result = String.format("%.2fMB", doubleValue);
        } else {
            double doubleValue = (double) size / 1024 / 1024 / 1024.0;
            result = String.format("%.2fGB", doubleValue);
        }
        return result;
    }

    public final boolean saveStream(File file, Response response, DownloadListener listener) {
        InputStream input = null;
        RandomAccessFile savedFile = null;
        input = response.body().byteStream();
        boolean isSuccess = true;

        try {
            // Mode rws writes each chunk's content and metadata synchronously, so the bytes
            // already counted are on disk when a later run resumes from the counter.
            savedFile = new RandomAccessFile(file, "rws");
            long total = this.mTotalDownloadSize;
            long progressTotalDownloadSize = total;
            byte[] buffer = new byte[1024 * 10];
            int len;
            // Seeking to the saved count places the ranged body after the bytes already on disk;
            // when downloadFile has reset the count for a 200 reply, this rewrites from the start.
            savedFile.seek(total);
            long progressCurTime = System.currentTimeMillis();
            while ((len = input.read(buffer)) != -1) {
                // Checked after a read and before its write, so the buffer read when pause or
                // delete is noticed is discarded and not counted.
                if ((this.mIsDelete == true) || (this.mIsPause == true)) {
                    break;
                }

                savedFile.write(buffer, 0, len);
                total += len;
                this.mTotalDownloadSize = total;

                //下载进度更新
                {
                    long curTime = System.currentTimeMillis();
                    long interval = curTime - progressCurTime;

                    int delta = 1024 * 100;
                    // A report needs both 102400 new bytes and one second; for example, 300000
                    // bytes in 1500 ms gives a speed of 200000 bytes per second. The progress
                    // passed on is a fraction from 0 to 1, not a percentage.
                    if (((total - progressTotalDownloadSize) >= delta) && (interval >= 1000)) {
                        //速度（字节/秒）
                        long speed = (total - progressTotalDownloadSize) * 1000 / interval;
                        this.mSpeed = speed;
                        this.lastError = null;
                        //计算下载进度
                        double progress = (double) total / this.fileInfo.size;
                        //更新进度条
                        DownloadManager downloadManager = (DownloadManager) listener;
                        downloadManager.onDownloadProgress(this, progress);

                        // The window restarts only after a report, so slow transfers keep
                        // accumulating until both thresholds are met.
                        progressTotalDownloadSize = total;
                        progressCurTime = curTime;
                    }
                }

            }
        } catch (FileNotFoundException e) {
            // isSuccess becomes false only through an IOException while opening, reading or
            // writing; an exception while closing is only printed.
            isSuccess = false;
            e.printStackTrace();
        } catch (IOException e) {
            isSuccess = false;
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (savedFile != null) {
                    savedFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Stopping because of pause or delete still returns true; downloadFile then finds a size
        // mismatch and checks the flags.
        return isSuccess;
    }

    /**
     * Removes the task from the manager's pending queue, active list and path map, then notifies.
     * A running transfer stops at its next buffer and downloadFile deletes the partial file; a
     * task that is not running keeps its file.
     */
    public void delete() {
        this.mIsDelete = true;
        DownloadManager downloadManager = (DownloadManager) this.mListener;
        downloadManager.pendingQueue.remove(this);
        downloadManager.downloaders.remove(this);
        downloadManager.downloadsByPath.remove(this.fileInfo.path);
        downloadManager.notifyListeners(this);
    }

    /**
     * Skips the request when the saved count already reaches fileInfo.size and goes straight to
     * the length check, so an already complete file is finalized without network traffic.
     */
    public void downloadFile(String accessToken, DownloadListener listener) {
        try {
            boolean downloadResult = true;
            this.mSpeed = 0;
            if (mTotalDownloadSize < fileInfo.size) {
                //downloadUrl后面，一定要添加上access_token信息
                String downloadUrl = this.fileInfo.dlink + "&access_token=" + accessToken;

                {
                    // A new client is built on every call, with 50-second connect and read
                    // timeouts.
                    OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(50000, TimeUnit.MILLISECONDS)
                            .readTimeout(50000, TimeUnit.MILLISECONDS).build();

                    Response response = null;

                    {
                        Request.Builder reqBuilder = new Request.Builder();
                        // Requests only the missing tail: with size 1000 and 400 bytes saved, the
                        // header is bytes=400-999.
                        reqBuilder.addHeader("RANGE", "bytes=" + mTotalDownloadSize + "-" + (fileInfo.size - 1));
                        reqBuilder.url(downloadUrl);
                        //添加User-Agent请求头
                        reqBuilder.header("User-Agent", "pan.baidu.com");

                        Request httpRequest = reqBuilder.build();
                        response = httpClient.newCall(httpRequest).execute();
                    }
                    int statusCode = response.code();
                    if (statusCode == 200 || statusCode == 206) {
                        // A 200 ignored the range and sends the whole file, which is written from
                        // its start.
                        if (statusCode == 200) mTotalDownloadSize = 0;
                        File file = new File(this.savePath);
                        {
                            downloadResult = saveStream(file, response, listener);
                        }
                    } else {
                        // Any other status, such as a rejected range, counts as a failure and
                        // returns without touching the local file.
                        failTimes++;
                        String data = "code " + response.code();
                        DownloadManager downloadManager = (DownloadManager) listener;
                        downloadManager.onDownloadError(this, "Client fail", data);
                        return;
                    }
                }
            }

            {
                // A write failure leaves the partial file and the counter as they are, so a later
                // run resumes from the bytes already saved.
                if (downloadResult == false) {
                    this.isFinish = false;
                    failTimes++;
                    DownloadManager downloadManager = (DownloadManager) listener;
                    downloadManager.onDownloadError(this, "download fail", "download write fail");
                } else {
                    File file = new File(this.savePath);
                    // Compares the real file length rather than the counter, so a file longer or
                    // shorter than expected fails the check.
                    if (file.length() == fileInfo.size) {
                        this.lastError = null;
                        this.isFinish = true;
                        DownloadManager downloadManager = (DownloadManager) listener;
                        // On success the task leaves the pending queue and the path map but stays
                        // in the downloaders list; the database is updated before listeners are
                        // notified.
                        downloadManager.pendingQueue.remove(this);
                        downloadManager.downloadsByPath.remove(this.fileInfo.path);

                        //通知下载管理器，下载成功
                        NetDiskDatabase.instance.downloadTaskTable.updateTaskProgress(getRemoteFilePath(), true, false, getTotalDownloadBytes());
                        downloadManager.notifyListeners(this);
                    } else {
                        // A pause keeps the partial file and the counter for a later resume and
                        // reports no error.
                        if (this.mIsPause == true) {
                            this.isFinish = false;
                            return;
                        }
                        if (this.mIsDelete == true) {
                            //如果正在下载时，删除了下载任务，当前的下载的文件，已下载的文件，都要删除
                            {
                                this.isFinish = false;
                                file.delete();
                                mTotalDownloadSize = 0;
                                return;
                            }
                        }
                        {
                            // Any other mismatch discards the file, counts and reports the
                            // failure, and makes the next attempt start from zero.
                            this.isFinish = false;
                            file.delete();
                            mTotalDownloadSize = 0;
                        }
                        failTimes++;
                        DownloadManager downloadManager = (DownloadManager) listener;
                        downloadManager.onDownloadError(this, "check file size fail", "file size not equal");
                    }
                }
            }
        } catch (IOException e) {
            // Errors from sending the request or reading its status land here and are counted and
            // reported.
            e.printStackTrace();
            failTimes++;
            DownloadManager downloadManager = (DownloadManager) listener;
            downloadManager.onDownloadError(this, "download fail", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Makes a single lookup through getFileDlink with this task's fileInfo; download performs the
     * retries.
     */
    public boolean getDLink(String accessToken) {
        return getFileDlink(accessToken, this.fileInfo);
    }

    public int getFailTimes() {
        return this.failTimes;
    }

    public String getLastError() {
        return this.lastError;
    }

    //获取本地文件MD5，使用JAVA标准jdk接口
    public String getLocalFileMd5() {
        // Streams the file through MD5 in 1 KB chunks and returns 32 lowercase hex digits; returns
        // null when savePath is not a regular file or any exception occurs.
        File file = new File(this.savePath);

        String md5 = null;
        StringBuilder sb = new StringBuilder("");
        if (file.isFile()) {
            MessageDigest digest = null;
            FileInputStream in = null;
            byte buffer[] = new byte[1024];
            int len;
            try {
                digest = MessageDigest.getInstance("MD5");
                in = new FileInputStream(file);
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }
                in.close();

                byte[] bytes = digest.digest();
                if (bytes != null && bytes.length > 0) {
                    for (int i = 0; i < bytes.length; i++) {
                        // The mask keeps each byte unsigned and the padding keeps two digits per
                        // byte, so 0x0A becomes 0a rather than a.
                        String tmpStr = Integer.toHexString((0xFF & bytes[i]));
                        if (tmpStr.length() < 2) {
                            sb.append(0);
                        }
                        sb.append(tmpStr);
                    }
                    md5 = sb.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return md5;
    }

    /**
     * Percentage truncated toward zero: 1500 of 4000 bytes gives 37. A finished task reports 100
     * and an unfinished zero-size one reports 0, which avoids dividing by zero.
     */
    public int getProgress() {
        if (this.isFinish == true) {
            return 100;
        } else {
            if (this.fileInfo.size == 0) {
                return 0;
            } else {
                return (int) ((this.mTotalDownloadSize * 100) / this.fileInfo.size);
            }
        }
    }

    public String getRemoteFileMd5() {
        return this.fileInfo.md5;
    }

    public String getRemoteFilePath() {
        return this.fileInfo.path;
    }

    /**
     * Returns saved and total sizes joined by a slash, such as 1.50KB/2.00MB, or an empty string
     * before any byte is saved.
     */
    public String getSizeProcess() {
        if (this.mTotalDownloadSize > 0) {
            return String.format("%s/%s", formatSize(this.mTotalDownloadSize), formatSize(this.fileInfo.size));
        } else {
            return "";
        }
    }

    /***
     * 下载过程中，获取的速度
     */
    public String getSpeed() {
        // Pause and delete states take precedence over the measured speed, which stays empty until
        // the first progress window of a downloadFile run completes; 200000 bytes per second shows
        // as 195.31KB每秒.
        if (this.mIsPause == true) {
            return "暂停";
        } else if (this.mIsDelete == true) {
            return "任务删除";
        }

        if (mSpeed == 0) {
            return "";
        } else {
            return String.format("%s每秒", formatSize(mSpeed));
        }
    }

    public long getTotalDownloadBytes() {
        return this.mTotalDownloadSize;
    }

    public boolean isDecryptAfterDownload() {
        return isDecrypt;
    }

    public boolean isFinish() {
        return isFinish;
    }

    public boolean isPause() {
        return this.mIsPause;
    }

    public boolean isStart() {
        return this.isStart;
    }

    public void setLastError(String error) {
        this.lastError = error;
    }

    public void setListener(DownloadListener listener) {
        this.mListener = listener;
    }

    /**
     * Only unfinished tasks move between collections: pausing moves the task from downloaders to
     * finishedDownloaders and out of pendingQueue, and resuming reverses that and appends it to
     * the queue. The flag alone does not restart a transfer, and a running one stops at its next
     * buffer.
     */
    public void setPause(boolean isPause) {
        this.mIsPause = isPause;

        DownloadManager downloadManager = (DownloadManager) this.mListener;

        //更新任务列表
        {
            // Throws NullPointerException when setListener has not been called, after the pause
            // flag has already been set.
            Objects.requireNonNull(downloadManager);
            if (this.isFinish() == false) {
                if (isPause == true) {
                    downloadManager.downloaders.remove(this);
                    downloadManager.finishedDownloaders.add(this);

                    downloadManager.pendingQueue.remove(this);
                } else {
                    downloadManager.finishedDownloaders.remove(this);
                    downloadManager.downloaders.add(this);

                    downloadManager.pendingQueue.add(this);
                }
                downloadManager.notifyListeners(this);
            }
        }
    }

    /**
     * Methods in this class cast the listener to DownloadManager, so an implementation passed in
     * must be that type.
     */
    public interface DownloadListener {
        void onDownloadError(Downloader downloader, String error, String msg);
        void onDownloadProgress(Downloader downloader, double progress);
    }
}
