/*
 * Bundles the five collaborators the local proxy reads, each fixed at construction: the cache
 * directory and the generator that names a url's file in it, the disk-usage policy checked when
 * trimming, the store of source lengths and types, and the header source handed to remote sources.
 */
package app.netdisk.proxy;

import app.net.headers.HeaderSource;
import app.netdisk.proxy.callbacks.SourceInfoStorage;
import proxy.cache.disk.DiskUsage;
import proxy.cache.disk.Md5FileNameGenerator;

import java.io.File;

/**
 * 代理配置：缓存目录、缓存文件名、磁盘空间、源信息存储、请求头
 */
public class ProxyConfig {
    public final File cacheRoot;
    public final Md5FileNameGenerator fileNameGenerator;
    public final DiskUsage diskUsage;
    public final SourceInfoStorage sourceInfoStorage;
    public final HeaderSource headerSource;

    public ProxyConfig(File cacheRoot, Md5FileNameGenerator fileNameGenerator, DiskUsage diskUsage,
                       SourceInfoStorage sourceInfoStorage, HeaderSource headerSource) {
        this.cacheRoot = cacheRoot;
        this.fileNameGenerator = fileNameGenerator;
        this.diskUsage = diskUsage;
        this.sourceInfoStorage = sourceInfoStorage;
        this.headerSource = headerSource;
    }
}
