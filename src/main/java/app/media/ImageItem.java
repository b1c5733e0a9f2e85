package app.media;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.selmezo.core.KeyItem;
import com.selmezo.core.MyException;
import com.selmezo.ui.NetDiskSyncService;
import com.selmezo.util.FileItem;

import java.io.File;

/**
 * FileItem subclass for album rows, pictures and videos. An encrypted item is a .snd file:
 * its thumbnail is the one embedded in it, and it is opened through a decrypted copy.
 */
public class ImageItem extends FileItem {

    public ImageItem(int id, String name, String path, long modified, long size, int duration, Type type, boolean encrypted) {
        super(id, name, path, modified, size, duration, type, encrypted);
    }

    /**
     * MediaStore's mini thumbnail by fileId, or for an encrypted item the one embedded in the file,
     * cropped to w x h. Null when there is none.
     */
    @Override
    public Bitmap getThumbnail(Context context, int w, int h) {
        ContentResolver resolver = context.getContentResolver();
        Bitmap bm;
        if (this.encrypted) {
            bm = FileUtils.getFileBitmap(context, this.path);
        } else if (this.type == Type.VIDEO) {
            bm = MediaStore.Video.Thumbnails.getThumbnail(resolver, this.fileId, MediaStore.Video.Thumbnails.MINI_KIND, null);
        } else {
            bm = MediaStore.Images.Thumbnails.getThumbnail(resolver, this.fileId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        }
        return bm == null ? null : ThumbnailUtils.extractThumbnail(bm, w, h);
    }

    /**
     * An encrypted item is decrypted into the cache folder ("a.jpg.snd" gives "a.jpg") and that copy's
     * URI is returned; a plain item returns its own.
     */
    @Override
    public Uri getDecryptedUri(KeyItem keyItem, Context context) throws MyException {
        if (!this.encrypted) {
            return super.getDecryptedUri(keyItem, context);
        }
        File out = new File(context.getCacheDir(), FileUtils.getLinkPath(new File(this.path).getName()));
        NetDiskSyncService.decryptFile(keyItem, this.path, out.getAbsolutePath());
        return FileUtils.getUriForFile(context, out);
    }
}
