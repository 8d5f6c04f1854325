/*
 * Base for the core model types: a long id that holds UNPOPULATED_VALUE until set from inside this
 * package, plus static helpers shared by the models. The helpers test whether a cursor carries any
 * data columns of a given table's projection, check a cursor's notification URI, and check a
 * column for a non-null value. They also join strings into an escaped SQL list and read a typed
 * value from a Parcel.
 */
package co.zenvafen.messenger.core;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.provider.BaseColumns;

import co.zenvafen.messenger.provider.Contacts;
import co.zenvafen.messenger.provider.Messages;
import co.zenvafen.messenger.provider.PhoneNumbers;
import co.zenvafen.messenger.provider.Threads;

import java.util.Collection;
import java.util.Set;

abstract public class CoreObject {

    // For object that are not populated or where the value cannot be null or 0
    static public int UNPOPULATED_VALUE = -1;

    private long id = UNPOPULATED_VALUE;

    /**
     * All CoreObjects have a long primary key, named id.
     */
    public long getId() {
        return id;
    }

    /**
     * Package-private, so only classes in this package assign ids.
     */
    void setId(long id) {
        this.id = id;
    }

    public static boolean isMessageDataContainedInCursor(Cursor cursor) {
        return isColumnContainedInCursor(cursor,
                Messages.TABLE_PROJECTION,
                "messages._id as messages_id");
    }

    public static boolean isPhoneNumberDataContainedInCursor(Cursor cursor) {
        return isColumnContainedInCursor(cursor,
                PhoneNumbers.TABLE_PROJECTION,
                "phone_numbers._id as phones_number_id");
    }

    public static boolean isThreadDataContainedInCursor(Cursor cursor) {
        return isColumnContainedInCursor(cursor,
                Threads.TABLE_PROJECTION,
                "threads._id as threads_id");
    }

    public static boolean isContactDataContainedInCursor(Cursor cursor) {
        return isColumnContainedInCursor(cursor,
                Contacts.TABLE_PROJECTION,
                "contacts._id as contacts_id");
    }

    public static boolean isCursorNotificationUriInvalid(Cursor cursor, Uri uri) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                (cursor.getNotificationUri() == null
                        || !cursor.getNotificationUri().toString().contains(uri.toString()));
    }

    public static boolean isColumnValueInCursorAndNotNull (Cursor cursor, String column) {
        // The index is checked first, because passing -1 to isNull does not name a real column.
        return (cursor.getColumnIndex(column) != -1
                && !cursor.isNull(cursor.getColumnIndex(column)));
    }

    private static boolean isColumnContainedInCursor(Cursor cursor,
            Set<String> projection,
            String tableIdColumn) {
        // Plain _id and the table's aliased id column are skipped, so only other projection
        // columns count. The method returns true at the first such column the cursor has, and
        // false if there is none.
        for (String column : projection) {
            if (!column.equals(BaseColumns._ID)) {
                if (!column.equals(tableIdColumn)) {
                    if (cursor.getColumnIndex(column) != -1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected static String buildInFromStrings(Collection<String> strings) {
        StringBuilder sanitizedExpression = new StringBuilder();
        for (String string : strings) {
            // sqlEscapeString wraps each value in single quotes and doubles inner quotes, so a and
            // b'c give 'a','b''c'. An empty collection gives an empty string, and the result
            // carries no parentheses.
            String escapedString = DatabaseUtils.sqlEscapeString(string);
            sanitizedExpression.append(escapedString);
            sanitizedExpression.append(",");
        }

        // remove extra comma
        if (sanitizedExpression.length() > 0) {
            sanitizedExpression.deleteCharAt(sanitizedExpression.length() - 1);
        }

        return sanitizedExpression.toString();
    }

    protected <T> T readParcelValue(final Parcel in, final Class<T> clazz) {
        final Object value = in.readValue(clazz.getClassLoader());
        // A null value, or one of another type, yields null instead of throwing a
        // ClassCastException.
        return (value != null && clazz.isInstance(value)) ? (T) value : null;
    }

}
