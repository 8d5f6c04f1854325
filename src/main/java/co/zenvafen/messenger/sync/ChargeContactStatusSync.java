/*
 * Asks the server which stored phone numbers it recognises and passes those numbers on with
 * STATUS_REGISTERED. verifyAllChargeContacts gathers every number not yet registered from the
 * phone-number provider and hands the set to verifyChargeContacts. That method posts the set as a
 * JSON array to the contacts lookup endpoint on a shared executor and handles the reply in
 * onSuccess. The request is asynchronous, so both methods return before any status is written.
 */
package co.zenvafen.messenger.sync;

import android.content.ContentResolver;
import android.database.Cursor;

import co.zenvafen.messenger.core.PhoneNumber;
import co.zenvafen.messenger.http.BaseHttpAsyncTask;
import co.zenvafen.messenger.http.ChargeAuthenticatedHttpRequest;
import co.zenvafen.messenger.http.ChargeHttpRequest;
import co.zenvafen.messenger.http.HttpAsyncTask;
import co.zenvafen.messenger.http.HttpResponse;
import co.zenvafen.messenger.provider.PhoneNumbers;
import co.zenvafen.messenger.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class ChargeContactStatusSync {

    /**
     * Collects every stored number whose charge status is not STATUS_REGISTERED and sends them for
     * a server lookup. Numbers already registered are skipped.
     */
    public static void verifyAllChargeContacts(final ContentResolver cr) {
        Cursor cursor = null;
        // A set, so a number stored in several rows is sent only once.
        Set<String> phoneNumbers = new HashSet<>();

        try {
            // A null projection requests all columns of each row.
            cursor = cr.query(PhoneNumbers.CONTENT_URI, null, "phone_numbers_charge_status != ? ",
                    new String[] { String.valueOf(PhoneNumber.STATUS_REGISTERED) }, null);

            while (cursor.moveToNext())
                phoneNumbers.add(PhoneNumber.fromCursor(cursor).getPhoneNumber());
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        // Runs after the cursor is closed, and even with an empty set, which the next method then
        // ignores.
        verifyChargeContacts(cr, phoneNumbers);
    }

    public static void verifyChargeContacts(final ContentResolver cr, final Set<String> phoneNumbers) {
        // An empty set sends no request at all.
        if (!phoneNumbers.isEmpty()) {
            // The set {"123", "456"} becomes the body ["123","456"], in the set's iteration order.
            JSONArray phoneNumbersJson = new JSONArray(phoneNumbers);

            // POST to CONTACTS_URI_BASE with "lookup" appended as one more path segment.
            new HttpAsyncTask(new ChargeAuthenticatedHttpRequest("POST",
                    ChargeHttpRequest.CONTACTS_URI_BASE.buildUpon().appendPath("lookup").toString(),
                    phoneNumbersJson.toString())) {
                @Override
                public void onSuccess(HttpResponse<String> response) {
                    try {
                        // The response is a JSON array of the numbers the server recognises. Only
                        // those numbers are handed on with STATUS_REGISTERED.
                        JSONArray responseBody = new JSONArray(response.getBody());
                        List<String> chargePhoneNumbers = new ArrayList<>();

                        for (int i = 0; i < responseBody.length(); i++)
                            chargePhoneNumbers.add(responseBody.getString(i));

                        // Sent numbers that are missing from the response are not passed to this
                        // call.
                        PhoneNumber.updateChargePhoneNumbers(cr, chargePhoneNumbers, PhoneNumber.STATUS_REGISTERED);
                    }
                    catch (JSONException e) {
                        // On a malformed body, the error is logged and no status is written.
                        Log.e(this, "Charge users verify json could not parse", e);
                    }
                }
            }.executeOnExecutor(BaseHttpAsyncTask.executor);
        }
    }
}
