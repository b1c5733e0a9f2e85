/*
 * Loads pictures and videos from their MediaStore tables into the folder-grouped lists of
 * ScannerBase. scanAll runs the image query and then the video query, each filtered by MIME prefix
 * and without a duplicate check. scanFile first works out the file's MIME type. It then runs only
 * the matching query for that one path, with the duplicate check on, and fires the finish
 * listeners if a row was added. scanImages and scanVideos both turn each row into an ImageItem and
 * pass it to addItem.
 */
package app.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.selmezo.util.FileItem;

import java.io.File;

public class MediaStoreScanner extends ScannerBase {
    public MediaStoreScanner(Context context){
        super(context);
    }

    @Override
    public boolean scanFile(String filePath){
        String type = FileUtils.getMimeType(filePath);
        boolean toNotify = false;
        // Only "image..." or "video..." types are scanned. Any other type queries nothing and
        // returns false.
        if(type.startsWith("image")){
            // Doubling single quotes keeps the path one SQL literal, e.g. a'b.jpg becomes
            // 'a''b.jpg'.
            int imageCount = scanImages("_data = '" + String.valueOf(filePath).replace("'", "''") + "'", true);
            if(imageCount > 0){
                toNotify = true;
            }
        }
        else if(type.startsWith("video")){
            int videoCount = scanVideos("_data = '" + String.valueOf(filePath).replace("'", "''") + "'", true);
            if (videoCount > 0) {
                toNotify = true;
            }
        }

        if(toNotify){
            notifyScanFinished();
        }
        return toNotify;
    }

    @Override
    public void scanAll(){
        // Images are all added before any video. Each addItem call reports progress to the scan
        // listeners as it goes.
        scanImages("mime_type LIKE 'image/%'", false);
        scanVideos("mime_type LIKE 'video/%'", false);
    }

    /**
     * One try block wraps the whole query and loop. An exception in any row stops every remaining
     * row and returns the count so far, unlike scanVideos, which skips only the failing row.
     */
    public final int scanImages(String selection, boolean needCheckDup) {
        int count = 0;
        Uri uri = MediaStore.Files.getContentUri("");
        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        String[] fields = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED };
        try {
            Cursor cursor = resolver.query(
                    uri,
                    fields,
                    selection,
                    null,
                    // sort descend
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            if (cursor == null) {
                return count;
            }
            while (cursor.moveToNext()) {
                String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                // A negative size is replaced by the length on disk. The log text says video
                // although these are images.
                if(size < 0){
                    Log.e("dml", "this video size < 0 " + filePath);
                    File file = new File(filePath);
                    size = file.length();
                }
                String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                long modified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                // Pictures carry no duration, so 0 is stored, with type PICTURE.
                addItem(new ImageItem(id, fileName, filePath, modified, size, 0, FileItem.Type.PICTURE, false), needCheckDup);
                ++count;
            }

            cursor.close();
        } catch (Exception ex) {
            Log.d("d", "scan picture", ex);
        }
        return count;
    }

    /**
     * Returns how many video rows were added. Each row has its own try block, so one bad row is
     * skipped without ending the loop.
     */
    public final int scanVideos(String selection, boolean needCheckDup) {
        int count = 0;
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        // The Images constants used here are shared MediaColumns names, so they resolve in the
        // video table too; only DURATION comes from Video.
        String[] fields = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED };
        Cursor cursor = resolver.query(uri, fields, selection, null, MediaStore.Video.Media.DATE_MODIFIED + " desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    if(size < 0){
                        Log.e("dml", "this video size < 0 " + filePath);
                        File file = new File(filePath);
                        size = file.length();
                    }

                    String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    long modified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                    // Videos are wrapped in ImageItem as well. The VIDEO type and the real
                    // duration tell them apart from pictures.
                    addItem(new ImageItem(id, fileName, filePath, modified, size, duration, FileItem.Type.VIDEO, false), needCheckDup);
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
