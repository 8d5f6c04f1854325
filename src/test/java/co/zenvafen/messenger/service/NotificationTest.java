/*
 * Tests the push notifications of the app on a signed-in phone built by AppHarness. Each test
 * signs up friends on the service and in the address book, signs in, brings the app into a state
 * (closed, left, showing a conversation, back in front) and then hands a push to the app through
 * push(). That helper resolves the receiver the manifest declares for push intents, calls it
 * directly, then lets the harness hand the started intents to the services and runs the main
 * looper until idle. notification() reads whatever is posted under id 1, so one id carries the
 * single-message, inbox and sound cases alike.
 */
package co.zenvafen.messenger.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.ListView;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.messages.ThreadFragment;
import co.zenvafen.messenger.preferences.ChargePreferences;
import co.zenvafen.messenger.preferences.SettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(BackendRunner.class)
public class NotificationTest {
    /**
     * Stays null if the constructor of the first test line threw, which is why tearDown checks it.
     */
    private AppHarness phone;

    @After
    public void tearDown() {
        if (phone != null) {
            phone.close();
        }
    }

    @Test
    public void pushShowsNotificationThatOpensTheConversation() throws Exception {
        phone = new AppHarness();
        String fran = AppHarness.friend("Fran", "Friend");
        phone.signInAndOpen();
        // Waits until the app holds a push registration id before the app is closed.
        phone.waitFor(() -> !App.getGcmRegistrationId().isEmpty());
        phone.closeApp();

        push(fran, "Fran Friend", "Lunch at noon?", AppHarness.hash(phone.me, fran));

        Notification notification = notification();
        assertEquals("Fran Friend", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Lunch at noon?", text(notification, Notification.EXTRA_TEXT));
        // The last service intent runServices passed on shows that the push made the app start
        // XMPPService with the connect extra.
        Intent connect = phone.lastStarted;
        assertEquals(XMPPService.class.getName(), connect.getComponent().getClassName());
        assertTrue(connect.getBooleanExtra(XMPPService.INTENT_EXTRA_CONNECT, false));

        // Opening a new main screen with the notification's saved intent has to show Fran's
        // thread, its container and her name as the title.
        phone.open(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(fran, openThread().getThread().getPhoneNumber().getPhoneNumber());
        assertTrue(phone.main.get().findViewById(R.id.thread_container).isShown());
        assertEquals("Fran Friend", phone.main.get().getActionBar().getTitle());
    }

    @Test
    public void messagesFromSeveralConversationsShowInboxThatOpensTheContactsList() throws Exception {
        phone = new AppHarness();
        String fran = AppHarness.friend("Fran", "Friend");
        String gus = AppHarness.friend("Gus", "Grey");
        phone.signInAndOpen();
        // Fran's thread is open when the user leaves, yet her push still notifies because the app
        // is no longer in front.
        phone.tapContact("Fran Friend");
        phone.leaveApp();

        push(fran, "Fran Friend", "Lunch at noon?", AppHarness.hash(phone.me, fran));
        push(gus, "Gus Grey", "Running late", AppHarness.hash(phone.me, gus));

        Notification notification = notification();
        // Two conversations merge into one inbox notification: a count title, the names with the
        // newest first, and one text line per message.
        assertEquals("2 new messages", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Gus Grey, Fran Friend", text(notification, Notification.EXTRA_TEXT));
        assertEquals(2, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);

        // Robolectric merges the extras of an updated PendingIntent where Android replaces them: drop
        // those the first notification put.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        tap.removeExtra(MainActivity.CONTACT_KEY);
        tap.removeExtra(MainActivity.THREAD_KEY);
        tap.removeExtra(MainActivity.THREAD_PARTICIPANT_HASH_KEY);
        // With the per-thread extras removed, the tap lands on the contacts list and no thread
        // opens.
        phone.returnToApp(tap);
        assertNull(openThread());
        assertTrue(phone.main.get().findViewById(R.id.contacts_list).isShown());
    }

    @Test
    public void noNotificationForTheOpenConversation() throws Exception {
        phone = new AppHarness();
        String fran = AppHarness.friend("Fran", "Friend");
        String gus = AppHarness.friend("Gus", "Grey");
        phone.signInAndOpen();
        phone.tapContact("Fran Friend");

        // Fran's thread is in front, so her push posts nothing, while a push for another
        // conversation still does.
        push(fran, "Fran Friend", "Lunch at noon?", AppHarness.hash(phone.me, fran));
        assertNull(notification());

        push(gus, "Gus Grey", "Running late", AppHarness.hash(phone.me, gus));
        assertEquals("Gus Grey", text(notification(), Notification.EXTRA_TITLE));
    }

    @Test
    public void openingTheAppClearsNotifications() throws Exception {
        phone = new AppHarness();
        String fran = AppHarness.friend("Fran", "Friend");
        String gus = AppHarness.friend("Gus", "Grey");
        phone.signInAndOpen();
        phone.leaveApp();
        push(fran, "Fran Friend", "Lunch at noon?", AppHarness.hash(phone.me, fran));

        // Coming back through the launcher intent removes the pending notification; after leaving
        // again only the new push is shown.
        phone.returnToApp(new Intent(phone.app, MainActivity.class));
        assertNull(notification());

        phone.leaveApp();
        push(gus, "Gus Grey", "Running late", AppHarness.hash(phone.me, gus));
        assertEquals("Gus Grey", text(notification(), Notification.EXTRA_TITLE));
    }

    @Test
    public void notificationPlaysTheSoundChosenInSettings() throws Exception {
        phone = new AppHarness();
        String fran = AppHarness.friend("Fran", "Friend");
        phone.signInAndOpen();
        Activity activity = phone.main.get();
        // A tone that differs from the app's default, for the picker result to return.
        Uri chime = Uri.parse("content://media/internal/audio/media/7");
        // The phone can play the app's message tone and the chime (the settings show their titles).
        for (Uri sound : Arrays.asList(ChargePreferences.getNotificationSound(activity), chime)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, sound), new ShadowMediaPlayer.MediaInfo());
        }
        // The drawer list is the first child of the navigation view.
        ListView drawer = (ListView) ((ViewGroup) activity.findViewById(R.id.navigation)).getChildAt(0);
        tapItem(drawer, activity.getString(R.string.settings));
        PreferenceFragment settings =
                (PreferenceFragment) activity.getFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        tapItem((ListView) settings.getView().findViewById(android.R.id.list),
                activity.getString(R.string.settings_notification_sound));
        // Tapping the sound setting must start the system ringtone picker for a result; the result
        // then hands back the chime as the picked URI.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chime));
        phone.leaveApp();

        push(fran, "Fran Friend", "Lunch at noon?", AppHarness.hash(phone.me, fran));

        // The later push's notification must carry the picked URI as its sound.
        assertEquals(chime, notification().sound);
    }

    /** A push as the push service hands it to the app. */
    private void push(String author, String name, String content, String hash) throws Exception {
        // All extras are strings, even the count, time and flags, as push data arrives in the
        // intent.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(phone.app.getPackageName())
                .putExtra("author", author).putExtra("author_name", name).putExtra("content", content)
                .putExtra("participant_hash", hash).putExtra("unread_count", "1")
                .putExtra("timestamp", String.valueOf(System.currentTimeMillis()))
                .putExtra("is_media_message", "false").putExtra("is_location_message", "false");
        // Delivered as Android delivers a push: to the receiver the manifest declares for it.
        ResolveInfo receiver = phone.app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0);
        ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(phone.app, intent);
        // runServices hands the intents the receiver started to the services; idling then finishes
        // work they posted to the main looper.
        phone.runServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with id 1 is posted, which the no-notification assertions rely
        // on.
        return shadowOf(manager).getNotification(1);
    }

    private static String text(Notification notification, String key) {
        // A missing extra fails here with a NullPointerException instead of an assertion message.
        return notification.extras.getCharSequence(key).toString();
    }

    private ThreadFragment openThread() {
        return (ThreadFragment) phone.main.get().getSupportFragmentManager().findFragmentByTag(ThreadFragment.TAG);
    }

    private static void tapItem(ListView list, String text) {
        // Matches by the start of each item's toString, going through the adapter's items rather
        // than the rows shown.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null && item.toString().startsWith(text)) {
                // The item's view is built from the adapter, so the item need not be on screen;
                // idling lets the click's work finish.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item starts with the text.
        throw new AssertionError(text + " is not in the list");
    }
}
