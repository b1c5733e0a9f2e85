/*
 * run does one upload while the task list reads this object's fields and calls setPaused, cancel
 * and setNetworkAllowed; only the three flags those set are volatile. run waits for the network,
 * optionally encrypts, hashes, precreates, sends the blocks and creates, reporting stages to the
 * listener and ending in complete, stop or an error that raises failTimes. The temporary encrypted
 * copy is deleted whenever run ends.
 */
package app.cymevio.listing;

import android.os.Bundle;

import app.media.FileTypeResolver;
import app.net.api.AuthSession;
import app.net.api.UploadHandler;
import app.net.api.UploadState;
import app.netdisk.NetDiskDatabase;
import app.netdisk.UploadTask;

import base.util.HttpUtils;

import com.selmezo.core.KeyItem;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONObject;

/**
 * One file uploaded in three steps: precreate, superfile2 for each 4 MB block, create. With a key
 * the file is first encrypted to a temporary .snd copy. Pause and cancel are checked between
 * blocks; a paused task starts over when resumed. The constructor must run on a thread with a
 * Looper (UploadHandler builds a Handler).
 */
public class UploadTaskImpl implements UploadTask, Runnable {
    // 与UploadState.computeHashes的分块大小相同
    public static final int BLOCK_SIZE = 4 * 1024 * 1024;

    public String localPath;
    public String targetPath;
    public KeyItem keyItem;
    public UploadTask.UploadTaskListener listener;
    public UploadHandler handler;
    public boolean finished = false;
    public volatile boolean paused = false;
    public volatile boolean cancelled = false;
    public volatile boolean networkAllowed = true;
    /**
     * Set only once failTimes passes 10; then the listener also gets onStopped.
     */
    public boolean failed = false;
    public boolean running = false;
    public String status = "等待上传";
    public String lastError = null;
    /**
     * Counts failed runs and is cleared only by reset, not by a later success.
     */
    public int failTimes = 0;
    public long doneBytes = 0;
    /**
     * Starts as the local file length and is replaced by the size of the file actually sent, which
     * for an encrypted upload includes the .snd header and thumbnail.
     */
    public long totalBytes;
    /**
     * Bytes per second of the last block; zero hides the speed text.
     */
    public long speed = 0;

    public UploadTaskImpl(String localPath, String remotePath, KeyItem keyItem, UploadTask.UploadTaskListener listener) {
        this.localPath = localPath;
        this.targetPath = remotePath;
        this.keyItem = keyItem;
        this.listener = listener;
        this.handler = new UploadHandler(AuthSession.instance);
        this.totalBytes = new File(localPath).length();
    }

    @Override
    public void run() {
        running = true;
        // Points at the temporary .snd copy after encryption; the finally block deletes it only
        // when it differs from localPath.
        String uploadPath = localPath;
        try {
            if (!waitForNetwork()) {
                stop();
                return;
            }
            if (keyItem != null) {
                status = "正在加密";
                listener.onProgress(this, getProgress());
                uploadPath = File.createTempFile("upload", ".snd").getPath();
                FileTypeResolver.encryptFile(keyItem, localPath, uploadPath);
            }
            status = "正在计算校验";
            UploadState info = handler.info;
            info.computeHashes(uploadPath, targetPath);
            totalBytes = info.size;
            doneBytes = 0;

            // step 1: precreate
            String result = AuthSession.instance.post(HttpUtils.server("https://pan.baidu.com") + "/rest/2.0/xpan/file?method=precreate", new Bundle(), handler.buildPrecreateParams());
            // FAIL throws into the retry path, FILE_EXIST finishes without sending any block, and
            // anything else goes on to the blocks.
            UploadHandler.PrecreateResult ret = handler.parsePrecreate(result);
            if (ret == UploadHandler.PrecreateResult.FAIL) {
                throw new Exception("precreate: " + result);
            } else if (ret == UploadHandler.PrecreateResult.FILE_EXIST) {
                // 网盘上已有相同内容的文件
                complete();
                return;
            }
            listener.onUpdated(this);
            listener.onTaskStateChanged(this);

            // step 2: upload each block
            status = "正在上传";
            RandomAccessFile file = new RandomAccessFile(uploadPath, "r");
            try {
                for (int i = 0; i < info.blockList.size(); i++) {
                    // Checked before each block, so pausing or cancelling takes effect between
                    // blocks.
                    if (!waitForNetwork()) {
                        stop();
                        return;
                    }
                    // The last block is shorter: a 10485760-byte file gives blocks of 4194304,
                    // 4194304 and 2097152 bytes. The long casts keep i * BLOCK_SIZE from
                    // overflowing int from block 512 on.
                    byte[] data = new byte[(int) Math.min(BLOCK_SIZE, info.size - (long) i * BLOCK_SIZE)];
                    file.seek((long) i * BLOCK_SIZE);
                    file.readFully(data);
                    Bundle params = new Bundle();
                    params.putString("type", "tmpfile");
                    params.putString("path", info.path);
                    params.putString("uploadid", info.uploadId);
                    params.putInt("partseq", i);
                    long start = System.currentTimeMillis();
                    result = AuthSession.instance.upload(HttpUtils.server("https://d.pcs.baidu.com") + "/rest/2.0/pcs/superfile2?method=upload", params, data);
                    // A response without md5 throws JSONException, which counts as failure.
                    new JSONObject(result).getString("md5");
                    // For example 4194304 bytes in 2000 ms gives 2097152, shown as 2.00MB每秒;
                    // Math.max avoids dividing by zero for a send under a millisecond.
                    speed = data.length * 1000L / Math.max(1, System.currentTimeMillis() - start);
                    doneBytes += data.length;
                    listener.onProgress(this, getProgress());
                }
            } finally {
                file.close();
            }

            // step 3: create file
            result = AuthSession.instance.post(HttpUtils.server("https://pan.baidu.com") + "/rest/2.0/xpan/file?method=create", new Bundle(), handler.buildCreateParams());
            JSONObject object = new JSONObject(result);
            if (object.getInt("errno") != 0) {
                throw new Exception("create: " + result);
            }
            // Keeps the path the server reports rather than assuming it equals targetPath.
            info.remotePath = object.getString("path");
            complete();
        } catch (Exception e) {
            e.printStackTrace();
            // String.valueOf turns a null message into "null", so lastError stays non-null and
            // isUploadFailed reports the error.
            lastError = String.valueOf(e.getMessage());
            failTimes++;
            // 连续失败超过10次后放弃
            failed = failTimes > 10;
            status = failed ? "上传失败" : "上传出错，等待重试";
            listener.onError(this, "upload", lastError);
            // Below the limit onStopped is not called, leaving the task open for another run.
            if (failed) {
                listener.onStopped(this);
            }
        } finally {
            running = false;
            speed = 0;
            if (!uploadPath.equals(localPath)) {
                new File(uploadPath).delete();
            }
        }
    }

