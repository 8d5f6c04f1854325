/*
 * Represents a stored phone number row (id, number, type, label, charge status and an optional
 * linked Contact), with static calls that read and write such rows through the app's content
 * provider. fromCursor and Recipient.fromCursor both fill fields through populate, which copies
 * only columns that are present and non-null, so absent columns leave the defaults in place.
 * insertForContact adds a number, its contact link, a one-person thread and that thread's
 * recipient in one batch. fetchPhoneNumbers looks rows up by number, and updateChargePhoneNumbers
 * rewrites charge status in sliced batches. The Parcel constructor must read fields in the same
 * order writeToParcel writes them.
 */
package co.zenvafen.messenger.core;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import co.zenvafen.messenger.provider.ContactsPhoneNumbers;
import co.zenvafen.messenger.provider.PhoneNumbers;
import co.zenvafen.messenger.provider.ThreadRecipients;
import co.zenvafen.messenger.provider.Threads;
import co.zenvafen.messenger.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PhoneNumber extends CoreObject implements Parcelable {

    /**
     * Possible charge status values; the chargeStatus field's default of 0 equals
     * STATUS_UNINVITED.
     */
    public static final int STATUS_UNINVITED = 0;
    public static final int STATUS_INVITED = 1;
    public static final int STATUS_REGISTERED = 2;

    /**
     * Required by Parcelable; rebuilds instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<PhoneNumber> CREATOR = new Parcelable.Creator<PhoneNumber>() {
        public PhoneNumber createFromParcel(Parcel in) {
            return new PhoneNumber(in);
        }

        public PhoneNumber[] newArray(int size) {
            return new PhoneNumber[size];
        }
    };

    /**
     * Largest count of numbers placed in a single IN clause by updateChargePhoneNumbers; longer
     * lists are split into several update operations.
     */
    private static final int MAX_SLICE_SIZE = 950;
    /**
     * The %s is filled with the text CoreObject.buildInFromStrings builds from the numbers passed
     * to fetchPhoneNumbers.
     */
    private static final String PHONE_NUMBER_SELECTION = "phone_numbers_phone_number IN (%s)";

    private String phoneNumber;
    /**
     * Stays UNPOPULATED_VALUE, marking the type as unset, until a cursor column or a setter
     * supplies one.
     */
    private long type = UNPOPULATED_VALUE;
    private String label;
    /**
     * Stays null unless fromCursor finds contact columns in the row or a setter supplies a
     * contact.
     */
    private Contact contact;
    private int chargeStatus = 0;

    PhoneNumber() {}

    /**
     * Reads in exactly the order writeToParcel writes: id, number, label, type, charge status,
     * contact; changing one side alone shifts every later field.
     */
    private PhoneNumber(Parcel in) {
        setId(in.readLong());
        phoneNumber = in.readString();
        label = in.readString();
        type = in.readLong();
        chargeStatus = in.readInt();
        contact = in.readParcelable(Contact.class.getClassLoader());
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getLabel() {
        return label;
    }

    public long getType() {
        return type;
    }

    public Contact getContact() {
        return contact;
    }

    public int getChargeStatus() {
        return chargeStatus;
    }

    void setChargeStatus(int chargeStatus) {
        this.chargeStatus = chargeStatus;
    }

    void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    void setLabel(String label) {
        this.label = label;
    }

    void setType(long type) {
        this.type = type;
    }

    void setContact(Contact contact) {
        this.contact = contact;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds a number from the current row without moving the cursor; a Contact is attached only
     * when the row carries contact columns.
     */
    public static PhoneNumber fromCursor(Cursor cursor) {
        PhoneNumber phoneNumber = new PhoneNumber();
        populate(phoneNumber, cursor);
        if (isContactDataContainedInCursor(cursor)) {
            Contact contact = new Contact();
            Contact.populate(cursor, contact);
            if (isColumnValueInCursorAndNotNull(cursor, "contacts_phone_numbers_contact_id")) {
                // Set after Contact.populate, so the link table's contact id replaces any id that
                // populate assigned.
                contact.setId(cursor.getLong(cursor.getColumnIndex("contacts_phone_numbers_contact_id")));
            }
            phoneNumber.setContact(contact);
        }
        return phoneNumber;
    }

    /**
     * Package-private so Recipient.fromCursor can fill a number from its own joined row; fields
     * whose columns are missing or null keep their current values.
     */
    static void populate(PhoneNumber phoneNumber, Cursor cursor) {
        if (isColumnValueInCursorAndNotNull(cursor, "phones_number_id")) {
            // The id is read from phones_number_id rather than from a plain _id column.
            phoneNumber.setId(cursor.getLong(cursor.getColumnIndex("phones_number_id")));
        }
        if (isColumnValueInCursorAndNotNull(cursor, "phone_numbers_type")) {
            phoneNumber.setType(cursor.getLong(cursor.getColumnIndex("phone_numbers_type")));
        }
        if (isColumnValueInCursorAndNotNull(cursor, "phone_numbers_label")) {
            phoneNumber.setLabel(cursor.getString(cursor.getColumnIndex("phone_numbers_label")));
        }
        if (isColumnValueInCursorAndNotNull(cursor, "phone_numbers_phone_number")) {
            phoneNumber.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_numbers_phone_number")));
        }
        if (isColumnValueInCursorAndNotNull(cursor, "phone_numbers_charge_status")) {
            phoneNumber.setChargeStatus(cursor.getInt(cursor.getColumnIndex("phone_numbers_charge_status")));
        }
    }

    /**
     * Inserts the number, links it to the contact, creates a thread for that contact and number,
     * and adds the number as that thread's recipient, all in one applyBatch call. Returns the new
     * phone number row's URI, or null if the batch throws.
     */
    public static Uri insertForContact(ContentResolver cr,
                                       Long contactId,
                                       String normalizedPhoneNumber,
                                       int phoneType,
                                       CharSequence phoneLabel,
                                       boolean suppressNotifications) {

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // Each URI carries the caller's suppressNotifications flag as the suppress_notify_change
        // query parameter for the provider to read.
        Uri phoneNumbersInsertUri = PhoneNumbers.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notify_change", String.valueOf(suppressNotifications))
                .build();

        ops.add(ContentProviderOperation.newInsert(phoneNumbersInsertUri)
                .withValue("phone_numbers_phone_number", normalizedPhoneNumber)
                .withValue("phone_numbers_type", phoneType)
                .withValue("phone_numbers_label", phoneLabel)
                .build());

        Uri contactsPhoneNumbersUri = ContactsPhoneNumbers.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notify_change", String.valueOf(suppressNotifications))
                .build();

        ops.add(ContentProviderOperation.newInsert(contactsPhoneNumbersUri)
                .withValue("contacts_phone_numbers_contact_id", contactId)
                .withValueBackReference("contacts_phone_numbers_phone_number_id", 0) // 0 references the inserted phone number
                .build());

        Uri threadsInsertUri = Threads.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notify_change", String.valueOf(suppressNotifications))
                .build();

        // The participant hash is computed from a one-element list holding only this number.
        ops.add(ContentProviderOperation.newInsert(threadsInsertUri)
                .withValue("threads_contact_id", contactId)
                .withValueBackReference("threads_phone_number_id", 0)
                .withValue("threads_participant_hash", Tread.buildParticipantHash(Collections.singletonList(normalizedPhoneNumber)))
                .build());

        Uri threadRecipientInsertUri = ThreadRecipients.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notify_change", String.valueOf(suppressNotifications))
                .build();

        // ops.size() - 1 is evaluated while the list still holds three operations, giving 2, the
        // thread insert; index 0 again refers to the phone number insert.
        ops.add(ContentProviderOperation.newInsert(threadRecipientInsertUri)
                .withValueBackReference("thread_recipients_phone_number_id", 0)
                .withValueBackReference("thread_recipients_thread_id", ops.size() - 1)
                .build());

        Uri uri = null;
        try {
            ContentProviderResult[] results = cr.applyBatch("co.zenvafen.android.provider", ops);
            // results[0] belongs to the first operation, so the returned URI points at the new
            // phone number row.
            uri = results[0].uri;
        } catch (RemoteException | OperationApplicationException e) {
            // Failures are only logged; the caller sees a null result.
            Log.e(PhoneNumber.class.getSimpleName(), "Unable to insert phone numbers for the contact", e);
        }
        return uri;
    }

    /**
     * Returns one PhoneNumber per matching row, in cursor order, read with the full phone numbers
     * table projection.
     */
    public static List<PhoneNumber> fetchPhoneNumbers(ContentResolver contentResolver, Collection<String> phoneNumbers) {

        String selection = String.format(PHONE_NUMBER_SELECTION, CoreObject.buildInFromStrings(phoneNumbers));

        Cursor cursor = contentResolver.query(PhoneNumbers.CONTENT_URI,
                PhoneNumbers.TABLE_PROJECTION.toArray(new String[PhoneNumbers.TABLE_PROJECTION.size()]),
                selection,
                null,
                null);

        List<PhoneNumber> phones = new ArrayList<>();

        // moveToFirst returns false on an empty result, which leaves the list empty.
        if (cursor.moveToFirst()) {
            do {
                phones.add(PhoneNumber.fromCursor(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return phones;
    }

    /**
     * Sets the charge status of every listed number, putting at most MAX_SLICE_SIZE numbers into
     * each update's IN clause and applying all updates in one batch. For 2000 numbers, slices
     * close at i = 949, 1899 and 1999, giving updates with 950, 950 and 100 placeholders. An empty
     * list yields an empty batch.
     */
    public static void updateChargePhoneNumbers(ContentResolver contentResolver, List<String> phoneNumbers, int chargeStatus) {

        //Update in batches of at most MAX_SLICE_SIZE numbers per IN clause.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        List<String> inClausePhoneNumbers = new ArrayList<>();
        StringBuilder inClause = new StringBuilder();
        boolean appendExecuteStatement;
        for (int i = 0; i < phoneNumbers.size(); i++) {

            inClausePhoneNumbers.add(phoneNumbers.get(i));
            // A slice closes at the last number or when its size reaches a multiple of
            // MAX_SLICE_SIZE; because the list is cleared after each close, that size is exactly
            // MAX_SLICE_SIZE.
            appendExecuteStatement = (i + 1 == phoneNumbers.size()) || (inClausePhoneNumbers.size() % MAX_SLICE_SIZE == 0);

            // Placeholders are comma-separated with no comma after the one that closes the slice,
            // so three numbers give ?,?,?.
            if (!appendExecuteStatement) {
                inClause.append("?,");
            } else {
                inClause.append("?");
            }

            if (appendExecuteStatement) {

                ops.add(ContentProviderOperation.newUpdate(PhoneNumbers.CONTENT_URI)
                        .withValue("phone_numbers_charge_status", chargeStatus)
                        .withSelection(String.format("phone_numbers_phone_number IN (%s) ", inClause), inClausePhoneNumbers.toArray(new String[inClausePhoneNumbers.size()]))
                        .build());

                // Buffers are reset only when more numbers follow; after the final slice nothing
                // else reads them.
                if (phoneNumbers.size() != i + 1) {
                    inClause.setLength(0);
                    inClause.trimToSize();

                    inClausePhoneNumbers.clear();
                }
            }
        }

        try {
            // Errors are only logged, and nothing is returned to signal failure.
            contentResolver.applyBatch("co.zenvafen.android.provider", ops);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(Contact.class.getSimpleName(), "Unable to update charge status", e);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getId());
        dest.writeString(phoneNumber);
        dest.writeString(label);
        dest.writeLong(type);
        dest.writeInt(chargeStatus);
        dest.writeParcelable(contact, flags);
    }
}
