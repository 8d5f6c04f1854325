/*
 * Runs the screen where the user enters a four-digit verification code for a phone number and
 * exchanges it for an auth token. `load` puts the number and region into the fragment's arguments,
 * `onCreate` copies them into fields, and `onCreateView` binds the four inputs, which must happen
 * before `clearInput`, `getVerificationCode` or `authenticate` are used. Typing into the fourth
 * box calls `authenticate`, which posts the code to the auth "finish" endpoint, saves the token in
 * an `AccountManager` account, and moves on to name entry or the main screen. Server error codes
 * become retry or restart dialogs, and a call option posts to the "start" endpoint after a
 * 60-second countdown.
 */
package co.zenvafen.messenger.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.http.ChargeHttpRequest;
import co.zenvafen.messenger.http.HttpAsyncTask;
import co.zenvafen.messenger.http.HttpResponse;
import co.zenvafen.messenger.util.Format;
import co.zenvafen.messenger.util.Log;
import co.zenvafen.messenger.view.BackspaceEditText;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the verification step. The phone number and region code are the state shared by
 * `authenticate`, `startCall` and the dialogs that build account data and requests from them.
 */
public class AuthenticationVerificationFragment extends Fragment {

    /**
     * Both constants hold the same string. `TAG` is used as the fragment tag and as the back stack
     * entry name.
     */
    public static final String NAME = "AuthenticationVerificationFragment";
    public static final String TAG  = "AuthenticationVerificationFragment";

    /**
     * The first two codes are the "e" values from the "start" request that `startCall` sends. The
     * other six are "e" values from the "finish" request. The numbers 1 and 2 occur in both
     * groups, so a value only has meaning together with the request it came from.
     */
    private static final int CHARGE_ERROR_AUTH_START_MISSING_PARAM = 1;
    private static final int CHARGE_ERROR_AUTH_START_NUMBER_NOT_VALID = 2;
    private static final int CHARGE_ERROR_AUTH_PARAMETER_NOT_FOUND = 1;
    private static final int CHARGE_ERROR_AUTH_NUMBER_NOT_FOUND = 2;
    private static final int CHARGE_ERROR_AUTH_ALREADY_VERIFIED = 3;
    private static final int CHARGE_ERROR_AUTH_CODE_EXPIRED = 4;
    private static final int CHARGE_ERROR_AUTH_LOCKED = 5;
    private static final int CHARGE_ERROR_AUTH_CODE_MISMATCH = 6;

    /**
     * Each box holds one digit. Focus moves forward through text watchers and backward through
     * backspace listeners.
     */
    private BackspaceEditText codeInput1;
    private BackspaceEditText codeInput2;
    private BackspaceEditText codeInput3;
    private BackspaceEditText codeInput4;
    private View retryLabel;

    /**
     * These are read from the arguments in `onCreate`. They serve as the account name, the request
     * parameters and the displayed prompt, and they stay null when no arguments were set.
     */
    private String phoneNumber;
    private String regionCode;

    /**
     * Replaces whatever is in `auth_container` with a new instance and adds the change to the back
     * stack under `TAG`. That is why every `popBackStack` call in this class returns to the screen
     * shown before this one.
     */
    public static void load(FragmentManager fragmentManager, String phoneNumber, String regionCode) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(
                R.animator.short_fade_in,
                R.animator.short_fade_out,
                R.animator.short_fade_in,
                R.animator.short_fade_out);

        AuthenticationVerificationFragment authenticationVerificationFragment = new AuthenticationVerificationFragment();
        fragmentTransaction.replace(R.id.auth_container, authenticationVerificationFragment, TAG);

        Bundle arguments = new Bundle();
        arguments.putString("PHONE_NUMBER", phoneNumber);
        arguments.putString("REGION_CODE", regionCode);

        // The arguments must be attached before the commit, because `onCreate` reads them once
        // when the fragment is created.
        authenticationVerificationFragment.setArguments(arguments);

