/*
 * Represents one participant of a thread: its row id, thread id, last-read message UUID and, when
 * the row carries phone columns, a PhoneNumber with an optional Contact. fromCursor assembles this
 * from a single joined cursor row, and the object moves between components as a Parcelable whose
 * read and write orders must match.
 */
package co.zenvafen.messenger.core;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class Recipient extends CoreObject implements Parcelable {

    /**
     * Required by Parcelable; delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<Recipient> CREATOR = new Parcelable.Creator<Recipient>() {
        public Recipient createFromParcel(Parcel in) {
            return new Recipient(in);
        }

        public Recipient[] newArray(int size) {
            return new Recipient[size];
        }
    };

    private String lastReadMessageUUID;
    private PhoneNumber phoneNumber;
    /**
     * Stays 0 when the row lacks a thread_recipients_thread_id value.
     */
    private long threadId;

    Recipient() {}

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    public String getLastReadMessageUUID() {
        return lastReadMessageUUID;
    }

    void setPhoneNumber(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    void setLastReadMessageUUID(String lastReadMessageUUID) {
        this.lastReadMessageUUID = lastReadMessageUUID;
    }

    public long getThreadId() {
        return threadId;
    }

    void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    /**
     * Reads the current row without moving the cursor; each field is set only when its column is
     * present and non-null.
     */
    public static Recipient fromCursor(Cursor cursor) {

        Recipient recipient = new Recipient();

        if (isColumnValueInCursorAndNotNull(cursor, "_id")) {
            recipient.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        }
        if (isColumnValueInCursorAndNotNull(cursor, "thread_recipients_thread_id")) {
            recipient.setThreadId(cursor.getLong(cursor.getColumnIndex("thread_recipients_thread_id")));
        }
        if (isColumnValueInCursorAndNotNull(cursor, "thread_recipients_last_read_message_uuid")) {
            recipient.setLastReadMessageUUID(cursor.getString(cursor.getColumnIndex("thread_recipients_last_read_message_uuid")));
        }
        if (isPhoneNumberDataContainedInCursor(cursor)) {
            PhoneNumber phoneNumber = new PhoneNumber();
            PhoneNumber.populate(phoneNumber, cursor);
            if (isColumnValueInCursorAndNotNull(cursor, "thread_recipients_phone_number_id")) {
                // Set after PhoneNumber.populate, so the recipient's own phone number reference
                // replaces any phones_number_id value.
                phoneNumber.setId(cursor.getLong(cursor.getColumnIndex("thread_recipients_phone_number_id")));
            }
            if (isContactDataContainedInCursor(cursor)) {
                Contact contact = new Contact();
                Contact.populate(cursor, contact);
                if (isColumnValueInCursorAndNotNull(cursor, "contacts_phone_numbers_contact_id")) {
                    // Likewise replaces any id Contact.populate assigned with the link table's
                    // contact id.
                    contact.setId(cursor.getLong(cursor.getColumnIndex("contacts_phone_numbers_contact_id")));
                }
                phoneNumber.setContact(contact);
            }
            recipient.setPhoneNumber(phoneNumber);
        }

        return recipient;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private Recipient(Parcel in) {
        setId(in.readLong());
        // Read through CoreObject.readParcelValue to pair with the writeValue call, which can
        // carry a null UUID.
        lastReadMessageUUID = readParcelValue(in, String.class);
        phoneNumber = in.readParcelable(PhoneNumber.class.getClassLoader());
        threadId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getId());
        dest.writeValue(lastReadMessageUUID);
        dest.writeParcelable(phoneNumber, flags);
        dest.writeLong(threadId);
    }
}
