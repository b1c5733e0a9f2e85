/*
 * Document entry type that passes every constructor argument unchanged to FileItem and adds no
 * fields or behaviour.
 */
package app.media;

import com.selmezo.util.FileItem;

public class DocumentItem extends FileItem {
    public DocumentItem(int id, String name, String path, long modified, long size, int duration, FileItem.Type type, boolean encrypted) {
        super(id, name, path, modified, size, duration, type, encrypted);
    }
}
