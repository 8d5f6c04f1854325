// Stand-in for smack-extensions 4.1.0-beta1's org.jivesoftware.smackx.delay.provider.DelayInformationProvider
// (smack-extensions 4.1.0-beta1 is not served by Maven Central).
package org.jivesoftware.smackx.delay.provider;

import java.text.ParseException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jxmpp.util.XmppDateTime;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads {@code <delay xmlns='urn:xmpp:delay' stamp='…'/>}; the stamp is an XEP-0082 date-time.
 */
public class DelayInformationProvider extends PacketExtensionProvider<DelayInformation> {

    @Override
    public DelayInformation parse(XmlPullParser parser, int initialDepth) throws SmackException {
        // Ignores the from attribute and reason text that Smack's provider reads.
        String stamp = parser.getAttributeValue("", "stamp");
        try {
            return new DelayInformation(XmppDateTime.parseXEP0082Date(stamp));
        } catch (ParseException e) {
            throw new SmackException("Invalid delay stamp " + stamp, e);
        }
    }
}
