/*
 * Builds queries over the threads table for the content provider, optionally joined to contacts,
 * phone_numbers and search_terms as URI query parameters request. query widens the caller's
 * projection with the thread columns and hands the join choices to processJoinParameters, which
 * extends both the FROM clause and the projection. It then adds an optional group-by and runs the
 * SQL built by SQLiteQueryBuilder through rawQuery on the provider's shared readable database.
 * Selection and sort order pass through unchanged, so callers write them against the joined column
 * names.
 */
package co.zenvafen.messenger.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Pair;

import co.zenvafen.messenger.util.Log;

import java.util.HashSet;
import java.util.Set;

public class Threads {

    public static final String TABLE_NAME = "threads";
    public static final String COLUMN_CONTACT_ID = TABLE_NAME + "_contact_id";
    public static final String COLUMN_CREATED_AT = TABLE_NAME + "_created_at";
    public static final String COLUMN_UPDATED_AT = TABLE_NAME + "_updated_at";
    public static final String COLUMN_SNOOZE_END_TIME = TABLE_NAME + "_snooze_end_time";
    public static final String COLUMN_UNREAD_COUNT = TABLE_NAME + "_unread_count";
    public static final String COLUMN_PHONE_NUMBER_ID = TABLE_NAME + "_phone_number_id";
    public static final String COLUMN_PARTICIPANT_HASH = TABLE_NAME + "_participant_hash";
    public static final String COLUMN_READ_RECEIPTS = TABLE_NAME + "_read_receipts";
    public static final String COLUMN_HAS_FULL_HISTORY = TABLE_NAME + "_has_full_history";
    public static final String PARAM_THREAD_GROUP_BY = "group_by_threads_id";
    public static final String COLUMN_ID = BaseColumns._ID;
    /**
     * Exposes threads._id under the name threads_id so the thread id stays addressable when joined
     * tables also carry an _id column.
     */
    public static final String COLUMN_ID_ALIASED = TABLE_NAME + "." + COLUMN_ID + " as " + TABLE_NAME + "_id";
    public static final String ID_ALIAS = TABLE_NAME + "_id";

    public static final Uri CONTENT_URI = Uri.parse("content://co.zenvafen.android.provider/" + TABLE_NAME);
    public static final Set<String> TABLE_PROJECTION = new HashSet<String>(){{
        add(COLUMN_ID);
        add(COLUMN_ID_ALIASED);
        add(COLUMN_CONTACT_ID);
        add(COLUMN_SNOOZE_END_TIME);
        add(COLUMN_UNREAD_COUNT);
        add(COLUMN_PHONE_NUMBER_ID);
        add(COLUMN_CREATED_AT);
        add(COLUMN_UPDATED_AT);
        add(COLUMN_PARTICIPANT_HASH);
        add(COLUMN_READ_RECEIPTS);
        add(COLUMN_HAS_FULL_HISTORY);
    }};

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.charge." + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.charge." + TABLE_NAME;
    public static final String SELECTION_BY_ID = TABLE_NAME + "." + COLUMN_ID + " = ?";
    /**
     * Takes one argument, the thread id, and matches only when that thread has at least one unread
     * message.
     */
    public static final String SELECTION_BY_ID_AND_UNREAD_COUNT_NOT_ZERO = TABLE_NAME + "." + COLUMN_ID + " = ? AND " + COLUMN_UNREAD_COUNT + " > 0 ";
    public static final String SELECTION_BY_CONTACT_ID = COLUMN_CONTACT_ID + " = ?";
    public static final String SELECTION_BY_PARTICIPANT_HASH = COLUMN_PARTICIPANT_HASH + " = ?";
    private static final String CONTACT_JOIN = " LEFT OUTER JOIN contacts ON " + Threads.COLUMN_CONTACT_ID + " = contacts._id";
    private static final String PHONE_NUMBERS_JOIN = " LEFT OUTER JOIN phone_numbers ON phone_numbers._id = " + Threads.COLUMN_PHONE_NUMBER_ID;
    /**
     * Refers to contacts._id, so it is valid only after CONTACT_JOIN has been added. Because it is
     * an inner join, it drops threads whose contact has no search term and repeats a thread once
     * for each matching term.
     */
    private static final String SEARCH_TERMS_JOIN = " JOIN " + SearchTerms.TABLE_NAME + " ON " + SearchTerms.COLUMN_CONTACT_ID + " = contacts._id";
    private static final String PHONE_NUMBERS_JOIN_WITH_CONTACT = PHONE_NUMBERS_JOIN;

