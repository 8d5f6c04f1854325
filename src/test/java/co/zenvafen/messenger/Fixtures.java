package co.zenvafen.messenger;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import co.zenvafen.messenger.http.ChargeHttpRequest;
import co.zenvafen.messenger.http.HttpClient;
import co.zenvafen.messenger.http.HttpRequest;
import co.zenvafen.messenger.http.HttpResponse;

import device.ContactsProviderStub;
import device.MediaStoreStub;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/** What the tests share: the backend stand-in, the device's providers, fresh numbers and signed-up accounts. */
public final class Fixtures {

    private Fixtures() {
    }

    /** Starts the backend stand-in and registers the device providers that Robolectric lacks. */
    public static void device() {
        backend.Backend.start();
        Robolectric.buildContentProvider(ContactsProviderStub.class).create(ContactsContract.AUTHORITY);
        Robolectric.buildContentProvider(MediaStoreStub.class).create(MediaStore.AUTHORITY);
    }

    /** A valid US number that no other test of this run has used (the backend keeps its state for the whole run). */
    public static String newNumber() {
        // The counter lives in a system property, and System is shared by every sandbox's class
        // loader, so this lock and the counter cover tests in all sandboxes.
        synchronized (System.class) {
            // Example: property 41 gives 42 and "+12015550042"; with no property yet, the first
            // value is derived from the clock.
            int next = Integer.getInteger("fixtures.number", (int) (System.nanoTime() % 5000)) + 1;
            System.setProperty("fixtures.number", Integer.toString(next));
            // The remainder keeps four digits: 10003 wraps to "+12015550003".
            return String.format("+1201555%04d", next % 10000);
        }
    }

    /** Signs the number up on the service as the sign-in screens do, and returns its auth token. */
    public static String signUpOnService(String number, String firstName, String lastName) throws Exception {
        post(new ChargeHttpRequest("POST", ChargeHttpRequest.AUTH_URI_BASE + "/start", null,
                params("phoneNumber", number, "regionCode", "US")));
        String token = new JSONObject(post(new ChargeHttpRequest("POST", ChargeHttpRequest.AUTH_URI_BASE + "/finish",
                null, params("phoneNumber", number, "verificationCode", backend.Backend.lastCode(number)))))
                .getString("authToken");
        // The token from /finish authorises naming the user, as it does for the app.
        post(new ChargeHttpRequest("POST", ChargeHttpRequest.API_URI_BASE + "/user",
                params("Authorization", token), params("first_name", firstName, "last_name", lastName)));
        return token;
    }

    /** Signs the number up and leaves the app signed in as that account, as the sign-in screens leave it. */
    public static Account signIn(String number, String firstName, String lastName) throws Exception {
        String token = signUpOnService(number, firstName, lastName);
        Account account = new Account(number, "co.zenvafen");
        Bundle userData = new Bundle();
        userData.putString("COUNTRY_CODE", "US");
        userData.putString("IS_NEW_USER", "true");
        userData.putString("FIRST_NAME", firstName);
        userData.putString("LAST_NAME", lastName);
        // The token is stored as the account's password, which the sign-up tests compare against
        // the backend's token.
        AccountManager.get(App.getContext()).addAccountExplicitly(account, token, userData);
        return account;
    }

    static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Arguments come in key-value pairs; an odd count throws
            // ArrayIndexOutOfBoundsException.
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /** Sends the request and returns the body of its 2xx answer. */
    static String post(HttpRequest request) throws Exception {
        HttpResponse<InputStream> response = HttpClient.send(request);
        response.throwIfUnsuccessful(request);
        // The "\A" delimiter makes next() return the whole body as one token; an empty body throws
        // NoSuchElementException.
        return new Scanner(response.getBody(), "UTF-8").useDelimiter("\\A").next();
    }
}
