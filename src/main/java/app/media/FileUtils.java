package app.media;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import app.netdisk.ui.EncryptionKeyHelper;

import com.selmezo.core.MyException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * File helpers shared by the local and cloud pages: MIME types by extension, FileProvider URIs,
 * dates, thumbnails and deletion. Encrypted files end in ".snd" after their original name.
 */
public class FileUtils {
    // extension -> MIME type; anything else is "*/*"
    public static Map<String, String> mimeTypeMap = new HashMap<String, String>();

    static {
        String[][] types = {
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
                {"bmp", "image/bmp"}, {"webp", "image/webp"}, {"heic", "image/heic"},
                {"mp4", "video/mp4"}, {"3gp", "video/3gpp"}, {"mkv", "video/x-matroska"}, {"avi", "video/x-msvideo"},
                {"mov", "video/quicktime"}, {"wmv", "video/x-ms-wmv"}, {"flv", "video/x-flv"}, {"ts", "video/mp2t"},
                {"mp3", "audio/mpeg"}, {"wav", "audio/x-wav"}, {"aac", "audio/aac"}, {"m4a", "audio/mp4"},
                {"flac", "audio/flac"}, {"ogg", "audio/ogg"}, {"amr", "audio/amr"}, {"wma", "audio/x-ms-wma"},
                {"pdf", "application/pdf"}, {"doc", "application/msword"},
                {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"xls", "application/vnd.ms-excel"},
                {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {"ppt", "application/vnd.ms-powerpoint"},
                {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
                {"txt", "text/plain"}, {"apk", "application/vnd.android.package-archive"},
        };
        for (String[] type : types) {
            mimeTypeMap.put(type[0], type[1]);
        }
    }

    public static String getMimeType(String path) {
        String type = mimeTypeMap.get(path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        return type == null ? "*/*" : type;
    }

    // content:// URI through the app's FileProvider (res/xml/file_paths.xml)
    public static Uri getUriForFile(Context context, String path) {
        return getUriForFile(context, new File(path));
    }

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static boolean isLocalFile(String path) {
        return path.startsWith("/");
    }

    /**
     * Deletes one file and its MediaStore row, so the next scan does not list it again. Throws
     * IOException when the file is still there.
     */
    public static void delete(Context context, File file) throws IOException {
        context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data = ?",
                new String[]{file.getAbsolutePath()});
        if (!file.delete() && file.exists()) {
            throw new IOException("无法删除文件：" + file.getAbsolutePath());
        }
    }

    // Deletes a folder with everything in it; failures are ignored.
    public static void deleteFile(Context context, File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(context, child);
            }
        }
        file.delete();
    }

    public static String readText(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String formatDate(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(seconds * 1000));
    }

    // An encrypted file shows the original time kept in its header.
    public static String getFileDate(String path) {
        long seconds = new File(path).lastModified() / 1000;
        if (path.endsWith(".snd")) {
            FileTypeResolver resolver = FileTypeResolver.resolve(path);
            if (resolver.timestamp != 0) {
                seconds = resolver.timestamp;
            }
        }
        return formatDate(seconds);
    }

    /**
     * Preview of a local file: a picture decoded at reduced size, a video frame, or for a .snd file
     * the thumbnail embedded in it, decrypted with the stored key its header names. Null when
     * there is none or the key is missing.
     */
    public static Bitmap getFileBitmap(Context context, String path) {
        if (path.endsWith(".snd")) {
            FileTypeResolver resolver = FileTypeResolver.resolve(path);
            if (resolver.isInvalid() || resolver.thumbLength == 0) {
                return null;
            }
            try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
                byte[] enc = new byte[resolver.thumbLength];
                file.seek(resolver.thumbOffset);
                file.readFully(enc);
                byte[] data = resolver.decryptThumbnail(FileTypeResolver.unwrapKey(EncryptionKeyHelper.findKey(path)), enc);
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (MyException | IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        if (getMimeType(path).startsWith("video")) {
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / 256);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    // "a.jpg.snd" with kind "image": an encrypted file whose original type is of that kind
    public static boolean isEncryptedType(String name, String kind) {
        return name.endsWith(".snd") && getMimeType(getLinkPath(name)).startsWith(kind);
    }

    // the clear copy of an encrypted file: its path without ".snd"
    public static String getLinkPath(String path) {
        return path.endsWith(".snd") ? path.substring(0, path.length() - 4) : path;
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static boolean hasStoragePermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    // Opens a local file in a viewer for its type, with read access to its URI.
    public static void openFile(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUriForFile(activity, path), getMimeType(path));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    // An album folder shows its last path segment; grouped names such as "微信/图片" stay whole.
    public static String getDisplayName(String path) {
        return path.startsWith("/") ? new File(path).getName() : path;
    }

    public static String getFileMd5(String path) throws IOException, NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(path)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                md5.update(buf, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md5.digest()) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
