/*
 * Builds the read-only query that lists the recipients of one thread, each joined to its phone
 * number row. queryByThread widens the caller's projection with this table's and phone_numbers'
 * columns and appends the thread-id condition to the caller's selection. URI query parameters can
 * add contact and message joins. The SQL is assembled with SQLiteQueryBuilder and run through
 * rawQuery on the provider's shared readable database.
 */
package co.zenvafen.messenger.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import co.zenvafen.messenger.util.Log;

import java.util.HashSet;
import java.util.Set;

public class ThreadRecipients {

    public static final String COLUMN_ID = BaseColumns._ID;
    public static final String TABLE_NAME = "thread_recipients";
    public static final String COLUMN_THREAD_ID = TABLE_NAME + "_thread_id";
    public static final String COLUMN_PHONE_NUMBER_ID = TABLE_NAME + "_phone_number_id";
    public static final String COLUMN_CREATED_AT = TABLE_NAME + "_created_at";
    public static final String COLUMN_UPDATED_AT = TABLE_NAME + "_updated_at";
    public static final String COLUMN_LAST_READ_MESSAGE_UUID = TABLE_NAME + "_last_read_message_uuid";

    public static final Uri CONTENT_URI = Uri.parse("content://co.zenvafen.android.provider/" + TABLE_NAME);
    public static final Set<String> TABLE_PROJECTION = new HashSet<String>(){{
        add(COLUMN_ID);
        add(COLUMN_THREAD_ID);
        add(COLUMN_PHONE_NUMBER_ID);
        add(COLUMN_PHONE_NUMBER_ID);
        add(COLUMN_CREATED_AT);
        add(COLUMN_UPDATED_AT);
        add(COLUMN_LAST_READ_MESSAGE_UUID);
    }};

    /**
     * LEFT OUTER keeps recipients that have no last-read message; their message columns come back
     * null.
     */
    private static final String RECIPIENTS_JOIN_MESSAGES =  " LEFT OUTER JOIN messages ON messages_uuid = " + ThreadRecipients.COLUMN_LAST_READ_MESSAGE_UUID;

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.charge." + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.charge." + TABLE_NAME;

    public static final String RECIPIENT_SELECTION = COLUMN_THREAD_ID + " = ? ";
    public static final String RECIPIENT_WITH_CONTACTS_SELECTION = COLUMN_THREAD_ID + " = ? "
            + " AND contacts_recipient_count = 1 ";

    /**
     * This is an inner join, so a recipient whose phone number id has no phone_numbers row is left
     * out of every result.
     */
    private static final String RECIPIENTS_DEFAULT_TABLE_JOIN = TABLE_NAME + " JOIN phone_numbers ON " + COLUMN_PHONE_NUMBER_ID + " = phone_numbers._id";
    private static final String THREAD_RECIPIENT_PHONE_NUMBER_SUB_SELECTION = "SELECT _id FROM phone_numbers WHERE phone_numbers_phone_number = ? ";
    /**
     * Takes two arguments in order: the thread id, then the phone number text that the sub-select
     * looks up.
     */
    static final String THREAD_RECIPIENT_BY_PHONE_NUMBER_SELECTION = COLUMN_THREAD_ID + " = ? AND " + COLUMN_PHONE_NUMBER_ID + " = (" + THREAD_RECIPIENT_PHONE_NUMBER_SUB_SELECTION + ")";


    static Cursor queryByThread(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        projection = ChargeContentProvider.combineCustomProjectionWithTableProjections(projection, TABLE_PROJECTION);
        SQLiteDatabase db = ChargeContentProvider.db.getReadableDatabase();
        String query;
        String tableName = RECIPIENTS_DEFAULT_TABLE_JOIN;

        boolean joinContacts = uri.getBooleanQueryParameter("join_contacts", false);
        boolean joinMessages = uri.getBooleanQueryParameter("join_messages", false);

        projection = ChargeContentProvider.combineCustomProjectionWithTableProjections(projection, TABLE_PROJECTION, PhoneNumbers.TABLE_PROJECTION);


        // The thread-id placeholder always goes last, so the thread id must be the final element
        // of selectionArgs. For example, selection "x = ?" with args {"a", "42"} becomes "x = ?
        // AND thread_recipients_thread_id = ? " and queries thread 42. With a null selection, args
        // holds only the thread id.
        if (selection == null) {
            selection = RECIPIENT_SELECTION;
        } else {
            selection = selection + " AND " + RECIPIENT_SELECTION;
        }

        // The contacts_recipient_count condition is applied after the outer joins. Rows whose
        // phone number matches no contact have a null count and are filtered out, along with rows
        // whose count is anything other than 1.
        if (joinContacts) {
            tableName = tableName + " LEFT OUTER JOIN contacts_phone_numbers ON contacts_phone_numbers_phone_number_id = phone_numbers._id LEFT OUTER JOIN contacts ON contacts_phone_numbers_contact_id = contacts._id";
            projection = ChargeContentProvider.combineCustomProjectionWithTableProjections(projection, Contacts.TABLE_PROJECTION, PhoneNumbers.TABLE_PROJECTION, ContactsPhoneNumbers.TABLE_PROJECTION);
            selection = selection + " AND contacts_recipient_count = 1 ";
        }
        if (joinMessages) {
            tableName = tableName + RECIPIENTS_JOIN_MESSAGES;
        }

        ChargeContentProvider.sanitizeProjection(projection, TABLE_NAME, COLUMN_ID);
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(tableName);
        query = queryBuilder.buildQuery(projection, selection, null, null, sortOrder, null);
        Log.d("Thread Recipients Query", query);
        return db.rawQuery(query, selectionArgs);
    }
}
