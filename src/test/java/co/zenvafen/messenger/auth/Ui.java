package co.zenvafen.messenger.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.service.ImportService;
import co.zenvafen.messenger.service.NotifierService;
import co.zenvafen.messenger.service.XMPPService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** What the sign-up and drawer tests do as a user: launch the app, wait for screens, tap and type. */
public final class Ui {

    /** The services the main screen binds. */
    private static final List<Class<? extends Service>> BOUND = Arrays.asList(NotifierService.class, XMPPService.class);
    /**
     * Holds one instance per service class; launch and bindServices forget them without destroying
     * them, while closeServices destroys them.
     */
    private static final Map<Class<? extends Service>, Service> services = new HashMap<>();
    /**
     * Never reset, so each start delivered in this test gets a distinct id, starting at 1.
     */
    private static int startId;

    private Ui() {
    }

    /** Launches the app from the launcher and follows the activities that hand over in onCreate. */
    public static Activity launch() throws Exception {
        // Services of an earlier launch are forgotten, not destroyed.
        services.clear();
        // The app is new: no import has run yet (the import's preferences outlive a test in static state).
        ImportService.clearImportedData();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        return start(intent.setClassName(info.packageName, info.name));
    }

    /**
     * Creates the activity the intent names, or the one it hands over to when it finishes in onCreate. As Android
     * does, the services an activity binds are created for the bind, and the services it starts are run.
     */
    public static Activity start(Intent intent) throws Exception {
        // The binders must be in place before create, where the activity may already bind.
        for (Class<? extends Service> serviceClass : BOUND) {
            bindable(serviceClass);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        if (controller.get().isFinishing()) {
            return start(shadowOf(controller.get()).getNextStartedActivity());
        }
        Activity activity = controller.start().postCreate(null).resume().visible().get();
        if (activity instanceof MainActivity) {
            // The main screen is returned only once the first contact import has finished.
            await("the first contact import", ImportService::isImportComplete);
        }
        return activity;
    }

    /** Creates the services the main screen binds anew, for a new launch of it. */
    public static void bindServices() {
        services.clear();
        for (Class<? extends Service> serviceClass : BOUND) {
            bindable(serviceClass);
        }
    }

    /**
     * Unbinds and stops the services that the screens bound or started, as Android does once the app is closed: a
     * service left bound would keep reconnecting, later as whoever signs in next.
     */
    public static void closeServices() {
        for (Map.Entry<Class<? extends Service>, Service> service : services.entrySet()) {
            service.getValue().onUnbind(new Intent(App.getContext(), service.getKey()));
            service.getValue().onDestroy();
        }
        services.clear();
    }

    /** Creates the service, as Android does for the first bind, and hands its binder to whoever binds it. */
    private static void bindable(Class<? extends Service> serviceClass) {
        Intent intent = new Intent(App.getContext(), serviceClass);
        // A service is created only once per class; later binds reuse it, as Android does, but
        // onBind is called again each time.
        if (!services.containsKey(serviceClass)) {
            services.put(serviceClass, Robolectric.buildService(serviceClass, intent).create().get());
        }
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(App.getContext(), serviceClass), services.get(serviceClass).onBind(intent));
    }

    /**
     * Delivers the start requests the app made since the last call, creating a service that isn't running.
     * Robolectric lists binds among them: a plain intent (no extras) for a service that runs for its binds is a
     * bind, or a start that asks nothing of it, and is not delivered.
     */
    public static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Without this check every bind the screens make would also be delivered as a start.
            if (intent.getExtras() == null && BOUND.contains(serviceClass)) {
                continue;
            }
            Service service = services.get(serviceClass);
            // A service that stopped itself gets a new instance, as Android creates one for the
            // next start.
            if (service == null || shadowOf(service).isStoppedBySelf()) {
                service = Robolectric.buildService(serviceClass, intent).create().get();
                services.put(serviceClass, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Idles the main looper until the condition holds (background work runs on real threads), at most 10 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        await(what, 10, condition);
    }

    /** Idles the main looper and runs started services until the condition holds, at most the given seconds. */
    public static void await(String what, int seconds, Callable<Boolean> condition) throws Exception {
        if (!poll(seconds, condition)) {
            throw new AssertionError("Timed out waiting for " + what);
        }
    }

    /** As await, but tells whether the condition came to hold. */
    public static boolean poll(int seconds, Callable<Boolean> condition) throws Exception {
        // The long multiplier keeps the product from overflowing int: 70 s is 70000 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // Services run before the looper idles, so the work they post is handled in the same
            // round. The condition is checked at least once, even for zero seconds.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The pause lets the background threads make progress between checks.
            Thread.sleep(20);
        }
    }

    /** Waits for an alert dialog showing the message and returns it. */
    public static AlertDialog awaitDialog(final int message) throws Exception {
        final String text = RuntimeEnvironment.getApplication().getString(message);
        await("dialog \"" + text + "\"", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a missing message into "null" instead of throwing.
            return dialog != null && dialog.isShowing() && text.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The activity the given one started last, created and resumed. */
    public static Activity next(Activity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(activity + " started no activity");
        }
        return start(intent);
    }

    /** Taps the view with the id on the activity's screen. */
    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A hidden or absent view fails the test instead of being clicked unseen.
        if (view == null || !view.isShown()) {
            throw new AssertionError("Not on screen: " + activity.getResources().getResourceName(id));
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the field that has the focus, a character at a time, as a keyboard does. */
    public static void type(Activity activity, String text) {
        for (char c : text.toCharArray()) {
            ((EditText) activity.getWindow().getDecorView().findFocus()).append(String.valueOf(c));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Replaces the text of the field with the id. */
    public static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the list whose text is the given one. */
    public static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // Rows match by the item's string form; only the first match is clicked.
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No row " + text);
    }

    /** Whether a shown text view under the view holds the text. */
    public static boolean shows(View view, String text) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the auth screen shows the fragment with the tag. */
    public static boolean onAuthScreen(Activity activity, String tag) {
        // The auth screens use the platform fragment manager, not the support one.
        android.app.Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        // A fragment that is added but not resumed, such as one covered by another, does not count
        // as shown.
        return fragment != null && fragment.isResumed();
    }
}
