/*
 * Collects contact fields through chained with-methods and copies them into a new Contact on each
 * build call. Unset fields keep the defaults below: one recipient, zero for starred and for times
 * contacted, and UNPOPULATED_VALUE for the ids and the last-contacted time. The Android contact id
 * and the last-contacted time are copied only when positive. The contacts lookup URI is derived
 * only from a positive id together with a non-empty lookup key.
 */
package co.zenvafen.messenger.core;

import android.provider.ContactsContract;
import android.text.TextUtils;

public class ContactBuilder {

    private String firstName;
    private String lastName;
    private String displayName;
    /**
     * A contact counts as one recipient unless told otherwise.
     */
    private int recipientCount = 1;
    private long latestMessageId = CoreObject.UNPOPULATED_VALUE;
    private String imageLocation;
    private String androidLookupKey;
    private String uuid;
    private int androidStarred = 0;
    private int androidTimesContacted = 0;
    private long androidLastTimeContacted = CoreObject.UNPOPULATED_VALUE;
    private long androidContactId = CoreObject.UNPOPULATED_VALUE;

    public Contact build() {
        Contact contact = new Contact();
        contact.setFirstName(firstName);
        contact.setLastName(lastName);
        contact.setDisplayName(displayName);
        contact.setRecipientCount(recipientCount);
        contact.setLatestMessageId(latestMessageId);
        contact.setImageLocation(imageLocation);
        contact.setAndroidLookupKey(androidLookupKey);
        contact.setUUID(uuid);
        if (androidContactId > 0) {
            contact.setAndroidContactId(androidContactId);
            if (!TextUtils.isEmpty(androidLookupKey)) {
                contact.setAndroidContactLookupUri(
                        ContactsContract.Contacts.getLookupUri(androidContactId,
                                androidLookupKey));
            }
        }
        contact.setAndroidStarred(androidStarred);
        // Same rule as the id: a time of zero or less is not copied.
        if (androidLastTimeContacted > 0) {
            contact.setAndroidLastTimeContacted(androidLastTimeContacted);
        }
        contact.setAndroidTimesContacted(androidTimesContacted);
        return contact;
    }

    public ContactBuilder withFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public ContactBuilder withLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public ContactBuilder withDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public ContactBuilder withImageLocation(String imageLocation) {
        this.imageLocation = imageLocation;
        return this;
    }

    public ContactBuilder withAndroidLookupKey(String androidLookupKey) {
        this.androidLookupKey = androidLookupKey;
        return this;
    }

    public ContactBuilder withUUID(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public ContactBuilder withAndroidStarred(int androidStarred) {
        this.androidStarred = androidStarred;
        return this;
    }

    public ContactBuilder withAndroidTimesContacted(int androidTimesContacted) {
        this.androidTimesContacted = androidTimesContacted;
        return this;
    }

    public ContactBuilder withRecipientCount(int recipientCount) {
        this.recipientCount = recipientCount;
        return this;
    }

    public ContactBuilder withLatestMessageId(long latestMessageId) {
        this.latestMessageId = latestMessageId;
        return this;
    }

    public ContactBuilder withAndroidContactId(long androidContactId) {
        this.androidContactId = androidContactId;
        return this;
    }

    public ContactBuilder withAndroidLastTimeContacted(long androidLastTimeContacted) {
        this.androidLastTimeContacted = androidLastTimeContacted;
        return this;
    }

}
