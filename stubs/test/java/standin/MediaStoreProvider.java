// Stand-in for the device's media provider ("media") as a legacy-storage app (targetSdk 28) sees it:
// rows keep the _data the app writes, which Robolectric's FakeMediaProvider (scoped-storage rules)
// refuses; install() puts this one in its place. One in-memory SQLite table; the URI tells images
// from video (media_type).
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.webkit.MimeTypeMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MediaStoreProvider extends ContentProvider {
    // The columns the app reads; any other key becomes a column when it is first written.
    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER, _data TEXT,"
            + " mime_type TEXT, datetaken INTEGER, date_modified INTEGER, bucket_display_name TEXT";
    private static MediaStoreProvider sInstalled;
    private SQLiteDatabase mDb;
    private String[] mArgs; // set by where(), under the lock
    private final Set<String> mColumns = new HashSet<>();

    /**
     * A new, empty provider in place; call it once the application is set up.
     */
    public static MediaStoreProvider install() {
        MediaStoreProvider provider = new MediaStoreProvider();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        provider.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
        if (sInstalled != null) sInstalled.mDb.close(); // the last test's provider
        return sInstalled = provider;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (" + COLUMNS + ")");
        for (String c : COLUMNS.split(", ")) mColumns.add(c.split(" ")[0]);
        return true;
    }

    /**
     * content://media/<volume>/(images|video)/media[/<id>] -> media_type.
     */
    private static int mediaType(Uri uri) {
        // Only images and video media URIs are accepted, so audio, files and download URIs, which
        // the device's provider serves, throw here instead.
        List<String> s = uri.getPathSegments();
        if ((s.size() == 3 || s.size() == 4) && "media".equals(s.get(2))) {
            if ("images".equals(s.get(1))) return FileColumns.MEDIA_TYPE_IMAGE;
            if ("video".equals(s.get(1))) return FileColumns.MEDIA_TYPE_VIDEO;
        }
        throw new IllegalArgumentException("Unknown URL " + uri);
    }

    /**
     * The URI's filter (kind, id) joined with the caller's selection; mArgs gets their values.
     */
    private String where(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        // The volume segment is never read, so internal and external URIs share one table, where
        // the device keeps those volumes apart.
        args.add(String.valueOf(mediaType(uri)));
        String where = "media_type=?";
        if (uri.getPathSegments().size() == 4) {
            args.add(String.valueOf(ContentUris.parseId(uri)));
            where += " AND _id=?";
        }
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        mArgs = args.toArray(new String[0]);
        return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
    }

    /**
     * Typed by the first value, so string arguments compare as on the device.
     */
    private void addColumns(ContentValues values) {
        for (String key : values.keySet()) {
            Object v = values.get(key);
            String type = v instanceof Float || v instanceof Double ? "REAL" : v instanceof Number ? "INTEGER" : "TEXT";
            if (mColumns.add(key)) mDb.execSQL("ALTER TABLE files ADD COLUMN \"" + key + "\" " + type);
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return mDb.query("files", projection, where(uri, selection, args), mArgs, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(FileColumns.MEDIA_TYPE, mediaType(uri));
        String path = row.getAsString(FileColumns.DATA);
        if (path != null) { // the provider of that era took type and date from the file
            String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            ContentValues file = new ContentValues();
            file.put(FileColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
            file.put(FileColumns.DATE_MODIFIED, new File(path).lastModified() / 1000);
            file.putAll(row);
            row = file;
        }
        addColumns(row);
        return ContentUris.withAppendedId(uri, mDb.insertOrThrow("files", null, row));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        addColumns(values);
        return mDb.update("files", values, where(uri, selection, args), mArgs);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        return mDb.delete("files", where(uri, selection, args), mArgs);
    }

    /**
     * The row's file, as the provider opens it for a reader.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{FileColumns.DATA}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        if (uri.getPathSegments().size() == 3) {
            return mediaType(uri) == FileColumns.MEDIA_TYPE_IMAGE
                    ? MediaStore.Images.Media.CONTENT_TYPE : MediaStore.Video.Media.CONTENT_TYPE;
        }
        try (Cursor c = query(uri, new String[]{FileColumns.MIME_TYPE}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
