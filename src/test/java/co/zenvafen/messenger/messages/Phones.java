package co.zenvafen.messenger.messages;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.zenvafen.messenger.Fixtures;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.http.ChargeSSLSocketFactory;
import co.zenvafen.messenger.service.ImportService;
import co.zenvafen.messenger.service.NotifierService;
import co.zenvafen.messenger.service.XMPPService;
import co.zenvafen.messenger.xmpp.LastReadMessageIQ;
import co.zenvafen.messenger.xmpp.MessageAck;
import co.zenvafen.messenger.xmpp.MultipleAddresses;

import backend.Backend;

import device.ContactsProviderStub;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone the app runs on, driven as Android would drive it (the activity's lifecycle, the
 * services it starts and binds), and the other accounts, each a plain XMPP client (a Peer).
 */
public final class Phones {
    /**
     * Peers connect to this host; it is also the domain and the address of their messages.
     */
    static final String HOST = "xmpp.messenger.example";

    private Phones() {
    }

    /** Idles the main looper until the condition holds, failing after 20 s. */
    public static void await(String what, BooleanSupplier condition) {
        await(what, 20, condition);
    }

    /** Idles the main looper until the condition holds, failing after the given seconds. */
    public static void await(String what, int seconds, BooleanSupplier condition) {
        // The seconds are multiplied as a long, so a large timeout cannot overflow.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // The looper is idled before each check, so work already posted counts toward the
            // condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // It fails only after a check made after the deadline, so the condition is always
            // checked at least once.
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The app, signed in as an account, with its address book. */
    public static final class App {
        final String number;
        final Application application = RuntimeEnvironment.getApplication();
        private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
        private int startId;
        ActivityController<MainActivity> activity;

        /**
         * Signs the number up and in, on a phone whose address book holds the given contacts
         * ("First Last", number pairs). The app's state that outlives a test in this JVM (its
         * static preferences) is that of a fresh install.
         */
        public App(String number, String firstName, String lastName, String... contacts) throws Exception {
            this.number = number;
            Fixtures.device();
            Fixtures.signIn(number, firstName, lastName);
            for (int i = 0; i < contacts.length; i += 2) {
                // Each contact name must be two words separated by a space; contacts must come in
                // name/number pairs, or the index runs past the end.
                String[] names = contacts[i].split(" ");
                long id = ContactsProviderStub.addContact(contacts[i], names[0], names[1]);
                ContactsProviderStub.addPhoneNumber(id, contacts[i + 1], Phone.TYPE_MOBILE, null);
            }
            ImportService.clearImportedData();
            // The preferences are a static field of XMPPService, so they persist across tests in
            // the JVM; they are cleared through reflection, and commit writes before the app
            // starts.
            Field prefs = XMPPService.class.getDeclaredField("prefs");
            prefs.setAccessible(true);
            ((SharedPreferences) prefs.get(null)).edit().clear().commit();
        }

        /** Launches the main screen and waits for its import of the contacts and its login. */
        public MainActivity launch() {
            start();
            await("the contacts import and the login", () -> {
                // Services started while the app works are run inside the wait, or the import and
                // login would never finish.
                runServices();
                return ImportService.isImportComplete() && Backend.isOnline(number);
            });
            return activity.get();
        }

        /** Closes the main screen and launches it again. */
        void relaunch() {
            // The old activity is destroyed before a new one is built.
            activity.pause().stop().destroy();
            start();
        }

        /** The texts of the open conversation's messages, oldest first. */
        List<String> messages() {
            ListView list = activity.get().findViewById(R.id.messages);
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < list.getCount(); i++) {
                // Rows that are not message cursors are skipped.
                if (list.getItemAtPosition(i) instanceof Cursor) {
                    Cursor row = (Cursor) list.getItemAtPosition(i);
                    texts.add(row.getString(row.getColumnIndex("messages_content")));
                }
            }
            return texts;
        }

        /** Launches the main screen; it starts and binds its services. */
        public void start() {
            activity = Robolectric.buildActivity(MainActivity.class, new Intent(application, MainActivity.class)).create();
            // The services that onCreate started run before their binders are taken below.
            runServices();
            // The binders are registered before the activity starts, so its binds receive them.
            bindable(XMPPService.class);
            bindable(NotifierService.class);
            activity.start().postCreate(null).resume().visible();
            runServices();
        }

        /** Leaves the app (to the home screen): the activity stops and unbinds the services. */
        public void leave() {
            activity.pause().stop();
            for (Class<?> type : Arrays.asList(XMPPService.class, NotifierService.class)) {
                // The services must already exist, so launch or start comes first, or get(type) is
                // null.
                services.get(type).get().onUnbind(new Intent(application, type));
            }
        }

        /** Comes back to the app: the services are bound again and the activity restarts. */
        public void comeBack() {
            for (Class<?> type : Arrays.asList(XMPPService.class, NotifierService.class)) {
                services.get(type).get().onRebind(new Intent(application, type));
            }
            activity.restart().resume();
        }

        /**
         * Closes the app and stops its services. As on Android, they lose their clients first: a
         * service still bound would keep reconnecting, in later tests too.
         */
        public void close() {
            // The activity is null if the app was never started, yet the services are still
            // closed.
            if (activity != null) {
                activity.pause().stop().destroy();
            }
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> service : services.entrySet()) {
                service.getValue().get().onUnbind(new Intent(application, service.getKey()));
                service.getValue().destroy();
            }
        }

