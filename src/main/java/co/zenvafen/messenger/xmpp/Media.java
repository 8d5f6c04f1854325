/*
 * Describes a media item by its URL, MIME type, pixel height and width, and an optional thumbnail
 * URL. It is written as an empty media element whose attributes MediaProvider reads back.
 * ChargeProvider registers MediaProvider under the same CLIENT_VERSION that is written here as the
 * version attribute.
 */
package co.zenvafen.messenger.xmpp;

import java.net.URL;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class Media implements PacketExtension {

    static final long CLIENT_VERSION = 1;

    public static final String ELEMENT = "media";

    public static final String NAMESPACE = "urn:charge.co:media";

    static final String MIME_TYPE_ATTRIBUTE_NAME = "mime-type";

    static final String URL_ATTRIBUTE_NAME = "url";

    static final String THUMBNAIL_URL_ATTRIBUTE_NAME = "thumbnailUrl";

    static final String HEIGHT_ATTRIBUTE_NAME = "height";

    static final String WIDTH_ATTRIBUTE_NAME = "width";

    private final String url;

    private final String mimeType;

    private final int height;

    private final int width;

    /**
     * Optional, and held as a URL rather than a string like url; null means there is no thumbnail.
     */
    private final URL thumbnailUrl;

    public Media(String url, String mimeType, int height, int width, URL thumbnailUrl) {
        this.url = url;
        this.mimeType = mimeType;
        this.height = height;
        this.width = width;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getUrl() {
        return url;
    }

    public URL getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public CharSequence toXML() {
        // Every attribute except the thumbnail is always written. For example, height 480 and
        // width 640 become height="480" and width="640".
        XmlStringBuilder b = new XmlStringBuilder().halfOpenElement(this)
                .attribute("version", String.valueOf(CLIENT_VERSION))
                .attribute(URL_ATTRIBUTE_NAME, url)
                .attribute(MIME_TYPE_ATTRIBUTE_NAME, mimeType)
                .attribute(HEIGHT_ATTRIBUTE_NAME, height)
                .attribute(WIDTH_ATTRIBUTE_NAME, width);

        // The thumbnail attribute is left out when there is none, and MediaProvider reads that
        // back as a null thumbnail.
        if (thumbnailUrl != null) {
            b.attribute(THUMBNAIL_URL_ATTRIBUTE_NAME, thumbnailUrl.toString());
        }

        return b.closeEmptyElement();
    }
}
