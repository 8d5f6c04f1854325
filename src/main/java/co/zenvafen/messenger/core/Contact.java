/*
 * Models a messenger contact, either a single person or a group, as stored in the app's content
 * provider. It also holds the queries and batched writes that keep contact rows, phone number
 * rows, threads, thread recipients and search terms consistent. Objects are filled by
 * populate/fromCursor from whatever columns a query returns, so each field holds either a value or
 * its default or sentinel until some projection supplies it. Group contacts are identified by a
 * token of their sorted recipient numbers. Several methods need the database id to be populated
 * before they run. Multi-row writes are built as ContentProviderOperation lists whose back
 * references point at earlier entries by index, so the order of the list is part of their
 * correctness.
 */
package co.zenvafen.messenger.core;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.photo.PhotoImporter;
import co.zenvafen.messenger.photo.PieBitmap;
import co.zenvafen.messenger.provider.ChargeContentProvider;
import co.zenvafen.messenger.provider.Contacts;
import co.zenvafen.messenger.provider.ContactsPhoneNumbers;
import co.zenvafen.messenger.provider.Messages;
import co.zenvafen.messenger.provider.PhoneNumbers;
import co.zenvafen.messenger.provider.SearchTerms;
import co.zenvafen.messenger.provider.ThreadRecipients;
import co.zenvafen.messenger.provider.Threads;
import co.zenvafen.messenger.util.Format;
import co.zenvafen.messenger.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Equality and hashing use only the database id, so any two contacts that have not been inserted,
 * and so share the unset id, compare equal.
 */
public class Contact extends CoreObject implements Parcelable {

    /**
     * Thread query URI with join_phone_numbers set, so fetchThreads can ask for thread and phone
     * number columns together in one combined projection.
     */
    private static final Uri THREAD_URI = Threads.CONTENT_URI.buildUpon()
            .appendQueryParameter("join_phone_numbers",
                    Boolean.TRUE.toString())
            .build();

    /**
     * Rebuilds a Contact through the private Parcel constructor. That constructor must read fields
     * in exactly the order writeToParcel writes them.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    private static final String[] RECIPIENTS_PROJECTION = {
            "contacts_phone_number_token",
            "_id",
            "contacts_android_contact_id",
            "contacts_android_lookup_key",
            "contacts_image_location",
            "phone_numbers_phone_number"
    };

    /**
     * Not including all Android contact fields here as it's only useful just to grab the contact's
     * image.
     */
    private static String[] PHOTO_PROJECTION = {
            "contacts_image_location",
    };

    /**
     * Projection for looking up single contacts by phone number.
     */
    private static final String[] CONTACTS_BY_PHONE_PROJECTION =
            ChargeContentProvider.combineTableProjections(Contacts.TABLE_PROJECTION,
                    PhoneNumbers.TABLE_PROJECTION);

    /**
     * Selects rows with more than one recipient, the same rule isGroup applies in memory;
     * insertMissingContactsForGroups uses it to scan only group contacts.
     */
    private static final String GROUP_SELECTION = "contacts_recipient_count > 1 ";

    /**
     * TextUtils.split and String.split treat their pattern as a regular expression, so callers
     * escape this as "\\|". Unescaped, "|" is an empty alternation that matches between every
     * character and would split "a|b" into single characters.
     */
    private static final String PHONE_NUMBER_TOKEN_SEPARATOR = "|";

    /**
     * Read back from contacts_uuid. An empty value counts toward isAnonymousContact, and
     * fetchByRecipients prefers rows where it is non-null when several rows match.
     */
    private String uuid;
    private PhoneNumber phoneNumber;
    private String firstName;
    private String lastName;
    private String androidLookupKey;
    private String displayName;
    /**
     * For group contacts this holds the recipients' numbers, sorted and joined by the separator.
     * It is the key used to find an existing group row.
     */
    private String phoneNumberToken;
    /**
     * Starts at 1, so a fresh contact is treated as single. isGroup becomes true only once a count
     * above 1 is set.
     */
    private int recipientCount = 1;
    private int androidStarred;
    private int androidTimesContacted;
    /**
     * Keeps the sentinel until a cursor or setter supplies a value. The insert methods omit the
     * column while the sentinel remains.
     */
    private long androidLastTimeContacted = UNPOPULATED_VALUE;
    /**
     * fromCursor creates a Message for this id only when it has been populated. A null column
     * leaves the sentinel, so no message object is built.
     */
    private long latestMessageId = UNPOPULATED_VALUE;
    private String imageLocation;
    /**
     * Stays at the sentinel unless populate finds a non-negative id. getAndroidContactLookupUri
     * and the insert methods test for it before using it.
     */
    private long androidContactId = UNPOPULATED_VALUE;
    /**
     * Either set eagerly by populate or built lazily by its getter. isAndroidContact reads the
     * field directly, so a URI that can only be built lazily counts only after
     * getAndroidContactLookupUri has run.
     */
    private Uri androidContactLookupUri;
    private Message latestMessage;

    /**
     * Package-private; outside callers get instances from fromCursor, the fetch methods or the
     * Parcel creator, and every field starts unset.
     */
    Contact() {
    }

