package co.zenvafen.messenger.service;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.zenvafen.messenger.Fixtures;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.share.ThreadSelectionActivity;
import co.zenvafen.messenger.share.ThreadSelectionDialogFragment;

import device.ContactsProviderStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone with the app signed in, as a test drives it: one NotifierService and one XMPPService that
 * activities bind to and that started intents reach (Robolectric only records both), and the
 * ImportService runs that the app starts.
 */
public final class AppHarness {
    public final Application app = RuntimeEnvironment.getApplication();
    public final String me = Fixtures.newNumber();
    public final ServiceController<NotifierService> notifier;
    public final ServiceController<XMPPService> xmpp;
    public ActivityController<MainActivity> main;
    /** The last intent the app started a service with. */
    public Intent lastStarted;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * One counter serves all services, so every start gets a new, increasing id, as Android gives.
     */
    private int startId;

    /** Fresh install: the backend, device providers and the two bound services. */
    public AppHarness() throws Exception {
        Fixtures.device();
        // ImportService and XMPPService keep their preferences in static fields, which outlive the
        // previous test.
        ImportService.clearImportedData();
        // The field is private and static, so reflection is the only way in. Commit rather than
        // apply makes the clear finish before the services are created.
        Field prefs = XMPPService.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        ((SharedPreferences) prefs.get(null)).edit().clear().commit();
        // Each service is created once and its binder registered for its intent. Every screen that
        // binds then reaches the same instance.
        notifier = bindable(NotifierService.class);
        xmpp = bindable(XMPPService.class);
    }

