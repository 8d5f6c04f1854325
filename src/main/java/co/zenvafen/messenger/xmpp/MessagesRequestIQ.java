/*
 * An IQ whose messages-request child has a recent attribute of true or false; its stanza id is
 * fixed.
 */
package co.zenvafen.messenger.xmpp;

import org.jivesoftware.smack.packet.IQ;

public class MessagesRequestIQ extends IQ {

    public static final String ELEMENT = "messages-request";
    public static final String ID = "recent";

    private final boolean recent;

    public MessagesRequestIQ(boolean recent) {
        super(ELEMENT);
        this.recent = recent;
        // Every instance shares the id "recent".
        setPacketID(ID);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xmlStringBuilder) {
        // For recent true, this writes recent="true" and ends the start tag with a raw ">".
        xmlStringBuilder.attribute("recent", String.valueOf(recent)).append(">");

        return xmlStringBuilder;
    }
}
