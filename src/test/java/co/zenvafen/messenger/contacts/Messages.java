package co.zenvafen.messenger.contacts;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.core.Message;
import co.zenvafen.messenger.core.MessageBuilder;

import java.util.Arrays;
import java.util.Date;
import java.util.TreeSet;
import java.util.UUID;

/** Saves an incoming message the way XMPPService saves one it receives. */
public final class Messages {

    private Messages() {
    }

    /** A message from the author, now, to the thread of the given participants (the user left out). */
    public static void receive(String author, String text, String... participants) {
        // A random UUID makes every call a distinct message. It is timestamped now.
        Message message = new MessageBuilder().withAuthor(author).withUUID(UUID.randomUUID().toString())
                .withTimestamp(new Date()).withContent(text).withStatus(0).build();
        // The TreeSet sorts the participants and drops duplicates.
        Message.saveReceivedMessage(App.getContext().getContentResolver(), message,
                new TreeSet<>(Arrays.asList(participants)), null, null, false, App.getAccount().name);
    }
}
