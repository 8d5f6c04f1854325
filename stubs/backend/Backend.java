/*
 * Stands in for the messenger's service: the HTTPS hosts auth.messenger.example,
 * api.messenger.example, contacts.messenger.example and the messages hosts
 * messages.messaging.example and messages.service.example on port 443 (its media store, Media, also
 * serves the media host media.zenvafen.co), the XMPP server
 * (XmppServer, port 5223) and the static-map renderer maps.googleapis.com on plain http port 80.
 * Its state is in Store and Conversations. The host
 * names resolve to this machine through stubs/backend/hosts (-Djdk.net.hosts.file=stubs/backend/hosts).
 * It runs on the plain JVM, outside Robolectric's sandbox: no android.* classes (org.json is plain Java).
 *
 * TLS material, made from the project's root: one self-signed certificate for every host name the code uses;
 * backend.p12 holds the server's key and certificate, the app's pinned BKS trust store the certificate
 * (its password is the one in ChargeSSLSocketFactory):
 *   keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 7300 -dname "CN=messenger.example" \
 *       -ext "SAN=dns:auth.messenger.example,dns:api.messenger.example,dns:contacts.messenger.example,dns:messages.messaging.example,dns:messages.service.example,dns:xmpp.messenger.example,dns:maps.googleapis.com,dns:media.zenvafen.co,dns:localhost" \
 *       -keystore stubs/backend/backend.p12 -storetype PKCS12 -storepass backend -keypass backend
 *   keytool -exportcert -rfc -alias backend -keystore stubs/backend/backend.p12 -storetype PKCS12 -storepass backend \
 *       -file /tmp/backend.crt
 *   keytool -importcert -noprompt -alias backend -file /tmp/backend.crt \
 *       -keystore src/main/resources/co/zenvafen/messenger/http/charge.co.truststore -storetype BKS \
 *       -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider \
 *       -providerpath ~/.m2/repository/org/bouncycastle/bcprov-jdk18on/1.86/bcprov-jdk18on-1.86.jar \
 *       -storepass TRUSTSTORE_PASSWORD_PLACEHOLDER
 */
