/*
 * Stands in for the messenger service's data: accounts by E.164 number (region, token, names,
 * settings), the verification codes sent to numbers, each account's uploaded address-book batches
 * and the avatars the service holds. Everything lives in memory; every method locks the class, so
 * the HTTPS handlers and the XMPP server can share it.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {
    /** Wrong guesses that lock a code. */
    static final int MAX_WRONG_TRIES = 5;
    /** How long a code can be used. */
    static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;

    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, String> numbersByToken = new HashMap<>();
    private static final Map<String, Code> codes = new HashMap<>();
    private static final Map<String, byte[]> avatars = new HashMap<>();

    private static final class Code {
        final String code;
        final long expiresAt;
        String regionCode;
        boolean call;
        int wrongTries;
        boolean used;

        Code(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Account {
        String regionCode;
        String token;
        String firstName;
        String lastName;
        String appVersion;
        boolean readReceiptsEnabled = true;
        /** Batch id -> (contact id -> contact in the shape GET /contacts answers). */
        final Map<String, Map<String, JSONObject>> batches = new HashMap<>();
        String currentBatch;
    }

    private Store() {
    }

    // ---- For the XMPP server and the HTTPS handlers

    public static synchronized boolean isRegistered(String number) {
        return accounts.containsKey(number);
    }

    /** The account's current token (its password), or null when signed out or unknown. */
    public static synchronized String tokenOf(String number) {
        Account account = accounts.get(number);
        return account == null ? null : account.token;
    }

    public static synchronized String firstName(String number) {
        Account account = accounts.get(number);
        return account == null ? null : account.firstName;
    }

    public static synchronized String lastName(String number) {
        Account account = accounts.get(number);
        return account == null ? null : account.lastName;
    }

    public static synchronized boolean readReceiptsEnabled(String number) {
        Account account = accounts.get(number);
        return account != null && account.readReceiptsEnabled;
    }

    // ---- Verification codes

    /**
     * Makes a new 4-digit code for the number and "sends" it: a log line on stdout. A call asks for
     * the code that is still usable to be read out, so it keeps that code.
     */
    static synchronized String sendCode(String number, String regionCode, boolean call) {
        long now = System.currentTimeMillis();
        Code code = codes.get(number);
        if (!call || code == null || code.used || code.wrongTries >= MAX_WRONG_TRIES || now > code.expiresAt) {
            code = new Code(String.format("%04d", random.nextInt(10000)), now + CODE_LIFETIME_MS);
            codes.put(number, code);
        }
        code.regionCode = regionCode;
        code.call = call;
        System.out.println((call ? "Call to " : "SMS to ") + number + ": your code is " + code.code);
        return code.code;
    }

    /** The last code sent to the number, or null. */
    static synchronized String lastCode(String number) {
        Code code = codes.get(number);
        return code == null ? null : code.code;
    }

    /**
     * Checks a code typed for the number: 0 when right (the code is then used up), else the
     * error of auth /finish: 2 no code was sent, 3 already verified, 4 expired, 5 locked, 6 wrong.
     */
    static synchronized int checkCode(String number, String typed) {
        Code code = codes.get(number);
        if (code == null) {
            return 2;
        }
        if (code.used) {
            return 3;
        }
        if (code.wrongTries >= MAX_WRONG_TRIES) {
            return 5;
        }
        if (System.currentTimeMillis() > code.expiresAt) {
            return 4;
        }
        if (!code.code.equals(typed)) {
            code.wrongTries++;
            return code.wrongTries >= MAX_WRONG_TRIES ? 5 : 6;
        }
        code.used = true;
        return 0;
    }

    // ---- Accounts

    /**
     * Signs the number in after a right code: makes the account when new, takes the region the
     * code was asked with and gives a new token, which replaces the one before.
     */
    static synchronized String signIn(String number) {
        Account account = accounts.get(number);
        if (account == null) {
            account = new Account();
            accounts.put(number, account);
        }
        Code code = codes.get(number);
        if (code != null) {
            account.regionCode = code.regionCode;
        }
        if (account.token != null) {
            numbersByToken.remove(account.token);
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        account.token = token.toString();
        numbersByToken.put(account.token, number);
        return account.token;
    }

    /** Drops the account's token (logout). */
    static synchronized void signOut(String number) {
        Account account = accounts.get(number);
        if (account != null && account.token != null) {
            numbersByToken.remove(account.token);
            account.token = null;
        }
    }

    /** The number whose current token this is, or null. */
    static synchronized String numberOfToken(String token) {
        return token == null ? null : numbersByToken.get(token);
    }

    static synchronized String regionCode(String number) {
        Account account = accounts.get(number);
        return account == null ? null : account.regionCode;
    }

    static synchronized void setName(String number, String firstName, String lastName) {
        Account account = accounts.get(number);
        account.firstName = firstName;
        account.lastName = lastName;
    }

    static synchronized void setAppVersion(String number, String appVersion) {
        accounts.get(number).appVersion = appVersion;
    }

    static synchronized String appVersion(String number) {
        Account account = accounts.get(number);
        return account == null ? null : account.appVersion;
    }

    static synchronized void setReadReceiptsEnabled(String number, boolean enabled) {
        accounts.get(number).readReceiptsEnabled = enabled;
    }

    // ---- Address books

    /** Whether the account has ever uploaded an address book. */
    static synchronized boolean hasContacts(String number) {
        Account account = accounts.get(number);
        return account != null && !account.batches.isEmpty();
    }

    /** Adds (or replaces, by id) contacts of one upload batch. */
    static synchronized void addToBatch(String number, String batchId, List<JSONObject> contacts) {
        Map<String, Map<String, JSONObject>> batches = accounts.get(number).batches;
        Map<String, JSONObject> batch = batches.get(batchId);
        if (batch == null) {
            batch = new LinkedHashMap<>();
            batches.put(batchId, batch);
        }
        for (JSONObject contact : contacts) {
            batch.put(contact.optString("id"), contact);
        }
    }

    /**
     * The contacts of a batch, which becomes the account's current book. A batch nothing was
     * uploaded to (an empty address book) is an empty book.
     */
    static synchronized List<JSONObject> useBatch(String number, String batchId) {
        Account account = accounts.get(number);
        if (!account.batches.containsKey(batchId)) {
            account.batches.put(batchId, new LinkedHashMap<String, JSONObject>());
        }
        account.currentBatch = batchId;
        return new ArrayList<>(account.batches.get(batchId).values());
    }

    /** The account's current book, or null when it has none. */
    static synchronized List<JSONObject> currentBook(String number) {
        Account account = accounts.get(number);
        if (account.currentBatch == null) {
            return null;
        }
        return new ArrayList<>(account.batches.get(account.currentBatch).values());
    }

    // ---- Avatars

    static synchronized void setAvatar(String number, byte[] image) {
        avatars.put(number, image);
    }

    /** The avatar of a contact of the account's books: the first of its numbers that has one. */
    static synchronized byte[] avatarOfContact(String number, String contactId) {
        for (Map<String, JSONObject> batch : accounts.get(number).batches.values()) {
            JSONObject contact = batch.get(contactId);
            if (contact != null) {
                for (String contactNumber : normalizedNumbers(contact)) {
                    if (avatars.containsKey(contactNumber)) {
                        return avatars.get(contactNumber);
                    }
                }
            }
        }
        return null;
    }

    private static Collection<String> normalizedNumbers(JSONObject contact) {
        List<String> numbers = new ArrayList<>();
        JSONArray phoneNumbers = contact.optJSONArray("phoneNumbers");
        for (int i = 0; phoneNumbers != null && i < phoneNumbers.length(); i++) {
            JSONObject phoneNumber = phoneNumbers.optJSONObject(i);
            if (phoneNumber != null && !phoneNumber.isNull("normalizedNumber")) {
                numbers.add(phoneNumber.optString("normalizedNumber"));
            }
        }
        return numbers;
    }
}
