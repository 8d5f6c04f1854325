/*
 * Shows the settings screen from R.xml.settings, backed by the default shared preferences. On
 * creation it copies the notification sound and read receipt values from ChargePreferences into
 * that store when they are absent, then shows the chosen ringtone's title as the summary. While
 * the screen is resumed, a change listener refreshes that summary when the sound changes. When
 * read receipts are toggled, the listener passes the new value to Tread.updateAllReadReceipt and
 * posts it to the server.
 */
package co.zenvafen.messenger.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Tread;
import co.zenvafen.messenger.http.BaseHttpAsyncTask;
import co.zenvafen.messenger.http.ChargeAuthenticatedHttpRequest;
import co.zenvafen.messenger.http.ChargeHttpRequest;
import co.zenvafen.messenger.http.HttpAsyncTask;
import co.zenvafen.messenger.http.HttpRequest;
import co.zenvafen.messenger.http.HttpResponse;
import co.zenvafen.messenger.util.Log;
import co.zenvafen.messenger.view.ErrorToast;

import java.util.HashMap;
import java.util.Map;

public class SettingsFragment extends PreferenceFragment {
    public static final String NAME = "SettingsFragment";
    public static final String TAG = "SETTINGS";

    /**
     * Must equal the key of the ringtone preference in R.xml.settings, because findPreference
     * looks it up by this name.
     */
    public static final String NOTIFICATION_SOUND_URI = "notification-sound-uri";
    private static final String READ_RECEIPT_ENABLED = "read_receipt_enabled";

    private RingtonePreference ringtonePreference;
    /**
     * Registered only between onResume and onPause, so changes made while the screen is paused are
     * not acted on.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals(NOTIFICATION_SOUND_URI)){
                ringtonePreference.setSummary(getRingtoneTitle(sharedPreferences, key));
            } else if (key.equals(READ_RECEIPT_ENABLED)) {
                // The default true matches the default in ChargePreferences.isReadReceiptEnabled.
                Boolean enableReadReceipts = sharedPreferences.getBoolean(key, true);
                // Analytics gets 1 for enabled and 0 for disabled.
                App.sendAnalyticsButtonPress("Profile Read Receipt", (enableReadReceipts) ? 1L : 0L);

                Context context = SettingsFragment.this.getActivity();
                // The local update comes first and is not undone if the request below fails; a
                // failure only shows an error toast.
                Tread.updateAllReadReceipt(context.getContentResolver(), enableReadReceipts);

                Uri userUri = ChargeHttpRequest.API_URI_BASE.buildUpon()
                    .appendPath("user")
                    .build();

                Map<String, String> attributes = new HashMap();
                // The flag is sent as the text true or false.
                attributes.put("read_receipts_enabled", String.valueOf(enableReadReceipts));
                HttpRequest postRequest = new ChargeAuthenticatedHttpRequest("POST", userUri.toString(), attributes);

                new HttpAsyncTask(postRequest) {
                    @Override
                    public void onSuccess(HttpResponse<String> response) {
                        Log.d(SettingsFragment.class.getSimpleName(), "Successfully updated user's read receipt to " + enableReadReceipts);
                    }

                    @Override
                    public void onClientError(HttpResponse response) {
                        handleError();
                    }

                    @Override
                    public void onServerError(HttpResponse response) {
                        handleError();
                    }

                    @Override
                    public void onNetworkError() {
                        handleError();
                    }

                    // All three failure callbacks share this handler, so the user sees the same
                    // message for client, server and network errors.
                    private void handleError() {
                        ErrorToast.show(R.string.read_receipts_error);
                        Log.d(this, "Client error attempting to update read receipt for " + userUri.toString());
                    }
                }.executeOnExecutor(BaseHttpAsyncTask.executor);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

       // Seed the default preferences with the values stored in ChargePreferences
       if(!settings.contains(NOTIFICATION_SOUND_URI)){
           Uri notificationUri = ChargePreferences.getNotificationSound(getActivity());

           // A null sound writes nothing, so the key stays absent and seeding is tried again on
           // the next creation.
           if(notificationUri != null){
               settings.edit().putString(NOTIFICATION_SOUND_URI, notificationUri.toString()).apply();
           }
       }

       if(!settings.contains(READ_RECEIPT_ENABLED)) {
           settings.edit().putBoolean(READ_RECEIPT_ENABLED, ChargePreferences.isReadReceiptEnabled(getActivity())).apply();
       }

        // Preferences are inflated after seeding so they show the copied values.
        addPreferencesFromResource(R.xml.settings);

        ringtonePreference = (RingtonePreference) findPreference(NOTIFICATION_SOUND_URI);
        // The listener is not registered yet, so the initial summary is set here directly.
        ringtonePreference.setSummary(getRingtoneTitle(settings, NOTIFICATION_SOUND_URI));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so the listener does not fire while the fragment
        // is not in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Returns an empty title when the key is unset or empty, or when RingtoneManager cannot
     * resolve the stored Uri.
     */
    private String getRingtoneTitle(SharedPreferences sharedPreferences, String key){
        final String ringtonePreferenceString = sharedPreferences.getString(key, "");

        String ringtoneTitle = "";

        if(!TextUtils.isEmpty(ringtonePreferenceString)){
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(ringtonePreferenceString));
            // A sound that no longer resolves, such as a deleted tone, shows no title either.
            if (ringtone != null) {
                ringtoneTitle = ringtone.getTitle(getActivity());
            }
        }

        return ringtoneTitle;
    }
}