package backend;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {
    private static final String KEYSTORE = "stubs/backend/backend.p12";
    private static final char[] KEYSTORE_PASSWORD = "backend".toCharArray();
    private static final Pattern CONTACT_IMAGE = Pattern.compile("/contacts/([^/]+)/image");
    private static final Pattern THREAD = Pattern.compile("/threads/([0-9a-f]{32})");
    private static final Pattern MAP_SIZE = Pattern.compile("(\\d+)x(\\d+)");
    private static final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    private static SSLContext sslContext;
    private static boolean started;
    private static volatile int contactsOutage;

    private Backend() {
    }

    /** Starts the HTTPS server (port 443), the XMPP server (5223) and the map server (80); later calls do nothing. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend");
            thread.setDaemon(true);
            return thread;
        });
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", Backend::serveHttps);
            https.setExecutor(executor);
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
            http.createContext("/", Backend::serveMap);
            http.setExecutor(executor);
            https.start();
            http.start();
            XmppServer.start(sslContext());
        } catch (IOException e) {
            throw new UncheckedIOException("The backend stand-in could not start", e);
        }
        started = true;
    }

    /**
     * The server side of TLS (key and certificate from backend.p12), made once with the provider
     * that comes first for TLS. Robolectric puts Conscrypt first among the JVM's providers when it
     * starts; after that the JDK's own TLS classes can no longer initialise, so when the JDK's TLS is
     * taken (before Robolectric starts) an engine is made at once to initialise them.
     */
    public static synchronized SSLContext sslContext() {
        if (sslContext == null) {
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(in, KEYSTORE_PASSWORD);
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(keyStore, KEYSTORE_PASSWORD);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagerFactory.getKeyManagers(), null, null);
                context.createSSLEngine();
                sslContext = context;
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("Cannot load " + KEYSTORE, e);
            }
        }
        return sslContext;
    }

    /** The last code "sent" to the number by auth /start (as in its log line), or null. */
    public static String lastCode(String number) {
        return Store.lastCode(number);
    }

    /** Gives the service a PNG avatar for the number; GET /contacts/<id>/image serves it. */
    public static void setAvatar(String number, byte[] png) {
        Store.setAvatar(number, png);
    }

    /**
     * While set, the XMPP server takes no message a client sends: it keeps, routes and acknowledges
     * nothing, as if the message never reached it.
     */
    public static void withholdAcks(boolean withhold) {
        XmppServer.withholdAcks = withhold;
    }

    /** Whether the number has a logged-in, bound XMPP session. */
    public static boolean isOnline(String number) {
        return XmppServer.isOnline(number);
    }

    /** How many keepalives (<b/>) the XMPP server has had from the number. */
    public static int keepalives(String number) {
        return XmppServer.keepalives(number);
    }

    /** How many XMPP logins of the number have failed. */
    public static int loginFailures(String number) {
        return XmppServer.loginFailures(number);
    }

    /** How many messages sent to the number it has not acknowledged yet. */
    public static int unacknowledged(String number) {
        return Conversations.unacknowledged(number).size();
    }

    /** The app version the account last sent with POST /user, or null. */
    public static String appVersion(String number) {
        return Store.appVersion(number);
    }

    /**
     * For tests, the contacts host failing as a service that is down does: 0 serves normally, -1 hangs up
     * without an answer, another value is the status every request gets.
     */
    public static void setContactsOutage(int status) {
        contactsOutage = status;
    }

    // ---- HTTPS hosts

    private static void serveHttps(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            switch (host(exchange)) {
                case "auth.messenger.example":
                    auth(exchange, path);
                    break;
                case "api.messenger.example":
                    api(exchange, path);
                    break;
                case "contacts.messenger.example":
                    contacts(exchange, path);
                    break;
                case "messages.messaging.example":
                case "messages.service.example":
                    messages(exchange, path);
                    break;
                case "media.zenvafen.co":
                    Media.serve(exchange, path);
                    break;
                default:
                    send(exchange, 404, "{}");
            }
        } catch (JSONException | NumberFormatException e) {
            send(exchange, 400, "{\"e\":1}");
        } catch (RuntimeException | IOException e) {
            System.err.println("Backend: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " failed: " + e);
            if (exchange.getResponseCode() == -1) {
                send(exchange, 500, "{}");
            }
        } finally {
            exchange.close();
        }
    }

    private static void auth(HttpExchange exchange, String path) throws IOException, JSONException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{}");
            return;
        }
        Map<String, String> params = form(body(exchange));
        String number = params.get("phoneNumber");
        if ("/start".equals(path)) {
            String regionCode = params.get("regionCode");
            if (isEmpty(number) || isEmpty(regionCode)) {
                send(exchange, 400, "{\"e\":1}");
            } else if (!isE164(number, regionCode)) {
                send(exchange, 400, "{\"e\":2}");
            } else {
                Store.sendCode(number, regionCode.toUpperCase(Locale.ROOT), "true".equals(params.get("call")));
                send(exchange, 200, "{}");
            }
        } else if ("/finish".equals(path)) {
            String code = params.get("verificationCode");
            int error = isEmpty(number) || isEmpty(code) ? 1 : Store.checkCode(number, code);
            if (error != 0) {
                send(exchange, 400, "{\"e\":" + error + "}");
                return;
            }
            boolean isNew = !Store.isRegistered(number);
            JSONObject answer = new JSONObject()
                    .put("authToken", Store.signIn(number))
                    .put("new", isNew)
                    .put("firstName", Store.firstName(number))
                    .put("lastName", Store.lastName(number))
                    .put("hasContacts", Store.hasContacts(number));
            send(exchange, 200, answer.toString());
        } else {
            send(exchange, 404, "{}");
        }
    }

    private static void api(HttpExchange exchange, String path) throws IOException {
        String number = user(exchange);
        String method = exchange.getRequestMethod();
        if (number == null) {
            send(exchange, 401, "{}");
        } else if ("/user".equals(path) && "POST".equals(method)) {
            Map<String, String> params = form(body(exchange));
            String firstName = params.get("first_name");
            String lastName = params.get("last_name");
            String readReceipts = params.get("read_receipts_enabled");
            boolean naming = params.containsKey("first_name") || params.containsKey("last_name");
            if ((naming && (isEmpty(firstName) || isEmpty(lastName)))
                    || (params.containsKey("read_receipts_enabled") && !"true".equals(readReceipts) && !"false".equals(readReceipts))) {
                send(exchange, 400, "{\"e\":1}");
                return;
            }
            if (naming) {
                Store.setName(number, firstName.trim(), lastName.trim());
            }
            if (readReceipts != null) {
                Store.setReadReceiptsEnabled(number, Boolean.parseBoolean(readReceipts));
                Conversations.clearReadReceipts(number);
            }
            if (params.containsKey("app_version")) {
                Store.setAppVersion(number, params.get("app_version"));
            }
            send(exchange, 200, "{}");
        } else if ("/device".equals(path) && "DELETE".equals(method)) {
            Store.signOut(number);
            send(exchange, 200, "{}");
        } else {
            send(exchange, 404, "{}");
        }
    }

    private static void contacts(HttpExchange exchange, String path) throws IOException, JSONException {
        String number = user(exchange);
        String method = exchange.getRequestMethod();
        Matcher image = CONTACT_IMAGE.matcher(path);
        if (contactsOutage < 0) {
            return;
        } else if (contactsOutage > 0) {
            send(exchange, contactsOutage, "{}");
        } else if (number == null) {
            send(exchange, 401, "{}");
        } else if ("/contacts".equals(path) && "GET".equals(method)) {
            String batchId = form(exchange.getRequestURI().getRawQuery()).get("batchId");
            List<JSONObject> book = batchId == null ? Store.currentBook(number) : Store.useBatch(number, batchId);
            if (book == null) {
                send(exchange, 404, "{}");
            } else {
                send(exchange, 200, new JSONArray(book).toString());
            }
        } else if ("/contacts/upload".equals(path) && "POST".equals(method)) {
            String batchId = form(exchange.getRequestURI().getRawQuery()).get("batchId");
            if (isEmpty(batchId)) {
                send(exchange, 400, "{\"e\":1}");
                return;
            }
            JSONArray uploaded = new JSONArray(body(exchange));
            List<JSONObject> contacts = new ArrayList<>();
            for (int i = 0; i < uploaded.length(); i++) {
                contacts.add(serviceContact(number, uploaded.getJSONObject(i)));
            }
            Store.addToBatch(number, batchId, contacts);
            send(exchange, 200, "{}");
        } else if ("/lookup".equals(path) && "POST".equals(method)) {
            JSONArray numbers = new JSONArray(body(exchange));
            JSONArray registered = new JSONArray();
            for (int i = 0; i < numbers.length(); i++) {
                if (Store.isRegistered(numbers.getString(i))) {
                    registered.put(numbers.getString(i));
                }
            }
            send(exchange, 200, registered.toString());
        } else if (image.matches() && "GET".equals(method)) {
            byte[] avatar = Store.avatarOfContact(number, image.group(1));
            if (avatar == null) {
                send(exchange, 404, "{}");
            } else {
                send(exchange, 200, "image/png", avatar);
            }
        } else {
            send(exchange, 404, "{}");
        }
    }

    /**
     * The messages service: GET /threads[?LastUpdated=<unix seconds>] lists the user's threads
     * changed since then with their unread counts, snooze ends and read receipt settings; POST
     * /threads/<participant hash> SnoozeEndTime=<unix seconds> (empty clears it) snoozes one,
     * ReadReceiptsEnabled=true|false sets whether the user's receipts there are passed on; PUT
     * /messages/<uuid>/media goes to the media store.
     */
    private static void messages(HttpExchange exchange, String path) throws IOException, JSONException {
        String number = user(exchange);
        String method = exchange.getRequestMethod();
        Matcher thread = THREAD.matcher(path);
        if (number == null) {
            send(exchange, 401, "{}");
        } else if ("/threads".equals(path) && "GET".equals(method)) {
            String lastUpdated = form(exchange.getRequestURI().getRawQuery()).get("LastUpdated");
            long since = isEmpty(lastUpdated) ? 0 : Long.parseLong(lastUpdated.trim()) * 1000;
            JSONArray threads = new JSONArray();
            for (String hash : Conversations.threadsChangedSince(number, since)) {
                Long snoozeEndTime = Conversations.snoozeEndTime(number, hash);
                threads.put(new JSONObject()
                        .put("Id", hash)
                        .put("UnreadCount", Conversations.unreadCount(number, hash))
                        .put("SnoozeEndTime", snoozeEndTime == null ? JSONObject.NULL : snoozeEndTime)
                        .put("ReadReceiptsEnabled", Conversations.readReceiptsEnabled(number, hash))
                        .put("Name", JSONObject.NULL));
            }
            send(exchange, 200, threads.toString());
        } else if (thread.matches() && "POST".equals(method)) {
            Map<String, String> params = form(body(exchange));
            String snoozeEndTime = params.get("SnoozeEndTime");
            String readReceipts = params.get("ReadReceiptsEnabled");
            if (params.containsKey("SnoozeEndTime")) {
                Conversations.snooze(number, thread.group(1), isEmpty(snoozeEndTime) ? null : Long.valueOf(snoozeEndTime.trim()));
            }
            if (readReceipts != null) {
                Conversations.setReadReceiptsEnabled(number, thread.group(1), Boolean.parseBoolean(readReceipts));
            }
            send(exchange, 200, "{}");
        } else if (path.startsWith("/messages/")) {
            Media.serve(exchange, path);
        } else {
            send(exchange, 404, "{}");
        }
    }

    /**
     * An uploaded address-book contact as the service keeps and answers it: an id stable for the
     * owner and the contact's local id, numbers normalized to E.164 with the owner's region, and the
     * search term (the name's words, each number's digits and its digit groups as displayed).
     */
    private static JSONObject serviceContact(String owner, JSONObject uploaded) throws JSONException {
        String regionCode = Store.regionCode(owner);
        String firstName = text(uploaded, "firstName");
        String lastName = text(uploaded, "lastName");
        JSONArray numbersIn = uploaded.optJSONArray("phoneNumbers");
        JSONArray numbersOut = new JSONArray();
        StringBuilder numberTerms = new StringBuilder();
        for (int i = 0; numbersIn != null && i < numbersIn.length(); i++) {
            JSONObject numberIn = numbersIn.getJSONObject(i);
            String raw = text(numberIn, "number");
            if (raw == null) {
                continue;
            }
            Phonenumber.PhoneNumber parsed = parseValid(raw, regionCode);
            numbersOut.put(new JSONObject()
                    .put("number", raw)
                    .put("normalizedNumber", parsed == null ? JSONObject.NULL : phoneNumberUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164))
                    .put("label", orNull(text(numberIn, "label"))));
            String shown = parsed == null ? raw : phoneNumberUtil.format(parsed,
                    Objects.equals(regionCode, phoneNumberUtil.getRegionCodeForNumber(parsed))
                            ? PhoneNumberUtil.PhoneNumberFormat.NATIONAL
                            : PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            numberTerms.append(' ').append(shown.replaceAll("[^0-9]", ""));
            for (String group : shown.split("[^0-9]+")) {
                if (!group.isEmpty()) {
                    numberTerms.append(' ').append(group);
                }
            }
        }
        String displayName = text(uploaded, "displayName");
        if (isEmpty(displayName)) {
            displayName = (Objects.toString(firstName, "") + " " + Objects.toString(lastName, "")).trim();
        }
        if (displayName.isEmpty() && numbersOut.length() > 0) {
            displayName = numbersOut.getJSONObject(0).getString("number");
        }
        String localId = text(uploaded, "localId");
        return new JSONObject()
                .put("id", UUID.nameUUIDFromBytes((owner + "/" + localId).getBytes(StandardCharsets.UTF_8)).toString())
                .put("displayName", displayName)
                .put("firstName", orNull(firstName))
                .put("lastName", orNull(lastName))
                .put("searchTerm", (String.join(" ", displayName.trim().split("\\s+")) + numberTerms).trim())
                .put("phoneNumbers", numbersOut)
                .put("extra", orNull(text(uploaded, "extra")));
    }

    // ---- maps.googleapis.com (plain http)

    /** The static map: a plain picture of the asked size (times scale) with the marker at its centre. */
    private static void serveMap(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            Matcher size = MAP_SIZE.matcher(Objects.toString(query.get("size"), ""));
            if (!"maps.googleapis.com".equals(host(exchange))
                    || !"/maps/api/staticmap".equals(exchange.getRequestURI().getPath())) {
                send(exchange, 404, "{}");
                return;
            }
            if (!size.matches()) {
                send(exchange, 400, "{}");
                return;
            }
            int scale = "2".equals(query.get("scale")) ? 2 : 1;
            int width = Math.max(1, Math.min(640, Integer.parseInt(size.group(1)))) * scale;
            int height = Math.max(1, Math.min(640, Integer.parseInt(size.group(2)))) * scale;
            // Only size and scale are read. Unlike the Static Maps API, center, zoom and markers
            // change nothing, and no map is drawn.
            BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = picture.createGraphics();
            graphics.setColor(new Color(0xE8E4DA));
            graphics.fillRect(0, 0, width, height);
            int radius = Math.max(3, Math.min(width, height) / 16);
            graphics.setColor(new Color(0xD93025));
            graphics.fillOval(width / 2 - radius, height / 2 - radius, 2 * radius, 2 * radius);
            graphics.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } finally {
            exchange.close();
        }
    }

    // ---- Helpers

    /** The number whose token the request carries in Authorization, or null. */
    private static String user(HttpExchange exchange) {
        return Store.numberOfToken(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private static String host(HttpExchange exchange) {
        String host = Objects.toString(exchange.getRequestHeaders().getFirst("Host"), "");
        return host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Parses "k=v&k2=v2" (a form body or a query), UTF-8 url-encoded; a key without "=" maps to null. */
    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            values.put(key, equals < 0 ? null : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Whether the number is a valid one written in E.164. */
    private static boolean isE164(String number, String regionCode) {
        Phonenumber.PhoneNumber parsed = parseValid(number, regionCode);
        return parsed != null && phoneNumberUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164).equals(number);
    }

    /** The number parsed with the region as default, or null when it doesn't parse or isn't valid. */
    private static Phonenumber.PhoneNumber parseValid(String number, String regionCode) {
        try {
            Phonenumber.PhoneNumber parsed = phoneNumberUtil.parse(number, regionCode);
            return phoneNumberUtil.isValidNumber(parsed) ? parsed : null;
        } catch (NumberParseException e) {
            return null;
        }
    }

    private static String text(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    private static Object orNull(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
