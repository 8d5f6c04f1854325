/*
 * Exposes the messenger's SQLite tables (messages, contacts, threads, phone numbers, contact-phone
 * links, thread recipients, search terms and search suggestions) through the Android
 * ContentProvider interface. Each entry point runs the incoming Uri through the static UriMatcher
 * and switches on the match code. It then either hands off to a per-table helper class or runs SQL
 * directly through the static db field, which onCreate sets and every static helper here reads.
 * Item URIs are narrowed by folding an id or uuid condition into the caller's selection, inserts
 * and updates stamp created/updated timestamps, and writes notify observers unless the URI carries
 * the suppress flag. applyBatch wraps a list of operations in one transaction so they commit or
 * roll back together.
 */
package co.zenvafen.messenger.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;

import co.zenvafen.messenger.db.DB;
import co.zenvafen.messenger.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChargeContentProvider extends ContentProvider {
    /**
     * Every URI must carry this authority to match; with any other authority the matcher returns
     * NO_MATCH, and query, getType, insert, delete and update each throw IllegalArgumentException.
     */
    public static final String AUTHORITY = "co.zenvafen.android.provider";
    /**
     * Shared by all instances and filled once by the static block below; unregistered paths return
     * NO_MATCH and fall to each switch's default branch.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Read with Uri.getBooleanQueryParameter by insert, delete and update. If present with any
     * value other than "false" or "0" (for example messages?suppress_notify_change=true),
     * notifyChange is skipped. If absent, observers are notified.
     */
    public static final String PARAM_SUPPRESS_NOTIFY_CHANGE = "suppress_notify_change";

    /**
     * Static, so onCreate sets it once and then the static insert and query helpers read it
     * directly while instance methods read it through this.db; none of them work before onCreate
     * has run.
     */
    protected static DB db;
    /**
     * The match codes serve only as switch keys; they just have to be distinct from each other and
     * from NO_MATCH.
     */
    private static final int MATCH_MESSAGES_DIR = 1;
    private static final int MATCH_MESSAGES_ITEM = 2;
    private static final int MATCH_CONTACTS_DIR = 3;
    private static final int MATCH_CONTACTS_ITEM = 4;
    private static final int MATCH_THREADS_DIR = 5;
    private static final int MATCH_THREADS_ITEM = 6;
    private static final int MATCH_MESSAGES_ITEM_UUID = 7;
    private static final int MATCH_PHONE_NUMBERS_DIR = 9;
    private static final int MATCH_PHONE_NUMBERS_ITEM = 10;
    private static final int MATCH_CONTACTS_PHONE_NUMBERS_DIR = 11;
    private static final int MATCH_CONTACTS_PHONE_NUMBERS_ITEM = 12;
    private static final int MATCH_CONTACT_RELATED = 13;
    private static final int MATCH_SEARCH_SUGGESTIONS_DIR = 14;
    private static final int MATCH_SEARCH_TERMS_DIR = 15;
    private static final int MATCH_THREAD_RECIPIENTS_DIR = 16;
    private static final int MATCH_THREAD_RECIPIENTS_ITEM = 17;
    private static final int MATCH_THREAD_PHONE_ITEM = 18;
    private static final int MATCH_THREAD_RECIPIENT_BY_THREAD = 19;

    public static final String PARAM_JOIN_CONTACTS = "join_contacts";
    public static final String PARAM_JOIN_THREADS = "join_threads";
    public static final String PARAM_JOIN_MESSAGES = "join_messages";
    public static final String PARAM_JOIN_PHONE_NUMBERS = "join_phone_numbers";
    public static final String PARAM_JOIN_THREAD_RECIPIENTS = "join_thread_recipients";
    public static final String PARAM_GROUP_BY = "group_by";

    static {
        uriMatcher.addURI(AUTHORITY, "messages", MATCH_MESSAGES_DIR);
        uriMatcher.addURI(AUTHORITY, "messages/#", MATCH_MESSAGES_ITEM);
        uriMatcher.addURI(AUTHORITY, "contacts", MATCH_CONTACTS_DIR);
        uriMatcher.addURI(AUTHORITY, "contacts/#", MATCH_CONTACTS_ITEM);
        uriMatcher.addURI(AUTHORITY, "threads", MATCH_THREADS_DIR);
        uriMatcher.addURI(AUTHORITY, "threads/#", MATCH_THREADS_ITEM);
        // Added after messages/#, and UriMatcher takes the first child that matches, so an
        // all-digit segment such as messages/42 resolves to MATCH_MESSAGES_ITEM and only
        // non-numeric segments reach this uuid code.
        uriMatcher.addURI(AUTHORITY, "messages/*", MATCH_MESSAGES_ITEM_UUID);
        uriMatcher.addURI(AUTHORITY, "phone_numbers", MATCH_PHONE_NUMBERS_DIR);
        uriMatcher.addURI(AUTHORITY, "phone_numbers/#", MATCH_PHONE_NUMBERS_ITEM);
        uriMatcher.addURI(AUTHORITY, "contacts_phone_numbers", MATCH_CONTACTS_PHONE_NUMBERS_DIR);
        uriMatcher.addURI(AUTHORITY, "contacts_phone_numbers/#", MATCH_CONTACTS_PHONE_NUMBERS_ITEM);
        // This pattern needs the trailing related segment; contacts/7 alone still resolves to
        // MATCH_CONTACTS_ITEM.
        uriMatcher.addURI(AUTHORITY, "contacts/#/related", MATCH_CONTACT_RELATED);
        uriMatcher.addURI(AUTHORITY, "search_suggestions", MATCH_SEARCH_SUGGESTIONS_DIR);
        uriMatcher.addURI(AUTHORITY, "search_terms", MATCH_SEARCH_TERMS_DIR);
        uriMatcher.addURI(AUTHORITY, "thread_recipients", MATCH_THREAD_RECIPIENTS_DIR);
        uriMatcher.addURI(AUTHORITY, "thread_recipients/#", MATCH_THREAD_RECIPIENTS_ITEM);
        // The # segment is the thread id at path index 2 and * is the encoded phone number at
        // index 4; update reads both by position, so this segment layout must stay fixed.
        uriMatcher.addURI(AUTHORITY, "thread_recipients/threads/#/phone_numbers/*", MATCH_THREAD_PHONE_ITEM);
        // Index 2 again holds the thread id, which query reads by position.
        uriMatcher.addURI(AUTHORITY, "thread_recipients/threads/#", MATCH_THREAD_RECIPIENT_BY_THREAD);
    }

    @Override
    public boolean onCreate() {

        // Returning true tells the framework the provider loaded; every later call reaches the
        // database through this field.
        db = new DB(getContext());

        return true;
    }

    /**
     * Only the codes listed here are readable, so item URIs such as messages/# or phone_numbers/#
     * fall to the default and throw. The returned cursor is left open for the caller to close.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;

        switch (uriMatcher.match(uri)) {
            case MATCH_MESSAGES_DIR:
                cursor = Messages.query(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case MATCH_MESSAGES_ITEM_UUID:
                // The uuid is escaped as a string literal and ANDed onto the caller's selection,
                // e.g. selection "messages_is_deleted = 0" and uuid abc gives
                // "(messages_is_deleted = 0) AND (messages_uuid = 'abc')".
                selection = updateSelectionEquals(selection, "messages_uuid", uri.getLastPathSegment());
                cursor = Messages.query(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case MATCH_CONTACTS_DIR:
                cursor = Contacts.query(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case MATCH_CONTACTS_ITEM:
                // parseId yields a Long, so the id is written unquoted, e.g. contacts/7 adds
                // contacts._id = 7. The column is table-qualified here, unlike the bare _id that
                // update uses.
                selection = updateSelectionEquals(selection, "contacts._id", ContentUris.parseId(uri));
                cursor = Contacts.query(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case MATCH_THREADS_DIR:
                cursor = Threads.query(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case MATCH_THREADS_ITEM:
                selection = updateSelectionEquals(selection, "threads._id", ContentUris.parseId(uri));
                cursor = Threads.query(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case MATCH_PHONE_NUMBERS_DIR:
                cursor = PhoneNumbers.query(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case MATCH_CONTACT_RELATED:
                // Only the URI and the sort order reach the helper; the caller's projection,
                // selection and selectionArgs are not passed on.
                cursor = Contacts.queryRelated(uri, sortOrder);
                break;

            case MATCH_SEARCH_SUGGESTIONS_DIR:
                // The table projection columns are always merged in, so a null projection yields
                // those listed columns rather than every column. Duplicates collapse, and column
                // order is lost because the merge goes through a HashSet.
                cursor = query("search_suggestions",
                        combineCustomProjectionWithTableProjections(projection, SearchSuggestions.TABLE_PROJECTION),
                        selection, selectionArgs, sortOrder);
                break;

            case MATCH_SEARCH_TERMS_DIR:
                cursor = query("search_terms",
                        combineCustomProjectionWithTableProjections(projection, SearchTerms.TABLE_PROJECTION),
                        selection, selectionArgs, sortOrder);
                break;

            case MATCH_THREAD_RECIPIENTS_DIR:
                // The caller's projection is passed unchanged; a null projection makes
                // SQLiteQueryBuilder select every column.
                cursor = query("thread_recipients", projection, selection, selectionArgs, sortOrder);
                break;

            case MATCH_THREAD_RECIPIENT_BY_THREAD:

                // For thread_recipients/threads/42 the segments are [thread_recipients, threads,
                // 42], so index 2 gives the string "42". It is passed on as text, not parsed.
                String threadId = uri.getPathSegments().get(2);

                // The thread id is appended as the last selection argument
                final String[] selectionArgsWithThreadId;
                // E.g. caller args ["5"] become ["5", "42"], and no args become just ["42"]. The
                // caller's placeholders therefore bind first and the thread id binds last.
                if (null == selectionArgs){
                    selectionArgsWithThreadId = new String[]{threadId};
                }else{
                    List<String> selectionArgsList = new ArrayList<>();
                    selectionArgsList.addAll(Arrays.asList(selectionArgs));
                    selectionArgsList.add(threadId);
                    selectionArgsWithThreadId = selectionArgsList.toArray(new String[selectionArgsList.size()]);
                }

                cursor = ThreadRecipients.queryByThread(uri, projection, selection, selectionArgsWithThreadId, sortOrder);

                break;

            default:
                throw new IllegalArgumentException("Unrecognized URI: " + uri);
        }

        // Registers the cursor for the requested URI, so notifyChange calls from the write paths
        // here (unless suppressed) reach its observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Returns MIME types for every registered code except contacts/#/related, phone_numbers/#,
     * both contacts_phone_numbers codes and thread_recipients/threads/#, which throw like an
     * unknown URI. The thread-phone code reports the thread item type.
     */
    @Override
    public String getType(Uri uri) {
        switch(uriMatcher.match(uri)) {
            case MATCH_MESSAGES_DIR:
                return "vnd.android.cursor.dir/vnd.charge.message";
            case MATCH_MESSAGES_ITEM:
                return "vnd.android.cursor.item/vnd.charge.message";
            case MATCH_MESSAGES_ITEM_UUID:
                return "vnd.android.cursor.item/vnd.charge.message";
            case MATCH_CONTACTS_DIR:
                return "vnd.android.cursor.dir/vnd.charge.contact";
            case MATCH_CONTACTS_ITEM:
                return "vnd.android.cursor.item/vnd.charge.contact";
            case MATCH_THREADS_DIR:
                return "vnd.android.cursor.dir/vnd.charge.thread";
            case MATCH_THREADS_ITEM:
            case MATCH_THREAD_PHONE_ITEM:
                return "vnd.android.cursor.item/vnd.charge.thread";
            case MATCH_PHONE_NUMBERS_DIR:
                return "vnd.android.cursor.dir/vnd.charge.phone_number";
            case MATCH_SEARCH_SUGGESTIONS_DIR:
                return "vnd.android.cursor.dir/vnd.charge.search_suggestions";
            case MATCH_SEARCH_TERMS_DIR:
                return "vnd.android.cursor.dir/vnd.charge.search_term";
            case MATCH_THREAD_RECIPIENTS_DIR:
                return "vnd.android.cursor.dir/vnd.charge.thread_recipients";
            case MATCH_THREAD_RECIPIENTS_ITEM:
                return "vnd.android.cursor.item/vnd.charge.thread_recipients";
            default:
                throw new IllegalArgumentException("Unrecognized URI");
        }
    }

    /**
     * Each operation calls back into this provider's insert, update, delete or query inside one
     * transaction. If any operation throws, setTransactionSuccessful is skipped, endTransaction
     * rolls back the whole batch and the exception propagates. The local db shadows the static
     * field of the same name.
     */
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = this.db.getWritableDatabase();
        db.beginTransaction();

        int numOperations = operations.size();

        ContentProviderResult[] results = new ContentProviderResult[numOperations];
        try {
            for (int i = 0; i < numOperations; i++) {
                // The second argument is the back-reference array,
                // which allows operations in a batch to refer to previous
                // results in the batch.
                ContentProviderOperation operation = operations.get(i);
                // Entries at index i and later are still null when operation i runs, so a
                // back-reference can only point to an earlier result.
                results[i] = operation.apply(this, results, i);
            }

            // Reached only when every operation returned normally. The inner transactions opened
            // by internalDelete nest inside this one, so nothing commits until this outer
            // transaction ends.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return results;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final boolean suppressNotifyChange = uri.getBooleanQueryParameter(PARAM_SUPPRESS_NOTIFY_CHANGE, false);
        Uri inserted = null;

        Log.d(this, "An insert is being called for " + uri + " and content values " + values);

        // One millisecond timestamp is used for both created_at and updated_at, so a new row has
        // equal values in the two columns.
        final long timestamp = new Date().getTime();

        switch(uriMatcher.match(uri)) {
            case MATCH_MESSAGES_DIR:
                // These puts modify the caller's ContentValues object; a null values argument
                // throws NullPointerException here for each timestamped table.
                values.put("messages_created_at", timestamp);
                values.put("messages_updated_at", timestamp);
                inserted = Messages.insert(values);
                break;

            case MATCH_CONTACTS_DIR:
                values.put("contacts_created_at", timestamp);
                values.put("contacts_updated_at", timestamp);
                inserted = insert(values, "contacts", Contacts.CONTENT_URI);
                break;

            case MATCH_PHONE_NUMBERS_DIR:
                values.put("phone_numbers_created_at", timestamp);
                values.put("phone_numbers_updated_at", timestamp);
                inserted = PhoneNumbers.insert(values);
                break;

            case MATCH_CONTACTS_PHONE_NUMBERS_DIR:
                // Link rows, search terms and search suggestions get no timestamp columns.
                inserted = insert(values, "contacts_phone_numbers", ContactsPhoneNumbers.CONTENT_URI);
                break;

            case MATCH_SEARCH_TERMS_DIR:
                inserted = insert(values, "search_terms", SearchTerms.CONTENT_URI);
                break;

            case MATCH_SEARCH_SUGGESTIONS_DIR:
                inserted = insert(values, "search_suggestions", SearchSuggestions.CONTENT_URI);
                break;

            case MATCH_THREADS_DIR:
                values.put("threads_created_at", timestamp);
                values.put("threads_updated_at", timestamp);
                inserted = insert(values, "threads", Threads.CONTENT_URI);
                break;

            case MATCH_THREAD_RECIPIENTS_DIR:
                values.put("thread_recipients_created_at", timestamp);
                values.put("thread_recipients_updated_at", timestamp);
                inserted = insert(values, "thread_recipients", ThreadRecipients.CONTENT_URI);
                break;

            default:
                throw new IllegalArgumentException("Unrecognized URI: " + uri);

        }

        // The notification goes to the request URI (the table's dir URI), not the returned row
        // URI. It is skipped when the result is null or the suppress flag is set.
        if (null != inserted){
            if (! suppressNotifyChange){
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }

        return inserted;
    }

    /**
     * SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that -1 is still
     * appended, so the result is a URI ending in /-1 instead of null.
     */
    private static Uri insert(ContentValues values, String table, Uri contentUri){
        final SQLiteDatabase db = ChargeContentProvider.db.getWritableDatabase();
        long id = db.insert(table, null, values);
        return ContentUris.withAppendedId(contentUri, id);
    }

    /**
     * Dir URIs pass the caller's selection through to internalDelete; item URIs replace it with an
     * _id match. The result is a row count.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final boolean suppressNotifyChange = uri.getBooleanQueryParameter(PARAM_SUPPRESS_NOTIFY_CHANGE, false);
        final int deleted;

        switch (uriMatcher.match(uri)) {
            case MATCH_CONTACTS_DIR:
                deleted = internalDelete("contacts", selection, selectionArgs);
                break;

            case MATCH_CONTACTS_ITEM:
                // The caller's selection and selectionArgs are ignored; only the id parsed from
                // the path filters, and it is bound as its string form.
                deleted = internalDelete("contacts", "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
                break;

            case MATCH_PHONE_NUMBERS_DIR:
                deleted = internalDelete("phone_numbers", selection, selectionArgs);
                break;

            case MATCH_PHONE_NUMBERS_ITEM:
                deleted = internalDelete("phone_numbers", "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
                break;

            case MATCH_CONTACTS_PHONE_NUMBERS_DIR:
                deleted = internalDelete("contacts_phone_numbers", selection, selectionArgs);
                break;

            case MATCH_SEARCH_TERMS_DIR:
                deleted = internalDelete("search_terms", selection, selectionArgs);
                break;

            case MATCH_SEARCH_SUGGESTIONS_DIR:
                deleted = internalDelete("search_suggestions", selection, selectionArgs);
                break;

            case MATCH_THREADS_DIR:
                deleted = internalDelete("threads", selection, selectionArgs);
                break;

            case MATCH_THREADS_ITEM:
                deleted = internalDelete("threads", "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
                break;

            case MATCH_MESSAGES_ITEM_UUID:
                // Messages are only flagged as deleted
                ContentValues cv = new ContentValues();
                cv.put("messages_is_deleted", 1);
                // update appends messages_updated_at and the uuid condition, and it sends its own
                // notifications unless suppressed. Its row count becomes the delete count, so a
                // message that was already flagged still counts when it matches.
                deleted = update(uri, cv, selection, selectionArgs);
                break;

            case MATCH_THREAD_RECIPIENTS_DIR:
                deleted = internalDelete("thread_recipients", selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unrecognized URI: " + uri);
        }

        // A count of zero sends no notification, so observers are not woken for deletes that
        // matched nothing.
        if (! suppressNotifyChange && deleted > 0){
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return deleted;
    }

    /**
     * Each branch picks the table, stamps updated_at into the caller's values where that table has
     * the column, and narrows item URIs. A single db.update then runs. changeNotifications starts
     * with the request URI; only the phone-numbers branch adds more.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = ChargeContentProvider.db.getWritableDatabase();

        final boolean suppressNotifyChange = uri.getBooleanQueryParameter(PARAM_SUPPRESS_NOTIFY_CHANGE, false);
        final String table;

        final long timestamp = new Date().getTime();

        List<Uri> changeNotifications = new ArrayList<>();
        changeNotifications.add(uri);

        switch (uriMatcher.match(uri)){
            case MATCH_MESSAGES_DIR:
                values.put("messages_updated_at", timestamp);
                table = "messages";
                break;

            case MATCH_MESSAGES_ITEM_UUID:
                values.put("messages_updated_at", timestamp);
                table = "messages";
                selection = updateSelectionEquals(
                        selection,
                        "messages_uuid",
                        uri.getLastPathSegment()
                );
                break;

            case MATCH_CONTACTS_DIR:
                values.put("contacts_updated_at", timestamp);
                table = "contacts";
                break;

            case MATCH_CONTACTS_ITEM:
                values.put("contacts_updated_at", timestamp);
                table = "contacts";
                // Unlike query, the id column here is the bare _id, since the update names one
                // table.
                selection = updateSelectionEquals(selection, "_id", ContentUris.parseId(uri));
                break;

            case MATCH_THREADS_DIR:
                values.put("threads_updated_at", timestamp);
                table = "threads";
                break;

            case MATCH_THREADS_ITEM:
                table = "threads";
                values.put("threads_updated_at", timestamp);
                selection = updateSelectionEquals(selection, "_id", ContentUris.parseId(uri));
                break;

            case MATCH_PHONE_NUMBERS_DIR:
                table = "phone_numbers";
                values.put("phone_numbers_updated_at", timestamp);
                // A phone number change also notifies the contacts and thread-recipients dir URIs,
                // so cursors registered on those URIs are told as well.
                changeNotifications.add(Contacts.CONTENT_URI);
                changeNotifications.add(ThreadRecipients.CONTENT_URI);
                break;

            case MATCH_SEARCH_SUGGESTIONS_DIR:
                // Search suggestions get no updated_at stamp.
                table = "search_suggestions";
                break;

            case MATCH_THREAD_RECIPIENTS_DIR:
                values.put("thread_recipients_updated_at", timestamp);
                table = "thread_recipients";
                break;

            case MATCH_THREAD_PHONE_ITEM:
                final List<String> segments = uri.getPathSegments();

                final String threadId = segments.get(2);
                final String phoneValue = Uri.decode(segments.get(4));

                // The caller's selection and args are discarded. The thread id and decoded phone
                // value bind in order, e.g. .../threads/42/phone_numbers/a%20b gives ["42", "a
                // b"]. This branch stamps no timestamp.
                selectionArgs = new String[]{threadId, phoneValue};
                // The subquery turns the phone number text into its phone_numbers row id. If no
                // row has that number it yields NULL, the equality never holds, and zero rows
                // update.
                selection = "thread_recipients_thread_id = ? AND thread_recipients_phone_number_id = (SELECT _id FROM phone_numbers WHERE phone_numbers_phone_number = ? )";
                table = "thread_recipients";
                break;

            default:
                throw new IllegalArgumentException("Unrecognized URI: " + uri);
        }
        // Notifications go out only when rows > 0, in list order with the request URI first.
        int rows = db.update(table, values, selection, selectionArgs);
        if (! suppressNotifyChange && rows > 0){
            for (Uri changeNotification : changeNotifications) {
                getContext().getContentResolver().notifyChange(changeNotification, null);
            }
        }

        return rows;
    }

    /**
     * Builds a SELECT with no grouping, having or limit, and binds selectionArgs through rawQuery.
     * A null projection becomes *, and a null selection adds no WHERE clause.
     */
    private static Cursor query(String tableName, String[] projection, String selection, String[] selectionArgs, String sortOrder){
        final SQLiteDatabase db = ChargeContentProvider.db.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(tableName);

        String sqlQuery = qb.buildQuery(projection, selection, null, null, sortOrder, null);
        return db.rawQuery(sqlQuery, selectionArgs);
    }

    /**
     * Rewrites in place only the first entry equal to key, e.g. ["_id", "name"] with contacts and
     * _id becomes ["contacts._id", "name"]. A later duplicate stays bare, and a null projection
     * throws NullPointerException.
     */
    public static void sanitizeProjection(String[] projection, String table, String key){
        for (int i = 0, length = projection.length; i < length; i++) {
            if (projection[i].equals(key)){
                projection[i] = table + "." + key;
                break;
            }
        }
    }

    /**
     * Numbers are written raw, and other values go through sqlEscapeString, which quotes them and
     * doubles inner quotes, so it's becomes 'it''s'. The value is inlined, not bound, so
     * placeholders in the caller's selection keep their positions. concatenateWhere returns the
     * new clause alone when selection is empty.
     */
    private String updateSelectionEquals(String selection, String key, Object value){

        StringBuilder statement = new StringBuilder();
        statement.append(key).append(" = ");

        if (value == null){
            statement.append("null");
        }else if (	value instanceof Long ||
                value instanceof Integer ||
                value instanceof Short ||
                value instanceof Byte ||
                value instanceof Float ||
                value instanceof Double){
            statement.append(value);
        }else{
            statement.append(DatabaseUtils.sqlEscapeString(value.toString()));
        }

        return DatabaseUtils.concatenateWhere(selection, statement.toString());
    }

    /**
     * Wraps one delete in its own transaction, which nests inside applyBatch's transaction when
     * called from a batch. A null selection deletes every row, and delete() uses the returned
     * count to decide whether to notify.
     */
    private int internalDelete(String table, String selection, String[] selectionArgs){
        final SQLiteDatabase db = this.db.getWritableDatabase();
        int count;

        db.beginTransaction();

        try {
            count = db.delete(table, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return count;
    }

    /**
     * Returns the union of the given column sets as an array. Duplicates drop out, and the order
     * follows HashSet iteration rather than argument order.
     */
    @SafeVarargs
    public static String[] combineTableProjections(Set<String>... projections) {
        Set<String> projection = combineProjections(projections);
        return projection.toArray(new String[projection.size()]);
    }

    /**
     * Takes the raw varargs array; an empty array yields an empty set.
     */
    private static Set<String> combineProjections(Set<String>[] projections) {
        Set<String> projection = new HashSet<>();
        for (Set<String> tableProjection : projections) {
            projection.addAll(tableProjection);
        }

        return projection;
    }

    /**
     * Custom and table columns go into one set, so a column named in both appears once. A null
     * custom projection leaves only the table columns.
     */
    @SafeVarargs
    public static String[] combineCustomProjectionWithTableProjections(String[] customProjection, Set<String>... projections) {
        Set<String> projection = new HashSet<>();

        if (null != customProjection) {
            projection.addAll(Arrays.asList(customProjection));
        }

        projection.addAll(combineProjections(projections));
        return projection.toArray(new String[projection.size()]);
    }

}
