/*
 * Downloads cloud thumbnails on a pool of worker threads. A ThumbnailTask fetches the image bytes
 * over HTTP with the access token appended and checks that they decode to a bitmap. It then writes
 * them to the thumbnails table and to thumbStore's memory cache, and finally messages the Handler
 * registered under the file's md5. The maps are concurrent because tasks run off the caller's
 * thread.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import app.netdisk.NetDiskDatabase;
import app.netdisk.thumb.ThumbEntry;
import app.netdisk.thumb.ThumbStore;
import base.util.HttpUtils;

import com.selmezo.cymevio.FileInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads cloud thumbnails in the background. handlers holds, per md5, the Handler to tell (message
 * 1) once the thumbnail is in thumbStore; pendingTasks marks the md5s already submitted.
 */
public class MediaLoader {
    public ThumbStore thumbStore;
    public Map<String, Handler> handlers = new ConcurrentHashMap<>();
    public Map<String, Boolean> pendingTasks = new ConcurrentHashMap<>();
    /**
     * At most three downloads run at once; further submitted tasks wait in the pool's queue.
     */
    public ExecutorService executor = Executors.newFixedThreadPool(3);

    public MediaLoader(ThumbStore thumbStore) {
        this.thumbStore = thumbStore;
    }

    /**
     * Fetches a plain picture's or video's thumbnail from the listing's thumbnail url, stores it
     * (dated by the file's local_mtime) and tells the handler. Nothing is stored when it fails.
     */
    public class ThumbnailTask implements Runnable {
        public final MediaLoader mediaLoader;
        public final FileInfo fileInfo;
        public final String accessToken;
        public final String url;

        public ThumbnailTask(MediaLoader mediaLoader, FileInfo fileInfo, String token, String url) {
            this.mediaLoader = mediaLoader;
            this.fileInfo = fileInfo;
            this.accessToken = token;
            this.url = url;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                // The token is appended with '&', so url must already carry a query string.
                connection = HttpUtils.openConnection(url + "&access_token=" + accessToken, "pan.baidu.com");
                // Any status other than 200 ends the task without storing anything or messaging
                // the handler.
                if (connection.getResponseCode() != 200)
                    return;
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Reads the whole body into memory in 8 KB chunks until read returns -1.
                for (int n; (n = in.read(buf)) != -1; )
                    out.write(buf, 0, n);
                byte[] data = out.toByteArray();
                // Decoding first means bytes that are not an image are neither saved nor cached.
                Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bm == null)
                    return;
                // The encoded bytes are saved, not the bitmap. Both stores are filled before
                // message 1, so the receiving handler finds the entry in the cache.
                NetDiskDatabase.instance.thumbsTable.saveThumb(fileInfo.md5, fileInfo.local_mtime, null, data);
                mediaLoader.thumbStore.cache.put(fileInfo.md5, new ThumbEntry(bm, fileInfo.local_mtime));
                mediaLoader.handlers.get(fileInfo.md5).sendEmptyMessage(1);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including the early returns.
                if (connection != null)
                    connection.disconnect();
            }
        }
    }
}
