package app.cymevio.listing;

import android.os.Message;

import g.p;
import g.u;
import g.v;
import g.w;
import g.y;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Downloads task.remotePath into task.localPath, then posts message 1 to the task's handler.
 */
public class DownloadRunnable implements Runnable {

    public final KeyImportTask task;
    public final String accessToken;

    public DownloadRunnable(final KeyImportTask task, final String token) {
        this.task = task;
        this.accessToken = token;
    }

    @Override
    public void run() {
        // remotePath is appended to the query exactly as given.
        String _url = "https://d.pcs.baidu.com/rest/2.0/pcs/file?method=download&access_token=" + accessToken
                + "&path=" + task.remotePath;
        u defaultClient = new u();
        u.b_2 builder = new u.b_2(defaultClient);
        // Both values are 50 * 1000 ms, i.e. 50 s.
        builder.a(50 * 1000, TimeUnit.MILLISECONDS);
        builder.b(50 * 1000, TimeUnit.MILLISECONDS);
        u client = new u(builder);
        w.a r = new w.a();
        // User-Agent header
        p.a headers = r.c_4;
        headers.b("User-Agent", "pan.baidu.com");
        headers.a_3.add("User-Agent");
        headers.a_3.add("pan.baidu.com");
        r.e(_url);
        w request = r.b();

        g.d_2 call = client.a(request);
        InputStream inputStream = null;
        FileOutputStream outputStream;
        // The local file is created or truncated before the request, so a failed download leaves
        // an empty or partial file behind.
        File file = new File(task.localPath);
        try {
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            task.setResult("创建本地文件失败:" + task.localPath);
            return;
        }
        try {
            y response = ((v)call).a();
            // A 206 partial-content response is accepted the same as 200.
            if (response.c_4 == 200 || response.c_4 == 206) {
                inputStream = response.g_4.b();
                // Copies in 10240-byte chunks until read returns -1.
                byte[] buf = new byte[10240];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }

            } else {
                task.setResult("response error: " + response.c_4);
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
        // Reached only when the response was 200 or 206 and the copy finished without an
        // IOException.
        Message message = task.handler.obtainMessage(1);
        task.handler.sendMessage(message);
    }
}
