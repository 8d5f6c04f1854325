/*
 * A get IQ that asks for message history. The message UUID and the participant hash are sent as
 * attributes of a messages-request child element.
 */
package co.zenvafen.messenger.xmpp;

import org.jivesoftware.smack.packet.IQ;

public class MessageHistoryRequestIQ extends IQ {

    public static final String ELEMENT = "messages-request";
    public static final String NAMESPACE = "urn:charge.co:messages-request";
    static final String UUID_ATTRIBUTE = "messageUuid";
    static final String PARTICIPANT_HASH_ATTRIBUTE = "participantHash";

    private final String messageUUID;
    private final String participantHash;

    public MessageHistoryRequestIQ(String messageUUID, String participantHash) {
        super(ELEMENT, NAMESPACE);
        this.setType(Type.get);
        this.messageUUID = messageUUID;
        this.participantHash = participantHash;
        // The stanza id is the participant hash itself, so every request for the same participant
        // carries the same id.
        super.setPacketID(participantHash);
    }

    public String getMessageUUID() {
        return messageUUID;
    }

    public String getParticipantHash() {
        return participantHash;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        // Writes both attributes and then ends the start tag; the child element has no content.
        xml.attribute(UUID_ATTRIBUTE, messageUUID)
                .attribute(PARTICIPANT_HASH_ATTRIBUTE, participantHash).rightAngleBracket();
        return xml;
    }

}
