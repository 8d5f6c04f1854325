package co.zenvafen.messenger.messages;

import android.app.AlertDialog;
import android.content.DialogInterface;

import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.Fixtures;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.preferences.ChargePreferences;

import backend.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import static co.zenvafen.messenger.messages.Phones.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Conversations between the app and other accounts, through the XMPP server. */
@RunWith(BackendRunner.class)
public class ConversationTest {
    private final String al = Fixtures.newNumber();
    private final String bea = Fixtures.newNumber();
    private final String cy = Fixtures.newNumber();
    private Phones.App app;

    @After
    public void tearDown() {
        Backend.withholdAcks(false);
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void sentMessageIsAckedOrFailsAndCanBeRetriedOrDeleted() throws Exception {
        app = new Phones.App(al, "Al", "Ames", "Bea Bell", bea, "Cy Cole", cy);
        try (Phones.Peer beaPhone = new Phones.Peer(bea, "Bea", "Bell");
             Phones.Peer cyPhone = new Phones.Peer(cy, "Cy", "Cole")) {
            app.launch();
            beaPhone.send("Hi Al", al);
            await("Bea's message", () -> "Hi Al".equals(app.rowText("Bea Bell", R.id.contact_last_message)));
            app.open("Bea Bell");

            Backend.withholdAcks(true);
            app.send("Hi Bea");
            await("the sending bubble", () -> app.bubbleShows("Hi Bea", R.id.sending_progress_bar));
            await("the failed bubble", () -> app.bubbleShows("Hi Bea", R.id.resend_failed_message_button));
            assertNull(beaPhone.message("Hi Bea"));

            Backend.withholdAcks(false);
            resend("Hi Bea", DialogInterface.BUTTON_POSITIVE);
            await("the sent bubble", () -> app.bubble("Hi Bea") != null
                    && !app.bubbleShows("Hi Bea", R.id.sending_progress_bar)
                    && !app.bubbleShows("Hi Bea", R.id.resend_failed_message_button));
            await("Bea's copy", () -> beaPhone.message("Hi Bea") != null);
            cyPhone.send("Hello from Cy", al);

            Backend.withholdAcks(true);
            app.send("Still there?");
            await("the failed bubble", () -> app.bubbleShows("Still there?", R.id.resend_failed_message_button));
            resend("Still there?", DialogInterface.BUTTON_NEUTRAL);
            await("the deleted bubble gone", () -> app.bubble("Still there?") == null);
            app.back();
            await("Bea's row", () -> app.contactRow("Bea Bell") != null);
            assertEquals("Hi Bea", app.rowText("Bea Bell", R.id.contact_last_message));
            assertEquals("Hello from Cy", app.rowText("Cy Cole", R.id.contact_last_message));
        }
    }

    @Test
    public void receivedMessagesAreSavedAckedShownAndRead() throws Exception {
        app = new Phones.App(al, "Al", "Ames", "Bea Bell", bea);
        try (Phones.Peer beaPhone = new Phones.Peer(bea, "Bea", "Bell")) {
            beaPhone.send("Sent while you were away", al);
            beaPhone.send("Are you there?", al);
            app.launch();
            await("the recent messages and the thread sync", () -> "Are you there?".equals(app.rowText("Bea Bell", R.id.contact_last_message))
                    && ChargePreferences.getThreadSyncLastUpdated(app.application) != null);
            assertEquals("2", app.rowText("Bea Bell", R.id.contact_unread_count));
            assertEquals(0, Backend.unacknowledged(al));

            app.open("Bea Bell");
            await("the messages", () -> app.bubble("Sent while you were away") != null && app.bubble("Are you there?") != null);
            beaPhone.send("Now you are", al);
            await("the new message", () -> app.bubble("Now you are") != null);
            await("its ack", () -> Backend.unacknowledged(al) == 0);
            app.back();
            await("Bea's row", () -> "Now you are".equals(app.rowText("Bea Bell", R.id.contact_last_message)));
            assertNull(app.rowText("Bea Bell", R.id.contact_unread_count));
        }
    }

    /** Taps the failed bubble's button and the dialog's button. */
    private void resend(String text, int button) {
        ShadowAlertDialog.reset();
        app.bubble(text).findViewById(R.id.resend_failed_message_button).performClick();
        await("the resend dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog.getButton(button));
        dialog.getButton(button).performClick();
    }
}
