/*
 * Tests how the main screen reports a contact import that fails: each kind of service failure has
 * to lead to a dialog with the shared title and its own message. Every test signs in and adds one
 * contact, then sets up the failure on the test service before the screen launches. tearDown sets
 * the outage back to 0, which means no outage, so later tests reach a working service. The last
 * test checks that, after a failure, the button on the empty list starts another import that
 * succeeds.
 */
package co.zenvafen.messenger.contacts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;

import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.Fixtures;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.auth.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A failed contact import tells why; an empty contacts list offers to import again. */
@RunWith(BackendRunner.class)
public class ImportFailureTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.device();
        MainScreen.freshApp();
        // Signs in before a contact is added and before the app is launched; each test then only
        // sets the failure and launches.
        Fixtures.signIn(Fixtures.newNumber(), "Ann", "Lee");
        ContactsTest.addContact("Bob Stone", "Bob", "Stone", "(212) 555-0101");
    }

    @After
    public void tearDown() {
        backend.Backend.setContactsOutage(0);
        Ui.closeServices();
    }

    @Test
    public void unreachableServiceAsksToCheckTheConnection() throws Exception {
        // An outage of -1 makes the service unreachable, which is the network case, unlike the
        // HTTP status codes used in the other tests.
        backend.Backend.setContactsOutage(-1);
        assertFailure(R.string.contacts_failure_network);
    }

    @Test
    public void notFoundSaysTheServiceHasNoContacts() throws Exception {
        backend.Backend.setContactsOutage(404);
        assertFailure(R.string.contacts_failure_empty);
    }

    @Test
    public void refusedRequestSaysTheContactsCouldNotBeImported() throws Exception {
        // Signing in anew elsewhere replaces the token the app holds: the service answers 401.
        Fixtures.signUpOnService(co.zenvafen.messenger.App.getAccount().name, "Ann", "Lee");
        assertFailure(R.string.contacts_failure_generic);
    }

    @Test
    public void serverErrorSuggestsAnUpdate() throws Exception {
        // A 503 answer maps to the message that suggests updating the app.
        backend.Backend.setContactsOutage(503);
        assertFailure(R.string.contacts_failure_maybe_update);
    }

    @Test
    public void emptyListButtonImportsAgain() throws Exception {
        backend.Backend.setContactsOutage(503);
        // The import still ends with a failure, so launch returns and the empty list shows its
        // upsell view.
        MainActivity activity = MainScreen.launch(false);
        View upsell = activity.findViewById(R.id.contacts_upsell);
        MainScreen.waitFor("the import button", upsell::isShown);
        assertEquals(Collections.emptyList(), MainScreen.rows(ContactsTest.contacts(activity)));

        // Ends the outage before the tap, so the second import succeeds.
        backend.Backend.setContactsOutage(0);
        // importAgain reads the count of finished imports before the tap and waits for it to grow,
        // so the first import's broadcast does not count.
        MainScreen.importAgain(() -> activity.findViewById(R.id.click_view).performClick());
        MainScreen.waitFor("the contacts", () -> ContactsTest.contacts(activity).getCount() == 1);
        assertEquals(Arrays.asList("Bob Stone"), MainScreen.rows(ContactsTest.contacts(activity)));
        // Once rows are present, the upsell view is no longer shown.
        assertTrue(!upsell.isShown());
    }

    private static void assertFailure(int message) throws Exception {
        MainActivity activity = MainScreen.launch(false);
        // ProgressDialog is a subclass of AlertDialog, so the import's own progress dialog is
        // excluded here; otherwise it could be taken for the failure dialog.
        MainScreen.waitFor("the failure dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.contacts_failure_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
    }
}
