/*
 * Builds rows for the search terms table, each pairing a contact id with a space-separated token
 * string made from a display name and phone number. Single contacts and groups both queue their
 * inserts through addOperations on the notification-suppressing uri, then the insert methods apply
 * the queued list as one batch. Batch failures are logged and swallowed, so callers never see an
 * exception from them. A group gets one row with its own name plus one row per recipient, all
 * keyed to the group id, so a member's name or number finds the group.
 */
package co.zenvafen.messenger.core;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import co.zenvafen.messenger.provider.SearchTerms;
import co.zenvafen.messenger.util.Format;
import co.zenvafen.messenger.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles updating of the search terms table
 */
public class SearchTerm {
    //Inserts through this uri don't trigger change notifications
    private static Uri SEARCH_TERM_SUPPRESS_URI = SearchTerms.CONTENT_URI.buildUpon().appendQueryParameter("suppress_notify_change", "true").build();

    /**
     * Turns each whitespace-separated word into a starred prefix term, e.g. "  jo  sm " trims to
     * "jo  sm" and becomes "^jo* sm*"; null input throws on trim.
     */
    public static String buildSearchQuery(String contactSearch) {
        return "^"+ contactSearch.trim().replaceAll("\\s+","* ")+ "*";
    }

    /**
     * Uses the plain content uri, so unlike the batch paths this insert does trigger change
     * notifications, and the term is stored exactly as given, with no number tokens added.
     */
    public static void insertContactSearchTerm(ContentResolver cr, long contactId, String searchTerm) {
        ContentValues cv = new ContentValues();
        cv.put("search_terms_search_term", searchTerm);
        cv.put("search_terms_contact_id", contactId);
        cr.insert(SearchTerms.CONTENT_URI, cv);
    }

    /**
     * Builds a one-row batch; on failure the error is only logged, so the caller cannot tell
     * whether the row was written.
     */
    public static void insert(ContentResolver contentResolver, long contactId, String displayName, String normalizedPhoneNumber) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        addOperations(contactId, displayName, normalizedPhoneNumber, ops);
        try {
            contentResolver.applyBatch("co.zenvafen.android.provider", ops);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(SearchTerm.class.getSimpleName(), "Failed to insert search term for single contact", e);
        }
    }

    public static void insert(ContentResolver contentResolver, Contact contact, String phoneNumber) {
        insert(contentResolver, contact.getId(), contact.getDisplayName(), phoneNumber);
    }

    /**
     * The group's own row is queued before its members' rows, and every row uses the group id.
     */
    public static void insert(ContentResolver contentResolver, Contact groupContact, List<Contact> recipients) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        addOperationsForGroup(ops, groupContact, recipients);
        try {
            contentResolver.applyBatch("co.zenvafen.android.provider", ops);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(SearchTerm.class.getSimpleName(), "Failed to insert search terms for group contact", e);
        }
    }

    static void addOperationsForGroup(ArrayList<ContentProviderOperation> ops, Contact groupContact, List<Contact> recipients) {
        //Add group search entry
        ops.add(ContentProviderOperation.newInsert(SEARCH_TERM_SUPPRESS_URI)
                .withValue("search_terms_search_term", groupContact.getDisplayName())
                .withValue("search_terms_contact_id", groupContact.getId())
                .build());

        //Add term for group members
        for(Contact recipient : recipients) {
            // Each recipient must have a non-null phone number object or this throws before
            // anything is applied.
            addOperations(groupContact.getId(), recipient.getDisplayName(), recipient.getPhoneNumber().getPhoneNumber(), ops);
        }
    }

    private static void addOperations(long contactId, String displayName, String normalizedPhoneNumber, ArrayList<ContentProviderOperation> ops) {
        //Search term is the name, the raw number and each digit group of the display number
        final StringBuilder searchTermTokenBuilder = new StringBuilder();
        final String displayNumber = Format.numberForDisplay(normalizedPhoneNumber, Format.getRegionCodeFromNumber(normalizedPhoneNumber));
        // Splits on runs of non-digits, so a display form like "(555) 123-4567" yields "", "555",
        // "123", "4567"; the leading empty piece is skipped below.
        final String[] parts = displayNumber.split("[^0-9]+");

        // Tokens are joined with single spaces, leaving a trailing space on the stored term.
        searchTermTokenBuilder.append(displayName).append(" ").append(Format.numberAsRaw(displayNumber)).append(" ");

        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                searchTermTokenBuilder.append(part).append(" ");
            }
        }

        //Add search term entry
        ops.add(ContentProviderOperation.newInsert(SEARCH_TERM_SUPPRESS_URI)
                .withValue("search_terms_search_term", searchTermTokenBuilder.toString())
                .withValue("search_terms_contact_id", contactId)
                .build());
    }
}
