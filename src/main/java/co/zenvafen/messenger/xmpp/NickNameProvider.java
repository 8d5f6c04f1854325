/*
 * Reads the two name attributes from a nick element into a NickName and leaves the parser on the
 * element's end tag.
 */
package co.zenvafen.messenger.xmpp;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NickNameProvider extends PacketExtensionProvider<NickName> {

    @Override
    public NickName parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException, SmackException {

        // A missing attribute comes back null from the parser, and NickName.toXML then leaves that
        // attribute out.
        String firstName = parser.getAttributeValue("", NickName.FIRST_NAME_ATTRIBUTE);
        String lastName = parser.getAttributeValue("", NickName.LAST_NAME_ATTRIBUTE);

        // advance past the empty nick element
        parser.next();

        return new NickName(firstName, lastName);

    }
}
