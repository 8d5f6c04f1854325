/*
 * Checks the thread details screen against a real service by driving MainActivity through an
 * AppHarness. Some tests use Phones.Peer partners that send messages and report the read receipts
 * they got. serviceThread() fetches the thread list the service returns, and tests poll it with
 * waitFor until the setting they changed shows up there. A test opens a thread from the contacts
 * list, opens details through the info menu item, and returns with two back presses: the first
 * closes details, the second closes the thread. The text() helpers look up views under the drawer
 * container.
 */
package co.zenvafen.messenger.messages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.Fixtures;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Tread;
import co.zenvafen.messenger.http.ChargeAuthenticatedHttpRequest;
import co.zenvafen.messenger.http.HttpClient;
import co.zenvafen.messenger.http.HttpResponse;
import co.zenvafen.messenger.preferences.ChargePreferences;
import co.zenvafen.messenger.service.AppHarness;
import co.zenvafen.messenger.view.PaperHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.Objects;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(BackendRunner.class)
public class ThreadDetailsTest {
    private AppHarness phone;

    @After
    public void tearDown() {
        if (phone != null) {
            phone.close();
        }
    }

    @Test
    public void infoOpensDetailsWithNameNumberAndReadReceiptsAndBackClosesThem() throws Exception {
        phone = new AppHarness();
        String fran = Fixtures.newNumber();
        String gus = Fixtures.newNumber();
        try (Phones.Peer franPhone = new Phones.Peer(fran, "Fran", "Friend");
             Phones.Peer gusPhone = new Phones.Peer(gus, "Gus", "Grey")) {
            // Both peers go into the address book before sign-in, so the contacts list shows their
            // names.
            AppHarness.addressBook("Fran Friend", fran);
            AppHarness.addressBook("Gus Grey", gus);
            phone.signInAndOpen();
            phone.tapContact("Fran Friend");
            MainActivity main = phone.main.get();
            PaperHolder thread = (PaperHolder) main.findViewById(R.id.thread_container);
            // The same hash the service uses as a thread's "Id", so serviceThread can find Fran's
            // thread.
            String franThread = AppHarness.hash(phone.me, fran);

            openDetails(main);
            // Details replace the thread view, so the PaperHolder hides while details show.
            assertFalse(thread.isShowing());
            assertEquals("Fran Friend", text(main, R.id.thread_details_name));
            // The expected text is the fixed "(201) 555-" prefix followed by the number from index
            // 8 onward.
            assertEquals("(201) 555-" + fran.substring(8), text(main, R.id.thread_details_number));
            CompoundButton readReceipts = (CompoundButton) main.findViewById(R.id.thread_details_read_receipts);
            assertTrue(readReceipts.isChecked());
            readReceipts.performClick();
            // optBoolean defaults to true here, so an empty answer, with no thread listed yet,
            // keeps the wait going until the service reports false.
            phone.waitFor(() -> !serviceThread(franThread).optBoolean("ReadReceiptsEnabled", true));

            main.onBackPressed();
            // Idling a full second lets the details close before the thread is checked as showing
            // again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(thread.isShowing());

            // Each message is read as its thread opens: one that comes into an open thread races the
            // notifications that the provider's batch sends before its commit.
            main.onBackPressed();
            String unanswered = franPhone.send("Read this?", phone.me);
            openWith(main, "Fran Friend", "Read this?");
            // optInt defaults to -1, so an unlisted thread never counts as zero unread.
            phone.waitFor(() -> serviceThread(franThread).optInt("UnreadCount", -1) == 0);

            // Another thread still sends its receipts.
            main.onBackPressed();
            String answered = gusPhone.send("Yo", phone.me);
            openWith(main, "Gus Grey", "Yo");
            // Gus's receipt proves receipts are sent at all, which makes the later absence of
            // Fran's receipt meaningful.
            phone.waitFor(() -> gusPhone.readReceipts().contains(answered));
            assertFalse(franPhone.readReceipts().contains(unanswered));

            // The setting outlasts a thread sync.
            main.onBackPressed();
            // Remembers the last sync time, which may be null, so Objects.equals below notices
            // when the forced sync has finished.
            Long lastSync = ChargePreferences.getThreadSyncLastUpdated(main);
            Tread.syncThreadsWithServer(main);
            phone.waitFor(() -> !Objects.equals(ChargePreferences.getThreadSyncLastUpdated(main), lastSync));
            phone.tapContact("Fran Friend");
            openDetails(main);
            readReceipts = (CompoundButton) main.findViewById(R.id.thread_details_read_receipts);
            // The switch still reads off after the sync, so the sync did not reset the per-thread
            // setting.
            assertFalse(readReceipts.isChecked());

            readReceipts.performClick();
            phone.waitFor(() -> serviceThread(franThread).optBoolean("ReadReceiptsEnabled"));
            main.onBackPressed();
            main.onBackPressed();
            String read = franPhone.send("And now?", phone.me);
            openWith(main, "Fran Friend", "And now?");
            // With receipts back on, Fran's new message must now be acknowledged.
            phone.waitFor(() -> franPhone.readReceipts().contains(read));
        }
    }

