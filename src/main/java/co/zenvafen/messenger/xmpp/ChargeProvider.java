/*
 * Parses a charge element into a ChargeExtension by handing each child element to a sub-provider
 * chosen by the child's name and version attribute. Providers for geoloc and media at their client
 * versions are registered at construction. If the charge element's own version is above the
 * client's, or a child's name and version have no provider, a needs-upgrade instance is returned
 * in place of anything parsed.
 */
package co.zenvafen.messenger.xmpp;

import java.io.IOException;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChargeProvider extends PacketExtensionProvider<ChargeExtension> {
    private static final String NO_NAMESPACE = "";

    private final Map<String, PacketExtensionProvider<? extends PacketExtension>> extensionProviders =
            new ConcurrentHashMap<>();

    public ChargeProvider() {
        addExtensionProvider(GeoLocation.ELEMENT, GeoLocation.CLIENT_VERSION,
                new GeoLocationProvider());
        addExtensionProvider(Media.ELEMENT, Media.CLIENT_VERSION, new MediaProvider());
    }

    /**
     * For example, geoloc at version 1 gives the key "geoloc 1", so a geoloc at version 2 finds no
     * provider.
     */
    private static String makeKey(String elementName, long version) {
        return String.format("%s %d", elementName, version);
    }

    /**
     * Helper method which checks to see if we've hit the end of the sub-document.
     */
    private static boolean isEndOfSubDocument(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException {
        // An END_TAG reports the same depth as its start tag, so an end tag at initialDepth closes
        // the element the parse began on.
        int event = parser.getEventType();
        boolean isEndOfSubDocument = event == XmlPullParser.END_DOCUMENT;
        boolean isEndOfChargeElement = event == XmlPullParser.END_TAG
                                       &&
                                       parser.getDepth() == initialDepth;
        return isEndOfSubDocument || isEndOfChargeElement;
    }

    /**
     * Moves the parser to the closing tag at initialDepth, or to the document end, discarding
     * everything in between.
     */
    private static void ignoreTheRest(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException {
        while (!isEndOfSubDocument(parser, initialDepth)) {
            parser.next();
        }

    }

    private void addExtensionProvider(
            String elementName, long version,
            PacketExtensionProvider<? extends PacketExtension> provider)
    {
        this.extensionProviders.put(makeKey(elementName, version),
                                    provider);
    }

    @Override
    public ChargeExtension parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException, SmackException
    {
        Stack<String> elementStack = new Stack<>();
        ChargeExtension result;

        /**
         * If we found a version higher than the client is aware of, the client needs to upgrade
         */
        long serverVersion = Long.parseLong(parser.getAttributeValue(NO_NAMESPACE,
                                                                     ChargeExtension.ATTRIBUTE_VERSION));
        // The version attribute is required: if it is missing or not a number, Long.parseLong
        // throws NumberFormatException. With CLIENT_VERSION 1, version="2" takes the upgrade
        // branch, which returns without reading the children.
        if (serverVersion > ChargeExtension.CLIENT_VERSION) {
            result = ChargeExtension.newNeedsUpgradeMessage();
        } else {
            result = new ChargeExtension();
            int eventType = parser.getEventType();

            while (!isEndOfSubDocument(parser, initialDepth)) {
                switch (eventType) {
                    /**
                     * start tag
                     */
                    case XmlPullParser.START_TAG:
                        elementStack.push(parser.getName());

                        String elementName = parser.getName();

                        // The first start tag seen is the charge element itself, which leaves the
                        // stack at size 1 and is skipped. Later start tags reaching this loop are
                        // child extensions.
                        if (elementStack.size() != 1) {
                            long elementVersion = Long.parseLong(parser
                                    .getAttributeValue(NO_NAMESPACE,
                                                       ChargeExtension.ATTRIBUTE_VERSION));

                            String providerKey = makeKey(elementName, elementVersion);

                            /**
                             * Ignore everything in the rest of this element and report that an
                             * upgrade is needed if we don't recognize the extension.
                             */
                            if (!extensionProviders.containsKey(providerKey)) {
                                // Skips to the charge closing tag and drops any extensions already
                                // parsed.
                                ignoreTheRest(parser, initialDepth);
                                result = ChargeExtension.newNeedsUpgradeMessage();
                                return result;
                            } else {
                                // The sub-provider gets the child's depth so it stops on the
                                // child's closing tag; the next() at the bottom of the loop then
                                // moves past it.
                                PacketExtension extension =
                                        extensionProviders.get(providerKey)
                                                .parse(parser, parser.getDepth());

                                result.addExtension(extension);
                            }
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
        }

        return result;
    }
}
