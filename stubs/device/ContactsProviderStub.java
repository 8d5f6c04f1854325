/*
 * Stands in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: the address book (contacts, their data rows: structured names and phone numbers) and the
 * owner's profile, in an in-memory SQLite database. Tests and the start register it with
 * Robolectric.buildContentProvider(ContactsProviderStub.class).create("com.android.contacts"), then
 * fill it with the static helpers; each registration starts with an empty book. Read only for the
 * app, as the app only reads it.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.Objects;

/**
 * Answers contact and profile queries from an in-memory SQLite database kept in a static field, so
 * the static helpers always write into the instance created most recently.
 */
public class ContactsProviderStub extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int CONTACT = 2;
    private static final int CONTACT_DATA = 3;
    private static final int DATA = 4;
    private static final int DATA_ROW = 5;
    private static final int PHONES = 6;
    private static final int PHONE = 7;
    private static final int PROFILE = 8;
    private static final int PROFILE_DATA = 9;

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        matcher.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
        matcher.addURI(ContactsContract.AUTHORITY, "contacts/#/data", CONTACT_DATA);
        matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        matcher.addURI(ContactsContract.AUTHORITY, "data/phones/#", PHONE);
        matcher.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ROW);
        matcher.addURI(ContactsContract.AUTHORITY, "profile", PROFILE);
        matcher.addURI(ContactsContract.AUTHORITY, "profile/data", PROFILE_DATA);
    }

    private static SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, is_profile INTEGER NOT NULL DEFAULT 0,"
                + " display_name TEXT, lookup TEXT, starred INTEGER NOT NULL DEFAULT 0,"
                + " times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER NOT NULL DEFAULT 0,"
                + " photo_id INTEGER, photo_uri TEXT, photo_thumb_uri TEXT, in_visible_group INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, data1, data2, data3, data4, data5, data6,"
                + " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE VIEW contacts_view AS SELECT contacts.*, EXISTS (SELECT 1 FROM data"
                + " WHERE data.contact_id = contacts._id AND data.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "')"
                + " AS has_phone_number FROM contacts");
        // The raw_contact_id column is just the contact id, whereas the platform provider keeps
        // raw contacts as separate rows with their own ids.
        db.execSQL("CREATE VIEW data_view AS SELECT data._id, contact_id, contact_id AS raw_contact_id, mimetype,"
                + " data1, data2, data3, data4, data5, data6, is_primary, is_super_primary, is_profile,"
                + " display_name, lookup, starred, times_contacted, last_time_contacted, photo_id, photo_uri, photo_thumb_uri,"
                + " in_visible_group FROM data JOIN contacts ON contacts._id = data.contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        int match = matcher.match(uri);
        boolean contactRows = match == CONTACTS || match == CONTACT || match == PROFILE;
        builder.setTables(contactRows ? "contacts_view" : "data_view");
        builder.appendWhere(match == PROFILE || match == PROFILE_DATA ? "is_profile = 1" : "is_profile = 0");
        switch (match) {
            case CONTACTS:
            case DATA:
            case PROFILE:
            case PROFILE_DATA:
                break;
            case CONTACT:
            case DATA_ROW:
                builder.appendWhere(" AND _id = " + Long.parseLong(uri.getLastPathSegment()));
                break;
            case CONTACT_DATA:
                builder.appendWhere(" AND contact_id = " + Long.parseLong(uri.getPathSegments().get(1)));
                break;
            case PHONE:
                builder.appendWhere(" AND _id = " + Long.parseLong(uri.getLastPathSegment()));
                // fall through
            case PHONES:
                builder.appendWhere(" AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
                break;
            default:
                return null;
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // The platform provider returns a MIME type for the contacts uris; this stub returns null
        // for every uri.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert returns null, and update and delete below return 0, so nothing is written; the
        // platform provider writes these rows for a caller that holds the contacts write
        // permission.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    // ---- For tests and the start

    /** Adds a contact with its structured name (given/family may be null); returns its id. */
    public static long addContact(String displayName, String givenName, String familyName) {
        return addNamedContact(false, displayName, givenName, familyName);
    }

    /** Adds a number to the contact; type is a Phone.TYPE_* value, label its text for TYPE_CUSTOM (or null). */
    public static void addPhoneNumber(long contactId, String number, int type, String label) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("mimetype", Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, type);
        values.put(Phone.LABEL, label);
        db.insert("data", null, values);
    }

    /** Sets how the owner uses the contact: starred, times contacted, last contacted (epoch ms). */
    public static void setUsage(long contactId, boolean starred, int timesContacted, long lastTimeContacted) {
        ContentValues values = new ContentValues();
        values.put("starred", starred ? 1 : 0);
        values.put("times_contacted", timesContacted);
        values.put("last_time_contacted", lastTimeContacted);
        db.update("contacts", values, "_id = " + contactId, null);
    }

    /** Sets the owner's profile name (the profile's only data row). */
    public static void setProfileName(String givenName, String familyName) {
        db.delete("data", "contact_id IN (SELECT _id FROM contacts WHERE is_profile = 1)", null);
        db.delete("contacts", "is_profile = 1", null);
        addNamedContact(true, (Objects.toString(givenName, "") + " " + Objects.toString(familyName, "")).trim(),
                givenName, familyName);
    }

    /** Gives the owner's profile (set by setProfileName) a photo: the uri of an image, e.g. a file: uri. */
    public static void setProfilePhoto(String photoUri) {
        db.execSQL("UPDATE contacts SET photo_uri = ? WHERE is_profile = 1", new Object[]{photoUri});
        db.execSQL("INSERT INTO data (contact_id, mimetype) SELECT _id, ? FROM contacts WHERE is_profile = 1",
                new Object[]{Photo.CONTENT_ITEM_TYPE});
    }

    private static long addNamedContact(boolean profile, String displayName, String givenName, String familyName) {
        ContentValues contact = new ContentValues();
        contact.put("is_profile", profile ? 1 : 0);
        contact.put("display_name", displayName);
        long id = db.insert("contacts", null, contact);
        contact.clear();
        contact.put("lookup", "lookup" + id);
        db.update("contacts", contact, "_id = " + id, null);

        ContentValues name = new ContentValues();
        name.put("contact_id", id);
        name.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, displayName);
        name.put(StructuredName.GIVEN_NAME, givenName);
        name.put(StructuredName.FAMILY_NAME, familyName);
        db.insert("data", null, name);
        return id;
    }
}
