package co.zenvafen.messenger;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;

import co.zenvafen.messenger.auth.AuthenticationActivity;
import co.zenvafen.messenger.core.Profile;
import co.zenvafen.messenger.db.DB;
import co.zenvafen.messenger.exception.ChargeRuntimeException;
import co.zenvafen.messenger.photo.MediaCache;
import co.zenvafen.messenger.service.NotifierService;
import co.zenvafen.messenger.service.XMPPService;
import co.zenvafen.messenger.sound.NotificationSound;
import co.zenvafen.messenger.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

/**
 * The application: holds the context for classes that read it statically, and gives access to the
 * account, the device and the app's own metadata.
 */
public class App extends Application {
    /**
     * Accounts are looked up by this type, so it has to match the type the account was added
     * under; changing it hides an existing account.
     */
    private static final String ACCOUNT_TYPE = "co.zenvafen";

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final String GCM_SENDER_ID = "messenger";

    private static final String SP_CONTAINER = "App";
    /**
     * Kept in the "App" preferences file, which wipePreferences clears along with every other
     * file.
     */
    private static final String SP_KEY_GCM_REGISTRATION_ID = "gcmRegistrationId";

    private static final String MESSAGE_SOUND_FILENAME = "messenger_message.wav";

    /**
     * Every table of the app's database, emptied by wipe.
     */
    private static final String[] DATABASE_TABLES = {"messages", "thread_recipients", "threads",
            "contacts_phone_numbers", "phone_numbers", "contacts", "search_terms", "search_suggestions"};

    /**
     * Null until attachBaseContext runs, and every static accessor below dereferences it.
     */
    private static Context context;
    /**
     * Created when the class loads and shared by every caller of getProfile.
     */
    private static final Profile profile = new Profile();

