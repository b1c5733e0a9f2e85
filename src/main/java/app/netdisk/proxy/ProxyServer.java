/*
 * Runs a loopback HTTP server that streams a source's bytes through a per-url ProxyClient and its
 * file cache. Callers register a url with subscribe or startCaching, which put the client in the
 * shared clients map under clientsLock; startCaching also trims the cache directory and starts the
 * client on a mapped file named from the url. getProxyUrl builds a link to this server, and each
 * accepted connection runs serve on its own thread, which finds the client by the decoded path and
 * answers 404 until caching has started. release and clearCache take the client out of the map,
 * and clearCache also deletes the file and the stored source info.
 */
package app.netdisk.proxy;

import com.selmezo.videocache.ProxyCacheException;

import app.net.callbacks.ResultCallback;
import proxy.cache.Source;
import proxy.cache.SourceInfo;
import proxy.cache.disk.LimitedDiskUsage;
import proxy.cache.disk.MappedFileCache;
import util.log.LoggerFactoryLite;
import util.log.LoggerLite;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local caching proxy on 127.0.0.1: the player gets getProxyUrl(url) and reads the (decrypted)
 * bytes of url through the cache, with Range requests answered by 206.
 */
public class ProxyServer {
    public static final LoggerLite LOG = LoggerFactoryLite.getLogger("ProxyServer");
    /**
     * Matches a start with an optional end. A header with no start number, such as bytes=-500,
     * does not match, so that request is answered as a full 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /**
     * Guards clients and the check-then-register steps in getClient, subscribe, startCaching,
     * release and serve, which run on caller threads and request threads.
     */
    public final Object clientsLock = new Object();
    /**
     * Keyed by the url as given by callers, which is also what serve gets back after decoding the
     * request path.
     */
    public final Map<String, ProxyClient> clients = new HashMap<>();
    public final ProxyConfig config;
    public final ResultCallback callback;
    public final ServerSocket serverSocket;

