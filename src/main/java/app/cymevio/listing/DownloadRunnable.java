/*
 * Downloads one remote file, named by its path, into the local path of a KeyImportTask and reports
 * the outcome to that task. run() makes a blocking OkHttp call, streams the body to disk, then
 * posts message 1 to the task's handler on success. Each failure path instead calls
 * task.setResult, which posts message 2, and returns.
 */
package app.cymevio.listing;

import android.net.Uri;
import android.os.Message;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class DownloadRunnable implements Runnable {

    public final KeyImportTask task;
    public final String accessToken;

    public DownloadRunnable(final KeyImportTask task, final String token) {
        this.task = task;
        this.accessToken = token;
    }

    @Override
    public void run() {
        // remotePath is percent-encoded into the query.
        String url = base.util.HttpUtils.server("https://d.pcs.baidu.com") + "/rest/2.0/pcs/file?method=download&access_token=" + accessToken
                + "&path=" + Uri.encode(task.remotePath);
        // Connect and read timeouts are each 50 000 ms, i.e. 50 seconds.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(50 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(50 * 1000, TimeUnit.MILLISECONDS).build();
        // User-Agent header
        Request request = new Request.Builder().url(url).header("User-Agent", "pan.baidu.com").build();

        Call call = client.newCall(request);
        InputStream inputStream = null;
        FileOutputStream outputStream;
        File file = new File(task.localPath);
        // The file is created or truncated before any network traffic, so a failed request still
        // leaves it on disk, possibly empty.
        try {
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            task.setResult("创建本地文件失败:" + task.localPath);
            return;
        }
        try {
            Response response = call.execute();
            // 206 Partial Content is accepted as well as 200; the body is copied in chunks of up
            // to 10240 bytes until read() returns -1.
            if (response.code() == 200 || response.code() == 206) {
                inputStream = response.body().byteStream();
                byte[] buf = new byte[10240];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }

            } else {
                response.close();
                task.setResult("response error: " + response.code());
                return ;
            }
        } catch (final IOException e) {
            e.printStackTrace();
            task.setResult("download failed: " + e.getMessage());
            return;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                task.setResult("关闭本地文件失败:" + task.localPath);
            }
        }
        // Reached only when no return was taken above; message 1 makes the task's handler import
        // the downloaded keys.
        Message message = task.handler.obtainMessage(1);
        task.handler.sendMessage(message);
    }
}