    private <T extends Service> ServiceController<T> bindable(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), controller.get().onBind(new Intent(app, type)));
        return controller;
    }

    /** Puts a contact with one mobile number in the phone's address book. */
    public static void addressBook(String name, String number) {
        // The name needs at least two words split by a space, or indexing throws. For "Ann Marie
        // Lee" the last name is only "Marie".
        long id = ContactsProviderStub.addContact(name, name.split(" ")[0], name.split(" ")[1]);
        ContactsProviderStub.addPhoneNumber(id, number, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null);
    }

    /** Signs up a friend on the service and puts them in the address book; returns the number. */
    public static String friend(String first, String last) throws Exception {
        String number = Fixtures.newNumber();
        Fixtures.signUpOnService(number, first, last);
        addressBook(first + " " + last, number);
        return number;
    }

    /** Signs in and opens the app from the launcher, waiting until the first import is done. */
    public AppHarness signInAndOpen() throws Exception {
        Fixtures.signIn(me, "Mia", "Me");
        open(new Intent(app, MainActivity.class));
        // Waiting for the import means the contacts list already holds the address book when the
        // test starts tapping.
        waitFor(ImportService::isImportComplete);
        return this;
    }

    /** Starts a new main screen for the intent (the app's other screens start it so). */
    public MainActivity open(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        screens.add(main);
        // Idling runs the work the screen posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    /** Another app shares: Android starts the activity of the app that takes the intent. */
    public ThreadSelectionActivity share(Intent send) throws Exception {
        // Resolving through the package manager means the share reaches whatever activity the
        // manifest declares for the intent. The cast fails if that is not the share screen.
        ResolveInfo target = app.getPackageManager().resolveActivity(send, 0);
        ActivityController<? extends Activity> share = Robolectric.buildActivity(
                Class.forName(target.activityInfo.name).asSubclass(Activity.class), send).setup();
        screens.add(share);
        shadowOf(Looper.getMainLooper()).idle();
        return (ThreadSelectionActivity) share.get();
    }

    /** Picks the conversation from the share list; returns the main screen that opens it. */
    public MainActivity pick(ThreadSelectionActivity share, String name) throws Exception {
        DialogFragment dialog = (DialogFragment) share.getSupportFragmentManager()
                .findFragmentByTag(ThreadSelectionDialogFragment.TAG);
        tapRow((ListView) dialog.getDialog().findViewById(R.id.share_threads), R.id.contact_name, name);
        // The share screen starts the main screen; that intent opens a new main controller here.
        return open(shadowOf(share).getNextStartedActivity());
    }

    /** The user leaves the app: it stops and unbinds, so the notifier has no client left. */
    public void leaveApp() {
        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // Binding here only records, so the harness calls onUnbind itself once the screen stops.
        notifier.get().onUnbind(new Intent(app, NotifierService.class));
    }

    /** The user leaves the app and Android closes it. */
    public void closeApp() {
        leaveApp();
        main.destroy();
        // The destroyed screen leaves the list so close does not destroy it a second time.
        screens.remove(main);
    }

    /** The user comes back to the stopped app through the intent (the launcher's or a notification's). */
    public void returnToApp(Intent intent) {
        // The notifier gets its client back before the screen resumes, so it knows the app is in
        // front again.
        notifier.get().onRebind(new Intent(app, NotifierService.class));
        main.newIntent(intent).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intents the app started to the services, as Android would. */
    public void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (intent.getExtras() == null && !name.equals(ImportService.class.getName())) {
                // Robolectric records bindService as a start too; the app starts the bound services
                // only with extras (a start without them changes nothing).
                continue;
            }
            // Only real starts are recorded, not the binds skipped above.
            lastStarted = intent;
            if (name.equals(NotifierService.class.getName())) {
                notifier.get().onStartCommand(intent, 0, ++startId);
            } else if (name.equals(XMPPService.class.getName())) {
                xmpp.get().onStartCommand(intent, 0, ++startId);
            } else if (name.equals(ImportService.class.getName())) {
                // Every start builds a new ImportService, unlike the two bound services that live
                // for the whole test.
                Robolectric.buildService(ImportService.class, intent).create().startCommand(0, ++startId);
            }
        }
    }

    /** Runs the main looper and the services until the condition holds (at most 10 s). */
    public void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms. The condition is checked before the deadline, so a condition that
        // holds is never reported as a timeout.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + condition);
            }
        }
    }

    /** Taps the row of the contacts list that shows the name. */
    public void tapContact(String name) throws Exception {
        tapRow((ListView) main.get().findViewById(R.id.contacts_list), R.id.contact_name, name);
    }

    /** Taps the list row whose text view shows the text, as soon as the list shows it. */
    public void tapRow(ListView list, int textId, String text) throws Exception {
        // The row is looked up again after the wait because waiting can rebuild the list's views.
        waitFor(() -> row(list, textId, text) != null);
        row(list, textId, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown row of the list whose text view's text holds the text, or null. */
    public static View row(ListView list, int textId, String text) {
        // Only rows with a view on screen are searched. A row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView textView = (TextView) list.getChildAt(i).findViewById(textId);
            // A partial match is enough and the first row wins, so "Fran" finds "Fran Friend".
            if (textView != null && textView.getText().toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The participant hash as the service makes it: MD5 of the sorted numbers, in lowercase hex. */
    public static String hash(String... numbers) throws Exception {
        // The TreeSet sorts the numbers and drops duplicates, so the order of the arguments does
        // not matter. "+2" and "+1" both join to "+1+2".
        String joined = String.join("", new TreeSet<>(Arrays.asList(numbers)));
        // Signum 1 keeps the digest positive. %032x pads with leading zeros to all 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(joined.getBytes("UTF-8"))));
    }

    /**
     * Closes what the test opened, so no connection or timer outlives it. As on Android, the services lose
     * their clients before they stop: a service still bound would keep reconnecting.
     */
    public void close() {
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
        // The XMPP service loses its client before it is destroyed, as the doc above requires.
        xmpp.get().onUnbind(new Intent(app, XMPPService.class));
        xmpp.destroy();
        notifier.destroy();
        // Idling runs the cleanup that the destroy calls posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
