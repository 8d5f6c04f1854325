/*
 * Carries an optional first and last name as attributes of an empty nick element, which
 * NickNameProvider reads back.
 */
package co.zenvafen.messenger.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class NickName implements PacketExtension {

    public static final String ELEMENT = "nick";

    public static final String NAMESPACE = "http://jabber.org/protocol/nick";

    /**
     * These attribute names are shared with NickNameProvider, so renaming one changes both writing
     * and reading.
     */
    static final String FIRST_NAME_ATTRIBUTE = "firstName";

    static final String LAST_NAME_ATTRIBUTE = "lastName";

    private final String firstName;

    private final String lastName;

    public NickName(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String getElementName() {
        return ELEMENT;
    }

    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // Each name attribute is written only when it is set. For example, firstName "A" with no
        // lastName yields a nick element with firstName="A" and no lastName attribute.
        if (firstName != null) {
            xml.attribute(FIRST_NAME_ATTRIBUTE, firstName);
        }
        if (lastName != null) {
            xml.attribute(LAST_NAME_ATTRIBUTE, lastName);
        }
        xml.closeEmptyElement();
        return xml;
    }

}
