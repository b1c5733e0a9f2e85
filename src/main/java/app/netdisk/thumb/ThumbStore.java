package app.netdisk.thumb;

/**
 * The cloud thumbnails the sync service keeps for the cloud browser.
 */
public class ThumbStore {
    public ThumbCache cache = new ThumbCache();

    public ThumbStore() {
    }
}
