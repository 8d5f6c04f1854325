/*
 * Turns a last-message-read element into a LastReadMessageIQ whose UUID is the element's text.
 */
package co.zenvafen.messenger.xmpp;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LastReadMessageIQProvider extends IQProvider<LastReadMessageIQ> {

    @Override
    public LastReadMessageIQ parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException, SmackException {

        LastReadMessageIQ iq = new LastReadMessageIQ();
        // nextText expects the parser on the start tag and returns the text, leaving the parser on
        // the matching end tag.
        iq.setLastMessageUUID(parser.nextText());
        return iq;

    }
}
