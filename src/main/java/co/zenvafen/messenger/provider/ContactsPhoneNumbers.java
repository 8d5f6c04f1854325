/*
 * Describes the link table that pairs contacts with phone numbers, each row holding one contact id
 * and one phone number id, along with its content URI, MIME types and column set.
 */
package co.zenvafen.messenger.provider;

import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

public class ContactsPhoneNumbers {
    public static final String TABLE_NAME = "contacts_phone_numbers";
    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_CONTACT_ID = TABLE_NAME + "_contact_id";
    public static final String COLUMN_PHONE_NUMBER_ID = TABLE_NAME + "_phone_number_id";

    public static final Uri CONTENT_URI = Uri.parse("content://co.zenvafen.android.provider/contacts_phone_numbers");
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.charge.contact_phone_number_join";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.charge.contact_phone_number_join";

    public static Set<String> TABLE_PROJECTION = new HashSet<String>(){{
        add(COLUMN_ID);
        add(COLUMN_CONTACT_ID);
        add(COLUMN_PHONE_NUMBER_ID);
    }};

    /**
     * Used by Contacts.queryRelated in single mode; its one placeholder takes the contact id, and
     * the trailing space lets the thread-exclusion clause be appended directly.
     */
    static String CONTACT_SELECTION= COLUMN_CONTACT_ID + " = ? ";

}
