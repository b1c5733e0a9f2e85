/*
 * Disk usage limited to a fixed maximum size, which the constructor rejects unless it is strictly
 * positive.
 */
package proxy.cache.disk;

/**
 * 磁盘空间有限
 */
public class LimitedDiskUsage extends DiskUsage{
    public final long maxSize;

    public LimitedDiskUsage(long maxSize) {
        if(maxSize <= 0){  //容量有效性判断
            throw new IllegalArgumentException("Max size must be positive number!");
        }else{
            this.maxSize = maxSize;
        }
    }
}
