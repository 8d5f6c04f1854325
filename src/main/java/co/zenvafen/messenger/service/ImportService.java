/*
 * Imports the user's contacts from the messaging service's contacts endpoint into the local
 * content provider, and reports progress through local broadcasts. A started command runs the
 * import on a background thread, optionally uploading the device address book first so the server
 * can return a batch for it. The import snapshots existing single-recipient threads by phone
 * number, wipes single-recipient contacts and their dependent rows, then re-inserts contacts from
 * the response and reattaches the saved threads. A shared-preferences flag, count and timestamp
 * record the last completed import for the static query methods.
 */
package co.zenvafen.messenger.service;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.contacts.AddressBookUploader;
import co.zenvafen.messenger.core.Contact;
import co.zenvafen.messenger.core.ContactBuilder;
import co.zenvafen.messenger.core.PhoneNumber;
import co.zenvafen.messenger.core.SearchTerm;
import co.zenvafen.messenger.core.Tread;
import co.zenvafen.messenger.http.ChargeAuthenticatedHttpRequest;
import co.zenvafen.messenger.http.ChargeHttpRequest;
import co.zenvafen.messenger.http.HttpClient;
import co.zenvafen.messenger.http.HttpException;
import co.zenvafen.messenger.http.HttpResponse;
import co.zenvafen.messenger.http.HttpResponseUnsuccessfulException;
import co.zenvafen.messenger.photo.MediaCache;
import co.zenvafen.messenger.photo.PhotoImporter;
import co.zenvafen.messenger.provider.ChargeContentProvider;
import co.zenvafen.messenger.provider.Contacts;
import co.zenvafen.messenger.provider.ContactsPhoneNumbers;
import co.zenvafen.messenger.provider.PhoneNumbers;
import co.zenvafen.messenger.provider.SearchTerms;
import co.zenvafen.messenger.provider.Threads;
import co.zenvafen.messenger.util.Format;
import co.zenvafen.messenger.util.IOUtils;
import co.zenvafen.messenger.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportService extends Service {

    private static final String SP_KEY_CONTACTS_IMPORTED="contactsImported";
    private static final String SP_KEY_CONTACT_IMPORT_COUNT="contactImportCount";
    private static final String SP_KEY_CONTACT_IMPORT_DATE="contactImportDate";

    /**
     * Threads whose contact row was deleted are repointed to this id until an imported or
     * anonymous contact claims them again; any left unclaimed after the import keep it.
     */
    private static final int ORPHANED_THREAD_CONTACT_ID =-99;
    private static final String ORPHAN_THREADS_CLEANUP_WHERE="threads_contact_id NOT IN (select _id from contacts)";
    private static final String ORPHAN_JOIN_TABLE_CLEANUP_WHERE="contacts_phone_numbers_contact_id NOT IN " +
            "(select _id from contacts)";
    private static final String ORPHAN_SEARCH_TERMS_CLEANUP_WHERE="search_terms_contact_id NOT IN " +
            "(select _id from contacts)";


    private static final String SP_CONTAINER="service.ImportService";
    private static final long CHUNK_SIZE = 50;
    private static final int UPLOAD_PERCENT=50;
    public static final String INTENT_ACTION_IMPORT_BEGAN="co.zenvafen.messenger.intent.action.IMPORT_BEGAN";
    public static final String INTENT_ACTION_IMPORT_COMPLETE="co.zenvafen.messenger.intent.action.IMPORT_COMPLETE";
    public static final String INTENT_ACTION_IMPORT_STATUS="co.zenvafen.messenger.intent.extra.IMPORT_STATUS";
    public static final String INTENT_EXTRA_PERCENT_COMPLETE="co.zenvafen.messenger.intent.extra.PERCENT_COMPLETE";
    public static final String INTENT_EXTRA_EXCEPTION="co.zenvafen.messenger.intent.extra.EXCEPTION";
    public static final String INTENT_EXTRA_UPLOAD_ADDRESS_BOOK="co.zenvafen.messenger.intent.extra.UPLOAD_ADDRESS_BOOK";

    /**
     * Read once when the class loads, so App.getContext() must already return a context by the
     * time anything touches this class.
     */
    private static SharedPreferences prefs = App.getContext().getSharedPreferences(SP_CONTAINER,
            Context.MODE_PRIVATE);

    /**
     * Per-instance guard so only one import thread runs while this service instance is alive; the
     * thread resets it in its finally block.
     */
    private AtomicBoolean isCurrentlyImporting = new AtomicBoolean(false);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean shouldUploadAddressBook=false;
        if (intent != null) {
            shouldUploadAddressBook = intent.getBooleanExtra(INTENT_EXTRA_UPLOAD_ADDRESS_BOOK, false);
        }
        // With no upload requested and a completed import recorded, nothing is fetched: listeners
        // get IMPORT_COMPLETE at once and the service stops.
        if (!shouldUploadAddressBook && isImportComplete()) {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(INTENT_ACTION_IMPORT_COMPLETE));
            stopSelf();
        } else if (isCurrentlyImporting.compareAndSet(false, true)){
            final boolean uploadAddressBook = shouldUploadAddressBook;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        long startTime = new Date().getTime();
                        // Clearing the completed flag first means a failed or interrupted run
                        // leaves isImportComplete() false, so the next start command imports
                        // again.
                        setImportBegan();
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(INTENT_ACTION_IMPORT_BEGAN));
                        int offset = 0;
                        UUID batchID = null;
                        // When uploading, the upload reports progress over 0 to 50 percent and the
                        // download import is given 50 to 100.
                        if (uploadAddressBook){
                            batchID = AddressBookUploader.upload(getApplicationContext(),
                                    App.getAccount(), App.getVersionName(), CHUNK_SIZE, 0, UPLOAD_PERCENT);
                            offset = UPLOAD_PERCENT;
                        }
                        int count;
                        try {
                            count = importContacts(batchID, offset, 100);
                        } catch (HttpResponseUnsuccessfulException e){
                            // A 404 from the contacts endpoint is treated as an empty result so
                            // the fallback below can upload the address book and retry.
                            if (e.getStatusCode() == 404){
                                count = 0;
                            } else {
                                throw e;
                            }
                        }
                        // If nothing came back and no upload was done yet, the address book is
                        // uploaded and the import is retried with that batch id. For example, a
                        // first run on a new account gets 0 contacts, uploads, then imports over
                        // 50 to 100 percent.
                        if (!uploadAddressBook && count == 0) {
                            batchID = AddressBookUploader.upload(getApplicationContext(),
                                    App.getAccount(), App.getVersionName(), CHUNK_SIZE, 0, UPLOAD_PERCENT);
                            count = importContacts(batchID, UPLOAD_PERCENT, 100);
                        }
                        App.sendAnalyticsUITiming("Address Book Import Total", null, startTime);
                        long average = 0;
                        if (count > 0) {
                            // Average import time in milliseconds per contact, e.g. 6000 ms for
                            // 120 contacts gives 50; it stays 0 when the count is 0, which avoids
                            // dividing by zero.
                            average = (new Date().getTime() - startTime) / count;
                        }
                        App.sendAnalyticsUIEvent("Address Book Import Average", String.valueOf(average));
                        App.sendAnalyticsUIEvent("Address Book Imported", String.valueOf(count));

                        setImportComplete(count);
                        sendPercentComplete(100);
                        MediaCache.getInstance().clear();
                    } catch (Exception e) {
                        Intent failureIntent=new Intent(INTENT_ACTION_IMPORT_STATUS);
                        failureIntent.putExtra(INTENT_EXTRA_EXCEPTION, e);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(failureIntent);
                        Log.e(this, "Import failed", e);
                    } finally  {
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(INTENT_ACTION_IMPORT_COMPLETE));
                        stopSelf();
                        isCurrentlyImporting.set(false);
                    }
                }
            }).start();
        } else {
            // A second start during a running import only re-announces IMPORT_BEGAN, so a newly
            // attached listener still sees that work is in progress.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(INTENT_ACTION_IMPORT_BEGAN));
            Log.d(this, "Skipping import because another import is already running.");
        }
        // Not sticky: if the process is killed mid-import, the system does not restart the
        // service, and the cleared flag makes the next explicit start redo the import.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static boolean isImportComplete(){
        return prefs.getBoolean(SP_KEY_CONTACTS_IMPORTED, false);
    }

    private void setImportComplete(int contactCount){
        SharedPreferences.Editor editor=prefs.edit();
        editor.putBoolean(SP_KEY_CONTACTS_IMPORTED, true);
        editor.putInt(SP_KEY_CONTACT_IMPORT_COUNT, contactCount);
        editor.putLong(SP_KEY_CONTACT_IMPORT_DATE, new Date().getTime());
        editor.commit();
    }

    /**
     * Returns null until a first import has completed, because only setImportComplete writes the
     * date key.
     */
    public static Date getContactsImportedDate(){
        return prefs.contains(SP_KEY_CONTACT_IMPORT_DATE) ?
                new Date(prefs.getLong(SP_KEY_CONTACT_IMPORT_DATE, 0)) :
                null;
    }

    /**
     * Clears the flag, count and date together, so the next start command performs a full import.
     */
    public static void clearImportedData(){
        prefs.edit().clear().commit();
    }

    public static int getContactsImportedCount(){
        return prefs.getInt(SP_KEY_CONTACT_IMPORT_COUNT, 0);
    }

    private void setImportBegan(){
        SharedPreferences.Editor editor=prefs.edit();
        editor.putBoolean(SP_KEY_CONTACTS_IMPORTED, false);
        editor.commit();
    }

    /**
     * percentMin and percentMax bound the progress broadcasts this call sends. It returns the
     * total row count of the contacts table after the import, not the number of contacts in the
     * response.
     */
    private int importContacts(@Nullable UUID batchID, int percentMin, int percentMax)
        throws HttpResponseUnsuccessfulException, JSONException, IOException, HttpException {

        Uri.Builder uriBuilder=ChargeHttpRequest.CONTACTS_URI_BASE.buildUpon().appendPath("contacts");
        if (batchID != null) {
            uriBuilder.appendQueryParameter("batchId", batchID.toString());
        }
        ChargeAuthenticatedHttpRequest request = new ChargeAuthenticatedHttpRequest("GET",
                uriBuilder.build().toString());
        HttpResponse<InputStream> response = HttpClient.send(request);
        response.throwIfUnsuccessful(request);
        InputStream responseInputStream = response.getBody();
        ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
        IOUtils.copyLarge(responseInputStream, outputStream);
        // The whole body is buffered in memory and decoded as UTF-8 before parsing, since the
        // "null" check below needs the full text.
        String bodyString = new String(outputStream.toByteArray(), Charset.forName("UTF-8"));
        if (bodyString.equals("null")) {
            // An empty address book can come back as a literal "null"
            return 0;
        }
        JSONArray responseArray = new JSONArray(bodyString);
        // Returning before the deletions below leaves local contacts untouched when the server
        // sends nothing.
        if (responseArray.length() == 0) {
            return 0;
        }

        // Existing single-recipient threads, keyed by phone number string; entries are removed as
        // imported contacts claim them, so what remains after the loop is the unclaimed set.
        Map<String, Tread> existingData = new HashMap<>();
        Map<String, Contact> existingAnonymousContacts = new HashMap<>();
        String[] projection=ChargeContentProvider.combineTableProjections(
                Threads.TABLE_PROJECTION, PhoneNumbers.TABLE_PROJECTION, Contacts.TABLE_PROJECTION);

        Uri threadsQueryUri= Threads.CONTENT_URI.buildUpon()
                .appendQueryParameter("join_phone_numbers", "true")
                .appendQueryParameter("join_contacts", "true")
                .build();

        Cursor previousDataCursor = getContentResolver().query(threadsQueryUri, projection,
                "contacts_recipient_count = 1", null, null);
        // Only rows with exactly one recipient are captured, matching the delete below, so group
        // conversations and their contacts are left alone.
        if (previousDataCursor.moveToFirst()){
            do {
                Tread tread=Tread.fromCursor(previousDataCursor);
                String key=tread.getPhoneNumber().getPhoneNumber();
                existingData.put(key, tread);
                if (tread.getContact().isAnonymousContact()) {
                    existingAnonymousContacts.put(key, tread.getContact());
                }
            } while (previousDataCursor.moveToNext());
        }
        previousDataCursor.close();

        Uri contactDeleteUri=Contacts.CONTENT_URI.buildUpon().appendQueryParameter("suppress_notify_change",
                Boolean.TRUE.toString()).build();
        // Change notifications are suppressed for these bulk deletes and updates; observers are
        // notified per contact as contacts are re-inserted.
        int deletedCount=getContentResolver().delete(contactDeleteUri, "contacts_recipient_count = 1", null);
        Log.d(this, "Deleted " + deletedCount + " contacts");
        PhotoImporter.deletePhotosOnDisk();

        ContentValues contentValues=new ContentValues();
        contentValues.put("threads_contact_id", ORPHANED_THREAD_CONTACT_ID);
        Uri threadsOrphanUpdate=Threads.CONTENT_URI.buildUpon().appendQueryParameter("suppress_notify_change",
                Boolean.TRUE.toString()).build();
        // Must run after the contact delete, so every thread that lost its contact gets the
        // placeholder id instead of a dangling reference.
        getContentResolver().update(threadsOrphanUpdate, contentValues, ORPHAN_THREADS_CLEANUP_WHERE, null);

        Uri contactsPhoneNumbersDeleteUri=ContactsPhoneNumbers.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notify_change",Boolean.TRUE.toString()).build();
        deletedCount=getContentResolver().delete(contactsPhoneNumbersDeleteUri,
                ORPHAN_JOIN_TABLE_CLEANUP_WHERE, null);
        Log.d(this, "Deleted " + deletedCount + " orphaned contact phone records");

        deletedCount=getContentResolver().delete(SearchTerms.CONTENT_URI,
                ORPHAN_SEARCH_TERMS_CLEANUP_WHERE, null);
        Log.d(this, "Deleted " + deletedCount + " orphaned search term records");

        // Fallback region for raw numbers that carry no country prefix of their own.
        String defaultRegionCode = AccountManager.get(getApplicationContext()).getUserData(App.getAccount(),
                "COUNTRY_CODE");

        int lastPercentage = 0;
        for (int i = 0; i < responseArray.length(); i++) {
            JSONObject contact = responseArray.getJSONObject(i);

            // A contact that the service sent without a field read here, or with malformed extra
            // data, is left out (or keeps the numbers read before a malformed one), so the contacts
            // after it are still imported. Threads that no contact claimed are handled after the loop.
            try {
                String chargeContactUuid = contact.getString("id");
                String displayName=contact.getString("displayName");
                String firstName=getNullableString(contact, "firstName");
                String lastName=getNullableString(contact, "lastName");
                String searchTerm=contact.getString("searchTerm");
                JSONArray phoneNumbers=contact.getJSONArray("phoneNumbers");
                int androidStarred = 0;
                int androidTimesContacted = 0;
                long androidLastTimeContacted = 0;

                // "extra" arrives as a JSON string that is parsed again here; missing starred,
                // times_contacted or last_time_contacted values default to false or 0.
                if (!contact.isNull("extra")){
                    JSONObject extra=new JSONObject(contact.getString("extra"));
                    androidStarred=extra.optBoolean("starred") ? 1 : 0;
                    androidTimesContacted=extra.optInt("times_contacted", 0);
                    androidLastTimeContacted=extra.optLong("last_time_contacted", 0);
                }

                ContactBuilder chargeContactBuilder=new ContactBuilder()
                        .withUUID(chargeContactUuid)
                        .withAndroidLastTimeContacted(androidLastTimeContacted)
                        .withAndroidStarred(androidStarred)
                        .withAndroidTimesContacted(androidTimesContacted)
                        .withFirstName(firstName)
                        .withLastName(lastName)
                        .withDisplayName(displayName)
                        .withRecipientCount(1);

                // The contact is inserted before its numbers so they can reference its row id.
                Uri contactUri=chargeContactBuilder.build().insert(getContentResolver(), true);
                long chargeContactId=ContentUris.parseId(contactUri);

                int insertedPhoneNumberCount=0;
                for (int j = 0; j < phoneNumbers.length(); j++) {
                    JSONObject phoneNumber=phoneNumbers.getJSONObject(j);
                    String normalizedNumber=getNullableString(phoneNumber, "normalizedNumber");
                    String label=getNullableString(phoneNumber, "label");

                    // A server-side normalized number is used as is; otherwise the raw number is
                    // converted to E.164 using its own region, or the account's region. A number
                    // that cannot be converted is skipped and does not count.
                    if (normalizedNumber == null) {
                        String rawNumber=phoneNumber.getString("number");
                        String regionCode = Format.getRegionCodeFromNumber(rawNumber);
                        if (regionCode == null) {
                            regionCode = defaultRegionCode;
                        }
                        normalizedNumber = Format.numberAsE164(rawNumber, regionCode);
                    }

                    if (normalizedNumber != null) {
                        insertedPhoneNumberCount++;
                        // A match removes the thread from the map, so its history moves to the new
                        // contact and it cannot also receive an anonymous contact below. A repeat
                        // of the same number later in the response finds no entry and is inserted
                        // as a new phone number instead.
                        if (existingData.containsKey(normalizedNumber)) {
                            Tread existingTread=existingData.get(normalizedNumber);
                            existingData.remove(normalizedNumber);
                            Contact.associateThreadWithExistingContact(getContentResolver(), existingTread,
                                    chargeContactId, true);
                            Log.d(this, "Thread for " + normalizedNumber + " associated with existing " +
                                    chargeContactId);
                        } else {
                            PhoneNumber.insertForContact(getContentResolver(), chargeContactId, normalizedNumber, 0,
                                    label, true);
                            Log.d(this, "New phone number and thread with number " + normalizedNumber +
                                    " created for contact " + chargeContactId);
                        }
                    }

                }
                // A contact left with no usable numbers is deleted, so only contacts that can be
                // messaged remain.
                if (insertedPhoneNumberCount > 0) {
                    getContentResolver().notifyChange(contactUri, null);
                } else {
                    getContentResolver().delete(contactUri, null, null);
                }

                SearchTerm.insertContactSearchTerm(getContentResolver(), chargeContactId, searchTerm);
            } catch (JSONException e) {
                Log.e(this, "Skipped a malformed contact", e);
            }

            // Progress is spread linearly with integer division. For example, with a range of 50
            // to 100 and 4 contacts, the values are 62, 75, 87 and 100; only changed values are
            // broadcast.
            int percentComplete = (((i+1)*(percentMax-percentMin))/responseArray.length()) + percentMin;
            if (percentComplete != lastPercentage) {
                lastPercentage = percentComplete;
                sendPercentComplete(lastPercentage);
            }
        }

        // Remaining threads were not claimed by any imported contact.
        for (Map.Entry<String, Tread> entry : existingData.entrySet()) {
            String phoneNumber=entry.getKey();
            Tread tread=entry.getValue();
            // Such a thread is kept with an anonymous contact only if it has a last message or
            // previously belonged to an anonymous contact; otherwise it keeps the placeholder
            // contact id.
            if (Tread.fetchLastMessage(getContentResolver(), tread.getId()) != null ||
                    tread.getContact().isAnonymousContact()) {
                Contact currentContact=existingAnonymousContacts.get(phoneNumber);
                // Without a saved anonymous contact for this number, one is built whose display
                // name is the number formatted for its region.
                if (currentContact == null) {
                    currentContact = new ContactBuilder()
                            .withDisplayName(Format.numberForDisplay(phoneNumber,
                                    Format.getRegionCodeFromNumber(phoneNumber)))
                            .build();
                }
                Contact anonymousContact = Contact.insertForThread(getContentResolver(),
                        currentContact, tread, false);
                Log.d(this, "Anonymous contact " + anonymousContact.getDisplayName() +
                        " created");
            }
        }

        // Counts every row in the contacts table, including anonymous and multi-recipient
        // contacts, not only those imported here.
        Cursor contactCountCursor = getContentResolver().query(Contacts.CONTENT_URI, new String[] {"count(1)"},
                null, null, null);
        contactCountCursor.moveToNext();
        int count = contactCountCursor.getInt(contactCountCursor.getColumnIndex("count(1)"));
        contactCountCursor.close();
        return count;
    }

    private void sendPercentComplete(int percentComplete){
        Intent intent=new Intent(INTENT_ACTION_IMPORT_STATUS);
        intent.putExtra(INTENT_EXTRA_PERCENT_COMPLETE, percentComplete);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private String getNullableString(JSONObject json, String key) throws JSONException {
        // org.json's isNull is true both for a missing key and for an explicit JSON null, so
        // either yields null here instead of throwing.
        return json.isNull(key) ? null : json.getString(key);
    }
}
