package app.netdisk.thumb;

import android.graphics.Bitmap;

/**
 * A cloud file's thumbnail and its date (seconds).
 */
public class ThumbEntry {
    public Bitmap bm;
    public long tokenDate;

    public ThumbEntry(Bitmap bm, long tokenDate) {
        this.bm = bm;
        this.tokenDate = tokenDate;
    }
}
