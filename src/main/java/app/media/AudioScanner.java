/*
 * Loads audio rows from the shared external MediaStore audio table into the folder-grouped lists
 * of ScannerBase. scanAll queries every row without a duplicate check. scanFile queries only the
 * row whose _data equals one path, with the duplicate check on. It fires the finish listeners only
 * when that row was added. scanAudio does the shared work: it reads each row, repairs a bad size
 * or a missing name, wraps the row in an AudioItem and hands it to addItem.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.selmezo.util.FileItem;

import java.io.File;

public class AudioScanner extends ScannerBase{
    public AudioScanner(Context context){
        super(context);
    }

    @Override
    public boolean scanFile(String filePath){
        boolean toNotify = false;
        // Single quotes are doubled so the path stays one SQL literal, e.g. /x/it's.mp3 becomes
        // _data = '/x/it''s.mp3'. The duplicate check makes addItem skip an item already held in
        // its folder list by equals.
        int audioCount = scanAudio("_data = '" + String.valueOf(filePath).replace("'", "''") + "'", true);
        if(audioCount > 0){
            toNotify = true;
        }

        if(toNotify){
            notifyScanFinished();
        }
        return toNotify;
    }

    @Override
    public void scanAll(){
        // A null selection returns every audio row; the duplicate check is off because the lists
        // are filled from scratch.
        scanAudio(null, false);
    }

    /**
     * Returns how many rows reached addItem. Rows come newest first, but insertSorted re-places
     * each one by size inside its folder.
     */
    public int scanAudio(String selection, boolean needCheckDup) {
        int count = 0;
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        android.content.ContentResolver resolver = context.getContentResolver();
        String[] fields = { MediaStore.Audio.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATE_MODIFIED };
        Cursor cursor = resolver.query(uri, fields, selection, null, MediaStore.Audio.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                    // A negative MediaStore size is replaced by the file's length on disk, which
                    // is 0 if the file is missing.
                    if(size < 0){
                        Log.e("dml", "this video size < 0 " + filePath);
                        File file = new File(filePath);
                        size = file.length();
                    }
                    String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    // When DISPLAY_NAME is null, the name falls back to the last segment of the
                    // path, e.g. /m/song.mp3 gives song.mp3.
                    if(fileName == null){
                        File f = new File(filePath);
                        fileName = f.getName();
                    }
                    long modified = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
                    addItem(new AudioItem(id, fileName, filePath, modified, size, duration, FileItem.Type.AUDIO, false), needCheckDup);
                    ++count;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            cursor.close();
        }
        return count;
    }
}
