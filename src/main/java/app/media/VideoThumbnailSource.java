/*
 * Thumbnail source for a video known by MediaStore id and file path. loadThumbnail asks MediaStore
 * for the id's thumbnail when an id is set and otherwise decodes a frame from the file. getUri
 * builds a URI from the path through FileUtils using the application context.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.selmezo.ui.MyApp;

public class VideoThumbnailSource extends ThumbnailSource {
    public String path;
    public Bitmap thumbnail = null;
    /**
     * -1 means the video has no MediaStore id, which switches loadThumbnail to decoding from the
     * file.
     */
    public int videoId = -1;

    public VideoThumbnailSource(int id, String path){
        this.path = path;
        this.videoId = id;
    }

    @Override
    public Bitmap getBitmap(){
        return thumbnail;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public Uri getUri() {
        return FileUtils.getUriForFile(MyApp.appContext, path);
    }

    @Override
    public boolean loadThumbnail(Context context){
        // MediaStore's mini thumbnail is tried first, then the smaller micro one. The path is not
        // used in this branch.
        if(videoId != -1) {
            thumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), videoId,
                MediaStore.Video.Thumbnails.MINI_KIND, null);
            if (thumbnail == null) {
                thumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), videoId,
                    MediaStore.Video.Thumbnails.MICRO_KIND, null);
            }
        }
        else {
            // Decodes a frame from the file itself; this can be slow and returns null if the file
            // cannot be read as video.
            thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
        }
        return thumbnail != null;
    }
}
