/*
 * Collects field values through chainable with-methods and turns them into a PhoneNumber through
 * its package-private setters. Defaults mirror PhoneNumber's own: type UNPOPULATED_VALUE, charge
 * status 0, other fields null.
 */
package co.zenvafen.messenger.core;

public class PhoneNumberBuilder {

    private String phoneNumber;
    private long type = CoreObject.UNPOPULATED_VALUE;
    private String label;
    private Contact contact;
    private int chargeStatus = 0;

    /**
     * Each call creates a new PhoneNumber, so one builder can produce several; the id is never set
     * and keeps CoreObject's default.
     */
    public PhoneNumber build() {

        PhoneNumber phoneNumber = new PhoneNumber();
        phoneNumber.setPhoneNumber(this.phoneNumber);
        phoneNumber.setType(type);
        phoneNumber.setLabel(label);
        phoneNumber.setContact(contact);
        phoneNumber.setChargeStatus(chargeStatus);

        return phoneNumber;
    }

    public PhoneNumberBuilder withPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public PhoneNumberBuilder withLabel(String label) {
        this.label = label;
        return this;
    }

    public PhoneNumberBuilder withType(long type) {
        this.type = type;
        return this;
    }

    public PhoneNumberBuilder withContact(Contact contact) {
        this.contact = contact;
        return this;
    }

    public PhoneNumberBuilder withChargeStatus(int chargeStatus) {
        this.chargeStatus = chargeStatus;
        return this;
    }
}