    public ProxyServer(ProxyConfig config, ResultCallback callback) {
        this.config = config;
        this.callback = callback;
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("Error starting local proxy server", e);
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop stops only once the server socket is closed; an accept error is logged
                // and the loop goes on.
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        // Each connection gets its own thread, so a long response does not hold up
                        // the next accept.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "ProxyRequest").start();
                    } catch (IOException e) {
                        LOG.warn("Error accepting proxy connection", e);
                    }
                }
            }
        }, "ProxyServer");
        // As a daemon thread the accept loop does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * url 的客户端；还没有时给一个未登记的新客户端（释放之后再取不会留下客户端）
     */
    public ProxyClient getClient(String url) throws ProxyCacheException {
        synchronized (clientsLock) {
            ProxyClient client = clients.get(url);
            // The new client is not put in the map here, so a client fetched after release is not
            // tracked until subscribe or startCaching registers it.
            return client != null ? client : new ProxyClient(url, newSource(url));
        }
    }

    /**
     * 登记 url 的客户端并加入监听者；已经在缓存（或已经失败）时，把当前进度（或错误）也告诉这个后来的监听者
     */
    public void subscribe(final CacheListener listener, String url) throws ProxyCacheException {
        synchronized (clientsLock) {
            // getClient and put run under the same lock, so two subscribers of one url share one
            // client.
            final ProxyClient client = getClient(url);
            clients.put(url, client);
            client.listeners.add(listener);
            // The failure state is captured now, but the posted task reads client.error when it
            // runs.
            final boolean failed = client.errorReported;
            if (failed || client.cache != null) {
                client.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The listener may have been removed between posting and running, so
                            // the task checks first and then reports nothing.
                            if (!client.listeners.contains(listener)) {
                                return;
                            } else if (failed) {
                                listener.onError(client.error);
                            } else if (client.error == null && client.cache.available() > 0) {
                                listener.onCacheAvailable(client.cache, client.url, client.percents());
                            }
                        } catch (ProxyCacheException e) {
                            LOG.warn("Error reporting the cache of " + client.url, e);
                        }
                    }
                });
            }
        }
    }

    /**
     * 开始把 url 缓存到 cacheRoot 下的文件（先按磁盘上限清理旧文件）
     */
    public void startCaching(String url) throws ProxyCacheException {
        ProxyClient client;
        synchronized (clientsLock) {
            client = getClient(url);
            clients.put(url, client);
        }
        // Locking the client makes concurrent calls for one url create only one cache; later calls
        // see cache set and do nothing.
        synchronized (client) {
            if (client.cache == null) {
                // Trimming comes before the new file is created, so the directory is cut back to
                // the limit first.
                trim();
                client.start(new MappedFileCache(new File(config.cacheRoot, config.fileNameGenerator.generate(url))));
            }
        }
    }

    public String getProxyUrl(String url) throws ProxyCacheException {
        try {
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ProxyCacheException("Error encoding url " + url, e);
        }
    }

    public void release(String url) throws ProxyCacheException {
        ProxyClient client;
        synchronized (clientsLock) {
            // Removal is under the lock, while the client's own release runs outside it.
            client = clients.remove(url);
        }
        if (client != null) {
            client.release();
        }
    }

    public void clearCache(String url) throws ProxyCacheException {
        // The client is released before its file, named by the same generator as in startCaching,
        // is deleted and its stored source info removed.
        release(url);
        new File(config.cacheRoot, config.fileNameGenerator.generate(url)).delete();
        config.sourceInfoStorage.remove(url);
    }

    /**
     * "snd://" + dlink：网盘加密文件；http(s)：网盘非加密文件；其余：本地 .snd 文件
     */
    public Source newSource(String url) {
        if (url.startsWith("snd://")) {
            return new SndSource(url, new HttpUrlSource(url.substring(6), config.headerSource, config.sourceInfoStorage));
        }
        // Matches both http and https; any other url is taken as a local file path with no remote.
        if (url.startsWith("http")) {
            return new HttpUrlSource(url, config.headerSource, config.sourceInfoStorage);
        }
        return new SndSource(url, null);
    }

    /**
     * 删除最旧的缓存文件，直到总大小不超过上限
     */
    public void trim() {
        File[] files = config.cacheRoot.listFiles();
        // Only a LimitedDiskUsage has a size limit, and listFiles gives null when the directory
        // cannot be listed.
        if (!(config.diskUsage instanceof LimitedDiskUsage) || files == null) {
            return;
        }
        // Oldest modification time first, so the loop below deletes the oldest files first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        // With maxSize 100 and files of 40 (oldest), 50 and 30 bytes, total starts at 120; the
        // 40-byte file is deleted and the loop stops at 80.
        for (File file : files) {
            if (total <= ((LimitedDiskUsage) config.diskUsage).maxSize) {
                break;
            }
            total -= file.length();
            file.delete();
        }
    }

    /**
     * 一个播放器请求：GET /<url 编码>，可带 Range: bytes=start-[end]
     */
    public void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String request = reader.readLine();
            // The request line is "GET /<encoded url> HTTP/1.1"; the second space-separated token
            // is the path and substring(1) drops its slash.
            String url = URLDecoder.decode(request.split(" ")[1].substring(1), "UTF-8");
            long start = 0;
            long end = -1;
            boolean partial = false;
            String line;
            // Headers are read up to the blank line that ends the request head.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                Matcher matcher = RANGE.matcher(line);
                // The header name is matched in any letter case, and find lets the pattern start
                // after "Range: ".
                if (line.toLowerCase(Locale.US).startsWith("range:") && matcher.find()) {
                    partial = true;
                    start = Long.parseLong(matcher.group(1));
                    // An empty end means to the end of the source, marked as -1 until length is
                    // known.
                    end = matcher.group(2).isEmpty() ? -1 : Long.parseLong(matcher.group(2));
                }
            }
            ProxyClient client;
            synchronized (clientsLock) {
                client = clients.get(url);
            }
            OutputStream out = socket.getOutputStream();
            // Only a registered client whose caching has started can be served.
            if (client == null || client.cache == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                return;
            }
            // The id from newRequest goes with every read of this response.
            int requestId = client.newRequest();
            long length = client.source.length();
            String mime = client.source.getMime();
            // The callback hears each request's url with its current length and type.
            if (callback != null) {
                callback.onResult(url, new SourceInfo(url, length, mime));
            }
            // With length 1000 and "bytes=200-", end becomes 999, giving Content-Length 800 and
            // Content-Range bytes 200-999/1000.
            if (end < 0 || end >= length) {
                end = length - 1;
            }
            // Without a Range header the response is a 200 covering the whole source from 0.
            StringBuilder head = new StringBuilder(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            head.append("Accept-Ranges: bytes\r\n");
            if (mime != null) {
                head.append("Content-Type: ").append(mime).append("\r\n");
            }
            head.append("Content-Length: ").append(end - start + 1).append("\r\n");
            if (partial) {
                head.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes("UTF-8"));
            byte[] buffer = new byte[64 * 1024];
            // Each step reads at most 64 KiB, shortening the last one; for 0..99999 the reads are
            // 65536 and then 34464 bytes. The min never exceeds the buffer length, so the int cast
            // keeps the value.
            for (long pos = start; pos <= end; ) {
                int n = client.read(buffer, pos, (int) Math.min(buffer.length, end - pos + 1), requestId);
                out.write(buffer, 0, n);
                pos += n;
            }
            out.flush();
        } catch (Exception e) {
            LOG.warn("Error processing request", e);
        } finally {
            try {
                // The socket is closed whatever happened, which matches the Connection: close
                // header.
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
