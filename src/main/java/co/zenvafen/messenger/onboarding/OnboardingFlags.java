/*
 * Keeps onboarding flags as booleans in a private SharedPreferences file; the one flag shown
 * records whether the GIF thread onboarding has been dismissed.
 */
package co.zenvafen.messenger.onboarding;

import android.content.Context;
import android.content.SharedPreferences;

public class OnboardingFlags {
    private static final String SHARED_PREFERENCES_KEY = "co.zenvafen.messenger.onboarding";
    private static final String GIF_THREAD_ONBOARDING_DISMISSED = "gif_thread_onboarding_dismissed";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Sets a flag indicating whether or not we've dismissed the GIF thread onboarding.
     */
    public static void setGifThreadOnboardingDismissed(Context context, boolean value) {
        setBoolean(context, GIF_THREAD_ONBOARDING_DISMISSED, value);
    }

    public static boolean isGifThreadOnboardingDismissed(Context context) {
        // Reads false until the setter has stored a value.
        return getSharedPreferences(context).getBoolean(GIF_THREAD_ONBOARDING_DISMISSED, false);
    }

    private static void setBoolean(Context context, String key, boolean value) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after sees the new value.
        editor.apply();
    }
}
