/*
 * Rebuilds a GeoLocation from a geoloc element by walking pull-parser events until the closing tag
 * at the starting depth. A stack of open element names tells which child a text event belongs to.
 * Only text directly inside lat, lon or description under geoloc is kept, and it is trimmed.
 */
package co.zenvafen.messenger.xmpp;

import java.io.IOException;
import java.util.Stack;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GeoLocationProvider extends PacketExtensionProvider<GeoLocation> {

    /**
     * Helper method which checks to see if we've hit the end of the sub-document.
     */
    private static boolean isEndOfSubDocument(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException {
        // Ends at the geoloc closing tag, matched by depth, or at the document end if the input
        // stops early.
        int event = parser.getEventType();
        boolean isEndOfSubDocument = event == XmlPullParser.END_DOCUMENT;
        boolean isEndOfGeoLocationElement = event == XmlPullParser.END_TAG
                                            && parser.getDepth() == initialDepth;
        return isEndOfSubDocument || isEndOfGeoLocationElement;
    }

    /**
     * Null-safe equality: true when both arguments are the same reference or both are null;
     * otherwise delegates to a.equals(b).
     */
    public static boolean equals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    @Override
    public GeoLocation parse(XmlPullParser parser, int depth)
            throws XmlPullParserException, IOException, SmackException {
        int eventType;
        Stack<String> elementStack = new Stack<>();
        String lat = null, lon = null, description = null, type = null;

        eventType = parser.getEventType();

        while (!isEndOfSubDocument(parser, depth)) {
            switch (eventType) {
                /**
                 * start tag
                 */
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals(GeoLocation.ELEMENT)) {
                        // A null namespace matches the attribute in any namespace; a missing type
                        // attribute leaves type null.
                        type = parser.getAttributeValue(null, GeoLocation.TYPE_ATTRIBUTE);
                    }

                    elementStack.push(parser.getName());
                    break;
                /**
                 * text
                 */
                case XmlPullParser.TEXT:
                    // Size 2 with geoloc at the bottom means the text sits directly inside a child
                    // of geoloc. For example, text "  51.5 " in lat yields lat "51.5". Deeper text
                    // and text in unknown children are ignored.
                    if (elementStack.size() == 2
                            && equals(elementStack.get(0), GeoLocation.ELEMENT)) {
                        switch (elementStack.get(1)) {
                            case GeoLocation.LATITUDE_ELEMENT:
                                lat = parser.getText().trim();
                                break;

                            case GeoLocation.LONGITUDE_ELEMENT:
                                lon = parser.getText().trim();
                                break;

                            case GeoLocation.DESCRIPTION_ELEMENT:
                                description = parser.getText().trim();
                                break;

                            default:
                                break;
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

        // Any child that never appeared stays null in the result.
        return new GeoLocation(lat, lon, description, type);
    }
}
