/*
 * Represents one chat message and moves it between the app's content provider, Android cursors and
 * parcels. Rows are read through fromCursor and populate, which map the prefixed messages_ columns
 * onto fields and attach a Tread and Contact only when joined columns are present. Writes go
 * through ContentProviderOperation batches: saveMessage for outgoing messages, and
 * saveReceivedMessage, which finds or creates contacts and the thread before it inserts a new row
 * or updates an existing row with the same UUID. Static status helpers rewrite single columns by
 * UUID, and the is... predicates classify a message by status and MIME type for display and
 * download decisions. Parcel fields are written and read in one fixed order that both sides must
 * keep.
 */
package co.zenvafen.messenger.core;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.provider.Contacts;
import co.zenvafen.messenger.provider.Messages;
import co.zenvafen.messenger.provider.Threads;
import co.zenvafen.messenger.util.Format;
import co.zenvafen.messenger.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Instances come from fromCursor, the parcel creator or the package-private constructor; a field
 * left at UNPOPULATED_VALUE or null means its source did not supply it, and several methods test
 * exactly that.
 */
public class Message extends CoreObject implements Parcelable {

    /**
     * Host suffix tested by isGiphy; a remote URL whose host ends with this string counts as Giphy
     * media.
     */
    private static final String GIPHY_DOMAIN = "giphy.com";

    /**
     * Values stored in messages_status; needsUpgrade, isUpgrading, isGathering and
     * isGatheringFailed each compare against one of them, and the fetchLatest queries filter on
     * them.
     */
    public static final int STATUS_RECEIVED = 0;
    public static final int STATUS_SENDING = 1;
    public static final int STATUS_SENT = 2;
    public static final int STATUS_FAILED = 3;
    public static final int STATUS_NEEDS_UPGRADE = 4;
    // Set the message to this state during the upgrading the object on the client
    public static final int STATUS_UPGRADING = 5;
    /**
     * While the status is gathering, isMedia, isImage, isVideo and isLocation all return false.
     */
    public static final int STATUS_GATHERING = 6;
    public static final int STATUS_GATHERING_FAILED = 7;

    /**
     * Values stored in messages_attachment_status; updateMediaLocation sets success, and the
     * download checks treat downloading, and for images also error, as blocking.
     */
    public static final int ATTACHMENT_STATUS_SUCCESS = 0;
    public static final int ATTACHMENT_STATUS_ERROR = 1;
    public static final int ATTACHMENT_STATUS_DOWNLOADING = 2;
    public static final int ATTACHMENT_STATUS_NOT_DOWNLOADED = -1;

    /**
     * The only location type that isLocationSelf tests for.
     */
    public static final int LOCATION_TYPE_SELF = 1;

    private String uuid;
    /**
     * Primitive fields start at UNPOPULATED_VALUE so populate and isMessageValidForSave can tell
     * an absent value from a real one; reference fields start null for the same purpose.
     */
    private long threadId = UNPOPULATED_VALUE;
    private String author;
    private String content;
    private int status = UNPOPULATED_VALUE;
    private int attachmentStatus = UNPOPULATED_VALUE;
    private long timestamp = UNPOPULATED_VALUE;
    private String mediaLocation;
    private String mediaMimeType;
    private int mediaWidth = UNPOPULATED_VALUE;
    private int mediaHeight = UNPOPULATED_VALUE;
    /**
     * Holds the raw messages_is_deleted integer; isDeleted treats only 1 as deleted, and
     * updateMessageStatusOnAck writes 0 to the row.
     */
    private int deleted;
    private URI localMediaUri;
    private URL remoteMediaUrl;
    private URL mediaThumbnailUrl;
    /**
     * Boxed so a message without a location keeps null rather than 0.0, which is itself a valid
     * coordinate.
     */
    private Double locationLatitude;
    private Double locationLongitude;
    private String locationDescription;
    private int locationType = UNPOPULATED_VALUE;
    /**
     * Filled only by fromCursor when thread columns were joined; it is not parcelled, so it is
     * null after unparcelling.
     */
    private Tread thread;

    /**
     * Package-private, so code outside this package obtains instances through fromCursor, fetch or
     * the parcel creator.
     */
    Message() {}

    @Nullable
    public Date getTimestampAsDate() {
        // Returns null rather than a Date built from the UNPOPULATED_VALUE marker.
        return getTimestamp() == UNPOPULATED_VALUE ? null : new Date(timestamp);
    }

    public String getUUID() {
        return uuid;
    }

    public long getThreadId() {
        return threadId;
    }

    public String getAuthor() {
        return author;
    }

