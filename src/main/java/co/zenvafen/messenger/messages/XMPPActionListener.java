/*
 * Declares the callbacks for outgoing chat actions: sending a message, asking for history or a
 * single message by UUID, and sending the latest read marker and chat states.
 */
package co.zenvafen.messenger.messages;

import co.zenvafen.messenger.core.Message;
import co.zenvafen.messenger.core.Tread;

public interface XMPPActionListener {
    void onSend(Tread thread, Message message);
    boolean onRequestMessageHistory(String oldestMessageUUID, String participantHash);
    void onRequestSingleMessage(String messageUUID);
    void onSendLatestReadMessage(Message message);
    void onSendChatStateMessage(Message message, int chatState);
}