    @Test
    public void snoozeForAnHourIsKeptByTheServiceAndShownAgainUntilUnsnoozed() throws Exception {
        phone = new AppHarness();
        String fran = AppHarness.friend("Fran", "Friend");
        phone.signInAndOpen();
        phone.tapContact("Fran Friend");
        MainActivity main = phone.main.get();
        openDetails(main);
        // The service stores snooze ends in seconds, so now is taken in seconds too.
        long now = System.currentTimeMillis() / 1000;
        // Formats the snoozed-until text with an empty time, leaving the fixed lead-in that
        // startsWith can match.
        String muted = main.getString(R.string.thread_details_snoozed_until, "");

        snooze(main, R.string.snooze_one_hour);
        phone.waitFor(() -> text(main, R.id.thread_details_snooze_status).startsWith(muted));
        long end = serviceThread(AppHarness.hash(phone.me, fran)).optLong("SnoozeEndTime", 0);
        // One hour is 3600 seconds, and the window allows 10 seconds of lag: with now at 1000 the
        // end must fall between 4600 and 4610.
        assertTrue(end >= now + 3600 && end <= now + 3610);

        main.onBackPressed();
        main.onBackPressed();
        phone.tapContact("Fran Friend");
        openDetails(main);
        // Leaving and reopening the thread reloads details, so the status comes from stored state
        // and not the earlier screen.
        assertTrue(text(main, R.id.thread_details_snooze_status).startsWith(muted));
        // While snoozed, the button clears the snooze without a choices dialog, as the wait for
        // the not-snoozed text shows.
        main.findViewById(R.id.thread_details_snooze).performClick();
        phone.waitFor(() -> text(main, R.id.thread_details_snooze_status)
                .equals(main.getString(R.string.thread_details_not_snoozed)));
        // Defaulting to 0 lets a cleared or missing snooze time both match.
        assertEquals(0, serviceThread(AppHarness.hash(phone.me, fran)).optLong("SnoozeEndTime", 0));

        // The screen turns while the choices are open; they come back and can be cancelled.
        main.findViewById(R.id.thread_details_snooze).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog choices = ShadowDialog.getLatestDialog();
        MainActivity turned = phone.main.recreate().get();
        // Recreation shows a new dialog instance, so the wait ends once the latest dialog differs
        // from the one shown before the turn.
        phone.waitFor(() -> ShadowDialog.getLatestDialog() != choices);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After Cancel the snooze button on the recreated activity must be usable again.
        assertTrue(turned.findViewById(R.id.thread_details_snooze).isEnabled());
    }

