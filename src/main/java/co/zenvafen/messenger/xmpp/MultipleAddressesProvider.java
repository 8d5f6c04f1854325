/*
 * Parses an addresses element into a MultipleAddresses. Each address's text is split into a local
 * part and a domain, and all addresses must share one domain. Input can come from a parser Smack
 * has placed on the element, or from a standalone XML string, which gets its own parser and is
 * read to the end of the document.
 */
package co.zenvafen.messenger.xmpp;

import co.zenvafen.messenger.exception.ChargeRuntimeException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jxmpp.util.XmppStringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MultipleAddressesProvider extends PacketExtensionProvider<MultipleAddresses> {

    /**
     * Helper method which checks to see if we've hit the end of the sub-document.
     */
    private static boolean isEndOfSubDocument(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException {

        int event = parser.getEventType();
        boolean isEndOfSubDocument = event == XmlPullParser.END_DOCUMENT;
        boolean isEndOfElement = event == XmlPullParser.END_TAG
                && parser.getDepth() == initialDepth;

        return isEndOfSubDocument || isEndOfElement;
    }

    @Override
    public MultipleAddresses parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException {
        List<String> addresses = new ArrayList<>();
        String host = null;
        Stack<String> elementStack = new Stack<>();

        int eventType = parser.getEventType();

        while (!isEndOfSubDocument(parser, initialDepth)) {
            switch (eventType) {
                /**
                 * start tag
                 */
                case XmlPullParser.START_TAG:
                    elementStack.push(parser.getName());
                    break;
                /**
                 * text
                 */
                case XmlPullParser.TEXT:
                    // Only text directly inside an address element whose parent is addresses is
                    // used. Other text, including whitespace between tags, is skipped.
                    boolean isAddressElement = elementStack.size() == 2
                            && elementStack.get(1).equals("address")
                            && elementStack.get(0).equals(MultipleAddresses.ELEMENT);

                    if (isAddressElement) {
                        String jid = parser.getText();
                        // The first address sets the host; for example, "bob@h" gives host "h" and
                        // local part "bob". A later address with a different domain throws
                        // ChargeRuntimeException and stops the parse.
                        if (host == null) {
                            host = XmppStringUtils.parseDomain(jid);
                        } else if (!XmppStringUtils.parseDomain(jid).equals(host)) {
                            throw new ChargeRuntimeException("Cannot have more than one host");
                        }
                        addresses.add(XmppStringUtils.parseLocalpart(jid));
                    }
                    break;
                /**
                 * end tag
                 */
                case XmlPullParser.END_TAG:
                    elementStack.pop();
                    break;
            }
            eventType = parser.next();
        }

        // With no address elements, the host stays null and the list is empty.
        return new MultipleAddresses(addresses, host);
    }

    public MultipleAddresses parse(CharSequence addressesXML)
            throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(addressesXML.toString()));

        // Depth 0 never matches an end tag, because the root closes at depth 1, so the loop runs
        // until END_DOCUMENT. The first event is START_DOCUMENT, which the switch ignores.
        return parse(parser, 0);
    }
}
