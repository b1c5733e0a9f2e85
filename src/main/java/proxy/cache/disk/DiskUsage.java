package proxy.cache.disk;

/**
 * 磁盘空间不限制；LimitedDiskUsage 给出上限
 */
public class DiskUsage {
}
