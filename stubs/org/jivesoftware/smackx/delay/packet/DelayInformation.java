// Stand-in for smack-extensions 4.1.0-beta1's org.jivesoftware.smackx.delay.packet.DelayInformation
// (smack-extensions 4.1.0-beta1 is not served by Maven Central).
package org.jivesoftware.smackx.delay.packet;

import java.util.Date;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jxmpp.util.XmppDateTime;

/**
 * Delayed delivery (XEP-0203): {@code <delay xmlns='urn:xmpp:delay' stamp='…'/>}, the time the
 * server first received the stanza.
 */
public class DelayInformation implements PacketExtension {

    public static final String ELEMENT = "delay";

    public static final String NAMESPACE = "urn:xmpp:delay";

    /**
     * Only the stamp; Smack's class also keeps the optional from and reason.
     */
    private final Date stamp;

    public DelayInformation(Date stamp) {
        this.stamp = stamp;
    }

    public Date getStamp() {
        return stamp;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("stamp", XmppDateTime.formatXEP0082Date(stamp));
        xml.closeEmptyElement();
        return xml;
    }
}
