/*
 * Reads a media element's attributes into a Media. It then moves the parser off the start tag, so
 * the parser is left on the media end tag for the caller.
 */
package co.zenvafen.messenger.xmpp;

import co.zenvafen.messenger.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaProvider extends PacketExtensionProvider<Media> {

    @Override
    public Media parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException, SmackException {

        // Attributes are read in the empty namespace; any missing one comes back null.
        String url = parser.getAttributeValue("", Media.URL_ATTRIBUTE_NAME);
        String mimeType = parser.getAttributeValue("", Media.MIME_TYPE_ATTRIBUTE_NAME);
        String height = parser.getAttributeValue("", Media.HEIGHT_ATTRIBUTE_NAME);
        String width = parser.getAttributeValue("", Media.WIDTH_ATTRIBUTE_NAME);
        URL thumbnailUrl = null;
        String thumbnailString = parser.getAttributeValue("", Media.THUMBNAIL_URL_ATTRIBUTE_NAME);

        if (thumbnailString != null) {
            try {
                // A malformed thumbnail URL is logged and dropped, so the Media is still built,
                // with a null thumbnail.
                thumbnailUrl = new URL(parser
                                .getAttributeValue("", Media.THUMBNAIL_URL_ATTRIBUTE_NAME));
            } catch (MalformedURLException e) {
                Log.e(this, e);
            }
        }

        // advance past the empty media element
        parser.next();

        // Height and width are required: Integer.valueOf throws NumberFormatException when either
        // is missing or not an integer.
        return new Media(url, mimeType, Integer.valueOf(height), Integer.valueOf(width), thumbnailUrl);

    }
}
