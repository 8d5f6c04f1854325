/*
 * Stands in for the phone's media store (authority media), which Robolectric lacks, for the audio
 * rows that sound.NotificationSound registers: content://media/<volume>/audio/media[/<id>], query,
 * insert and update, kept in an in-memory SQLite database; and for the file scan the framework asks
 * of it (MediaStore.scanFile, which Intent calls on a camera intent's file:// output for an app
 * targeting an SDK below 30): the file gets a row, content://media/external/file/<id>, opened as
 * the file. Tests and the start register it with Robolectric.buildContentProvider(MediaStoreStub.class).create("media").
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreStub extends ContentProvider {
    private static final int AUDIO = 1;
    private static final int AUDIO_ROW = 2;
    private static final int FILE_ROW = 3;

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(MediaStore.AUTHORITY, "*/audio/media", AUDIO);
        matcher.addURI(MediaStore.AUTHORITY, "*/audio/media/#", AUDIO_ROW);
        matcher.addURI(MediaStore.AUTHORITY, "*/file/#", FILE_ROW);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name TEXT NOT NULL, _data TEXT,"
                + " title TEXT, mime_type TEXT, artist TEXT, is_ringtone INTEGER, is_notification INTEGER,"
                + " is_alarm INTEGER, is_music INTEGER)");
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE)");
        return true;
    }

    /** MediaStore.scanFile: the content uri (as Intent.EXTRA_STREAM) of the file at the path. */
    @Override
    public Bundle call(String method, String path, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return null;
        }
        ContentValues row = new ContentValues();
        row.put("_data", path);
        db.insertWithOnConflict("files", null, row, SQLiteDatabase.CONFLICT_IGNORE);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"),
                DatabaseUtils.longForQuery(db, "SELECT _id FROM files WHERE _data = ?", new String[] {path})));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (matcher.match(uri) != FILE_ROW) {
            throw new FileNotFoundException(uri.toString());
        }
        String path = DatabaseUtils.stringForQuery(db, "SELECT _data FROM files WHERE _id = ?",
                new String[] {String.valueOf(ContentUris.parseId(uri))});
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = rows(uri);
        if (where == null) {
            return null;
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("audio");
        builder.appendWhere(where);
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (matcher.match(uri) != AUDIO) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        row.put("volume_name", uri.getPathSegments().get(0));
        long id = db.insert("audio", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String where = rows(uri);
        return where == null ? 0 : db.update("audio", values, DatabaseUtils.concatenateWhere(where, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = rows(uri);
        return where == null ? 0 : db.delete("audio", DatabaseUtils.concatenateWhere(where, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The rows the uri names as a where clause, or null for a uri this store doesn't have. */
    private static String rows(Uri uri) {
        int match = matcher.match(uri);
        if (match != AUDIO && match != AUDIO_ROW) {
            return null;
        }
        String volume = "volume_name = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(0));
        return match == AUDIO ? volume : volume + " AND _id = " + ContentUris.parseId(uri);
    }
}
