/*
 * Caches a stream in a file through a sliding 200 MB memory-mapped window: a writer appends bytes
 * at the window end and a reader copies them out by absolute file position. offset is the file
 * position where the window starts and size is the number of bytes written into it, so offset +
 * size is the end of the cached data. When an append would overflow the window, the writer waits
 * on the semaphore until read reports the reader within 50 MB of the window end, then remaps the
 * window 100 MB further on. setOffset restarts the window elsewhere and wakes blocked writers; the
 * lock guards buffer, offset and size.
 */
package proxy.cache.disk;

import com.selmezo.videocache.ProxyCacheException;

import proxy.cache.Cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 文件内存映射
 */
public class MappedFileCache implements Cache {

    public MappedByteBuffer buffer = null;
    public RandomAccessFile randomAccessFile;
    public long size = 0;
    public boolean completed = false;
    public File file = null;
    public FileChannel channel = null;
    public long offset = 0;
    public long readOffset = 0;
    public Semaphore semaphore = null;
    public Lock lock = new ReentrantLock();


    public MappedFileCache(File file) throws ProxyCacheException {
        this.file = file;
        this.semaphore = new Semaphore(0);
        try {
            FileUtils.makeDir(file.getParentFile());
            this.randomAccessFile = new RandomAccessFile(file.getPath(), "rw");
            this.channel = randomAccessFile.getChannel();
            // Mapping past the file's end in READ_WRITE mode grows the file to 200 MB, which is
            // why complete() later truncates it.
            buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, 209715200L);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ProxyCacheException("Error using file " + file + " as disc cache", e);
        }
    }

    /**
     * 截断缓存文件并标记缓存完成
     */
    @Override
    public void complete() throws ProxyCacheException {
        try {
            // Cuts off the unused tail that the mapping added; for example, 30 MB written from
            // offset 0 leaves a 30 MB file.
            channel.truncate(offset + size);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ProxyCacheException("Error when force cache file", e);
        }
        completed = true;
    }

    /**
     * 获取缓存范围
     */
    @Override
    public long available() {
        return offset + size;
    }

    /**
     * 缓存写数据
     */
    @Override
    public void append(byte[] data, long offset, int length) throws ProxyCacheException {
        // The window is full. Block until the reader is within 50 MB of the window end, then slide
        // the window 100 MB forward. Example: offset 0 and size 200 MB become offset 100 MB and
        // size 100 MB. An interrupt ends the wait with an exception and the thread's flag set.
        if (size + length > 209715200L) {
            // 映射区写满时等待读取跟上，再把映射窗口后移100MB
            while (209715200L - (readOffset - this.offset) > 52428800L &&
                    size + length > 209715200L) {
                try {
                    semaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    throw new ProxyCacheException("Interrupted while waiting for the reader", e);
                }

            }
            lock.lock();
            try {
                // setOffset may have emptied the window while this writer waited: then it stays
                if (size + length > 209715200L) {
                    long pos = (this.offset + 104857600L);
                    buffer = channel.map(FileChannel.MapMode.READ_WRITE, pos, 209715200L);
                    size -= (pos - this.offset);
                    this.offset = pos;
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new ProxyCacheException("Error map cache file ", e);
            } finally {
                lock.unlock();
            }
        }
        lock.lock();
        // Only a write that starts exactly at the window end is stored; for example, offset 10
        // when offset + size is 8 returns without writing.
        if (offset - this.offset != size) {
            lock.unlock();
            return;
        }
        ((Buffer) buffer).position((int) size);
        buffer.put(data, 0, length);
        size += length;
        lock.unlock();
    }

    /**
     * 关闭并删除缓存文件
     */
    @Override
    public void close() throws ProxyCacheException {
        try {
            this.buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, 0);
            this.buffer = null;
            randomAccessFile.close();
            channel.close();
            file.delete();
            size = 0;
        } catch (IOException e) {
            e.printStackTrace();
            throw new ProxyCacheException("Error when close cache file", e);
        }
    }

    /**
     * 获取缓存偏移量
     */
    @Override
    public long getOffset() {
        return offset;
    }

    /**
     * 不提供文件，返回null
     */
    @Override
    public File getFile() {
        return null;
    }

    /**
     * 是否缓存完成
     */
    @Override
    public boolean isCompleted() {
        return completed;
    }

    /**
     * 读取缓存
     */
    @Override
    public int read(byte[] data, long offset, int length) {
        lock.lock();
        // The position is recorded even when the read misses the window, so the wait condition in
        // append sees where the reader is.
        this.readOffset = offset;
        long pos = offset - this.offset;
        if (pos < 0 || pos >= size) {
            lock.unlock();
            return -1;
        }
        // Clamps the read to the bytes written so far; for example, pos 90 with size 100 and
        // length 20 returns 10 bytes.
        if (pos + length > size) {
            length = (int) (size - pos);
        }
        ((Buffer) buffer).position((int) pos);
        buffer.get(data, 0, length);
        // Wakes a waiting writer once the reader is within 50 MB of the window end, for example
        // when readOffset is offset + 160 MB.
        if (209715200L - (readOffset - this.offset) <= 52428800L) {
            semaphore.release();
        }
        lock.unlock();
        return length;
    }

    @Override
    public void setOffset(long offset) throws ProxyCacheException {
        // When the start is unchanged, the window, its data and the completed flag stay as they
        // are.
        if (offset == this.offset) {
            return;
        }
        lock.lock();
        try {
            this.buffer = channel.map(FileChannel.MapMode.READ_WRITE, offset, 209715200L);
            // The new window starts empty and incomplete, so data must be appended again from the
            // new offset.
            completed = false;
            this.offset = offset;
            size = 0;
            // Releases one permit per queued thread so that each blocked append wakes and
            // re-checks its condition.
            if (semaphore.getQueueLength() > 0) {
                semaphore.release(semaphore.getQueueLength());
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new ProxyCacheException("Error map cache file ", e);
        } finally {
            lock.unlock();
        }
        return;
    }
}
