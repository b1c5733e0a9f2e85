/*
 * Reads a remote file for the proxy cache over HTTP, starting at any byte offset through a Range
 * header. The first connection records the total length and content type in SourceInfoStorage
 * under the url. The constructor reads that entry back, so a later instance for the same url skips
 * the probe. open keeps the connection and its stream until close; length and getMime make a
 * throwaway connection only while no info is known.
 */
package app.netdisk.proxy;

import com.selmezo.videocache.ProxyCacheException;

import app.net.headers.HeaderSource;
import app.netdisk.proxy.callbacks.SourceInfoStorage;
import base.util.HttpUtils;
import proxy.cache.Source;
import proxy.cache.SourceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * 网盘下载链接（dlink）：带 Range 的 GET，长度和类型记入 SourceInfoStorage
 */
public class HttpUrlSource implements Source {
    public final String url;
    public final HeaderSource headers;
    public final SourceInfoStorage storage;
    /**
     * Null until storage or the first connection supplies it.
     */
    public SourceInfo info;
    public HttpURLConnection connection = null;
    public InputStream input = null;

    public HttpUrlSource(String url, HeaderSource headers, SourceInfoStorage storage) {
        this.url = url;
        this.headers = headers;
        this.storage = storage;
        this.info = storage.get(url);
    }

    @Override
    public boolean isOpen() {
        // Open means a stream was obtained; close clears it.
        return input != null;
    }

    @Override
    public String getMime() throws ProxyCacheException {
        return fetchInfo().mime;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public long length() throws ProxyCacheException {
        return fetchInfo().length;
    }

    @Override
    public void open(long offset) throws ProxyCacheException {
        // ProxyClient.run calls close before each open.
        connection = connect(offset);
        try {
            input = connection.getInputStream();
        } catch (IOException e) {
            throw new ProxyCacheException("Error opening connection for " + url, e);
        }
    }

    @Override
    public int read(byte[] buffer) throws ProxyCacheException {
        try {
            return input.read(buffer);
        } catch (IOException e) {
            throw new ProxyCacheException("Error reading data from " + url, e);
        }
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.disconnect();
        }
        connection = null;
        input = null;
    }

    /**
     * 长度和类型未知时先请求一次
     */
    public SourceInfo fetchInfo() throws ProxyCacheException {
        if (info == null) {
            // The probe fills info as a side effect of connect and is closed at once without
            // reading its body.
            connect(0).disconnect();
        }
        return info;
    }

    /**
     * 从 offset 起请求；首次应答给出总长度（206 的 Content-Range，否则 Content-Length）和类型
     */
    public HttpURLConnection connect(long offset) throws ProxyCacheException {
        try {
            HttpURLConnection conn = HttpUtils.openConnection(url, "pan.baidu.com");
            // Extra headers come per url from HeaderSource.
            for (Map.Entry<String, String> header : headers.getHeaders(url).entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // The range is always open-ended, from offset to the end, even at 0.
            conn.setRequestProperty("RANGE", "bytes=" + offset + "-");
            int code = conn.getResponseCode();
            if (code != 200 && code != 206) {
                conn.disconnect();
                throw new ProxyCacheException("Error opening " + url + ", response code " + code);
            }
            if (info == null) {
                String range = conn.getHeaderField("Content-Range");
                // The total is the part after the last '/', so "bytes 100-999/1000" gives 1000. A
                // 200 carries the whole file, so its Content-Length is used, which is -1 when the
                // header is missing.
                long length = range != null ? Long.parseLong(range.substring(range.lastIndexOf('/') + 1))
                        : conn.getContentLengthLong();
                info = new SourceInfo(url, length, conn.getContentType());
                // Only the first successful connection records info; later ones leave it
                // unchanged.
                storage.put(url, info);
            }
            return conn;
        } catch (IOException e) {
            throw new ProxyCacheException("Error opening connection for " + url, e);
        }
    }
}
