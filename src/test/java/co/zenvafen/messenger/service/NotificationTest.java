package co.zenvafen.messenger.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.messages.ThreadFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(BackendRunner.class)
public class NotificationTest {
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
        phone.main.pause().stop();

        push(fran, "Fran Friend", "Lunch at noon?", hash(phone.me, fran));

        Notification notification = notification();
        assertEquals("Fran Friend", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Lunch at noon?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        phone.main.newIntent(shadowOf(notification.contentIntent).getSavedIntent()).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ThreadFragment thread = (ThreadFragment) phone.main.get().getSupportFragmentManager()
                .findFragmentByTag(ThreadFragment.TAG);
        assertNotNull(thread);
        assertEquals(fran, thread.getThread().getPhoneNumber().getPhoneNumber());
        assertEquals("Fran Friend", phone.main.get().getActionBar().getTitle());
    }

    private void push(String author, String name, String content, String hash) throws Exception {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(phone.app.getPackageName())
                .putExtra("author", author).putExtra("author_name", name).putExtra("content", content)
                .putExtra("participant_hash", hash).putExtra("unread_count", "1")
                .putExtra("timestamp", String.valueOf(System.currentTimeMillis()))
                .putExtra("is_media_message", "false").putExtra("is_location_message", "false");
        // Delivered as Android delivers a push: to the receiver the manifest declares for it.
        ResolveInfo receiver = phone.app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0);
        ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(phone.app, intent);
        phone.runServices();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1);
    }

    /** The participant hash as the service makes it: MD5 of the sorted numbers, in lowercase hex. */
    static String hash(String... numbers) throws Exception {
        String joined = String.join("", new TreeSet<>(java.util.Arrays.asList(numbers)));
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(joined.getBytes("UTF-8"))));
    }
}