        fragmentTransaction.addToBackStack(TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments != null) {
            phoneNumber = arguments.getString("PHONE_NUMBER");
            regionCode = arguments.getString("REGION_CODE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.auth_code, null);

        TextView verificationPromptTextView = (TextView)rootView.findViewById(R.id.authentication_prompt);

        codeInput1 = (BackspaceEditText)rootView.findViewById(R.id.authentication_verification_code_1);
        codeInput2 = (BackspaceEditText)rootView.findViewById(R.id.authentication_verification_code_2);
        codeInput3 = (BackspaceEditText)rootView.findViewById(R.id.authentication_verification_code_3);
        codeInput4 = (BackspaceEditText)rootView.findViewById(R.id.authentication_verification_code_4);

        // Each watcher moves focus to the next box once its own box holds one character. The
        // fourth watcher overrides `onTextChanged` to submit instead, so its null `next` is never
        // used.
        codeInput1.addTextChangedListener(new CodeTextWatcher(codeInput2));
        codeInput2.addTextChangedListener(new CodeTextWatcher(codeInput3));
        codeInput3.addTextChangedListener(new CodeTextWatcher(codeInput4));
        codeInput4.addTextChangedListener(new CodeTextWatcher(null) {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A length of exactly 1 means a digit was just entered. Clearing a box with
                // `setText("")` gives a length of 0, so `clearInput` never submits an empty code.
                if (s.length() == 1) {
                    authenticate();
                }
            }
        });

        // The first box gets no listener, so a backspace there has no effect on the other boxes.
        codeInput2.setOnBackspaceListener(new CodeBackspaceListener(codeInput1));
        codeInput3.setOnBackspaceListener(new CodeBackspaceListener(codeInput2));
        codeInput4.setOnBackspaceListener(new CodeBackspaceListener(codeInput3));

        // The back button and the retry label share this listener. Popping the back stack undoes
        // the transaction made in `load`.
        View.OnClickListener goBackClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        };

        ImageButton backButton = (ImageButton)rootView.findViewById(R.id.auth_code_cancel);
        backButton.setOnClickListener(goBackClickListener);

        retryLabel = rootView.findViewById(R.id.authentication_retry_label);
        retryLabel.setOnClickListener(goBackClickListener);

        String formattedPhoneNumber = Format.numberForDisplay(phoneNumber, regionCode);
        verificationPromptTextView.setText(formattedPhoneNumber);

        // Starts with empty boxes and focus on the first box, so the keyboard request below
        // targets the box the user types into first.
        clearInput();

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(codeInput1, InputMethodManager.SHOW_IMPLICIT);

        // A tap shows a countdown dialog. When the countdown ends, a confirmation dialog appears
        // whose positive button calls `startCall`.
        final View callLabel = rootView.findViewById(R.id.authentication_call_label);
        callLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog callingDialog = new ProgressDialog(getActivity());
                callingDialog.setIndeterminate(false);
                callingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                callingDialog.setMessage("We can call you in...");
                // The maximum of 60 matches the ticker's starting value, so the bar shows the
                // seconds left, counting down from full.
                callingDialog.setMax(60);
                callingDialog.setProgressNumberFormat("%1d  seconds");
                callingDialog.setProgressPercentFormat(null);
                callingDialog.show();

                String formattedPhoneNumber = Format.numberForDisplay(phoneNumber, regionCode);

