/*
 * Describes the messages table and runs reads and inserts on it through the shared database
 * helper. query starts from messages and, depending on URI flags, joins either the thread
 * recipients who last read each message or the owning thread, optionally followed by that thread's
 * contact, widening the projection with each joined table's columns. insert adds one row and
 * ignores a conflicting one, returning a row URI only for a positive id. The selection strings
 * pair with arguments in the order of their placeholders.
 */
package co.zenvafen.messenger.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import co.zenvafen.messenger.util.Log;

import java.util.HashSet;
import java.util.Set;

public class Messages {
    public static final String TABLE_NAME = "messages";
    public static final String ID_ALIAS = "messages_id";
    public static final String COLUMN_ID = "_id";
    /**
     * Exposes messages._id as messages_id so joined rows keep the message id apart from the _id of
     * threads or contacts.
     */
    public static final String COLUMN_ID_ALIASED = TABLE_NAME + "." + COLUMN_ID + " as " + ID_ALIAS;
    public static final String COLUMN_UUID = TABLE_NAME + "_uuid";
    public static final String COLUMN_THREAD_ID = TABLE_NAME + "_thread_id";
    public static final String COLUMN_CONTENT = TABLE_NAME + "_content";
    public static final String COLUMN_AUTHOR = TABLE_NAME + "_author";
    public static final String COLUMN_STATUS = TABLE_NAME + "_status";
    public static final String COLUMN_ATTACHMENT_STATUS = TABLE_NAME + "_attachment_status";
    public static final String COLUMN_TIMESTAMP = TABLE_NAME + "_timestamp";

    public static final String COLUMN_CREATED_AT = TABLE_NAME + "_created_at";
    public static final String COLUMN_UPDATED_AT = TABLE_NAME + "_updated_at";

    public static final String COLUMN_REMOTE_MEDIA_URL = TABLE_NAME + "_remote_media_url";
    public static final String COLUMN_MEDIA_THUMBNAIL_URL = TABLE_NAME + "_media_thumbnail_url";
    public static final String COLUMN_MEDIA_LOCATION= TABLE_NAME + "_media_location";
    public static final String COLUMN_MEDIA_MIME_TYPE= TABLE_NAME + "_media_mime_type";
    public static final String COLUMN_MEDIA_HEIGHT= TABLE_NAME + "_media_height";
    public static final String COLUMN_MEDIA_WIDTH = TABLE_NAME + "_media_width";
    public static final String COLUMN_LOCAL_MEDIA_URI = TABLE_NAME + "_local_media_uri";
    public static final String COLUMN_IS_DELETED = TABLE_NAME + "_is_deleted";

    public static final String COLUMN_LOCATION_LATITUDE = TABLE_NAME + "_location_latitude";
    public static final String COLUMN_LOCATION_LONGITUDE = TABLE_NAME + "_location_longitude";
    public static final String COLUMN_LOCATION_DESCRIPTION = TABLE_NAME + "_location_description";
    public static final String COLUMN_LOCATION_TYPE = TABLE_NAME + "_location_type";

    public static final Uri CONTENT_URI = Uri.parse("content://co.zenvafen.android.provider/messages");
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.charge.message";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.charge.message";

    public static final String SELECTION_BY_UUID = COLUMN_UUID + " = ?";
    /**
     * Qualified because _id is ambiguous once threads or contacts are joined.
     */
    public static final String SELECTION_BY_ID = TABLE_NAME + "." + COLUMN_ID + " = ?";
    public static final String SELECTION_BY_THREAD_ID = Messages.COLUMN_THREAD_ID + " = ?";
    public static final String SELECTION_BY_AUTHOR = Messages.COLUMN_AUTHOR + " = ?";
    public static final String ATTACHMENT_STATUS_UPDATE_SELECTION = COLUMN_ATTACHMENT_STATUS + " = ? ";
    public static final String SELECTION_BY_STATUS = Messages.COLUMN_STATUS + " = ?";
    /**
     * Takes no argument; matches rows whose deleted flag is 0.
     */
    public static final String SELECTION_BY_NOT_DELETED= Messages.COLUMN_IS_DELETED + " = 0 ";
    /**
     * Arguments in order: thread id, a timestamp that matching messages must be later than, and an
     * author to exclude.
     */
    public static final String LATER_MESSAGE_FROM_OTHERS_SELECTION = Messages.COLUMN_THREAD_ID + " = ? AND " + Messages.COLUMN_TIMESTAMP + " > ? AND " + Messages.COLUMN_AUTHOR + " != ?";
    /**
     * Carries LIMIT 1 inside the order text, so when passed as orderBy only the newest message
     * comes back.
     */
    public static final String LATEST_MESSAGE_ORDER_BY = "messages_timestamp desc limit 1";

