package co.zenvafen.messenger;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Facts about the installed app kept between runs, in their own private preferences file.
 */
public class AppMetadata {
    /**
     * A file separate from "App", though wipe clears it like every other preferences file.
     */
    private static final String SP_CONTAINER = "AppMetadata";
    private static final String SP_KEY_LAST_VERSION_CODE = "lastVersionCode";

    private static SharedPreferences sharedPreferences(Context context) {
        return context.getSharedPreferences(SP_CONTAINER, Context.MODE_PRIVATE);
    }

    /**
     * The version code of the last run, or 0 when the app has not run before.
     */
    public static int getLastVersionCode(Context context) {
        return sharedPreferences(context).getInt(SP_KEY_LAST_VERSION_CODE, 0);
    }

    public static void setLastVersionCode(Context context, int versionCode) {
        // commit writes synchronously, so the value is on disk before this returns.
        sharedPreferences(context).edit().putInt(SP_KEY_LAST_VERSION_CODE, versionCode).commit();
    }
}