                // Built now but shown only when the ticker reaches zero. Cancel just closes it
                // without a request.
                final AlertDialog callDialog = new AlertDialog.Builder(getActivity())
                        .setTitle("Ready to receive a call?")
                        .setMessage("Make sure " + formattedPhoneNumber + " looks correct first.")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.dialog_button_text_call, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startCall();
                            }
                        })
                        .create();

                // The `Timer` runs the ticker on its own background thread, once immediately and
                // then every 1000 ms.
                final Timer timer = new Timer();

                final TimerTask ticker = new TimerTask() {
                    int tick = 60;
                    @Override
                    public void run() {
                        // A screen destroyed with the dialog up, e.g. turned, never dismisses it.
                        if(getActivity() == null) {
                            // Cancelling stops later runs, and the return keeps this run from
                            // touching the dialogs.
                            timer.cancel();
                            return;
                        }
                        // Trace: the run at 0 ms shows 60 and leaves 59. The run at 59 000 ms
                        // shows 1 and leaves 0. The run at 60 000 ms switches to the call dialog,
                        // so the switch comes about 60 seconds after the tap.
                        if(tick > 0) {
                            callingDialog.setProgress(tick);
                            tick--;
                        } else {
                            // Showing and dismissing dialogs must happen on the UI thread, not the
                            // timer thread. The dismissal fires the dismiss listener below, which
                            // cancels the timer.
                            callLabel.post(new Runnable() {
                                @Override
                                public void run() {
                                    callingDialog.dismiss();
                                    callDialog.show();
                                }
                            });
                        }
                    }
                };

                timer.scheduleAtFixedRate(ticker, 0, 1000);

                // Any dismissal cancels the timer, whether the countdown ended or the user closed
                // the dialog early. After that the ticker neither updates progress nor opens the
                // call dialog.
                callingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        timer.cancel();
                    }
                });
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        App.sendAnalyticsScreenView("Auth Code");
    }

    /**
     * Joins the trimmed text of the four boxes in order, for example "1","2","3","4" gives "1234".
     * An empty box adds nothing, so the result can be shorter than four characters.
     */
    public String getVerificationCode() {
        return  codeInput1.getText().toString().trim() +
                codeInput2.getText().toString().trim() +
                codeInput3.getText().toString().trim() +
                codeInput4.getText().toString().trim();
    }

    /**
     * This will clear any information inside of the code inputs
     */
    public void clearInput() {
        // Each `setText("")` fires the box's watcher with length 0, which neither moves focus nor
        // submits.
        codeInput1.setText("");
        codeInput2.setText("");
        codeInput3.setText("");
        codeInput4.setText("");
        codeInput1.requestFocus();
    }

    /**
     * Called from the fourth box's watcher. It builds the request from the entered code, the phone
     * number and device details, posts it to `AUTH_URI_BASE`/finish, and shows a progress dialog
     * that `onPostExecute` closes.
     */
    public void authenticate() {
        final String verificationCode = getVerificationCode();
        String userEmail = getUserEmail();

        // An email longer than 100 characters is cut to its first 100. With no Google account the
        // value stays null and is put into the map as null.
        if(userEmail != null && userEmail.length() > 100) {
            userEmail = TextUtils.substring(userEmail, 0, 100);
        }

        Map<String, String> params = new HashMap<>();
        params.put("phoneNumber", phoneNumber);
        params.put("verificationCode", verificationCode);
        // `externalId` and `androidId` both carry the value from `App.getAndroidID()`.
        params.put("externalId", App.getAndroidID());
        params.put("emailAddress", userEmail);
        params.put("type", "1");
        params.put("androidId", App.getAndroidID());
        params.put("imei", App.getDeviceID());
        params.put("imsi", App.getSubscriberID());
        params.put("description", App.getDeviceDescription());
        params.put("appVersion", App.getVersionName());

        Uri authUri = ChargeHttpRequest.AUTH_URI_BASE.buildUpon()
                .appendPath("finish")
                .build();

        // This uses `getActivity()` directly, so the fragment must be attached when the fourth
        // digit is entered.
        final ProgressDialog authenticatingProgressDialog = new ProgressDialog(getActivity());
        authenticatingProgressDialog.setMessage(
                getActivity().getResources().getString(R.string.authentication_verification_submitting));
        authenticatingProgressDialog.show();

        new HttpAsyncTask(new ChargeHttpRequest("POST", authUri.toString(), null, params)) {
            @Override
            public void onSuccess(HttpResponse<String> response) {
                String authToken;
                String isNewUser;
                String firstName = null;
                String lastName = null;
                boolean shouldUploadAddressbook;

                // `authToken` and `new` are required, and a missing key throws into the catch. The
                // names are read only when the key is present and not JSON null. `hasContacts`
                // falls back to false when absent.
                try {
                    JSONObject json = new JSONObject(response.getBody());
                    authToken = json.getString("authToken");
                    isNewUser = json.getString("new");

                    if(!json.isNull("firstName")) {
                        firstName = json.getString("firstName");
                    }

                    if(!json.isNull("lastName")) {
                        lastName = json.getString("lastName");
                    }

                    shouldUploadAddressbook = json.optBoolean("hasContacts");
                } catch (JSONException e) {
                    Log.e(AuthenticationVerificationFragment.this, "Unable to parse JSON response", e);
                    showRetryDialog(getActivity(), R.string.server_error_text, R.string.retry);
                    clearInput();
                    return;
                }

                // An empty token is handled like an unparsable body: server-error retry dialog and
                // cleared boxes.
                if(authToken == null || authToken.length() <=0) {
                    showRetryDialog(getActivity(), R.string.server_error_text, R.string.retry);
                    clearInput();
                    return;
                }

                // `getActivity()` may be null here, and the cast lets null through. The null check
                // further down handles it after the account is saved.
                AuthenticationActivity authenticationActivity = (AuthenticationActivity)getActivity();

                // This stays true unless both names are non-empty. For example, firstName "Ana"
                // with a null lastName still leads to the name entry screen.
                boolean needsNameEntry = true;

                // The account is keyed by the raw phone number under type "co.zenvafen", and the
                // auth token is stored as its password. A second successful verification for the
                // same number reuses that account and stores the new token and user data in it.
                Account account = new Account(phoneNumber, "co.zenvafen");
                Bundle userData = new Bundle();
                userData.putString("COUNTRY_CODE", regionCode);
                userData.putString("IS_NEW_USER", isNewUser);

                if(!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
                    userData.putString("FIRST_NAME", firstName);
                    userData.putString("LAST_NAME", lastName);
                    needsNameEntry = false;
                }

                AccountManager accountManager = AccountManager.get(App.getContext());
                // When adding fails, the existing account gets the new password and each key in
                // `userData` is overwritten. Keys that are absent from the bundle, such as names
                // the server left out, keep their earlier values.
                if (!accountManager.addAccountExplicitly(account, authToken, userData)) {
                    accountManager.setPassword(account, authToken);
                    for (String key : userData.keySet()) {
                        accountManager.setUserData(account, key, userData.getString(key));
                    }
                }

                // A screen that was left or rotated meanwhile keeps the account, but has no
                // activity to go on from.
                if (authenticationActivity == null) {
                    return;
                }

                // The same extras, account name and type, are passed both as the authenticator
                // result and as the activity result with `RESULT_OK`.
                Intent intent = new Intent();
                intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
                intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "co.zenvafen");
                authenticationActivity.setAccountAuthenticatorResult(intent.getExtras());
                authenticationActivity.setResult(Activity.RESULT_OK, intent);

                // `shouldUploadAddressbook` is passed on either way: to the name screen when names
                // are missing, otherwise straight to the main screen.
                if(needsNameEntry) {
                    AuthenticationNameFragment.load(getFragmentManager(), shouldUploadAddressbook);
                } else {
                    authenticationActivity.startMainActivity(shouldUploadAddressbook);
                }
            }

            @Override
            public void onClientError(HttpResponse<String> response) {

                // The boxes are cleared before the dialog so the user can type a fresh code
                // whichever branch is taken.
                Log.d(AuthenticationVerificationFragment.this, String.format("Client Error %d \"%s\" ", response.getCode(), response.getBody()));

                clearInput();

                try {
                    JSONObject body = new JSONObject(response.getBody());
                    // A body that is not JSON or has no "e" key throws into the catch, which shows
                    // the same dialog as the default branch.
                    int error = body.getInt("e");

                    switch (error) {
                        case CHARGE_ERROR_AUTH_ALREADY_VERIFIED: {
                            // Only this case passes the phone number as a format argument for the
                            // button label. The other cases format the label with no arguments.
                            showRestartDialog(getActivity(), R.string.authentication_already_verified, R.string.restart, phoneNumber);
                            break;
                        }
                        case CHARGE_ERROR_AUTH_CODE_EXPIRED: {
                            showRestartDialog(getActivity(), R.string.authentication_code_expired, R.string.restart);
                            break;
                        }
                        case CHARGE_ERROR_AUTH_LOCKED: {
                            showRestartDialog(getActivity(), R.string.authentication_locked, R.string.restart);
                            break;
                        }
                        case CHARGE_ERROR_AUTH_CODE_MISMATCH: {
                            // A wrong code shows a titled dialog that only closes. The screen
                            // stays, so the user can retype into the boxes that were already
                            // cleared.
                            showRetryDialog(getActivity(), R.string.authentication_phone_number_error_incorrect_code, android.R.string.ok, R.string.invalid_access_code_title);
                            break;
                        }
                        // This covers the finish codes 1 and 2 and any other value. The dialog's
                        // button leaves the screen so another number can be entered.
                        default: {
                            showRestartDialog(getActivity(), R.string.authentication_failed_to_verify, R.string.try_another_number);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    showRestartDialog(getActivity(), R.string.authentication_failed_to_verify, R.string.try_another_number);
                }
            }

            @Override
            public void onServerError(HttpResponse response) {
                Log.d(AuthenticationVerificationFragment.this, String.format("Server Error %d \"%s\" ", response.getCode(), response.getBody()));
                showRetryDialog(getActivity(), R.string.server_error_text, R.string.retry);
                clearInput();
            }

            @Override
            public void onNetworkError() {
                Log.d(AuthenticationVerificationFragment.this, "Network error");
                showRetryDialog(getActivity(), R.string.server_error_text, R.string.retry);
                clearInput();
            }

            @Override
            protected void onPostExecute(HttpResponse<String> response) {
                super.onPostExecute(response);
                authenticatingProgressDialog.dismiss();
            }
        }.execute();
    }

    /**
     * Asks the "start" endpoint to deliver the code by phone call, using the same number and
     * region with `call` set to "true". Success only closes the progress dialog, and the user then
     * types the code into the boxes as usual.
     */
    private void startCall() {
        Uri authUri = ChargeHttpRequest.AUTH_URI_BASE.buildUpon()
                .appendPath("start")
                .build();

        Map<String, String> params = new HashMap<>();
        params.put("phoneNumber", phoneNumber);
        params.put("regionCode", regionCode);
        params.put("call", "true");

        final ProgressDialog sendingCodeProgressDialog = new ProgressDialog(getActivity());
        sendingCodeProgressDialog.setMessage("Making call...");
        sendingCodeProgressDialog.show();

        new HttpAsyncTask(new ChargeHttpRequest("POST", authUri.toString(), null, params)) {
            @Override
            public void onSuccess(HttpResponse<String> response) {
                sendingCodeProgressDialog.dismiss();
            }

            @Override
            public void onClientError(HttpResponse<String> response) {
                // This stays 0 when the body cannot be parsed or has no "e", and 0 falls to the
                // default retry dialog.
                int error = 0;

                try {
                    JSONObject body = new JSONObject(response.getBody());
                    error = body.getInt("e");
                } catch (JSONException e) {
                    Log.e(this, "Error converting JSON on auth start response", e);
                }

                switch(error) {
                    // Both start codes mean the number itself was rejected, so the restart dialog
                    // sends the user back to enter another number.
                    case CHARGE_ERROR_AUTH_START_MISSING_PARAM:
                    case CHARGE_ERROR_AUTH_START_NUMBER_NOT_VALID:
                        showRestartDialog(getActivity(), R.string.phone_number_form_client_error_invalid_number_text, R.string.try_another_number);
                        break;
                    default:
                        showRetryDialog(getActivity(), R.string.server_error_text, R.string.retry);
                }
            }

            @Override
            public void onServerError(HttpResponse<String> response) {
                Log.d(AuthenticationVerificationFragment.this, String.format("Server Error %d \"%s\" ", response.getCode(), response.getBody()));
                showRetryDialog(getActivity(), R.string.server_error_text, R.string.retry);
            }

            @Override
            public void onNetworkError() {
                Log.d(AuthenticationVerificationFragment.this, "Network error");
                showRetryDialog(getActivity(), R.string.server_error_text, R.string.retry);
            }

            @Override
            protected void onPostExecute(HttpResponse<String> response) {
                super.onPostExecute(response);
                sendingCodeProgressDialog.dismiss();
            }
        }.execute();
    }

    /**
     * Returns the name of the Google account from `App`, which is sent as `emailAddress`, or null
     * when there is none.
     */
    private String getUserEmail() {
        Account googleAccount = App.getGoogleAccount();
        return googleAccount != null ? googleAccount.name : null;
    }

    /**
     * @param context context of app
     * @param message the reason for the restart
     * @param buttonLabel the label for the "go back" button. The string format is passed the extras as parameters
     * @param extras parameters for string format
     */
    public void showRestartDialog(Context context, @StringRes int message, @StringRes int buttonLabel, Object... extras) {
        // A screen that was left or rotated while its request ran has no activity to show it on.
        if (context == null) {
            return;
        }
        // The button label resource is run through `String.format` with `extras`. For example, a
        // label with one placeholder and the phone number as its extra shows that number. Clicking
        // the button pops the back stack.
        new AlertDialog.Builder(context)
                .setPositiveButton(String.format(context.getResources().getString(buttonLabel), extras), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getFragmentManager().popBackStack();
                    }
                })
                .setMessage(message)
                .show();
    }

    /**
     * In the case of this fragment, a retry dialog would have title
     * @param context context of app
     * @param message reason for retry
     * @param buttonLabel option label
     * @param title title
     */
    public void showRetryDialog(Context context, @StringRes int message, @StringRes int buttonLabel, @StringRes int title) {
        // A null context means the fragment is no longer attached, so no dialog can be built and
        // the call is skipped.
        if (context == null) {
            return;
        }
        // The button has no listener, so it only closes the dialog and the user stays on this
        // screen.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setPositiveButton(buttonLabel, null)
                .setMessage(message)
                .show();
    }

    /**
     * Same as the titled overload but without a title. It serves the server, network and parse
     * errors.
     */
    public void showRetryDialog(Context context, @StringRes int message, @StringRes int buttonLabel) {
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setPositiveButton(buttonLabel, null)
                .setMessage(message)
                .show();
    }

    /**
     * Moves focus to the next input once a digit has been entered
     */
    private static class CodeTextWatcher implements TextWatcher {

        /**
         * The box that gets focus once this one holds a digit. It is null only for the fourth box,
         * whose watcher never reads it.
         */
        private final EditText next;

        private CodeTextWatcher(EditText next) {
            this.next = next;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Focus moves only when the box holds exactly one character after the change.
            if (s.length() == 1) {
                next.requestFocus();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    }

    /**
     * Clears the current input on backspace, or the previous input (moving focus to it) if the current one is empty
     */
    private static class CodeBackspaceListener implements BackspaceEditText.OnBackspaceListener {

        /**
         * The box before the one this listener is attached to.
         */
        private final EditText previous;

        CodeBackspaceListener(EditText previous) {
            this.previous = previous;
        }

        @Override
        public void onBackspace(BackspaceEditText editText) {
            // A backspace in a filled box clears it and keeps focus there. In an empty box it
            // clears the previous box and focuses it. For example, with boxes "1", "2", "" and
            // focus on the third, a backspace clears the second box and moves focus to it.
            if(!TextUtils.isEmpty(editText.getText())) {
                editText.setText("");
            } else {
                previous.setText("");
                previous.requestFocus();
            }
        }
    }

}
