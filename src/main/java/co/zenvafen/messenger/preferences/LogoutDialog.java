/*
 * Shows an indeterminate spinner that neither back press nor an outside touch can cancel, and
 * closes the host activity once the fragment is detached.
 */
package co.zenvafen.messenger.preferences;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import co.zenvafen.messenger.R;

public class LogoutDialog extends DialogFragment {
    public static final String TAG = "LogoutDialog";
    public static final String NAME = "LogoutDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setMessage(getResources().getString(R.string.logout_dialog_text));
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCanceledOnTouchOutside(false);
        return pd;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Removal after a failed logout detaches this dialog, so the activity finishes in that
        // case too.
        getActivity().finish();
    }
}
