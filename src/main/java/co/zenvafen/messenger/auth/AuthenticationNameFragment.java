/*
 * Collects the user's first and last name and posts them to the API's user endpoint. The fields
 * are prefilled from the device owner's profile when both parts are present there. On success the
 * name is stored in App's profile and the host AuthenticationActivity moves on to MainActivity.
 * load passes the address-book flag through the fragment arguments, and onCreate reads it back
 * before any view exists. A shared text watcher keeps submit enabled only while both fields are
 * non-empty. During a request the form is locked; a failure unlocks it and, while an activity is
 * attached, offers a retry dialog that runs updateName again.
 */
package co.zenvafen.messenger.auth;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.http.ChargeAuthenticatedHttpRequest;
import co.zenvafen.messenger.http.ChargeHttpRequest;
import co.zenvafen.messenger.http.HttpAsyncTask;
import co.zenvafen.messenger.http.HttpResponse;
import co.zenvafen.messenger.util.Log;
import co.zenvafen.messenger.view.ErrorToast;

import java.util.HashMap;
import java.util.Map;

public class AuthenticationNameFragment
    extends Fragment {
    public static final String NAME = "authenticationNameFragment";
    public static final String TAG = "AuthenticationNameFragment";

    // @formatter:off
    private static final String[] NAME_PROJECTION = {
        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
    };
    // @formatter:on

    private Pair<String, String> accountName;
    /**
     * Read from the arguments in onCreate and handed to startMainActivity after a successful
     * submit.
     */
    private boolean shouldUploadAddressBook;
    private Button submit;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    /**
     * Shared by both name fields, so an edit in either one re-checks whether submit may be
     * enabled.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            enableSubmitButton();
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }
    };

    public static void load(final FragmentManager fragmentManager) {
        load(fragmentManager, false);
    }

    public static void load(final FragmentManager fragmentManager, final boolean shouldUploadAddressBook) {
        // Pops the most recent back stack entry synchronously, before the replace below is queued.
        fragmentManager.popBackStackImmediate();
        final AuthenticationNameFragment fragment = new AuthenticationNameFragment();
        final Bundle arguments = new Bundle();
        // Carried in the arguments so the flag survives the fragment being recreated; onCreate
        // reads it back.
        arguments.putBoolean("co.zenvafen.messenger.intent.extra.UPLOAD_ADDRESS_BOOK", shouldUploadAddressBook);
        fragment.setArguments(arguments);
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.short_fade_in,
                                        R.animator.short_fade_out,
                                        R.animator.short_fade_in,
                                        R.animator.short_fade_out);
        // The transaction is not added to the back stack, so back cannot undo it.
        transaction.replace(R.id.auth_container, fragment, TAG);
        transaction.commit();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Queried once per fragment creation; it needs getActivity, which is attached by the time
        // onCreate runs.
        accountName = getName();

        final Bundle arguments = getArguments();
        // load always supplies this key; the false default only covers its absence.
        shouldUploadAddressBook = arguments.getBoolean("co.zenvafen.messenger.intent.extra.UPLOAD_ADDRESS_BOOK", false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.auth_name, null);
        firstNameEditText = (EditText) rootView.findViewById(R.id.authentication_first_name);
        lastNameEditText = (EditText) rootView.findViewById(R.id.authentication_last_name);
        submit = (Button) rootView.findViewById(R.id.authentication_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                updateName();
            }
        });

        firstNameEditText.addTextChangedListener(textWatcher);
        lastNameEditText.addTextChangedListener(textWatcher);
        // The keyboard's done action on the last field goes through the submit button's click
        // listener, so updateName's own checks still apply.
        lastNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                boolean handled = false;
                // Other editor actions return false and are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit.performClick();
                    handled = true;
                }

                return handled;
            }
        });


        // Prefills both fields only when the profile supplied both parts.
        if (accountName != null) {
            firstNameEditText.setText(accountName.first);
            lastNameEditText.setText(accountName.second);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        App.sendAnalyticsScreenView("Auth Name");
    }

    @Override
    public void onResume() {
        super.onResume();

        firstNameEditText.setFocusableInTouchMode(true);

        // With a prefilled name the cursor goes to the end of the last name, ready to correct it;
        // otherwise entry starts at the first name.
        if (accountName != null) {
            lastNameEditText.requestFocus();
            lastNameEditText.setSelection(lastNameEditText.getText().length());
        } else {
            firstNameEditText.requestFocus();
        }

        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is requested for the field that took the focus.
        imm.showSoftInput(accountName != null ? lastNameEditText : firstNameEditText, 0);
    }

    /**
     * Returns the profile's given and family name, or null when the profile has no name row or
     * either part is empty.
     */
    private Pair<String, String> getName() {
        // Points at the data rows of the device owner's own profile contact.
        final Uri dataUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        // Selects only structured-name rows; if several match, only the first one returned is
        // used.
        final Cursor cursor = getActivity().getContentResolver().query(dataUri, NAME_PROJECTION,
                ContactsContract.Data.MIMETYPE + " = ?",
                new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null);

        Pair<String, String> accountName = null;
        if (cursor.moveToFirst()) {
            final String firstName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
            final String lastName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));

            if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
                accountName = new Pair<String, String>(firstName, lastName);
            }
        }

        // Closed on both paths, including when the cursor is empty.
        cursor.close();
        return accountName;
    }

    private void enableSubmitButton() {
        // Only emptiness is checked here, so a first name of "  " still enables submit; updateName
        // then rejects it by trimmed length.
        if (TextUtils.isEmpty(firstNameEditText.getText()) || TextUtils.isEmpty(lastNameEditText.getText())) {
            submit.setEnabled(false);
        } else {
            submit.setEnabled(true);
        }
    }

    private void updateName() {
        final String firstName = firstNameEditText.getText().toString();
        final String lastName = lastNameEditText.getText().toString();

        // The trimmed length catches whitespace-only input, e.g. "   " gives 0; the untrimmed text
        // is what gets sent.
        if (TextUtils.getTrimmedLength(firstName) == 0) {
            ErrorToast.show(R.string.name_required);
            firstNameEditText.requestFocus();
            firstNameEditText.setSelection(firstName.length());
        } else if (TextUtils.getTrimmedLength(lastName) == 0) {
            ErrorToast.show(R.string.name_required);
            lastNameEditText.requestFocus();
            lastNameEditText.setSelection(lastName.length());
        } else {
            // Locks the form so a second submit cannot start while this request runs; resetUIState
            // undoes the lock on every failure path.
            firstNameEditText.setEnabled(false);
            lastNameEditText.setEnabled(false);
            submit.setEnabled(false);

            final Map<String, String> params = new HashMap<String, String>();
            params.put("first_name", firstName);
            params.put("last_name", lastName);

            // Posts to API_URI_BASE with "user" appended.
            final Uri userUri = ChargeHttpRequest.API_URI_BASE.buildUpon().appendPath("user").build();
            final ProgressDialog nameProgressDialog = new ProgressDialog(getActivity());
            nameProgressDialog.setMessage(getActivity().getResources()
                                                       .getString(R.string.authentication_name_submitting));
            nameProgressDialog.show();
            // Sent with the authenticated request type, unlike the phone number step.
            new HttpAsyncTask(new ChargeAuthenticatedHttpRequest("POST",
                                                                 userUri.toString(),
                                                                 params)) {

                @Override
                public void onSuccess(final HttpResponse<String> response) {
                    // The name is stored locally only after the server has accepted it.
                    App.getProfile().setName(firstName, lastName);

                    // A screen that was left or rotated meanwhile keeps the name, but has no
                    // activity to go on from.
                    if (getActivity() != null) {
                        ((AuthenticationActivity) getActivity())
                            .startMainActivity(shouldUploadAddressBook);
                    }
                }

                @Override
                public void onClientError(final HttpResponse<String> response) {
                    Log.d(AuthenticationNameFragment.this,
                          String.format("Client Error %d \"%s\" ",
                                        response.getCode(),
                                        response.getBody()));
                    // showRetryDialog returns early when getActivity is null.
                    showRetryDialog(getActivity(), R.string.authentication_name_failed);
                    // Re-enables the fields and recomputes submit from their contents, so the user
                    // can edit before retrying.
                    resetUIState();
                }

                @Override
                public void onServerError(final HttpResponse<String> response) {
                    Log.d(AuthenticationNameFragment.this,
                          String.format("Server Error %d \"%s\" ",
                                        response.getCode(),
                                        response.getBody()));
                    showRetryDialog(getActivity(), R.string.server_error_text);
                    resetUIState();
                }

                @Override
                public void onNetworkError() {
                    Log.d(AuthenticationNameFragment.this, "Network error");
                    showRetryDialog(getActivity(), R.string.server_error_text);
                    resetUIState();
                }

                @Override
                protected void onPostExecute(final HttpResponse<String> stringHttpResponse) {
                    super.onPostExecute(stringHttpResponse);
                    // Dismisses the progress dialog after super.onPostExecute, whatever the
                    // outcome.
                    nameProgressDialog.dismiss();
                }

            }.execute();
        }
    }

    private void resetUIState() {
        firstNameEditText.setEnabled(true);
        lastNameEditText.setEnabled(true);
        enableSubmitButton();
    }

    /**
     * Retry calls updateName again, which re-reads and re-validates whatever the fields hold at
     * that moment.
     */
    public void showRetryDialog(final Context context, final int text) {
        // A screen that was left or rotated while its request ran has no activity to show it on.
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                updateName();
            }
        }).setMessage(text).show();
    }
}
