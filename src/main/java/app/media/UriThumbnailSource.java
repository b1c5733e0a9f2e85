/*
 * Thumbnail source built from a content URI. loadThumbnail queries that URI, takes the first row's
 * file path and video id, and asks MediaStore for the mini thumbnail of that id. Until it
 * succeeds, path and thumbnail stay null, and getBitmap and getPath return those null values.
 */
package app.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

public class UriThumbnailSource extends ThumbnailSource {
    public Uri uri = null;
    public Bitmap thumbnail = null;
    public String path = null;
    /**
     * Filled from the queried row's _ID by loadThumbnail; it is 0 until then.
     */
    public int videoId;

    public UriThumbnailSource(Uri uri){
        this.uri = uri;
    }

    @Override
    public Bitmap getBitmap(){ return thumbnail;}

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public Uri getUri() { return this.uri; }

    @Override
    public boolean loadThumbnail(Context context){
        ContentResolver resolver = context.getContentResolver();
        Cursor videoCursor = resolver.query(uri, null, null, null, null);
        if (videoCursor == null) {
            return false;
        }
        if (videoCursor.moveToFirst()) {
            int id = videoCursor.getInt(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
            String title = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
            this.path = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
            int duration = videoCursor.getInt(videoCursor.getColumnIndexOrThrow((MediaStore.Video.Media.DURATION)));
            long size = videoCursor.getLong(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
            String path = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
            this.videoId = videoCursor.getInt(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
            // MINI_KIND asks for the larger of the two standard MediaStore thumbnail sizes. It can
            // return null, which is stored as is.
            this.thumbnail = MediaStore.Video.Thumbnails.getThumbnail(resolver, this.videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
            videoCursor.close();
        }
        else {
            videoCursor.close();
            return false;
        }
        return true;
    }
}
