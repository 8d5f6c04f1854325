/*
 * Describes the contacts table for a content provider and runs its two read queries against the
 * shared database helper. Column names carry the table name as a prefix so they stay distinct when
 * other tables are joined, and the id is also exposed as contacts_id. query starts from the
 * contacts table and, driven by boolean URI parameters, appends messages, threads, search-term and
 * phone-number joins while widening the projection with each joined table's columns. queryRelated
 * instead builds one of two fixed join chains from a contact id in the URI path and returns the
 * contacts linked to it through shared phone numbers and threads.
 */
package co.zenvafen.messenger.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Pair;

import co.zenvafen.messenger.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Contacts {
    public static final String TABLE_NAME = "contacts";
    public static final String ID_ALIAS = "contacts_id";
    public static final String COLUMN_ID = "_id";
    /**
     * Every table names its key _id, so in joined rows this yields contacts._id under the distinct
     * name contacts_id; for example a row for contact 7 carries contacts_id = 7 next to the joined
     * messages and threads ids.
     */
    public static final String COLUMN_ID_ALIASED = TABLE_NAME + "." + COLUMN_ID + " as " + ID_ALIAS;

    /**
     * Each column is prefixed with the table name, so contacts_first_name cannot clash with a
     * same-named column from a joined table and needs no table qualifier in selections.
     */
    public static final String COLUMN_FIRST_NAME = TABLE_NAME + "_first_name";
    public static final String COLUMN_LAST_NAME = TABLE_NAME + "_last_name";
    public static final String COLUMN_DISPLAY_NAME = TABLE_NAME + "_display_name";
    public static final String COLUMN_RECIPIENT_COUNT = TABLE_NAME + "_recipient_count";
    public static final String COLUMN_LATEST_MESSAGE_ID = TABLE_NAME + "_latest_message_id";
    public static final String COLUMN_ANDROID_CONTACT_ID = TABLE_NAME + "_android_contact_id";
    public static final String COLUMN_ANDROID_LOOKUP_KEY = TABLE_NAME + "_android_lookup_key";
    public static final String COLUMN_ANDROID_STARRED = TABLE_NAME + "_android_starred";
    public static final String COLUMN_ANDROID_LAST_TIME_CONTACTED= TABLE_NAME + "_android_last_time_contacted";
    public static final String COLUMN_ANDROID_TIMES_CONTACTED= TABLE_NAME + "_android_times_contacted";
    public static final String COLUMN_UUID = TABLE_NAME + "_uuid";
    public static final String COLUMN_IMAGE_LOCATION= TABLE_NAME + "_image_location";
    public static final String COLUMN_PHONE_NUMBER_TOKEN= TABLE_NAME + "_phone_number_token";
    public static final String COLUMN_CREATED_AT = TABLE_NAME + "_created_at";
    public static final String COLUMN_UPDATED_AT = TABLE_NAME + "_updated_at";

    public static final Uri CONTENT_URI = Uri.parse("content://co.zenvafen.android.provider/contacts");
    /**
     * MIME types for a list of contacts (dir) and for a single contact (item), following the
     * Android cursor type convention.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.charge.contact";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.charge.contact";

    /**
     * Newest message first, then starred, then most contacted, then by last name ignoring case,
     * falling back to the display name when the last name is null. It names messages_timestamp, so
     * it resolves only when messages is joined, as with join_messages in query.
     */
    public static final String DEFAULT_ORDER_BY = Messages.COLUMN_TIMESTAMP + " DESC , " +
            COLUMN_ANDROID_STARRED + " DESC , " +
            COLUMN_ANDROID_TIMES_CONTACTED + " DESC , " +
            "ifNull(" + Contacts.COLUMN_LAST_NAME + "," + Contacts.COLUMN_DISPLAY_NAME + ") COLLATE NOCASE ASC";

    /**
     * Same tie-breaking as DEFAULT_ORDER_BY but led by the thread's update time; queryRelated uses
     * it when no order is given, and both related join chains include threads, so
     * threads_updated_at is available.
     */
    public static final String DEFAULT_RELATED_ORDER_BY = "threads_updated_at DESC , " +
            COLUMN_ANDROID_STARRED + " DESC , " +
            COLUMN_ANDROID_TIMES_CONTACTED + " DESC , " +
            "ifNull(" + Contacts.COLUMN_LAST_NAME + "," + Contacts.COLUMN_DISPLAY_NAME + ") COLLATE NOCASE ASC";

    /**
     * Every contacts column, including both the plain _id and the aliased id, used as the base set
     * merged with whatever columns a caller asks for.
     */
    public static final Set<String> TABLE_PROJECTION = new HashSet<String>() {{
        add(COLUMN_ID);
        add(COLUMN_ID_ALIASED);
        add(COLUMN_FIRST_NAME);
        add(COLUMN_LAST_NAME);
        add(COLUMN_DISPLAY_NAME);
        add(COLUMN_RECIPIENT_COUNT);
        add(COLUMN_LATEST_MESSAGE_ID);
        add(COLUMN_ANDROID_CONTACT_ID);
        add(COLUMN_ANDROID_LOOKUP_KEY);
        add(COLUMN_UUID);
        add(COLUMN_IMAGE_LOCATION);
        add(COLUMN_PHONE_NUMBER_TOKEN);
        add(COLUMN_CREATED_AT);
        add(COLUMN_UPDATED_AT);
        add(COLUMN_ANDROID_STARRED);
        add(COLUMN_ANDROID_LAST_TIME_CONTACTED);
        add(COLUMN_ANDROID_TIMES_CONTACTED);
    }};

    /**
     * URI flag that makes query add an inner join to search_terms, so only contacts with at least
     * one matching search_terms row are returned.
     */
    public static final String PARAM_JOIN_SEARCH_TERMS = "join_search_terms";
    private static final String SEARCH_TERMS_JOIN = " JOIN search_terms ON "
            + "search_terms_contact_id = " + Contacts.TABLE_NAME + "." + Contacts.COLUMN_ID;

    /**
     * URI parameter holding a thread id that queryRelated leaves out of its result.
     */
    public static final String PARAM_THREAD_ID_EXCLUDE= "exclude_thread";
    /**
     * Starts with AND, so it can only be appended to a selection that already has a condition; its
     * placeholder takes the thread id as the last selection argument.
     */
    private static final String RELATED_THREAD_EXCLUSION_SELECTION= " AND threads._id != ? ";

    /**
     * URI flag choosing the group join chain in queryRelated instead of the single one.
     */
    public static final String PARAM_GROUP_RELATED = "group_related";
    /**
     * Walks from each thread recipient to its phone number, to the contacts linked to that number,
     * and to the threads whose phone number is that recipient's.
     */
    private static final String GROUP_RELATED =
            "thread_recipients\n" +
            "join phone_numbers on phone_numbers._id = thread_recipients_phone_number_id\n" +
            "join contacts_phone_numbers on phone_numbers._id = " + ContactsPhoneNumbers.COLUMN_PHONE_NUMBER_ID + "\n" +
            "join contacts on contacts._id = " + ContactsPhoneNumbers.COLUMN_CONTACT_ID + "\n" +
            "join threads on threads_phone_number_id = phone_numbers._id";
    /**
     * Keeps recipients of the thread owned by the given contact, limited to contacts with a
     * recipient count of 1; the single placeholder takes the contact id from the URI path.
     */
    private static final String GROUP_RELATED_SELECTION= "thread_recipients_thread_id = " +
            "(SELECT _id FROM threads WHERE threads_contact_id = ? ) " +
            "AND " + Contacts.COLUMN_RECIPIENT_COUNT + " = 1 ";

    public static final String RELATED_PATH_SEGMENT = "related";
    /**
     * Walks from the given contact's phone-number links to every thread that has one of those
     * numbers as a recipient, then to the contact that owns each such thread.
     */
    private static final String SINGLE_RELATED =
            "contacts_phone_numbers\n" +
            "join phone_numbers on phone_numbers._id = " + ContactsPhoneNumbers.COLUMN_PHONE_NUMBER_ID + "\n" +
            "join thread_recipients on thread_recipients_phone_number_id = phone_numbers._id\n" +
            "join threads on thread_recipients_thread_id = threads._id\n" +
            "join contacts on threads_contact_id = contacts._id";

    /**
     * Qualified with the table name because _id exists in every joined table and would be
     * ambiguous.
     */
    public static final String SELECTION_BY_ID = Contacts.TABLE_NAME + "." + Contacts.COLUMN_ID + " = ?";
    public static final String SELECTION_BY_PHONE_NUMBER_TOKEN = Contacts.COLUMN_PHONE_NUMBER_TOKEN +  " = ?";

    /**
     * Left outer join on the latest message id, so contacts without messages are kept with null
     * message columns.
     */
    private static final String MESSAGES_JOIN = " LEFT OUTER JOIN messages ON "
            + Contacts.COLUMN_LATEST_MESSAGE_ID + " = " + Messages.TABLE_NAME + "." + Messages.COLUMN_ID;
    /**
     * Goes through the contacts_phone_numbers link table; a contact with several numbers yields
     * one row per number, and one with none keeps a single row with null number columns.
     */
    private static final String PHONE_NUMBERS_JOIN = " LEFT OUTER JOIN contacts_phone_numbers ON "
            + ContactsPhoneNumbers.COLUMN_CONTACT_ID + " = " + Contacts.TABLE_NAME + "." + Contacts.COLUMN_ID
            + " LEFT OUTER JOIN phone_numbers ON "
            + ContactsPhoneNumbers.COLUMN_PHONE_NUMBER_ID + " = " + PhoneNumbers.TABLE_NAME + "." + PhoneNumbers.COLUMN_ID;
    /**
     * Left outer join on the thread owned by the contact, so contacts with no thread are kept.
     */
    private static final String THREADS_JOIN = " LEFT OUTER JOIN threads ON "
            + Contacts.TABLE_NAME + "." + Contacts.COLUMN_ID + " = threads.threads_contact_id";

    /**
     * Selection, arguments and order pass straight through; the URI supplies only the join flags
     * and an optional group_by clause.
     */
    static Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String orderBy) {
        // Starts from the caller's columns merged with all contacts columns; joined tables'
        // columns are added below only when a join is requested.
        String[] internalProjection = ChargeContentProvider.combineCustomProjectionWithTableProjections(projection, TABLE_PROJECTION);
        SQLiteDatabase db = ChargeContentProvider.db.getReadableDatabase();

        String joinTables = TABLE_NAME;

        Pair<String, String[]> joinResult;
        // Each join is opt-in through a boolean URI parameter defaulting to false, so a plain
        // contacts URI queries the table alone.
        boolean joinMessages = uri.getBooleanQueryParameter("join_messages", false);
        boolean joinThreads = uri.getBooleanQueryParameter("join_threads", false);
        boolean joinPhoneNumbers = uri.getBooleanQueryParameter("join_phone_numbers", false);
        boolean joinSearchTerms = uri.getBooleanQueryParameter(
                Contacts.PARAM_JOIN_SEARCH_TERMS, false);

        // Taken as-is from the URI and passed to buildQuery as the GROUP BY clause; null means no
        // grouping, which matters when the phone-number join multiplies rows.
        String groupBy = uri.getQueryParameter("group_by");

        // The projection is only widened and sanitized when at least one join is added.
        if(joinMessages || joinThreads || joinPhoneNumbers || joinSearchTerms) {
            joinResult = buildJoinAndUpdateProjection(internalProjection, joinMessages, joinThreads, joinPhoneNumbers, joinSearchTerms);
            joinTables = joinResult.first;
            internalProjection = joinResult.second;
            ChargeContentProvider.sanitizeProjection(internalProjection, TABLE_NAME, COLUMN_ID);
        }

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(joinTables);

        // Having and limit stay null; the SQL is built as text and run with rawQuery, so the
        // selection arguments bind to its placeholders in order.
        String sql = queryBuilder.buildQuery(internalProjection, selection, groupBy, null, orderBy, null);
        Log.d("Contacts Query", sql);
        return db.rawQuery(sql, selectionArgs);

    }

    /**
     * Appends the requested joins in a fixed order (messages, threads, search terms, then phone
     * numbers) and collects each joined table's columns. For example join_messages plus
     * join_phone_numbers yields contacts LEFT OUTER JOIN messages ... LEFT OUTER JOIN
     * contacts_phone_numbers ... LEFT OUTER JOIN phone_numbers ..., with messages and
     * phone_numbers columns merged in. Returns the FROM clause and the widened projection as a
     * pair.
     */
    private static Pair<String, String[]> buildJoinAndUpdateProjection(
        String[] projection, boolean joinMessage, boolean joinThread,
        boolean joinPhoneNumber, boolean joinSearchTerms) {
        String joinTables = TABLE_NAME;
        Set<String> joinedTableProjections = new HashSet<>();

        if(joinMessage) {
            joinTables += MESSAGES_JOIN;
            joinedTableProjections.addAll(Messages.TABLE_PROJECTION);
        }
        if(joinThread) {
            joinTables += THREADS_JOIN;
            joinedTableProjections.addAll(Threads.TABLE_PROJECTION);
        }
        if(joinSearchTerms) {
            joinTables += SEARCH_TERMS_JOIN;
            joinedTableProjections.addAll(SearchTerms.TABLE_PROJECTION);
        }

        if(joinPhoneNumber) {
            joinTables += PHONE_NUMBERS_JOIN;
            joinedTableProjections.addAll(PhoneNumbers.TABLE_PROJECTION);
        }

        return Pair.create(joinTables,
            ChargeContentProvider.combineCustomProjectionWithTableProjections(projection, joinedTableProjections));
    }

    /**
     * Expects a URI whose second path segment is the contact id, such as contacts/42/related,
     * where get(1) gives 42; no caller selection is taken, only the order.
     */
    static Cursor queryRelated(final Uri uri, final String orderBy) {
        String contactId= uri.getPathSegments().get(1);

        SQLiteDatabase db = ChargeContentProvider.db.getReadableDatabase();
        boolean groupRelated= uri.getBooleanQueryParameter(PARAM_GROUP_RELATED, false);
        String threadId= uri.getQueryParameter(PARAM_THREAD_ID_EXCLUDE);

        // The projection spans all five tables touched by either join chain, since both chains
        // join contacts, phone_numbers, contacts_phone_numbers, thread_recipients and threads.
        String[] internalProjection = ChargeContentProvider.combineTableProjections(TABLE_PROJECTION,
            Threads.TABLE_PROJECTION, PhoneNumbers.TABLE_PROJECTION,
            ThreadRecipients.TABLE_PROJECTION, ContactsPhoneNumbers.TABLE_PROJECTION);

        String selection;
        String joinTables;
        List<String> selectionArgs= new ArrayList<>();

        // The contact id goes first because each selection's first placeholder is the contact id;
        // the optional thread id follows it to match the exclusion clause.
        selectionArgs.add(contactId);

        // Group mode finds contacts sharing threads with this one; single mode follows its own phone numbers
        if(groupRelated) {
            joinTables = GROUP_RELATED;
            selection= GROUP_RELATED_SELECTION;
            if(threadId != null) {
                selection += RELATED_THREAD_EXCLUSION_SELECTION;
            }
        } else {
            joinTables = SINGLE_RELATED;
            selection= ContactsPhoneNumbers.CONTACT_SELECTION;
            if(threadId != null) {
                selection += RELATED_THREAD_EXCLUSION_SELECTION;
            }
        }

        // Added only when the exclusion clause was appended above, keeping arguments equal to
        // placeholders: one without exclude_thread, two with it.
        if(threadId != null) {
            selectionArgs.add(threadId);
        }

        ChargeContentProvider.sanitizeProjection(internalProjection, TABLE_NAME, COLUMN_ID);

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(joinTables);

        ChargeContentProvider.sanitizeProjection(internalProjection, TABLE_NAME, COLUMN_ID);
        // The default related order applies only when the caller passes null; group by, having and
        // limit are unused.
        String sql = queryBuilder.buildQuery(internalProjection, selection, null, null,
                orderBy == null ? DEFAULT_RELATED_ORDER_BY: orderBy, null);

        Log.d("Related Query", sql);

        // Converts the argument list to the array that rawQuery takes.
        return db.rawQuery(sql, selectionArgs.toArray(new String[selectionArgs.size()]));
    }

}
