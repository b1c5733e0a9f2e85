/*
 * Runs one fetch thread that appends a source's bytes into a Cache, while reader threads block in
 * read until their position is cached. Both sides meet on this object's monitor. Readers set
 * seekTo and wake the writer; the writer applies seekTo at the top of its loop, reopens the source
 * at the window end, and calls notifyAll after each chunk. release stops the loop, and the cache
 * is closed either by release or by the thread's finally block. Progress and errors reach
 * CacheListeners on the main thread.
 */
package app.netdisk.proxy;

import android.os.Handler;
import android.os.Looper;

import com.selmezo.videocache.ProxyCacheException;

import proxy.cache.Cache;
import proxy.cache.Source;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One cached source. Its fetch thread copies the source into the cache at the end of the cached
 * window; a read outside the window moves the window there (seekTo) and the fetch thread reopens
 * the source at that offset.
 */
public class ProxyClient implements Runnable {
    public final String url;
    public final Source source;
    public final Collection<CacheListener> listeners = new CopyOnWriteArrayList<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * start must run before read, release or run, all of which use it.
     */
    public volatile Cache cache = null;
    public Thread thread = null;
    public boolean running = false;
    public volatile boolean released = false;
    public volatile ProxyCacheException error = null;
    public boolean errorReported = false;
    /**
     * -1 means no pending move; otherwise it is the offset the fetch loop hands to cache.setOffset
     * on its next turn.
     */
    public long seekTo = -1;
    /**
     * Counts newRequest calls; a read carrying an older number may not move the window.
     */
    public int requests = 0;

    public ProxyClient(String url, Source source) {
        this.url = url;
        this.source = source;
    }

    public synchronized void start(Cache cache) {
        this.cache = cache;
        running = true;
        thread = new Thread(this, "ProxyClient");
        thread.start();
    }

    /**
     * 新的播放器请求；只有最新的请求可以移动缓存窗口
     */
    public synchronized int newRequest() {
        // Example: two players get 1, then 2; a read tagged 1 that needs a seek then throws.
        return ++requests;
    }

    /**
     * 读取 pos 处的数据，未缓存时等待；pos 在缓存窗口之外时让抓取线程从 pos 重新开始
     */
    public int read(byte[] buffer, long pos, int length, int request) throws ProxyCacheException {
        while (true) {
            if (released) {
                throw new ProxyCacheException("Proxy client released: " + url);
            }
            if (error != null) {
                throw error;
            }
            // A positive count is returned at once; otherwise the reader checks the window and
            // waits.
            int n = cache.read(buffer, pos, length);
            if (n > 0) {
                return n;
            }
            synchronized (this) {
                // A pos before the window start or past its end cannot be served by the current
                // fetch, so the window must move; a pos inside the window only needs waiting.
                if (pos < cache.getOffset() || pos > cache.available()) {
                    if (request != requests) {
                        throw new ProxyCacheException("Request replaced by a newer one: " + url);
                    }
                    // Repeated turns for the same pos don't wake the writer again.
                    if (seekTo != pos) {
                        seekTo = pos;
                        wakeWriter();
                    }
                }
                try {
                    // Timed wait: notifyAll from each appended chunk wakes it early, otherwise it
                    // checks again every 100 ms.
                    wait(100);
                } catch (InterruptedException e) {
                    throw new ProxyCacheException("Interrupted while waiting for " + url, e);
                }
            }
        }
    }

    /**
     * 停止抓取；缓存文件在抓取线程结束时关闭并删除
     */
    public synchronized void release() throws ProxyCacheException {
        released = true;
        // While the thread runs, closing is left to its finally block; waking the thread breaks
        // any wait so it sees released.
        if (running) {
            wakeWriter();
        } else if (cache != null) {
            cache.close();
        }
    }

    /**
     * A writer waits in append while the window is full and the reader is far behind: a read at
     * the window end lets it slide the window and return.
     */
    private void wakeWriter() throws ProxyCacheException {
        // Reads one byte just before available() only for its effect on a blocked append; the byte
        // is thrown away.
        cache.read(new byte[1], cache.available() - 1, 1);
        notifyAll();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[64 * 1024];
        long pos = -1;
        try {
            while (!released) {
                synchronized (this) {
                    if (seekTo >= 0) {
                        // Done under the monitor so a reader's seekTo is not lost between the
                        // check and the reset.
                        cache.setOffset(seekTo);
                        seekTo = -1;
                    }
                }
                long end = cache.available();
                // pos follows the open stream. When it differs from the window end (first turn,
                // after a seek, after an early end) the source is reopened there. Example: after
                // setOffset(5000), end is 5000 while pos is old, so open(5000) runs.
                if (pos != end) {
                    source.close();
                    source.open(end);
                    pos = end;
                }
                // n is -1 when the source is not open.
                int n = source.isOpen() ? source.read(buffer) : -1;
                if (n > 0) {
                    cache.append(buffer, pos, n);
                    pos += n;
                    // Each chunk wakes waiting readers and posts progress.
                    notifyListeners(null, percents());
                } else if (source.isOpen() && pos < source.length()) {
                    // the stream ended early: reopen at the window end
                    pos = -1;
                } else {
                    // At the end of the data the cache is marked complete once, then the thread
                    // sleeps until a seek or release calls notifyAll.
                    source.close();
                    if (!cache.isCompleted()) {
                        cache.complete();
                        notifyListeners(null, percents());
                    }
                    synchronized (this) {
                        // Checked under the monitor so a seek or release made after the last turn
                        // is not slept through.
                        if (!released && seekTo < 0) {
                            wait();
                        }
                    }
                }
            }
        } catch (ProxyCacheException e) {
            // Errors after release are dropped. Otherwise error makes every waiting and later read
            // throw it.
            if (!released) {
                error = e;
                notifyListeners(e, 0);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            synchronized (this) {
                running = false;
                source.close();
                // Only a released client closes its cache here; otherwise running is false by now,
                // so a later release closes it.
                if (released) {
                    try {
                        cache.close();
                    } catch (ProxyCacheException e) {
                        ProxyServer.LOG.warn("Error closing cache of " + url, e);
                    }
                }
                // Wakes readers so they see error or released and stop waiting.
                notifyAll();
            }
        }
    }

    public int percents() throws ProxyCacheException {
        // Example: 250000 of 1000000 bytes gives 25; multiplying before dividing keeps the integer
        // result exact.
        return (int) (cache.available() * 100 / source.length());
    }

    /**
     * 在主线程通知监听者：缓存进度（百分比）或错误
     */
    public void notifyListeners(final ProxyCacheException e, final int percentsAvailable) {
        synchronized (this) {
            // notifyAll runs on the calling thread before the post, so readers don't wait for the
            // main thread.
            notifyAll();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CacheListener listener : listeners) {
                    if (e != null) {
                        listener.onError(e);
                    } else {
                        listener.onCacheAvailable(cache, url, percentsAvailable);
                    }
                }
                if (e != null) {
                    // Set on the main thread once every listener has received the error.
                    errorReported = true;
                }
            }
        });
    }
}
