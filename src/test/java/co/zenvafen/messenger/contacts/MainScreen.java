package co.zenvafen.messenger.contacts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toolbar;
import android.widget.TextView;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.photo.AvatarDownloader;
import co.zenvafen.messenger.photo.MediaCache;
import co.zenvafen.messenger.service.ImportService;
import co.zenvafen.messenger.service.NotifierService;
import co.zenvafen.messenger.service.XMPPService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers for the main screen: a fresh app state, the launch after sign-in and waiting for what it shows. */
public final class MainScreen {

    private static final Map<Class<? extends Service>, Service> services = new HashMap<>();
    private static int startId;
    private static final AtomicInteger importsEnded = new AtomicInteger();
    private static ActivityController<MainActivity> current;

    private MainScreen() {
    }

    /**
     * Forgets what earlier tests left in the app's static state (the import flag, the avatar tasks and the bitmap
     * cache, keyed by contact ids that a new database hands out again).
     */
    public static void freshApp() throws Exception {
        ImportService.clearImportedData();
        Field instance = AvatarDownloader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MediaCache.getInstance().clear();
        current = null;
    }

    /**
     * Opens the main screen as the sign-in screens do once the account is signed in, with the services it binds
     * running and the services it starts run, and waits for the contact import it starts to end.
     */
    public static MainActivity launch(boolean uploadAddressBook) throws Exception {
        services.clear();
        bindable(NotifierService.class);
        bindable(XMPPService.class);
        importsEnded.set(0);
        App.getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                importsEnded.incrementAndGet();
            }
        }, new IntentFilter(ImportService.INTENT_ACTION_IMPORT_COMPLETE));
        Intent intent = new Intent(App.getContext(), MainActivity.class)
                .putExtra(ImportService.INTENT_EXTRA_UPLOAD_ADDRESS_BOOK, uploadAddressBook);
        current = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor("the contact import", () -> importsEnded.get() > 0);
        return current.get();
    }

    /** Closes the main screen, as leaving the app does, and opens it again. */
    public static MainActivity reopen() throws Exception {
        current.pause().stop().destroy();
        return launch(false);
    }

    /** Does what starts another contact import and waits for that import to end. */
    public static void importAgain(Runnable action) throws Exception {
        int ended = importsEnded.get();
        action.run();
        waitFor("the contact import", () -> importsEnded.get() > ended);
    }

    /** Creates the service, as Android does for the first bind, and hands its binder to whoever binds it. */
    private static void bindable(Class<? extends Service> serviceClass) {
        Intent intent = new Intent(App.getContext(), serviceClass);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        services.put(serviceClass, service);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(App.getContext(), serviceClass), service.onBind(intent));
    }

    /**
     * Delivers the start requests the app made since the last call, creating a service that isn't running.
     * Robolectric lists each bind among them too: a request without extras for a bound service is skipped (the
     * app's own such request, XMPPService's from onCreate, asks nothing of the running service).
     */
    public static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = services.get(serviceClass);
            if (intent.getExtras() == null && (serviceClass == NotifierService.class || serviceClass == XMPPService.class)) {
                continue;
            }
            if (service == null || shadowOf(service).isStoppedBySelf()) {
                service = Robolectric.buildService(serviceClass, intent).create().get();
                services.put(serviceClass, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        if (!poll(condition)) {
            fail("Timed out waiting for " + what);
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 s; whether it holds. */
    public static boolean poll(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the conversation screen and returns what its toolbar shows ("title | subtitle"). */
    public static String conversation(MainActivity activity) throws Exception {
        waitFor("the conversation", () -> activity.getSupportFragmentManager().findFragmentByTag("ThreadFragment") != null
                && activity.getSupportFragmentManager().findFragmentByTag("ThreadFragment").isResumed());
        Toolbar toolbar = activity.findViewById(R.id.action_bar_toolbar);
        return toolbar.getTitle() + " | " + toolbar.getSubtitle();
    }

    /** Waits for the dialog that asks which of a contact's numbers to use. */
    public static AlertDialog numberChooser() throws Exception {
        waitFor("the number chooser", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The texts of the list's rows as laid out, one string per row ("name | last message | time | badge"). */
    public static List<String> rows(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(list.getChildAt(i), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    static void texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
