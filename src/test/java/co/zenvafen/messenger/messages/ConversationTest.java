/*
 * Runs end-to-end conversations between the app and peer accounts through the test XMPP server:
 * acked, failed, retried and deleted sends, offline and live incoming messages with unread counts,
 * group threads, typing notifications, and read receipts in both directions as well as turned off.
 * Each test builds a Phones.App from its own number, its name and pairs of name and number for its
 * address book, and opens Phones.Peer accounts in try-with-resources so they close.
 * Backend.withholdAcks is a switch shared by the whole server, so tearDown turns it off again and
 * closes the app. Most checks poll with await, since delivery and list reloads happen off the main
 * thread.
 */
package co.zenvafen.messenger.messages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.Fixtures;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.http.ChargeAuthenticatedHttpRequest;
import co.zenvafen.messenger.http.HttpClient;
import co.zenvafen.messenger.http.HttpResponse;
import co.zenvafen.messenger.preferences.ChargePreferences;

import backend.Backend;
import backend.Store;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import static co.zenvafen.messenger.messages.Phones.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Conversations between the app and other accounts, through the XMPP server. */
@RunWith(BackendRunner.class)
public class ConversationTest {
    /**
     * JUnit builds a new instance for each test, so every test gets three fresh numbers and no
     * account is shared between tests.
     */
    private final String al = Fixtures.newNumber();
    private final String bea = Fixtures.newNumber();
    private final String cy = Fixtures.newNumber();
    private Phones.App app;

