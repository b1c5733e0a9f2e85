/*
 * Loads office and PDF documents from the MediaStore files table into the folder-grouped lists of
 * ScannerBase. Both scan entry points pass a SQL filter on _data suffixes to scanDocuments. That
 * method drops cloud, temporary and cache copies and adds each remaining row as a DOC item.
 * scanFile narrows the filter to one path, checks for duplicates and fires the finish listeners
 * only if that row was added.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.selmezo.util.FileItem;

import java.io.File;

public class DocumentScanner extends ScannerBase {
    public DocumentScanner(Context context){
        super(context);
    }

    @Override
    public boolean scanFile(String filePath){
        boolean toNotify = false;
        // Only a file with one of scanAll's document suffixes is added; /x/a.jpg is not.
        int docCount = scanDocuments("(_data = '" + String.valueOf(filePath).replace("'", "''") + "') and " +
                "(_data LIKE '%.pdf' or _data LIKE '%.doc' " +
                "or _data LIKE '%.docx' or _data LIKE '%.xlsx' or _data LIKE '%.xls' " +
                "or _data LIKE '%.ppt' or _data LIKE '%.pptx')", true);
        // docCount is 0 when the path has another suffix, has no MediaStore row or was skipped as
        // a temporary copy.
        if (docCount > 0) {
            toNotify = true;
        }

        if(toNotify){
            notifyScanFinished();
        }
        return toNotify;
    }

    @Override
    public void scanAll() {
        // SQLite LIKE ignores ASCII case, so /x/A.PDF also matches '%.pdf'; only these seven
        // suffixes are taken.
        scanDocuments("(_data LIKE '%.pdf' or _data LIKE '%.doc' " +
                        "or _data LIKE '%.docx' or _data LIKE '%.xlsx' or _data LIKE '%.xls' " +
                        "or _data LIKE '%.ppt' or _data LIKE '%.pptx')",
                false);
    }

    /**
     * Returns the number of rows added. Skipped or failing rows are not counted.
     */
    public int scanDocuments(String selection, boolean needCheckDup) {
        int count = 0;
        android.content.ContentResolver resolver = context.getContentResolver();
        // The generic files table is queried because documents have no typed MediaStore table like
        // audio or video.
        String[] fields = { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.DATA };
        Cursor files = resolver.query(MediaStore.Files.getContentUri("external"), fields,
                selection, null,
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
        if (files != null) {
            while (files.moveToNext()) {
                try {
                    int id = files.getInt(files.getColumnIndex(MediaStore.Files.FileColumns._ID));
                    String filePath = files.getString(files.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    // skip cloud, temporary and cache copies
                    boolean isTemp = filePath.indexOf("cn.wps.moffice_eng/.Cloud") >= 0 || filePath.indexOf(".temp") >= 0 || filePath.indexOf("cache") >= 0;
                    // Any path holding "cache" anywhere is skipped, e.g. /sdcard/cachefiles/a.pdf,
                    // and so is any path holding ".temp" or the cloud folder.
                    if (isTemp) {
                        continue;
                    }
                    long size = files.getLong(files.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
                    File file = new File(filePath);
                    // A negative size falls back to the file's length on disk.
                    if(size < 0){
                        size = file.length();
                    }
                    // DISPLAY_NAME is not queried, so the name always comes from the path.
                    String fileName = file.getName();
                    long modified = files.getLong(files.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED));
                    // Documents have no duration, so 0 is stored.
                    addItem(new DocumentItem(id, fileName, filePath, modified, size, 0, FileItem.Type.DOC, false), needCheckDup);
                    ++count;
                } catch (Exception ex) {
                    // A null _data value throws a NullPointerException in the indexOf checks
                    // above, which drops only that row.
                    ex.printStackTrace();
                }
            }
            files.close();
        }
        return count;
    }
}
