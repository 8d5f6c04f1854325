/*
 * Shows a retry, delete and cancel dialog for a failed message, reading the Message, Tread and
 * Contact from the fragment arguments set by newInstance. Retry chooses a path by message type and
 * by how far sending got: media whose gathering failed is reset to gathering and gathered again,
 * and media with no remote URL is reset to sending and uploaded again through RemoteMediaHandler.
 * Every other retry goes straight to the hosting activity's onSend. Delete removes the message via
 * the Contact, while cancelling, by button, back or an outside touch, only records an analytics
 * tap. The hosting activity must implement XMPPActionListener.
 */
package co.zenvafen.messenger.messages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Contact;
import co.zenvafen.messenger.core.Message;
import co.zenvafen.messenger.core.Tread;

import java.io.File;

/**
 * Display a confirm resend message dialog with retry, delete and cancel
 * buttons for a failed message.
 * 
 */
public class ResendMessageConfirmationDialogFragment extends DialogFragment {
	public final static String TAG = "ResendConfirmation";
	private final static String MESSAGE_ARG = "message";
	private final static String THREAD_ARG = "thread";
	private final static String CONTACT_ARG = "contact";

	public static ResendMessageConfirmationDialogFragment newInstance(Message message,
			Contact contact,
			Tread thread) {
		ResendMessageConfirmationDialogFragment dialog = new ResendMessageConfirmationDialogFragment();

		// The values are checked before they are bundled, so a missing one fails when the dialog
		// is created rather than when it is later shown.
		if (message == null || thread == null || contact == null) {
			throw new AssertionError("This dialog must be handed a Message, Tread, and Contact");
		}

		Bundle args = new Bundle();
		args.putParcelable(MESSAGE_ARG, message);
		args.putParcelable(THREAD_ARG, thread);
		args.putParcelable(CONTACT_ARG, contact);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		// The activity itself serves as the listener, so a dialog hosted elsewhere fails here
		// before any button can be pressed.
		if (!(getActivity() instanceof XMPPActionListener)) {
			throw new AssertionError(
					"This dialog can only be used with activities that implement OnResendMessageListeners.");
		}

		// Check init values
		Bundle args = getArguments();

		final Message message = args.getParcelable(MESSAGE_ARG);
		final Tread thread = args.getParcelable(THREAD_ARG);
		final Contact contact = args.getParcelable(CONTACT_ARG);

		// The arguments are checked again after unparcelling, because they come back out of the
		// Bundle.
		if (message == null || thread == null || contact == null) {
			throw new AssertionError("This dialog must be handed a Message, Tread, and Contact");
		}

		final XMPPActionListener listener = (XMPPActionListener) getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(R.string.failed_message_dialog_message)
				.setPositiveButton(R.string.failed_message_retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Videos and images share this three-way retry and differ only in the
						// gather task and the upload. A video re-uploads its local media URI as a
						// temp file that is deleted on success, while an image goes through the
						// short overload, which keeps its file.
						if (message.isVideo()) {
							/*
							 * BEGIN ANALYTICS
							 */
							App.sendAnalyticsXMPPEvent("media message resent", null);
							// END ANALYTICS

							if (message.isGatheringFailed()) {
								// Reset the message status
								Message.updateMessageStatus(getActivity().getContentResolver(),
										message.getUUID(),
										Message.STATUS_GATHERING,
										null);

								// The status is reset to gathering before the task restarts, so
								// the message shows as in progress while the async work runs.
								MediaSelectionAsyncTask.sendVideoMessageAsync(getActivity(),
										thread,
										listener,
										message);
							}
							else if (message.getRemoteMediaUrl() == null) {
								// Reset the message status
								Message.updateMessageStatus(getActivity().getContentResolver(),
										message.getUUID(),
										Message.STATUS_SENDING,
										null);

								RemoteMediaHandler.uploadMedia(getActivity().getContentResolver(),
										message,
										new File(message.getLocalMediaUri()),
										true, // This is a temp file that we should delete on success
										listener,
										thread);
							}
							else {
								// A remote URL that is already set means the upload succeeded
								// earlier, so only the send is retried.
								listener.onSend(thread, message);
							}
						}
						else if (message.isImage() || message.isGif()) {
							/*
							 * BEGIN ANALYTICS
							 */
							App.sendAnalyticsXMPPEvent("media message resent", null);
							// END ANALYTICS

							if (message.isGatheringFailed()) {
								// Reset the message status
								Message.updateMessageStatus(getActivity().getContentResolver(),
										message.getUUID(),
										Message.STATUS_GATHERING,
										null);

								MediaSelectionAsyncTask.sendImageMessageAsync(getActivity(),
										thread,
										listener,
										message);
							}
							else if (message.getRemoteMediaUrl() == null) {
								// Reset the message status
								Message.updateMessageStatus(getActivity().getContentResolver(),
										message.getUUID(),
										Message.STATUS_SENDING,
										null);

								RemoteMediaHandler.uploadMedia(getActivity().getContentResolver(),
										message,
										listener,
										thread);
							}
							else {
								listener.onSend(thread, message);
							}								
						} else if (message.isLocation()) {
							/*
							 * BEGIN ANALYTICS
							 */
							App.sendAnalyticsXMPPEvent("message resent", null);
							// END ANALYTICS

							// if the location media hasn't been retrieved,
							// retry this message
							if (message.isGatheringFailed()) {
								// Reset the message status
								Message.updateMessageStatus(getActivity().getContentResolver(),
										message.getUUID(),
										Message.STATUS_GATHERING,
										null);

								// Location messages have no upload step; once gathered, they are
								// sent directly.
								LocationHelper.sendLocationMessage(getActivity(),
										thread,
										listener,
										message);
							}
							else {
								listener.onSend(thread, message);
							}
						}
						else {
							/*
							 * BEGIN ANALYTICS
							 */
							App.sendAnalyticsXMPPEvent("message resent", null);
							// END ANALYTICS

							listener.onSend(
									thread,
									message);
						}
					}
				})
				.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Delete is the only action that uses the Contact argument.
						message.delete(getActivity().getContentResolver(), contact);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// dialog.cancel() makes DialogFragment call onCancel below, so the Cancel
						// button logs the same analytics tap as back or an outside touch.
						dialog.cancel();
					}
				})
				.setCancelable(true);

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		/*
		 * BEGIN ANALYTICS
		 */
		App.sendAnalyticsTap("message send retry cancel");
		// END ANALYTICS
	}
}
