/*
 * Shows a picker dialog that lists a contact's threads under the contact's display name. Each row
 * shows the thread's phone number, formatted for its own region, followed by its label. The
 * contact travels in the fragment arguments as a Parcelable, and onCreateDialog reads it back and
 * fetches its threads through the activity's content resolver. A tap hands the thread at the
 * tapped index to the listener set by getInstance, or loads the thread screen itself when no
 * listener is held. Analytics events are sent when the dialog is shown, when a row is tapped and
 * when it is cancelled.
 */
package co.zenvafen.messenger.contacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.core.Contact;
import co.zenvafen.messenger.core.PhoneNumber;
import co.zenvafen.messenger.core.Tread;
import co.zenvafen.messenger.util.Format;

import java.util.List;

public class ThreadDialogFragment extends DialogFragment {


    public static final String TAG = "ThreadDialogFragment";
    public static final String ARG_CONTACT = "contact";

    /**
     * Set only through the getInstance factories and may be null, a case the click handler in
     * onCreateDialog checks for.
     */
    private OnThreadSelectedListener onThreadSelectedListener;

    /**
     * The listener is held only in a field, not in the arguments, so a fragment recreated by the
     * system comes back with a null listener; a tap then opens the chosen thread, as the default
     * listener does.
     */
    public static ThreadDialogFragment getInstance(final Contact contact,
            final OnThreadSelectedListener onThreadSelectedListener) {
        ThreadDialogFragment threadDialogFragment = new ThreadDialogFragment();
        threadDialogFragment.setOnThreadSelectedListener(onThreadSelectedListener);
        threadDialogFragment.setArguments(buildDialogArguments(contact));
        return threadDialogFragment;
    }

    private static Bundle buildDialogArguments(Contact contact) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_CONTACT, contact);
        return args;
    }

    /**
     * The default listener opens the tapped thread for this contact. It captures the fragment
     * itself so that getFragmentManager is called at tap time, when the fragment is attached.
     */
    public static ThreadDialogFragment getInstance(final Contact contact) {
        final ThreadDialogFragment threadDialogFragment = new ThreadDialogFragment();

        OnThreadSelectedListener onThreadSelectedListener = new OnThreadSelectedListener() {
            @Override public void onThreadSelected(Tread tread) {
                MainActivity.loadThreadFragment(threadDialogFragment.getFragmentManager(), contact,
                        tread);
            }
        };

        threadDialogFragment.setArguments(buildDialogArguments(contact));
        threadDialogFragment.setOnThreadSelectedListener(onThreadSelectedListener);

        return threadDialogFragment;
    }

    private void setOnThreadSelectedListener(OnThreadSelectedListener onThreadSelectedListener) {
        this.onThreadSelectedListener = onThreadSelectedListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        App.sendAnalyticsShownEvent("Phone Number Selector");

        // Only the getInstance factories put arguments in place, so a fragment built any other way
        // has no contact to read here.
        final Contact contact = getArguments().getParcelable(ARG_CONTACT);
        // Threads are fetched anew each time the dialog is created, and the click handler indexes
        // this same list, so row positions and threads match.
        final List<Tread> threads =
                contact.fetchThreads(getActivity().getContentResolver());
        // Sized to the thread list, so the index a tap reports is also a valid index into threads.
        String[] choices = new String[threads.size()];

        for (int i = 0; i < choices.length; i++) {
            PhoneNumber phoneNumber = threads.get(i).getPhoneNumber();
            String numberForDisplay = Format.numberForDisplay(phoneNumber.getPhoneNumber(),
                    Format.getRegionCodeFromNumber(phoneNumber.getPhoneNumber()));
            String label = phoneNumber.getLabel();
            // Each row reads as the display number, two tabs, then the label in parentheses; a
            // null label prints as "(null)".
            choices[i] = String.format("%1$s\t\t(%2$s)", numberForDisplay, label);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(contact.getDisplayName()).setItems(choices, new DialogInterface
                .OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Tread tread = threads.get(which);
                // The zero-based row index is sent as the event value.
                App.sendAnalyticsTap("Phone Number Picker Phone Number", (long) which);
                if (onThreadSelectedListener == null) {
                    MainActivity.loadThreadFragment(getFragmentManager(), contact, tread);
                } else {
                    onThreadSelectedListener.onThreadSelected(tread);
                }

            }
        }).setCancelable(true);
        Dialog dialog = builder.create();
        // With setCancelable above, both the back key and a touch outside cancel the dialog, and
        // either path reaches onCancel below.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        App.sendAnalyticsTap("Phone Number Picker Cancel");
    }

    /**
     * Callback for the thread picked in the dialog.
     */
    public interface OnThreadSelectedListener {
        public void onThreadSelected(Tread tread);
    }
}
