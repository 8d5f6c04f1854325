/*
 * Hands the system the authenticator for the app's account type through a bound service. onCreate
 * builds one Authenticator, and each bind returns its binder. Of the authenticator's operations,
 * only addAccount does real work: it answers with an intent for the sign-in screen that carries
 * the caller's response. hasFeatures always answers false, confirmCredentials returns null, and
 * the remaining four throw UnsupportedOperationException.
 */
package co.zenvafen.messenger.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Gives the system the authenticator for the app's account type. Adding an account opens the
 * sign-in flow; nothing else is offered.
 */
public class AuthenticatorService extends Service {

    /**
     * This is set in onCreate, which the system runs before any onBind, so onBind reads a built
     * authenticator.
     */
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {
        /**
         * Kept to build the sign-in intent; the superclass constructor is given it too.
         */
        private final Context context;

        public Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * Answers with the sign-in screen, which reports the new account through the response.
         */
        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                String authTokenType, String[] requiredFeatures, Bundle options) {
            Intent intent = new Intent(context, AuthenticationActivity.class);
            // The response goes along with the intent so the sign-in screen can send its result
            // back to AccountManager.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

            Bundle bundle = new Bundle();
            // Under KEY_INTENT, the bundle asks AccountManager to launch this intent instead of
            // treating it as a finished result.
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                String[] features) {
            Bundle bundle = new Bundle();
            // Every query answers false, whatever features are named, so the account never matches
            // a lookup that requires features.
            bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return bundle;
        }
    }
}
