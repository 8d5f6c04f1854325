/*
 * Turns an incoming message-request element into a get request whose UUID and stanza ID come from
 * the element's UUID attribute.
 */
package co.zenvafen.messenger.xmpp;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SingleMessageRequestIQProvider extends IQProvider<SingleMessageRequestIQ> {

    @Override
    public SingleMessageRequestIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        // Reads the attribute without a namespace; if it is absent, the parser returns null and
        // the request carries a null UUID.
        String uuid = parser.getAttributeValue(null, SingleMessageRequestIQ.UUID_ATTRIBUTE);
        return new SingleMessageRequestIQ(uuid);
    }
}
