package common.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selmezo.ui.MyApp;
import com.selmezo.videocache.ProxyCacheException;

public class ShareUtils {

    // Offers one file to the apps that take its type, with read access to its URI.
    public static void shareFile(Context context, Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "分享文件给"));
    }

    // Lets the video proxy drop its client for this source.
    public static void releaseSource(Context context, String path) {
        try {
            MyApp.getProxy(context).release(path);
        } catch (ProxyCacheException e) {
            e.printStackTrace();
        }
    }
}
