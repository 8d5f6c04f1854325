/*
 * Holds child packet extensions inside one charge element and writes them after a version
 * attribute fixed at CLIENT_VERSION. Children are kept in arrival order and sorted by element name
 * only when a lookup needs it, so containsExtension and getSingleExtension share one lazy sort and
 * binary search. A separate flag marks instances that ChargeProvider builds when it meets content
 * newer than this client understands.
 */
package co.zenvafen.messenger.xmpp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class ChargeExtension implements PacketExtension {

    public static final String NAMESPACE = "urn:charge.co:xmpp-extension";

    public static final String ELEMENT = "charge";

    public static final String ATTRIBUTE_VERSION = "version";

    private final ArrayList<PacketExtension> extensions = new ArrayList<PacketExtension>();

    public static final long CLIENT_VERSION = 1;

    private boolean needsUpgrade = false;

    /**
     * Every add sets this and sort clears it, so a run of adds costs one sort at the next lookup.
     */
    private boolean sortDirty = false;

    public ChargeExtension() { }

    public static ChargeExtension newNeedsUpgradeMessage() {
        ChargeExtension ext = new ChargeExtension();
        ext.needsUpgrade = true;
        return ext;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String getElementName() {
        return ELEMENT;
    }

    public void addExtension(PacketExtension extension) {
        extensions.add(extension);
        sortDirty = true;
    }

    private void sort() {
        if (sortDirty) {
            Collections.sort(extensions, new Comparator<PacketExtension>() {
                @Override
                public int compare(PacketExtension o1, PacketExtension o2) {
                    return o1.getElementName().compareTo(o2.getElementName());
                }
            });
            sortDirty = false;
        }
    }


    private int getExtensionIndex(final String elementName) {
        sort();

        // The list holds extensions but the key is a String, so the comparator reads a name from
        // either side. A negative result means the name is absent. With duplicate names, any one
        // matching index may come back.
        return Collections.binarySearch(extensions, elementName, new Comparator<Object>() {
           @Override
           public int compare(Object o1, Object o2) {
               String key1 = (o1 instanceof PacketExtension) ? ((PacketExtension) o1).getElementName() : o1.toString();
               String key2 = (o2 instanceof PacketExtension) ? ((PacketExtension) o2).getElementName() : o2.toString();
               return key1.compareTo(key2);
           }
        });
    }

    public boolean containsExtension(String elementName) {
        return getExtensionIndex(elementName) >= 0;
    }

    public boolean isNeedsUpgrade() {
        return needsUpgrade;
    }

    public PacketExtension getSingleExtension(String elementName) {
        // The name must be present: a negative search result makes ArrayList.get throw
        // IndexOutOfBoundsException, so call containsExtension first.
        return extensions.get(getExtensionIndex(elementName));
    }

    public CharSequence toXML() {
        XmlStringBuilder b = new XmlStringBuilder(this).
                attribute(ATTRIBUTE_VERSION, String.valueOf(CLIENT_VERSION)).rightAngleBracket();

        // Children are written in insertion order unless a lookup has already sorted the list. The
        // needs-upgrade flag is never written.
        for (PacketExtension extension : extensions) {
            b.append(extension.toXML());
        }

        return b.closeElement(ELEMENT);
    }

}
