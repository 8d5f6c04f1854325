/*
 * Builds JSON for each address-book contact that has a phone number and posts the list to the
 * contacts service in chunks, all under one random batch id, broadcasting progress locally as
 * chunks succeed. readAddressBook makes three provider queries: phone rows grouped by contact,
 * structured names by contact, then the contacts table, which it joins with the two maps in
 * memory. upload closes each response body before checking its status and stops at the first
 * failed chunk by throwing. The batch id it returns is what the caller imports with.
 */
package co.zenvafen.messenger.contacts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.content.LocalBroadcastManager;

import co.zenvafen.messenger.http.ChargeAuthenticatedHttpRequest;
import co.zenvafen.messenger.http.ChargeHttpRequest;
import co.zenvafen.messenger.http.HttpClient;
import co.zenvafen.messenger.http.HttpException;
import co.zenvafen.messenger.http.HttpResponse;
import co.zenvafen.messenger.http.HttpResponseUnsuccessfulException;
import co.zenvafen.messenger.service.ImportService;
import co.zenvafen.messenger.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the phone's address book to the contacts service, which then answers it, matched and
 * normalized, from GET /contacts?batchId=.
 */
public class AddressBookUploader {

    /**
     * Read by position in readAddressBook: 0 id, 1 display name, 2 starred, 3 times contacted, 4
     * last time contacted. Reordering this array breaks those getters.
     */
    private static final String[] CONTACT_PROJECTION = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.STARRED,
            ContactsContract.Contacts.TIMES_CONTACTED,
            ContactsContract.Contacts.LAST_TIME_CONTACTED
    };

    /**
     * One selection serves both Data queries; each passes its own MIME type as the argument.
     */
    private static final String MIMETYPE_SELECTION = ContactsContract.Data.MIMETYPE + " = ?";

    /**
     * Read by position: 0 contact id, 1 given name, 2 family name.
     */
    private static final String[] NAME_PROJECTION = {
            ContactsContract.Data.CONTACT_ID,
            StructuredName.GIVEN_NAME,
            StructuredName.FAMILY_NAME
    };

    /**
     * Read by position: 0 contact id, 1 number, 2 type, 3 label. getLabel relies on the type at 2
     * and the label at 3.
     */
    private static final String[] PHONE_PROJECTION = {
            ContactsContract.Data.CONTACT_ID,
            Phone.NUMBER,
            Phone.TYPE,
            Phone.LABEL
    };

    /**
     * Reads the address book and posts its contacts with phone numbers, at most chunkSize per
     * request, all under one new batch id. Progress moves from percentMin to percentMax as the
     * chunks are sent. The request carries the account's token, and the app version in its
     * User-Agent.
     *
     * @return the batch id to import the uploaded contacts with
     * @throws HttpException when a request got no response
     * @throws HttpResponseUnsuccessfulException when the service refused a chunk
     */
    public static UUID upload(Context context, Account account, String versionName, long chunkSize,
            int percentMin, int percentMax) throws HttpException, HttpResponseUnsuccessfulException,
            JSONException {
        // A fresh id on each call, so each upload is a new batch; every chunk's URL carries this
        // same id.
        UUID batchId = UUID.randomUUID();
        List<JSONObject> contacts = readAddressBook(context);
        Log.d(AddressBookUploader.class.getSimpleName(), "Uploading " + contacts.size()
                + " contacts from version " + versionName);

        // Built once; only the body changes between chunks.
        String url = ChargeHttpRequest.CONTACTS_URI_BASE.buildUpon()
                .appendPath("contacts")
                .appendPath("upload")
                .appendQueryParameter("batchId", batchId.toString())
                .build().toString();

        // Starts at percentMin, so a chunk whose percentage still equals percentMin sends no
        // broadcast.
        int lastPercentage = percentMin;
        // For 250 contacts and a chunkSize of 100, the chunks are [0,100), [100,200) and
        // [200,250). An empty address book skips the loop entirely: no request and no broadcast,
        // yet a batch id is still returned.
        for (int start = 0; start < contacts.size(); start += chunkSize) {
            int end = (int) Math.min(contacts.size(), start + chunkSize);
            JSONArray chunk = new JSONArray(contacts.subList(start, end));

            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            ChargeAuthenticatedHttpRequest request = new ChargeAuthenticatedHttpRequest("POST", url,
                    headers, chunk.toString());
            HttpResponse<InputStream> response = HttpClient.send(request);
            // The body is closed before the status check, so it is released even when the check
            // throws.
            closeBody(response);
            // A refused chunk ends the upload here; chunks already sent stay sent.
            response.throwIfUnsuccessful(request);

            // Same band arithmetic as ImportService: the last chunk lands exactly on percentMax.
            int percentComplete = ((end * (percentMax - percentMin)) / contacts.size()) + percentMin;
            // With percentMin 10, percentMax 50 and 250 contacts in chunks of 100: end 100 gives
            // 4000/250+10 = 26, end 200 gives 42, and end 250 gives 50. A value equal to the last
            // one sent is not broadcast again.
            if (percentComplete != lastPercentage) {
                lastPercentage = percentComplete;
                sendPercentComplete(context, percentComplete);
            }
        }

        return batchId;
    }

    /**
     * One JSON object per address-book contact that has at least one phone number, in contact id
     * order.
     */
    private static List<JSONObject> readAddressBook(Context context) throws JSONException {
        ContentResolver cr = context.getContentResolver();

        // Maps each contact id to its numbers. Its keys later decide which contacts are sent at
        // all.
        Map<Long, JSONArray> phoneNumbers = new HashMap<>();
        // One row per phone number, so a contact with several numbers yields several rows.
        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, PHONE_PROJECTION, MIMETYPE_SELECTION,
                new String[]{Phone.CONTENT_ITEM_TYPE}, null);
        try {
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                JSONObject phoneNumber = new JSONObject();
                phoneNumber.put("number", cursor.getString(1));
                // The label is JSON null when the row has no type.
                phoneNumber.put("label", nullable(getLabel(context, cursor)));

                // A contact's first number creates its array; later ones are appended in the order
                // the rows are read.
                if (!phoneNumbers.containsKey(contactId)) {
                    phoneNumbers.put(contactId, new JSONArray());
                }
                phoneNumbers.get(contactId).put(phoneNumber);
            }
        } finally {
            cursor.close();
        }

        // Maps each contact id to its given and family name. If a contact has several name rows,
        // the last one read wins.
        Map<Long, String[]> names = new HashMap<>();
        cursor = cr.query(ContactsContract.Data.CONTENT_URI, NAME_PROJECTION, MIMETYPE_SELECTION,
                new String[]{StructuredName.CONTENT_ITEM_TYPE}, null);
        try {
            while (cursor.moveToNext()) {
                names.put(cursor.getLong(0), new String[]{cursor.getString(1), cursor.getString(2)});
            }
        } finally {
            cursor.close();
        }

        List<JSONObject> contacts = new ArrayList<>();
        // Sorting by _ID gives the returned list its contact id order.
        cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, CONTACT_PROJECTION, null, null,
                ContactsContract.Contacts._ID);
        try {
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                // Contacts without any phone number are left out.
                if (!phoneNumbers.containsKey(contactId)) {
                    continue;
                }
                // Null when the contact has no structured-name row; then both names go out as JSON
                // null.
                String[] name = names.get(contactId);

                // "extra" is a string holding JSON, as the service gives it back.
                JSONObject extra = new JSONObject();
                // The provider stores starred as an integer; any nonzero value becomes true.
                extra.put("starred", cursor.getInt(2) != 0);
                extra.put("times_contacted", cursor.getInt(3));
                extra.put("last_time_contacted", cursor.getLong(4));

                JSONObject contact = new JSONObject();
                // The id is sent as a string, e.g. 42 becomes "42".
                contact.put("localId", String.valueOf(contactId));
                contact.put("displayName", nullable(cursor.getString(1)));
                contact.put("firstName", nullable(name == null ? null : name[0]));
                contact.put("lastName", nullable(name == null ? null : name[1]));
                contact.put("phoneNumbers", phoneNumbers.get(contactId));
                contact.put("extra", extra.toString());
                contacts.add(contact);
            }
        } finally {
            cursor.close();
        }

        return contacts;
    }

    /**
     * The custom label, or the phone's word for the number type (e.g. "Mobile"); null without a
     * type.
     */
    private static String getLabel(Context context, Cursor cursor) {
        // Column 2 is the number type. Without a type there is no label, even if column 3 holds
        // custom text.
        if (cursor.isNull(2)) {
            return null;
        }
        // The type word comes from the context's resources, so it follows the device's current
        // language.
        return Phone.getTypeLabel(context.getResources(), cursor.getInt(2), cursor.getString(3)).toString();
    }

    private static Object nullable(String value) {
        // JSONObject.put with a null value removes the key, so JSONObject.NULL keeps the key
        // present with an explicit null.
        return value == null ? JSONObject.NULL : value;
    }

    private static void closeBody(HttpResponse<InputStream> response) {
        // A response without a body has nothing to close.
        if (response.getBody() != null) {
            try {
                response.getBody().close();
            } catch (IOException e) {
                // A close failure is only logged, so it never stops the upload.
                Log.e(AddressBookUploader.class.getSimpleName(), "Unable to close response body", e);
            }
        }
    }

    private static void sendPercentComplete(Context context, int percentComplete) {
        // Uses ImportService's action and extra, so listeners for import status also receive
        // upload progress. The local broadcast stays inside the app's process.
        Intent intent = new Intent(ImportService.INTENT_ACTION_IMPORT_STATUS);
        intent.putExtra(ImportService.INTENT_EXTRA_PERCENT_COMPLETE, percentComplete);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
