/*
 * Turns MediaStore Files rows of .snd files into encrypted items and hands each one to another
 * scanner through ScanerRegistry.instance. scanFile looks up one path, checks for duplicates and
 * sends a notification when anything was added. scanAll sweeps every row ending in .snd, with no
 * duplicate check and no notification. Both go through scanSnd, which reads each file's header to
 * choose where the item goes.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import app.netdisk.ScanerRegistry;

import com.selmezo.core.ScanerType;
import com.selmezo.util.FileItem;

import java.io.File;

/**
 * Finds encrypted .snd files in the MediaStore Files table. Each is added, as encrypted, to the
 * scanner of its original type: pictures and videos to the album, audio to the audio page and
 * the rest to the documents page. Files whose header cannot be read are left out.
 */
public class SndScanner extends ScannerBase {
    public SndScanner(Context context){
        super(context);
    }

    @Override
    public boolean scanFile(String filePath){
        boolean toNotify = false;
        // Single quotes are doubled so the path stays one SQL string literal: /a/it's.snd becomes
        // _data = '/a/it''s.snd'.
        int sndCount = scanSnd("(_data = '" + String.valueOf(filePath).replace("'", "''") + "')", true);
        // The count only rises for rows handed to a scanner, so an unknown type or an unreadable
        // header causes no notification.
        if (sndCount > 0) {
            toNotify = true;
        }

        if(toNotify){
            notifyScanFinished();
        }
        return toNotify;
    }

    @Override
    public void scanAll() {
        scanSnd("_data LIKE '%.snd'", false);
    }

    /**
     * Returns how many rows were added. Rows of another type leave through continue before the
     * increment. A row that throws is logged and skipped, and the rest are still read.
     */
    public int scanSnd(String selection, boolean needCheckDup) {
        int count = 0;
        android.content.ContentResolver resolver = context.getContentResolver();
        String[] fields = { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.DATA };
        Cursor files = resolver.query(MediaStore.Files.getContentUri("external"), fields,
                selection, null,
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
        if (files != null) {
            while (files.moveToNext()) {
                try {
                    int id = files.getInt(files.getColumnIndex(MediaStore.Files.FileColumns._ID));
                    String filePath = files.getString(files.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    long size = files.getLong(files.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
                    File file = new File(filePath);
                    // A negative SIZE column falls back to the file's length on disk.
                    if(size < 0){
                        size = file.length();
                    }
                    String fileName = file.getName();
                    long modified = files.getLong(files.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED));
                    // The type comes from the file's header, not from the .snd name.
                    FileItem.Type type = FileTypeResolver.resolve(filePath).getType();
                    ScanerRegistry registry = ScanerRegistry.instance;
                    if (type == FileItem.Type.PICTURE || type == FileItem.Type.VIDEO) {
                        registry.getScaner(ScanerType.ALBUM).addItem(new ImageItem(id, fileName, filePath, modified, size, 0, type, true), needCheckDup);
                    } else if (type == FileItem.Type.AUDIO) {
                        registry.getScaner(ScanerType.AUDIO).addItem(new AudioItem(id, fileName, filePath, modified, size, 0, type, true), needCheckDup);
                    } else if (type == FileItem.Type.DOC) {
                        registry.getScaner(ScanerType.DOC).addItem(new DocumentItem(id, fileName, filePath, modified, size, 0, type, true), needCheckDup);
                    } else {
                        continue;
                    }
                    ++count;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The cursor is closed only if the query returned one; a null cursor gives a count of
            // 0.
            files.close();
        }
        return count;
    }
}
