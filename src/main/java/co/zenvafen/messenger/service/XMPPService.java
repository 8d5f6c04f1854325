/*
 * Runs an Android service that owns one XMPP TCP connection at a time, opening it on demand and
 * dropping it after an idle delay, and moves data between the app's content providers and the
 * server. extendConnectionTime queues connectRunnable on the single-threaded scheduled executor
 * and pushes back disconnectRunnable; createConnection registers every listener, connects, logs
 * in, starts the periodic ping and may request recent messages. Stanzas sent through XMPPBinder
 * get a failure timeout keyed by packet ID in messageTimeoutFutures, which ackListener cancels
 * before the row is set to sent. Incoming stanzas pass through filter and listener pairs that
 * write to the providers and send local broadcasts, while the batch-start and batch-end elements
 * toggle processingBatch so writes inside a batch are flagged and change notifications go out
 * together at batch end. HermesListener retries the connection every second after a close while
 * clients remain bound.
 */
package co.zenvafen.messenger.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.core.CoreObject;
import co.zenvafen.messenger.core.MessageBuilder;
import co.zenvafen.messenger.core.Tread;
import co.zenvafen.messenger.http.ChargeSSLSocketFactory;
import co.zenvafen.messenger.messages.LocationHelper;
import co.zenvafen.messenger.messages.TypingIndicators;
import co.zenvafen.messenger.provider.Contacts;
import co.zenvafen.messenger.provider.Messages;
import co.zenvafen.messenger.provider.PhoneNumbers;
import co.zenvafen.messenger.provider.ThreadRecipients;
import co.zenvafen.messenger.provider.Threads;
import co.zenvafen.messenger.util.Log;
import co.zenvafen.messenger.xmpp.ChargeExtension;
import co.zenvafen.messenger.xmpp.ChargeProvider;
import co.zenvafen.messenger.xmpp.GeoLocation;
import co.zenvafen.messenger.xmpp.LastReadMessageIQ;
import co.zenvafen.messenger.xmpp.LastReadMessageIQProvider;
import co.zenvafen.messenger.xmpp.Media;
import co.zenvafen.messenger.xmpp.MediaProvider;
import co.zenvafen.messenger.xmpp.MessageAck;
import co.zenvafen.messenger.xmpp.MessageHistoryRequestIQ;
import co.zenvafen.messenger.xmpp.MessagesRequestIQ;
import co.zenvafen.messenger.xmpp.MultipleAddresses;
import co.zenvafen.messenger.xmpp.MultipleAddressesProvider;
import co.zenvafen.messenger.xmpp.NickName;
import co.zenvafen.messenger.xmpp.NickNameProvider;
import co.zenvafen.messenger.xmpp.SingleMessageRequestIQ;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMLListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.JulDebugger;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.PlainStreamElement;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jxmpp.util.XmppStringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * State here is touched from several threads: the executor thread, the thread that delivers Smack
 * packets, each HermesListener timer thread and the main thread that runs the lifecycle callbacks;
 * the maps are concurrent and the per-connection flags atomic, while hasClients is a plain
 * boolean.
 */
public class XMPPService extends Service {
    /**
     * Chat state broadcasts use this action, with the sender's JID local part under
     * INTENT_EXTRA_PHONE_NUMBER, the state name under INTENT_EXTRA_CHAT_STATE and the thread's
     * content URI under INTENT_EXTRA_THREAD.
     */
    public static final String INTENT_ACTION_CHAT_STATE = "co.zenvafen.messenger.intent.extra.INTENT_ACTION_CHAT_STATE";
    public static final String INTENT_EXTRA_PHONE_NUMBER = "co.zenvafen.messenger.intent.extra.EXTRA_PHONE_NUMBER";
    public static final String INTENT_EXTRA_CHAT_STATE = "co.zenvafen.messenger.intent.extra.EXTRA_CHAT_STATE";
    public static final String INTENT_EXTRA_THREAD = "co.zenvafen.messenger.intent.extra.EXTRA_THREAD";

    /**
     * History replies are broadcast under this action on success, or under one of the three error
     * actions below, each carrying the thread's participant hash under
     * INTENT_EXTRA_THREAD_PARTICIPANT_HASH.
     */
    public static final String INTENT_ACTION_HISTORY_RESULT = "co.zenvafen.messenger.intent.action.IQ_HISTORY_ERROR";
    public static final String INTENT_ACTION_HISTORY_ERROR_NOT_FOUND = "co.zenvafen.messenger.intent.action.IQ_HISTORY_ERROR_NOT_FOUND";
    public static final String INTENT_ACTION_HISTORY_ERROR_BAD_REQUEST = "co.zenvafen.messenger.intent.action.IQ_HISTORY_ERROR_BAD_REQUEST";
    public static final String INTENT_ACTION_HISTORY_ERROR_SERVER_ERROR = "co.zenvafen.messenger.intent.action.IQ_HISTORY_ERROR_SERVER_ERROR";
    public static final String INTENT_EXTRA_THREAD_PARTICIPANT_HASH = "co.zenvafen.messenger.intent.extra.EXTRA_PARTICIPANT_HASH";

    /**
     * Sent with the updated message's URI as intent data whenever a message is marked sent or
     * failed.
     */
    public static final String INTENT_ACTION_MESSAGE_STATE_CHANGED = "co.zenvafen.messenger.intent.action.MESSAGE_STATE_CHANGED";
    /**
     * Sent with no extras when a connection authenticates or closes, normally or on error.
     */
    public static final String INTENT_ACTION_XMPP_CONNECTION_STATE_CHANGED = "co.zenvafen.messenger.intent.action.XMPP_CONNECTION_STATE_CHANGED";
    /**
     * Boolean start-intent extra; when true, onStartCommand holds the connection for the 30 second
     * window.
     */
    public static final String INTENT_EXTRA_CONNECT = "co.zenvafen.messenger.intent.extra.CONNECT";
    /**
     * Built in onCreate and shared by every connection createConnection builds, so it must be set
     * before any connect.
     */
    private static XMPPTCPConnectionConfiguration config;

    private static final String XMPP_HOST = "xmpp.messenger.example";
    //XMPP Ping packet sent every 45 seconds
    private static final int PING_TIME_INTERVAL = 45;
    /**
     * Milliseconds, passed to the builder as the TCP connect timeout.
     */
    private static final int TCP_CONNECTION_TIMEOUT = 5000;
    /**
     * Counting projection whose alias is read back by column name in the last-read listener.
     */
    private static final String[] MESSAGES_COUNT_PROJECTION = new String[]{
        "count(*) as more_recent_message_count"
    };
    /**
     * These namespace and element names are looked up as extensions of an IQ's XMPPError by the
     * refetch and history error listeners.
     */
    public static final String NAMESPACE_IQ_ERROR = "urn:charge.co:iq-error";
    public static final String ELEMENT_ITEM_NOT_FOUND = "item-not-found";
    public static final String ELEMENT_BAD_REQUEST = "bad-request";
    public static final String ELEMENT_INTERNAL_SERVER_ERROR = "internal-server-error";

    /**
     * extendConnectionTime rejects any delay at or below this value, so both idle delays below
     * must stay above 7000 ms for an ack to still have an open connection to arrive on.
     */
    private static final long FAILURE_WAIT_TIME = TimeUnit.SECONDS.toMillis(7); //The length of time we wait for a server ack before marking a message as failed
    private static final long XMPP_CONNECTION_TERMINATION_DELAY = TimeUnit.SECONDS.toMillis(30); //The length of time that we will sit inactive before dropping the XMPP connection

    /**
     * The default delay, used by bind, unbind and each sent stanza; the longer delay above is only
     * for start intents and completed imports.
     */
    private static final long CONNECTION_TERMINATION_DELAY = TimeUnit.SECONDS.toMillis(10); //The length of time that we will sit inactive before dropping the XMPP connection