    @After
    public void tearDown() {
        // Turns the ack switch off even when a test fails while it is on, so later tests get acks.
        Backend.withholdAcks(false);
        // app stays null when a test fails before it is built.
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void sentMessageIsAckedOrFailsAndCanBeRetriedOrDeleted() throws Exception {
        // After the app's own number and name, the arguments come in pairs of contact name and
        // number for its address book.
        app = new Phones.App(al, "Al", "Ames", "Bea Bell", bea, "Cy Cole", cy);
        try (Phones.Peer beaPhone = new Phones.Peer(bea, "Bea", "Bell");
             Phones.Peer cyPhone = new Phones.Peer(cy, "Cy", "Cole")) {
            app.launch();
            beaPhone.send("Hi Al", al);
            await("Bea's message", () -> "Hi Al".equals(app.rowText("Bea Bell", R.id.contact_last_message)));
            app.open("Bea Bell");

            // While acks are held back, the bubble first shows its progress bar and then the
            // failed button; the assertNull below checks that Bea got no copy.
            Backend.withholdAcks(true);
            app.send("Hi Bea");
            await("the sending bubble", () -> app.bubbleShows("Hi Bea", R.id.sending_progress_bar));
            await("the failed bubble", () -> app.bubbleShows("Hi Bea", R.id.resend_failed_message_button));
            assertNull(beaPhone.message("Hi Bea"));

            Backend.withholdAcks(false);
            // The positive button sends the message again, this time with acks on, so the bubble
            // loses both its progress bar and its failed button.
            resend("Hi Bea", DialogInterface.BUTTON_POSITIVE);
            await("the sent bubble", () -> app.bubble("Hi Bea") != null
                    && !app.bubbleShows("Hi Bea", R.id.sending_progress_bar)
                    && !app.bubbleShows("Hi Bea", R.id.resend_failed_message_button));
            await("Bea's copy", () -> beaPhone.message("Hi Bea") != null);
            // Gives Cy's row a last message, which is checked after going back.
            cyPhone.send("Hello from Cy", al);

            Backend.withholdAcks(true);
            app.send("Still there?");
            await("the failed bubble", () -> app.bubbleShows("Still there?", R.id.resend_failed_message_button));
            // The neutral button deletes the failed message rather than resending it.
            resend("Still there?", DialogInterface.BUTTON_NEUTRAL);
            await("the deleted bubble gone", () -> app.bubble("Still there?") == null);
            app.back();
            // Back shows the list's last load first; the fresh one follows.
            await("the rows' last messages", () -> "Hi Bea".equals(app.rowText("Bea Bell", R.id.contact_last_message))
                    && "Hello from Cy".equals(app.rowText("Cy Cole", R.id.contact_last_message)));
        }
    }

    @Test
    public void receivedMessagesAreSavedAckedShownAndRead() throws Exception {
        app = new Phones.App(al, "Al", "Ames", "Bea Bell", bea);
        try (Phones.Peer beaPhone = new Phones.Peer(bea, "Bea", "Bell")) {
            // Both messages are sent before launch, so the app gets them after it connects and
            // starts up.
            beaPhone.send("Sent while you were away", al);
            beaPhone.send("Are you there?", al);
            app.launch();
            // The thread sync sets a last-updated time in the preferences; waiting for it means
            // the rows are read only after the sync.
            await("the recent messages and the thread sync", () -> "Are you there?".equals(app.rowText("Bea Bell", R.id.contact_last_message))
                    && ChargePreferences.getThreadSyncLastUpdated(app.application) != null);
            // Both messages arrived unread, so the badge shows 2.
            assertEquals("2", app.rowText("Bea Bell", R.id.contact_unread_count));
            // Once the app has saved the messages it acks them, and the server's count for the
            // app's number falls to 0.
            await("the acks", () -> Backend.unacknowledged(al) == 0);

            app.open("Bea Bell");
            await("the messages", () -> app.bubble("Sent while you were away") != null && app.bubble("Are you there?") != null);
            beaPhone.send("Now you are", al);
            await("the new message", () -> app.bubble("Now you are") != null);
            await("its ack", () -> Backend.unacknowledged(al) == 0);
            app.back();
            // The thread is marked read on a thread of its own, after the message shows.
            await("Bea's row, read", () -> "Now you are".equals(app.rowText("Bea Bell", R.id.contact_last_message))
                    && app.rowText("Bea Bell", R.id.contact_unread_count) == null);
        }
    }

    @Test
    public void groupMessagesReachEveryMemberWithTheirAuthorsName() throws Exception {
        app = new Phones.App(al, "Al", "Ames", "Bea Bell", bea);
        try (Phones.Peer beaPhone = new Phones.Peer(bea, "Bea", "Bell");
             Phones.Peer cyPhone = new Phones.Peer(cy, "Cy", "Cole")) {
            app.launch();
            // Sending to al and cy makes a group thread; its row is looked up by the " & " joining
            // member names, since no single contact name matches it.
            beaPhone.send("Hi you two", al, cy);
            await("the group conversation", () -> app.contactNamed(" & ") != null);
            app.open(app.contactNamed(" & "));
            await("Bea's message", () -> app.bubble("Hi you two") != null);

            app.send("Hi both");
            await("the message at every member", () -> beaPhone.message("Hi both") != null && cyPhone.message("Hi both") != null);
            // Cy's reply goes to al and bea, so it lands in the same group thread.
            cyPhone.send("Cy here", al, bea);
            // The author's name comes from the thread's recipients, which load apart from the messages.
            await("Cy's reply in the group under his name", () -> app.bubble("Cy here") != null
                    && "Cy Cole".equals(((TextView) app.bubble("Cy here").findViewById(R.id.message_author)).getText().toString()));
            await("Cy's reply at Bea", () -> beaPhone.message("Cy here") != null);
        }
    }

    @Test
    public void typingIsSentAndShown() throws Exception {
        List<String> book = new ArrayList<>(Arrays.asList("Bea Bell", bea));
        // Adds 11 filler contacts, from "Zed Z10" to "Zed Z20", so the list is longer than the
        // screen and its row views get reused when it scrolls.
        for (int i = 10; i < 21; i++) {
            book.addAll(Arrays.asList("Zed Z" + i, "(212) 555-01" + i));
        }
        app = new Phones.App(al, "Al", "Ames", book.toArray(new String[0]));
        try (Phones.Peer beaPhone = new Phones.Peer(bea, "Bea", "Bell")) {
            app.launch();
            await("Bea's row", () -> app.contactRow("Bea Bell") != null);
            await("the dots in Bea's row", () -> beaPhone.typing(al)
                    && app.contactRow("Bea Bell").findViewById(R.id.ellipsis_view).isShown());

            // Scrolled down, Bea's row is used for another contact: her typing does not show there.
            beaPhone.chatState(ChatState.active, al);
            // Keeps Bea's current row view, to follow it once the list reuses it for another
            // contact.
            View row = app.contactRow("Bea Bell");
            await("no dots in Bea's row", () -> !row.findViewById(R.id.ellipsis_view).isShown());
            ListView contacts = app.activity.get().findViewById(R.id.contacts_list);
            // Moves the selection down one row at a time until Bea's row has scrolled out and the
            // kept view is shown again, now for another contact.
            for (int i = 1; i < contacts.getCount() && (app.contactRow("Bea Bell") != null || !row.isShown()); i++) {
                contacts.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(row.isShown());
            beaPhone.chatState(ChatState.composing, al);
            // For 2 s, a typing event for Bea must not show the dots in the reused view; a
            // one-time check could pass before the event arrives.
            for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                assertFalse(row.findViewById(R.id.ellipsis_view).isShown());
            }
            contacts.setSelection(0);
            await("the dots in Bea's row again", () -> app.contactRow("Bea Bell") != null
                    && app.contactRow("Bea Bell").findViewById(R.id.ellipsis_view).isShown());

            app.open("Bea Bell");
            ListView messages = app.activity.get().findViewById(R.id.messages);
            // This await takes a 5 s timeout instead of the usual one.
            await("the typing footer", 5, () -> beaPhone.typing(al) && messages.getFooterViewsCount() == 1);
            beaPhone.chatState(ChatState.active, al);
            await("no typing footer", () -> messages.getFooterViewsCount() == 0);

            EditText content = app.activity.get().findViewById(R.id.new_message_content);
            content.setText("Hel");
            // Typing text in the box sends a composing state to the peer.
            await("Al composing", () -> beaPhone.chatStates().contains("composing"));
            content.setText("");
            // Clearing the box must then send active, so an active state recorded after the first
            // composing one is the check.
            await("Al active", () -> beaPhone.chatStates().lastIndexOf("active") > beaPhone.chatStates().indexOf("composing"));
        }
    }

    @Test
    public void readReceiptsGoBothWays() throws Exception {
        app = new Phones.App(al, "Al", "Ames", "Bea Bell", bea);
        try (Phones.Peer beaPhone = new Phones.Peer(bea, "Bea", "Bell")) {
            app.launch();
            // send returns the message id that Bea later expects to find among the read receipts.
            String hi = beaPhone.send("Hi Al", al);
            await("Bea's message", () -> "Hi Al".equals(app.rowText("Bea Bell", R.id.contact_last_message)));
            app.open("Bea Bell");
            await("Al's receipt at Bea", () -> beaPhone.readReceipts().contains(hi));

            app.send("Hi Bea");
            app.send("Still there?");
            await("Bea's copies", () -> beaPhone.message("Hi Bea") != null && beaPhone.message("Still there?") != null);
            // Marks only the newer message as read, so the read avatar appears under that bubble.
            beaPhone.read(beaPhone.message("Still there?").getPacketID());
            await("Bea's avatar under the newer message", () -> app.bubbleShows("Still there?", R.id.read_receipt_wrapper));

            // A late receipt for the older message leaves the avatar under the newer one.
            beaPhone.read(beaPhone.message("Hi Bea").getPacketID());
            // For 2 s, the late receipt for the older message must never move the avatar there; a
            // one-time check could pass before the receipt arrives.
            for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                assertFalse(app.bubbleShows("Hi Bea", R.id.read_receipt_wrapper));
            }
            assertTrue(app.bubbleShows("Still there?", R.id.read_receipt_wrapper));
        }
    }

