/*
 * Reads and writes app settings in one private SharedPreferences store: the notification sound,
 * the last thread sync time and whether read receipts are on. Each method opens the store through
 * sharedPreferences, so callers need only a Context.
 */
package co.zenvafen.messenger.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import co.zenvafen.messenger.App;

public class ChargePreferences {
    private static SharedPreferences sharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    private static final String SHARED_PREFERENCES_KEY = "co.zenvafen.messenger";

    private static final String NOTIFICATION_SOUND_URI = "notification-sound-uri";
    private static final String NOTIFICATION_VALUE_SOUND_OFF = "";
    private static final String READ_RECEIPT_ENABLED = "read_receipt_enabled";

    public static Uri getNotificationSound(Context context) {
        SharedPreferences settings = sharedPreferences(context);
        // With no stored value, the app's charge message sound is used, so an unset preference
        // still yields a sound.
        String uriString = settings.getString(NOTIFICATION_SOUND_URI, App.getChargeMessageSound(context).getUri().toString());

        // A stored value equal to NOTIFICATION_VALUE_SOUND_OFF comes back as null; any other value
        // is parsed as a Uri.
        return NOTIFICATION_VALUE_SOUND_OFF.equals(uriString) ? null : Uri.parse(uriString);
    }

    private static final String THREAD_SYNC_LAST_UPDATE = "sync-last-update";

    public static void setThreadSyncLastUpdated(Context context, long timeInMillis) {
        SharedPreferences settings = sharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(THREAD_SYNC_LAST_UPDATE, timeInMillis);
        editor.apply();
    }

    public static Long getThreadSyncLastUpdated(Context context) {
        SharedPreferences settings = sharedPreferences(context);
        long syncLastUpdated = settings.getLong(THREAD_SYNC_LAST_UPDATE, -1);

        // -1 marks a time that was never set, so an absent key returns null while a stored 0 still
        // returns 0.
        return syncLastUpdated == -1 ? null : syncLastUpdated;
    }

    public static boolean isReadReceiptEnabled(Context context) {
        SharedPreferences settings = sharedPreferences(context);
        return settings.getBoolean(READ_RECEIPT_ENABLED, true);
    }
}
