/*
 * Lets the user edit their first and last name in a dialog prefilled from a Profile. The current
 * name travels in the fragment arguments. On OK, a changed and non-empty name is written to the
 * app profile, posted to the server in the background and announced to the optional listener.
 * Unchanged or incomplete input only records an analytics event.
 */
package co.zenvafen.messenger.preferences;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Profile;
import co.zenvafen.messenger.http.BaseHttpAsyncTask;
import co.zenvafen.messenger.http.ChargeAuthenticatedHttpRequest;
import co.zenvafen.messenger.http.ChargeHttpRequest;
import co.zenvafen.messenger.http.HttpAsyncTask;
import co.zenvafen.messenger.http.HttpRequest;
import co.zenvafen.messenger.http.HttpResponse;

import java.util.HashMap;
import java.util.Map;

public class ProfileNameDialog extends DialogFragment {

    /**
     * Callback for the opening screen, called after the local profile has taken the new name.
     */
    public interface NameChangeListener {
        void onNameChange();
    }

    private static final String FIRST = "first";
    private static final String LAST = "last";
    private NameChangeListener nameChangeListener;

    /**
     * Use this factory instead of the constructor. It stores the old name in the arguments, which
     * onCreateDialog reads and which survive fragment recreation, while the listener is held only
     * in a field.
     */
    public static ProfileNameDialog newInstance(Profile profile, NameChangeListener nameChangeListener) {
        final ProfileNameDialog dialog = new ProfileNameDialog();
        final Bundle args = new Bundle();
        final Pair<String,String> name = profile.getName();

        args.putString(FIRST, name.first);
        args.putString(LAST, name.second);

        dialog.setArguments(args);

        dialog.setNameChangeListener(nameChangeListener);
        return dialog;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View v = inflater.inflate(R.layout.profile_name, null);

        // The original values are kept so hasNameChanged can compare against them when OK is
        // pressed.
        final String first = getArguments().getString(FIRST);
        final String last = getArguments().getString(LAST);


        final EditText firstNameEditText = (EditText) v.findViewById(R.id.profile_first_name);
        final EditText lastNameEditText = (EditText) v.findViewById(R.id.profile_last_name);

        firstNameEditText.setText(first);
        lastNameEditText.setText(last);

        // Places the cursor at the end of the first name instead of the start.
        firstNameEditText.setSelection(firstNameEditText.getText().length());

        return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.edit_name)
        .setView(v)
        .setCancelable(true)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String firstName = firstNameEditText.getText().toString();
                    String lastName = lastNameEditText.getText().toString();

                    // For example, Ann Lee edited to Ann Ray counts as a change, but clearing
                    // either field does not, so nothing is saved.
                    if (hasNameChanged(first, last, firstName, lastName)){
                        Profile profile = App.getProfile();
                        // The local profile is updated without waiting for the request, so the
                        // listener sees the new name even if the server rejects it.
                        profile.setName(firstName, lastName);
                        updateName(firstName, lastName);
                        if (nameChangeListener != null){
                            nameChangeListener.onNameChange();
                        }

                        App.sendAnalyticsButtonPress("Profile Name Edit Done With Changes");
                    } else {
                        App.sendAnalyticsButtonPress("Profile Name Edit Done With No Changes");
                    }
                }
            }
        )
        .setNegativeButton(android.R.string.cancel, null)
        .create();
    }

    private boolean hasNameChanged(String oldFirstName, String oldLastName, String firstName, String lastName){
        // Both new parts must be non-empty, and at least one must differ from the old value. Case
        // differences count because equals is exact.
        return !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)
                && (!oldFirstName.equals(firstName) || !oldLastName.equals(lastName));
    }

    /**
     * Posts the new name as first_name and last_name to the user endpoint with an authenticated
     * request. Nothing is done with the response.
     */
    private void updateName(String firstName, String lastName) {
        final Map<String, String> attributes = new HashMap();
        attributes.put("first_name", firstName);
        attributes.put("last_name", lastName);

        Uri userUri = ChargeHttpRequest.API_URI_BASE.buildUpon()
            .appendPath("user")
            .build();

        HttpRequest postRequest = new ChargeAuthenticatedHttpRequest("POST", userUri.toString(), attributes);

        new HttpAsyncTask(postRequest) {
            @Override
            public void onSuccess(HttpResponse<String> response) {
            }
        }.executeOnExecutor(BaseHttpAsyncTask.executor);
    }

    private void setNameChangeListener(NameChangeListener nameChangeListener) {
        this.nameChangeListener = nameChangeListener;
    }
}
