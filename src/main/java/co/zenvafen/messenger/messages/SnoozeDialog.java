package co.zenvafen.messenger.messages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Contact;
import co.zenvafen.messenger.core.Tread;
import co.zenvafen.messenger.http.BaseHttpAsyncTask;
import co.zenvafen.messenger.http.ChargeAuthenticatedHttpRequest;
import co.zenvafen.messenger.http.HttpAsyncTask;
import co.zenvafen.messenger.http.HttpRequest;
import co.zenvafen.messenger.http.HttpResponse;
import co.zenvafen.messenger.provider.Threads;
import co.zenvafen.messenger.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SnoozeDialog extends DialogFragment {
	public static final String TAG = "SnoozeDialog";

	/**
	 * The option constants double as list positions, so they must stay 0..SNOOZE_OPTION_COUNT-1.
	 */
	public static final int SNOOZE_OPTION_COUNT = 3;
	public static final int SNOOZE_ONE_HOUR = 0;
	public static final int SNOOZE_ONE_DAY = 1;
	public static final int SNOOZE_FOREVER = 2;

	private SnoozeActionListener snoozeActionListener;

	public static SnoozeDialog getInstance(SnoozeActionListener snoozeActionListener) {
		SnoozeDialog snoozeDialog = new SnoozeDialog();
		snoozeDialog.setSnoozeActionListener(snoozeActionListener);

		return snoozeDialog;
	}

	public void setSnoozeActionListener(SnoozeActionListener snoozeActionListener) {
		this.snoozeActionListener = snoozeActionListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A dialog the system recreated (after a rotation, say) has no listener field set; the
		// caller's fragment comes back as its target.
		if (snoozeActionListener == null) {
			snoozeActionListener = (SnoozeActionListener) getTargetFragment();
		}

		/*
		 * Create the list. Note the snoozes that the user can do!
		 */
		String items[] = new String[SNOOZE_OPTION_COUNT];
		items[SNOOZE_ONE_HOUR] = getResources().getString(R.string.snooze_one_hour);
		items[SNOOZE_ONE_DAY] = getResources().getString(R.string.snooze_one_day);
		items[SNOOZE_FOREVER] = getResources().getString(R.string.snooze_forever);

		/*
		 * We use the title of the dialog to display the contact we're snoozing
		 */
		final Tread thread = getArguments().getParcelable("THREAD");
		final Contact contact = getArguments().getParcelable("CONTACT");

		String title = String.format(getResources().getString(R.string.snooze_dialog_title), contact.getDisplayName());

		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		builder
				.setTitle(title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Times are Unix seconds, not milliseconds. For example, 1,700,000,000
						// plus one hour gives 1,700,003,600.
						Long snoozeEndTime = System.currentTimeMillis() / 1000L;

						switch (which) {
							/*
							 * If the user selected one hour, do that
							 */
							case SNOOZE_ONE_HOUR:
								snoozeEndTime += TimeUnit.HOURS.toSeconds(1);
								break;

							/*
							 * If the user selected one day, do that
							 */
							case SNOOZE_ONE_DAY:
								snoozeEndTime += TimeUnit.DAYS.toSeconds(1);
								break;

							/*
							 * If the user selected forever, set it to a value
							 * that should be unreachable
							 */
							case SNOOZE_FOREVER:
								// A fixed seconds value far later than the other choices stands
								// for an unbounded snooze.
								snoozeEndTime = Tread.SNOOZE_FOREVER_TIME;
								break;

							/*
							 * Otherwise, nothing to do here!
							 */
							default:
								// An unknown position sends nothing, and no listener callback
								// fires.
								return;
						}

						/*
						 * BEGIN ANALYTICS
						 */
						App.sendAnalyticsTap("Snooze Thread Time Set", Long.valueOf(which));
						// END ANALYTICS

						/*
						 * Now, send off the snooze to the server
						 */
						postSnooze(getActivity().getContentResolver(), thread, snoozeEndTime, snoozeActionListener);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setCancelable(true);

		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		/*
		 * BEGIN ANALYTICS
		 */
		App.sendAnalyticsTap("Snooze Thread Time Cancel");
		// END ANALYTICS

		snoozeActionListener.onSnoozeCancel();
	}

	/**
	 * A null end time clears the snooze. The server gets an empty string and the local row is set
	 * to 0.
	 */
	public static void postSnooze(final ContentResolver contentResolver,
			final Tread thread,
			final Long snoozeEndTime,
			final SnoozeActionListener snoozeActionListener) {
		/*
		 * The URL we're going to post to
		 */
		final String url = String.format(
				"https://messages.%s/threads/%s",
				"messaging.example",
				thread.getParticipantHash());

		/*
		 * Create the data we're going to post including if this message should
		 * snooze the thread -- note the snooze will either be blank as we
		 * understand it to be canceled or specify the Unix timestamp when it's
		 * snooze it ends
		 */
		Map<String, String> data = new HashMap<>();

		if (snoozeEndTime != null) {
			data.put("SnoozeEndTime", snoozeEndTime.toString());
		} else {
			data.put("SnoozeEndTime", "");
		}

		/*
		 * Finally, create the request -- note it's authenticated
		 */
		HttpRequest request = new ChargeAuthenticatedHttpRequest("POST", url, data);

		/*
		 * Send the request to the server!
		 */
		new HttpAsyncTask(request) {
			@Override
			public void onSuccess(HttpResponse<String> response) {
				/*
				 * We should be successful, so update the local database and
				 * then fire a callback!
				 */
				Uri threadUri = ContentUris.withAppendedId(Threads.CONTENT_URI, thread.getId());
				// The local row changes only after the server accepts, so a failure leaves the
				// previous snooze in place.
				ContentValues contentValues = new ContentValues();

				/*
				 * If we have an end time, set it to that -- otherwise, set it
				 * to zero
				 */
				if (snoozeEndTime != null) {
					contentValues.put("threads_snooze_end_time", snoozeEndTime);
				} else {
					contentValues.put("threads_snooze_end_time", 0);
				}

				/*
				 * Commit the changes
				 */
				contentResolver.update(threadUri, contentValues, null, null);

				/*
				 * Fire the success!
				 */
				snoozeActionListener.onSnoozeSuccess(snoozeEndTime);
			}

			@Override
			public void onClientError(HttpResponse response) {
				Log.d(this, "Client error when snoozing for " + url);

				/*
				 * Notify onSnoozeFailure that we couldn't talk to the server
				 */
				snoozeActionListener.onSnoozeFailure();
			}

			@Override
			public void onServerError(HttpResponse response) {
				Log.d(this, "Server error when snoozing for " + url);

				/*
				 * Notify onSnoozeFailure that we couldn't talk to the server
				 */
				snoozeActionListener.onSnoozeFailure();
			}

			@Override
			public void onNetworkError() {
				Log.d(this, "Network error when snoozing for " + url);

				/*
				 * Notify onSnoozeFailure that we couldn't talk to the server
				 */
				snoozeActionListener.onSnoozeFailure();
			}
		}.executeOnExecutor(BaseHttpAsyncTask.executor);
	}
}