    /**
     * The preferences file holds one persisted flag recording that the "recent" result IQ has
     * arrived; it outlives the process, so while it is set retrieveRecentMessages sends nothing
     * and batch end may start the thread sync.
     */
    private static final String SP_CONTAINER = "service.XMPPService";
    private static final String SP_KEY_RECENT_MESSAGES_RETRIEVED = "recentMessagesRetrieved";
    private static SharedPreferences prefs = App.getContext().getSharedPreferences(SP_CONTAINER, Context.MODE_PRIVATE);

    /**
     * Both ping elements are immutable and built once; ping picks one for each send.
     */
    private static final PlainStreamElement PING_ACTIVE_ELEMENT = new Ping(true);
    private static final PlainStreamElement PING_INACTIVE_ELEMENT = new Ping(false);

    /**
     * Delay before a refetch that failed with an internal server error is requested again.
     */
    public static final int REFETCH_RETRY_DELAY_MILLIS = 5000;

    /**
     * STATUS_UPGRADING marks a message awaiting refetch. The refetch error update matches only rows
     * still in that status.
     */
    public static final String[] REFETCH_UPDATE_SELECTION_ARGS = {String.valueOf(co.zenvafen.messenger.core.Message.STATUS_UPGRADING)};
    /**
     * Packet IDs of history replies are participant hashes; this shape test of 32 lowercase hex
     * characters lets the history filters skip the provider query for other IQ IDs such as
     * "recent".
     */
    private static final Pattern participantHashPattern = Pattern.compile("[a-f0-9]{32}");

    /**
     * Matches a message by UUID and status. Used with arguments (packet id, STATUS_UPGRADING) to
     * find messages still awaiting refetch.
     */
    public static final String REFETCH_QUERY_SELECTION = DatabaseUtils.concatenateWhere(
            "messages_uuid = ?",
            "messages_status = ?");

    //Disable the java.util.logging debugger
    static {
        // Runs once at class load, before onCreate builds any configuration or connection.
        SmackConfiguration.addDisabledSmackClass(JulDebugger.class);
    }

    //Member Variables
    private XMPPTCPConnection connection;

    /**
     * Maps a packet ID to its failure timeout and the send start time in milliseconds; sendMessage
     * adds entries, ackListener or the timeout removes them, and onDestroy fails whatever is left.
     */
    private Map<String, Pair<ScheduledFuture, Long>> messageTimeoutFutures = new ConcurrentHashMap<>();

    /**
     * One thread runs every connect, send, ping, timeout and refetch retry in due order, so a send
     * queued behind connectRunnable waits until that connect and login attempt finish.
     */
    private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    /**
     * Null until the first connection; cancelled on close and restarted by the next
     * createConnection.
     */
    private ScheduledFuture pingFuture;
    /**
     * The pending idle disconnect, replaced whenever extendConnectionTime extends the window.
     */
    private ScheduledFuture disconnectFuture;


    /**
     * Holds at most one pending refetch retry per message packet ID; each retry removes its own
     * entry after it runs.
     */
    private final Map<String, ScheduledFuture> refetchRetryFutures = new ConcurrentHashMap<>();
    /**
     * The one binder returned by every bind; the refetch retry also calls requestSingleMessage
     * through it.
     */
    private IBinder xmppInterfaceBinder = new XMPPBinder();

    //If there are no registered binders then there are no clients
    private boolean hasClients = false;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver importCompleteBroadcastReceiver;

    /**
     * True between batch-start and batch-end elements; its value goes to the provider writes as
     * their batch flag.
     */
    private AtomicBoolean processingBatch = new AtomicBoolean(false);
    /**
     * Per-connection guards reset by createConnection: the first lets retrieveRecentMessages send
     * at most one request per connection, the second lets batch end start the thread sync at most
     * once per connection.
     */
    private AtomicBoolean hasRequestedRecentMessages = new AtomicBoolean(false);
    private AtomicBoolean isSyncCompleted = new AtomicBoolean(false);

