package proxy.cache;

import com.selmezo.videocache.ProxyCacheException;

import java.io.File;

/**
 * Cached window of a source: bytes from getOffset() up to available().
 */
public interface Cache {
    long available() throws ProxyCacheException;
    int read(byte[] data, long offset, int length);
    void append(byte[] data, long offset, int length) throws ProxyCacheException;
    void close() throws ProxyCacheException;
    void complete() throws ProxyCacheException;
    void setOffset(long offset) throws ProxyCacheException;
    boolean isCompleted();
    long getOffset();
    File getFile();
}
