/*
 * Turns local typing events into throttled chat state messages for an XMPP listener. onChatState
 * records typing and starts a repeating check on a single background thread. The check sends
 * composing while typing continues; after an interval with no typing it sends active and stops.
 * The check and onChatState both lock this object because they share the current thread, the flag
 * and the scheduled task.
 */
package co.zenvafen.messenger.messages;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.core.Message;
import co.zenvafen.messenger.core.MessageBuilder;
import co.zenvafen.messenger.core.Tread;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Indicators used when the user is typing in a new message.
 * Chat state 1 means the user is typing, 0 means the user is not typing.
 */
public class LocalTypingIndicators {
    private static final long PACKET_DELAY_SECONDS = 5;

    private final XMPPActionListener xmppActionListener;

    private Tread thread;
    private ScheduledFuture future;
    /**
     * Set on each composing event and cleared by every check, so each check sees only the typing
     * since the previous one.
     */
    private boolean hasTypedSinceLastCheck = false;

    private Runnable checkTypingRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (LocalTypingIndicators.this) {
                // For example, typing at 0 and 2 seconds sends composing at 0 and again at 5. At
                // 10, with no typing since 5, it sends active and stops.
                if (hasTypedSinceLastCheck) {
                    xmppActionListener.onSendChatStateMessage(newMessage(thread),
                                TypingIndicators.COMPOSING);
                } else {
                    // Cancel task and send out a not-typing notice.
                    if (future != null) {
                        // Cancelling without interrupting stops later runs of this task, and the
                        // current run still sends the active notice.
                        future.cancel(false);
                    }
                    xmppActionListener.onSendChatStateMessage(newMessage(thread),
                                TypingIndicators.ACTIVE);
                }
                hasTypedSinceLastCheck = false;
            }
        }
    };
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public LocalTypingIndicators(XMPPActionListener xmppActionListener) {
        this.xmppActionListener = xmppActionListener;
    }

    /**
     * Create a new {@link Message}. This is only used to create
     * {@link Message}s intended to be transmitted via XMPP.
     */
    private static Message newMessage(Tread thread) {
        // Each message gets a random UUID, the current account as author and the current time as
        // timestamp.
        Message message = new MessageBuilder()
                .withUUID(UUID.randomUUID().toString())
                .withThreadId(thread.getId())
                .withAuthor(App.getAccount().name)
                .withTimestamp(new Date())
                .withThread(thread)
                .build();
        return message;
    }

    public synchronized void onChatState(Tread thread, int state) {
        switch (state) {
            case TypingIndicators.ACTIVE: {
                // Cancel task and send out a not-typing notice.
                if (future != null) {
                    // Cancelling marks the future done, so the next composing event starts a new
                    // task.
                    future.cancel(false);
                }
                hasTypedSinceLastCheck = false;
                // Sent at once for the thread passed in; the stored thread is left unchanged.
                xmppActionListener.onSendChatStateMessage(newMessage(thread),
                        TypingIndicators.ACTIVE);
                break;
            }
            case TypingIndicators.COMPOSING: {
                // Switching threads ends typing in the old thread with an active notice, but only
                // while its task is still scheduled.
                if (!thread.equals(this.thread)) {
                    if (future != null && !future.isDone()) {
                        future.cancel(false);
                        xmppActionListener.onSendChatStateMessage(newMessage(this.thread),
                                TypingIndicators.ACTIVE);
                    }
                    this.thread = thread;
                }

                this.hasTypedSinceLastCheck = true;

                // At most one task is scheduled at a time. With zero initial delay, the first
                // composing notice goes out right away, and checks then repeat every
                // PACKET_DELAY_SECONDS.
                if (future == null || future.isDone()) {
                    this.future = executor.scheduleWithFixedDelay(checkTypingRunnable,
                            0,
                            PACKET_DELAY_SECONDS,
                            TimeUnit.SECONDS
                    );
                }
                break;
            }
        }
    }
}
