/*
 * Represents a message thread that is loaded from and written back to the app's content provider,
 * and exchanged between components as a Parcelable. Static fetch methods build a Tread from a
 * cursor through fromCursor and populate, attaching a joined contact and phone number when those
 * columns are present; instance methods then use the loaded id or phone-number id to query
 * recipients and numbers. The static helpers mark threads read, delete threads and clear orphaned
 * recipients in one batch, and compute the participant hash that other queries match threads by.
 * syncThreadsWithServer pulls thread state from the server asynchronously and applies it in one
 * batch.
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
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.http.BaseHttpAsyncTask;
import co.zenvafen.messenger.http.ChargeAuthenticatedHttpRequest;
import co.zenvafen.messenger.http.HttpAsyncTask;
import co.zenvafen.messenger.http.HttpResponse;
import co.zenvafen.messenger.preferences.ChargePreferences;
import co.zenvafen.messenger.provider.ChargeContentProvider;
import co.zenvafen.messenger.provider.Contacts;
import co.zenvafen.messenger.provider.Messages;
import co.zenvafen.messenger.provider.PhoneNumbers;
import co.zenvafen.messenger.provider.ThreadRecipients;
import co.zenvafen.messenger.provider.Threads;
import co.zenvafen.messenger.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tread extends CoreObject implements Parcelable {
    /**
     * Updates the contact linked to a thread by its participant hash, through a subquery on
     * threads, so the sync code can rename a contact without first loading its id.
     */
    private static final String CONTACT_NAME_UPDATE_SUB_QUERY_SELECTION = "contacts._id = (SELECT threads_contact_id FROM threads WHERE threads_participant_hash = ?)";
    /**
     * Matches recipient rows whose thread no longer exists; deleteThreads runs it right after the
     * thread delete.
     */
    private static final String ORPHAN_THREADS_RECIPIENTS_CLEANUP_WHERE = "thread_recipients_thread_id NOT IN (select _id from threads)";
    public static final long SNOOZE_FOREVER_TIME = 33000000000L;
    /**
     * Sorts recipient rows by phone number so they are read back from the cursor in a stable
     * order.
     */
    private static final String RECIPIENT_ORDER_BY = "phone_numbers_phone_number ASC ";
    /**
     * Only the columns PhoneNumber.fromCursor needs for the single-number lookup in
     * fetchSingleNumber.
     */
    private static final String[] PHONE_PROJECTION = new String[]{"phone_numbers_phone_number", "phone_numbers_label", "phone_numbers_type"};
    /**
     * Recipient and phone-number columns merged into one projection for the joined recipient
     * query.
     */
    private static final String[] RECIPIENT_PROJECTION = ChargeContentProvider.combineTableProjections(ThreadRecipients.TABLE_PROJECTION, PhoneNumbers.TABLE_PROJECTION);

    /**
     * Mirrors threads_read_receipts, which is stored as 1 or 0; populate and the Parcel
     * constructor turn it back into a boolean.
     */
    private boolean readReceiptsEnabled;

    /**
     * Contact id for this thread
     * Can be contact of any participant in a thread
     * UNPOPULATED_VALUE if not loaded
     */
    private long contactId = UNPOPULATED_VALUE;
    /**
     * If the user has snoozed this thread, the time will be updated here
     */
    private long snoozeEndTime = UNPOPULATED_VALUE;
    /**
     * Number of unread messages for this thread
     */
    private int unreadCount = 0;

    /**
     * If it is a one on one conversation, fk to the phoneNumber
     * Otherwise, UNPOPULATED_VALUE
     */
    private long phoneNumberId = UNPOPULATED_VALUE;
    /**
     * Contact joined from the cursor, if it contained contact data
     */
    private Contact contact;
    /**
     * Phone number joined from the cursor, if it contained phone number data
     */
    private PhoneNumber phoneNumber;
    /**
     * MD5 hash formed by the combination of all participants in a conversation
     * join the contacts.phone_numbers together in a string, md5 hash
     */
    private String participantHash;

    /**
     * Mirrors threads_has_full_history, stored as 1 or 0, and carried through the Parcel as an
     * int.
     */
    private boolean hasFullHistory;

    /**
     * Package-private so that instances come from fromCursor, the fetch methods or the Parcel
     * creator.
     */
    Tread() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other would put values in the wrong fields.
     */
    private Tread(Parcel in) {
        contactId = in.readLong();
        setId(in.readLong());
        phoneNumberId = in.readLong();
        unreadCount = in.readInt();
        snoozeEndTime = in.readLong();
        contact = in.readParcelable(Contact.class.getClassLoader());
        phoneNumber = in.readParcelable(PhoneNumber.class.getClassLoader());
        participantHash = in.readString();
        hasFullHistory = in.readInt() == 1;
        readReceiptsEnabled = in.readInt() == 1;
    }

    /**
     * Two threads are equal when their ids match, whatever their other fields hold.
     */
    @Override public boolean equals(Object that) {
        return that instanceof Tread && ((Tread)that).getId() == getId();
    }

    public long getContactId() {
        return contactId;
    }

    /**
     * Converts now to seconds before comparing, so snoozeEndTime is treated as seconds; for
     * example, now 5,000 in MILLISECONDS becomes 5, and the thread counts as snoozed only if
     * snoozeEndTime is greater than 5.
     */
    public boolean isSnoozed(TimeUnit timeUnit, long now) {
        return timeUnit.toSeconds(now) < snoozeEndTime;
    }

    public long getSnoozeEndTime() {
        return snoozeEndTime;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public long getPhoneNumberId() {
        return phoneNumberId;
    }

    public Contact getContact() {
        return contact;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isReadReceiptsEnabled() {
        return readReceiptsEnabled;
    }

    public boolean hasFullHistory() {
        return hasFullHistory;
    }

    public String getParticipantHash() {
        return participantHash;
    }

    void setParticipantHash(String participantHash) {
        this.participantHash = participantHash;
    }

    void setContactId(long contactId) {
        this.contactId = contactId;
    }

    void setSnoozeEndTime(long snoozeEndTime) {
        this.snoozeEndTime = snoozeEndTime;
    }

    void setUnreadCount(Integer unreadCount) {
        this.unreadCount = unreadCount;
    }

    void setPhoneNumberId(long phoneNumberId) {
        this.phoneNumberId = phoneNumberId;
    }

    void setContact(Contact contact) {
        this.contact = contact;
    }

    void setPhoneNumber(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    void setReadReceiptsEnabled(boolean readReceiptsEnabled) {
        this.readReceiptsEnabled = readReceiptsEnabled;
    }

    public void setHasFullHistory(boolean hasFullHistory) {
        this.hasFullHistory = hasFullHistory;
    }

    /**
     * Builds a Tread from the cursor's current row, and also builds a Contact or PhoneNumber when
     * the joined columns for them are present, so that one query can load the thread and its
     * display data together.
     */
    public static Tread fromCursor(final Cursor cursor) {
        Tread tread = new Tread();
        populate(tread, cursor);
        if (isContactDataContainedInCursor(cursor)) {
            Contact contact = new Contact();
            Contact.populate(cursor, contact);
            // Gives the joined contact the thread's foreign key as its id when that key was
            // loaded, so the two objects point at the same contact row.
            if (tread.getContactId() != UNPOPULATED_VALUE) {
                contact.setId(tread.getContactId());
            }

            tread.setContact(contact);
        }

        if (isPhoneNumberDataContainedInCursor(cursor)) {
            PhoneNumber phoneNumber = new PhoneNumber();
            PhoneNumber.populate(phoneNumber, cursor);
            // Same as for the contact: the phone number takes the thread's phone-number id when it
            // was loaded.
            if (tread.getPhoneNumberId() != UNPOPULATED_VALUE) {
                phoneNumber.setId(tread.getPhoneNumberId());
            }

            tread.setPhoneNumber(phoneNumber);
        }
        return tread;
    }

    /**
     * Sets only the fields whose columns exist in the cursor and hold a non-null value, so a
     * narrow projection leaves the other fields at their defaults, such as UNPOPULATED_VALUE or 0.
     */
    static void populate(final Tread thread, final Cursor cursor) {
        if (isColumnValueInCursorAndNotNull(cursor, "threads_id")) {
            thread.setId(cursor.getLong(cursor.getColumnIndex("threads_id")));
        }
        if (isColumnValueInCursorAndNotNull(cursor, "threads_contact_id")) {
            thread.setContactId(cursor.getLong(cursor.getColumnIndex("threads_contact_id")));
        }
        if (isColumnValueInCursorAndNotNull(cursor, "threads_phone_number_id")) {
            thread.setPhoneNumberId(cursor.getLong(cursor.getColumnIndex("threads_phone_number_id")));
        }
        if (isColumnValueInCursorAndNotNull(cursor, "threads_snooze_end_time")) {
            thread.setSnoozeEndTime(cursor.getLong(cursor.getColumnIndex("threads_snooze_end_time")));
        }
        if (isColumnValueInCursorAndNotNull(cursor, "threads_unread_count")) {
            thread.setUnreadCount(cursor.getInt(cursor.getColumnIndex("threads_unread_count")));
        }
        if (isColumnValueInCursorAndNotNull(cursor, "threads_participant_hash")) {
            thread.setParticipantHash(cursor.getString(cursor.getColumnIndex("threads_participant_hash")));
        }
        if (isColumnValueInCursorAndNotNull(cursor, "threads_read_receipts")) {
            thread.setReadReceiptsEnabled(cursor.getInt(cursor.getColumnIndex("threads_read_receipts")) == 1);
        }
        if (isColumnValueInCursorAndNotNull(cursor, "threads_has_full_history")) {
            thread.setHasFullHistory(cursor.getInt(cursor.getColumnIndex("threads_has_full_history")) == 1);
        }
    }

    /**
     * The TreeSet sorts the number strings and drops duplicates, so two recipients that share a
     * number yield one entry.
     */
    public Collection<String> fetchRecipientPhoneNumbersAsStrings(final ContentResolver contentResolver) {
        Set<String> recipients = new TreeSet<String>();
        for (PhoneNumber phoneNumber : fetchRecipientPhoneNumbers(contentResolver)) {
            recipients.add(phoneNumber.getPhoneNumber());
        }

        return recipients;
    }

    /**
     * Fails fast when no phone-number id, phone-number string or contact id was loaded, since then
     * the query used to build this thread lacked the columns needed here.
     */
    public List<PhoneNumber> fetchRecipientPhoneNumbers(final ContentResolver contentResolver) {
        if (isThreadNotPopulatedEnoughForPhoneNumberFetch()) {
            throw new IllegalStateException("Not enough data populated to fetch phone numbers.  Please verify projection used to create threads");
        }

        List<PhoneNumber> phoneNumbers;
        // A positive phoneNumberId marks a one-on-one thread, so a single lookup by id is enough;
        // otherwise the numbers come from the thread's recipient rows, which needs a loaded thread
        // id.
        if (phoneNumberId > 0) {
            phoneNumbers = Collections.singletonList(fetchSingleNumber(contentResolver));
        } else {
            Collection<Recipient> recipients = fetchThreadRecipients(contentResolver, false);
            phoneNumbers = new ArrayList<PhoneNumber>();
            for (Recipient recipient : recipients) {
                phoneNumbers.add(recipient.getPhoneNumber());
            }
        }

        return phoneNumbers;
    }

    /**
     * True only when all three sources are missing; any one loaded value lets the fetch go ahead.
     */
    private boolean isThreadNotPopulatedEnoughForPhoneNumberFetch() {
        return phoneNumberId == UNPOPULATED_VALUE && (phoneNumber == null || phoneNumber.getPhoneNumber() == null) && contactId == UNPOPULATED_VALUE;
    }

    /**
     * Returns null when no phone-number row has this id; the caller then wraps that null in its
     * singleton list.
     */
    private PhoneNumber fetchSingleNumber(ContentResolver contentResolver) {
        Cursor cursor = contentResolver.query(PhoneNumbers.CONTENT_URI, PHONE_PROJECTION, "phone_numbers._id = ?",
            new String[]{String.valueOf(phoneNumberId)}, null);
        PhoneNumber phoneNumber = null;
        if (cursor.moveToFirst()) {
            phoneNumber = PhoneNumber.fromCursor(cursor);
        }
        cursor.close();
        return phoneNumber;
    }

    /**
     * Sets the thread's unread count to 0.  If changes occurred, notify that the contact has been updated.
     *
     * @param contentResolver how to access the data
     * @param threadId        of the thread to clear unread for
     * @param contactId       contact to notify about the change
     * @return true if an update was made, false otherwise
     */
    public static boolean markRead(ContentResolver contentResolver, long threadId, long contactId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("threads_unread_count", 0);
        // The unread-count condition in the selection makes a thread that is already read match no
        // rows, so no change notification is sent for it.
        int updated = contentResolver.update(Threads.CONTENT_URI, contentValues, "threads._id = ? AND threads_unread_count > 0 ", new String[]{String.valueOf(threadId)});
        final boolean modified = updated != 0;
        if (modified) {
            // Notifies the contact's URI rather than the thread's, so observers of that contact
            // refresh its unread state.
            Uri contactUri = Contacts.CONTENT_URI.buildUpon().appendPath(String.valueOf(contactId)).build();
            contentResolver.notifyChange(contactUri, null);
        }
        return modified;
    }

    /**
     * Returns the first matching thread, or null when none exists.
     */
    public static Tread fetchByContactId(ContentResolver contentResolver, long contactId, boolean joinPhoneNumbers) {
        if (contactId == UNPOPULATED_VALUE) {
            throw new IllegalArgumentException("contactId must not be an unpopulated value");
        }

        return fetchThread(contentResolver, joinPhoneNumbers, "threads_contact_id = ?", new String[]{String.valueOf(contactId)}, null);
    }

    /**
     * Always joins phone numbers, because the selection filters on a phone-number column.
     */
    public static Tread fetchByPhoneNumber(ContentResolver contentResolver, String phoneNumber) {
        return fetchThread(contentResolver, true, "phone_numbers_phone_number = ?", new String[]{phoneNumber}, null);
    }

    /**
     * Rejects both null and empty hashes, since neither can match a stored thread.
     */
    public static Tread fetchByParticipantHash(ContentResolver contentResolver, boolean joinPhoneNumbers, String participantHash) {
        if (TextUtils.isEmpty(participantHash)) {
            throw new IllegalArgumentException("Participant hash cannot be null");
        }

        return fetchThread(contentResolver, joinPhoneNumbers, "threads_participant_hash = ?", new String[]{participantHash}, null);
    }

    /**
     * Fetch a thread based on given columns and selection query
     *
     * @param contentResolver  entry point to get data
     * @param joinPhoneNumbers if phone numbers should be joined
     * @param selection        where clause to filter the data
     * @param selectionArgs    values to replace any ? in the selection
     * @param orderBy          how to sort the data
     * @return a loaded thread, or null if it does not exist
     */
    private static Tread fetchThread(ContentResolver contentResolver, boolean joinPhoneNumbers, String selection, String[] selectionArgs, String orderBy) {
        // A set is used so that a column appearing in both table projections is requested only
        // once.
        Set<String> projection = new HashSet<>();
        projection.addAll(Threads.TABLE_PROJECTION);
        if (joinPhoneNumbers) {
            projection.addAll(PhoneNumbers.TABLE_PROJECTION);
        }

        // The provider reads join_phone_numbers from the URI to decide whether to join the
        // phone-number table; the projection above adds the matching columns.
        Uri uri = Threads.CONTENT_URI.buildUpon().appendQueryParameter("join_phone_numbers", String.valueOf(joinPhoneNumbers)).build();
        Cursor cursor = contentResolver.query(uri, projection.toArray(new String[projection.size()]), selection,
            selectionArgs, orderBy);
        Tread tread = null;
        // Reads only the first row, so when several threads match the selection the result depends
        // on orderBy, which all callers here pass as null.
        if (cursor.moveToFirst()) {
            tread = Tread.fromCursor(cursor);
        }
        cursor.close();
        return tread;
    }

    /**
     * Updates the stored thread and, if a row was changed, the local Tread object with the value for read receipts
     */
    public void updateReadReceiptEnabled(ContentResolver contentResolver, boolean enableReceipts) {
        if (getId() == UNPOPULATED_VALUE) {
            throw new AssertionError("Must have an id to update");
        }

        ContentValues values = new ContentValues();
        values.put("threads_read_receipts", enableReceipts ? 1 : 0);
        Uri uri = ContentUris.withAppendedId(Threads.CONTENT_URI, getId());

        // Updates by the id in the URI; the local field changes only when a row was actually
        // updated, which keeps the object in line with the stored value.
        int updated = contentResolver.update(uri, values, null, null);
        if (updated > 0) {
            readReceiptsEnabled = enableReceipts;
        }
    }

    /**
     * Fetch the Recipients of a Thread and their associated phone_number
     *
     * @param contentResolver how to query the data
     * @param joinContacts    if contacts should be joined
     * @return a collection of recipient objects
     */
    public Collection<Recipient> fetchThreadRecipients(ContentResolver contentResolver, boolean joinContacts) {
        // Needs the thread id because the query URI is built from it.
        if (getId() == UNPOPULATED_VALUE) {
            throw new AssertionError("Must have a valid thread id");
        }

        // Collected into a HashSet, so duplicates are dropped according to Recipient's equality,
        // and the sorted cursor order is not kept in the result.
        Set<Recipient> recipients = new HashSet<>();

        // join_contacts in the URI tells the provider whether to join contact data onto each
        // recipient row.
        Uri uri = ThreadRecipients.CONTENT_URI.buildUpon().appendPath("threads").appendPath(String.valueOf(getId()))
            .appendQueryParameter("join_contacts", String.valueOf(joinContacts)).build();
        Cursor threadRecipientCursor = contentResolver.query(uri, RECIPIENT_PROJECTION, null, null, RECIPIENT_ORDER_BY);
        if (threadRecipientCursor.moveToFirst()) {
            do {
                recipients.add(Recipient.fromCursor(threadRecipientCursor));
            } while (threadRecipientCursor.moveToNext());
        }
        threadRecipientCursor.close();

        return recipients;
    }

    /**
     * Updates all of the threads with the given read receipts setting
     */
    public static void updateAllReadReceipt(ContentResolver contentResolver, boolean enableReceipts) {
        // With no selection, this update applies to every thread row.
        ContentValues values = new ContentValues();
        values.put("threads_read_receipts", enableReceipts ? 1 : 0);

        contentResolver.update(Threads.CONTENT_URI, values, null, null);
    }

    /**
     * Sorting by timestamp descending and reading only the first row gives the newest message, or
     * null when the thread has none.
     */
    public static Message fetchLastMessage(ContentResolver contentResolver, Long threadId) {
        Message message = null;
        String[] projection = Messages.TABLE_PROJECTION.toArray(new String[Messages.TABLE_PROJECTION.size()]);
        Cursor cursor = contentResolver.query(Messages.CONTENT_URI, projection, "messages_thread_id = ?", new String[]{String.valueOf(threadId)}, "messages_timestamp desc");
        if (cursor.moveToFirst()) {
            message = Message.fromCursor(cursor);
        }
        cursor.close();
        return message;
    }

    /**
     * Deletes threads and any thread recipients left without a thread
     *
     * @param contentResolver defines data access
     * @param suppressNotifications if change notifications should be suppressed
     * @param whereClause     whereClause string only (with ?'s if necessary)
     * @param withValues      values for ?'s, if necessary
     * @return number of threads deleted
     */
    public static int deleteThreads(ContentResolver contentResolver, boolean suppressNotifications, String whereClause, String[] withValues) {
        int numDeleted = 0;
        // Both deletes carry the flag in their URIs, so the provider can skip change notifications
        // for the whole batch.
        Uri threadDeleteUri = Threads.CONTENT_URI.buildUpon().appendQueryParameter("suppress_notify_change", String.valueOf(suppressNotifications)).build();
        Uri threadRecipientDeleteUri = ThreadRecipients.CONTENT_URI.buildUpon().appendQueryParameter("suppress_notify_change", String.valueOf(suppressNotifications)).build();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The thread delete must come before the orphan cleanup, because the cleanup only removes
        // recipient rows whose thread is already gone.
        operations.add(ContentProviderOperation.newDelete(threadDeleteUri).withSelection(whereClause, withValues).build());
        operations.add(ContentProviderOperation.newDelete(threadRecipientDeleteUri).withSelection(ORPHAN_THREADS_RECIPIENTS_CLEANUP_WHERE, null).build());
        try {
            ContentProviderResult[] results = contentResolver.applyBatch("co.zenvafen.android.provider", operations);
            // The first result belongs to the thread delete, so its count is the number returned;
            // on a batch failure the error is logged and 0 is returned.
            numDeleted = results[0].count;
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(Tread.class.getSimpleName(), "Could not delete threads", e);
        }

        return numDeleted;
    }

    /**
     * Sorting makes the hash independent of input order, and adding the account name means every
     * participant, including the user, is covered; for example, numbers b and a with account c
     * join to abc before hashing.
     */
    public static String buildParticipantHash(Collection<String> recipientPhoneNumbers) {
        Set<String> allPhoneNumbers = new TreeSet<>(recipientPhoneNumbers);
        allPhoneNumbers.add(App.getAccount().name); //Add the account owner too

        // Joined with no separator before hashing, which is the form that threads_participant_hash
        // values are compared against.
        String phoneNumbersJoinedString = TextUtils.join("", allPhoneNumbers);
        return md5(phoneNumbersJoinedString);
    }

    /**
     * Records the given message as the last one the phone number has read in the message's thread,
     * unless that number has a newer message there.
     */
    public static void updateLatestReadMessageForRecipient(ContentResolver contentResolver, Message message, boolean suppressNotifications, String phoneNumber) {
        String[] projection = Messages.TABLE_PROJECTION.toArray(new String[Messages.TABLE_PROJECTION.size()]);

        // join_messages asks the provider to join messages onto the thread's recipients, so the
        // query returns that phone number's message rows.
        Uri queryUri = ThreadRecipients.CONTENT_URI.buildUpon()
            .appendPath("threads").appendPath(String.valueOf(message.getThreadId())).appendQueryParameter("join_messages", Boolean.TRUE.toString()).build();
        Cursor cursor = contentResolver.query(queryUri, projection, "phone_numbers_phone_number = ?", new String[]{phoneNumber}, null);

        Message phoneNumberLastMessage = null;
        if (cursor.moveToFirst()) {
            phoneNumberLastMessage = Message.fromCursor(cursor);
        }

        cursor.close();

        //only update thread_recipients if the message we are marking read *is* the most recent message for the phone number read
        if (phoneNumberLastMessage == null || phoneNumberLastMessage.getTimestamp() <= message.getTimestamp()) {
            ContentValues values = new ContentValues();
            values.put("thread_recipients_last_read_message_uuid", message.getUUID());
            // Addresses the single recipient row by thread id and phone number in the path, so no
            // selection is needed.
            Uri threadRecipientsUri = ThreadRecipients.CONTENT_URI.buildUpon().appendPath("threads").appendPath(String.valueOf(message.getThreadId())).appendPath("phone_numbers").appendPath(phoneNumber).appendQueryParameter("suppress_notify_change", String.valueOf(suppressNotifications)).build();
            Log.d(Tread.class, "Updating uri " + threadRecipientsUri);
            contentResolver.update(threadRecipientsUri, values, null, null);
        }

    }

    /**
     * Starts an authenticated GET of thread state on the shared HTTP executor and returns at once;
     * the database is changed later in onSuccess.
     */
    public static void syncThreadsWithServer(final Context context) {
        Uri.Builder uriBuilder = Uri.parse(String.format("https://messages.%s/threads", "service.example")).buildUpon();
        Long threadSyncLastUpdatedTimestamp = ChargePreferences.getThreadSyncLastUpdated(context);
        if (threadSyncLastUpdatedTimestamp != null) {
            // The stored time is in milliseconds and the server takes seconds, so for example
            // 5,500 becomes 5; when no sync time is stored, the parameter is left out and the
            // request has no time filter.
            uriBuilder.appendQueryParameter("LastUpdated", String.valueOf(threadSyncLastUpdatedTimestamp / 1000)); //we need timestamps in seconds, not millis
        }

        String url = uriBuilder.toString();
        new HttpAsyncTask(new ChargeAuthenticatedHttpRequest("GET", url)) {
            @Override
            public void onSuccess(HttpResponse<String> response) {
                // All updates are gathered first and applied in one batch, so a parse error
                // partway through the array writes nothing.
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                try {
                    JSONArray threadsJa = new JSONArray(response.getBody());
                    for (int i = 0; i < threadsJa.length(); i++) {
                        JSONObject threadJo = threadsJa.getJSONObject(i);
                        // The server's thread Id is matched against the participant hash column,
                        // not the local row id.
                        String threadId = threadJo.getString("Id");
                        int unreadCount = threadJo.getInt("UnreadCount");
                        ContentProviderOperation.Builder threadUpdateBuilder = ContentProviderOperation.newUpdate(Threads.CONTENT_URI).withSelection("threads_participant_hash = ?", new String[]{threadId}).withValue("threads_unread_count", unreadCount);
                        // A null SnoozeEndTime clears the stored snooze, whereas a null
                        // ReadReceiptsEnabled leaves the stored setting as it is.
                        if (threadJo.isNull("SnoozeEndTime")) {
                            threadUpdateBuilder.withValue("threads_snooze_end_time", null);
                        } else {
                            threadUpdateBuilder.withValue("threads_snooze_end_time", threadJo.getLong("SnoozeEndTime"));
                        }
                        if (!threadJo.isNull("ReadReceiptsEnabled")) {
                            threadUpdateBuilder.withValue("threads_read_receipts", threadJo.getBoolean("ReadReceiptsEnabled") ? 1 : 0);
                        }
                        operations.add(threadUpdateBuilder.build());
                        // A Name is applied as the display name of the contact linked to the
                        // thread with this hash, through the subquery selection.
                        if (!threadJo.isNull("Name")) {
                            ContentProviderOperation.Builder contactUpdateBuilder = ContentProviderOperation.newUpdate(Contacts.CONTENT_URI).withSelection(CONTACT_NAME_UPDATE_SUB_QUERY_SELECTION, new String[]{threadId}).withValue("contacts_display_name", threadJo.getString("Name"));
                            operations.add(contactUpdateBuilder.build());
                        }
                    }

                    try {
                        // Contacts are notified once after the whole batch, since the batch can
                        // rename several of them.
                        context.getContentResolver().applyBatch("co.zenvafen.android.provider", operations);
                        context.getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
                        // The sync time is saved only after the batch succeeds, so a failed parse
                        // or batch is retried from the previous time on the next sync.
                        ChargePreferences.setThreadSyncLastUpdated(context, new Date().getTime());
                    } catch (RemoteException | OperationApplicationException e) {
                        Log.e(this, "Failed to update threads");
                    }
                } catch (JSONException e) {
                    Log.e(this, "Failed to parse threads json array", e);
                }
            }
        }.executeOnExecutor(BaseHttpAsyncTask.executor);
    }

    /**
     * Lowercase hex digits indexed by nibble value, from 0 to 15.
     */
    private static final char[] DIGITS_LOWER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Returns the MD5 digest of the string's bytes as lowercase hex, or null if the MD5 algorithm
     * is unavailable.
     */
    private static String md5(String data) {
        String digest = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash depends on that encoding for
            // non-ASCII input.
            digester.update(data.getBytes());
            byte[] messageDigest = digester.digest();

            final int l = messageDigest.length;
            // Each byte needs two hex characters, so the 16-byte MD5 digest gives 32 characters.
            final char[] out = new char[l << 1];
            // two characters form the hex value.
            for (int i = 0, j = 0; i < l; i++) {
                // The mask works on the byte after it is widened to an int, so a negative byte
                // still yields 0 to 15; for example, byte -1 gives 0xF0 shifted to 15, which is f.
                out[j++] = DIGITS_LOWER[(0xF0 & messageDigest[i]) >>> 4];
                // The low nibble gives the second character; byte 0x3C yields 3 on the line above
                // and c here.
                out[j++] = DIGITS_LOWER[0x0F & messageDigest[i]];
            }
            digest = new String(out);
        } catch (NoSuchAlgorithmException e) {
            Log.e(Tread.class.getSimpleName(), "Could not get md5 hash for thread token creation");
        }

        return digest;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the private Parcel constructor; booleans are
        // written as 1 or 0 ints.
        dest.writeLong(getContactId());
        dest.writeLong(getId());
        dest.writeLong(getPhoneNumberId());
        dest.writeInt(getUnreadCount());
        dest.writeLong(getSnoozeEndTime());
        dest.writeParcelable(contact, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeParcelable(phoneNumber, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeString(participantHash);
        dest.writeInt(hasFullHistory ? 1 : 0);
        dest.writeInt(readReceiptsEnabled ? 1 : 0);
    }

    /**
     * Lets Android rebuild a Tread, and arrays of them, from a Parcel through the private
     * constructor.
     */
    public static final Parcelable.Creator<Tread> CREATOR = new Parcelable.Creator<Tread>() {
        public Tread createFromParcel(Parcel in) {
            return new Tread(in);
        }

        public Tread[] newArray(int size) {
            return new Tread[size];
        }
    };
}
