/*
 * Opens a conversation with an address-book contact who is not on the service and sends a first
 * message so the charge status header appears, then checks the header's invite button and the call
 * menu item. With an SMS app and a dialer installed, the invite opens an SMS to the number and
 * changes the number's charge status, and the call opens the dialer. Without them, a toast and an
 * alert dialog say so and nothing starts. The header also stays shown after the activity is
 * recreated.
 */
package co.zenvafen.messenger.messages;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.Fixtures;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.provider.PhoneNumbers;
import co.zenvafen.messenger.service.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(BackendRunner.class)
public class InviteAndCallTest {
    private AppHarness phone;
    /**
     * Set by openConversationWithNonUser, which each test calls first.
     */
    private String nora;

    @After
    public void tearDown() {
        if (phone != null) {
            phone.close();
        }
    }

    @Test
    public void inviteStartsSmsAppAndMarksNumberInvitedAndCallStartsDialer() throws Exception {
        MainActivity main = openConversationWithNonUser();
        // Without these handlers the invite and call intents resolve to nothing, as in the second
        // test.
        phoneHas("com.android.mms", Intent.ACTION_SENDTO, "smsto");
        phoneHas("com.android.dialer", Intent.ACTION_DIAL, "tel");

        assertEquals(main.getString(R.string.thread_charge_status, "Nora"),
                ((TextView) main.findViewById(R.id.charge_status_header_text)).getText().toString());
        Intent sms = invite(main);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS data is the number after the smsto: scheme, ended by a semicolon.
        assertEquals("smsto:" + nora + ";", sms.getDataString());
        assertEquals(main.getString(R.string.invite_sms_body), sms.getStringExtra("sms_body"));
        // The invite moved the number's charge status from 0, the value it keeps in the second
        // test, to 1.
        assertEquals(1, chargeStatus(nora));

        shadowOf(main).clickMenuItem(R.id.action_call);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + nora, dial.getDataString());

        // The header is still there after the screen turns.
        MainActivity turned = phone.main.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(turned.findViewById(R.id.charge_status_header).isShown());
    }

    @Test
    public void withoutSmsAppOrDialerTheUserIsTold() throws Exception {
        MainActivity main = openConversationWithNonUser();

        // With no SMS app the invite starts nothing, shows a toast and leaves the charge status at
        // 0.
        assertNull(invite(main));
        assertEquals(main.getString(R.string.invite_no_sms_handler), ShadowToast.getTextOfLatestToast());
        assertEquals(0, chargeStatus(nora));

        shadowOf(main).clickMenuItem(R.id.action_call);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.call_action_failed),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /** Opens the conversation with someone not on the service and sends the first message there. */
    private MainActivity openConversationWithNonUser() throws Exception {
        phone = new AppHarness();
        nora = Fixtures.newNumber();
        AppHarness.addressBook("Nora None", nora);
        phone.signInAndOpen();
        phone.tapContact("Nora None");
        MainActivity main = phone.main.get();
        ((EditText) main.findViewById(R.id.new_message_content)).setText("Hi Nora");
        main.findViewById(R.id.new_message_send).performClick();
        // The header is waited for after the send, so callers find it already shown.
        phone.waitFor(() -> main.findViewById(R.id.charge_status_header).isShown());
        return main;
    }

    /** Taps the header's invite button and accepts the dialog; returns the activity it started. */
    private static Intent invite(MainActivity main) {
        main.findViewById(R.id.invite_button).performClick();
        // Idling lets the click's posted work show the dialog before its positive button is looked
        // up; the second idle runs what that button starts.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Installs an app on the phone that takes the action for the scheme. */
    private void phoneHas(String packageName, String action, String scheme) {
        ComponentName app = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(action);
        // Activities started by an implicit intent must carry the default category to be resolved.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(phone.app.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private int chargeStatus(String number) {
        try (Cursor cursor = phone.app.getContentResolver().query(PhoneNumbers.CONTENT_URI, null,
                "phone_numbers_phone_number = ?", new String[] {number}, null)) {
            // Assumes the number has a row; the first row's charge status column is read.
            cursor.moveToFirst();
            return cursor.getInt(cursor.getColumnIndex("phone_numbers_charge_status"));
        }
    }
}
