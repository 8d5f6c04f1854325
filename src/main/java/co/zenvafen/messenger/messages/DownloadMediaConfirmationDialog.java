/*
 * Shows a cancelable yes/no dialog for one message that newInstance stores as a parcelable
 * argument. The positive button writes a new attachment status for that message through the
 * content resolver. The negative button, the back key and a touch outside only close the dialog.
 */
package co.zenvafen.messenger.messages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Message;

/**
 * Asks whether to download a message's failed attachment again. Retrying puts the attachment back
 * to not downloaded; the messages list then reloads and starts the download as it does for any
 * attachment not yet downloaded.
 */
public class DownloadMediaConfirmationDialog extends DialogFragment {
    private final static String MESSAGE_ARG = "message";

    public static DownloadMediaConfirmationDialog newInstance(Message message) {
        DownloadMediaConfirmationDialog dialog = new DownloadMediaConfirmationDialog();

        Bundle args = new Bundle();
        // The message is kept in the arguments rather than in a field, so it survives the
        // framework re-creating the fragment through its empty constructor.
        args.putParcelable(MESSAGE_ARG, message);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read from the arguments each time the dialog is built, including after re-creation;
        // newInstance is the only code here that sets them.
        final Message message = getArguments().getParcelable(MESSAGE_ARG);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.download_media_confirmation_message)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The status is keyed by the message's UUID, so any copy of the message
                        // held elsewhere is left unchanged.
                        Message.updateMessageStatus(getActivity().getContentResolver(),
                                message.getUUID(),
                                null,
                                Message.ATTACHMENT_STATUS_NOT_DOWNLOADED);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(true);

        AlertDialog dialog = builder.create();
        // A touch outside closes the dialog like cancel and changes nothing.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
