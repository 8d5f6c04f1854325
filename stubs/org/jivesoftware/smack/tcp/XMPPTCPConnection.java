// Stand-in for smack-tcp 4.1.0-beta1's org.jivesoftware.smack.tcp.XMPPTCPConnection (smack-tcp
// 4.1.0-beta1 is not served by Maven Central), on smack-core's AbstractXMPPConnection, with the two
// members this app's server needs: setAckAnswerListener and addCustomElementListener.
package org.jivesoftware.smack.tcp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.ConnectionException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMLListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.XMPPException.StreamErrorException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.PlainStreamElement;
import org.jivesoftware.smack.packet.StreamOpen;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.packet.SaslStreamElements.Success;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.ParserUtils;
import org.jivesoftware.smack.util.dns.HostAddress;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An XMPP connection over a socket made by the configuration's socket factory (an SSL socket
 * factory gives TLS from the first byte). A reader thread parses what the server sends: stanzas go
 * to core's collectors, listeners and IQ request handlers; SASL elements to core's
 * SASLAuthentication; the server's top-level {@code <a/>} and the named custom elements to their
 * {@link XMLListener}s. Writes are synchronous.
 */
public class XMPPTCPConnection extends AbstractXMPPConnection {

    private static final Logger LOGGER = Logger.getLogger(XMPPTCPConnection.class.getName());

    private static final String STREAM_NAMESPACE = "http://etherx.jabber.org/streams";
    private static final String SASL_NAMESPACE = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String SM_NAMESPACE = "urn:xmpp:sm:3";

    static {
        // Keeps the server's stream management offer among the stream features core collects.
        ProviderManager.addStreamFeatureProvider("sm", SM_NAMESPACE, new PacketExtensionProvider<PacketExtension>() {
            @Override
            public PacketExtension parse(XmlPullParser parser, int initialDepth) {
                return new DefaultPacketExtension("sm", SM_NAMESPACE);
            }
        });
    }

    private final XMPPTCPConnectionConfiguration tcpConfig;
    private final Object writeLock = new Object();
    private final Map<String, XMLListener> customElementListeners = new ConcurrentHashMap<>();
    private volatile XMLListener ackAnswerListener;

    private boolean useStreamManagement;
    private volatile boolean streamManagementEnabled;
    // Stanzas received since stream management was enabled; touched by the reader thread only.
    private long handledStanzaCount;

    private volatile Socket socket;
    private volatile boolean done = true;
    private volatile String connectionID;
    // Used by the reader thread only, once it has started.
    private XmlPullParser parser;

