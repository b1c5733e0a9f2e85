/*
 * Abstract contract for a media item that can give its path, URI and a lazily loaded thumbnail
 * bitmap.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public abstract class ThumbnailSource {
    public abstract Bitmap getBitmap();
    public abstract String getPath();
    public abstract Uri getUri();
    public abstract boolean loadThumbnail(Context context);
}