    public static final Set<String> TABLE_PROJECTION = new HashSet<String>(){{
        add(COLUMN_ID);
        add(COLUMN_ID_ALIASED);
        add(COLUMN_UUID);
        add(COLUMN_THREAD_ID);
        add(COLUMN_AUTHOR);
        add(COLUMN_CONTENT);
        add(COLUMN_STATUS);
        add(COLUMN_ATTACHMENT_STATUS);
        add(COLUMN_TIMESTAMP);
        add(COLUMN_CREATED_AT);
        add(COLUMN_UPDATED_AT);
        add(COLUMN_REMOTE_MEDIA_URL);
        add(COLUMN_MEDIA_THUMBNAIL_URL);
        add(COLUMN_MEDIA_LOCATION);
        add(COLUMN_MEDIA_MIME_TYPE);
        add(COLUMN_MEDIA_HEIGHT);
        add(COLUMN_MEDIA_WIDTH);
        add(COLUMN_LOCAL_MEDIA_URI);
        add(COLUMN_LOCATION_LATITUDE);
        add(COLUMN_LOCATION_LONGITUDE);
        add(COLUMN_LOCATION_DESCRIPTION);
        add(COLUMN_LOCATION_TYPE);
        add(COLUMN_IS_DELETED);
    }};

    /**
     * Refers to threads.threads_contact_id, so it works only after THREADS_JOIN; query adds it
     * only inside the join_threads branch.
     */
    private static final String CONTACTS_JOIN = " JOIN contacts ON "
            + "threads.threads_contact_id = " + Contacts.TABLE_NAME + "." + Contacts.COLUMN_ID;
    /**
     * Inner join matching recipients whose last read message is this one, so messages no recipient
     * has last read are left out, and a message read last by two recipients appears twice.
     */
    private static final String THREAD_RECIPIENT_JOIN = " JOIN thread_recipients ON "
            + "thread_recipients_last_read_message_uuid = " + Messages.COLUMN_UUID;
    /**
     * Inner join, so messages whose thread id matches no thread are dropped.
     */
    private static final String THREADS_JOIN = " JOIN threads ON "
            + Messages.COLUMN_THREAD_ID + " = threads._id";

    static Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String orderBy) {
        String[] internalProjection = ChargeContentProvider.combineCustomProjectionWithTableProjections(projection, TABLE_PROJECTION);
        SQLiteDatabase db = ChargeContentProvider.db.getReadableDatabase();

        String joinTables = TABLE_NAME;

        // join_threads takes precedence: when it is set, join_thread_recipients is not read, and
        // join_contacts is read only in that case.
        boolean joinThreads = uri.getBooleanQueryParameter("join_threads", false);
        if(!joinThreads) {
            boolean joinThreadRecipients= uri.getBooleanQueryParameter("join_thread_recipients", false);
            if(joinThreadRecipients) {
                internalProjection = ChargeContentProvider.combineCustomProjectionWithTableProjections(
                        internalProjection, ThreadRecipients.TABLE_PROJECTION);
                joinTables += THREAD_RECIPIENT_JOIN;
                ChargeContentProvider.sanitizeProjection(internalProjection, TABLE_NAME, COLUMN_ID);
            }
        } else {
            boolean joinContacts = uri.getBooleanQueryParameter("join_contacts", false);
            internalProjection = ChargeContentProvider.combineCustomProjectionWithTableProjections(
                    internalProjection, Threads.TABLE_PROJECTION);

            // Threads must be joined before contacts because the contacts join condition names a
            // threads column.
            joinTables += THREADS_JOIN;
            if(joinContacts) {
                internalProjection = ChargeContentProvider.combineCustomProjectionWithTableProjections(
                        internalProjection, Contacts.TABLE_PROJECTION);
                joinTables += CONTACTS_JOIN;
            }
            ChargeContentProvider.sanitizeProjection(internalProjection, TABLE_NAME, COLUMN_ID);
        }

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(joinTables);

        // No group, having or limit; the caller's selection and order go into the SQL text and the
        // arguments are bound by rawQuery.
        String sql = queryBuilder.buildQuery(internalProjection, selection, null, null, orderBy, null);
        Log.d("Messages Query", sql);

        return db.rawQuery(sql, selectionArgs);
    }

    /**
     * Ignores a row that conflicts with a constraint instead of failing; a non-positive result,
     * such as the -1 returned on error, gives null, otherwise the content URI with the id
     * appended, e.g. messages/15.
     */
    static Uri insert(final ContentValues values) {
        SQLiteDatabase db = ChargeContentProvider.db.getWritableDatabase();
        long result = db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if(result > 0) {
            return ContentUris.withAppendedId(CONTENT_URI, result);
        } else {
            return null;
        }
    }

}
