// Stand-in for Android's MediaStore provider (authority "media"). Robolectric's own FakeMediaProvider
// does not serve the scanners: its audio and video queries return every file, and the files it adds
// get random names. The start and the tests register this one instead with
// Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY) and add rows for files
// on disk with MediaStoreStub.addFiles(context, fileOrFolder). One in-memory SQLite table of files;
// content://media/external/images|video|audio/media[/id] are its rows of that MIME kind,
// content://media/external/file[/id] all of them. A picture's thumbnail is read from its file.
package mediastore.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import app.media.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreStub extends ContentProvider {
    public SQLiteDatabase database;

    // Adds a row for a file, or for every file under a folder, as the media scanner would.
    public static void addFiles(Context context, File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                addFiles(context, child);
            }
            return;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_size", file.length());
        values.put("_display_name", name);
        values.put("title", dot > 0 ? name.substring(0, dot) : name);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("duration", 0);
        values.put("mime_type", FileUtils.getMimeType(name));
        context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
    }

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("create table files(_id integer primary key autoincrement, _data text unique, _size integer,"
                + " _display_name text, date_modified integer, duration integer, mime_type text, title text)");
        return true;
    }

    // The rows a URI names, and the caller's selection on top; args() gives their values in order.
    public String where(Uri uri, String selection) {
        String where = "1";
        if (kind(uri) != null) {
            where += " AND mime_type LIKE ?";
        }
        if (isRow(uri)) {
            where += " AND _id = ?";
        }
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    public String[] args(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        if (kind(uri) != null) {
            args.add(kind(uri) + "/%");
        }
        if (isRow(uri)) {
            args.add(uri.getLastPathSegment());
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    // "image", "video" or "audio" for .../images|video|audio/media, null for .../file
    public String kind(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || segments.get(1).equals("file")) {
            return null;
        }
        return segments.get(1).equals("images") ? "image" : segments.get(1);
    }

    public boolean isRow(Uri uri) {
        return uri.getLastPathSegment().matches("\\d+");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query("files", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.update("files", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.delete("files", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return column(uri, "mime_type");
    }

    // Opens the row's file; MediaStore's thumbnails are read through this.
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = column(uri, "_data");
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    public String column(Uri uri, String name) {
        try (Cursor cursor = query(uri, new String[]{name}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