    public XMPPTCPConnection(XMPPTCPConnectionConfiguration config) {
        super(config);
        tcpConfig = config;
        // Top-level elements reach their listeners through core's listener path, so each is handled
        // after the stanzas that arrived before it.
        addSyncPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                ((TopLevelElement) packet).deliver();
            }
        }, new PacketTypeFilter(TopLevelElement.class));
        for (ConnectionCreationListener listener : getConnectionCreationListeners()) {
            listener.connectionCreated(this);
        }
    }

    /**
     * When set and the server offers stream management (XEP-0198), it is enabled after resource
     * binding and the server's ack requests are answered.
     */
    public void setUseStreamManagement(boolean useStreamManagement) {
        this.useStreamManagement = useStreamManagement;
    }

    /**
     * Sets the listener for the server's top-level {@code <a/>} (its ack of a sent stanza); it is
     * called with the parser on that element.
     */
    public void setAckAnswerListener(XMLListener listener) {
        ackAnswerListener = listener;
    }

    /**
     * Adds the listener for the server's top-level elements of that name; it is called with the
     * parser on the element.
     */
    public void addCustomElementListener(String elementName, XMLListener listener) {
        customElementListeners.put(elementName, listener);
    }

    @Override
    public String getConnectionID() {
        return connectionID;
    }

    @Override
    public boolean isSecureConnection() {
        return socket instanceof SSLSocket;
    }

    @Override
    public boolean isUsingCompression() {
        // Always false: smack-tcp can negotiate stream compression, but this stub never does.
        return false;
    }

    @Override
    protected void connectInternal() throws SmackException, IOException, XMPPException {
        // There is no STARTTLS here. TLS comes only from an SSL socket factory, while smack-tcp
        // negotiates STARTTLS after the stream opens.
        openSocket();
        done = false;
        streamManagementEnabled = false;
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
        initDebugger();
        try {
            parser = PacketParserUtils.newXmppParser(reader);
            final Socket readerSocket = socket;
            Thread readerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readStream(readerSocket);
                }
            }, "Smack Packet Reader (" + getConnectionCounter() + ")");
            readerThread.setDaemon(true);
            readerThread.start();

            send(new StreamOpen(getServiceName()));
            // Login can start once the server has offered its SASL mechanisms.
            saslFeatureReceived.checkIfSuccessOrWaitOrThrow();
        } catch (XmlPullParserException e) {
            shutdown();
            throw new SmackException(e);
        } catch (SmackException e) {
            shutdown();
            throw e;
        }
        connected = true;
        callConnectionConnectedListener();
    }

    private void openSocket() throws SmackException, IOException {
        try {
            populateHostAddresses();
        } catch (Exception e) {
            throw new SmackException(e);
        }
        SocketFactory socketFactory = config.getSocketFactory();
        if (socketFactory == null) {
            socketFactory = SocketFactory.getDefault();
        }
        List<HostAddress> failedAddresses = new LinkedList<>();
        for (HostAddress hostAddress : hostAddresses) {
            Socket s = socketFactory.createSocket();
            try {
                s.connect(new InetSocketAddress(hostAddress.getFQDN(), hostAddress.getPort()), tcpConfig.getConnectTimeout());
                if (s instanceof SSLSocket) {
                    // The handshake gets the same time limit as the connect.
                    s.setSoTimeout(tcpConfig.getConnectTimeout());
                    ((SSLSocket) s).startHandshake();
                    s.setSoTimeout(0);
                }
            } catch (IOException e) {
                s.close();
                hostAddress.setException(e);
                failedAddresses.add(hostAddress);
                continue;
            }
            socket = s;
            host = hostAddress.getFQDN();
            port = hostAddress.getPort();
            return;
        }
        throw ConnectionException.from(failedAddresses);
    }

    @Override
    protected void loginNonAnonymously(String username, String password, String resource)
            throws XMPPException, SmackException, IOException {
        throwNotConnectedExceptionIfAppropriate();
        throwAlreadyLoggedInExceptionIfAppropriate();
        getSASLAuthentication().authenticate(username, password, resource);
        afterSaslAuthentication(resource);
    }

    @Override
    protected void loginAnonymously() throws XMPPException, SmackException, IOException {
        throwNotConnectedExceptionIfAppropriate();
        throwAlreadyLoggedInExceptionIfAppropriate();
        getSASLAuthentication().authenticateAnonymously();
        afterSaslAuthentication(null);
    }

    private void afterSaslAuthentication(String resource) throws XMPPException, SmackException, IOException {
        // The stream restarts after SASL success; the reader already reads it with a new parser.
        send(new StreamOpen(getServiceName()));
        bindResourceAndEstablishSession(resource);
        // Only enables stream management and answers acks, with no stream resumption, unlike
        // smack-tcp's XEP-0198 support.
        if (useStreamManagement && hasFeature("sm", SM_NAMESPACE)) {
            send(new Nonza("<enable xmlns='" + SM_NAMESPACE + "'/>"));
        }
        afterSuccessfulLogin(false);
    }

    @Override
    protected void sendPacketInternal(Packet packet) throws NotConnectedException {
        write(packet.toXML());
    }

    @Override
    public void send(PlainStreamElement element) throws NotConnectedException {
        write(element.toXML());
    }

    /**
     * Writes straight to the socket on the caller's thread, while smack-tcp queues stanzas for a
     * writer thread of its own.
     */
    private void write(CharSequence xml) throws NotConnectedException {
        IOException failure;
        synchronized (writeLock) {
            if (done) {
                throw new NotConnectedException();
            }
            try {
                writer.write(xml.toString());
                writer.flush();
                return;
            } catch (IOException e) {
                failure = e;
            }
        }
        notifyConnectionError(failure);
        throw new NotConnectedException();
    }

    /**
     * Sends {@code </stream:stream>} and closes the socket; core's disconnect sends the unavailable
     * presence before.
     */
    @Override
    protected void shutdown() {
        synchronized (writeLock) {
            if (done) {
                return;
            }
            done = true;
            try {
                writer.write("</stream:stream>");
                writer.flush();
            } catch (IOException e) {
                LOGGER.log(Level.FINE, "Could not close the stream", e);
            }
        }
        try {
            socket.close();
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "Could not close the socket", e);
        }
        setWasAuthenticated();
        authenticated = false;
        connected = false;
        streamManagementEnabled = false;
    }

    private void notifyConnectionError(Exception e) {
        boolean wasConnected;
        synchronized (this) {
            if (done) {
                return;
            }
            wasConnected = connected;
            shutdown();
        }
        // Wakes a connect or login that waits for the server.
        saslFeatureReceived.reportFailure(new SmackException(e));
        lastFeaturesReceived.reportFailure(e);
        getSASLAuthentication().authenticationFailed(e);
        if (wasConnected) {
            callConnectionClosedOnErrorListener(e);
        }
    }

    /**
     * Reads until the connection on that socket is shut down or fails.
     */
    private void readStream(Socket readerSocket) {
        try {
            int eventType = parser.getEventType();
            while (!done && socket == readerSocket) {
                if (eventType == XmlPullParser.START_TAG) {
                    handleTopLevelElement();
                } else if (eventType == XmlPullParser.END_TAG && "stream".equals(parser.getName())) {
                    throw new SmackException("The server closed the stream");
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    throw new SmackException("The stream ended");
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            if (!done && socket == readerSocket) {
                notifyConnectionError(e);
            }
        }
    }

    /**
     * Handles the element the parser is on and leaves the parser on its end tag (or, for the
     * stream's opening tag, on that tag).
     */
    private void handleTopLevelElement() throws Exception {
        String name = parser.getName();
        String namespace = parser.getNamespace();
        if (name.equals("message") || name.equals("iq") || name.equals("presence")) {
            parseAndProcessStanza(parser);
            if (streamManagementEnabled) {
                handledStanzaCount++;
            }
        } else if (name.equals("stream")) {
            connectionID = parser.getAttributeValue("", "id");
        } else if (name.equals("features")) {
            parseFeatures(parser);
        } else if (name.equals("error") && STREAM_NAMESPACE.equals(namespace)) {
            throw new StreamErrorException(PacketParserUtils.parseStreamError(parser));
        } else if (name.equals("challenge") && SASL_NAMESPACE.equals(namespace)) {
            getSASLAuthentication().challengeReceived(parser.nextText());
        } else if (name.equals("success") && SASL_NAMESPACE.equals(namespace)) {
            Success success = new Success(parser.nextText());
            // The server sends its new stream only after the client's new stream header, which
            // login sends once authenticated() below has let it go on: the new parser starts clean.
            parser = PacketParserUtils.newXmppParser(reader);
            getSASLAuthentication().authenticated(success);
        } else if (name.equals("failure") && SASL_NAMESPACE.equals(namespace)) {
            getSASLAuthentication().authenticationFailed(PacketParserUtils.parseSASLFailure(parser));
        } else if (SM_NAMESPACE.equals(namespace)) {
            if (name.equals("enabled")) {
                handledStanzaCount = 0;
                streamManagementEnabled = true;
            } else if (name.equals("r")) {
                send(new Nonza("<a xmlns='" + SM_NAMESPACE + "' h='" + (handledStanzaCount & 0xffffffffL) + "'/>"));
            }
            ParserUtils.forwardToEndTagOfDepth(parser, parser.getDepth());
        } else if (name.equals("a") && ackAnswerListener != null) {
            deliverInOrder(ackAnswerListener);
        } else if (customElementListeners.containsKey(name)) {
            deliverInOrder(customElementListeners.get(name));
        } else {
            ParserUtils.forwardToEndTagOfDepth(parser, parser.getDepth());
        }
    }

    private void deliverInOrder(XMLListener listener) throws Exception {
        processPacket(new TopLevelElement(PacketParserUtils.parseElement(parser).toString(), listener));
    }

    /**
     * A top-level element that is no stanza, carried through core's listener path to its listener.
     */
    private static final class TopLevelElement extends Packet {
        private final String xml;
        private final XMLListener listener;

        private TopLevelElement(String xml, XMLListener listener) {
            this.xml = xml;
            this.listener = listener;
        }

        @Override
        public CharSequence toXML() {
            return xml;
        }

        private void deliver() {
            try {
                listener.process(PacketParserUtils.getParserFor(xml));
            } catch (XmlPullParserException | IOException e) {
                LOGGER.log(Level.WARNING, "Could not parse " + xml, e);
            }
        }
    }

    /**
     * A stream element given as its XML.
     */
    private static final class Nonza implements PlainStreamElement {
        private final String xml;

        private Nonza(String xml) {
            this.xml = xml;
        }

        @Override
        public CharSequence toXML() {
            return xml;
        }
    }
}