        public XMPPService xmpp() {
            return (XMPPService) service(XMPPService.class).get();
        }

        /**
         * Creates the services the app has started and hands them their start commands. Robolectric
         * records each bind as a start too: a plain intent to a bound service is skipped (the app's
         * own starts of those carry extras, or do nothing without them).
         */
        void runServices() {
            Intent intent;
            // The queue is read until empty, so services started by earlier commands run in the
            // same pass.
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                try {
                    Class<?> type = Class.forName(intent.getComponent().getClassName());
                    if (intent.getExtras() == null && (type == XMPPService.class || type == NotifierService.class)) {
                        continue;
                    }
                    // Start ids keep counting up across calls, so each command has its own id, as
                    // on Android.
                    service(type).withIntent(intent).startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }

        private ServiceController<? extends Service> service(Class<?> type) {
            // Each service type is created once and then reused, for commands and binds alike.
            return services.computeIfAbsent(type,
                    t -> Robolectric.buildService(t.asSubclass(Service.class)).create());
        }

        /** Binding the service gives its binder, as Android gives it to the activity's connection. */
        private void bindable(Class<?> type) {
            Intent intent = new Intent(application, type);
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(application, type), service(type).get().onBind(intent));
        }

        /** Opens the conversation of the contact from its row in the conversation list. */
        ThreadFragment open(String name) {
            await("the row of " + name, () -> contactRow(name) != null);
            contactRow(name).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The conversation is found by its fragment tag; it is null if the tap opened nothing.
            return (ThreadFragment) activity.get().getSupportFragmentManager().findFragmentByTag("ThreadFragment");
        }

        /** Types the text in the open conversation and taps send. */
        void send(String text) {
            EditText content = activity.get().findViewById(R.id.new_message_content);
            content.setText(text);
            activity.get().findViewById(R.id.new_message_send).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** The open conversation's row (bubble) of the message with that text, or null. */
        View bubble(String text) {
            ListView list = activity.get().findViewById(R.id.messages);
            // Only rows on screen are searched.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView content = list.getChildAt(i).findViewById(R.id.message_content);
                if (content != null && text.equals(content.getText().toString())) {
                    return list.getChildAt(i);
                }
            }
            return null;
        }

        /** Whether the bubble of the message shows the view with that id. */
        boolean bubbleShows(String text, int id) {
            View bubble = bubble(text);
            // The row must contain a view with that id; a row without one throws instead of giving
            // false.
            return bubble != null && bubble.findViewById(id).getVisibility() == View.VISIBLE;
        }

        /** Goes back from the conversation to the conversation list. */
        void back() {
            activity.get().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** The text the conversation list's row of the contact shows in the view with that id. */
        String rowText(String name, int id) {
            View row = contactRow(name);
            return row == null || row.findViewById(id).getVisibility() != View.VISIBLE ? null
                    : ((TextView) row.findViewById(id)).getText().toString();
        }

        /** The name of the first row of the conversation list whose name holds the text, or null. */
        String contactNamed(String part) {
            ListView list = activity.get().findViewById(R.id.contacts_list);
            // The list is null when the screen has no conversation list, so the result is null.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                String name = ((TextView) list.getChildAt(i).findViewById(R.id.contact_name)).getText().toString();
                if (name.contains(part)) {
                    return name;
                }
            }
            return null;
        }

