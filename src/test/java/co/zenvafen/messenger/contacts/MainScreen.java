package co.zenvafen.messenger.contacts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toolbar;
import android.widget.TextView;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.auth.Ui;
import co.zenvafen.messenger.photo.AvatarDownloader;
import co.zenvafen.messenger.photo.MediaCache;
import co.zenvafen.messenger.service.ImportService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Test helpers for the main screen: a fresh app state, the launch after sign-in and waiting for what it shows. */
public final class MainScreen {

    /**
     * Counts INTENT_ACTION_IMPORT_COMPLETE broadcasts since the last launch. A wait compares it
     * with a count read before the action.
     */
    private static final AtomicInteger importsEnded = new AtomicInteger();

    private MainScreen() {
    }

    /**
     * Forgets what earlier tests left in the app's static state (the import flag, the avatar tasks and the bitmap
     * cache, keyed by contact ids that a new database hands out again); the avatar tasks still running end first, so
     * that none fills the cache afresh.
     */
    public static void freshApp() throws Exception {
        ImportService.clearImportedData();
        // The downloader is reached through its private static instance field and its private
        // executor field.
        Field instance = AvatarDownloader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            Field executor = AvatarDownloader.class.getDeclaredField("executor");
            executor.setAccessible(true);
            ExecutorService tasks = (ExecutorService) executor.get(instance.get(null));
            // shutdownNow interrupts the running downloads. The wait of at most 10 s lets them end
            // before the cache is cleared below.
            tasks.shutdownNow();
            tasks.awaitTermination(10, TimeUnit.SECONDS);
        }
        instance.set(null, null);
        MediaCache.getInstance().clear();
    }

    /**
     * Opens the main screen as the sign-in screens do once the account is signed in, with the services it binds
     * running and the services it starts run, and waits for the contact import it starts to end.
     */
    public static MainActivity launch(boolean uploadAddressBook) throws Exception {
        Ui.bindServices();
        // Reset before the receiver is registered, so a broadcast from an earlier launch is not
        // counted.
        importsEnded.set(0);
        // Registered before the activity is built, so the completion of the import that the
        // activity starts cannot be missed.
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                importsEnded.incrementAndGet();
            }
        }, new IntentFilter(ImportService.INTENT_ACTION_IMPORT_COMPLETE));
        Intent intent = new Intent(App.getContext(), MainActivity.class)
                .putExtra(ImportService.INTENT_EXTRA_UPLOAD_ADDRESS_BOOK, uploadAddressBook);
        // setup() takes the activity through create, start and resume, which starts the import.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor("the contact import", () -> importsEnded.get() > 0);
        return activity;
    }

    /** Does what starts another contact import and waits for that import to end. */
    public static void importAgain(Runnable action) throws Exception {
        // Read before the action, so an import that ends while the action runs is still counted.
        int ended = importsEnded.get();
        action.run();
        waitFor("the contact import", () -> importsEnded.get() > ended);
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        Ui.await(what, 20, condition::getAsBoolean);
    }

    /** Runs the main looper until the condition holds, for at most 20 s; whether it holds. */
    public static boolean poll(BooleanSupplier condition) throws Exception {
        return Ui.poll(20, condition::getAsBoolean);
    }

    /** Waits for the conversation screen and returns what its toolbar shows ("title | subtitle"). */
    public static String conversation(MainActivity activity) throws Exception {
        // Waits until the fragment is resumed, not only added, so its toolbar holds the thread's
        // title.
        waitFor("the conversation", () -> activity.getSupportFragmentManager().findFragmentByTag("ThreadFragment") != null
                && activity.getSupportFragmentManager().findFragmentByTag("ThreadFragment").isResumed());
        Toolbar toolbar = activity.findViewById(R.id.action_bar_toolbar);
        return toolbar.getTitle() + " | " + toolbar.getSubtitle();
    }

    /** Waits for the dialog that asks which of a contact's numbers to use. */
    public static AlertDialog numberChooser() throws Exception {
        // The import's ProgressDialog is also an AlertDialog, so it is excluded.
        waitFor("the number chooser", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The texts of the list's rows as laid out, one string per row ("name | last message | time | badge"). */
    public static List<String> rows(ListView list) {
        // The list creates child views only for the rows that fit in 480 x 2000 px, so only those
        // rows are returned.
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
        // A hidden view is skipped with all its children, and an empty TextView adds nothing.
        // Depth-first order gives "name | last message | time | badge".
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