    public String getContent() {
        return content;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Integer getAttachmentStatus() {
        return attachmentStatus;
    }

    public Tread getThread() {
        return thread;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getMediaLocation() {
        return mediaLocation;
    }

    public boolean isMediaLocationValid() {
        // Checks the stored path against the file system, so a row whose file was removed reports
        // false and becomes eligible again for the ready-to-download checks.
        if (!TextUtils.isEmpty(getMediaLocation())) {
            File mediaFile = new File(getMediaLocation());
            return mediaFile.exists();
        } else {
            return false;
        }
    }

    public String getMediaMimeType() {
        return mediaMimeType;
    }

    public URL getRemoteMediaUrl() {
        return remoteMediaUrl;
    }

    public URL getMediaThumbnailUrl() {
        return mediaThumbnailUrl;
    }

    public int getMediaWidth() {
        return mediaWidth;
    }

    public int getMediaHeight() {
        return mediaHeight;
    }

    public URI getLocalMediaUri() {
        return localMediaUri;
    }

    public Double getLocationLatitude() {
        return locationLatitude;
    }

    public Double getLocationLongitude() {
        return locationLongitude;
    }

    public String getLocationDescription() {
        return locationDescription;
    }

    public int getLocationType() {
        return locationType;
    }

    public boolean isDeleted() {
        return deleted == 1;
    }

    void setLocationType(int locationType) {
        this.locationType = locationType;
    }

    void setLocalMediaUri(URI localMediaUri) {
        this.localMediaUri = localMediaUri;
    }

    void setStatus(int status) {
        this.status = status;
    }

    void setAttachmentStatus(Integer attachmentStatus) {
        this.attachmentStatus = attachmentStatus;
    }

    void setUUID(String UUID) {
        this.uuid = UUID;
    }

    void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    void setAuthor(String author) {
        this.author = author;
    }

    void setContent(String content) {
        this.content = content;
    }

    void setThread(Tread thread) {
        this.thread = thread;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    void setMediaLocation(String mediaLocation) {
        this.mediaLocation = mediaLocation;
    }

    public void setMediaMimeType(String mediaMimeType) {
        this.mediaMimeType = mediaMimeType;
    }

    public void setRemoteMediaUrl(URL remoteMediaUrl) {
        this.remoteMediaUrl = remoteMediaUrl;
    }

    public void setMediaThumbnailUrl(URL mediaThumbnailUrl) {
        this.mediaThumbnailUrl = mediaThumbnailUrl;
    }

    public void setMediaWidth(int mediaWidth) {
        this.mediaWidth = mediaWidth;
    }

    public void setMediaHeight(int mediaHeight) {
        this.mediaHeight = mediaHeight;
    }

    void setLocationLongitude(Double locationLongitude) {
        this.locationLongitude = locationLongitude;
    }

    void setLocationLatitude(Double locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    void setLocationDescription(String locationDescription) {
        this.locationDescription = locationDescription;
    }

    public boolean isGiphy() {
        // Only the host is tested, for example media.giphy.com passes; without a remote URL the
        // result is false.
        return remoteMediaUrl == null ? false : remoteMediaUrl.getHost().endsWith(GIPHY_DOMAIN);
    }

    /**
     * Builds a message from the current cursor row; the caller positions and closes the cursor.
     */
    public static Message fromCursor(Cursor cursor) {
        Message message = new Message();
        populate(message, cursor);
        
        if (isThreadDataContainedInCursor(cursor)) {
            Tread thread = new Tread();

            // Populate the thread Id if it wasn't already populated by threadId = messages_thread_id
            if (message.getThreadId() != UNPOPULATED_VALUE) {
                thread.setId(message.getThreadId());
            }

            Tread.populate(thread, cursor);
            message.setThread(thread);

            // Contact data is attached only inside the thread branch, so a cursor with contact
            // columns but no thread columns yields no contact.
            if (isContactDataContainedInCursor(cursor)) {
                Contact contact = new Contact();
                Contact.populate(cursor, contact);
                thread.setContact(contact);
            }
        }
        
        return message;
    }

    /**
     * Copies each messages_ column only when it is present and non-null, so a partial projection
     * leaves the other fields at their defaults, and absent columns never clear values a passed-in
     * message already holds.
     */
    static void populate(Message message, Cursor cursor) {
        if (isColumnValueInCursorAndNotNull(cursor, "messages_id")) {
            message.setId(cursor.getLong(cursor.getColumnIndex("messages_id")));
        }

        if (isColumnValueInCursorAndNotNull(cursor, "messages_uuid")) {
            message.setUUID(cursor.getString(cursor.getColumnIndex("messages_uuid")));
        }

        if (isColumnValueInCursorAndNotNull(cursor, "messages_author")) {
            message.setAuthor(cursor.getString(cursor.getColumnIndex("messages_author")));
        }

        if (isColumnValueInCursorAndNotNull(cursor, "messages_content")) {
            message.setContent(cursor.getString(cursor.getColumnIndex("messages_content")));
        }

        if (isColumnValueInCursorAndNotNull(cursor, "messages_thread_id")) {
            message.setThreadId(cursor.getLong(cursor.getColumnIndex("messages_thread_id")));
        }

        if (isColumnValueInCursorAndNotNull(cursor, "messages_status")) {
            message.setStatus(cursor.getInt(cursor.getColumnIndex("messages_status")));
        }

        if (isColumnValueInCursorAndNotNull(cursor, "messages_attachment_status")) {
            message.setAttachmentStatus(cursor.getInt(cursor.getColumnIndex("messages_attachment_status")));
        }

        if (isColumnValueInCursorAndNotNull(cursor, "messages_timestamp")) {
            message.setTimestamp(cursor.getLong(cursor.getColumnIndex("messages_timestamp")));
        }

        if (isColumnValueInCursorAndNotNull(cursor, "messages_media_location")) {
            message.setMediaLocation(cursor.getString(cursor.getColumnIndex("messages_media_location")));
        }

        if (isColumnValueInCursorAndNotNull(cursor, "messages_media_mime_type")) {
            message.setMediaMimeType(cursor.getString(cursor.getColumnIndex("messages_media_mime_type")));
        }

        // A malformed URL is logged and leaves the field null instead of failing the whole row;
        // the thumbnail column below is handled the same way.
        if (isColumnValueInCursorAndNotNull(cursor, "messages_remote_media_url")) {
            String urlString = cursor.getString(cursor.getColumnIndex("messages_remote_media_url"));
            try {
                URL url = new URL(urlString);
                message.setRemoteMediaUrl(url);
            } catch (MalformedURLException ex) {
                Log.e(Message.class.getSimpleName(), "Error deserializing messages_remote_media_url", ex);
            }
        }

        if (isColumnValueInCursorAndNotNull(cursor, "messages_media_thumbnail_url")) {
            String thumbString = cursor.getString(cursor.getColumnIndex("messages_media_thumbnail_url"));
            try {
                URL url = new URL(thumbString);
                message.setMediaThumbnailUrl(url);
            } catch (MalformedURLException ex) {
                Log.e(Message.class.getSimpleName(), "Error deserializing messages_media_thumbnail_url", ex);
            }
        }

        if (isColumnValueInCursorAndNotNull(cursor, "messages_media_width")) {
            message.setMediaWidth(cursor.getInt(cursor.getColumnIndex("messages_media_width")));
        }

        if (isColumnValueInCursorAndNotNull(cursor, "messages_media_height")) {
            message.setMediaHeight(cursor.getInt(cursor.getColumnIndex("messages_media_height")));
        }

        // URI.create throws IllegalArgumentException on bad syntax, and nothing here catches it,
        // so that exception reaches the caller.
        if (isColumnValueInCursorAndNotNull(cursor, "messages_local_media_uri")) {
            message.setLocalMediaUri(URI.create(cursor.getString(cursor.getColumnIndex("messages_local_media_uri"))));
        }

        if (isColumnValueInCursorAndNotNull(cursor, "messages_location_latitude")) {
            message.setLocationLatitude(cursor.getDouble(cursor.getColumnIndex("messages_location_latitude")));
        }

        if (isColumnValueInCursorAndNotNull(cursor, "messages_location_longitude")) {
            message.setLocationLongitude(cursor.getDouble(cursor.getColumnIndex("messages_location_longitude")));
        }

        if (isColumnValueInCursorAndNotNull(cursor, "messages_location_description")) {
            message.setLocationDescription(cursor.getString(cursor.getColumnIndex("messages_location_description")));
        }

        if (isColumnValueInCursorAndNotNull(cursor, "messages_location_type")) {
            message.setLocationType(cursor.getInt(cursor.getColumnIndex("messages_location_type")));
        }

        // No setter exists for this flag, so the field is assigned directly.
        if (isColumnValueInCursorAndNotNull(cursor, "messages_is_deleted")) {
            message.deleted = cursor.getInt(cursor.getColumnIndex("messages_is_deleted"));
        }
    }

    /**
     * Writes an outgoing message and, in the same batch, points the thread's contact at it as its
     * latest message. On success the new row id is copied back and the in-memory status becomes
     * sending, while the stored status is whatever the message carried. A RemoteException is
     * dropped and a batch failure only logged, and in both cases the id stays unset.
     */
    public static void saveMessage(ContentResolver contentResolver, Tread tread, Message message) {
        // This should only ever be called when sending a message, and as such the timestamp
        // should be populated
        if (!isMessageValidForSave(message)) {
            throw new AssertionError("Message does not have the required fields");
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Operation 0 of the batch; unlike insert it writes the media location and omits
        // attachment status.
        ops.add(
                ContentProviderOperation.newInsert(Messages.CONTENT_URI)
                        .withValue("messages_uuid", message.getUUID())
                        .withValue("messages_thread_id", message.getThreadId())
                        .withValue("messages_author", message.getAuthor())
                        .withValue("messages_content", message.getContent())
                        .withValue("messages_status", message.getStatus())
                        .withValue("messages_timestamp", message.getTimestamp())
                        .withValue("messages_media_location", message.getMediaLocation())
                        .withValue("messages_media_height", message.getMediaHeight())
                        .withValue("messages_media_width", message.getMediaWidth())
                        .withValue("messages_media_mime_type", message.getMediaMimeType())
                        .withValue("messages_remote_media_url", message.getRemoteMediaUrl() == null ? null : message.getRemoteMediaUrl().toString())
                        .withValue("messages_media_thumbnail_url", message.getMediaThumbnailUrl() == null ? null : message.getMediaThumbnailUrl().toString())
                        .withValue("messages_local_media_uri", message.getLocalMediaUri() == null ? null : message.getLocalMediaUri().toString())
                        .withValue("messages_location_latitude", message.getLocationLatitude())
                        .withValue("messages_location_longitude", message.getLocationLongitude())
                        .withValue("messages_location_description", message.getLocationDescription())
                        .withValue("messages_location_type", message.getLocationType())
                        .build()
        );

        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, tread.getContactId());
        // The back reference takes the id from the URI of result 0, so this contact update depends
        // on the insert staying first in the list.
        ops.add(
                ContentProviderOperation.newUpdate(contactUri)
                        .withValueBackReference("contacts_latest_message_id", 0)
                        .build()
        );

        try {
            ContentProviderResult[] results = contentResolver.applyBatch("co.zenvafen.android.provider", ops);
            // parseId reads the trailing number of the inserted row's URI.
            message.setId(ContentUris.parseId(results[0].uri));
            // Set the status of the message to sending at this point
            message.setStatus(Message.STATUS_SENDING);
        } catch (RemoteException ignored) {
        } catch (OperationApplicationException e) {
            Log.e(Message.class.getSimpleName(), "Error saving message with uuid " + message.getUUID(), e);
        }
    }

    /**
     * Shared precondition for saveMessage, insert and update: author and UUID non-null, thread id
     * and timestamp populated. Content and media may all be absent.
     */
    private static boolean isMessageValidForSave(Message message) {
        return message.getAuthor() != null &&
               message.getThreadId() != UNPOPULATED_VALUE &&
               message.getUUID() != null &&
               message.getTimestamp() != UNPOPULATED_VALUE;
    }

    /**
     * Stores an incoming message, creating contacts and reusing the thread as needed, and returns
     * the new or updated message URI. recipientPhoneNumbers must hold at least one number, since
     * its first element is read for one-to-one chats and for single-contact naming.
     */
    public static Uri saveReceivedMessage(ContentResolver cr, Message message,
                                    Collection<String> recipientPhoneNumbers, String firstName,
                                    String lastName, boolean suppressNotifications, String localNumber) {
        // Any other status is rejected with an AssertionError before anything is read or written.
        if (message.getStatus() != Message.STATUS_RECEIVED && message.getStatus() != Message.STATUS_NEEDS_UPGRADE) {

            throw new AssertionError("Must set the status to STATUS_RECEIVED or STATUS_NEEDS_UPGRADE");
        }

        // Check if a message with that UUID already exists
        Message existingMessage = Message.fetch(cr, message.getUUID());
        // Stays null when the UUID is already stored in any state other than needs-upgrade or
        // upgrading, so a repeated delivery writes nothing.
        Uri messageUri = null;

        // A row stored earlier as needs-upgrade or upgrading is overwritten by this copy; any
        // other existing row is left alone.
        if (existingMessage == null || existingMessage.needsUpgrade() || existingMessage.isUpgrading()) {
            // Check if there is a contact that exists for the specified message
            Contact contact = Contact.fetchByRecipients(cr, recipientPhoneNumbers);

            // A new contact should be created if one doesn't exist.
            if (contact == null) {

                String contactDisplayName;

                // Group chat: every number gets a contact of its own, and the group contact's name
                // is built from theirs; entry order follows the map returned by
                // fetchContactsForPhoneNumbers.
                if (recipientPhoneNumbers.size() > 1) {
                    // If there is more than one number in the list,
                    // look to see if there is a contact for each one of the phone numbers.
                    // If not, create one
                    Map<String, Contact> contacts = createMissingContacts(cr,
                            Contact.fetchContactsForPhoneNumbers(cr, recipientPhoneNumbers), suppressNotifications);

                    // Check if the user is now saved now and update the recipient contact with
                    // the proper name
                    Contact recipientContact = Contact.fetchByRecipients(cr, Collections.singleton(message.getAuthor()));
                    // The author's own contact may just have been created with a number-only
                    // display name; this replaces it with the supplied names when that contact
                    // lacks a first or last name.
                    updateContactName(cr, firstName, lastName, recipientContact);

                    // The display name is the first names of all of the recipients joined by ' & '
                    List<String> contactFirstNames = new ArrayList<String>();
                    Iterator<Map.Entry<String, Contact>> iterator = contacts.entrySet().iterator();

                    while (iterator.hasNext()) {
                        Contact c = iterator.next().getValue();
                        // Falls back to the display name, such as the formatted number of a
                        // contact made by createMissingContacts; first names Ann and Bob join to
                        // "Ann & Bob".
                        String firstNameForDisplay = c.getFirstName() == null
                                ? c.getDisplayName()
                                : c.getFirstName();
                        contactFirstNames.add(firstNameForDisplay);
                    }

                    contactDisplayName = TextUtils.join(" & ", contactFirstNames);
                } else {
                    // One-to-one chat: the sole number plus the supplied names give the display
                    // name.
                    contactDisplayName = createSingleContactDisplayName(recipientPhoneNumbers.iterator().next(),
                            firstName, lastName);
                }

                // Create the new contact
                contact = new ContactBuilder()
                        .withDisplayName(contactDisplayName)
                        .withFirstName(firstName)
                        .withLastName(lastName)
                        .build();
                // The contact returned by the insert replaces the built one and is what the thread
                // lookup and message insert below use.
                contact = Contact.insertWithPhoneNumbers(cr, contact, null, null, recipientPhoneNumbers, suppressNotifications);

                App.sendAnalyticsXMPPEvent("Received message from unknown number", null);
            } else {
                // If the contact exists and its first or last name is empty, update the contact with
                // the first and last names
                if (!message.author.equals(localNumber)) {
                    // In a group only the author's own contact is renamed; the group contact keeps
                    // its joined name.
                    if (contact.isGroup()) {
                        Contact recipientContact = Contact.fetchByRecipients(cr, Collections.singleton(message.getAuthor()));
                        updateContactName(cr, firstName, lastName, recipientContact);
                    } else {
                        updateContactName(cr, firstName, lastName, contact);
                    }
                }
            }

            Tread tread;
            // Group threads are found by contact id, one-to-one threads by the single phone
            // number; the result's id is read at once, so the lookup must find a thread.
            if (contact.isGroup()) {
                tread = Tread.fetchByContactId(cr, contact.getId(), false);
            } else {
                tread = Tread.fetchByPhoneNumber(cr, recipientPhoneNumbers.iterator().next());
            }
            message.setThreadId(tread.getId());

            // A new UUID is inserted with latest-message and unread-count bookkeeping; an upgrade
            // only rewrites the changed columns of the existing row, and its URI is built from the
            // UUID rather than a row id.
            if (existingMessage == null) {
                // The message doesn't exist at all. Save it
                messageUri = message.insert(cr, tread, contact, suppressNotifications);
            } else {
                /*
                A message with the same uuid exists and needs upgrading (or is upgrading).
                Given that, update the message with the new information
                 */
                existingMessage.update(cr, message);
                messageUri = Messages.CONTENT_URI.buildUpon()
                        .appendPath(existingMessage.getUUID())
                        .build();
            }
        }

        return messageUri;
    }

    /**
     * Update the contact name if there was a possible change in the name
     * @param firstName first name of the contact
     * @param lastName last name of the contact
     * @param contact contact to update the name of
     */
    private static void updateContactName(ContentResolver cr, String firstName, String lastName, Contact contact) {
        // No-op for a null contact or one with both names set. Otherwise it writes the given
        // names, which may be null, and the derived display name, e.g. firstName Ann with lastName
        // null gives display name Ann, then mirrors all three onto the in-memory contact.
        if (contact != null) {
            if (TextUtils.isEmpty(contact.getFirstName())
                    || TextUtils.isEmpty(contact.getLastName())) {
                // The contact's own number only matters when both names are null, where it becomes
                // the formatted display name.
                String displayName = createSingleContactDisplayName(contact.getPhoneNumber().getPhoneNumber(),
                        firstName, lastName);
                ContentValues contentValues = new ContentValues();
                contentValues.put("contacts_first_name", firstName);
                contentValues.put("contacts_last_name", lastName);
                contentValues.put("contacts_display_name", displayName);

                Uri recipientContactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contact.getId());
                cr.update(recipientContactUri, contentValues, null, null);

                contact.setFirstName(firstName);
                contact.setLastName(lastName);
                contact.setDisplayName(displayName);
            }
        }
    }

    /**
     * Deletes the row by UUID and, whenever any row went away, asks the contact to recompute its
     * latest message. Returns true only when at least one row was deleted; zero deletions leave
     * the contact untouched.
     */
    public boolean delete(ContentResolver cr, Contact contact) {
        boolean deleted = false;

        Uri uri = Messages.CONTENT_URI.buildUpon()
                .appendPath(getUUID())
                .build();

        int numMessagesDeleted = cr.delete(uri, null, null);

        // The latest-message pointer is recomputed on every deletion: the contact handed in was
        // read when its conversation opened, before the deleted row could become its latest.
        if (numMessagesDeleted != 0 ) {
            // Deleting the contact's latest message will update the "latest message"
            // contact "column"
            contact.updateLatestMessage(cr);
            if (numMessagesDeleted > 0) {
                deleted = true;
            }
        }

        return deleted;
    }

    /**
     * After confirmation from the server, update the message status and timestamp in the local DB
     * and clear its deleted flag.
     * @return the message uri
     */
    public static Uri updateMessageStatusOnAck(ContentResolver cr, String messageUUID, int status, Date timestamp) {
        Uri messageUri = Uri.withAppendedPath(Messages.CONTENT_URI, messageUUID);

        ContentValues cv = new ContentValues();
        cv.put("messages_status", status);
        cv.put("messages_is_deleted", 0);
        // timestamp must be non-null; the server's time replaces the stored one, which can change
        // which message counts as latest.
        cv.put("messages_timestamp", timestamp.getTime());
        int messagesUpdated = cr.update(messageUri, cv, null, null);

        // The re-fetch joins threads and contacts because fromCursor fills the thread and its
        // contact only when those columns are in the cursor; with zero rows updated nothing is
        // re-read.
        if (messagesUpdated > 0) {
            Message updatedMessage = Message.fetch(cr, messageUUID, true, true);
            updatedMessage.getThread().getContact().updateLatestMessage(cr);
        }

        return messageUri;
    }

    /**
     * For all of the phone numbers that do not have a contact, create one
     */
    private static Map<String, Contact> createMissingContacts(ContentResolver cr, Map<String, Contact> contacts,
                                                              boolean suppressNotifications) {
        // Fills every null value of the map in place with a newly inserted contact whose display
        // name is the formatted number, and returns the same map; entries that already have a
        // contact are kept.
        Iterator<Map.Entry<String, Contact>> iterator = contacts.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Contact> entry = iterator.next();
            if (entry.getValue() == null) {
                // The region is derived from the number itself before formatting it for display.
                String regionCode = Format.getRegionCodeFromNumber(entry.getKey());
                String phoneDisplayName = Format.numberForDisplay(entry.getKey(), regionCode);
                Contact c = new ContactBuilder()
                        .withDisplayName(phoneDisplayName)
                        .build();
                c = Contact.insertWithPhoneNumbers(cr, c, null, null, Collections.singleton(entry.getKey()), suppressNotifications);
                entry.setValue(c);
            }
        }

        return contacts;
    }

    /**
     * Picks a display name from the non-null names: both give "Ann Lee", only one gives that one,
     * and neither gives the phone number formatted for its own region. Empty strings count as
     * present.
     */
    private static String createSingleContactDisplayName(String phoneNumber, String firstName, String lastName) {
        if (firstName == null && lastName == null) {
            String regionCode = Format.getRegionCodeFromNumber(phoneNumber);
            return Format.numberForDisplay(phoneNumber, regionCode);
        } else if (firstName != null && lastName == null) {
            return firstName;
        } else if (firstName == null && lastName != null) {
            return lastName;
        } else {
            return firstName + " " + lastName;
        }
    }

    /**
     * Insert the message into the DB. Will also update {@link co.zenvafen.messenger.provider.Contacts#CONTENT_URI}
     * to indicate this message as the most recent message received for that contact
     *
     * @return the uri of the inserted message, null if the insert failed
     */
    private Uri insert(ContentResolver contentResolver, Tread thread, Contact contact,
                             boolean suppressNotifications) {
        // Fails with AssertionError when author, thread id, UUID or timestamp is missing, before
        // any URI or operation is built.
        if (!isMessageValidForSave(this)) {
            throw new AssertionError("Message does not have the required fields");
        }

        // Every URI in this batch carries the same suppress_notify_change flag for the provider to
        // read.
        Uri messagesUri = Messages.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notify_change", String.valueOf(suppressNotifications))
                .build();
        Uri contactsUri = Contacts.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notify_change", String.valueOf(suppressNotifications))
                .build();

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Operation 0: the message row; unlike saveMessage it writes attachment status and leaves
        // the media location out.
        ops.add(
                ContentProviderOperation.newInsert(messagesUri)
                        .withValue("messages_uuid", getUUID())
                        .withValue("messages_thread_id", getThreadId())
                        .withValue("messages_author", getAuthor())
                        .withValue("messages_content", getContent())
                        .withValue("messages_status", getStatus())
                        .withValue("messages_attachment_status", getAttachmentStatus())
                        .withValue("messages_timestamp", getTimestamp())
                        .withValue("messages_remote_media_url", getRemoteMediaUrl() == null ? null : getRemoteMediaUrl().toString())
                        .withValue("messages_media_thumbnail_url", getMediaThumbnailUrl() == null ? null : getMediaThumbnailUrl().toString())
                        .withValue("messages_media_mime_type", getMediaMimeType())
                        .withValue("messages_media_height", getMediaHeight())
                        .withValue("messages_media_width", getMediaWidth())
                        .withValue("messages_local_media_uri", getLocalMediaUri() == null ? null : getLocalMediaUri().toString())
                        .withValue("messages_location_latitude", getLocationLatitude())
                        .withValue("messages_location_longitude", getLocationLongitude())
                        .withValue("messages_location_description", getLocationDescription())
                        .withValue("messages_location_type", getLocationType())
                        .build()
        );

        // Update the latest message only if this message is actually more recent than the latest message.
        if (contact.getLatestMessage() == null || contact.getLatestMessage().getTimestamp() < getTimestamp()) {
            // The back reference to operation 0 supplies the new row id. If the contact's latest
            // message is at 1000 and this one at 900, no contact update is added and the unread
            // update, when present, becomes operation 1.
            Uri contactUri = ContentUris.withAppendedId(contactsUri, contact.getId());
            ops.add(
                    ContentProviderOperation.newUpdate(contactUri)
                            .withValueBackReference("contacts_latest_message_id", 0)
                            .build()
            );
        }
        Uri threadCountUpdateUri = Threads.CONTENT_URI.buildUpon()
                .appendPath(String.valueOf(thread.getId()))
                .appendQueryParameter("suppress_notify_change", String.valueOf(suppressNotifications))
                .build();

        // Compares the author with the signed-in account name, so messages the account wrote leave
        // the unread count alone. The new count is the passed Tread's unread count plus one, e.g.
        // 3 becomes 4, taken from that object rather than from the row.
        if (!App.getAccount().name.equals(getAuthor())) {
            // If the message is from another user, increment the unread count.
            ops.add(
                    ContentProviderOperation.newUpdate(threadCountUpdateUri)
                            .withValue("threads_unread_count", thread.getUnreadCount() + 1)
                            .build()
            );
        }

        try {
            // Results follow operation order, so results[0] is the message insert whichever
            // optional operations were added.
            ContentProviderResult[] results = contentResolver.applyBatch("co.zenvafen.android.provider", ops);
            Uri messageUri = results[0].uri;
            setId(ContentUris.parseId(messageUri));
            setThreadId(threadId);
            return results[0].uri;
        } catch (RemoteException ignored) {
        } catch (OperationApplicationException e) {
            Log.e(this, "Error saving message with uuid " + getUUID(), e);
        }

        // Reached on a RemoteException, which is dropped, or on a batch failure, which is logged;
        // the id stays unset.
        return null;
    }

    /**
     * Merges changed fields from another copy of the same message into this object and its row,
     * addressed by this object's UUID. Each field is compared null-safely and only differing ones
     * go into the ContentValues. Thread id and deleted flag are never copied. An invalid update
     * source throws IllegalArgumentException, and a provider reporting no row updated throws
     * AssertionError.
     */
    public void update(ContentResolver contentResolver, Message messageWithUpdates) {
        if (!isMessageValidForSave(messageWithUpdates)) {
            throw new IllegalArgumentException("Message does not have the required fields for update");
        }

        ContentValues cv = new ContentValues();

        if (!equals(getLocalMediaUri(), messageWithUpdates.getLocalMediaUri())) {
            setLocalMediaUri(messageWithUpdates.getLocalMediaUri());
            cv.put("messages_local_media_uri", messageWithUpdates.getLocalMediaUri() == null ? null : messageWithUpdates.getLocalMediaUri().toString());
        }

        if (!TextUtils.equals(this.mediaLocation, messageWithUpdates.getMediaLocation())) {
            setMediaLocation(messageWithUpdates.getMediaLocation());
            cv.put("messages_media_location", messageWithUpdates.getMediaLocation());
        }

        if (!equals(getRemoteMediaUrl(), messageWithUpdates.getRemoteMediaUrl())) {
            setRemoteMediaUrl(messageWithUpdates.getRemoteMediaUrl());
            cv.put("messages_remote_media_url", messageWithUpdates.getRemoteMediaUrl() == null ? null : messageWithUpdates.getRemoteMediaUrl().toString());
        }

        if (!equals(getMediaThumbnailUrl(), messageWithUpdates.getMediaThumbnailUrl())) {
            setMediaThumbnailUrl(messageWithUpdates.getMediaThumbnailUrl());
            cv.put("messages_media_thumbnail_url", messageWithUpdates.getMediaThumbnailUrl() == null ? null : messageWithUpdates.getMediaThumbnailUrl().toString());
        }

        if (getTimestamp() != messageWithUpdates.getTimestamp()) {
            setTimestamp(messageWithUpdates.getTimestamp());
            cv.put("messages_timestamp", messageWithUpdates.getTimestamp());
        }

        if (!TextUtils.equals(getAuthor(), messageWithUpdates.getAuthor())) {
            setAuthor(messageWithUpdates.getAuthor());
            cv.put("messages_author", messageWithUpdates.getAuthor());
        }

        if (!TextUtils.equals(getContent(), messageWithUpdates.getContent())) {
            setContent(messageWithUpdates.getContent());
            cv.put("messages_content", messageWithUpdates.getContent());
        }

        if (getMediaHeight() != messageWithUpdates.getMediaHeight()) {
            setMediaHeight(messageWithUpdates.getMediaHeight());
            cv.put("messages_media_height", messageWithUpdates.getMediaHeight());
        }

        if (getMediaWidth() != messageWithUpdates.getMediaWidth()) {
            setMediaWidth(messageWithUpdates.getMediaWidth());
            cv.put("messages_media_width", messageWithUpdates.getMediaWidth());
        }

        if (getStatus() != messageWithUpdates.getStatus()) {
            setStatus(messageWithUpdates.getStatus());
            cv.put("messages_status", messageWithUpdates.getStatus());
        }

        if (!TextUtils.equals(getMediaMimeType(), messageWithUpdates.getMediaMimeType())) {
            setMediaMimeType(messageWithUpdates.getMediaMimeType());
            cv.put("messages_media_mime_type", messageWithUpdates.getMediaMimeType());
        }

        if (!equals(getLocationLatitude(), messageWithUpdates.getLocationLatitude())) {
            setLocationLatitude(messageWithUpdates.getLocationLatitude());
            cv.put("messages_location_latitude", messageWithUpdates.getLocationLatitude());
        }

        if (!equals(getLocationLongitude(), messageWithUpdates.getLocationLongitude())) {
            setLocationLongitude(messageWithUpdates.getLocationLongitude());
            cv.put("messages_location_longitude", messageWithUpdates.getLocationLongitude());
        }

        if (!TextUtils.equals(getLocationDescription(), messageWithUpdates.getLocationDescription())) {
            setLocationDescription(messageWithUpdates.getLocationDescription());
            cv.put("messages_location_description", messageWithUpdates.getLocationDescription());
        }

        if (getLocationType() != messageWithUpdates.getLocationType()) {
            setLocationType(messageWithUpdates.getLocationType());
            cv.put("messages_location_type", messageWithUpdates.getLocationType());
        }

        if (!equals(getAttachmentStatus(), messageWithUpdates.attachmentStatus)) {
            setAttachmentStatus(messageWithUpdates.getAttachmentStatus());
            cv.put("messages_attachment_status", messageWithUpdates.getAttachmentStatus());
        }

        Uri messageUri = Uri.withAppendedPath(Messages.CONTENT_URI, uuid);
        int updateResult = contentResolver.update(messageUri, cv, null, null);

        // This object's fields have already been overwritten by the time this check runs.
        if (updateResult < 1) {
            throw new AssertionError("Tried to update message that does not exist in the DB");
        }
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a value are not, otherwise Object.equals
     * decides.
     */
    private static boolean equals(Object object1, Object object2) {
        return object1 == null ? object2 == null : object1.equals(object2);
    }

    /**
     * Status-only variant; attachment status is left unchanged.
     */
    public static Uri updateMessageStatus(ContentResolver cr, String messageUUID, Integer status) {
        return updateMessageStatus(cr, messageUUID, status, null);
    }

    /**
     * Writes only the arguments that are non-null, so passing null for one keeps its stored value.
     * The URI is built from the UUID and returned whether or not any row matched.
     */
    public static Uri updateMessageStatus(ContentResolver cr, String messageUUID, Integer status, Integer attachmentStatus) {
        if (TextUtils.isEmpty(messageUUID)) {
            throw new AssertionError("UUID must be populated to update status");
        }

        Uri messageUri = Uri.withAppendedPath(Messages.CONTENT_URI, messageUUID);
        ContentValues cv = new ContentValues();
        if (status != null) {
            cv.put("messages_status", status);
        }

        if (attachmentStatus != null) {
            cv.put("messages_attachment_status", attachmentStatus);
        }

        cr.update(messageUri, cv, null, null);

        return messageUri;
    }

    /**
     * Fetches without joins, so the result's thread is null.
     */
    public static Message fetch(ContentResolver cr, String uuid) {
        return Message.fetch(cr, uuid, false, false);
    }

    /**
     * Returns the first row for the UUID, or null when none exists. The join flags travel as query
     * parameters for the provider, and fromCursor attaches thread and contact only if their
     * columns come back. An empty or null UUID is an AssertionError.
     */
    public static Message fetch(ContentResolver cr, String uuid,
                                boolean joinThread, boolean joinContact) {
        Cursor cursor = null;
        Message message = null;
        // Ensure the cursor is closed even if an exception is thrown; exceptions are not caught here
        try {
            if (TextUtils.isEmpty(uuid)) {
                throw new AssertionError("uuid cannot be null");
            }

            Uri messageFetchUri = Messages.CONTENT_URI.buildUpon()
                    .appendPath(uuid)
                    .appendQueryParameter("join_threads", String.valueOf(joinThread))
                    .appendQueryParameter("join_contacts", String.valueOf(joinContact))
                    .build();
            cursor = cr.query(messageFetchUri, null, null, null, null);

            if (cursor.moveToFirst()) {
                message = Message.fromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return message;
    }

    /**
     * Records a finished download: stores the path and sets attachment status to success in the
     * row, then updates this object's path; this object's attachment status field is not changed.
     */
    public void updateMediaLocation(ContentResolver cr, String mediaLocation) {
        if (TextUtils.isEmpty(uuid)) {
            throw new AssertionError("Message uuid must be populated to use this method");
        }

        Uri messageUri = Uri.withAppendedPath(Messages.CONTENT_URI, uuid);
        ContentValues cv = new ContentValues();
        cv.put("messages_media_location", mediaLocation);
        cv.put("messages_attachment_status", Message.ATTACHMENT_STATUS_SUCCESS);
        cr.update(messageUri, cv, null, null);

        this.mediaLocation = mediaLocation;
    }

    /**
     * Newest received or sent message in a thread, ignoring sending, failed and other states, or
     * null if none. The sort string adds a limit so at most one row, the latest by timestamp, is
     * asked for.
     */
    public static Message fetchLatestSuccessfulMessageForThread(ContentResolver cr, long threadId) {
        Message message = null;
        String[] projection = Messages.TABLE_PROJECTION.toArray(new String[Messages.TABLE_PROJECTION.size()]);
        String[] whereClauseArgs = {
            String.valueOf(threadId),
            String.valueOf(Message.STATUS_RECEIVED),
            String.valueOf(Message.STATUS_SENT)
        };
        Cursor cursor = cr.query(Messages.CONTENT_URI,
                projection, SELECTION_BY_THREAD_ID_AND_STATUSES, whereClauseArgs,
                "messages_timestamp desc limit 1");

        if (cursor.moveToFirst()) {
            message = Message.fromCursor(cursor);
        }
        cursor.close();

        return message;
    }

    /**
     * Same query shape for one given status, e.g. the newest failed message of a thread.
     */
    public static Message fetchLatestMessageWithStatus(ContentResolver cr,
                                                long threadId, int status) {
        Message message = null;
        String[] projection = Messages.TABLE_PROJECTION.toArray(new String[Messages.TABLE_PROJECTION.size()]);
        String[] whereClauseArgs = {
            String.valueOf(threadId),
            String.valueOf(status)
        };
        Cursor cursor = cr.query(Messages.CONTENT_URI,
                projection, SELECTION_BY_THREAD_ID_AND_SINGLE_STATUS, whereClauseArgs,
                "messages_timestamp desc limit 1");

        if (cursor.moveToFirst()) {
            message = Message.fromCursor(cursor);
        }
        cursor.close();

        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly, since a Parcel stores no names;
     * a new field goes at the same position in both. Nullable objects use writeValue so null
     * survives, while primitives use fixed-width writes. The thread and media location are not
     * written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getId());
        dest.writeString(uuid);
        dest.writeString(author);
        dest.writeString(content);
        dest.writeInt(status);
        dest.writeLong(threadId);
        dest.writeInt(deleted);
        dest.writeLong(timestamp);
        dest.writeInt(attachmentStatus);

        // writeValue tags each value with its type, so URL and URI go as Serializable objects and
        // Double as a boxed value.
        dest.writeValue(mediaMimeType);
        dest.writeInt(mediaHeight);
        dest.writeInt(mediaWidth);
        dest.writeValue(remoteMediaUrl);
        dest.writeValue(localMediaUri);
        dest.writeValue(mediaThumbnailUrl);
        dest.writeValue(locationDescription);
        dest.writeValue(locationLatitude);
        dest.writeValue(locationLongitude);
        dest.writeInt(locationType);
    }

    /**
     * Required by Parcelable; createFromParcel delegates to the private constructor and newArray
     * returns an empty array of the given size.
     */
    public static final Creator<Message> CREATOR
            = new Creator<Message>() {
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * Reads in writeToParcel order; readParcelValue receives the expected class for each field
     * written with writeValue. Media location and thread stay null.
     */
    private Message(Parcel in) {
        setId(in.readLong());
        uuid = in.readString();
        author = in.readString();
        content = in.readString();
        status = in.readInt();
        threadId = in.readLong();
        deleted = in.readInt();
        timestamp = in.readLong();
        attachmentStatus = in.readInt();

        mediaMimeType = readParcelValue(in, String.class);
        mediaHeight = in.readInt();
        mediaWidth = in.readInt();
        remoteMediaUrl = readParcelValue(in, URL.class);
        localMediaUri = readParcelValue(in, URI.class);
        mediaThumbnailUrl = readParcelValue(in, URL.class);
        locationDescription = readParcelValue(in, String.class);
        locationLatitude = readParcelValue(in, Double.class);
        locationLongitude = readParcelValue(in, Double.class);
        locationType = in.readInt();
    }

    /**
     * Converts the remote URL to an Android Uri through java.net.URI; a URL that is not valid URI
     * syntax, e.g. one containing a space, is logged, and null is returned then as well as when
     * there is no remote URL.
     */
    public Uri getVideoStreamUri() {
        Uri uri = null;
        if (remoteMediaUrl != null) {
            try {
                uri = Uri.parse(remoteMediaUrl.toURI().toString());
            } catch (URISyntaxException e) {
                Log.e(this, e);
            }
        }

        return uri;
    }

    /**
     * Checks to see if this message is ready to be downloaded/re-downloaded. This is the case if the
     * local media location is not valid and the remote url is set, but the attachment status isn't set to
     * {@link co.zenvafen.messenger.core.Message#ATTACHMENT_STATUS_DOWNLOADING} or
     * {@link co.zenvafen.messenger.core.Message#ATTACHMENT_STATUS_ERROR}. The status
     * should be set to one of those while downloading or if there is an error respectively
     */
    public boolean isImageReadyToDownload() {
        // Example: no local file, remote URL set and status not-downloaded give true; the same
        // with status error gives false.
        return !isMediaLocationValid()
                && getAttachmentStatus() != Message.ATTACHMENT_STATUS_DOWNLOADING
                && getRemoteMediaUrl() != null && getAttachmentStatus() != Message.ATTACHMENT_STATUS_ERROR;
    }

    /**
     * Like the image check but driven by the thumbnail URL, and an error status does not block it,
     * so a failed thumbnail stays eligible.
     */
    public boolean isThumbnailReadyToDownload() {
        return !isMediaLocationValid()
                && getAttachmentStatus() != Message.ATTACHMENT_STATUS_DOWNLOADING
                && getMediaThumbnailUrl() != null;
    }

    /**
     * True for image, video or GIF MIME types in a settled status; location and text messages are
     * not media.
     */
    public boolean isMedia() {
        return !isGathering() && !needsUpgrade() && !isUpgrading() && (isImage() || isVideo() || isGif());
    }

    /**
     * image/gif is left to isGif, so "image/png" is an image but "image/gif" is not.
     */
    public boolean isImage() {
        return !isGathering() && !needsUpgrade() && !isUpgrading()
                && mediaMimeType != null && mediaMimeType.startsWith("image/") && !isGif();
    }

    /**
     * Unlike the other media checks it ignores the gathering status, so a gathering GIF reports
     * true here while isMedia reports false.
     */
    public boolean isGif() {
        return !needsUpgrade() && !isUpgrading()
                && mediaMimeType != null && mediaMimeType.equals("image/gif");
    }

    public boolean isVideo() {
        return !isGathering() && !needsUpgrade() && !isUpgrading()
                && mediaMimeType != null && mediaMimeType.startsWith("video/");
    }

    /**
     * Location messages are marked by this MIME type rather than by the coordinate fields.
     */
    public boolean isLocation() {
        return !isGathering() && !needsUpgrade() && !isUpgrading()
                && mediaMimeType != null && mediaMimeType.equals("application/prs.location");
    }

    /**
     * Any message without a MIME type, including a gathering one, counts as text; location
     * messages do not.
     */
    public boolean isText() {
        return !needsUpgrade() && !isUpgrading()
                && mediaMimeType == null;
    }

    /**
     * Returns true if the message has been received but needs to be upgraded before
     * displaying, i.e. its {@link co.zenvafen.messenger.core.Message#status} is
     * {@link co.zenvafen.messenger.core.Message#STATUS_NEEDS_UPGRADE}
     *
     * @return true if the message needs to be upgraded, false otherwise
     */
    public boolean needsUpgrade() {
        return status == STATUS_NEEDS_UPGRADE;
    }

    public boolean isUpgrading() {
        return status == STATUS_UPGRADING;
    }

    public boolean isGathering() {
        return status == STATUS_GATHERING; }

    public boolean isGatheringFailed() { return status == STATUS_GATHERING_FAILED; }

    public boolean isLocationSelf() { return locationType == LOCATION_TYPE_SELF; }

    /**
     * Placeholders bind in order: thread id, then two statuses;
     * fetchLatestSuccessfulMessageForThread passes received and sent.
     */
    public static final String SELECTION_BY_THREAD_ID_AND_STATUSES =
            "messages_thread_id = ? AND messages_status IN (?, ?) ";

    /**
     * Placeholders bind thread id, then one status, as fetchLatestMessageWithStatus passes them.
     */
    public static final String SELECTION_BY_THREAD_ID_AND_SINGLE_STATUS =
            "messages_thread_id = ? AND messages_status = ? ";
}
