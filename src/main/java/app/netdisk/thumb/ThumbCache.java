/*
 * Looks up thumbnails by md5 in a concurrent map and, on a miss, loads the row from the database's
 * thumbs table, keeping it only when it has a bitmap. A miss with no usable row is not remembered,
 * so each later find queries the table again.
 */
package app.netdisk.thumb;

import app.netdisk.NetDiskDatabase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thumbnails by remote md5: in memory, else from the baidu_thumbs table.
 */
public class ThumbCache {
    public final Map<String, ThumbEntry> entries = new ConcurrentHashMap<>();

    public ThumbEntry find(String md5) {
        ThumbEntry entry = entries.get(md5);
        if (entry == null) {
            NetDiskDatabase.Thumb thumb = NetDiskDatabase.instance.thumbsTable.getThumb(md5);
            if (thumb != null && thumb.bitmap != null) {
                entry = new ThumbEntry(thumb.bitmap, thumb.tokenDate);
                entries.put(md5, entry);
            }
        }
        return entry;
    }

    public void put(String md5, ThumbEntry entry) {
        entries.put(md5, entry);
    }
}
