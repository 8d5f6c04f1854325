/*
 * Lets the user choose a country and enter a phone number, then posts both to the auth start
 * endpoint. On success it hands the dialable number and region code to
 * AuthenticationVerificationFragment. The country comes from an explicit pick through setCountry.
 * Failing that, it is the region saved in shared preferences, then the default locale's region,
 * then "US". The number field is prefilled from the saved entry, or else from the SIM number
 * reported by App. onPause saves the typed number and region so a later visit restores them, and
 * each country change swaps the formatting watcher on the number field.
 */
package co.zenvafen.messenger.auth;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.http.ChargeHttpRequest;
import co.zenvafen.messenger.http.HttpAsyncTask;
import co.zenvafen.messenger.http.HttpResponse;
import co.zenvafen.messenger.util.Country;
import co.zenvafen.messenger.util.Format;
import co.zenvafen.messenger.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationPhoneNumberFragment
    extends Fragment {
    public static final String NAME = "AuthenticationPhoneNumberFragment";

    public static final String TAG = "AuthenticationPhoneNumberFragment";
    /**
     * Values of the "e" field in a client-error body that mean the number or its parameters were
     * rejected.
     */
    private static final int CHARGE_ERROR_MISSING_PARAM = 1;
    private static final int CHARGE_ERROR_NUMBER_NOT_VALID = 2;
    private static final String PREVIOUS_COUNTRY_VALUE_KEY = "PREVIOUS_COUNTRY_VALUE_KEY";
    private static final String PREVIOUS_PHONE_NUMBER_VALUE_KEY = "PREVIOUS_PHONE_NUMBER_VALUE_KEY";
    /**
     * Preferences file that keeps the last typed number and region between visits.
     */
    private static final String SHARED_PREFERENCES_KEY = "co.zenvafen.messenger.authentication.AuthenticationActivity";
    /**
     * Null until getCountry or setCountry fills it; onCreateView resolves it through getCountry
     * before any submit can run, and requestAuthenticationCode then reads it directly.
     */
    private Country country;
    private TextView countryCode;
    private EditText phoneNumberInput;
    private TextView submit;
    /**
     * Kept so the current formatter can be removed before a new one is attached.
     */
    private TextWatcher textWatcher;

    /**
     * Replaces the auth container's content without adding the transaction to the back stack.
     */
    public static void load(final FragmentManager fm) {
        final FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(R.animator.short_fade_in,
                                        R.animator.short_fade_out,
                                        R.animator.short_fade_in,
                                        R.animator.short_fade_out);
        transaction.replace(R.id.auth_container, new AuthenticationPhoneNumberFragment(), TAG);
        transaction.commit();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.auth_phone_number, container, false);
        submit = (TextView) rootView.findViewById(R.id.authentication_submit);

        phoneNumberInput = (EditText) rootView.findViewById(R.id.authentication_phone_number_input);
        phoneNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit.performClick();
                    handled = true;
                }

                return handled;
            }
        });

        countryCode = (TextView) rootView.findViewById(R.id.phone_number_country_code);
        countryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The picked country returns through AuthenticationActivity.onCountryChosen to
                // setCountry.
                CountryPickerFragment.load(getFragmentManager());
            }
        });

        // Must run after phoneNumberInput and countryCode are found, since it resolves the country
        // and writes to both views.
        setPhoneNumberAndRegionCode();

        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                requestAuthenticationCode();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        App.sendAnalyticsScreenView("Auth Phone Number");
    }

    @Override
    public void onResume() {
        super.onResume();
        phoneNumberInput.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(phoneNumberInput, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause; apply writes asynchronously. getCountry here still yields a region
        // if none was set.
        final SharedPreferences settings = getActivity().getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREVIOUS_PHONE_NUMBER_VALUE_KEY, phoneNumberInput.getText().toString());
        editor.putString(PREVIOUS_COUNTRY_VALUE_KEY, getCountry().regionCode);
        editor.apply();
    }

    private Country defaultCountry() {
        // Region of the default locale, e.g. "GB" for en_GB; a locale without a region, such as
        // plain "en", falls back to "US".
        String code = Locale.getDefault().getCountry();
        if (TextUtils.isEmpty(code)) {
            code = "US";
        }

        return Country.findByRegionCode(code);
    }

    public void setCountry(final Country country) {
        this.country = country;
        phoneNumberInput.removeTextChangedListener(textWatcher);

        // The region-specific formatter is only available from Lollipop on; on older devices the
        // no-argument formatter uses the default locale's region instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textWatcher = new PhoneNumberFormattingTextWatcher(country.regionCode);
        } else {
            textWatcher = new PhoneNumberFormattingTextWatcher();
        }

        phoneNumberInput.addTextChangedListener(textWatcher);
    }


    private Country getCountry() {
        // Resolves the country once: the saved region first, then the locale default. setCountry
        // caches the result and attaches the formatter.
        if (country == null) {
            final SharedPreferences settings = getActivity().getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
            final String previousCountryCode = settings.getString(PREVIOUS_COUNTRY_VALUE_KEY, null);
            Country newCountry;
            if (TextUtils.isEmpty(previousCountryCode)) {
                newCountry = defaultCountry();
            } else {
                newCountry = Country.findByRegionCode(previousCountryCode);
            }

            setCountry(newCountry);
        }

        return country;
    }

    private void setPhoneNumberAndRegionCode() {
        final SharedPreferences settings = getActivity().getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

        final Country country = getCountry();

        // e.g. prefix 44 shows "+44".
        countryCode.setText("+" + country.countryPrefix);

        final String previousPhoneNumber = settings.getString(PREVIOUS_PHONE_NUMBER_VALUE_KEY, null);
        final String systemPhoneNumber = App.getSystemPhoneNumber();
        // Strips a leading "+" and then the country prefix, e.g. prefix 44 turns "+447700" into
        // "7700". A saved number was typed as the national part, so it loses the prefix only
        // after a "+".
        final String countryPrefixRegex = "^\\+?(" + country.countryPrefix + ")?";

        // A saved entry takes precedence over the SIM number, so what the user typed last is
        // restored.
        if (!TextUtils.isEmpty(previousPhoneNumber)) {
            phoneNumberInput.setText(Format.numberAsRaw(previousPhoneNumber).replaceAll("^\\+(" + country.countryPrefix + ")?", ""));
        } else if (!TextUtils.isEmpty(systemPhoneNumber)) {
            phoneNumberInput.setText(Format.numberAsRaw(systemPhoneNumber).replaceAll(countryPrefixRegex, ""));
        }
    }

    public void requestAuthenticationCode() {
        final String rawPhoneNumber = phoneNumberInput.getText().toString();
        // Converts the typed text to dialing form for the chosen region.
        final String phoneNumber = Format.numberForDialing(rawPhoneNumber, country.regionCode);

        // Posts to AUTH_URI_BASE with "start" appended.
        final Uri authUri = ChargeHttpRequest.AUTH_URI_BASE.buildUpon().appendPath("start").build();

        final Map<String, String> params = new HashMap<String, String>();
        params.put("phoneNumber", phoneNumber);
        params.put("regionCode", getCountry().regionCode);

        final ProgressDialog sendingCodeProgressDialog = new ProgressDialog(getActivity());
        sendingCodeProgressDialog.setMessage(getActivity().getResources()
                                                          .getString(R.string.authentication_phone_number_submitting));
        sendingCodeProgressDialog.show();

        // Sent with the plain request type, not the authenticated one the name step uses.
        final HttpAsyncTask httpRequest = new HttpAsyncTask(new ChargeHttpRequest("POST",
                                                                                  authUri.toString(),
                                                                                  null,
                                                                                  params)) {

            @Override
            public void onSuccess(final HttpResponse<String> response) {
                // Passes the dialing-form number, not the raw typed text, along with the region.
                AuthenticationVerificationFragment.load(getFragmentManager(),
                                                        phoneNumber,
                                                        country.regionCode);
            }

            @Override
            public void onClientError(final HttpResponse<String> response) {
                // Stays 0 when the body is not JSON or has no integer "e", which leads to the
                // generic server-error text.
                int errorCode = 0;

                try {
                    errorCode = new JSONObject(response.getBody()).getInt("e");
                } catch (final JSONException e) {
                    Log.e(this, "Error converting JSON on auth start response", e);
                }

                // e.g. {"e":2} shows the invalid-number text, while {"e":5} or an unparsable body
                // shows the generic text.
                switch (errorCode) {
                    case CHARGE_ERROR_MISSING_PARAM:
                    case CHARGE_ERROR_NUMBER_NOT_VALID:
                        showRetryDialog(getActivity(), R.string.phone_number_form_client_error_invalid_number_text);
                        break;
                    default:
                        showRetryDialog(getActivity(), R.string.server_error_text);
                }
            }

            @Override
            public void onServerError(final HttpResponse<String> response) {
                Log.d(AuthenticationPhoneNumberFragment.this,
                      String.format("Server Error %d \"%s\" ",
                                    response.getCode(),
                                    response.getBody()));
                showRetryDialog(getActivity(), R.string.server_error_text);
            }

            @Override
            public void onNetworkError() {
                Log.d(AuthenticationPhoneNumberFragment.this, "Network error");
                showRetryDialog(getActivity(), R.string.server_error_text);
            }

            @Override
            protected void onPostExecute(final HttpResponse<String> stringHttpResponse) {
                // A screen that was left or rotated meanwhile has no activity to show the outcome.
                if (getActivity() != null) {
                    super.onPostExecute(stringHttpResponse);
                }
                // Dismissed even when the outcome is skipped, so the spinner is closed whatever
                // happens.
                sendingCodeProgressDialog.dismiss();
            }
        };

        httpRequest.execute();
    }

    /**
     * Retry only closes the dialog; the user resubmits with the submit button.
     */
    public void showRetryDialog(final Context context, final int text) {
        new AlertDialog.Builder(context).setPositiveButton(R.string.retry, null)
                                        .setMessage(text)
                                        .show();
    }
}
