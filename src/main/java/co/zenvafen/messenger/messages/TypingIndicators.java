/*
 * Tracks the remote chat state of each phone number within each conversation Uri and reports
 * changes to at most one listener per Uri. onRemoteChatState records a change and, for COMPOSING,
 * schedules a revert to ACTIVE after REMOTE_TIMEOUT_SECONDS. It then reports the recipient change
 * and, when the change starts or ends composing for the Uri as a whole, a Uri-level change.
 * setListener replays the stored state to a new listener, and clearListeners drops whole Uri
 * entries by prefix. Public methods lock the instance, and timeouts run on one scheduler thread
 * and re-enter through onRemoteChatState.
 */
package co.zenvafen.messenger.messages;

import android.net.Uri;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TypingIndicators {
    /**
     * Seconds after a recipient switches to COMPOSING before the scheduled task switches it back
     * to ACTIVE, unless a later state change cancels it first.
     */
    private static final long REMOTE_TIMEOUT_SECONDS = 13;

    /**
     * ACTIVE also serves as the default for unknown state names and for recipients seen for the
     * first time.
     */
    public static final int ACTIVE = 0;
    public static final int COMPOSING = 1;

    /**
     * One scheduler thread runs every timeout; its tasks call the synchronized onRemoteChatState,
     * so they wait for the instance lock like any other caller.
     */
    private final ScheduledExecutorService executor;
    /**
     * One entry per Uri, created lazily and removed only by clearListeners; accessed under the
     * instance lock.
     */
    private final Map<Uri, UriInfo> uriInfos;

    public TypingIndicators() {
        this.executor = Executors.newSingleThreadScheduledExecutor();
        this.uriInfos = new HashMap<>();
    }

    /**
     * Any name other than "composing", including "active" and unknown strings, maps to ACTIVE; a
     * null name throws NullPointerException from the string switch.
     */
    public static int chatStateByName(String chatState) {
        switch(chatState) {
            case "composing":
                return COMPOSING;
            case "active":
            default:
                return ACTIVE;
        }
    }

    private synchronized UriInfo getOrCreateUriInfo(Uri uri) {
        if (!uriInfos.containsKey(uri)) {
            uriInfos.put(uri, new UriInfo());
        }
        return uriInfos.get(uri);
    }

    /**
     * New recipients start as ACTIVE, so a first ACTIVE report for an unknown number counts as no
     * change and reaches no listener.
     */
    private synchronized ChatState getChatState(Uri uri, String phoneNumber) {
        UriInfo uriInfo = getOrCreateUriInfo(uri);
        if (!uriInfo.phoneNumberStates.containsKey(phoneNumber)) {
            uriInfo.phoneNumberStates.put(phoneNumber, new ChatState(ACTIVE));
        }
        return uriInfo.phoneNumberStates.get(phoneNumber);
    }

    /**
     * Not synchronized itself; it is reached only from onRemoteChatState under the lock, after the
     * Uri's entry has been created. Counting stops at 2 because callers only distinguish 0, 1 and
     * more, so three composing recipients return 2.
     */
    private int getComposingCount(Uri uri) {
        final Map<String, ChatState> phoneNumberStates = uriInfos.get(uri).phoneNumberStates;

        int count = 0;
        for (ChatState chatState : phoneNumberStates.values()) {
            if (chatState.getChatState() == COMPOSING) {
                count++;
            }
            if (count >= 2) {
                break;
            }
        }

        return count;
    }

    public synchronized void onRemoteChatState(final Uri uri, final String phoneNumber, final int newChatState) {
        UriInfo uriInfo = getOrCreateUriInfo(uri);
        ChatState chatState = getChatState(uri, phoneNumber);
        // A repeated report of the current state is ignored entirely, so a second COMPOSING does
        // not restart the timeout.
        if (chatState.getChatState() != newChatState) {
            // Counted before the new state is stored, so the Uri-level check below compares
            // against the previous situation.
            int composingCountBefore = getComposingCount(uri);

            chatState.setChatState(newChatState);
            ScheduledFuture future = chatState.getTimeoutFuture();
            // Cancels a timeout still pending from an earlier COMPOSING without interrupting it; a
            // new timeout is armed below only when the new state is COMPOSING.
            if (future != null && !future.isDone()) {
                future.cancel(false);
            }
            if (newChatState == COMPOSING) {
                // The timeout reports ACTIVE through this same method, so listeners receive it
                // like a remote update; COMPOSING at 0 s with no other change yields ACTIVE at 13
                // s.
                future = executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        onRemoteChatState(uri, phoneNumber, ACTIVE);
                    }
                }, REMOTE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                chatState.setTimeoutFuture(future);
            }

            Listener listener = uriInfo.listener;
            if (listener != null) {
                // Uri-level events fire on edges only: COMPOSING when no one was composing, ACTIVE
                // when exactly one was. With A composing, B starting adds only a recipient event;
                // A stopping then sees a count of 2 and sends no Uri-level ACTIVE.
                if (newChatState == COMPOSING && composingCountBefore == 0) {
                    listener.onUriStateChanged(COMPOSING);
                } else if (newChatState == ACTIVE && composingCountBefore == 1) {
                    listener.onUriStateChanged(ACTIVE);
                }
                listener.onRecipientStateChanged(phoneNumber, newChatState);
            }
        }
    }

    /**
     * Replays every known recipient state, and the URI's, to the new listener. A null listener
     * throws here.
     */
    public synchronized void setListener(Uri uri, Listener listener) {
        UriInfo uriInfo = getOrCreateUriInfo(uri);
        // Replaces any earlier listener, as each Uri holds one.
        uriInfo.listener = listener;

        //fill listener with current info for when it activates
        boolean threadIsComposing = false;
        // The replay runs under the instance lock, so no remote update or timeout can interleave
        // with it.
        for (Map.Entry<String, ChatState> entry : uriInfo.phoneNumberStates.entrySet()) {
            String phoneNumber = entry.getKey();
            int chatState = entry.getValue().getChatState();
            listener.onRecipientStateChanged(phoneNumber, chatState);
            if (chatState == COMPOSING) {
                threadIsComposing = true;
            }
        }

        // The URI-level state is COMPOSING while any recipient composes, else ACTIVE (also for a
        // URI with no recipients at all).
        listener.onUriStateChanged(threadIsComposing ? COMPOSING : ACTIVE);
    }

    /**
     * Drops recipient states along with listeners. A timeout that fires afterwards recreates the
     * entry through getOrCreateUriInfo, with that recipient stored as ACTIVE and no listener.
     */
    public synchronized void clearListeners(Uri threadSetUri) {
        Iterator<Uri> iterator = uriInfos.keySet().iterator();
        while (iterator.hasNext()) {
            Uri uri = iterator.next();
            if (!uri.toString().startsWith(threadSetUri.toString())) {
                continue;
            }

            iterator.remove();
        }
    }

    private static class UriInfo {
        public Listener listener;
        public final Map<String, ChatState> phoneNumberStates;

        public UriInfo() {
            this.phoneNumberStates = new HashMap<>();
        }
    }

    /**
     * Mutable state and pending timeout of one recipient; changed only inside TypingIndicators'
     * synchronized methods.
     */
    private static class ChatState {
        private int chatState;
        private ScheduledFuture timeoutFuture;

        public ChatState(int chatState) {
            this.chatState = chatState;
        }

        public int getChatState() {
            return chatState;
        }

        public void setChatState(int chatState) {
            this.chatState = chatState;
        }

        public ScheduledFuture getTimeoutFuture() {
            return timeoutFuture;
        }

        public void setTimeoutFuture(ScheduledFuture timeoutFuture) {
            this.timeoutFuture = timeoutFuture;
        }
    }

    public interface HasThreadTypingIndicators {
        TypingIndicators getTypingIndicators();
    }

    /**
     * Both callbacks run while the TypingIndicators lock is held, on the caller's thread or on the
     * scheduler thread.
     */
    public interface Listener {
        void onRecipientStateChanged(String phoneNumber, int chatState);
        void onUriStateChanged(int chatState);
    }
}
