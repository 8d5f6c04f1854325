/*
 * Value object for a location, holding latitude, longitude, an optional description and a type,
 * all as strings. It is written as a geoloc element with a version attribute, and
 * GeoLocationProvider reads that same shape back.
 */
package co.zenvafen.messenger.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class GeoLocation implements PacketExtension {

    public static final String NAMESPACE = "http://jabber.org/protocol/geoloc";

    public static final String ELEMENT = "geoloc";

    static final String TYPE_ATTRIBUTE = "type";

    static final String LATITUDE_ELEMENT = "lat";

    static final String LONGITUDE_ELEMENT = "lon";

    static final String DESCRIPTION_ELEMENT = "description";

    /**
     * This is the only type value defined here; the constructor accepts any string.
     */
    public static final String SELF_TYPE = "self";

    private final String type;

    private final String latitude;

    private final String longitude;

    private final String description;

    /**
     * Written as the version attribute and also used in ChargeProvider's lookup key, so changing
     * it changes which incoming geoloc elements are accepted.
     */
    public static final long CLIENT_VERSION = 1;

    public GeoLocation(String latitude, String longitude, String description, String type) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = description;
        this.type = type;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder b = new XmlStringBuilder().halfOpenElement(this).
                attribute("version", String.valueOf(CLIENT_VERSION)).attribute(TYPE_ATTRIBUTE, type).
                rightAngleBracket();
        b.element(LATITUDE_ELEMENT, latitude);
        b.element(LONGITUDE_ELEMENT, longitude);
        // A null description is written as an empty description element. For example, lat "1.5",
        // lon "2" and no description give lat and lon children plus an empty description child.
        b.element(DESCRIPTION_ELEMENT, description==null ? "" : description);
        return b.closeElement(ELEMENT);
    }
}
