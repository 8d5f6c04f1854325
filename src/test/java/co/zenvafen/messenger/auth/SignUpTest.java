/*
 * Drives Ui through the launch, welcome, country picker, number, code and name screens against the
 * backend, then checks the backend's records in backend.Store and the single account
 * AccountManager holds. The package-private helpers verify and enterNumber are shared with
 * SignUpErrorsTest; they take Fixtures numbers, whose national part is the number without its
 * leading "+1". Each test registers the device providers before and closes the services after, so
 * services one test's screens bound don't carry into the next.
 */
package co.zenvafen.messenger.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.Fixtures;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.util.Country;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sign-up from the welcome screen to the main screen, for a new number and for a returning one. */
@RunWith(BackendRunner.class)
public class SignUpTest {

    @Before
    public void setUp() {
        Fixtures.device();
    }

    @After
    public void tearDown() {
        Ui.closeServices();
    }

    @Test
    public void newNumberSignsUpAndNamesItself() throws Exception {
        String number = Fixtures.newNumber();
        Activity auth = verify(number);

        // A number unknown to the backend must be asked for its name after the code.
        Ui.await("the name screen", () -> Ui.onAuthScreen(auth, AuthenticationNameFragment.TAG));
        Ui.fill(auth, R.id.authentication_first_name, "Ada");
        Ui.fill(auth, R.id.authentication_last_name, "Lovelace");
        Ui.tap(auth, R.id.authentication_submit);
        // The auth activity finishes once it has handed over to the main screen.
        Ui.await("the main screen", auth::isFinishing);

        assertEquals("Ada", backend.Store.firstName(number));
        assertEquals("Lovelace", backend.Store.lastName(number));
        assertAccount(number, "Ada", "Lovelace");
        // Ui.next creates the activity the auth screen started, which must be the main screen
        // showing the entered name.
        assertMainScreenFor(Ui.next(auth), "Ada Lovelace");
    }

    @Test
    public void returningNumberWithNamesSkipsTheNameScreen() throws Exception {
        String number = Fixtures.newNumber();
        // Signing up directly on the backend first makes this number a returning one with names
        // already stored.
        Fixtures.signUpOnService(number, "Grace", "Hopper");
        Activity auth = verify(number);

        Ui.await("the main screen", auth::isFinishing);
        // The name screen must never have become the resumed one for a number whose names the
        // backend has.
        assertFalse(Ui.onAuthScreen(auth, AuthenticationNameFragment.TAG));
        assertAccount(number, "Grace", "Hopper");
        assertMainScreenFor(Ui.next(auth), "Grace Hopper");
    }

    @Test
    public void verifyingANumberWhoseAccountIsOnThePhoneStoresTheNewToken() throws Exception {
        String number = Fixtures.newNumber();
        // The token from the earlier sign-up is kept to put on the phone as a stale account.
        String oldToken = Fixtures.signUpOnService(number, "Grace", "Hopper");
        Activity auth = enterNumber(number.substring(2));
        Ui.await("the code screen", () -> Ui.onAuthScreen(auth, AuthenticationVerificationFragment.TAG));
        // The number's account from an earlier sign-in is on the phone, added as this screen waits for the code.
        AccountManager.get(auth).addAccountExplicitly(new Account(number, "co.zenvafen"), oldToken, null);
        Ui.type(auth, backend.Backend.lastCode(number));

        Ui.await("the main screen", auth::isFinishing);
        // assertAccount requires exactly one account whose password is the token the backend now
        // holds, so the old account must have been updated, not duplicated.
        assertAccount(number, "Grace", "Hopper");
    }

    @Test
    public void aSavedNumberThatBeginsLikeItsCountryCodeComesBackWhole() throws Exception {
        Activity auth = numberScreen("Italy");
        // The number begins with 39, the same digits as Italy's country code, which must not be
        // taken as a prefix and stripped.
        Ui.fill(auth, R.id.authentication_phone_number_input, "391 234 5678");
        // Leaving the number screen saves the number, which the next launch shows.
        Ui.tap(auth, R.id.phone_number_country_code);
        Activity again = numberScreen("Italy");
        // Formatting is ignored by comparing digits only: "391 234 5678" must come back as
        // 3912345678.
        assertEquals("3912345678", ((TextView) again.findViewById(R.id.authentication_phone_number_input)).getText()
                .toString().replaceAll("\\D", ""));
    }

