/*
 * Drives the sign-up screens through SignUpTest's helpers and Ui against the backend, checking
 * that each failure leaves the user on the screen they were on and stores nothing. Each test
 * registers the device providers first and closes the services its screens bound afterwards. The
 * verification code is read with Backend.lastCode, and stored names and registration with
 * backend.Store, so what the app sent is checked on the service side as well as in AccountManager.
 */
package co.zenvafen.messenger.auth;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.Fixtures;
import co.zenvafen.messenger.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sign-up screens' error paths: an invalid number, a wrong code, a missing name; and a code asked for by call. */
@RunWith(BackendRunner.class)
public class SignUpErrorsTest {

    @Before
    public void setUp() {
        Fixtures.device();
    }

    @After
    public void tearDown() {
        Ui.closeServices();
    }

    @Test
    public void invalidNumberShowsItsErrorAndStaysOnTheNumberScreen() throws Exception {
        // The three digits 555 are too few for a US number, so the app rejects it before any code
        // is sent.
        Activity auth = SignUpTest.enterNumber("555");

        Ui.awaitDialog(R.string.phone_number_form_client_error_invalid_number_text);
        // The number screen must still be resumed, and the code screen must not be.
        assertTrue(Ui.onAuthScreen(auth, AuthenticationPhoneNumberFragment.TAG));
        assertFalse(Ui.onAuthScreen(auth, AuthenticationVerificationFragment.TAG));
    }

    @Test
    public void wrongCodeShowsItsErrorAndCreatesNoAccount() throws Exception {
        String number = Fixtures.newNumber();
        Activity auth = SignUpTest.enterNumber(number.substring(2));
        Ui.await("the code screen", () -> Ui.onAuthScreen(auth, AuthenticationVerificationFragment.TAG));
        String code = backend.Backend.lastCode(number);
        // Adding one and wrapping at 10000 always yields a different code of at least four digits:
        // 1234 becomes 1235, 9999 becomes 0000.
        Ui.type(auth, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));

        AlertDialog dialog = Ui.awaitDialog(R.string.authentication_phone_number_error_incorrect_code);
        assertEquals(auth.getString(R.string.invalid_access_code_title), String.valueOf(shadowOf(dialog).getTitle()));
        // The first code box is emptied after a wrong code, ready for another try.
        assertEquals("", ((EditText) auth.findViewById(R.id.authentication_verification_code_1)).getText().toString());
        // No account is added and the backend has not registered the number, so a wrong code
        // leaves no trace either side.
        assertEquals(0, AccountManager.get(auth).getAccountsByType("co.zenvafen").length);
        assertFalse(backend.Store.isRegistered(number));
    }

    @Test
    public void callMeAsksTheServiceToCallWithTheCode() throws Exception {
        String number = Fixtures.newNumber();
        Activity auth = SignUpTest.enterNumber(number.substring(2));
        Ui.await("the code screen", () -> Ui.onAuthScreen(auth, AuthenticationVerificationFragment.TAG));
        String code = backend.Backend.lastCode(number);

        Ui.tap(auth, R.id.authentication_call_label);
        // The call is offered once the one-minute countdown has run.
        final String call = auth.getString(R.string.dialog_button_text_call);
        // 70 seconds leaves ten beyond the minute's countdown; the default wait of 10 s would time
        // out.
        Ui.await("the call dialog", 70, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && call.equals(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        });
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The backend writes the call to standard output; an auto-flushing stream into a buffer
        // lets the wait read it as soon as it is written.
        System.setOut(new PrintStream(log, true));
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The call must name this number and carry the same code the SMS had.
            Ui.await("the call", () -> log.toString().contains("Call to " + number + ": your code is " + code));
        } finally {
            // Restoring in finally keeps later output from going into the buffer if the wait times
            // out.
            System.setOut(out);
        }
    }

    @Test
    public void nameScreenRequiresBothNames() throws Exception {
        String number = Fixtures.newNumber();
        Activity auth = SignUpTest.verify(number);
        Ui.await("the name screen", () -> Ui.onAuthScreen(auth, AuthenticationNameFragment.TAG));

        Ui.fill(auth, R.id.authentication_first_name, "Ada");
        // With only the first name filled the submit button stays disabled.
        assertFalse(auth.findViewById(R.id.authentication_submit).isEnabled());
        // Spaces make the last name non-empty, enabling the button, but the submit must still
        // refuse it as blank.
        Ui.fill(auth, R.id.authentication_last_name, "  ");
        Ui.tap(auth, R.id.authentication_submit);

        assertEquals(auth.getString(R.string.name_required), ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.onAuthScreen(auth, AuthenticationNameFragment.TAG));
        assertFalse(auth.isFinishing());
        // The name must reach neither the backend nor the account.
        assertNull(backend.Store.firstName(number));
        AccountManager accountManager = AccountManager.get(auth);
        // The account exists from verification, so index 0 is safe here; only its name data is
        // missing.
        assertNull(accountManager.getUserData(accountManager.getAccountsByType("co.zenvafen")[0], "FIRST_NAME"));
    }
}
