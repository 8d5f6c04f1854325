/*
 * Asks the user to invite one or more recipients by SMS. newInstance stores the recipients as a
 * parcelable list. onCreateDialog reads them back to pick the names used in the title and message,
 * and to build an smsto address listing every number. Confirming opens an SMS app with a prefilled
 * body and marks the numbers as invited, while each cancel path records an analytics tap through
 * onCancel.
 */
package co.zenvafen.messenger.messages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Contact;
import co.zenvafen.messenger.core.PhoneNumber;
import co.zenvafen.messenger.core.Recipient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class InviteDialog extends DialogFragment {
    public static final String TAG = "inviteDialog";
    private static final String RECIPIENTS_TO_INVITE = "recipients";
    
    /**
     * The collection is copied into an ArrayList because a Bundle stores parcelable lists only as
     * ArrayLists.
     */
    public static DialogFragment newInstance(Collection<Recipient> invitees) {
        InviteDialog dialog = new InviteDialog();
        Bundle arguments = new Bundle();
        ArrayList<Recipient> inviteeList = new ArrayList<Recipient>();
        inviteeList.addAll(invitees);
        arguments.putParcelableArrayList(RECIPIENTS_TO_INVITE, inviteeList);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<Recipient> recipients = getArguments().getParcelableArrayList(RECIPIENTS_TO_INVITE);
        String titleName;
        String messageName;
        // Exactly one recipient is named by first name, or by display name when the contact has no
        // first name. Zero or several recipients use the generic strings.
        if (recipients.size() == 1) {
            Contact contact = recipients.iterator().next().getPhoneNumber().getContact();
            if (contact.getFirstName() != null) {
                titleName = contact.getFirstName();
                messageName = contact.getFirstName();
            } else {
                titleName = messageName = contact.getDisplayName();
            }
        } else {
            titleName = getResources().getString(R.string.invite_dialog_title_name_generic);
            messageName = getResources().getString(R.string.invite_dialog_message_name_generic);
        }

        // Each number gets its own trailing semicolon, so two recipients produce "smsto:A;B;",
        // where A and B are their numbers.
        final StringBuilder smsPhoneNumber = new StringBuilder();
        // The same numbers as a list, used for the status update after the SMS app opens.
        final List<String> phoneNumbers = new ArrayList<>();

        for (int i = 0; i < recipients.size(); i++) {
            final Recipient r = recipients.get(i);
            smsPhoneNumber.append(r.getPhoneNumber().getPhoneNumber()).append(";");
            phoneNumbers.add(r.getPhoneNumber().getPhoneNumber());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.invite_dialog_title,
                titleName))
                .setMessage(getResources().getString(R.string.invite_dialog_message,
                        messageName))
                // Add action buttons
                .setPositiveButton(R.string.invite, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        App.sendAnalyticsTap("invite sms");
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
                                Uri.parse("smsto:" + smsPhoneNumber.toString()));
                        sendIntent.putExtra("sms_body", getResources().getString(R.string.invite_sms_body));
                        PackageManager pm = getActivity().getPackageManager();
                        // Checks that some activity can handle the SMS intent before starting it,
                        // because startActivity with no handler throws.
                        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(sendIntent, 0);
                        if (resolveInfos.isEmpty()) {
                            Toast.makeText(getActivity(), R.string.invite_no_sms_handler, Toast.LENGTH_SHORT).show();
                        } else {
                            startActivity(sendIntent);
                            // Update the stored status of the invited numbers
                            PhoneNumber.updateChargePhoneNumbers(
                                    getActivity().getContentResolver(),
                                    phoneNumbers,
                                    PhoneNumber.STATUS_INVITED
                            );
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel, unlike dismiss, calls onCancel, so this button also sends the
                        // cancel tap.
                        dialog.cancel();
                    }
                }).setCancelable(true);
        Dialog dialog = builder.create();
        // Touching outside the dialog also cancels it, which reaches onCancel.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs on every cancel path, after the base class has handled the cancel.
        App.sendAnalyticsTap("invite cancel");
    }
}
