/*
 * A top-level stream element named a that acknowledges one message by its UUID, optionally marked
 * active.
 */
package co.zenvafen.messenger.xmpp;

import org.jivesoftware.smack.packet.FullStreamElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class MessageAck extends FullStreamElement {

    public static final String NAMESPACE = "jabber:client";

    public static final String ELEMENT = "a";

    private final String messageUUID;

    private boolean isActive;

    public MessageAck(String messageUUID, boolean isActive) {
        this.messageUUID = messageUUID;
        this.isActive = isActive;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // For UUID "m1" with isActive true, this writes an empty a element with i="m1" and
        // active="true". When isActive is false, the active attribute is left out entirely.
        xml.attribute("i", messageUUID);
        if (isActive) {
            xml.attribute("active", "true");
        }
        xml.closeEmptyElement();
        return xml;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String getElementName() {
        return ELEMENT;
    }
}
