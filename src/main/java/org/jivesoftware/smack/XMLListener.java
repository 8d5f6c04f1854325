package org.jivesoftware.smack;

import org.xmlpull.v1.XmlPullParser;

/**
 * Listener that gets to process incoming XML through a pull parser.
 */
public interface XMLListener {

    /**
     * Processes incoming XML.
     *
     * @param parser
     *            the parser positioned on the incoming XML.
     * @return true if the XML was handled.
     */
    boolean process(XmlPullParser parser);
}
