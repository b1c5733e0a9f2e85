/*
 * Builds the thumbnail for one cloud file. A metadata command runs first, then one HTTP connection
 * reads the start of the file, FileTypeResolver parses that header and decrypts the thumbnail
 * bytes, and the result goes to the database, then to mediaLoader's cache, then as a message to
 * the handler kept under the file's md5. Any caught failure ends the run without storing anything,
 * and the connection is closed in every case.
 */
package app.cymevio.listing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.media.FileTypeResolver;
import app.media.MediaLoader;
import app.netdisk.KeyBackupManager;
import app.netdisk.NetDiskDatabase;
import app.netdisk.thumb.ThumbEntry;
import base.util.HttpUtils;

import com.selmezo.core.KeyItem;
import com.selmezo.core.MyException;
import com.selmezo.core.NetDiskCmd;
import com.selmezo.cymevio.FileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;

/**
 * Thumbnail of a cloud .snd file: fetches its link, reads the header and the embedded thumbnail
 * with one ranged GET, decrypts the thumbnail with the key named by the header, then stores and
 * shows it. Nothing is stored when any step fails.
 */
public class DecryptTask implements Runnable {
    public final MediaLoader mediaLoader;
    public final FileInfo fileInfo;
    public final String accessToken;

    public DecryptTask(MediaLoader mediaLoader, FileInfo fileInfo, String token) {
        this.mediaLoader = mediaLoader;
        this.fileInfo = fileInfo;
        this.accessToken = token;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            // Runs before the download link is read from fileInfo.dlink on the next line.
            new FileMetaCmd(accessToken, fileInfo).execute();
            connection = HttpUtils.openConnection(fileInfo.dlink + "&access_token=" + accessToken, "pan.baidu.com");
            // 文件头和缩略图在文件开头，只取这一段
            byte[] head = new byte[FileTypeResolver.HEAD_SIZE + FileTypeResolver.THUMB_MAX];
            // Asks only for the first 66560 bytes (1024 of header plus 65536 of thumbnail), that
            // is bytes 0 to 66559.
            connection.setRequestProperty("RANGE", "bytes=0-" + (head.length - 1));
            InputStream in = connection.getInputStream();
            int size = 0;
            // Keeps reading until head is full or read returns 0 or -1; a shorter file leaves
            // zeros in the tail.
            for (int n; size < head.length && (n = in.read(head, size, head.length - size)) > 0; )
                size += n;
            FileTypeResolver resolver = FileTypeResolver.readHeader(head);
            if (resolver.isInvalid() || resolver.thumbLength == 0)
                return;
            KeyItem key = KeyBackupManager.instance.keyStore.getKeyItem(resolver.keyTip);
            // readHeader accepts a header only if dataOffset is at most HEAD_SIZE + THUMB_MAX,
            // which is head.length, so the copied range lies inside head.
            byte[] thumb = resolver.decryptThumbnail(FileTypeResolver.unwrapKey(key),
                    Arrays.copyOfRange(head, (int) resolver.thumbOffset, (int) resolver.dataOffset));
            Bitmap bm = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
            // A null bitmap means the decrypted bytes do not decode as an image, so nothing is
            // saved.
            if (bm == null)
                return;
            NetDiskDatabase.instance.thumbsTable.saveThumb(fileInfo.md5, resolver.timestamp, resolver.keyTip, thumb);
            mediaLoader.thumbStore.cache.put(fileInfo.md5, new ThumbEntry(bm, resolver.timestamp));
            mediaLoader.handlers.get(fileInfo.md5).sendEmptyMessage(1);
        } catch (NetDiskCmd.CmdExcp | IOException | MyException e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
