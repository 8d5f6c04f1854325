/*
 * Copies a raw audio resource into the shared public notifications directory and registers that
 * file in the MediaStore as a notification sound. All the work happens once, in the constructor,
 * through register: it creates the directory, copies the resource only if no file exists yet, and
 * then looks up a MediaStore row by the file's path. A found row is updated and an absent one is
 * inserted. The resulting content URI is kept for getUri.
 */
package co.zenvafen.messenger.sound;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.RawRes;
import android.support.annotation.StringRes;

import co.zenvafen.messenger.util.IOUtils;
import co.zenvafen.messenger.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NotificationSound {

    private final Context context;
    private final int mediaResource;
    private final File mediaFile;
    private final String title;

    private final Uri uri;

    /**
     * Matches a MediaStore row by its stored file path, and the projection fetches only that row's
     * id.
     */
    private static String SELECTION = MediaStore.Audio.Media.DATA + " = ?";
    private static String[] PROJECTION = { MediaStore.Audio.Media._ID };

    public NotificationSound(Context context, @RawRes int mediaResource, @StringRes int title, String filename) {
        this.context = context;
        this.mediaResource = mediaResource;
        // The same filename always maps to the same file, so later constructions find the copy and
        // the row made earlier.
        this.mediaFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), filename);
        this.title = context.getString(title);
        // Runs last because register reads context, mediaResource, mediaFile and title, all set
        // above.
        this.uri = register();
    }

    private void createMediaDirectories() throws IOException {
        File notificationsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
        // mkdirs returns false when the directory already exists, so isDirectory separates that
        // case from a real failure. A failure is only logged here, and the copy that follows then
        // throws an IOException, which register catches.
        if (!notificationsDir.mkdirs() && !notificationsDir.isDirectory()) {
            Log.e(this, "There is no notifications directory");
        }
    }

    private void copyMediaResourceToDisk() throws IOException {
        // An existing file is kept as it is, so a resource is written to disk only once per
        // filename.
        if (!mediaFile.isFile()) {
            FileOutputStream notificationOutputStream = null;
            InputStream notificationInputStream = null;
            try {
                notificationOutputStream = new FileOutputStream(mediaFile);
                notificationInputStream = context.getResources().openRawResource(mediaResource);
                IOUtils.copyLarge(notificationInputStream, notificationOutputStream);
            }
            finally {
                // Each stream is closed only if its open succeeded, with input first and then
                // output.
                if (notificationInputStream != null)
                    notificationInputStream.close();

                if (notificationOutputStream != null)
                    notificationOutputStream.close();
            }
        }
    }

    private Uri register() {
        Cursor cursor = null;

        try {
            createMediaDirectories();
            copyMediaResourceToDisk();

            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, mediaFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.Audio.Media.ARTIST, context.getPackageName());
            values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            String[] selectionArgs = new String[]{ mediaFile.getAbsolutePath() };
            // The base URI follows the file's path, and the query, update and insert below all use
            // this same base.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(mediaFile.getAbsolutePath());
            cursor = context.getContentResolver().query(uri, PROJECTION, SELECTION, selectionArgs, null);

            // An existing row for this path is updated in place, so repeated constructions keep
            // one entry per file.
            if (cursor.moveToFirst()) {
                Uri currentUri = ContentUris.withAppendedId(uri, cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
                context.getContentResolver().update(currentUri, values, null, null);

                // Appends the row id to the base, so id 42 gives the base URI followed by /42.
                return ContentUris.withAppendedId(uri, cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
            }

            // Inserting returns the new row's URI.
            return context.getContentResolver().insert(uri, values);
        }
        catch (IOException e) {
            // An I/O failure leaves the sound unregistered, and getUri returns null. A partial copy
            // is deleted, as every later construction would take it for a complete one.
            mediaFile.delete();
            Log.e(this, "Error while registering notification sound", e);
            return null;
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public Uri getUri() {
        return uri;
    }
}