    /**
     * Reads in the same order writeToParcel writes. phoneNumber, the lookup key, the Android
     * contact id, starred, times contacted and last time contacted are not parcelled, so they come
     * back as defaults. The lookup URI survives, so isAndroidContact still holds after a round
     * trip.
     */
    private Contact(Parcel in) {
        setId(in.readLong());
        firstName = in.readString();
        lastName = in.readString();
        displayName = in.readString();
        recipientCount = in.readInt();
        latestMessageId = in.readLong();
        imageLocation = in.readString();
        androidContactLookupUri = in.readParcelable(Uri.class.getClassLoader());
        uuid = in.readString();
        latestMessage = in.readParcelable(Message.class.getClassLoader());
        phoneNumberToken = in.readString();
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Builds the URI on the first call that has both an Android contact id and a non-empty lookup
     * key, then caches it in the field. Without both it returns whatever the field already holds,
     * possibly null.
     */
    public Uri getAndroidContactLookupUri() {
        if (androidContactLookupUri == null &&
                androidContactId != UNPOPULATED_VALUE &&
                !TextUtils.isEmpty(androidLookupKey)) {
            androidContactLookupUri = ContactsContract.Contacts.getLookupUri(androidContactId,
                    androidLookupKey);
        }
        return androidContactLookupUri;
    }

    public String getUUID() {
        return uuid;
    }

    public boolean isGroup() {
        return recipientCount > 1;
    }

    public boolean isAndroidContact() {
        return androidContactLookupUri != null;
    }

    /**
     * True for a single contact with no UUID and no Android lookup URI, meaning one known only by
     * its number.
     */
    public boolean isAnonymousContact() {
        return !isGroup() && TextUtils.isEmpty(getUUID()) && !isAndroidContact();
    }

    public int getRecipientCount() {
        return recipientCount;
    }

    public Message getLatestMessage() {
        return latestMessage;
    }

    public long getLatestMessageId() {
        return latestMessageId;
    }

    public String getImageLocation() {
        return imageLocation;
    }

    public String getPhoneNumberToken() {
        return phoneNumberToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getAndroidStarred() {
        return androidStarred;
    }

    public int getAndroidTimesContacted() {
        return androidTimesContacted;
    }

    public long getAndroidLastTimeContacted() {
        return androidLastTimeContacted;
    }

    String getAndroidLookupKey() {
        return androidLookupKey;
    }

    long getAndroidContactId() {
        return androidContactId;
    }

    void setAndroidContactId(long androidContactId) {
        this.androidContactId = androidContactId;
    }

    void setAndroidLookupKey(String androidLookupKey) {
        this.androidLookupKey = androidLookupKey;
    }

    void setAndroidTimesContacted(int androidTimesContacted) {
        this.androidTimesContacted = androidTimesContacted;
    }

    void setAndroidStarred(int androidStarred) {
        this.androidStarred = androidStarred;
    }

    void setAndroidLastTimeContacted(long androidLastTimeContacted) {
        this.androidLastTimeContacted = androidLastTimeContacted;
    }

    void setRecipientCount(int recipientCount) {
        this.recipientCount = recipientCount;
    }

    void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhoneNumber(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    void setLatestMessageId(long latestMessageId) {
        this.latestMessageId = latestMessageId;
    }

    /**
     * Checks the file system on each call, so a deleted file is seen at once. A null path counts
     * as missing.
     */
    private boolean imageFileExists() {
        return imageLocation != null && new File(imageLocation).exists();
    }

    void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    void setImageLocation(String imageLocation) {
        this.imageLocation = imageLocation;
    }

    void setPhoneNumberToken(String phoneNumberToken) {
        this.phoneNumberToken = phoneNumberToken;
    }

    void setLatestMessage(Message latestMessage) {
        this.latestMessage = latestMessage;
    }

    void setAndroidContactLookupUri(Uri androidContactLookupUri) {
        this.androidContactLookupUri = androidContactLookupUri;
    }

    void setUUID(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Joins the sorted phone numbers into a token that is stored in the database and used for
     * identifying contact records for groups.
     */
    public static String buildPhoneNumberToken(Collection<String> phoneNumbers) {
        // Copying into a TreeSet sorts and removes duplicates, so the same numbers in any order
        // give one token. For example, ["b", "a", "b"] becomes "a|b". A TreeSet passed in is used
        // as is, keeping its own comparator order. A single number yields the number itself with
        // no separator, and an empty collection yields an empty string.
        if (!(phoneNumbers instanceof TreeSet)) {
            phoneNumbers = new TreeSet<String>(phoneNumbers);
        }
        return TextUtils.join(PHONE_NUMBER_TOKEN_SEPARATOR, phoneNumbers);
    }

    /**
     * Gets phone numbers associated with the group contact.  This is contained in the phone number
     * token field.
     */
    public String[] getGroupRecipientPhoneNumbers() {
        // Splits the stored token on the escaped separator. "a|b" gives ["a", "b"], in the sorted
        // order the token was built in.
        return TextUtils.split(phoneNumberToken, "\\" + PHONE_NUMBER_TOKEN_SEPARATOR);
    }

    /**
     * Renames a group and rebuilds its search terms in a single batch. It requires a group with a
     * non-empty name and a populated id, and it throws AssertionError otherwise.
     */
    public void updateGroupDisplayName(ContentResolver contentResolver, String displayName) {
        if (!isGroup() || TextUtils.isEmpty(displayName)) {
            throw new AssertionError("Must be a group contact and have non empty blank displayName");
        }
        if (getId() == UNPOPULATED_VALUE) {
            throw new AssertionError("Contact must have a valid id");
        }
        // The new name is set on this object before SearchTerm.addOperationsForGroup receives it.
        // originalName lets the catch block restore the old name if the batch fails.
        String originalName = getDisplayName();
        setDisplayName(displayName);
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Deleting the old search terms is the first operation, so it runs before the replacement
        // terms added later in the same batch.
        operations.add(ContentProviderOperation.newDelete(SearchTerms.CONTENT_URI)
                .withSelection("search_terms_contact_id = ? ", new String[]{String.valueOf(getId())})
                .build());
        // Recipients are fetched with contact and phone number columns, so fromCursor can attach a
        // PhoneNumber to each one before they are handed to SearchTerm.
        List<Contact> groupRecipients = fetchGroupRecipients(contentResolver,
                ChargeContentProvider.combineTableProjections(Contacts.TABLE_PROJECTION,
                        PhoneNumbers.TABLE_PROJECTION));
        operations.add(ContentProviderOperation
                .newUpdate(ContentUris.appendId(Contacts.CONTENT_URI.buildUpon(), getId())
                        .build())
                .withValue("contacts_display_name", displayName)
                .build());
        SearchTerm.addOperationsForGroup(operations, this, groupRecipients);
        try {
            // Applies the delete, the display-name update and the search term operations in list
            // order against the app's provider authority. On failure only the in-memory name is
            // rolled back.
            contentResolver.applyBatch("co.zenvafen.android.provider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            setDisplayName(originalName);
            Log.e(Contact.class.getSimpleName(), "Unable to update group display name", e);
        }
    }

    /**
     * Create Contact from database cursor, along with its latest message and phone number when
     * the cursor holds their columns.
     */
    public static Contact fromCursor(Cursor cursor) {
        // Message columns are detected in the cursor first. If they are present but no latest
        // message id was read, latestMessage is set to null explicitly. A PhoneNumber is attached
        // only when phone number columns are present.
        Contact contact = new Contact();
        populate(cursor, contact);
        if (isMessageDataContainedInCursor(cursor)) {
            Message message = null;
            if (contact.getLatestMessageId() != UNPOPULATED_VALUE) {
                message = new Message();
                message.setId(contact.getLatestMessageId());
                Message.populate(message, cursor);
            }
            contact.setLatestMessage(message);
        }
        if (isPhoneNumberDataContainedInCursor(cursor)) {
            PhoneNumber phoneNumber = new PhoneNumber();
            PhoneNumber.populate(phoneNumber, cursor);
            contact.setPhoneNumber(phoneNumber);
        }
        return contact;
    }

    /**
     * Each column is read only when it is both present and non-null. A narrow projection therefore
     * leaves the other fields at their defaults and does not overwrite them.
     */
    static void populate(Cursor cursor, Contact contact) {
        if (isColumnValueInCursorAndNotNull(cursor, "contacts_id")) {
            contact.setId(cursor.getLong(cursor.getColumnIndex("contacts_id")));
        }
        if (isColumnValueInCursorAndNotNull(cursor, "contacts_first_name")) {
            contact.setFirstName(cursor.getString(cursor.getColumnIndex(
                    "contacts_first_name")));
        }
        if (isColumnValueInCursorAndNotNull(cursor, "contacts_last_name")) {
            contact.setLastName(cursor.getString(cursor.getColumnIndex(
                    "contacts_last_name")));
        }
        if (isColumnValueInCursorAndNotNull(cursor, "contacts_display_name")) {
            contact.setDisplayName(cursor.getString(cursor
                    .getColumnIndex("contacts_display_name")));
        }
        // The Android link needs both the id and the lookup key. A negative id is ignored and
        // leaves the contact unlinked. The lookup URI is built here eagerly, so isAndroidContact
        // is true right after populate.
        if (isColumnValueInCursorAndNotNull(cursor, "contacts_android_contact_id") &&
                isColumnValueInCursorAndNotNull(cursor, "contacts_android_lookup_key")) {
            long androidId = cursor.getLong(cursor
                    .getColumnIndex("contacts_android_contact_id"));
            if (androidId >= 0) {
                String lookupKey = cursor.getString(cursor
                        .getColumnIndex("contacts_android_lookup_key"));
                contact.setAndroidLookupKey(lookupKey);
                contact.setAndroidContactId(androidId);
                contact.setAndroidContactLookupUri(
                        ContactsContract.Contacts.getLookupUri(androidId, lookupKey));
            }
        }
        if (isColumnValueInCursorAndNotNull(cursor, "contacts_uuid")) {
            contact.setUUID(cursor.getString(
                    cursor.getColumnIndex("contacts_uuid")));
        }
        if (isColumnValueInCursorAndNotNull(cursor, "contacts_android_last_time_contacted")) {
            contact.setAndroidLastTimeContacted(cursor.getLong(cursor
                    .getColumnIndex("contacts_android_last_time_contacted")));
        }
        if (isColumnValueInCursorAndNotNull(cursor, "contacts_android_starred")) {
            contact.setAndroidStarred(cursor.getInt(cursor
                    .getColumnIndex("contacts_android_starred")));
        }
        if (isColumnValueInCursorAndNotNull(cursor, "contacts_android_times_contacted")) {
            contact.setAndroidTimesContacted(cursor.getInt(cursor
                    .getColumnIndex("contacts_android_times_contacted")));
        }
        // When this column is absent the count stays at 1, so a group loaded through a projection
        // without it reports isGroup false, and fetchGroupRecipients would then throw.
        if (isColumnValueInCursorAndNotNull(cursor, "contacts_recipient_count")) {
            contact.setRecipientCount(cursor.getInt(cursor
                    .getColumnIndex("contacts_recipient_count")));
        }
        if (isColumnValueInCursorAndNotNull(cursor, "contacts_latest_message_id")) {
            contact.setLatestMessageId(cursor.getLong(cursor
                    .getColumnIndex("contacts_latest_message_id")));
        }
        if (isColumnValueInCursorAndNotNull(cursor, "contacts_image_location")) {
            contact.setImageLocation(cursor.getString(cursor
                    .getColumnIndex("contacts_image_location")));
        }
        if (isColumnValueInCursorAndNotNull(cursor, "contacts_phone_number_token")) {
            contact.setPhoneNumberToken(cursor.getString(cursor
                    .getColumnIndex("contacts_phone_number_token")));
        }
    }

    /**
     * Fetch threads for contact.  Contact must be inserted into the database first otherwise an
     * illegal state exception occurs.
     */
    public List<Tread> fetchThreads(ContentResolver resolver) {
        // The result list is created before the id check. A missing id throws, while an existing
        // contact with no threads returns an empty list.
        List<Tread> threads = new ArrayList<>();
        if (getId() == UNPOPULATED_VALUE) {
            throw new IllegalStateException("Contact ID is not properly populated.  Please check" +
                    " projection used to fetch contact");
        }
        String[] projection = ChargeContentProvider.combineTableProjections(
                Threads.TABLE_PROJECTION, PhoneNumbers.TABLE_PROJECTION);
        // Selects every thread whose threads_contact_id equals this contact's id, using the joined
        // thread URI and the combined thread plus phone number projection.
        Cursor cursor = resolver.query(THREAD_URI, projection,
                "threads_contact_id = ?", new String[]{String.valueOf(getId())}, null);
        // The do/while runs only after moveToFirst succeeds, so an empty cursor adds nothing. The
        // cursor is closed afterwards on the normal path.
        if (cursor.moveToFirst()) {
            do {
                threads.add(Tread.fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return threads;
    }

    /**
     * Recomputes the contact row's latest message id from the messages table and returns the
     * number of rows updated. It changes only the database row; this object's latestMessageId and
     * latestMessage stay as they were.
     */
    public int updateLatestMessage(ContentResolver cr) {
        Message message = null;
        Cursor cursor = null;
        try {
            // The newest non-deleted message of this contact's threads. The sort string carries
            // "limit 1" so only that row returns.
            cursor = cr.query(Messages.CONTENT_URI, null, "messages_is_deleted = 0 AND messages_thread_id IN "
                    + "(SELECT _id FROM threads WHERE threads_contact_id = ?)", new String[]{String.valueOf(getId())},
                    "messages_timestamp desc limit 1");
            if (cursor.moveToFirst()) {
                message = Message.fromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        ContentValues values = new ContentValues();
        // A message whose id was never populated counts as no message. In that case the column is
        // written as SQL NULL, which populate later skips.
        if (message != null && message.getId() != UNPOPULATED_VALUE) {
            values.put("contacts_latest_message_id", message.getId());
        } else {
            values.putNull("contacts_latest_message_id");
        }
        return cr.update(ContentUris.withAppendedId(Contacts.CONTENT_URI, getId()), values, null, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getId());
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(displayName);
        dest.writeInt(recipientCount);
        dest.writeLong(latestMessageId);
        dest.writeString(imageLocation);
        dest.writeParcelable(androidContactLookupUri, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeString(uuid);
        dest.writeParcelable(latestMessage, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeString(phoneNumberToken);
    }

    /**
     * Fetches the recipients of a group contact.  The contact must have an id and be a group.
     */
    public List<Contact> fetchGroupRecipients(ContentResolver contentResolver, String[] projection) {
        if (getId() == UNPOPULATED_VALUE) {
            throw new IllegalStateException("An id must be present for this method call.  Please " +
                    "check the projection used to create the contact");
        }
        if (!isGroup()) {
            throw new AssertionError("This can only be called with group contacts");
        }
        Uri uri = Contacts.CONTENT_URI.buildUpon()
                .appendPath(String.valueOf(getId()))
                .appendPath("related")
                .appendQueryParameter("group_related",
                        Boolean.TRUE.toString())
                .build();
        Cursor contactsCursor = contentResolver.query(uri, projection, null, null, null);
        List<Contact> recipients = new ArrayList<>();
        // A fresh cursor sits before the first row, so moveToNext visits every row, and an empty
        // result gives an empty list.
        while (contactsCursor.moveToNext()) {
            Contact recipient = fromCursor(contactsCursor);
            recipients.add(recipient);
        }
        contactsCursor.close();
        return recipients;
    }

    /**
     * Loads the stored image of this contact as a circle bitmap.  Returns null if no image file
     * is found.
     */
    private Bitmap fetchPersistedPhoto(ContentResolver contentResolver) {
        Bitmap bitmap = null;
        if (imageFileExists()) {
            Bitmap photo = BitmapFactory.decodeFile(getImageLocation());
            bitmap = PieBitmap.createCircleBitmap(PhotoImporter.IMAGE_SIZE,
                    PhotoImporter.IMAGE_SIZE, photo);
        } else if (getId() != UNPOPULATED_VALUE) {
            Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, getId());
            Cursor cursor = contentResolver.query(uri, PHOTO_PROJECTION, null, null, null);
            if (cursor.moveToFirst()) {
                String imageUrl = cursor.getString(cursor
                        .getColumnIndex("contacts_image_location"));
                // An empty stored path is not cached. A non-empty one is cached even if the file
                // turns out to be absent, and then the method still returns null.
                if (!TextUtils.isEmpty(imageUrl)) {
                    setImageLocation(imageUrl);
                    if (imageFileExists()) {
                        bitmap = BitmapFactory.decodeFile(getImageLocation());
                        bitmap = PieBitmap.createCircleBitmap(PhotoImporter.IMAGE_SIZE,
                                PhotoImporter.IMAGE_SIZE, bitmap);
                    }
                }
            }
            cursor.close();
        }
        return bitmap;
    }

    /**
     * Keys each recipient by its phone number string. Every recipient must carry a PhoneNumber,
     * and when two recipients share a number the later one replaces the earlier.
     */
    private Map<String, Contact> convertRecipientsToMapByPhone(List<Contact> recipients) {
        Map<String, Contact> phoneToContactMap = new HashMap<>();
        for (Contact contact : recipients) {
            phoneToContactMap.put(contact.getPhoneNumber().getPhoneNumber(),
                    contact);
        }
        return phoneToContactMap;
    }

    /**
     * Group contacts can exist before the single contacts of their recipients.  Inserts any
     * single contacts that are missing into the contact database.
     */
    public static void insertMissingContactsForGroups(ContentResolver contentResolver) {
        Cursor cursor = contentResolver.query(Contacts.CONTENT_URI,
                Contacts.TABLE_PROJECTION.toArray(
                        new String[Contacts.TABLE_PROJECTION.size()]), GROUP_SELECTION, null, null);
        Set<String> missingContacts = new HashSet<>();
        if (cursor.moveToFirst()) {
            do {
                Contact groupContact = Contact.fromCursor(cursor);
                // Relies on every row matched by GROUP_SELECTION holding a phone number token. The
                // escaped separator is needed because split takes a regular expression.
                String[] recipientPhoneNumbers = groupContact.getPhoneNumberToken()
                        .split("\\" + Contact.PHONE_NUMBER_TOKEN_SEPARATOR);
                Map<String, Contact> contacts = fetchContactsForPhoneNumbers(contentResolver,
                        Arrays.asList(recipientPhoneNumbers));
                for (Map.Entry<String, Contact> entry : contacts.entrySet()) {
                    // A null value is the placeholder that fetchContactsForPhoneNumbers leaves for
                    // numbers with no single contact.
                    if (entry.getValue() == null) {
                        missingContacts.add(entry.getKey());
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (!missingContacts.isEmpty()) {
            // Looks up the existing phone number rows for the missing numbers and keys them by
            // number. The inserts below reuse those ids instead of creating new phone number rows.
            List<PhoneNumber> phoneNumbers = PhoneNumber.fetchPhoneNumbers(contentResolver,
                    missingContacts);
            Map<String, PhoneNumber> numberToPhoneMap = convertPhoneList(phoneNumbers);
            ArrayList<ContentProviderOperation> operations =
                    new ArrayList<ContentProviderOperation>();
            for (String recipient : missingContacts) {
                // The index of the contact insert about to be added, used as the back reference
                // target. With two missing numbers the operations are 0-2 and 3-5, and the second
                // group of three refers to index 3.
                int entryRef = operations.size();
                // The display name is the number formatted for its own region, since no person's
                // name is known here.
                operations.add(ContentProviderOperation.newInsert(Contacts.CONTENT_URI)
                        .withValue("contacts_recipient_count", 1)
                        .withValue("contacts_display_name",
                                Format.numberForDisplay(recipient,
                                        Format.getRegionCodeFromNumber(recipient))
                        )
                        .build());
                // The same PhoneNumber id is written into both the link row and the new thread.
                PhoneNumber phoneNumber = numberToPhoneMap.get(recipient);
                operations.add(ContentProviderOperation.newInsert(ContactsPhoneNumbers.CONTENT_URI)
                        .withValueBackReference("contacts_phone_numbers_contact_id",
                                entryRef)
                        .withValue("contacts_phone_numbers_phone_number_id",
                                phoneNumber.getId())
                        .build());
                // A one-person thread whose participant hash is built from just this number, tied
                // to the new contact through the back reference.
                operations.add(ContentProviderOperation.newInsert(Threads.CONTENT_URI)
                        .withValueBackReference("threads_contact_id", entryRef)
                        .withValue("threads_phone_number_id", phoneNumber.getId())
                        .withValue("threads_participant_hash",
                                Tread.buildParticipantHash(Collections.singleton(recipient)))
                        .build());
            }
            try {
                // A failure is logged and swallowed, so callers get no signal, and none of the
                // batch's rows are reported as created.
                contentResolver.applyBatch("co.zenvafen.android.provider", operations);
            } catch (RemoteException | OperationApplicationException e) {
                Log.e(Contact.class.getSimpleName(), "There was an issue creating missing contacts", e);
            }
        }
    }

    private static Map<String, PhoneNumber> convertPhoneList(List<PhoneNumber> phoneNumbers) {
        Map<String, PhoneNumber> phoneNumberMap = new HashMap<>();
        for (PhoneNumber phoneNumber : phoneNumbers) {
            phoneNumberMap.put(phoneNumber.getPhoneNumber(), phoneNumber);
        }
        return phoneNumberMap;
    }

    /**
     * Finds the single, non-group contact whose joined phone number equals author. Only the first
     * matching row is used, and null means no such contact. The finally block closes the cursor on
     * both return paths.
     */
    public static Contact fetchSingleContactByAuthor(ContentResolver contentResolver, String author) {
        Cursor cursor = null;
        try {
            Uri uri = Contacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter("join_phone_numbers",
                            Boolean.TRUE.toString())
                    .build();
            cursor = contentResolver.query(uri, Contacts.TABLE_PROJECTION.toArray(
                            new String[Contacts.TABLE_PROJECTION.size()]),
                    "phone_numbers_phone_number = ? AND " +
                            "contacts_recipient_count = 1", new String[]{author}, null);
            if (cursor.moveToFirst()) {
                return Contact.fromCursor(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Finds the contact for a set of recipient numbers, joining message columns so the latest
     * message comes back too. With one recipient the token is just that number, so it is matched
     * against the joined phone number of single contacts; with several it is matched against the
     * stored group token.
     */
    static Contact fetchByRecipients(ContentResolver cr, Collection<String> recipients) {
        Contact contact = null;
        Uri uri = Contacts.CONTENT_URI.buildUpon()
                .appendQueryParameter("join_messages",
                        Boolean.TRUE.toString())
                .build();
        String[] projection =
                ChargeContentProvider.combineCustomProjectionWithTableProjections(
                        new String[]{"_id", "contacts_recipient_count"},
                        Messages.TABLE_PROJECTION
                );
        // The token sorts and removes duplicates, so ["b", "a"] and ["a", "b"] look up the same
        // group row.
        String phoneToken = Contact.buildPhoneNumberToken(recipients);
        String selection;
        String[] selectionArgs;
        if (recipients.size() > 1) {
            selection = "contacts_phone_number_token = ?";
            selectionArgs = new String[] {phoneToken};
        } else {
            // Only the single-recipient branch adds the phone number join, because its selection
            // filters on phone_numbers_phone_number.
            uri = uri.buildUpon()
                    .appendQueryParameter("join_phone_numbers",
                            Boolean.TRUE.toString())
                    .build();
            selection = "phone_numbers_phone_number = ? AND " +
                    "contacts_recipient_count = 1";
            selectionArgs = new String[] {phoneToken};
        }
        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);
        List<Contact> contacts = new ArrayList<>();
        while(cursor.moveToNext()) {
            contacts.add(Contact.fromCursor(cursor));
        }
        cursor.close();
        // With several matching rows, one with a UUID is preferred. The loop does not break, so
        // when more than one row has a UUID the last one wins; when none has a UUID the first row
        // is used. No match returns null.
        if (!contacts.isEmpty()) {
            if (contacts.size() == 1) {
                contact = contacts.get(0);
            } else {
                for (Contact savedContact : contacts) {
                    if (savedContact.getUUID() != null) {
                        contact = savedContact;
                    }
                }
                if (contact == null) {
                    contact = contacts.get(0);
                }
            }
        }
        return contact;
    }

    /**
     * Inserts a new contact into the datastore.  Note that this is only for a new contact.  It is
     * not to be used to store an existing contact.
     */
    public Uri insert(ContentResolver contentResolver, boolean suppressNotifications) {
        // An id that is already populated means the row exists, so inserting again is rejected
        // with AssertionError.
        if (getId() != UNPOPULATED_VALUE) {
            throw new AssertionError("Must be a new contact");
        }
        ContentValues values = new ContentValues();
        values.put("contacts_first_name", getFirstName());
        values.put("contacts_last_name", getLastName());
        values.put("contacts_display_name", getDisplayName());
        values.put("contacts_android_starred", getAndroidStarred());
        values.put("contacts_android_times_contacted", getAndroidTimesContacted());
        values.put("contacts_uuid", getUUID());
        values.put("contacts_recipient_count", getRecipientCount());
        if (getImageLocation() != null) {
            values.put("contacts_image_location", getImageLocation());
        }
        // The Android id and lookup key are written as a pair, and only when the id is set. The
        // lookup key alone is never stored by this method.
        if (getAndroidContactId() != UNPOPULATED_VALUE) {
            values.put("contacts_android_contact_id", getAndroidContactId());
            values.put("contacts_android_lookup_key", getAndroidLookupKey());
        }
        if (getAndroidLastTimeContacted() != UNPOPULATED_VALUE) {
            values.put("contacts_android_last_time_contacted",
                    getAndroidLastTimeContacted());
        }
        // The flag travels to the provider as the query parameter suppress_notify_change with the
        // value "true" or "false".
        Uri uri = Contacts.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notify_change",
                        String.valueOf(suppressNotifications))
                .build();
        return contentResolver.insert(uri, values);
    }

    /**
     * Inserts a new contact with phone numbers.  Note that this is only for a new contact and not
     * an existing contact.  In addition to creating the contact, it creates a blank thread that is
     * associated with the contact, and it creates the search terms for the contact.
     */
    public static Contact insertWithPhoneNumbers(ContentResolver contentResolver,
                                                 Contact contact,
                                                 Integer phoneType,
                                                 CharSequence phoneLabel,
                                                 Collection<String> phoneNumbers,
                                                 boolean suppressNotifications) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The recipient count is the collection size, and more than one makes the new contact a
        // group.
        int recipientCount = phoneNumbers.size();
        boolean isGroupContact = recipientCount > 1;
        Uri contactsUri = Contacts.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notify_change",
                        String.valueOf(suppressNotifications))
                .build();
        Uri phoneNumbersUri = PhoneNumbers.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notify_change",
                        String.valueOf(suppressNotifications))
                .build();
        Uri threadsUri = Threads.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notify_change",
                        String.valueOf(suppressNotifications))
                .build();
        Uri contactsPhoneNumbersUri = ContactsPhoneNumbers.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notify_change",
                        String.valueOf(suppressNotifications))
                .build();
        // The lookup key is written even when it is null, while the Android id and last-contacted
        // time are added only when they are set.
        ContentProviderOperation.Builder contactBuilder =
                ContentProviderOperation.newInsert(contactsUri)
                        .withValue("contacts_android_lookup_key",
                                contact.getAndroidLookupKey())
                        .withValue("contacts_android_starred",
                                contact.getAndroidStarred())
                        .withValue("contacts_android_times_contacted",
                                contact.getAndroidTimesContacted())
                        .withValue("contacts_recipient_count", recipientCount);
        if (contact.getImageLocation() != null) {
            contactBuilder.withValue("contacts_image_location", contact.getImageLocation());
        }
        if (contact.getAndroidContactId() != UNPOPULATED_VALUE) {
            contactBuilder.withValue("contacts_android_contact_id",
                    contact.getAndroidContactId());
        }
        if (contact.getAndroidLastTimeContacted() != UNPOPULATED_VALUE) {
            contactBuilder.withValue("contacts_android_last_time_contacted",
                    contact.getAndroidLastTimeContacted());
        }
        // Group rows store the sorted token, which later lookups match on. Single rows store first
        // and last names instead.
        if (isGroupContact) {
            contactBuilder.withValue("contacts_phone_number_token",
                    buildPhoneNumberToken(phoneNumbers));
        } else {
            contactBuilder.withValue("contacts_first_name",
                    contact.getFirstName());
            contactBuilder.withValue("contacts_last_name",
                    contact.getLastName());
        }
        contactBuilder.withValue("contacts_display_name",
                contact.getDisplayName());
        operations.add(contactBuilder.build());

        // The thread at index 1 takes its contact id from the result at index 0. Its participant
        // hash covers every number passed in.
        ContentProviderOperation.Builder threadBuilder =
                ContentProviderOperation.newInsert(threadsUri)
                        .withValueBackReference("threads_contact_id", 0)
                        .withValue("threads_participant_hash",
                                Tread.buildParticipantHash(phoneNumbers));
        operations.add(threadBuilder.build());

        for (String recipient : phoneNumbers) {
            ContentProviderOperation.Builder phoneBuilder =
                    ContentProviderOperation.newInsert(phoneNumbersUri)
                            .withValue("phone_numbers_phone_number",
                                    recipient)
                            .withValue("phone_numbers_type", phoneType)
                            .withValue("phone_numbers_label", phoneLabel);
            operations.add(phoneBuilder.build());
            // For a single number the sequence is: 2 phone, 3 contact-to-phone link with phone ref
            // 3-1=2, 4 thread recipient with phone ref 4-2=2. The subtraction is evaluated before
            // each add, while the list still has the earlier size.
            if (!isGroupContact) {
                operations.add(ContentProviderOperation.newInsert(contactsPhoneNumbersUri)
                        .withValueBackReference("contacts_phone_numbers_contact_id", 0)
                        .withValueBackReference("contacts_phone_numbers_phone_number_id",
                                operations.size() - 1)
                        .build());
                operations.add(ContentProviderOperation
                        .newInsert(ThreadRecipients.CONTENT_URI)
                        .withValueBackReference("thread_recipients_thread_id", 1)
                        .withValueBackReference("thread_recipients_phone_number_id",
                                operations.size() - 2)
                        .build());
            } else {
                // Groups get no contact-to-phone links, only thread recipients. With numbers a and
                // b: 2 phone a, 3 recipient ref 3-1=2, 4 phone b, 5 recipient ref 5-1=4.
                operations.add(ContentProviderOperation
                        .newInsert(ThreadRecipients.CONTENT_URI)
                        .withValueBackReference("thread_recipients_thread_id", 1)
                        .withValueBackReference("thread_recipients_phone_number_id",
                                operations.size() - 1)
                        .build());
            }
        }

        try {
            ContentProviderResult[] results = contentResolver
                    .applyBatch("co.zenvafen.android.provider", operations);
            // The first result's URI identifies the new contact row. The id and count are set
            // before fetchGroupRecipients runs, because that method checks both and throws without
            // them.
            Long contactId = ContentUris.parseId(results[0].uri);
            contact.setId(contactId);
            contact.setRecipientCount(recipientCount);
            if (contact.isGroup()) {
                contact.setPhoneNumberToken(buildPhoneNumberToken(phoneNumbers));
            }
            if (contact.isGroup()) {
                List<Contact> recipients = contact.fetchGroupRecipients(contentResolver,
                        ChargeContentProvider.combineTableProjections(Contacts.TABLE_PROJECTION,
                                PhoneNumbers.TABLE_PROJECTION));
                SearchTerm.insert(contentResolver, contact, recipients);
            } else {
                // Single contacts index search terms by their one number. The thread's own id is
                // taken from the second result.
                SearchTerm.insert(contentResolver, contact, phoneNumbers.iterator().next());
                // Point the new thread at the phone number inserted for it.
                long threadId = ContentUris.parseId(results[1].uri);
                // In the single-number case the batch wrote exactly one thread recipient for this
                // thread, and its phone number id is copied into threads_phone_number_id.
                Cursor cursor = contentResolver.query(ThreadRecipients.CONTENT_URI, null,
                        "thread_recipients_thread_id = ?",
                        new String[]{String.valueOf(threadId)}, null);
                if (cursor.moveToFirst()) {
                    long phoneNumberId = cursor.getLong(cursor
                            .getColumnIndex("thread_recipients_phone_number_id"));
                    ContentValues values = new ContentValues();
                    values.put("threads_phone_number_id", phoneNumberId);
                    contentResolver.update(ContentUris.withAppendedId(Threads.CONTENT_URI,
                            threadId), values, null, null);
                }
                cursor.close();
            }
            // Returns the caller's own object, now holding the new id. On a batch failure it
            // returns null, and the object keeps its unset id.
            return contact;
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(Contact.class.getSimpleName(), "Failed to create new contact", e);
            return null;
        }
    }

    /**
     * Using an existing thread, create a new contact.  Associate the thread with the contact and
     * set the latest message as well.
     */
    public static Contact insertForThread(ContentResolver contentResolver, Contact contact,
                                          Tread thread, boolean suppressNotifications) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Long latestMessageId = null;
        Message latestMessage = Tread.fetchLastMessage(contentResolver, thread.getId());
        if (latestMessage != null) {
            latestMessageId = latestMessage.getId();
        }
        // Index of the contact insert within the batch. It stays 0 because that insert is added
        // first, and both back references and the result lookup use it.
        int entryRef = 0;

        Uri contactsInsertUri = Contacts.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notify_change",
                        String.valueOf(suppressNotifications))
                .build();
        ContentProviderOperation.Builder contactInsertBuilder =
                ContentProviderOperation.newInsert(contactsInsertUri)
                        .withValue("contacts_android_lookup_key",
                                contact.getAndroidLookupKey())
                        .withValue("contacts_recipient_count", 1)
                        .withValue("contacts_first_name", contact.getFirstName())
                        .withValue("contacts_last_name", contact.getLastName())
                        .withValue("contacts_display_name", contact.getDisplayName())
                        .withValue("contacts_android_starred", contact.getAndroidStarred())
                        .withValue("contacts_android_times_contacted",
                                contact.getAndroidTimesContacted())
                        .withValue("contacts_latest_message_id", latestMessageId);
        if (contact.getImageLocation() != null) {
            contactInsertBuilder.withValue("contacts_image_location",
                    contact.getImageLocation());
        }
        if (contact.getAndroidContactId() != UNPOPULATED_VALUE) {
            contactInsertBuilder.withValue("contacts_android_contact_id",
                    contact.getAndroidContactId());
        }
        if (contact.getAndroidLastTimeContacted() != UNPOPULATED_VALUE) {
            contactInsertBuilder.withValue("contacts_android_last_time_contacted",
                    contact.getAndroidLastTimeContacted());
        }
        operations.add(contactInsertBuilder.build());

        Uri contactsPhoneNumbersInsertUri = ContactsPhoneNumbers.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notify_change",
                        String.valueOf(suppressNotifications))
                .build();
        // Links the new contact to the thread's existing phone number id, rather than inserting a
        // new number.
        ContentProviderOperation.Builder contactPhoneNumberInsertBuilder =
                ContentProviderOperation.newInsert(contactsPhoneNumbersInsertUri)
                        .withValueBackReference("contacts_phone_numbers_contact_id", entryRef)
                        .withValue("contacts_phone_numbers_phone_number_id",
                                thread.getPhoneNumber().getId());
        operations.add(contactPhoneNumberInsertBuilder.build());

        Uri treadUpdateUri = ContentUris.withAppendedId(Threads.CONTENT_URI, thread.getId())
                .buildUpon()
                .appendQueryParameter("suppress_notify_change",
                        String.valueOf(suppressNotifications))
                .build();
        // Updates the existing thread so its contact id is the new row's id, through the back
        // reference to entry 0.
        ContentProviderOperation.Builder treadUpdateBuilder =
                ContentProviderOperation.newUpdate(treadUpdateUri)
                        .withValueBackReference("threads_contact_id", entryRef);
        operations.add(treadUpdateBuilder.build());
        try {
            ContentProviderResult[] results = contentResolver
                    .applyBatch("co.zenvafen.android.provider", operations);
            Long contactId = ContentUris.parseId(results[entryRef].uri);
            contact.setId(contactId);
            contact.setRecipientCount(1);
            // A one-number token is the number itself, for example "a" gives "a". The in-memory
            // latestMessageId is not filled here, even though the row stores it.
            HashSet<String> phoneNumbers = new HashSet<>();
            phoneNumbers.add(thread.getPhoneNumber().getPhoneNumber());
            contact.setPhoneNumberToken(Contact.buildPhoneNumberToken(phoneNumbers));
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(Contact.class.getSimpleName(), "Unable insert contact for thread", e);
            return null;
        }
        return contact;
    }

    /**
     * Associate the thread with an existing contact, and make the thread's last message the
     * contact's latest message when it is newer.
     */
    public static void associateThreadWithExistingContact(ContentResolver contentResolver,
                                                          Tread thread, Long contactId,
                                                          boolean suppressNotifications) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Uri contactPhoneNumbersInsertUri = ContactsPhoneNumbers.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notify_change",
                        String.valueOf(suppressNotifications))
                .build();
        ContentProviderOperation.Builder contactNumberInsertBuilder =
                ContentProviderOperation.newInsert(contactPhoneNumbersInsertUri)
                        .withValue("contacts_phone_numbers_contact_id", contactId)
                        .withValue("contacts_phone_numbers_phone_number_id",
                                thread.getPhoneNumber().getId());
        operations.add(contactNumberInsertBuilder.build());

        Uri treadUpdateUri = ContentUris.withAppendedId(Threads.CONTENT_URI, thread.getId())
                .buildUpon()
                .appendQueryParameter("suppress_notify_change",
                        String.valueOf(suppressNotifications))
                .build();
        ContentProviderOperation.Builder treadUpdateBuilder =
                ContentProviderOperation.newUpdate(treadUpdateUri)
                        .withValue("threads_contact_id", contactId);
        operations.add(treadUpdateBuilder.build());

        Message latestMessage = Tread.fetchLastMessage(contentResolver, thread.getId());
        if (latestMessage != null) {
            Message currentLatestMessage = null;
            Uri contactUri = Contacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter("join_messages",
                            Boolean.TRUE.toString())
                    .build();
            String[] projection = ChargeContentProvider.combineTableProjections(
                    Contacts.TABLE_PROJECTION, Messages.TABLE_PROJECTION);
            // Loads the contact joined with its message columns so fromCursor builds its current
            // latest message.
            Cursor cursor = contentResolver.query(contactUri, projection,
                    "contacts._id = ?",
                    new String[]{String.valueOf(contactId)}, null);
            if (cursor.moveToFirst()) {
                currentLatestMessage = Contact.fromCursor(cursor).getLatestMessage();
            }
            cursor.close();
            // before() is strict, so equal timestamps keep the current message. For example, a
            // current message at 10:00 and a thread message at 10:05 triggers the update, while
            // two messages both at 10:00 do not.
            if (currentLatestMessage == null || currentLatestMessage.getTimestampAsDate()
                    .before(latestMessage.getTimestampAsDate())) {
                Uri updateUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId)
                        .buildUpon()
                        .appendQueryParameter("suppress_notify_change",
                                String.valueOf(suppressNotifications))
                        .build();
                ContentProviderOperation.Builder contactUpdateBuilder =
                        ContentProviderOperation.newUpdate(updateUri)
                                .withValue("contacts_latest_message_id",
                                        latestMessage.getId());
                operations.add(contactUpdateBuilder.build());
            }
        }
        try {
            // A failure is only logged, and the method returns normally either way.
            contentResolver.applyBatch("co.zenvafen.android.provider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(Contact.class.getSimpleName(), "Unable to associate thread with existing contacts", e);
        }
    }

    /**
     * Loads one contact by id with the caller's projection, which decides which fields fromCursor
     * fills. The sentinel id throws IllegalArgumentException, and a missing row returns null.
     */
    public static Contact fetch(ContentResolver contentResolver, String[] projection, long id) {
        if (id == UNPOPULATED_VALUE) {
            throw new IllegalArgumentException("The id must be a valid contact id and is " + id);
        }
        Cursor cursor = contentResolver.query(Contacts.CONTENT_URI,
                projection, "contacts._id = ?",
                new String[]{String.valueOf(id)}, null);
        Contact contact = null;
        if (cursor.moveToFirst()) {
            contact = Contact.fromCursor(cursor);
        }
        cursor.close();
        return contact;
    }

    /**
     * Maps each phone number to its single contact.  Null means there is no contact by that
     * number.
     */
    public static Map<String, Contact> fetchContactsForPhoneNumbers(
            ContentResolver cr,
            Collection<String> recipients) {
        Map<String, Contact> phoneNumberToContact = new TreeMap<>();
        for (String recipient : recipients) {
            phoneNumberToContact.put(recipient, null);
        }
        Uri uri = Contacts.CONTENT_URI.buildUpon()
                .appendQueryParameter("join_phone_numbers",
                        Boolean.TRUE.toString())
                .build();

        // The recipient count filter excludes group rows, which would otherwise also join to these
        // numbers.
        Cursor contactsCursor = cr.query(uri,
                Contact.CONTACTS_BY_PHONE_PROJECTION,
                String.format("%s IN (%s)",
                        "phone_numbers_phone_number",
                        CoreObject.buildInFromStrings(recipients)) + " AND " +
                        "contacts_recipient_count = 1",
                null, null);
        while (contactsCursor.moveToNext()) {
            Contact contact = Contact.fromCursor(contactsCursor);
            // Relies on the combined projection carrying phone number columns, so fromCursor has
            // attached a PhoneNumber to each row.
            String phoneNumber = contact.getPhoneNumber().getPhoneNumber();
            phoneNumberToContact.put(phoneNumber, contact);
        }
        contactsCursor.close();
        return phoneNumberToContact;
    }

    /**
     * Builds the token from the recipients' phone numbers and returns the first contact row whose
     * stored token equals it, or null. Each recipient must carry a PhoneNumber.
     */
    private static Contact fetchGroupContactByContactPhoneNumbers(ContentResolver contentResolver,
                                                                  Collection<Contact> recipients) {
        Contact groupContact = null;
        Set<String> phoneNumbers = new TreeSet<>();
        for (Contact contact : recipients) {
            phoneNumbers.add(contact.getPhoneNumber().getPhoneNumber());
        }
        String selection = "contacts_phone_number_token = ?";
        String[] selectionArgs = new String[]{buildPhoneNumberToken(phoneNumbers)};
        Cursor cursor = contentResolver.query(Contacts.CONTENT_URI,
                Contacts.TABLE_PROJECTION.toArray(new String[Contacts.TABLE_PROJECTION.size()]),
                selection, selectionArgs,
                null);
        if (cursor.moveToFirst()) {
            groupContact = fromCursor(cursor);
        }
        cursor.close();
        return groupContact;
    }

    /**
     * Creates a new group contact and initializes the entire database and fields.  If the group
     * contact already exists, it returns the existing one.
     */
    public static Contact createGroupContact(ContentResolver contentResolver,
                                             List<Contact> recipients) {
        Contact groupContact = fetchGroupContactByContactPhoneNumbers(contentResolver, recipients);
        if (groupContact == null) {
            List<String> displayNames = new ArrayList<>();
            Set<String> phoneNumbers = new TreeSet<>();
            // Duplicates in this set are removed according to PhoneNumber's own equals and
            // hashCode, while the token set above removes them by number string.
            Set<PhoneNumber> phoneNumbersList = new HashSet<>();
            for (Contact contact : recipients) {
                // A recipient with a first name contributes it; otherwise its display name is
                // used. First name "A" and display-only "B" give "A & B", in the order the
                // recipients were listed.
                if (TextUtils.isEmpty(contact.getFirstName())) {
                    displayNames.add(contact.getDisplayName());
                } else {
                    displayNames.add(contact.getFirstName());
                }
                phoneNumbers.add(contact.getPhoneNumber().getPhoneNumber());
                phoneNumbersList.add(contact.getPhoneNumber());
            }
            String phoneNumberToken = buildPhoneNumberToken(phoneNumbers);
            String displayName = TextUtils.join(" & ", displayNames);
            ArrayList<ContentProviderOperation> operations =
                    new ArrayList<ContentProviderOperation>();
            // The recipient count is the list size, while the token is built from distinct
            // numbers.
            operations.add(ContentProviderOperation.newInsert(Contacts.CONTENT_URI)
                    .withValue("contacts_recipient_count", recipients.size())
                    .withValue("contacts_phone_number_token", phoneNumberToken)
                    .withValue("contacts_display_name", displayName)
                    .build());

            operations.add(ContentProviderOperation.newInsert(Threads.CONTENT_URI)
                    .withValueBackReference("threads_contact_id", 0)
                    .withValue("threads_participant_hash",
                            Tread.buildParticipantHash(phoneNumbers))
                    .build());

            for (PhoneNumber phoneNumber : phoneNumbersList) {
                operations.add(ContentProviderOperation.newInsert(ContactsPhoneNumbers.CONTENT_URI)
                        .withValueBackReference("contacts_phone_numbers_contact_id", 0)
                        .withValue("contacts_phone_numbers_phone_number_id",
                                phoneNumber.getId())
                        .build());
                operations.add(ContentProviderOperation.newInsert(ThreadRecipients.CONTENT_URI)
                        .withValueBackReference("thread_recipients_thread_id", 1)
                        .withValue("thread_recipients_phone_number_id",
                                phoneNumber.getId())
                        .build());
            }

            try {
                ContentProviderResult[] results = contentResolver.applyBatch("co.zenvafen.android.provider", operations);
                // The returned group object is built fresh from the values just written, with id,
                // count, token and name. It carries no PhoneNumber or latest message. A failed
                // batch logs the error and returns null.
                Long contactId = ContentUris.parseId(results[0].uri);
                groupContact = new Contact();
                groupContact.setId(contactId);
                groupContact.setRecipientCount(recipients.size());
                groupContact.setPhoneNumberToken(phoneNumberToken);
                groupContact.setDisplayName(displayName);
                SearchTerm.insert(contentResolver, groupContact, recipients);
            } catch (RemoteException | OperationApplicationException e) {
                Log.e(Contact.class.getSimpleName(), "Unable to create group contact", e);
                groupContact = null;
            }
        }
        return groupContact;
    }

    /**
     * Produces the preview line for the latest message. Text messages show their content.
     * Otherwise the first matching kind decides, in this order: image or GIF, video, location,
     * then a message still needing or undergoing upgrade. Within each kind the string depends on
     * whether the chat is a group and whether the phone owner wrote it. It returns null when there
     * is no latest message or no kind matches.
     */
    public String fetchLastMessageDisplayText(Context context) {
        Message message = getLatestMessage();
        if (message == null) {
            return null;
        }
        boolean isImage = message.isImage() || message.isGif();
        boolean isVideo = message.isVideo();
        boolean isLocation = message.isLocation();
        boolean isGroup = isGroup();
        boolean isUpgrading = message.needsUpgrade() || message.isUpgrading();
        // The owner check compares the current account name with the message author string, so a
        // message counts as sent by the owner only when these are equal.
        boolean isAuthor = App.getAccount().name.equals(message.getAuthor());
        // The name shown is the first name when present, else the display name. For a group this
        // is the group's own name until it is replaced below.
        String displayName = getFirstName() != null ? getFirstName() : getDisplayName();
        // In a group, a message from someone else is attributed to that sender's single contact
        // when one exists. A group image from an author whose contact has first name "A" yields
        // group_media_sent_by_recipient with "A".
        if (!isAuthor && isGroup) {
            Contact singleContact =
                    fetchSingleContactByAuthor(context.getContentResolver(), message.getAuthor());
            if(singleContact != null) {
                displayName = singleContact.getFirstName() != null ? singleContact.getFirstName() :
                        singleContact.getDisplayName();
            }
        }

        // The owner forms for groups take no name argument, while every other media, location and
        // upgrade form receives displayName.
        return message.isText() ?
                message.getContent() :
                (isImage && isGroup) && isAuthor ?
                        context.getString(R.string.group_media_sent_by_phone_owner) :
                        (isImage && isGroup) ?
                                context.getString(R.string.group_media_sent_by_recipient,
                                        displayName) :
                                isImage && isAuthor ?
                                        context.getString(
                                                R.string.single_media_sent_by_phone_owner,
                                                displayName) :
                                        isImage ?
                                                context.getString(R.string.single_media_sent_by_recipient,
                                                        displayName) :
                                                (isVideo && isGroup) && isAuthor ?
                                                        context.getString(R.string
                                                                .group_video_sent_by_phone_owner) :
                                                        (isVideo && isGroup) ?
                                                                context.getString(R.string
                                                                        .group_video_sent_by_recipient,
                                                                        displayName) :
                                                                isVideo && isAuthor ?
                                                                        context.getString(R.string
                                                                                .single_video_sent_by_phone_owner,
                                                                                displayName) :
                                                                        isVideo ?
                                                                                context.getString(R.string
                                                                                        .single_video_sent_by_recipient,
                                                                                        displayName) :
                                                                                (isLocation && isGroup) &&
                                                                                        isAuthor ?
                                                                                        context.getString(
                                                                                                R.string.group_location_sent_by_phone_owner) :
                                                                                        (isLocation && isGroup) ?
                                                                                                context.getString(
                                                                                                        R.string.group_location_sent_by_recipient,
                                                                                                        displayName) :
                                                                                                isLocation && isAuthor ?
                                                                                                        context.getString(
                                                                                                                R.string.single_location_sent_by_phone_owner,
                                                                                                                displayName) :
                                                                                                        isLocation ?
                                                                                                                context.getString(
                                                                                                                        R.string.single_location_sent_by_recipient,
                                                                                                                        displayName) :
                                                                                                                (isUpgrading && isGroup) &&
                                                                                                                        isAuthor ?
                                                                                                                        context.getString(
                                                                                                                                R.string.group_message_sent_by_phone_owner) :
                                                                                                                        (isUpgrading && isGroup) ?
                                                                                                                                context.getString(
                                                                                                                                        R.string.group_message_sent_by_recipient,
                                                                                                                                        displayName) :
                                                                                                                                isUpgrading && isAuthor ?
                                                                                                                                        context.getString(
                                                                                                                                                R.string.single_message_sent_by_phone_owner,
                                                                                                                                                displayName) :
                                                                                                                                        isUpgrading ?
                                                                                                                                                context.getString(
                                                                                                                                                        R.string.single_message_sent_by_recipient,
                                                                                                                                                        displayName) :
                                                                                                                                                null;
    }

    /**
     * Only the database id is compared, so two loaded copies of one row are equal even when their
     * other fields differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Contact)) return false;

        Contact contact = (Contact) o;

        return getId() == contact.getId();
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the way Long.hashCode does, which keeps it consistent
        // with equals. An id of 5 hashes to 5.
        return (int) (getId() ^ (getId() >>> 32));
    }
}