    @Test
    public void turningTheScreenWhileARequestRunsKeepsWhatTheServiceAnswered() throws Exception {
        String number = Fixtures.newNumber();
        Activity numberScreen = enterNumber(number.substring(2));
        Ui.await("the code screen", () -> Ui.onAuthScreen(numberScreen, AuthenticationVerificationFragment.TAG));
        // Cancelling the code screen returns to the number screen, so the number can be submitted
        // again while the screen turns.
        Ui.tap(numberScreen, R.id.auth_code_cancel);
        Ui.await("the number screen", () -> Ui.onAuthScreen(numberScreen, AuthenticationPhoneNumberFragment.TAG));
        turnAsItSends(numberScreen, () -> Ui.tap(numberScreen, R.id.authentication_submit));

        // A fresh launch with the same number must reach the code screen despite the turn during
        // the previous submit.
        Activity codeScreen = enterNumber(number.substring(2));
        Ui.await("the code screen", () -> Ui.onAuthScreen(codeScreen, AuthenticationVerificationFragment.TAG));
        String code = backend.Backend.lastCode(number);
        Ui.type(codeScreen, code.substring(0, 3));
        // The first three digits go in before the turn; the rest are typed after it, completing
        // the code.
        turnAsItSends(codeScreen, () -> Ui.type(codeScreen, code.substring(3)));

        // A fresh launch must open on the name screen, so the verification finished during the
        // turn was kept.
        Activity nameScreen = Ui.launch();
        Ui.await("the name screen", () -> Ui.onAuthScreen(nameScreen, AuthenticationNameFragment.TAG));
        Ui.fill(nameScreen, R.id.authentication_first_name, "Ada");
        Ui.fill(nameScreen, R.id.authentication_last_name, "Lovelace");
        turnAsItSends(nameScreen, () -> Ui.tap(nameScreen, R.id.authentication_submit));
        // The names sent while turning must have reached both the account and the main screen of
        // another launch.
        assertAccount(number, "Ada", "Lovelace");
        assertMainScreenFor(Ui.launch(), "Ada Lovelace");
    }

    /** Turns the screen just as the step sends its request, and waits for the request's end. */
    private static void turnAsItSends(Activity screen, Runnable step) throws Exception {
        // The activity is recreated right before the step, so the step's request runs while the
        // turned screen is being rebuilt.
        screen.recreate();
        step.run();
        // The request counts as ended once no dialog owned by this activity is showing.
        Ui.await("the request's end", () -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(dialog -> dialog.getOwnerActivity() == screen && dialog.isShowing()));
    }

    /** Launches the app and goes from the welcome screen through the number (country from the picker) and the SMS code. */
    static Activity verify(String number) throws Exception {
        // Fixtures numbers start with "+1", so substring(2) is the ten-digit national number the
        // US field takes.
        Activity auth = enterNumber(number.substring(2));
        Ui.await("the code screen", () -> Ui.onAuthScreen(auth, AuthenticationVerificationFragment.TAG));
        // The code is typed into the focused field a character at a time, as the code screen
        // expects.
        Ui.type(auth, backend.Backend.lastCode(number));
        return auth;
    }

    /** Launches the app and submits the national number with the United States chosen in the country picker. */
    static Activity enterNumber(String nationalNumber) throws Exception {
        Activity auth = numberScreen("United States");
        // Choosing United States in the picker must set the shown country code to +1.
        assertEquals("+1", ((TextView) auth.findViewById(R.id.phone_number_country_code)).getText().toString());

        Ui.fill(auth, R.id.authentication_phone_number_input, nationalNumber);
        Ui.tap(auth, R.id.authentication_submit);
        return auth;
    }

    /** Launches the app and goes from the welcome screen to the number screen, with the country chosen in the picker. */
    private static Activity numberScreen(String country) throws Exception {
        Activity auth = Ui.launch();
        assertTrue(auth instanceof AuthenticationActivity);
        Ui.await("the welcome screen", () -> Ui.onAuthScreen(auth, WelcomeFragment.TAG));
        Ui.tap(auth, R.id.authentication_submit);
        Ui.await("the number screen", () -> Ui.onAuthScreen(auth, AuthenticationPhoneNumberFragment.TAG));

        Ui.tap(auth, R.id.phone_number_country_code);
        Ui.await("the country picker", () -> Ui.onAuthScreen(auth, CountryPickerFragment.TAG));
        ListView countries = (ListView) auth.findViewById(R.id.countries);
        for (int i = 0; i < countries.getCount(); i++) {
            // The row's item is a Country, matched by name; its row view from the adapter is
            // clicked so the picker's own listener runs.
            if (country.equals(((Country) countries.getItemAtPosition(i)).name)) {
                countries.getAdapter().getView(i, null, countries).performClick();
            }
        }
        Ui.await("the number screen", () -> Ui.onAuthScreen(auth, AuthenticationPhoneNumberFragment.TAG));
        return auth;
    }

    private static void assertAccount(String number, String firstName, String lastName) {
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        Account[] accounts = accountManager.getAccountsByType("co.zenvafen");
        // Exactly one account of the app's type, named after the number, whose password is the
        // token the backend holds for it.
        assertEquals(1, accounts.length);
        assertEquals(number, accounts[0].name);
        assertEquals(backend.Store.tokenOf(number), accountManager.getPassword(accounts[0]));
        assertEquals("US", accountManager.getUserData(accounts[0], "COUNTRY_CODE"));
        assertEquals(firstName, accountManager.getUserData(accounts[0], "FIRST_NAME"));
        assertEquals(lastName, accountManager.getUserData(accounts[0], "LAST_NAME"));
    }

    private static void assertMainScreenFor(Activity main, String name) {
        assertTrue(main instanceof MainActivity);
        assertFalse(main.isFinishing());
        // The drawer's profile name must show first and last name joined by a space.
        assertEquals(name, ((TextView) main.findViewById(R.id.profile_name)).getText().toString());
    }
}
