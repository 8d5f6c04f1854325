/*
 * Checks two ways the app asks the server for messages again, with Phones.App as the account under
 * test and Phones.Peer for other devices. Older history is fetched when the list is scrolled to
 * its top, until a further scroll finds nothing and the thread records its full history. After an
 * upgrade, a message left needing an upgrade turns to upgrading and is fetched again when its
 * conversation opens: it becomes received if the server has it, and needs an upgrade again if not.
 */
package co.zenvafen.messenger.messages;

import android.content.ContentResolver;
import android.view.View;
import android.widget.ListView;

import co.zenvafen.messenger.AppMetadata;
import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.Fixtures;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Message;
import co.zenvafen.messenger.core.MessageBuilder;
import co.zenvafen.messenger.core.Tread;
import co.zenvafen.messenger.preferences.ChargePreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import static co.zenvafen.messenger.messages.Phones.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Messages the app asks the server for again: older history and messages it could not show. */
@RunWith(BackendRunner.class)
public class HistoryTest {
    private final String al = Fixtures.newNumber();
    private final String bea = Fixtures.newNumber();
    private Phones.App app;

    @After
    public void tearDown() {
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void scrollingToTheTopShowsOlderMessagesUntilThereAreNone() throws Exception {
        app = new Phones.App(al, "Al", "Ames", "Bea Bell", bea);
        List<String> all = new ArrayList<>();
        // Bea wrote before Al's new phone: Al's old phone took the messages.
        try (Phones.Peer beaPhone = new Phones.Peer(bea, "Bea", "Bell");
             Phones.Peer oldPhone = new Phones.Peer(al, co.zenvafen.messenger.App.getAccountPassword())) {
            for (int i = 1; i <= 25; i++) {
                all.add("Message " + i);
                beaPhone.send("Message " + i, al);
            }
            // The old phone signed in as Al with the app's account password; waiting for the last
            // of the 25 on it means all of them are on the server before the app launches.
            await("the old phone's copies", () -> oldPhone.message("Message 25") != null);
        }
        app.launch();
        app.open("Bea Bell");
        // Opening shows only the newest 20: subList(5, 25) is Message 6 to Message 25.
        await("the recent messages", () -> app.messages().equals(all.subList(5, 25)));

        ListView list = app.activity.get().findViewById(R.id.messages);
        // Selecting the first row scrolls to the top, which fetches the five older messages.
        list.setSelection(0);
        await("the older messages", () -> app.messages().equals(all));
        // A second scroll to the top finds nothing older, so the spinner hides and the thread
        // records that it holds its full history.
        list.setSelection(0);
        View spinner = app.activity.get().findViewById(R.id.message_history_progress);
        await("the spinner gone", () -> spinner.getVisibility() == View.GONE);
        ContentResolver resolver = app.application.getContentResolver();
        assertTrue(Tread.fetchByPhoneNumber(resolver, bea).hasFullHistory());
    }

    @Test
    public void upgradingMessageIsFetchedAgainAndReplaced() throws Exception {
        app = new Phones.App(al, "Al", "Ames", "Bea Bell", bea);
        try (Phones.Peer beaPhone = new Phones.Peer(bea, "Bea", "Bell")) {
            app.launch();
            // Otherwise the recent messages may bring the message again, over the status set below.
            await("the recent messages and the thread sync", () -> ChargePreferences.getThreadSyncLastUpdated(app.application) != null);
            String uuid = beaPhone.send("A sticker for you", al);
            ContentResolver resolver = app.application.getContentResolver();
            await("the message", () -> Message.fetch(resolver, uuid) != null);
            // As a version of the app that could not show it left it.
            Message.updateMessageStatus(resolver, uuid, Message.STATUS_NEEDS_UPGRADE);
            // upgrade() makes the relaunch see a new version, which turns the waiting message to
            // upgrading.
            upgrade();
            assertEquals(Message.STATUS_UPGRADING, Message.fetch(resolver, uuid).getStatus());

            // Opening the conversation fetches the upgrading message again from the server.
            app.open("Bea Bell");
            await("the message fetched again", () -> Message.fetch(resolver, uuid).getStatus() == Message.STATUS_RECEIVED
                    && app.bubble("A sticker for you") != null);
        }
    }

    @Test
    public void upgradingMessageUnknownToTheServerNeedsUpgradeAgain() throws Exception {
        app = new Phones.App(al, "Al", "Ames", "Bea Bell", bea);
        app.launch();
        ContentResolver resolver = app.application.getContentResolver();
        String uuid = UUID.randomUUID().toString();
        // Saved straight into the local store, never through the server, so the server has no copy
        // to return and the status falls back to needing an upgrade.
        Message.saveReceivedMessage(resolver, new MessageBuilder().withAuthor(bea).withUUID(uuid).withTimestamp(new Date())
                .withContent("A sticker for you").withStatus(Message.STATUS_NEEDS_UPGRADE).build(),
                Collections.singleton(bea), "Bea", "Bell", false, al);
        upgrade();
        assertEquals(Message.STATUS_UPGRADING, Message.fetch(resolver, uuid).getStatus());

        app.open("Bea Bell");
        await("the server's answer", () -> Message.fetch(resolver, uuid).getStatus() == Message.STATUS_NEEDS_UPGRADE);
    }

    /** The app is updated to a new version and launched again. */
    private void upgrade() {
        // Storing one less than the current version code makes the next launch see a version
        // change.
        AppMetadata.setLastVersionCode(app.application, co.zenvafen.messenger.App.getVersionCode() - 1);
        app.relaunch();
    }
}