    // 等待允许使用网络；暂停或取消时返回false
    public final boolean waitForNetwork() {
        // Polls once a second; an interrupt is only printed and the wait goes on.
        while (!networkAllowed && !paused && !cancelled) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return !paused && !cancelled;
    }

    public final void stop() {
        // Cancel wins over pause when both are set.
        status = cancelled ? "已取消" : "已暂停";
        listener.onStopped(this);
    }

    public final void complete() {
        finished = true;
        lastError = null;
        status = "上传完成";
        // Makes getProgress return 1 even when precreate found the file already on the server.
        doneBytes = totalBytes;
        // Recorded under localPath, not under the temporary copy's path.
        NetDiskDatabase.instance.uploadStateTable.markFinished(localPath, true);
        listener.onCompleted(this);
    }

    // 只做标记，正在上传的任务在下一个分块前停止
    public void cancel() {
        cancelled = true;
    }

    public static String formatSize(long size) {
        if (size < 1024) {
            // Below 1024 it is whole bytes, for example 1023B; 1536 gives 1.50KB and 5242880 gives
            // 5.00MB.
            return String.format("%dB", size);
        } else if (size < 1024 * 1024) {
            return String.format("%.2fKB", size / 1024.0);
        }
        return String.format("%.2fMB", size / 1024.0 / 1024.0);
    }

    @Override
    public double getProgress() {
        // An empty file would divide by zero, so progress is 0 until complete and then 1.
        if (totalBytes == 0) {
            return finished ? 1 : 0;
        }
        return (double) doneBytes / totalBytes;
    }

    @Override
    public String getLocalPath() {
        return localPath;
    }

    // 任务列表的状态栏
    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public String getStatusText() {
        return status;
    }

    @Override
    public KeyItem getKeyItem() {
        return keyItem;
    }

    @Override
    public String getFileName() {
        return new File(localPath).getName();
    }

    @Override
    public String getTargetPath() {
        return targetPath;
    }

    @Override
    public String getUploadId() {
        return handler.info.uploadId;
    }

    // 任务列表的速度栏
    @Override
    public String getSpeedText() {
        return speed == 0 ? "" : String.format("%s每秒", formatSize(speed));
    }

    @Override
    public boolean isUploadFailed() {
        // True after any error until complete or reset clears lastError, while isFailed is true
        // only after giving up.
        return lastError != null;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    // 当前网络是否允许上传
    @Override
    public boolean isNetworkAllowed() {
        return networkAllowed;
    }

    @Override
    public void reset() {
        // Leaves paused, cancelled and totalBytes as they are.
        finished = false;
        failed = false;
        failTimes = 0;
        lastError = null;
        doneBytes = 0;
        status = "等待上传";
    }

    @Override
    public boolean matchesPath(String path) {
        return localPath.equals(path);
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
        // Only changes the flag and status; it does not start run again.
        status = paused ? "已暂停" : "等待上传";
        listener.onPauseChanged(this, paused);
    }

    @Override
    public void setNetworkAllowed(boolean allowed) {
        // A waiting run notices this within about a second through waitForNetwork.
        this.networkAllowed = allowed;
    }

    // 任务列表的大小栏："已上传/总大小"
    @Override
    public String getSizeText() {
        // For example 2.00MB/10.00MB.
        return String.format("%s/%s", formatSize(doneBytes), formatSize(totalBytes));
    }
}