    @Test
    public void groupRenameUpdatesTitleAndContactsListButNeedsAName() throws Exception {
        phone = new AppHarness();
        String gus = AppHarness.friend("Gus", "Grey");
        String franNumber = Fixtures.newNumber();
        try (Phones.Peer fran = new Phones.Peer(franNumber, "Fran", "Friend")) {
            AppHarness.addressBook("Fran Friend", franNumber);
            phone.signInAndOpen();
            // Fran's message goes to both the user and Gus, which creates a group thread; the peer
            // closes once the message is sent.
            fran.send("Hello all", phone.me, gus);
        }
        MainActivity main = phone.main.get();
        // A one-element array lets the lambda store the found row name for use after the wait.
        String[] group = new String[1];
        // The group row's name holds " & ", which no single contact's name here does.
        phone.waitFor(() -> (group[0] = rowName(main, " & ")) != null);
        phone.tapContact(group[0]);
        openDetails(main);
        assertEquals(group[0], text(main, R.id.thread_details_name));
        // Two recipients besides the user: Fran and Gus.
        assertEquals(main.getString(R.string.thread_group_recipients, 2), text(main, R.id.thread_details_number));

        main.findViewById(R.id.thread_details_rename).performClick();
        ((EditText) main.findViewById(R.id.thread_details_name_edit)).setText("  ");
        main.findViewById(R.id.thread_details_rename_save).performClick();
        // A name of only spaces is refused with a toast.
        assertEquals(main.getString(R.string.thread_details_name_required), ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.thread_details_name_edit)).setText("Lunch crew");
        main.findViewById(R.id.thread_details_rename_save).performClick();
        assertEquals("Lunch crew", text(main, R.id.thread_details_name));
        assertEquals("Lunch crew", main.getActionBar().getTitle());

        main.onBackPressed();
        main.onBackPressed();
        // After leaving details and the thread, the contacts list must show the new name.
        phone.waitFor(() -> "Lunch crew".equals(rowName(main, "Lunch")));
    }

    /** The name of the first row of the contacts list whose name holds the text, or null. */
    private static String rowName(MainActivity main, String part) {
        // AppHarness.row finds the row by the text in its contact_name view.
        View row = AppHarness.row((ListView) main.findViewById(R.id.contacts_list), R.id.contact_name, part);
        return row == null ? null : text(row, R.id.contact_name);
    }

    /** Taps snooze and picks the option in the dialog it shows. */
    private static void snooze(MainActivity main, int option) {
        main.findViewById(R.id.thread_details_snooze).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Every option whose text matches the wanted string is clicked, and the dialog's item
        // index is used as both position and id.
        for (int i = 0; i < options.getCount(); i++) {
            if (main.getString(option).equals(options.getItemAtPosition(i))) {
                options.performItemClick(options.getChildAt(i), i, i);
            }
        }
        // Idling runs the click's work on the main looper before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the contact's thread once its row shows the message that came in. */
    private void openWith(MainActivity main, String name, String message) throws Exception {
        ListView contacts = main.findViewById(R.id.contacts_list);
        // Waiting for the row's last message ensures the message has arrived before the thread
        // opens, so opening it reads that message.
        phone.waitFor(() -> AppHarness.row(contacts, R.id.contact_last_message, message) != null);
        phone.tapContact(name);
    }

    /** The user's thread as the service answers it in the thread sync; empty while the service lists none. */
    private static JSONObject serviceThread(String hash) throws Exception {
        HttpResponse<InputStream> response = HttpClient.send(
                new ChargeAuthenticatedHttpRequest("GET", "https://messages.service.example/threads"));
        // The "\A" delimiter makes next() return the whole response body as one token, parsed as a
        // JSON array of threads.
        JSONArray threads = new JSONArray(new Scanner(response.getBody(), "UTF-8").useDelimiter("\\A").next());
        for (int i = 0; i < threads.length(); i++) {
            if (threads.getJSONObject(i).getString("Id").equals(hash)) {
                return threads.getJSONObject(i);
            }
        }
        // An empty object lets callers use opt getters with defaults while the thread is not yet
        // listed.
        return new JSONObject();
    }

    static void openDetails(MainActivity main) {
        // Details open from the info menu item, then a second of idling lets them show.
        shadowOf(main).clickMenuItem(R.id.action_info);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }


    static String text(MainActivity main, int id) {
        // Looks only under the drawer container, where both the thread details and the contacts
        // list live.
        return text(main.findViewById(R.id.drawer_container), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