    //The import complete receiver ensures that recent messages are retrieved from the server once the import is done
    @Override
    public void onCreate() {
        // Assigned first because the receiver registration below and every broadcast use it.
        lbm = LocalBroadcastManager.getInstance(this);

        //TODO: Handle exceptions here gracefully
        try {
            // Rebuilt on each onCreate, replacing the static configuration.
            config = buildConnectionConfiguration();
        } catch (GeneralSecurityException | IOException e) {
            // A socket factory or I/O failure here stops service creation with an unchecked
            // exception.
            throw new RuntimeException("Could not build connection configuration", e);
        }

        // On import completion the connection is held for 30 s and recent messages are requested,
        // since retrieveRecentMessages sends nothing before the import is complete.
        importCompleteBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                extendConnectionTime(XMPP_CONNECTION_TERMINATION_DELAY);
                retrieveRecentMessages();
            }
        };
        lbm.registerReceiver(importCompleteBroadcastReceiver, new IntentFilter("co.zenvafen.messenger.intent.action.IMPORT_COMPLETE"));

        //Register XMPPService providers
        ProviderManager.addExtensionProvider("charge", "urn:charge.co:xmpp-extension", new ChargeProvider());
        // Providers are registered process-wide by element name and namespace and must be in place
        // before any stanza is parsed; each chat state is its own element under one namespace, so
        // active and composing need separate entries, matching the two states the message listener
        // looks for.
        ProviderManager.addExtensionProvider("addresses", "http://jabber.org/protocol/address", new MultipleAddressesProvider());
        ProviderManager.addExtensionProvider("media", "urn:charge.co:media", new MediaProvider());
        ProviderManager.addExtensionProvider("nick", "http://jabber.org/protocol/nick", new NickNameProvider());
        ProviderManager.addExtensionProvider(ChatState.active.name(), "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
        ProviderManager.addExtensionProvider(ChatState.composing.name(), "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
        // Registers the IQ provider that yields LastReadMessageIQ, which iqPacketFilter tests for
        // by type.
        ProviderManager.addIQProvider("last-message-read", "urn:charge.co:last-message-read", new LastReadMessageIQProvider());
    }

    /**
     * By default this timer goes off 10 seconds after we last did something relevant that would be using the XMPP connection.
     * It is important that messages are acknowledged by the server quickly,
     * so we should keep the connection alive for at least as long as it takes
     * to ensure messages are in fact successfully acknowledged by the server.
     */

    private void extendConnectionTime() {
        // Delegates with the 10 s default.
        extendConnectionTime(CONNECTION_TERMINATION_DELAY);
    }

    /**
     * Only ever pushes the disconnect later: a request applies when no disconnect is pending or
     * the pending one is due in no more than the requested delay. Example: after a 30 s call, 25 s
     * remain; a 10 s call sees 25 > 10 and changes nothing, not even queuing a connect attempt.
     * Once 8 s remain, the same 10 s call cancels it and schedules a new disconnect 10 s out, then
     * queues connectRunnable.
     */
    private void extendConnectionTime(long disconnectDelay) {
        if (disconnectDelay <= FAILURE_WAIT_TIME) {
            throw new AssertionError("Connection timeout must be larger than ack failure timeout");
        }

        if (disconnectFuture == null || disconnectFuture.getDelay(TimeUnit.MILLISECONDS) <=
                disconnectDelay) {
            if (disconnectFuture != null) {
                // cancel(false) lets a disconnect that is already running finish rather than
                // interrupting it.
                disconnectFuture.cancel(false);
            }

            // The connect attempt is queued right after this schedule on the same thread;
            // connectRunnable does nothing when a connection is already authenticated, so repeated
            // extensions do not open extra connections.
            disconnectFuture = scheduledExecutorService.schedule(disconnectRunnable, disconnectDelay, TimeUnit.MILLISECONDS);

            //At the same time we extend connection time we need to be sure we have an open connection to send immediate messages
            scheduledExecutorService.execute(connectRunnable);
        }
    }

    /**
     * Local broadcast manager used for every broadcast this service sends and for the import
     * receiver.
     */
    private LocalBroadcastManager lbm;

    //Builds a new connection, registers all listeners, then connects and logs in
    private void createConnection() {
        // Each call replaces the connection field with a fresh object built from the shared
        // config; only the new one receives the listeners below.
        connection = new XMPPTCPConnection(config);
        connection.setUseStreamManagement(true);
        // Listeners are added before connect so no stanza from the new session arrives without its
        // handler; a packet is handed to every sync listener whose filter accepts it.
        connection.addSyncPacketListener(messagePacketListener, PacketTypeFilter.MESSAGE);
        connection.addSyncPacketListener(iqPacketListener, iqPacketFilter);
        connection.addSyncPacketListener(resultIQPacketListener, resultIQPacketFilter);
        connection.addSyncPacketListener(refetchIQPacketListener, refetchIQPacketFilter);
        connection.addSyncPacketListener(messageHistoryResultListener, messageHistoryResultFilter);
        connection.addSyncPacketListener(messageHistoryErrorListener, messageHistoryErrorFilter);
        // Answers server get requests for the last-message-read element; the handler returns null
        // rather than an IQ.
        connection.registerIQRequestHandler(lastMessageIQRequestHandler);
        // Each connection gets its own HermesListener and therefore its own reconnect Timer.
        connection.addConnectionListener(new HermesListener());
        // Server acks are handled by ackListener straight from the XML parser rather than as
        // parsed packets.
        connection.setAckAnswerListener(ackListener);
        // batch-start and batch-end arrive as custom elements, also read through XMLListeners.
        connection.addCustomElementListener("batch-start", batchStartListener);
        connection.addCustomElementListener("batch-end", batchEndListener);
        
        // Resetting these lets a new session request recent messages again and run the thread sync
        // again.
        hasRequestedRecentMessages.set(false);
        isSyncCompleted.set(false);

        //TODO: Investigate having the tcp connection performed asynchronously
        long connectStartTime = new Date().getTime();
        // A failed connect is only logged and reported; the method carries on, skips login because
        // the connection is not connected, and still starts the ping and calls
        // retrieveRecentMessages, both of which check the connection before sending.
        try {
            connection.connect();
        } catch (Exception e) {
            Log.d(this, "Exception during connecting to XMPPService", e);
            App.sendAnalyticsXMPPEvent("XMPP Connect Timeout", e.getMessage());
        }
        // Timings are sent whether or not the steps succeeded.
        App.sendAnalyticsXMPPTiming("XMPP Connected", null, connectStartTime);

        //TODO: Investigate having XMPP authentication performed asynchronously
        //Now that we have established our connection let's authenticate
        long authStartTime = new Date().getTime();
        try {
            // Login runs only on a connected socket, using the app account's name and password; a
            // failure is only logged and reported.
            if (connection.isConnected()) {
                connection.login(App.getAccount().name, App.getAccountPassword());
            }
        } catch (Exception e) {
            Log.d(this, "Exception during authentication ", e);
            App.sendAnalyticsXMPPEvent("XMPP Authentication Failure", null);
        }

        // The combined timing starts at connectStartTime, the authentication timing only at
        // authStartTime.
        App.sendAnalyticsXMPPTiming("XMPP Connected and Authenticated", null, connectStartTime);
        App.sendAnalyticsXMPPTiming("XMPP Authenticated", null, authStartTime);


        //Schedule the periodic ping if it isn't already running
        if (pingFuture == null || pingFuture.isCancelled()) {
            // The isCancelled check keeps a single ping task: a close cancels it and the next
            // createConnection starts a new one with a 45 s initial delay and period; otherwise
            // the running task is kept.
            pingFuture = scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    ping();
                }
            }, PING_TIME_INTERVAL, PING_TIME_INTERVAL, TimeUnit.SECONDS);
        }

        // Called at the end of every connection attempt; the guards inside decide whether anything
        // is sent.
        retrieveRecentMessages();
    }

    /**
     * Sends at most one recent-messages request per connection, and only after the import and
     * while the persisted flag is unset. compareAndSet comes last in the condition, so the
     * per-connection guard is consumed only when the first two checks pass. Once consumed, a
     * request skipped for lack of an authenticated connection is not tried again until
     * createConnection resets the guard.
     */
    private void retrieveRecentMessages() {
        if (ImportService.isImportComplete()
                && !prefs.getBoolean(SP_KEY_RECENT_MESSAGES_RETRIEVED, false)
                && hasRequestedRecentMessages.compareAndSet(false, true)) {

            // The send itself is queued on the executor rather than done on the caller's thread.
            scheduledExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    MessagesRequestIQ messagesRequestIQ = new MessagesRequestIQ(true); //TODO: Obviously this needs to be dynamic and either determined by the server or the client
                    try {
                        // Checks connected and authenticated at send time, since the queued task
                        // may run well after the request.
                        if (connection.isConnected() && connection.isAuthenticated()) {
                            connection.sendPacket(messagesRequestIQ);
                        }
                    } catch (Exception e) {
                        Log.e(this, "Exception occurred when sending iq", e);
                    }

                }
            });
        }
    }

    /**
     * Sends a keepalive ping, marked active while clients are bound.
     */
    public void ping() {
        // Sends a raw b element, marked active while any client is bound; nothing is sent unless
        // the connection is connected and authenticated.
        try {
            if (connection.isConnected() && connection.isAuthenticated()) {
                if (hasClients) {
                    connection.send(PING_ACTIVE_ELEMENT);
                } else {
                    connection.send(PING_INACTIVE_ELEMENT);
                }
            }
        } catch (SmackException.NotConnectedException e) {
            Log.e(this, "Ping failed due to not being connected even though checked prior to attempt", e);
        }
    }

    /**
     * Fixed host, port and service name, SSL sockets from ChargeSSLSocketFactory, the 5000 ms
     * connect timeout, no debugger, and no presence sent on login.
     */
    private static XMPPTCPConnectionConfiguration buildConnectionConfiguration() throws GeneralSecurityException, IOException{
        XMPPTCPConnectionConfiguration.Builder builder =  XMPPTCPConnectionConfiguration.builder();

        builder.setDebuggerEnabled(false);
        SSLSocketFactory sslSocketFactory = ChargeSSLSocketFactory.getInstance();
        builder.setSocketFactory(sslSocketFactory);
        builder.setConnectTimeout(TCP_CONNECTION_TIMEOUT);
        builder.setSendPresence(false);
        builder.setHost(XMPP_HOST);
        builder.setPort(5223);
        builder.setServiceName(XMPP_HOST);

        return builder.build();
    }

    //When asked to connect, keep the connection open long enough to receive messages
    @Override
   public int onStartCommand( Intent intent, int flags, int startId) {
        //If we have an intent and this is the intent that will want to have us connect... let's do so
        if(intent != null && intent.getBooleanExtra(INTENT_EXTRA_CONNECT, false)){
                // Only a start intent carrying the CONNECT extra opens or holds the connection;
                // other starts change nothing.
                extendConnectionTime(XMPP_CONNECTION_TERMINATION_DELAY);
        }

        // START_STICKY lets Android restart the service with a null intent, which the null check
        // above handles.
        return START_STICKY;
    }

    /**
	 * Binder exposing the messaging operations to bound clients.
	 */
	public class XMPPBinder extends Binder {

        /**
         * Requires a persisted message and a thread with an id plus a phone number id or a contact
         * id; && binds tighter than ||, so a thread with an id and only a contact id passes. The
         * stanza goes to the host with a multiple-addresses extension listing the recipients'
         * numbers.
         */
        public void send(Tread thread, co.zenvafen.messenger.core.Message message) {
            if (thread.getId() == Tread.UNPOPULATED_VALUE ||
                    thread.getPhoneNumberId() == CoreObject.UNPOPULATED_VALUE &&
                            thread.getContactId() == CoreObject.UNPOPULATED_VALUE) {
                throw new AssertionError("Message UUID and thread phone number id and contact id must be populated");
            }

            if (message.getId() == CoreObject.UNPOPULATED_VALUE) {
                throw new AssertionError("Message must be persisted and have id prior to sending");
            }

            Message m = new Message();
            m.setType(Message.Type.chat);
            m.setTo(XMPP_HOST);
            // Reads the thread's recipient numbers from the content provider on the caller's
            // thread.
            m.addExtension(new MultipleAddresses(thread.fetchRecipientPhoneNumbersAsStrings(getContentResolver()), XMPP_HOST));
            m.setBody(message.getContent());
            // The packet ID is the message UUID, the key shared by the timeout map and the ack's
            // "i" attribute.
            m.setPacketID(message.getUUID());

            // Null for plain text, so only media and location messages carry the extension.
            ChargeExtension ce = chargeExtensionFromMessage(message);
            if (ce != null) {
                m.addExtension(ce);
            }

            // STATUS_SENDING is written before the send is queued. The ack later sets STATUS_SENT,
            // and the timeout or a send exception sets STATUS_FAILED.
            co.zenvafen.messenger.core.Message.updateMessageStatus(getContentResolver(), message.getUUID(), co.zenvafen.messenger.core.Message.STATUS_SENDING, null);

            sendMessage(m);
        }

        /**
         * Schedules the 7 s failure timeout, records it under the packet ID, then queues the send;
         * the map entry exists before the send task can run, so an ack can never arrive ahead of
         * its entry.
         */
        private void sendMessage(final Message message) {
            Runnable timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // Runs on the executor after 7 s unless ackListener cancelled it first.
                    updateMessageStatusToFailed(message.getPacketID());

                    App.sendAnalyticsXMPPEvent("Message Failed to Send", null);
                    messageTimeoutFutures.remove(message.getPacketID());
                }
            };

            ScheduledFuture timeoutFuture = scheduledExecutorService.schedule(timeoutRunnable, FAILURE_WAIT_TIME, TimeUnit.MILLISECONDS);

            // The start time lets ackListener report how long the ack took.
            messageTimeoutFutures.put(message.getPacketID(), Pair.create(timeoutFuture, new Date().getTime()));

            // Sending runs on the executor thread, after anything already queued there.
            scheduledExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // When the connection is not ready nothing is sent and no error is raised.
                        // The 7s timeout above then marks the message failed.
                        if (isConnectionReady()) {
                            connection.sendPacket(message);
                        }
                    } catch (Exception e) {
                        // A send exception fails the row at once.
                        updateMessageStatusToFailed(message.getPacketID());

                        Log.e(this, "Exception occurred when sending message", e);
                    }

                }
            });

            // Runs after the send task is queued, so any connect attempt it queues comes after
            // that send on the single executor thread.
            extendConnectionTime();
        }

        /**
         * Queues a last-read IQ naming the given message's UUID; it does not extend the connection
         * window and is dropped without error when the connection is not ready.
         */
        public void sendReadNotification(final co.zenvafen.messenger.core.Message latestMessage) {
            scheduledExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    LastReadMessageIQ readMessageIQ = new LastReadMessageIQ();
                    readMessageIQ.setLastMessageUUID(latestMessage.getUUID());

                    try {
                        if (isConnectionReady()) {
                            connection.sendPacket(readMessageIQ);
                        }
                    } catch (Exception e) {
                        Log.e(this, "Exception occurred when sending iq", e);
                    }
                }
            });
        }

        /**
         * Sends a request for one message by UUID on the caller's thread; the refetch retry calls
         * it from the executor, and an IQ reply for a message still in STATUS_UPGRADING reaches
         * the refetch listener.
         */
        public void requestSingleMessage(String messageUUID) {
            SingleMessageRequestIQ messageRequestIQ = new SingleMessageRequestIQ(messageUUID);
            try {
                if (isConnectionReady()) {
                    connection.sendPacket(messageRequestIQ);
                }
            } catch (Exception x) {
                Log.e(this, "Exception occurred when sending iq", x);
            }
        }

       /**
        * Builds a bodiless chat stanza for the message's thread recipients. It reuses the given
        * message's UUID as packet ID, so it passes through the same timeout entry and ack handling
        * as a stanza for that message.
        */
       public void sendChatState(co.zenvafen.messenger.core.Message message, int chatState) {
          Tread thread = message.getThread();

          Message m = new Message();
          m.setType(Message.Type.chat);
          m.setTo(XMPP_HOST);
          m.addExtension(new MultipleAddresses(thread.fetchRecipientPhoneNumbersAsStrings(getContentResolver()), XMPP_HOST));
          m.setPacketID(message.getUUID());

          // Only ACTIVE and COMPOSING add a state. Any other value sends the message with no chat
          // state extension.
          switch (chatState) {
             case TypingIndicators.ACTIVE:
                m.addExtension(new ChatStateExtension(ChatState.active));
                break;
             case TypingIndicators.COMPOSING:
                m.addExtension(new ChatStateExtension(ChatState.composing));
                break;
          }

          sendMessage(m);
       }

        /**
         * Ready means a connection exists and is authenticated; senders check this and drop the
         * stanza otherwise.
         */
        public boolean isConnectionReady() {
            return connection != null && connection.isAuthenticated();
        }

        /**
         * Returns true only when the IQ was handed to an authenticated connection without an
         * exception; the server's answer comes later to the history listeners, which match it by
         * participant hash.
         */
        public boolean requestMessageHistory(String oldestMessageUUID, String participantHash) {
            boolean messageSuccessfullyQueued = false;

            MessageHistoryRequestIQ messageHistoryRequestIQ = new MessageHistoryRequestIQ(oldestMessageUUID, participantHash);

            try {
                if (isConnectionReady()) {
                    connection.sendPacket(messageHistoryRequestIQ);
                    messageSuccessfullyQueued = true;
                }
            } catch (Exception e) {
                Log.e(this, "Exception occurred when sending iq", e);
            }

            return messageSuccessfullyQueued;
        }
   }

   /**
    * Applies one of three cases in order: needs-upgrade, then media, then location; with none of
    * them the builder comes back unchanged. Latitude and longitude strings are parsed with
    * Double.parseDouble for both the builder and the static map. The location type is
    * LOCATION_TYPE_SELF only for the exact type "self", otherwise unpopulated.
    */
   private static MessageBuilder applyChargeExtensionToBuilder(Context context, MessageBuilder builder, ChargeExtension ce) {

      // STATUS_NEEDS_UPGRADE for a message whose content needs an upgrade. Media and location are
      // then ignored.
      if (ce.isNeedsUpgrade()) {
         builder.withStatus(co.zenvafen.messenger.core.Message.STATUS_NEEDS_UPGRADE);
      } else if (ce.containsExtension("media")) {
         Media media = (Media) ce.getSingleExtension("media");

         // The media fields are copied before the URL is parsed, so they are kept even when the
         // URL is malformed.
         builder.withMediaHeight(media.getHeight())
               .withMediaWidth(media.getWidth())
               .withMediaMimeType(media.getMimeType())
               .withMediaThumbnailUrl(media.getThumbnailUrl());


         try {
            builder.withRemoteMediaUrl(new URL(media.getUrl()));
            // Not downloaded when the media URL parses, error when it is malformed. The message
            // itself is still saved in both cases.
            builder.withAttachmentStatus(co.zenvafen.messenger.core.Message.ATTACHMENT_STATUS_NOT_DOWNLOADED);
         } catch (MalformedURLException e) {
            builder.withAttachmentStatus(co.zenvafen.messenger.core.Message.ATTACHMENT_STATUS_ERROR);
            Log.e(co.zenvafen.messenger.core.Message.class.getSimpleName(), e);
         }
      } else if (ce.containsExtension("geoloc")) {
         GeoLocation geoloc = (GeoLocation) ce.getSingleExtension("geoloc");

         builder.withLocationDescription(geoloc.getDescription())
               .withLocationLatitude(Double.parseDouble(geoloc.getLatitude()))
               .withLocationLongitude(Double.parseDouble(geoloc.getLongitude()))
               .withLocationType("self".equals(geoloc.getType()) ? co.zenvafen.messenger.core.Message.LOCATION_TYPE_SELF : CoreObject.UNPOPULATED_VALUE)
               .withMediaMimeType("application/prs.location");

         // The static map is built from the same coordinates and returns the builder to use from
         // here on.
         LocationHelper.StaticMap staticMap = new LocationHelper.StaticMap(context, Double.parseDouble(geoloc.getLatitude()), Double.parseDouble(geoloc.getLongitude()));
         builder = staticMap.applyToMessageBuilder(builder);
      }

      return builder;
   }

   /**
    * Builds the outgoing counterpart: a media extension for media messages, else a location
    * extension whose type is "self" or empty, else null. Media wins when a message reports both.
    */
   private static ChargeExtension chargeExtensionFromMessage(co.zenvafen.messenger.core.Message m) {
        ChargeExtension extension = new ChargeExtension();
        if (m.isMedia()) {
            Media mediaExtension = new Media(m.getRemoteMediaUrl().toString(),
                    m.getMediaMimeType(),
                    m.getMediaHeight(),
                    m.getMediaWidth(),
                    m.getMediaThumbnailUrl());
            extension.addExtension(mediaExtension);
        } else if (m.isLocation()) {
            GeoLocation geoLocationExtension = new GeoLocation(m.getLocationLatitude().toString(),
                    m.getLocationLongitude().toString(),
                    m.getLocationDescription(),
                    m.isLocationSelf() ? "self" : "");
            extension.addExtension(geoLocationExtension);
        } else {
            extension = null;
        }
        return extension;
    }




    /**
     * Handles incoming messages once the import is complete: chat states are broadcast,
     * other messages are saved and acknowledged to the server.
     */
    private PacketListener messagePacketListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) throws SmackException.NotConnectedException {
            try {
               // Before the import completes, incoming messages are ignored entirely: nothing is
               // saved, broadcast or acked.
               if (ImportService.isImportComplete()) {
                  Message xmppMessage = (Message) packet;

                  //Check for an active or composing chat state
                  PacketExtension ext = xmppMessage.getExtension(ChatState.active.name(), "http://jabber.org/protocol/chatstates");
                  // Composing is looked up only when no active state is present.
                  if (ext == null) {
                      ext = xmppMessage.getExtension(ChatState.composing.name(), "http://jabber.org/protocol/chatstates");
                  }

                  // Chat states are only broadcast; they are neither saved nor acked.
                  if (ext != null && ext instanceof ChatStateExtension) {
                      processChatState(xmppMessage, (ChatStateExtension) ext);
                  } else {
                      // The author is the local part of the sender's JID.
                      String realAuthor = XmppStringUtils.parseLocalpart(xmppMessage.getFrom());

                       MessageBuilder builder = new MessageBuilder();
                      // The timestamp comes from the delay extension's stamp rather than the local
                      // receive time, and each saved message starts as STATUS_RECEIVED.
                      builder.withAuthor(realAuthor)
                              .withUUID(xmppMessage.getPacketID())
                              .withTimestamp(((DelayInformation) xmppMessage.getExtension("urn:xmpp:delay")).getStamp())
                              .withContent(xmppMessage.getBody())
                              .withStatus(co.zenvafen.messenger.core.Message.STATUS_RECEIVED);
                      String accountName = App.getAccount().name;

                      // The participants exclude the account whenever more than one address is
                      // present.
                      Collection<String> participants = recipientsFromMessage(xmppMessage, accountName);

                       // make sure we remove ourselves from the threads list
                       if (participants.size() > 1) {
                           // The loop breaks straight after removing, so the set is not iterated
                           // again after the change.
                           for (String address : participants) {
                               if (App.getAccount().name.equals(address)) {
                                   participants.remove(address);
                                   break;
                               }
                           }
                       }

                       // Names from a nick extension are used only when someone other than the
                       // account wrote the message; otherwise both stay null.
                       ext = xmppMessage.getExtension("nick", "http://jabber.org/protocol/nick");
                       String firstName = null;
                       String lastName = null;
                       if (ext != null && !realAuthor.equals(accountName)) {
                           firstName = ((NickName) ext).getFirstName();
                           lastName = ((NickName) ext).getLastName();
                       }

                       // The wrapping extension takes precedence; a bare media extension is the
                       // fallback and is handled like the media case of
                       // applyChargeExtensionToBuilder.
                       ext = xmppMessage.getExtension("charge", "urn:charge.co:xmpp-extension");
                       if (ext != null) {
                           ChargeExtension ce = ((ChargeExtension) ext);
                           builder = applyChargeExtensionToBuilder(getApplicationContext(), builder, ce);
                       } else {
                           ext = xmppMessage.getExtension("media", "urn:charge.co:media");
                           if (ext != null) {
                               Media media = (Media) ext;

                               builder.withMediaHeight(media.getHeight())
                                       .withMediaWidth(media.getWidth())
                                       .withMediaMimeType(media.getMimeType())
                                       .withMediaThumbnailUrl(media.getThumbnailUrl());

                               try {
                                   builder.withRemoteMediaUrl(new URL(media.getUrl()));
                                   builder.withAttachmentStatus(co.zenvafen.messenger.core.Message.ATTACHMENT_STATUS_NOT_DOWNLOADED);
                               } catch (MalformedURLException e) {
                                   builder.withAttachmentStatus(co.zenvafen.messenger.core.Message.ATTACHMENT_STATUS_ERROR);
                                   Log.e(co.zenvafen.messenger.core.Message.class.getSimpleName(), e);
                               }
                           }
                       }

                       co.zenvafen.messenger.core.Message message = builder.build();

                       // Saves with the batch flag read at this moment, so rows written inside a
                       // batch are marked as such.
                       Uri uri = co.zenvafen.messenger.core.Message.saveReceivedMessage(getContentResolver(), message, participants, firstName, lastName, processingBatch.get(), accountName);

                       //Only update the recipient's latest read message when the author is not the local account
                       if (uri != null && !App.getAccount().name.equals(message.getAuthor())) {
                           // Needs both a non-null URI and a foreign author; the author is passed
                           // as the recipient whose latest read message moves to this one.
                           Tread.updateLatestReadMessageForRecipient(getContentResolver(), message, processingBatch.get(), message.getAuthor());
                       }

                       // The ack follows the save whatever URI came back, and tells the server
                       // whether any client is bound.
                       connection.send(new MessageAck(message.getUUID(), hasClients));
                  }
               }

            } catch(SmackException.NotConnectedException nce) {
                // Only the not-connected exception is caught and logged; any other exception
                // leaves the method.
                Log.e(this, "Gulp. This is really unlikely to happen, but if it does we'll just send the ack, " +
                        " the next time the message gets sent to the client.", nce);
            }
        }

      // Broadcasts the state for the thread found by the participant hash of the sender and
      // addresses. The enum extra is replaced by the state's name before sending, since both use
      // INTENT_EXTRA_CHAT_STATE; when no thread matches, nothing is broadcast.
      private void processChatState(Message xmppMessage, ChatStateExtension ext) {
         Intent intent = new Intent(INTENT_ACTION_CHAT_STATE);

         if (ext.getChatState().equals(ChatState.active)) {
            intent.putExtra(INTENT_EXTRA_CHAT_STATE, ChatState.active);
         } else if (ext.getChatState().equals(ChatState.composing)){
            intent.putExtra(INTENT_EXTRA_CHAT_STATE, ChatState.composing);
         }

         String realAuthor = XmppStringUtils.parseLocalpart(xmppMessage.getFrom());
         intent.putExtra(INTENT_EXTRA_PHONE_NUMBER, realAuthor);

         String accountName = App.getAccount().name;
         Collection<String> participants = recipientsFromMessage(xmppMessage, accountName);

         String participantHash = Tread.buildParticipantHash(participants);
         Tread thread = Tread.fetchByParticipantHash(getContentResolver(), false, participantHash);
         if (thread == null) {
            Log.e(XMPPService.this, "Tread not found while processing chat state");
         } else {
            intent.putExtra(INTENT_EXTRA_CHAT_STATE, ext.getChatState().name());
            intent.putExtra(INTENT_EXTRA_THREAD, ContentUris.withAppendedId(Threads.CONTENT_URI, thread.getId()));

            lbm.sendBroadcast(intent);
         }
      }

      // Returns a sorted, duplicate-free set of the sender plus any listed addresses, dropping the
      // account when more than one entry is present. Example: sender A listing A, B and the
      // account gives three entries, so the account is removed, leaving A and B. A message from A
      // with no addresses gives just A.
      private Collection<String> recipientsFromMessage(Message xmppMessage, String accountName){
            TreeSet<String> recipients = new TreeSet<>();

            //This is the single address of the originator of the message
            String originator = XmppStringUtils.parseLocalpart(xmppMessage.getFrom());
            recipients.add(originator);

            PacketExtension ext = xmppMessage.getExtension("addresses", "http://jabber.org/protocol/address");

            if (ext != null && ext instanceof MultipleAddresses) {
                MultipleAddresses addresses = (MultipleAddresses) ext;
                recipients.addAll(addresses.getAddresses());
            }

            //With more than one address, scrub ourselves from the recipients so the thread is properly deduped
            if (recipients.size() > 1 ){
                recipients.remove(accountName);
            }

            return recipients;
      }
    };

    /**
     * Reads attribute "i" as the message UUID and "ustamp" as a millisecond timestamp. A matching
     * timeout is cancelled and its elapsed time reported. The provider update with STATUS_SENT and
     * the broadcast follow whether or not an entry was found, so an ack arriving after the timeout
     * fired still reaches the row.
     */
    private XMLListener ackListener = new XMLListener() {
        @Override
        public boolean process(XmlPullParser iq) {
            String uuid = iq.getAttributeValue("", "i");
            String timestamp = iq.getAttributeValue("", "ustamp");
            if (messageTimeoutFutures.containsKey(uuid)) {
                Pair<ScheduledFuture, Long> messageFailurePair = messageTimeoutFutures.get(uuid);

                // cancel(false) lets a timeout that is already running finish.
                messageFailurePair.first.cancel(false);
                App.sendAnalyticsXMPPTiming("Message Acknowledged", null, messageFailurePair.second);

                messageTimeoutFutures.remove(uuid);
            }

            Date messageTimestamp = null;

            // A missing or empty stamp, or one that is not a number, leaves the timestamp null for
            // the update.
            if (!TextUtils.isEmpty(timestamp)) {
                try {
                    messageTimestamp = new Date(Long.valueOf(timestamp));
                } catch (NumberFormatException e) {
                    Log.e(this, "Ack timestamp could not be parsed with value " + timestamp);
                }
            }

            App.sendAnalyticsXMPPEvent("Message Acknowledged", null);

            Uri uri = co.zenvafen.messenger.core.Message.updateMessageStatusOnAck(getContentResolver(), uuid, co.zenvafen.messenger.core.Message.STATUS_SENT, messageTimestamp);

            Intent intent = new Intent(INTENT_ACTION_MESSAGE_STATE_CHANGED, uri);
            lbm.sendBroadcast(intent);
            return false;
        }
    };

    /**
     * From here until batch end, saves and thread updates run with the batch flag set.
     */
    private XMLListener batchStartListener = new XMLListener() {
        @Override
        public boolean process(XmlPullParser packet) {
            Log.d(this, "Start Batch Processing");
            processingBatch.set(true);
            return true;
        }
    };

    /**
     * Clears the batch flag, then notifies the five provider URIs once for everything the batch
     * wrote.
     */
    private XMLListener batchEndListener = new XMLListener() {
        @Override
        public boolean process(XmlPullParser packet) {
            Log.d(this, "End Batch Processing");
            processingBatch.set(false);

            //TODO: We will probably want to limit the scope of our observers and content change notifications
            //based on what batch is being processed
            ContentResolver contentResolver = getContentResolver();
            contentResolver.notifyChange(Messages.CONTENT_URI, null);
            contentResolver.notifyChange(Threads.CONTENT_URI, null);
            contentResolver.notifyChange(Contacts.CONTENT_URI, null);
            contentResolver.notifyChange(PhoneNumbers.CONTENT_URI, null);
            contentResolver.notifyChange(ThreadRecipients.CONTENT_URI, null);

            // The flag check comes before compareAndSet, so the sync guard is consumed only once
            // recent messages are known to be retrieved. Example: a batch ending before the
            // "recent" result does nothing here; the first batch end after it starts the thread
            // sync, and later ones on the same connection do not.
            if (prefs.getBoolean(SP_KEY_RECENT_MESSAGES_RETRIEVED, false) &&
                    isSyncCompleted.compareAndSet(false, true)) {
                Tread.syncThreadsWithServer(App.getContext());
            }

            return true;
        }
    };

    /**
     * On a last-read IQ, finds the named message with its thread, counts later messages from
     * others, and may lower the thread's unread count when the reader is the account; for any
     * other reader it records their latest read message.
     */
    private PacketListener iqPacketListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) throws SmackException.NotConnectedException {
            //This happens when a last read message notification comes through.  We update the unread count
            //and the recipient's latest read message accordingly
            LastReadMessageIQ lrmIq = (LastReadMessageIQ) packet;
            String uuid = lrmIq.getLastMessageUUID();
            Log.d(this, "Received last message read UUID " + uuid);

            //We have all of the need info contained in the last message, we just need to know the last message
            Uri messageUri = Messages.CONTENT_URI.buildUpon()
                    .appendPath(uuid)
                    .appendQueryParameter("join_threads", Boolean.TRUE.toString())
                    .build();


            // An unknown UUID closes the cursor and only logs.
            Cursor c = getContentResolver().query(messageUri, Messages.TABLE_PROJECTION.toArray(new String[0]), null, null, null);

            if (!c.moveToFirst()) {
                c.close();
                Log.d(this, "Unrecognized message uuid " + uuid);
            } else {
                co.zenvafen.messenger.core.Message message = co.zenvafen.messenger.core.Message.fromCursor(c);

                //We need to find the count of responses that are more recent than this one in the same thread that aren't me and set that as the unread count
                String[] selectionArgs = new String[] {
                        String.valueOf(message.getThreadId()),
                        String.valueOf(message.getTimestamp()),
                        App.getAccount().name,
                };

                // Counts messages in the same thread that are strictly newer and not written by
                // the account. Example: read message at timestamp 100; later messages at 110 by B,
                // 120 by the account and 130 by B give a count of 2.
                Cursor countCursor = getContentResolver().query(Messages.CONTENT_URI,
                        MESSAGES_COUNT_PROJECTION,
                        "messages_thread_id = ? AND messages_timestamp > ? AND messages_author != ?",
                        selectionArgs,
                        null);

                if (countCursor.moveToFirst()) {
                    int moreRecentMessageCount = countCursor.getInt(countCursor.getColumnIndex("more_recent_message_count"));
                    String lastMessageReadAuthor = XmppStringUtils.parseLocalpart(lrmIq.getFrom());

                    //Only update our unread count if we were the one that actually read the message,
                    //and only ever lower it, so a late notification doesn't throw the unread count off
                    if (App.getAccount().name.equals(lastMessageReadAuthor) && message.getThread().getUnreadCount() > moreRecentMessageCount) {
                        // The query parameter carries processingBatch's string form, "true" or
                        // "false".
                        Uri threadUri = Threads.CONTENT_URI.buildUpon()
                                .appendQueryParameter("suppress_notify_change", String.valueOf(processingBatch))
                                .appendPath(String.valueOf(message.getThreadId())).build();
                        ContentValues cv = new ContentValues();
                        cv.put("threads_unread_count", moreRecentMessageCount);
                        getContentResolver().update(threadUri, cv, null, null);

                        if (!processingBatch.get()) {
                            //Contacts notification is skipped during batches; the batch end notifies all content at once
                            getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
                        }
                    } else {
                        // Reached when the reader is someone else or the stored count is already
                        // at or below the new count; the count is never raised.
                        Log.d(this, "Thread unread count (" + message.getThread().getUnreadCount() + " is less than " + moreRecentMessageCount);
                    }

                    //Only update the recipient's latest read message when the reader is not the local account
                    if (!App.getAccount().name.equals(lastMessageReadAuthor)) {
                        // Another participant's read notification moves their latest read message
                        // instead.
                        Tread.updateLatestReadMessageForRecipient(getContentResolver(), message, processingBatch.get(), lastMessageReadAuthor);
                    }
                }
                // Both cursors are closed here, after the count row has been read.
                countCursor.close();
                c.close();
            }
        }
    };

    /**
     * Registered for get requests of the last-message-read element and namespace in sync mode; it
     * returns null instead of a reply IQ.
     */
    IQRequestHandler lastMessageIQRequestHandler = new AbstractIqRequestHandler("last-message-read", "urn:charge.co:last-message-read", IQ.Type.get, IQRequestHandler.Mode.sync) {
        @Override
        public IQ handleIQRequest(IQ iq) {
            return null;
        }
    };

    /**
     * Type test only; the registered IQ provider decides which IQs become LastReadMessageIQ.
     */
    private PacketFilter iqPacketFilter = new PacketFilter() {
        @Override
        public boolean accept(Packet packet) {
            return packet instanceof LastReadMessageIQ;
        }
    };

    /**
     * Matches by packet ID alone, for an IQ of any type.
     */
    private PacketFilter resultIQPacketFilter = new PacketFilter() {
        @Override
        public boolean accept(Packet packet) {
            return (packet instanceof IQ && "recent".equals(packet.getPacketID()));
        }
    };

    /**
     * apply writes the flag asynchronously, while the in-memory value is visible to later reads at
     * once.
     */
    private PacketListener resultIQPacketListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) throws SmackException.NotConnectedException {
            //Remember that recent messages were retrieved so they aren't requested again
            prefs.edit().putBoolean(SP_KEY_RECENT_MESSAGES_RETRIEVED, true).apply();
        }
    };

    /**
     * Acts only on IQs carrying an error; a result without one changes nothing here, and errors
     * other than the three known elements are ignored.
     */
    private PacketListener refetchIQPacketListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) throws SmackException.NotConnectedException {
            XMPPError error = packet.getError();

            if(error != null) {
                PacketExtension itemNotFound = error.getExtension(ELEMENT_ITEM_NOT_FOUND, NAMESPACE_IQ_ERROR);
                PacketExtension badRequest = error.getExtension(ELEMENT_BAD_REQUEST, NAMESPACE_IQ_ERROR);
                PacketExtension internalServerError = error.getExtension(ELEMENT_INTERNAL_SERVER_ERROR, NAMESPACE_IQ_ERROR);

                // Not-found and bad-request are permanent failures, so a message still awaiting
                // refetch (STATUS_UPGRADING) is moved to STATUS_NEEDS_UPGRADE.
                if (itemNotFound != null || badRequest != null) {
                    ContentValues cv = new ContentValues();
                    cv.put("messages_status", co.zenvafen.messenger.core.Message.STATUS_NEEDS_UPGRADE);

                    Uri messageUri = Messages.CONTENT_URI.buildUpon()
                            .appendPath(packet.getPacketID())
                            .build();

                    // The URI path is the message UUID and the selection repeats the status test,
                    // so a row that left STATUS_UPGRADING since the filter ran is not changed.
                    getContentResolver().update(messageUri, cv, "messages_status = ?", REFETCH_UPDATE_SELECTION_ARGS);
                } else if (internalServerError != null) {
                    // The lock makes the check and put atomic, so two server errors for one ID
                    // schedule one retry. Example: an error at 0 s schedules a retry at 5 s; a
                    // second error at 2 s finds it pending and adds none; an error after the retry
                    // ran finds it done and schedules another.
                    synchronized (refetchRetryFutures) {
                        ScheduledFuture retryFuture = refetchRetryFutures.get(packet.getPacketID());
                        if (retryFuture == null || retryFuture.isDone()) {
                            retryFuture = scheduledExecutorService.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    // The retry sends synchronously on the executor thread; if the
                                    // connection is not ready nothing is sent and no further retry
                                    // is scheduled.
                                    XMPPBinder binder = (XMPPBinder) xmppInterfaceBinder;
                                    binder.requestSingleMessage(packet.getPacketID());
                                    refetchRetryFutures.remove(packet.getPacketID());
                                }
                            }, REFETCH_RETRY_DELAY_MILLIS, TimeUnit.MILLISECONDS);

                            refetchRetryFutures.put(packet.getPacketID(), retryFuture);
                        }
                    }
                }
            }
        }
    };

    //Accepts IQ replies for messages that are still waiting to be refetched
    private PacketFilter refetchIQPacketFilter = new PacketFilter() {
        // Accepts any IQ whose packet ID names a message still in STATUS_UPGRADING, running one
        // provider query per IQ on the thread that delivers packets.
        @Override
        public boolean accept(Packet packet) {
            if(packet instanceof IQ){
                Cursor c = null;
                try {
                    String[] selectionArgs = {packet.getPacketID(), String.valueOf(co.zenvafen.messenger.core.Message.STATUS_UPGRADING)};
                    c = getContentResolver().query(Messages.CONTENT_URI,
                            null,
                            REFETCH_QUERY_SELECTION,
                            selectionArgs,
                            null);

                    // moveToNext on a fresh cursor is true when at least one row matched; the
                    // finally block closes the cursor on every path.
                    return c.moveToNext();
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }

            } else{
                return false;
            }
        }
    };

    /**
     * Accepts result IQs whose packet ID looks like a participant hash and matches a stored
     * thread; every other case returns false, and IDs failing the pattern skip the query.
     */
    private PacketFilter messageHistoryResultFilter = new PacketFilter() {
        @Override
        public boolean accept(Packet packet) {
            if(packet instanceof IQ && ((IQ) packet).getType() == IQ.Type.result){

                //quick test with a regular expression to see if this is a participant hash
                if(participantHashPattern.matcher(packet.getPacketID()).matches()) {
                    Cursor c = null;
                    try {
                        String[] selectionArgs = {packet.getPacketID()};
                        c = getContentResolver().query(Threads.CONTENT_URI,
                                null,
                                "threads_participant_hash = ?",
                                selectionArgs,
                                null);

                        return c.moveToNext();
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            } else {
                return false;
            }

            return false;
        }
    };

    /**
     * Broadcasts success with the participant hash taken from the packet ID.
     */
    private PacketListener messageHistoryResultListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) throws SmackException.NotConnectedException {
            Intent intent = new Intent(INTENT_ACTION_HISTORY_RESULT);
            intent.putExtra(INTENT_EXTRA_THREAD_PARTICIPANT_HASH, packet.getPacketID());
            lbm.sendBroadcast(intent);
        }
    };


    //Accepts IQ errors in reply to message history requests for known threads
    private PacketFilter messageHistoryErrorFilter = new PacketFilter() {
        // The error-type twin of the result filter, with the same pattern test and thread lookup.
        @Override
        public boolean accept(Packet packet) {
            if(packet instanceof IQ && ((IQ) packet).getType() == IQ.Type.error){

                //quick test with a regular expression to see if this is a participant hash
                if(participantHashPattern.matcher(packet.getPacketID()).matches()) {
                    Cursor c = null;
                    try {
                        String[] selectionArgs = {packet.getPacketID()};
                        c = getContentResolver().query(Threads.CONTENT_URI,
                                null,
                                "threads_participant_hash = ?",
                                selectionArgs,
                                null);

                        return c.moveToNext();
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            } else {
                return false;
            }

            return false;
        }
    };


    /**
     * Not-found marks every thread with that hash as having full history and broadcasts the
     * not-found action; bad-request maps to its own action, and any other error to the
     * server-error action. An IQ without an error element broadcasts nothing.
     */
    private PacketListener messageHistoryErrorListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) throws SmackException.NotConnectedException {
            XMPPError error = packet.getError();

            String action = "";

            if(error != null) {
                PacketExtension itemNotFound = error.getExtension(ELEMENT_ITEM_NOT_FOUND, NAMESPACE_IQ_ERROR);
                PacketExtension badRequest = error.getExtension(ELEMENT_BAD_REQUEST, NAMESPACE_IQ_ERROR);

                if (itemNotFound != null) {
                    ContentValues values = new ContentValues();
                    values.put("threads_has_full_history", true);

                    String[] selectionArgs = {packet.getPacketID()};
                    getContentResolver().update(Threads.CONTENT_URI, values,
                            "threads_participant_hash = ?",
                            selectionArgs);

                    action = INTENT_ACTION_HISTORY_ERROR_NOT_FOUND;
                } else if (badRequest != null) {
                    action = INTENT_ACTION_HISTORY_ERROR_BAD_REQUEST;
                } else {
                    action = INTENT_ACTION_HISTORY_ERROR_SERVER_ERROR;
                }

                Intent intent = new Intent(action);
                intent.putExtra(INTENT_EXTRA_THREAD_PARTICIPANT_HASH, packet.getPacketID());
                lbm.sendBroadcast(intent);
            }
        }
    };

    /**
     * Android calls onBind once per distinct intent and onUnbind only when all clients have
     * unbound, so one boolean tracks whether anyone is bound.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        // Set before extending, so the rescheduled disconnect finds a client and skips.
        hasClients = true;

        //Ensures a connection without creating a new one if one is already authenticated
        extendConnectionTime();

		return xmppInterfaceBinder;
	}

    @Override
    public void onRebind(Intent intent) {
        // Called because onUnbind returns true; repeats the bind steps, and the returned binder is
        // ignored.
        onBind(intent);
    }

	@Override
	public boolean onUnbind(Intent intent) {
        // With no clients, the 10 s window runs out, disconnectRunnable disconnects and
        // HermesListener does not reconnect; until then pings go out as inactive.
        hasClients = false;
        extendConnectionTime();
		// Returning true makes the next bind arrive through onRebind.
		return true;
	}

	@Override
	public void onDestroy() {
		// The executor is shut down first, dropping queued sends, timeouts and retries, then every
		// message still awaiting an ack is marked failed on this thread. The disconnect runs on a
		// new thread because the executor no longer accepts tasks, and it only disconnects when no
		// client is bound.
		lbm.unregisterReceiver(importCompleteBroadcastReceiver);

		cancelPing();
        scheduledExecutorService.shutdownNow();
        for (String messageId : messageTimeoutFutures.keySet()) {
            updateMessageStatusToFailed(messageId);
        }
        messageTimeoutFutures.clear();

        new Thread(disconnectRunnable).start();
	}

    /**
     * cancel(true) may interrupt a ping that is in the middle of sending.
     */
    private void cancelPing() {
        if (pingFuture != null) {
            pingFuture.cancel(true);
        }
    }

    /**
     * Sets STATUS_FAILED and broadcasts the change with the row's URI as intent data.
     */
    private void updateMessageStatusToFailed(String messageUUID) {
        Uri uri = co.zenvafen.messenger.core.Message.updateMessageStatus(getContentResolver(), messageUUID, co.zenvafen.messenger.core.Message.STATUS_FAILED);
        Intent intent = new Intent(INTENT_ACTION_MESSAGE_STATE_CHANGED, uri);
        lbm.sendBroadcast(intent);
    }

    /**
     * Per-connection listener that broadcasts authentication and closes, cancels the ping on
     * close, and retries the connection after 1 s on its own Timer thread, repeating every second
     * until it succeeds or no client is bound.
     */
    private class HermesListener extends AbstractConnectionListener {
        private final long reconnectionTime = TimeUnit.SECONDS.toMillis(1);
        private final Timer timer = new Timer();

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            super.authenticated(connection, resumed);
            lbm.sendBroadcast(new Intent(INTENT_ACTION_XMPP_CONNECTION_STATE_CHANGED));
        }

        @Override
        public void connectionClosed() {
            lbm.sendBroadcast(new Intent(INTENT_ACTION_XMPP_CONNECTION_STATE_CHANGED));
            // Cancelling lets the next createConnection start a fresh ping task.
            cancelPing();
            Log.d(this, "Connection closed.  Attempting reconnection in " + reconnectionTime);

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    reestablishXMPPConnection();
                }
            }, reconnectionTime);
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            lbm.sendBroadcast(new Intent(INTENT_ACTION_XMPP_CONNECTION_STATE_CHANGED));
            cancelPing();
            Log.d(this, "Connection closed on error", e);

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    reestablishXMPPConnection();
                }
            }, reconnectionTime);
        }

        /**
         * Returns true when nothing needed doing or the new connection authenticated. A new
         * connection is built only when the current one is neither authenticated nor connected; a
         * connected but unauthenticated connection, or a null one, is left as is and counts as
         * reestablished.
         */
        private boolean reconnect() {
            boolean isReestablished = true;

            //Only create a new connection when the current one is neither authenticated nor connected
            if (connection != null && !connection.isAuthenticated() && !connection.isConnected()) {
                createConnection();

                if (connection == null || !connection.isAuthenticated()) {
                    isReestablished = false;
                }
            }

            return isReestablished;
        }

        /**
         * Synchronized on the listener so its timer runs never overlap. Without a bound client it
         * stops, leaving the next extendConnectionTime to connect through connectRunnable.
         */
        private synchronized void reestablishXMPPConnection() {
            Log.d(this, "Reestablishing Connection");

            //Only reconnect while clients are bound
            if (hasClients) {
                boolean connected = reconnect();

                if (!connected) {
                    Log.d(this, "Unable to reestablish connection.  Attempting reconnection in " + reconnectionTime);

                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            reestablishXMPPConnection();
                        }
                    }, reconnectionTime);
                }
            }
        }
    }

    /**
     * Queued by extendConnectionTime; builds a connection only when none is authenticated.
     */
    private final Runnable connectRunnable = new Runnable() {

        @Override
        public void run() {
            // Inside the anonymous class this is connectRunnable itself, the same lock
            // disconnectRunnable takes, so a connect and an idle disconnect never run at once.
            synchronized (this) {

                //Only create a connection if there isn't an authenticated one
                if (connection == null || !connection.isAuthenticated()) {
                    createConnection();
                }
            }
        }
    };

    //If we have no clients and an active connection, disconnect
    private Runnable disconnectRunnable = new Runnable() {

        @Override
        public void run() {
            // The client check comes before the lock; a connected session is closed with an
            // unavailable presence, and HermesListener does not reconnect after that close since
            // no client is bound.
            if (!hasClients) {
                synchronized (connectRunnable) {

                    if (connection != null && connection.isConnected()) {
                        try {
                            connection.disconnect(new Presence(Presence.Type.unavailable));
                        } catch (SmackException.NotConnectedException e) {
                            Log.e(this, "Exception during disconnect ", e);
                        }
                    }
                }
            }
          }
    };

    /**
     * Keepalive element sent as raw XML: an empty b element, with active set to true when built
     * for the active case.
     */
    private static class Ping implements PlainStreamElement {
        private boolean isActive;
        private Ping(boolean isActive) {
            this.isActive = isActive;
        }

        @Override
        public CharSequence toXML() {
            XmlStringBuilder bXml = new XmlStringBuilder();
            bXml.halfOpenElement("b");
            if (isActive) {
                bXml.attribute("active", "true");
            }
            bXml.closeEmptyElement();

            return bXml;
        }

    }
}
