/*
 * Builds a Smack IQ get request that asks for one message by its UUID. It is written as a
 * message-request child element with the UUID as an attribute, and the provider rebuilds it from
 * incoming XML.
 */
package co.zenvafen.messenger.xmpp;

import org.jivesoftware.smack.packet.IQ;

public class SingleMessageRequestIQ extends IQ {
    public static final String ELEMENT = "message-request";
    public static final String NAMESPACE = "urn:charge.co:message-request";

    static final String UUID_ATTRIBUTE = "messageUuid";

    private final String messageUUID;

    public SingleMessageRequestIQ(String messageUUID) {
        super(ELEMENT, NAMESPACE);
        this.type = Type.get;
        this.messageUUID = messageUUID;

        // Sets the stanza ID to the requested message UUID, so the ID and the attribute carry the
        // same value.
        super.setPacketID(messageUUID);
    }

    public String getMessageUUID() {
        return messageUUID;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.attribute(UUID_ATTRIBUTE, messageUUID)
            .rightAngleBracket();

        return xml;
    }
}
