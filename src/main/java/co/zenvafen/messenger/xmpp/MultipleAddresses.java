/*
 * Holds recipients as local parts plus one shared host. It writes them as address elements inside
 * an addresses element, joining each part back to the host.
 */
package co.zenvafen.messenger.xmpp;

import java.util.Collection;
import java.util.TreeSet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class MultipleAddresses implements PacketExtension {

    public static final String ELEMENT = "addresses";

    public static final String NAMESPACE = "http://jabber.org/protocol/address";

    private Collection<String> addresses;

    private String host;

    public Collection<String> getAddresses() {
        return addresses;
    }

    public MultipleAddresses(Collection<String> addresses, String host) {
        super();
        // Copying into a TreeSet drops duplicates and sorts the names, so ["bob", "al", "bob"]
        // becomes ["al", "bob"]. A null name makes TreeSet throw NullPointerException.
        this.addresses = new TreeSet<>(addresses);
        this.host = host;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String getElementName() {
        return ELEMENT;
    }

    public CharSequence toXML() {
        XmlStringBuilder xmlAddresses = new XmlStringBuilder(this).rightAngleBracket();
        for (String address : addresses) {
            // With host "h", the set above writes al@h and then bob@h.
            xmlAddresses.element("address", address + "@" + host);
        }
        return xmlAddresses.closeElement(ELEMENT);
    }

}
