/*
 * Shows a contact and thread that newInstance stores as parcelable arguments, and lets the user
 * rename a group, snooze or unsnooze the thread, and turn read receipts on or off. Snoozing opens
 * SnoozeDialog; unsnoozing posts at once through SnoozeDialog.postSnooze with a null end time. In
 * both cases this fragment is the SnoozeActionListener, and the snooze button stays disabled until
 * one of its three callbacks runs. A rename that changes the name is written through the contact
 * and passed to a DisplayNameChangeListener. A read-receipt change is saved locally first and then
 * posted to the service in the background.
 */
package co.zenvafen.messenger.messages;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Contact;
import co.zenvafen.messenger.core.Tread;
import co.zenvafen.messenger.http.BaseHttpAsyncTask;
import co.zenvafen.messenger.http.ChargeAuthenticatedHttpRequest;
import co.zenvafen.messenger.http.HttpAsyncTask;
import co.zenvafen.messenger.http.HttpResponse;
import co.zenvafen.messenger.view.ErrorToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The details of a thread, shown behind the thread paper when it slides down: the contact's name
 * and number (a group's recipient count and a rename), the snooze state with snooze and unsnooze,
 * and the thread's read-receipt setting.
 */
public class ThreadDetailsFragment extends Fragment implements SnoozeActionListener {

    /**
     * Receives the name the contact holds after a rename that changed it, not the raw text typed.
     */
    public interface DisplayNameChangeListener {
        void onDisplayNameChange(String newName);
    }

    /**
     * Both are read from the arguments in onCreate; after that the fragment works only on these
     * copies.
     */
    private Contact contact;
    private Tread thread;
    /**
     * Unix seconds; the thread object is not updated by a snooze, so the state shown is kept here.
     */
    private long snoozeEndTime;
    /**
     * Not kept in the arguments; always read it through getDisplayNameChangeListener, which can
     * recover it.
     */
    private DisplayNameChangeListener displayNameChangeListener;

    /**
     * The view fields are set in onCreateView and are null before it; reset checks nameEditText
     * for this.
     */
    private TextView nameTextView;
    private EditText nameEditText;
    private View renameButton;
    private View renameSaveButton;
    private TextView snoozeStatusTextView;
    private Button snoozeButton;

    public static ThreadDetailsFragment newInstance(Contact contact, Tread thread,
            DisplayNameChangeListener displayNameChangeListener) {
        final ThreadDetailsFragment fragment = new ThreadDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ThreadFragment.ARG_CONTACT, contact);
        args.putParcelable(ThreadFragment.ARG_THREAD, thread);
        fragment.setArguments(args);
        // Set on the instance only, so this value lasts until the system re-creates the fragment.
        fragment.displayNameChangeListener = displayNameChangeListener;
        return fragment;
    }

    public ThreadDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contact = getArguments().getParcelable(ThreadFragment.ARG_CONTACT);
        thread = getArguments().getParcelable(ThreadFragment.ARG_THREAD);
        // Seeded once from the thread; after this, only onSnoozeSuccess changes it.
        snoozeEndTime = thread.getSnoozeEndTime();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.thread_details, container, false);

        nameTextView = (TextView) rootView.findViewById(R.id.thread_details_name);
        nameTextView.setText(contact.getDisplayName());
        ThreadFragment.populateTextViewWithNumberForDisplay(
                (TextView) rootView.findViewById(R.id.thread_details_number), contact, thread);

        nameEditText = (EditText) rootView.findViewById(R.id.thread_details_name_edit);
        renameButton = rootView.findViewById(R.id.thread_details_rename);
        renameSaveButton = rootView.findViewById(R.id.thread_details_rename_save);
        // Only groups get rename listeners; for any other contact the rename button keeps the
        // visibility the layout gives it.
        if (contact.isGroup()) {
            renameButton.setVisibility(View.VISIBLE);
            renameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startEditingName();
                }
            });
            renameSaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveName();
                }
            });
        }

        snoozeStatusTextView = (TextView) rootView.findViewById(R.id.thread_details_snooze_status);
        snoozeButton = (Button) rootView.findViewById(R.id.thread_details_snooze);
        snoozeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until the snooze request or the dialog reports back.
                snoozeButton.setEnabled(false);
                // While snoozed, a press means unsnooze, which is posted at once with a null end
                // time. Otherwise the dialog lets the user pick the end time. Both paths report
                // back through this fragment's callbacks.
                if (isSnoozed()) {
                    SnoozeDialog.postSnooze(getActivity().getContentResolver(), thread, null,
                            ThreadDetailsFragment.this);
                } else {
                    SnoozeDialog snoozeDialog = SnoozeDialog.getInstance(ThreadDetailsFragment.this);
                    snoozeDialog.setTargetFragment(ThreadDetailsFragment.this, 0);
                    Bundle args = new Bundle();
                    args.putParcelable(ThreadFragment.ARG_THREAD, thread);
                    args.putParcelable(ThreadFragment.ARG_CONTACT, contact);
                    snoozeDialog.setArguments(args);
                    snoozeDialog.show(getFragmentManager(), SnoozeDialog.TAG);
                }
            }
        });
        // Called here so the labels match the state when the view is first built or rebuilt; it
        // reads the kept snoozeEndTime, not the thread.
        refreshSnoozeState();

        final CompoundButton readReceiptsSwitch =
                (CompoundButton) rootView.findViewById(R.id.thread_details_read_receipts);
        // The switch is filled before its listener is attached, so the initial value is neither
        // saved nor posted.
        readReceiptsSwitch.setChecked(thread.isReadReceiptsEnabled());
        readReceiptsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved locally before posting. A failed post shows a toast but leaves the switch
                // and the local setting as the user chose.
                thread.updateReadReceiptEnabled(buttonView.getContext().getContentResolver(), isChecked);
                postReadReceiptsEnabled(isChecked);
            }
        });

        return rootView;
    }

    /**
     * Leaves the name edit mode without saving.
     */
    public void reset() {
        if (nameEditText == null) {
            // The view has not been created yet.
            return;
        }

        final InputMethodManager imm = (InputMethodManager) nameEditText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);

        nameEditText.setVisibility(View.GONE);
        renameSaveButton.setVisibility(View.GONE);
        nameTextView.setVisibility(View.VISIBLE);
        // Brings the rename button back only for groups, as onCreateView does.
        renameButton.setVisibility(contact.isGroup() ? View.VISIBLE : View.GONE);
    }

    private void startEditingName() {
        // Prefills the field with the current name and puts the cursor after its last character.
        nameEditText.setText(contact.getDisplayName());
        nameEditText.setSelection(nameEditText.length());

        nameTextView.setVisibility(View.GONE);
        renameButton.setVisibility(View.GONE);
        nameEditText.setVisibility(View.VISIBLE);
        renameSaveButton.setVisibility(View.VISIBLE);

        // showSoftInput acts on the focused view, so the field takes focus first.
        nameEditText.requestFocus();
        final InputMethodManager imm = (InputMethodManager) nameEditText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(nameEditText, 0);
    }

    private void saveName() {
        // The text is trimmed, so a name of only spaces counts as empty; it is refused with a
        // toast, and the edit mode stays open because reset is not reached.
        final String newName = nameEditText.getText().toString().trim();
        if (TextUtils.isEmpty(newName)) {
            ErrorToast.show(R.string.thread_details_name_required);
            return;
        }

        // A name equal to the current one, e.g. " Team " trimmed to "Team" over "Team", skips the
        // update and the listener; the edit mode still closes.
        if (!newName.equals(contact.getDisplayName())) {
            // On failure the contact keeps its old name, so the name shown is read back from it.
            contact.updateGroupDisplayName(getActivity().getContentResolver(), newName);
            nameTextView.setText(contact.getDisplayName());

            final DisplayNameChangeListener listener = getDisplayNameChangeListener();
            if (listener != null) {
                // Passes the contact's name as it stands after the update, which is not always
                // newName.
                listener.onDisplayNameChange(contact.getDisplayName());
            }
        }

        reset();
    }

    /**
     * Tells the service, as a snooze does: it passes on no read receipt of this thread while they
     * are off, and answers the setting in the thread sync.
     */
    private void postReadReceiptsEnabled(boolean enabled) {
        // The value is sent as text, e.g. turning receipts off sends ReadReceiptsEnabled=false.
        final Map<String, String> data = new HashMap<>();
        data.put("ReadReceiptsEnabled", String.valueOf(enabled));
        // The thread is addressed by its participant hash in the path.
        final String url = String.format("https://messages.%s/threads/%s", "messaging.example",
                thread.getParticipantHash());

        // Runs on the shared BaseHttpAsyncTask executor. Success needs no action, since the
        // setting was already saved locally; every error kind shows the same toast.
        new HttpAsyncTask(new ChargeAuthenticatedHttpRequest("POST", url, data)) {
            @Override
            public void onSuccess(HttpResponse<String> response) {
            }

            @Override
            public void onClientError(HttpResponse<String> response) {
                ErrorToast.show(R.string.read_receipts_error);
            }

            @Override
            public void onServerError(HttpResponse<String> response) {
                ErrorToast.show(R.string.read_receipts_error);
            }

            @Override
            public void onNetworkError() {
                ErrorToast.show(R.string.read_receipts_error);
            }
        }.executeOnExecutor(BaseHttpAsyncTask.executor);
    }

    private DisplayNameChangeListener getDisplayNameChangeListener() {
        if (displayNameChangeListener == null) {
            // A re-created fragment has lost the listener given to newInstance; the thread
            // fragment it was shown with takes its place.
            final Fragment threadFragment = getFragmentManager().findFragmentByTag(ThreadFragment.TAG);
            // The instanceof test also handles no fragment being found (null); the listener then
            // stays null, and saveName skips it.
            if (threadFragment instanceof DisplayNameChangeListener) {
                displayNameChangeListener = (DisplayNameChangeListener) threadFragment;
            }
        }

        // Once found, the listener is cached in the field for later renames.
        return displayNameChangeListener;
    }

    private boolean isSnoozed() {
        // Compares whole seconds: e.g. 1,000,500 ms becomes 1,000 s, so an end time of 1,001 is
        // still snoozed and 1,000 is not. The 0 stored on unsnooze is never in the future.
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) < snoozeEndTime;
    }

    private void refreshSnoozeState() {
        final Context context = snoozeStatusTextView.getContext();
        if (isSnoozed()) {
            // End times at or beyond Tread.SNOOZE_FOREVER_TIME show as forever rather than as a
            // date.
            if (snoozeEndTime >= Tread.SNOOZE_FOREVER_TIME) {
                snoozeStatusTextView.setText(R.string.thread_details_snoozed_forever);
            } else {
                // The end time is converted back to milliseconds for DateUtils, e.g. 1,500 s
                // becomes 1,500,000 ms.
                snoozeStatusTextView.setText(context.getString(R.string.thread_details_snoozed_until,
                        DateUtils.formatDateTime(context, TimeUnit.SECONDS.toMillis(snoozeEndTime),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)));
            }
            snoozeButton.setText(R.string.thread_details_unsnooze);
        } else {
            snoozeStatusTextView.setText(R.string.thread_details_not_snoozed);
            snoozeButton.setText(R.string.thread_details_snooze);
        }
    }

    @Override
    public void onSnoozeSuccess(Long snoozeEndTime) {
        // A null end time means the thread is no longer snoozed and is stored as 0, which
        // isSnoozed reads as not snoozed.
        this.snoozeEndTime = snoozeEndTime == null ? 0 : snoozeEndTime;
        refreshSnoozeState();
        // Re-enabled only after the labels show the new state.
        snoozeButton.setEnabled(true);
    }

    @Override
    public void onSnoozeFailure() {
        // The kept end time is not changed, so the labels still show the state before the press.
        ErrorToast.show(R.string.thread_details_snooze_error);
        snoozeButton.setEnabled(true);
    }

    @Override
    public void onSnoozeCancel() {
        // The dialog was closed without a choice, so only the button is restored.
        snoozeButton.setEnabled(true);
    }
}
