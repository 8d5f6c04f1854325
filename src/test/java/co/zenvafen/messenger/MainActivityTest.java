/*
 * Checks the main screen after a sign-in done directly on the backend: the drawer's profile photo,
 * name and formatted number, the contacts and search fragments with the search action, the version
 * the app reports to the service, the drawn placeholder when the profile has no photo, and the
 * hand-over to sign-in once the account is gone. Each test starts from Fixtures.device and
 * MainScreen.freshApp and ends with Ui.closeServices, so services one test's screens bound are
 * unbound and destroyed before the next test. Numbers come from Fixtures.newNumber because the
 * backend keeps every sign-up for the whole run.
 */
package co.zenvafen.messenger;

import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import co.zenvafen.messenger.auth.AuthenticationActivity;
import co.zenvafen.messenger.auth.Ui;
import co.zenvafen.messenger.contacts.MainScreen;
import co.zenvafen.messenger.photo.PhotoImporter;
import co.zenvafen.messenger.photo.PieBitmap;
import co.zenvafen.messenger.service.AppHarness;

import device.ContactsProviderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(BackendRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.device();
        MainScreen.freshApp();
    }

    @After
    public void tearDown() {
        Ui.closeServices();
    }

    @Test
    public void mainScreenShowsContactsSearchAndProfile() throws Exception {
        String number = Fixtures.newNumber();
        Fixtures.signIn(number, "Ann", "Lee");
        // A 40×40 solid red PNG in the app's cache directory gives the contacts provider a real
        // file to point to by file URI.
        File photo = new File(App.getContext().getCacheDir(), "me.png");
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The profile name and photo are served by the contacts provider registered in
        // Fixtures.device, as the phone's own profile would be.
        ContactsProviderStub.setProfileName("Ann", "Lee");
        ContactsProviderStub.setProfilePhoto(Uri.fromFile(photo).toString());

        MainActivity activity = MainScreen.launch(false);
        Bitmap shown = profilePhoto(activity);
        // Only the center pixel is read, since a circular crop like the one the placeholder test
        // compares against leaves the corners transparent.
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertEquals("Ann Lee", ((TextView) activity.findViewById(R.id.profile_name)).getText().toString());
        // Fixtures numbers have the form +1201555 plus four digits, so substring(8) is those
        // digits: +12015550042 must show as (201) 555-0042.
        assertEquals("(201) 555-" + number.substring(8),
                ((TextView) activity.findViewById(R.id.profile_phone_number)).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("CONTACTS").getView().isShown());
        // The search fragment only has to be added, not shown; the contacts fragment must actually
        // be visible.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SEARCH").isAdded());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).isVisible());
        // The version is sent to the service in the background, so this polls until the backend
        // has it for this number.
        MainScreen.waitFor("the version on the service", () -> App.getVersionName().equals(backend.Backend.appVersion(number)));
    }

    @Test
    public void drawerShowsPlaceholderWithoutProfilePhoto() throws Exception {
        Fixtures.signIn(Fixtures.newNumber(), "Ann", "Lee");
        Bitmap shown = profilePhoto(MainScreen.launch(false));
        Bitmap placeholder = PhotoImporter.generatePlaceholderImage("Ann Lee");
        // sameAs needs equal size, config and every pixel, so the drawer must show exactly the
        // circle-cropped placeholder drawn from the name.
        assertTrue(PieBitmap.createCircleBitmap(placeholder.getWidth(), placeholder.getHeight(), placeholder).sameAs(shown));
    }

    @Test
    public void returningAfterTheAccountWasRemovedOpensTheSignIn() throws Exception {
        AppHarness phone = new AppHarness().signInAndOpen();
        try {
            phone.leaveApp();
            // The user removes the account in the phone's settings, then comes back to the app.
            AccountManager.get(phone.app).removeAccountExplicitly(App.getAccount());
            // Coming back to the main screen with no account must make it finish itself at once.
            phone.returnToApp(new Intent(phone.app, MainActivity.class));
            assertTrue(phone.main.get().isFinishing());
            phone.main.pause();
            // The activity it starts instead must be the sign-in screen.
            assertEquals(AuthenticationActivity.class.getName(),
                    shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            phone.close();
        }
    }

    private static Bitmap profilePhoto(MainActivity activity) throws Exception {
        ImageView view = activity.findViewById(R.id.profile_photo);
        // The photo is set after loading, so the helper waits until the view holds a
        // BitmapDrawable before casting to one.
        MainScreen.waitFor("the profile photo", () -> view.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