    static Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        projection = ChargeContentProvider.combineCustomProjectionWithTableProjections(projection, TABLE_PROJECTION);
        SQLiteDatabase db = ChargeContentProvider.db.getReadableDatabase();
        String tableName = TABLE_NAME;
        String query;
        boolean joinContacts = uri.getBooleanQueryParameter("join_contacts", false);
        boolean joinPhoneNumbers = uri.getBooleanQueryParameter("join_phone_numbers", false);
        // Search terms are joined only together with contacts, since their join condition names
        // contacts._id.
        boolean joinSearchTerms = joinContacts && uri.getBooleanQueryParameter("join_search_terms", false);
        String groupBy = null;

        if (joinContacts || joinPhoneNumbers) {
            Pair<String, String[]> parameters = processJoinParameters(projection, tableName, joinPhoneNumbers, joinContacts, joinSearchTerms);
            tableName = parameters.first;
            projection = parameters.second;
        }

        // Grouping by threads._id is honored only when contacts are joined. It collapses the rows
        // that the joins repeat into one row per thread.
        if (joinContacts && uri.getBooleanQueryParameter(PARAM_THREAD_GROUP_BY, false)) {
            groupBy = Threads.TABLE_NAME + "." + Threads.COLUMN_ID;
        }

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(tableName);
        query = queryBuilder.buildQuery(projection, selection, groupBy, null, sortOrder, null);

        Log.d("Threads Query", query);
        return db.rawQuery(query, selectionArgs);
    }

    /**
     * Returns the extended FROM clause and the projection widened with the joined tables' columns.
     * The caller calls this only when contacts or phone numbers are requested, so the final else
     * branch means phone numbers alone. For example, joinContacts=true, joinPhoneNumbers=false and
     * joinSearchTerms=true give "threads LEFT OUTER JOIN contacts ... JOIN search_terms ..." plus
     * the contact columns.
     */
    private static Pair<String, String[]> processJoinParameters(String[] projection, String tableName, boolean joinPhoneNumbers, boolean joinContacts, boolean joinSearchTerms) {
        String[] sanitizedProjection;
        Set<String> joinedTableProjections = new HashSet<>();
        if (joinPhoneNumbers && joinContacts) {
            tableName = tableName + CONTACT_JOIN + PHONE_NUMBERS_JOIN;
            joinedTableProjections.addAll(Contacts.TABLE_PROJECTION);
            joinedTableProjections.addAll(PhoneNumbers.TABLE_PROJECTION);
        } else if (joinContacts) {
            tableName = tableName + CONTACT_JOIN;
            joinedTableProjections.addAll(Contacts.TABLE_PROJECTION);
        } else {
            tableName = tableName + PHONE_NUMBERS_JOIN;
            joinedTableProjections.addAll(PhoneNumbers.TABLE_PROJECTION);
        }

        // Appended last so that contacts is already in the FROM clause when the search term join
        // refers to it.
        if (joinSearchTerms) {
            tableName += SEARCH_TERMS_JOIN;
        }

        sanitizedProjection = ChargeContentProvider.combineCustomProjectionWithTableProjections(projection, joinedTableProjections);
        ChargeContentProvider.sanitizeProjection(sanitizedProjection, TABLE_NAME, COLUMN_ID);
        return Pair.create(tableName, sanitizedProjection);
    }
}
