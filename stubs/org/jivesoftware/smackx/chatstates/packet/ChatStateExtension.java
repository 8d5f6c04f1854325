// Stand-in for smack-extensions 4.1.0-beta1's org.jivesoftware.smackx.chatstates.packet.ChatStateExtension
// and its Provider (smack-extensions 4.1.0-beta1 is not served by Maven Central).
package org.jivesoftware.smackx.chatstates.packet;

import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.xmlpull.v1.XmlPullParser;

/**
 * A chat state, written as the empty element named after the state, e.g.
 * {@code <composing xmlns='http://jabber.org/protocol/chatstates'/>}.
 */
public class ChatStateExtension implements PacketExtension {

    public static final String NAMESPACE = "http://jabber.org/protocol/chatstates";

    private final ChatState state;

    public ChatStateExtension(ChatState state) {
        this.state = state;
    }

    public ChatState getChatState() {
        return state;
    }

    @Override
    public String getElementName() {
        return state.name();
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.closeEmptyElement();
        return xml;
    }

    /**
     * Reads a chat state element; registered for each state's element name.
     */
    public static class Provider extends PacketExtensionProvider<ChatStateExtension> {

        @Override
        public ChatStateExtension parse(XmlPullParser parser, int initialDepth) {
            // An unknown element name throws here, unlike Smack, which falls back to active.
            return new ChatStateExtension(ChatState.valueOf(parser.getName()));
        }
    }
}
