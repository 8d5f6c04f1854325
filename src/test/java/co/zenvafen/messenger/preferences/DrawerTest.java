/*
 * Tests the navigation drawer against the backend: editing the profile name, the settings screen,
 * and logging out. setUp registers the device and signs in a fresh number as Ada Lovelace, so each
 * test starts signed in with its own account, and tearDown closes the services afterwards. Tests
 * launch MainActivity and open the drawer with openDrawer(), then tap rows of its menu list. They
 * poll with Ui.await until the screen or backend.Store shows the expected result, because the
 * app's work finishes asynchronously.
 */
package co.zenvafen.messenger.preferences;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.Fixtures;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.auth.AuthenticationActivity;
import co.zenvafen.messenger.auth.Ui;
import co.zenvafen.messenger.auth.WelcomeFragment;
import co.zenvafen.messenger.provider.Threads;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's jobs: edit the name, the settings screen, log out. */
@RunWith(BackendRunner.class)
public class DrawerTest {

    private String number;

    @Before
    public void setUp() throws Exception {
        Fixtures.device();
        // A new number per test keeps the backend records of different tests apart.
        number = Fixtures.newNumber();
        Fixtures.signIn(number, "Ada", "Lovelace");
    }

    @After
    public void tearDown() {
        Ui.closeServices();
    }

    @Test
    public void editNameUpdatesTheHeaderAndTheService() throws Exception {
        Activity main = openDrawer();
        Ui.tap(main, R.id.edit_name_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.profile_first_name)).setText("Augusta Ada");
        ((EditText) dialog.findViewById(R.id.profile_last_name)).setText("King");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TextView header = (TextView) main.findViewById(R.id.profile_name);
        // The header joins the first and last names with a space.
        Ui.await("the new name in the header", () -> "Augusta Ada King".equals(header.getText().toString()));
        Ui.await("the new name on the service", () -> "King".equals(backend.Store.lastName(number)));
        // Once the last name has arrived on the service, the first name is checked directly.
        assertEquals("Augusta Ada", backend.Store.firstName(number));
    }

    @Test
    public void settingsTurnReadReceiptsOffAndSilenceTheNotificationSound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Without this, Robolectric's player has no media for the message sound, so the settings
        // screen could not play it.
        playable(context);
        ContentValues thread = new ContentValues();
        // A local thread row gives the read-receipts setting a row to update; its
        // COLUMN_READ_RECEIPTS value is checked below.
        thread.put(Threads.COLUMN_CONTACT_ID, 1);
        thread.put(Threads.COLUMN_PARTICIPANT_HASH, "hash");
        context.getContentResolver().insert(Threads.CONTENT_URI, thread);
        Activity main = openDrawer();
        Ui.tapRow(menu(main), main.getString(R.string.settings));
        Ui.await("the settings", () -> Ui.shows(main.findViewById(R.id.settings_container),
                main.getString(R.string.settings_read_receipts)));
        assertTrue(Ui.shows(main.findViewById(R.id.settings_container), main.getString(R.string.message_sound_title)));

        tapPreference(main, "read_receipt_enabled");
        Ui.await("read receipts off on the service", () -> !backend.Store.readReceiptsEnabled(number));
        try (Cursor threads = context.getContentResolver().query(Threads.CONTENT_URI,
                new String[] {Threads.COLUMN_READ_RECEIPTS}, null, null, null)) {
            assertTrue(threads.moveToFirst());
            // Turning receipts off writes 0 into the existing thread rows as well as on the
            // service.
            assertEquals(0, threads.getInt(0));
        }

        tapPreference(main, SettingsFragment.NOTIFICATION_SOUND_URI);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // A null picked URI means the user chose no sound.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        // Choosing no sound is stored as an empty string, not removed, so the null default would
        // not match.
        Ui.await("no sound", () -> "".equals(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SettingsFragment.NOTIFICATION_SOUND_URI, null)));
        // With no sound chosen, the screen no longer shows the message sound title.
        assertFalse(Ui.shows(main.findViewById(R.id.settings_container), main.getString(R.string.message_sound_title)));
    }

    @Test
    public void settingsOpenWhenTheChosenSoundIsGone() throws Exception {
        // The stored sound URI names no media that exists; the settings screen must still open and
        // list the notification sound entry.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(SettingsFragment.NOTIFICATION_SOUND_URI, "content://media/external/audio/media/404").commit();
        Activity main = openDrawer();
        Ui.tapRow(menu(main), main.getString(R.string.settings));
        Ui.await("the settings", () -> Ui.shows(main.findViewById(R.id.settings_container),
                main.getString(R.string.settings_notification_sound)));
    }

    @Test
    public void logoutDropsTheDeviceAndWipesTheApp() throws Exception {
        Activity main = openDrawer();
        confirmLogout(main);

        // Logout starts another activity, the sign-in screen, on the application.
        Ui.await("the sign-in screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertNull(backend.Store.tokenOf(number));
        // Logout removes all accounts of the app's type from the AccountManager.
        assertEquals(0, AccountManager.get(main).getAccountsByType("co.zenvafen").length);
        Activity auth = Ui.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(auth instanceof AuthenticationActivity);
        Ui.await("the welcome screen", () -> Ui.onAuthScreen(auth, WelcomeFragment.TAG));
    }

    /**
     * Android's media player plays the tone the app registers with the media store; Robolectric's plays only the
     * media it is told of (else RingtoneManager.getRingtone gives null).
     */
    static void playable(Context context) {
        // Registers the app's message sound URI as a data source with default media info, so
        // Robolectric's player can open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, App.getChargeMessageSound(context).getUri()),
                new ShadowMediaPlayer.MediaInfo());
    }

    /** Launches the app (signed in) and opens the drawer with the toolbar's button. */
    static Activity openDrawer() throws Exception {
        Activity main = Ui.launch();
        ArrayList<View> found = new ArrayList<>();
        // The drawer button is found by its content description; found.get(0) fails if no such
        // view exists.
        main.findViewById(R.id.action_bar_toolbar).findViewsWithText(found,
                main.getString(R.string.action_bar_drawer_open), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        Ui.await("the drawer", () -> main.findViewById(R.id.navigation).isShown());
        return main;
    }

    /** Taps Log out in the drawer and confirms. */
    static void confirmLogout(Activity main) throws Exception {
        // The menu row uses the same text as the confirmation dialog's positive button.
        Ui.tapRow(menu(main), main.getString(R.string.logout_confirmation_dialog_positive_button));
        String title = main.getString(R.string.logout_confirmation_dialog_title);
        // The wait checks the title as well as the presence of a dialog, so an earlier dialog
        // cannot satisfy it.
        Ui.await("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static ListView menu(Activity main) {
        // The drawer menu is the first child of the navigation view.
        return (ListView) ((ViewGroup) main.findViewById(R.id.navigation)).getChildAt(0);
    }

    private static void tapPreference(Activity main, String key) {
        ListView list = (ListView) main.findViewById(R.id.settings_container).findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                // The row view comes from the adapter, so the click works even when the row is not
                // laid out on screen.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                // Idling lets the preference's click handling run before the caller checks its
                // effect.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no list entry has the key.
        throw new AssertionError("No preference " + key);
    }
}
