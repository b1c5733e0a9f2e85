/*
 * Contract for a byte source: open it at an offset, read into buffers, query length and MIME type,
 * then close it.
 */
package proxy.cache;

import com.selmezo.videocache.ProxyCacheException;

public interface Source {
    boolean isOpen();
    String getMime() throws ProxyCacheException;
    String getUrl();

    void close();//关闭
    int read(byte[] buffer) throws ProxyCacheException;//读取
    void open(long offset) throws ProxyCacheException;//打开
    long length() throws ProxyCacheException;
}
