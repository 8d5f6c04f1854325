/*
 * A result IQ whose child element carries the last-read message UUID as its text;
 * LastReadMessageIQProvider builds it back from that text.
 */
package co.zenvafen.messenger.xmpp;

import org.jivesoftware.smack.packet.IQ;

public class LastReadMessageIQ extends IQ {

    public static final String ELEMENT = "last-message-read";
    public static final String NAMESPACE = "urn:charge.co:last-message-read";

    private String lastMessageUUID;

    public LastReadMessageIQ() {
        super(ELEMENT, NAMESPACE);
        this.setType(Type.result);
    }

    public String getLastMessageUUID() {
        return lastMessageUUID;
    }

    public void setLastMessageUUID(String lastMessageUUID) {
        this.lastMessageUUID = lastMessageUUID;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Ends the child's start tag with a raw ">" and writes the UUID as the element's text
        // content.
        xml.append(">").append(lastMessageUUID);
        return xml;
    }
}
