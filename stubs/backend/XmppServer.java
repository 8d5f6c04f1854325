/*
 * Stands in for the messenger's XMPP server, xmpp.messenger.example port 5223, TLS from the first
 * byte (the context Backend.sslContext() gives). Login is SASL SCRAM-SHA-1 with the account's
 * number and its current token, then resource binding. The server acknowledges each message a
 * client sends with a top-level <a i='<uuid>' ustamp='<epoch ms>'/>, keeps it (Conversations) and
 * routes it to every participant named in its <addresses>, stamped with <delay> and the author's
 * <nick>; what a user has not acknowledged with its own <a i/> is delivered again at its next
 * login. It also passes on chat states and read receipts (those of users who turned read
 * receipts off are kept but not passed on), answers the recent messages inside
 * <batch-start/>...<batch-end/>, history by participant hash, single messages, and takes the
 * keepalive <b/>.
 */
package backend;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class XmppServer {
    static final String DOMAIN = "xmpp.messenger.example";
    private static final int PORT = 5223;
    private static final int SCRAM_ITERATIONS = 4096;
    private static final String NS_STREAMS = "http://etherx.jabber.org/streams";
    private static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    private static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    private static final String NS_ADDRESS = "http://jabber.org/protocol/address";
    private static final String NS_CHAT_STATES = "http://jabber.org/protocol/chatstates";
    private static final String NS_CHARGE = "urn:charge.co:xmpp-extension";
    private static final String NS_LAST_READ = "urn:charge.co:last-message-read";
    private static final String NS_IQ_ERROR = "urn:charge.co:iq-error";
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final SecureRandom random = new SecureRandom();

    /** Number -> its bound sessions. */
    private static final Map<String, Set<Session>> sessions = new HashMap<>();
    /** Number -> keepalives received from it. */
    private static final Map<String, Integer> keepalives = new HashMap<>();
    /** Number -> its failed logins. */
    private static final Map<String, Integer> loginFailures = new HashMap<>();
    /** Set by a test: messages clients send are taken by nobody (not kept, routed nor acknowledged). */
    static volatile boolean withholdAcks;

    private XmppServer() {
    }

    static void start(SSLContext context) throws IOException {
        ServerSocket server = context.getServerSocketFactory().createServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                try {
                    daemon(new Session(server.accept()), "xmpp-session");
                } catch (IOException e) {
                    System.err.println("XMPP: accept failed: " + e);
                }
            }
        }, "xmpp-accept");
    }

    private static void daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    static synchronized boolean isOnline(String number) {
        return sessions.containsKey(number);
    }

    static synchronized int keepalives(String number) {
        return keepalives.getOrDefault(number, 0);
    }

    private static synchronized void keepalive(String number) {
        keepalives.merge(number, 1, Integer::sum);
    }

    static synchronized int loginFailures(String number) {
        return loginFailures.getOrDefault(number, 0);
    }

    private static synchronized void loginFailed(String number) {
        loginFailures.merge(number, 1, Integer::sum);
    }

    private static synchronized void register(Session session) {
        sessions.computeIfAbsent(session.user, k -> new HashSet<>()).add(session);
    }

    private static synchronized void unregister(Session session) {
        Set<Session> own = sessions.get(session.user);
        if (own != null && own.remove(session) && own.isEmpty()) {
            sessions.remove(session.user);
        }
    }

    /** Sends the stanza to every bound session of the number. */
    private static void deliver(String number, String xml) {
        List<Session> targets;
        synchronized (XmppServer.class) {
            targets = new ArrayList<>(sessions.getOrDefault(number, new HashSet<>()));
        }
        for (Session session : targets) {
            session.send(xml);
        }
    }

    private static String jid(String number) {
        return number + "@" + DOMAIN;
    }

    private static String localpart(String jid) {
        String bare = jid.trim();
        int at = bare.indexOf('@');
        return at < 0 ? bare : bare.substring(0, at);
    }

    private static String addresses(Set<String> participants) {
        StringBuilder xml = new StringBuilder("<addresses xmlns='" + NS_ADDRESS + "'>");
        for (String number : participants) {
            xml.append("<address>").append(escape(jid(number))).append("</address>");
        }
        return xml.append("</addresses>").toString();
    }

    /** A kept message as delivered to one of its participants. */
    private static String delivered(Conversations.Stored message, String to) {
        StringBuilder xml = new StringBuilder("<message from='").append(escape(jid(message.author))).append("/r' to='")
                .append(escape(jid(to))).append("' type='chat' id='").append(escape(message.uuid)).append("'><body>")
                .append(escape(message.body)).append("</body>").append(addresses(message.participants))
                .append("<delay xmlns='urn:xmpp:delay' stamp='").append(STAMP.format(Instant.ofEpochMilli(message.stamp)))
                .append("'/><nick xmlns='http://jabber.org/protocol/nick'");
        String firstName = Store.firstName(message.author);
        String lastName = Store.lastName(message.author);
        if (firstName != null) {
            xml.append(" firstName='").append(escape(firstName)).append('\'');
        }
        if (lastName != null) {
            xml.append(" lastName='").append(escape(lastName)).append('\'');
        }
        return xml.append("/>").append(message.extensions).append("</message>").toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    /** One client connection. */
    private static final class Session implements Runnable {
        private final Socket socket;
        private Writer out;
        /** The number that logged in, once SASL has succeeded. */
        private String user;
        private boolean bound;
        // SCRAM state between <auth> and <response>.
        private String scramUser;
        private String clientFirstBare;
        private String serverFirst;
        private String nonce;
        private byte[] salt;

        Session(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (Socket closing = socket) {
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                XMLInputFactory factory = XMLInputFactory.newDefaultFactory();
                factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                factory.setProperty(XMLInputFactory.IS_COALESCING, true);
                XMLStreamReader reader = factory.createXMLStreamReader(socket.getInputStream(), "UTF-8");
                while (reader.hasNext()) {
                    int event = reader.next();
                    if (event == XMLStreamConstants.START_ELEMENT) {
                        if ("stream".equals(reader.getLocalName()) && NS_STREAMS.equals(reader.getNamespaceURI())) {
                            openStream();
                        } else {
                            handle(Element.read(reader));
                        }
                    } else if (event == XMLStreamConstants.END_ELEMENT) {
                        // Elements are read whole, so only the end of a stream comes here.
                        send("</stream:stream>");
                        break;
                    }
                }
            } catch (IOException | XMLStreamException | RuntimeException e) {
                if (bound) {
                    System.err.println("XMPP: session of " + user + " ended: " + e);
                }
            } finally {
                if (bound) {
                    unregister(this);
                }
            }
        }

        synchronized void send(String xml) {
            try {
                out.write(xml);
                out.flush();
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // The reader ends the session.
                }
            }
        }

        /** Answers a client's stream header: before login the SASL offer, after it the binding. */
        private void openStream() {
            send("<stream:stream xmlns='jabber:client' xmlns:stream='" + NS_STREAMS + "' id='"
                    + Integer.toHexString(random.nextInt()) + "' from='" + DOMAIN + "' version='1.0'><stream:features>"
                    + (user == null ? "<mechanisms xmlns='" + NS_SASL + "'><mechanism>SCRAM-SHA-1</mechanism></mechanisms>"
                    : "<bind xmlns='" + NS_BIND + "'/>") + "</stream:features>");
        }

        private void handle(Element element) throws IOException {
            switch (element.name) {
                case "auth":
                    auth(element);
                    break;
                case "response":
                    response(element);
                    break;
                case "iq":
                    iq(element);
                    break;
                case "message":
                    if (bound) {
                        message(element);
                    }
                    break;
                case "a":
                    if (bound && element.attribute("i") != null) {
                        Conversations.ack(user, element.attribute("i"));
                    }
                    break;
                case "b":
                    if (bound) {
                        keepalive(user);
                    }
                    break;
                default:
                    // Presence and the rest: nothing to do.
            }
        }

        // ---- SASL SCRAM-SHA-1 (RFC 5802), no channel binding

        private void auth(Element auth) {
            String clientFirst = user == null && "SCRAM-SHA-1".equals(auth.attribute("mechanism")) ? decode(auth.text()) : "";
            int bare = clientFirst.startsWith("n,") ? clientFirst.indexOf(',', 2) + 1 : 0;
            Map<Character, String> attributes = scramAttributes(clientFirst.substring(bare));
            if (bare == 0 || attributes.get('n') == null || attributes.get('r') == null) {
                saslFailure("malformed-request");
                return;
            }
            clientFirstBare = clientFirst.substring(bare);
            scramUser = attributes.get('n').replace("=2C", ",").replace("=3D", "=");
            salt = new byte[16];
            random.nextBytes(salt);
            nonce = attributes.get('r') + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            serverFirst = "r=" + nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + SCRAM_ITERATIONS;
            send("<challenge xmlns='" + NS_SASL + "'>" + encode(serverFirst) + "</challenge>");
        }

        private void response(Element response) {
            String clientFinal = decode(response.text());
            int proofAt = clientFinal.lastIndexOf(",p=");
            String token = scramUser == null ? null : Store.tokenOf(scramUser);
            if (proofAt < 0 || token == null || !nonce.equals(scramAttributes(clientFinal.substring(0, proofAt)).get('r'))) {
                saslFailure("not-authorized");
                return;
            }
            try {
                String authMessage = clientFirstBare + "," + serverFirst + "," + clientFinal.substring(0, proofAt);
                byte[] saltedPassword = hi(token.getBytes(StandardCharsets.UTF_8), salt);
                byte[] clientKey = hmac(saltedPassword, "Client Key".getBytes(StandardCharsets.UTF_8));
                byte[] clientSignature = hmac(MessageDigest.getInstance("SHA-1").digest(clientKey),
                        authMessage.getBytes(StandardCharsets.UTF_8));
                byte[] proof = Base64.getDecoder().decode(clientFinal.substring(proofAt + 3));
                for (int i = 0; i < clientKey.length; i++) {
                    clientKey[i] ^= clientSignature[i];
                }
                if (!MessageDigest.isEqual(clientKey, proof)) {
                    saslFailure("not-authorized");
                    return;
                }
                byte[] serverSignature = hmac(hmac(saltedPassword, "Server Key".getBytes(StandardCharsets.UTF_8)),
                        authMessage.getBytes(StandardCharsets.UTF_8));
                user = scramUser;
                send("<success xmlns='" + NS_SASL + "'>" + encode("v=" + Base64.getEncoder().encodeToString(serverSignature))
                        + "</success>");
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                saslFailure("not-authorized");
            }
        }

        private void saslFailure(String condition) {
            if (scramUser != null) {
                loginFailed(scramUser);
            }
            scramUser = null;
            nonce = "";
            send("<failure xmlns='" + NS_SASL + "'><" + condition + "/></failure>");
        }

        private static byte[] hi(byte[] password, byte[] salt) throws GeneralSecurityException {
            byte[] u = hmac(password, salt, new byte[] {0, 0, 0, 1});
            byte[] result = u.clone();
            for (int i = 1; i < SCRAM_ITERATIONS; i++) {
                u = hmac(password, u);
                for (int j = 0; j < result.length; j++) {
                    result[j] ^= u[j];
                }
            }
            return result;
        }

        private static byte[] hmac(byte[] key, byte[]... data) throws GeneralSecurityException {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            for (byte[] part : data) {
                mac.update(part);
            }
            return mac.doFinal();
        }

        private static Map<Character, String> scramAttributes(String message) {
            Map<Character, String> attributes = new HashMap<>();
            for (String part : message.split(",")) {
                if (part.length() > 1 && part.charAt(1) == '=') {
                    attributes.put(part.charAt(0), part.substring(2));
                }
            }
            return attributes;
        }

        private static String encode(String text) {
            return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        }

        private static String decode(String base64) {
            try {
                return new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return "";
            }
        }

        // ---- Stanzas

        private void iq(Element iq) {
            String id = escape(String.valueOf(iq.attribute("id")));
            String type = iq.attribute("type");
            Element child = iq.children.isEmpty() ? null : iq.children.get(0);
            if (!bound) {
                if (user != null && child != null && "bind".equals(child.name) && "set".equals(type)) {
                    Element resource = child.child("resource");
                    bound = true;
                    send("<iq type='result' id='" + id + "'><bind xmlns='" + NS_BIND + "'><jid>" + escape(jid(user)) + "/"
                            + escape(resource == null || resource.text().isEmpty() ? "r" : resource.text()) + "</jid></bind></iq>");
                    register(this);
                    for (Conversations.Stored message : Conversations.unacknowledged(user)) {
                        send(delivered(message, user));
                    }
                } else if ("get".equals(type) || "set".equals(type)) {
                    iqError(id, "not-authorized", NS_STANZAS);
                }
                return;
            }
            String name = child == null ? "" : child.name;
            if ("last-message-read".equals(name) && "result".equals(type)) {
                readReceipt(id, child.text().trim());
            } else if ("messages-request".equals(name) && "get".equals(type)) {
                if ("true".equals(child.attribute("recent"))) {
                    recent(id);
                } else {
                    history(id, child.attribute("participantHash"), child.attribute("messageUuid"));
                }
            } else if ("message-request".equals(name) && "get".equals(type)) {
                single(id, child.attribute("messageUuid"));
            } else if ("session".equals(name) && "set".equals(type)) {
                send("<iq type='result' id='" + id + "'/>");
            } else if ("get".equals(type) || "set".equals(type)) {
                iqError(id, "service-unavailable", NS_STANZAS);
            }
        }

        private void iqError(String id, String condition, String namespace) {
            send("<iq type='error' id='" + id + "'><error type='cancel'><" + condition + " xmlns='" + namespace
                    + "'/></error></iq>");
        }

        private void message(Element message) {
            String id = message.attribute("id");
            if (id == null || withholdAcks) {
                return;
            }
            Set<String> participants = new TreeSet<>();
            participants.add(user);
            Element addresses = message.child("addresses");
            for (Element address : addresses == null ? new ArrayList<Element>() : addresses.children) {
                participants.add(localpart(address.text()));
            }
            Element chatState = null;
            for (Element child : message.children) {
                if (NS_CHAT_STATES.equals(child.namespace)) {
                    chatState = child;
                }
            }
            if (chatState != null) {
                send("<a i='" + escape(id) + "' ustamp='" + System.currentTimeMillis() + "'/>");
                for (String number : participants) {
                    if (!number.equals(user)) {
                        deliver(number, "<message from='" + escape(jid(user)) + "/r' to='" + escape(jid(number))
                                + "' type='chat' id='" + escape(id) + "'>" + addresses(participants) + "<" + chatState.name
                                + " xmlns='" + NS_CHAT_STATES + "'/></message>");
                    }
                }
                return;
            }
            Element body = message.child("body");
            Element charge = message.child("charge");
            StringBuilder extensions = new StringBuilder();
            if (charge != null && NS_CHARGE.equals(charge.namespace)) {
                charge.write(extensions, null);
            }
            Conversations.Stored stored = Conversations.add(id, user, participants, body == null ? "" : body.text(),
                    extensions.toString());
            send("<a i='" + escape(id) + "' ustamp='" + stored.stamp + "'/>");
            for (String number : stored.participants) {
                if (!number.equals(user)) {
                    deliver(number, delivered(stored, number));
                }
            }
        }

        /** The user has read up to the message: kept, and passed on unless the user turned receipts off there. */
        private void readReceipt(String id, String uuid) {
            Conversations.Stored read = Conversations.message(user, uuid);
            if (!Conversations.markRead(user, uuid) || !Conversations.readReceiptsEnabled(user, read.hash)) {
                return;
            }
            for (String number : read.participants) {
                if (!number.equals(user)) {
                    deliver(number, "<iq type='result' id='" + id + "' from='" + escape(jid(user)) + "/r' to='"
                            + escape(jid(number)) + "'><last-message-read xmlns='" + NS_LAST_READ + "'>" + escape(uuid)
                            + "</last-message-read></iq>");
                }
            }
        }

        private synchronized void recent(String id) {
            send("<batch-start/>");
            for (Conversations.Stored message : Conversations.recent(user)) {
                send(delivered(message, user));
            }
            send("<iq type='result' id='" + id + "'/>");
            send("<batch-end/>");
        }

        private synchronized void history(String id, String participantHash, String before) {
            List<Conversations.Stored> older = participantHash == null ? null
                    : Conversations.history(user, participantHash, before);
            if (older == null) {
                iqError(id, "bad-request", NS_IQ_ERROR);
            } else if (older.isEmpty()) {
                iqError(id, "item-not-found", NS_IQ_ERROR);
            } else {
                for (Conversations.Stored message : older) {
                    send(delivered(message, user));
                }
                send("<iq type='result' id='" + id + "'/>");
            }
        }

        private synchronized void single(String id, String uuid) {
            Conversations.Stored message = Conversations.message(user, uuid);
            if (uuid == null) {
                iqError(id, "bad-request", NS_IQ_ERROR);
            } else if (message == null) {
                iqError(id, "item-not-found", NS_IQ_ERROR);
            } else {
                send(delivered(message, user));
                send("<iq type='result' id='" + id + "'/>");
            }
        }
    }

    /** An element read whole from the client's stream. */
    private static final class Element {
        final String name;
        final String namespace;
        final Map<String, String> attributes = new LinkedHashMap<>();
        final List<Element> children = new ArrayList<>();
        private final StringBuilder text = new StringBuilder();

        private Element(String name, String namespace) {
            this.name = name;
            this.namespace = namespace == null || namespace.isEmpty() ? null : namespace;
        }

        /** Reads the element the reader is on, up to its end tag. */
        static Element read(XMLStreamReader reader) throws XMLStreamException {
            Element element = new Element(reader.getLocalName(), reader.getNamespaceURI());
            for (int i = 0; i < reader.getAttributeCount(); i++) {
                element.attributes.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
            }
            while (true) {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    element.children.add(read(reader));
                } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
                    element.text.append(reader.getText());
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    return element;
                }
            }
        }

        String attribute(String name) {
            return attributes.get(name);
        }

        String text() {
            return text.toString();
        }

        Element child(String name) {
            for (Element child : children) {
                if (child.name.equals(name)) {
                    return child;
                }
            }
            return null;
        }

        /** Writes the element back as XML, declaring its namespace where it differs from the parent's. */
        void write(StringBuilder xml, String parentNamespace) {
            xml.append('<').append(name);
            if (namespace != null && !namespace.equals(parentNamespace)) {
                xml.append(" xmlns='").append(escape(namespace)).append('\'');
            }
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                xml.append(' ').append(attribute.getKey()).append("='").append(escape(attribute.getValue())).append('\'');
            }
            xml.append('>').append(escape(text()));
            for (Element child : children) {
                child.write(xml, namespace);
            }
            xml.append("</").append(name).append('>');
        }
    }
}