    @Test
    public void readReceiptsTurnedOffAreNotPassedOn() throws Exception {
        app = new Phones.App(al, "Al", "Ames", "Bea Bell", bea);
        try (Phones.Peer beaPhone = new Phones.Peer(bea, "Bea", "Bell")) {
            app.launch();
            turnOffReadReceipts();
            // The setting is turned off in the app, and this waits for the service to store it
            // before any message is sent.
            await("the setting at the service", () -> !Store.readReceiptsEnabled(al));
            String hi = beaPhone.send("Hi Al", al);
            await("Bea's message", () -> "Hi Al".equals(app.rowText("Bea Bell", R.id.contact_last_message)));
            // Leaves the settings screen so that a conversation can be opened.
            app.activity.get().getFragmentManager().popBackStackImmediate();
            app.open("Bea Bell");
            // An unread count of 0 at the service shows that the thread was marked read even with
            // receipts off.
            await("the read mark at the service", () -> unreadCountAtService() == 0);
            beaPhone.send("Read it?", al);
            await("the next message", () -> app.bubble("Read it?") != null);
            // Bea must have no receipt for either message.
            assertEquals(Collections.emptyList(), beaPhone.readReceipts());
        }
    }

    /** Opens Settings from the navigation drawer and taps the read receipts setting. */
    private void turnOffReadReceipts() {
        // The settings screen shows the notification sound's title: the media player plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.application,
                ChargePreferences.getNotificationSound(app.application)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The navigation view's first child is the list that holds the menu items.
        ListView navigation = (ListView) ((ViewGroup) app.activity.get().findViewById(R.id.navigation)).getChildAt(0);
        for (int i = 0; i < navigation.getCount(); i++) {
            Object item = navigation.getItemAtPosition(i);
            // Clicks the row whose menu item is Settings; the other rows are skipped.
            if (item instanceof MenuItem && ((MenuItem) item).getItemId() == R.id.navigation_settings) {
                navigation.performItemClick(null, i, 0);
            }
        }
        // Runs the main looper so the fragment transaction completes and the settings fragment can
        // be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment settings = (PreferenceFragment) app.activity.get().getFragmentManager().findFragmentByTag("SETTINGS");
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Preferences are matched by instance, so the click lands on the read receipt row
            // whatever its position.
            if (list.getItemAtPosition(i) == settings.findPreference("read_receipt_enabled")) {
                list.performItemClick(null, i, 0);
            }
        }
        // Runs the click's work on the main looper before the caller waits for the service to
        // store the setting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The unread count of Al's conversation with Bea as the service answers it. */
    private int unreadCountAtService() {
        try {
            HttpResponse<InputStream> response = HttpClient.send(new ChargeAuthenticatedHttpRequest("GET",
                    "https://messages.service.example/threads"));
            // The "\A" delimiter makes the scanner return the whole body as one token.
            JSONArray threads = new JSONArray(new Scanner(response.getBody(), "UTF-8").useDelimiter("\\A").next());
            // Reads the first thread only; each test that calls this has a single conversation.
            return threads.getJSONObject(0).getInt("UnreadCount");
        } catch (Exception e) {
            // Wraps any failure in an unchecked error, so the method can be called from an await
            // condition.
            throw new AssertionError(e);
        }
    }

    /** Taps the failed bubble's button and the dialog's button. */
    private void resend(String text, int button) {
        // Clears earlier dialogs so the wait below finds this resend dialog and not an older one.
        ShadowAlertDialog.reset();
        app.bubble(text).findViewById(R.id.resend_failed_message_button).performClick();
        await("the resend dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails with a clear message when the dialog has no such button, instead of a null pointer
        // on the click.
        assertNotNull(dialog.getButton(button));
        dialog.getButton(button).performClick();
    }
}
