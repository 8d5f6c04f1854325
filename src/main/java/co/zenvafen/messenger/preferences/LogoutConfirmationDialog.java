/*
 * Asks the user to confirm logout. On confirmation it shows a blocking progress dialog and asks
 * the server to delete this device. A successful delete, or a 401 showing the device is already
 * logged out, wipes local app state. Any other client, server or network failure removes the
 * progress dialog and shows a failure toast. Cancelling by button, back press or an outside touch
 * reaches onCancel and is reported to analytics.
 */
package co.zenvafen.messenger.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.http.BaseHttpAsyncTask;
import co.zenvafen.messenger.http.ChargeAuthenticatedHttpRequest;
import co.zenvafen.messenger.http.ChargeHttpRequest;
import co.zenvafen.messenger.http.HttpAsyncTask;
import co.zenvafen.messenger.http.HttpRequest;
import co.zenvafen.messenger.http.HttpResponse;
import co.zenvafen.messenger.util.Log;

public class LogoutConfirmationDialog extends DialogFragment {
    public static final String TAG = "LogoutConfirmationDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        App.sendAnalyticsShownEvent("Logout Confirmation");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.logout_confirmation_dialog_title)
            .setIconAttribute(android.R.attr.alertDialogIcon)
            .setMessage(R.string.logout_confirmation_dialog_message)
            .setPositiveButton(R.string.logout_confirmation_dialog_positive_button,
                               new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    App.sendAnalyticsButtonPress("Logout Confirmation");
                    logout();
                }
            })
            .setNegativeButton(android.R.string.cancel,
                               new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // cancel() rather than dismiss() is used so that onCancel runs and the
                    // cancellation is counted.
                    dialog.cancel();
                }
            })
            .setCancelable(true);

        Dialog dialog = builder.create();
        // Together with setCancelable(true), a tap outside the dialog also cancels it and so
        // reaches onCancel.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        App.sendAnalyticsButtonPress("Logout Cancel");
    }

    /**
     * Must run while the fragment is attached, since it reads getActivity() for both the fragment
     * manager and the context.
     */
    private void logout() {
        final DialogFragment logoutDialog = new LogoutDialog();
        // The application context outlives the activity, so the failure toasts below can still be
        // shown after the activity is gone.
        final Context context = getActivity().getApplicationContext();
        // The progress dialog is shown before the request starts, so the user cannot act while the
        // delete is in flight.
        logoutDialog.show(getActivity().getSupportFragmentManager(), LogoutDialog.TAG);

        // Appends the segment device to the API base, and an authenticated DELETE is then sent to
        // that endpoint.
        Uri deviceUri = ChargeHttpRequest.API_URI_BASE.buildUpon().appendPath("device").build();
        HttpRequest request = new ChargeAuthenticatedHttpRequest("DELETE", deviceUri.toString());

        new HttpAsyncTask(request) {
            @Override
            public void onSuccess(HttpResponse<String> response) {
                App.wipe();
            }

            @Override
            public void onClientError(HttpResponse response) {
                // An unauthorized device is already logged out on the server side
                if (response.getCode() == 401) {
                    App.wipe();
                } else {
                    Log.d(this, "Client error when logging out for " + deviceUri);

                    // Removed allowing state loss, as the app may be in the background by now; a
                    // dialog whose screen was recreated went with it.
                    if (logoutDialog.isAdded()) {
                        // Removing the progress dialog detaches it, and LogoutDialog.onDetach then
                        // finishes the host activity. The isAdded check skips removal when the
                        // dialog is no longer attached.
                        logoutDialog.getFragmentManager().beginTransaction().remove(logoutDialog)
                            .commitAllowingStateLoss();
                    }
                    Toast.makeText(context, R.string.logout_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onServerError(HttpResponse response) {
                Log.d(this, "Server error when logging out for " + deviceUri);

                if (logoutDialog.isAdded()) {
                    logoutDialog.getFragmentManager().beginTransaction().remove(logoutDialog)
                        .commitAllowingStateLoss();
                }
                Toast.makeText(context, R.string.logout_fail, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNetworkError() {
                Log.d(this, "Network error when logging out for " + deviceUri);

                if (logoutDialog.isAdded()) {
                    logoutDialog.getFragmentManager().beginTransaction().remove(logoutDialog)
                        .commitAllowingStateLoss();
                }
                Toast.makeText(context, R.string.logout_fail, Toast.LENGTH_SHORT).show();
            }
        }.executeOnExecutor(BaseHttpAsyncTask.executor);
    }
}