        /** The conversation list's row of the contact, or null. */
        View contactRow(String name) {
            ListView list = activity.get().findViewById(R.id.contacts_list);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (name.equals(((TextView) row.findViewById(R.id.contact_name)).getText().toString())) {
                    return row;
                }
            }
            return null;
        }
    }

    /** Another account, on a plain XMPP client that acknowledges what it receives. */
    public static final class Peer implements AutoCloseable {
        final String number;
        final XMPPTCPConnection connection;
        /**
         * Copy-on-write lists: the connection's thread adds packets and acks while the test thread
         * reads them.
         */
        final List<Packet> received = new CopyOnWriteArrayList<>();
        final List<String> acked = new CopyOnWriteArrayList<>();
        private long lastComposing;

        /** Signs the number up and logs in. */
        public Peer(String number, String firstName, String lastName) throws Exception {
            this(number, Fixtures.signUpOnService(number, firstName, lastName));
        }

        /** Logs in with the account's token. */
        public Peer(String number, String token) throws Exception {
            this.number = number;
            connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setSocketFactory(ChargeSSLSocketFactory.getInstance())
                    .setHost(HOST).setPort(5223).setServiceName(HOST).setSendPresence(false).build());
            connection.setAckAnswerListener(parser -> acked.add(parser.getAttributeValue("", "i")));
            connection.addSyncPacketListener(packet -> {
                received.add(packet);
                // Only messages with a body are acknowledged; chat states and other body-less
                // packets are not.
                if (packet instanceof Message && ((Message) packet).getBody() != null) {
                    connection.send(new MessageAck(packet.getPacketID(), false));
                }
            }, packet -> true);
            connection.connect();
            connection.login(number, token);
        }

        /** Sends a text to the others of a conversation and waits for the server's ack; returns its id. */
        public String send(String body, String... others) throws Exception {
            Message message = envelope(others);
            message.setBody(body);
            connection.sendPacket(message);
            await("the ack of " + body, () -> acked.contains(message.getPacketID()));
            return message.getPacketID();
        }

        void chatState(ChatState state, String... others) throws Exception {
            Message message = envelope(others);
            message.addExtension(new ChatStateExtension(state));
            connection.sendPacket(message);
            // Any state other than composing resets the time, so the next call to typing sends
            // composing at once.
            lastComposing = state == ChatState.composing ? System.currentTimeMillis() : 0;
        }

        /** While typing goes on, tells the others again every 5 s, as the app does; true. */
        boolean typing(String... others) {
            try {
                // composing is sent again only once 5000 ms have passed since the last one.
                if (System.currentTimeMillis() - lastComposing >= 5000) {
                    chatState(ChatState.composing, others);
                }
                // It always returns true, so it can be used as an await condition that keeps
                // typing while waiting.
                return true;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /** Tells the server this account has read up to the message. */
        void read(String uuid) throws Exception {
            LastReadMessageIQ read = new LastReadMessageIQ();
            read.setLastMessageUUID(uuid);
            connection.sendPacket(read);
        }

        /** The chat states received, in order. */
        List<String> chatStates() {
            List<String> states = new ArrayList<>();
            for (Packet packet : received) {
                for (ChatState state : ChatState.values()) {
                    if (packet.getExtension(state.name(), "http://jabber.org/protocol/chatstates") != null) {
                        states.add(state.name());
                    }
                }
            }
            return states;
        }

        /** The uuids of the read receipts received. */
        List<String> readReceipts() {
            List<String> uuids = new ArrayList<>();
            for (Packet packet : received) {
                if (packet instanceof LastReadMessageIQ) {
                    uuids.add(((LastReadMessageIQ) packet).getLastMessageUUID());
                }
            }
            return uuids;
        }

        /** The received message with that body, or null. */
        Message message(String body) {
            for (Packet packet : received) {
                if (packet instanceof Message && body.equals(((Message) packet).getBody())) {
                    return (Message) packet;
                }
            }
            return null;
        }

        private Message envelope(String... others) {
            Message message = new Message(HOST, Message.Type.chat);
            // Each message gets a new random id, which send waits to see acknowledged.
            message.setPacketID(UUID.randomUUID().toString());
            message.addExtension(new MultipleAddresses(Arrays.asList(others), HOST));
            return message;
        }

        @Override
        public void close() {
            connection.disconnect();
        }
    }
}