    /**
     * Set here rather than in onCreate: content providers are created between the two, and
     * several classes read the context in their static initialisers.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must follow super.attachBaseContext, because until then this has no base context to
        // delegate to.
        context = this;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The app's one account, or null before sign-in.
     */
    public static Account getAccount() {
        // When several accounts of this type exist, the first one returned is used.
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * The auth token, which the account keeps as its password.
     */
    public static String getAccountPassword() {
        Account account = getAccount();
        return account == null ? null : AccountManager.get(context).getPassword(account);
    }

    public static String getAccountRegionCode() {
        return getAccountUserData("COUNTRY_CODE");
    }

    /**
     * Fully authenticated means signed in (a password is stored) and both names entered.
     */
    public static boolean isAccountFullyAuthenticated() {
        return !TextUtils.isEmpty(getAccountPassword())
                && !TextUtils.isEmpty(getAccountUserData("FIRST_NAME"))
                && !TextUtils.isEmpty(getAccountUserData("LAST_NAME"));
    }

    /**
     * Starts the sign-in flow, which adds the account once the number is verified.
     */
    public static void addAccount(Activity activity) {
        activity.startActivity(new Intent(activity, AuthenticationActivity.class));
    }

    private static String getAccountUserData(String key) {
        Account account = getAccount();
        return account == null ? null : AccountManager.get(context).getUserData(account, key);
    }

    public static Profile getProfile() {
        return profile;
    }

    /**
     * The first and last name joined by a space, either part left out when missing; null without
     * an account.
     */
    public static String getName() {
        Pair<String, String> name = profile.getName();
        // Null means there is no account. An account with neither name gives an empty string, not
        // null.
        if (name == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(name.first)) {
            builder.append(name.first);
        }
        if (!TextUtils.isEmpty(name.second)) {
            // The space goes only between two parts, e.g. ("A", "B") gives "A B" and ("A", "")
            // gives "A".
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(name.second);
        }
        return builder.toString();
    }

    private static PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The running app's own package is expected to be found, so the checked exception is
            // turned into an unchecked one.
            throw new ChargeRuntimeException("The app's own package was not found", e);
        }
    }

    public static String getVersionName() {
        return getPackageInfo().versionName;
    }

    public static int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    private static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The region of the mobile network the phone is on, upper case as libphonenumber expects; null
     * when unknown.
     */
    public static String getNetworkRegionCode() {
        String countryIso = getTelephonyManager().getNetworkCountryIso();
        // Locale.US keeps the result independent of the phone's language, e.g. "in" gives "IN"
        // rather than a dotted capital I.
        return TextUtils.isEmpty(countryIso) ? null : countryIso.toUpperCase(Locale.US);
    }

    /**
     * The SIM's number, or null when it is unknown or the phone state may not be read.
     */
    public static String getSystemPhoneNumber() {
        try {
            // This needs the phone-state permission. Without it the SecurityException is logged
            // and null comes back, so callers must handle null.
            return getTelephonyManager().getLine1Number();
        } catch (SecurityException e) {
            Log.d(App.class.getSimpleName(), "The phone number may not be read", e);
            return null;
        }
    }

    public static String getSubscriberID() {
        try {
            // Same permission rule as getSystemPhoneNumber: null when the value may not be read.
            return getTelephonyManager().getSubscriberId();
        } catch (SecurityException e) {
            Log.d(App.class.getSimpleName(), "The subscriber id may not be read", e);
            return null;
        }
    }

    public static String getDeviceID() {
        try {
            // Same permission rule as getSystemPhoneNumber: null when the value may not be read.
            return getTelephonyManager().getDeviceId();
        } catch (SecurityException e) {
            Log.d(App.class.getSimpleName(), "The device id may not be read", e);
            return null;
        }
    }

    public static String getAndroidID() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Example: "Google Pixel 7 (Android 14)".
     */
    public static String getDeviceDescription() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * The first Google account on the phone, or null when there is none.
     */
    public static Account getGoogleAccount() {
        Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * The bundled message tone, copied out and registered with the media store (an existing
     * registration is updated, so each call may build it anew).
     */
    public static NotificationSound getChargeMessageSound(Context context) {
        return new NotificationSound(context, R.raw.message_sound, R.string.message_sound_title,
                MESSAGE_SOUND_FILENAME);
    }

    private static SharedPreferences getPreferences() {
        return context.getSharedPreferences(SP_CONTAINER, Context.MODE_PRIVATE);
    }

    /**
     * The push registration id, or "" before registration.
     */
    public static String getGcmRegistrationId() {
        // Empty rather than null, so callers test it with isEmpty.
        return getPreferences().getString(SP_KEY_GCM_REGISTRATION_ID, "");
    }

    /**
     * Registers with the push service off the main thread and keeps the id; a failure leaves it
     * empty, so the next start tries again.
     */
    public static void registerWithGcm() {
        // Runs on a new thread because register blocks on the network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String registrationId = GoogleCloudMessaging.getInstance(context).register(GCM_SENDER_ID);
                    // commit writes synchronously, which is acceptable here because this already
                    // runs off the main thread.
                    getPreferences().edit().putString(SP_KEY_GCM_REGISTRATION_ID, registrationId).commit();
                    Log.d(App.class.getSimpleName(), "Registered with GCM");
                } catch (IOException e) {
                    Log.e(App.class.getSimpleName(), "GCM registration failed", e);
                }
            }
        }).start();
    }

    /**
     * Removes everything the signed-in user left on the phone (account, database, preferences,
     * files, notifications) and goes back to sign-in.
     */
    public static void wipe() {
        // Stopped first, before the account and the data it works with are removed.
        context.stopService(new Intent(context, XMPPService.class));

        Account account = getAccount();
        if (account != null) {
            AccountManager.get(context).removeAccountExplicitly(account);
        }

        wipeDatabase();
        wipePreferences();

        // Only the contents go; the files and cache directories themselves stay.
        deleteContents(context.getFilesDir());
        deleteContents(context.getCacheDir());
        MediaCache.getInstance().clear();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        NotifierService.initializeNotificationBuilder(context);

        Intent intent = new Intent(context, AuthenticationActivity.class);
        // NEW_TASK is needed to start an activity from the application context. CLEAR_TASK drops
        // the back stack so the wiped screens cannot be returned to.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * The rows are deleted rather than the file, because the content provider keeps its
     * connection to the file open.
     */
    private static void wipeDatabase() {
        DB db = new DB(context);
        SQLiteDatabase database = db.getWritableDatabase();
        // One transaction, so either every table is emptied or none is.
        database.beginTransaction();
        try {
            for (String table : DATABASE_TABLES) {
                database.delete(table, null, null);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            db.close();
        }
    }

    /**
     * Clears every preferences file through its SharedPreferences, so the instances classes hold
     * statically are emptied too.
     */
    private static void wipePreferences() {
        // listFiles returns null when the directory does not exist, e.g. before any preference has
        // been written.
        File[] files = new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(".xml")) {
                    // The preferences name is the file name without ".xml", e.g. "App.xml" gives
                    // "App".
                    context.getSharedPreferences(name.substring(0, name.length() - ".xml".length()),
                            Context.MODE_PRIVATE).edit().clear().commit();
                }
            }
        }
    }

    private static void deleteContents(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subdirectories are emptied first, because File.delete removes only an empty
                    // directory.
                    deleteContents(file);
                }
                // A failed delete is logged and the loop goes on with the remaining files.
                if (!file.delete()) {
                    Log.e(App.class.getSimpleName(), "Unable to delete " + file);
                }
            }
        }
    }

    // The analytics service is not part of this app: events are written to the log.

    public static void sendAnalyticsScreenView(String screenName) {
        Log.d("Analytics", "Screen view: " + screenName);
    }

    public static void sendAnalyticsEvent(String action) {
        sendAnalyticsEvent("Event", action, null, null);
    }

    public static void sendAnalyticsShownEvent(String action) {
        sendAnalyticsEvent("Shown", action, null, null);
    }

    public static void sendAnalyticsButtonPress(String action) {
        sendAnalyticsButtonPress(action, null);
    }

    public static void sendAnalyticsButtonPress(String action, Long value) {
        sendAnalyticsEvent("Button Press", action, null, value);
    }

    public static void sendAnalyticsCellPress(String action) {
        sendAnalyticsCellPress(action, null);
    }

    public static void sendAnalyticsCellPress(String action, Long value) {
        sendAnalyticsEvent("Cell Press", action, null, value);
    }

    public static void sendAnalyticsTap(String action) {
        sendAnalyticsTap(action, null);
    }

    public static void sendAnalyticsTap(String action, Long value) {
        sendAnalyticsEvent("Tap", action, null, value);
    }

    public static void sendAnalyticsUIEvent(String action, String label) {
        sendAnalyticsEvent("UI", action, label, null);
    }

    public static void sendAnalyticsXMPPEvent(String action, String label) {
        sendAnalyticsEvent("XMPP", action, label, null);
    }

    public static void sendAnalyticsUITiming(String name, String label, long startTime) {
        sendAnalyticsTiming("UI", name, label, startTime);
    }

    public static void sendAnalyticsXMPPTiming(String name, String label, long startTime) {
        sendAnalyticsTiming("XMPP", name, label, startTime);
    }

    public static void sendAnalyticsHTTPTiming(String url, String method, long startTime, boolean failed) {
        // The method and URL form the name, e.g. "GET /x", and the label records only whether the
        // request failed.
        sendAnalyticsTiming("HTTP", method + " " + url, failed ? "failed" : "succeeded", startTime);
    }

    /**
     * Label and value are left out when null, e.g. ("Tap", "send", null, 3) logs "Tap: send = 3".
     */
    private static void sendAnalyticsEvent(String category, String action, String label, Long value) {
        Log.d("Analytics", category + ": " + action
                + (label == null ? "" : " [" + label + "]")
                + (value == null ? "" : " = " + value));
    }

    /**
     * startTime is in epoch milliseconds, as Date.getTime gives them, e.g. a start 250 ms ago logs
     * "... 250 ms".
     */
    private static void sendAnalyticsTiming(String category, String name, String label, long startTime) {
        Log.d("Analytics", category + " timing: " + name
                + (label == null ? "" : " [" + label + "]")
                + " " + (new Date().getTime() - startTime) + " ms");
    }
}
