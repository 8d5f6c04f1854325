/*
 * Decides where sign-in resumes and hosts its screens. A fully authenticated account goes straight
 * to MainActivity. Otherwise the auth layout is inflated and shows the welcome screen when no
 * account exists yet, or the name screen when one does. startMainActivity passes an address-book
 * upload flag to MainActivity and finishes this activity, so back does not return to sign-in.
 * Country picks from CountryPickerFragment are forwarded to the phone number fragment, which is
 * found by its tag.
 */
package co.zenvafen.messenger.auth;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.util.Country;

public class AuthenticationActivity
    extends AccountAuthenticatorActivity
    implements CountryPickerFragment.OnCountryPickerFragmentInteractionListener {
    public static final String KEY_PHONE_NUMBER = "PHONE_NUMBER";
    public static final String KEY_REGION_CODE = "REGION_CODE";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (App.isAccountFullyAuthenticated()) {
            startMainActivity();
        } else {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.auth, null);
            setContentView(view);

            // An account that exists but is not fully authenticated skips the welcome step and
            // resumes at the name step.
            if (App.getAccount() == null) {
                WelcomeFragment.load(getFragmentManager());
            } else {
                AuthenticationNameFragment.load(getFragmentManager());
            }
        }
    }

    /**
     * Defaults to not uploading the address book.
     */
    public void startMainActivity() {
        startMainActivity(false);
    }

    public void startMainActivity(boolean shouldUploadAddressbook) {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("co.zenvafen.messenger.intent.extra.UPLOAD_ADDRESS_BOOK", shouldUploadAddressbook);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCountryChosen(final Country country) {
        // Assumes the phone number screen is present under its tag; a null lookup would throw on
        // the next line.
        final AuthenticationPhoneNumberFragment fragment = (AuthenticationPhoneNumberFragment) getFragmentManager()
            .findFragmentByTag(AuthenticationPhoneNumberFragment.TAG);
        fragment.setCountry(country);
    }
}
