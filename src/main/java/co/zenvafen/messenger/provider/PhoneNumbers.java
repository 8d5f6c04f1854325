/*
 * Describes the phone_numbers table and handles inserts and reads on it through the shared
 * database helper. insert returns a row URI whether the number was just added or its insert was
 * ignored, by looking up the existing id by number in the second case. query can left-join the
 * contact link table and contacts so each number comes back with its contacts' columns.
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

public class PhoneNumbers {
    public static final String TABLE_NAME = "phone_numbers";
    public static final String ID_ALIAS = "phones_number_id";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ID_ALIASED = TABLE_NAME + "." + COLUMN_ID + " as " + ID_ALIAS;

    public static final String COLUMN_PHONE_NUMBER = TABLE_NAME + "_phone_number";
    public static final String COLUMN_TYPE = TABLE_NAME + "_type";
    public static final String COLUMN_LABEL = TABLE_NAME + "_label";

    public static final String COLUMN_CREATED_AT = TABLE_NAME + "_created_at";
    public static final String COLUMN_UPDATED_AT = TABLE_NAME + "_updated_at";

    public static final String COLUMN_CHARGE_STATUS = TABLE_NAME + "_charge_status";

    public static final Uri CONTENT_URI = Uri.parse("content://co.zenvafen.android.provider/phone_numbers");
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.charge.phone_number";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.charge.phone_number";

    public static final String SELECTION_BY_ID = TABLE_NAME + "." + COLUMN_ID + " = ?";
    public static final String SELECTION_BY_PHONE_NUMBER = COLUMN_PHONE_NUMBER + " = ?";
    /**
     * Names a contacts column, so it resolves only in a query with join_contacts; its one argument
     * is the phone number.
     */
    public static final String SELECTION_BY_PHONE_NUMBER_SINGLE_RECIPIENT = SELECTION_BY_PHONE_NUMBER + " AND " + Contacts.COLUMN_RECIPIENT_COUNT + " = 1";

    /**
     * Left outer joins, so a number with no contact still returns once with null contact columns,
     * while a number linked to two contacts returns two rows.
     */
    static final String CONTACTS_JOIN =
            " LEFT OUTER JOIN " + ContactsPhoneNumbers.TABLE_NAME + " ON " + ContactsPhoneNumbers.COLUMN_PHONE_NUMBER_ID + " = " + TABLE_NAME + "." + COLUMN_ID +
            " LEFT OUTER JOIN " + Contacts.TABLE_NAME + " ON " + ContactsPhoneNumbers.COLUMN_CONTACT_ID + " = " + Contacts.TABLE_NAME + "." + Contacts.COLUMN_ID;

    /**
     * Looks up a row by its number text alone; insert runs it after an ignored insert.
     */
    private static final String PHONE_NUMBERS_ID_QUERY = "SELECT _id FROM phone_numbers WHERE phone_numbers_phone_number = ?";

    public static final Set<String> TABLE_PROJECTION = new HashSet<String>(){{
        add(COLUMN_ID);
        add(COLUMN_ID_ALIASED);
        add(COLUMN_PHONE_NUMBER);
        add(COLUMN_TYPE);
        add(COLUMN_LABEL);
        add(COLUMN_CREATED_AT);
        add(COLUMN_UPDATED_AT);
        add(COLUMN_CHARGE_STATUS);
    }};

    static Uri insert(final ContentValues values) {
        SQLiteDatabase db = ChargeContentProvider.db.getWritableDatabase();
        long result = db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // An ignored insert means the number already exists, so look up its id
        if(result <= 0) {
            // The lookup uses the phone number from the inserted values as its single argument.
            String phoneNumber = values.getAsString(COLUMN_PHONE_NUMBER);
            Cursor cursor = db.rawQuery(PHONE_NUMBERS_ID_QUERY, new String[]{phoneNumber});
            cursor.moveToFirst();
            // The cursor is closed in finally even if reading the id throws.
            try {
                result = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
            } finally {
                cursor.close();
            }
        }
        // On success result is the new row id, otherwise the looked-up one; either way it is
        // appended, e.g. phone_numbers/3.
        return ContentUris.withAppendedId(CONTENT_URI, result);
    }

    static Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String orderBy) {
        String[] internalProjection = ChargeContentProvider.combineCustomProjectionWithTableProjections(projection, TABLE_PROJECTION);
        SQLiteDatabase db = ChargeContentProvider.db.getReadableDatabase();

        String joinTables = TABLE_NAME;

        boolean joinContacts = uri.getBooleanQueryParameter("join_contacts", false);

        // Contacts columns are merged into the projection only when the join is requested, since
        // they would not resolve otherwise.
        if(joinContacts) {
            internalProjection = ChargeContentProvider.combineCustomProjectionWithTableProjections(
                    internalProjection, Contacts.TABLE_PROJECTION);
            joinTables += CONTACTS_JOIN;
            ChargeContentProvider.sanitizeProjection(internalProjection, TABLE_NAME, COLUMN_ID);
        }

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(joinTables);

        String sql = queryBuilder.buildQuery(internalProjection, selection, null, null, orderBy, null);

        Log.d("Phone Query", sql);

        return db.rawQuery(sql, selectionArgs);
    }
}
