/*
 * Shows one chat thread and lets the user send to it. Two cursor loaders feed the screen: one for
 * the thread's messages and one for its recipients. Typed text, with an optional GIF prefix, and
 * picked, captured or shared media are saved or prepared here and passed to the host activity's
 * XMPPActionListener. Typing state goes both ways: local edits go out through
 * LocalTypingIndicators, and remote chat states from the activity's TypingIndicators show a footer
 * and per-recipient avatars. Reaching the list top requests older history, one request at a time,
 * under an AtomicBoolean that the history-error receiver clears. Lifecycle order matters: onAttach
 * gets the listener, onCreate reads arguments, onCreateView builds views, onActivityCreated starts
 * the loaders, and onStart and onStop add and clear typing listeners.
 */
package co.zenvafen.messenger.messages;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Contact;
import co.zenvafen.messenger.core.CoreObject;
import co.zenvafen.messenger.core.Message;
import co.zenvafen.messenger.core.MessageBuilder;
import co.zenvafen.messenger.core.PhoneNumber;
import co.zenvafen.messenger.core.Recipient;
import co.zenvafen.messenger.core.Tread;
import co.zenvafen.messenger.onboarding.OnboardingFlags;
import co.zenvafen.messenger.photo.AvatarDownloader;
import co.zenvafen.messenger.photo.PhotoLoader;
import co.zenvafen.messenger.provider.ChargeContentProvider;
import co.zenvafen.messenger.provider.Contacts;
import co.zenvafen.messenger.provider.PhoneNumbers;
import co.zenvafen.messenger.provider.ThreadRecipients;
import co.zenvafen.messenger.provider.Threads;
import co.zenvafen.messenger.sync.ChargeContactStatusSync;
import co.zenvafen.messenger.util.Format;
import co.zenvafen.messenger.util.Log;
import co.zenvafen.messenger.view.EllipsisView;
import co.zenvafen.messenger.view.ErrorToast;
import co.zenvafen.messenger.view.PaperHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A {@link Fragment} that displays a chat thread screen.
 */
public class ThreadFragment extends Fragment
        implements ThreadDetailsFragment.DisplayNameChangeListener {

    public static final String TAG = "ThreadFragment";
    /**
     * NAME's hash code is the id of the messages loader and RECIPIENT_LOADER_ID's hash code is the
     * id of the recipient loader, so the two strings must hash to different values or initLoader
     * would hand back the same loader for both.
     */
    public static final String NAME = "ThreadFragment";
    public static final String RECIPIENT_LOADER_ID = "RecipientLoader";

    /**
     * Saved-state key that records whether the EXTRA_STREAM media passed in the arguments has
     * already been sent, so a recreated fragment does not send it a second time.
     */
    private static final String CONSUMED_EXTRA_MEDIA = "consumedExtraMedia";

    public static final String ARG_CONTACT = "CONTACT";
    public static final String ARG_THREAD = "THREAD";

    /**
     * Columns of the thread recipients, phone numbers and contacts tables combined for the joined
     * recipient query; each row of that query is turned into a Recipient in
     * RecipientReadReceiptLoaderCallbacks.
     */
    private static final String[] RECIPIENT_PROJECTION = ChargeContentProvider.combineTableProjections(
        ThreadRecipients.TABLE_PROJECTION, PhoneNumbers.TABLE_PROJECTION, Contacts.TABLE_PROJECTION);
    /**
     * Sort order for the recipient loader, ascending by phone number string.
     */
    private static final String RECIPIENT_ORDER_BY = "phone_numbers_phone_number ASC ";

    /**
     * Marker placed at index 0 of the input to flag a GIF message; the trailing space is part of
     * it, so it is five characters long, and its presence at the start drives gifEnabled and the
     * GIF button icon.
     */
    private static final String GIF_PREFIX = "+gif ";


    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; they only
     * need to differ from each other.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_SELECT_MEDIA = 2;
    private static final int REQUEST_VIDEO_CAPTURE = 10;

    private Contact contact;
    private Tread thread;
    private MessagesCursorAdapter messagesAdapter;
    private TypingIndicators typingIndicators;
    private LocalTypingIndicators localTypingIndicators;
    private ListView messagesListView;
    private ProgressBar messageHistoryProgressBar;
    private View typingIndicatorsFooterView;
    private EditText newMessageContent;
    /**
     * Tracks whether the input is in GIF mode; the GIF button, the text watcher and the send
     * button each set or clear it along with the button icon.
     */
    private boolean gifEnabled = false;
    private MessagesCursorLoaderCallbacks messagesCursorLoaderCallbacks;
    private EllipsisView ellipsisView;
    private Animator slideInAnimator;
    /**
     * Set once the shared EXTRA_STREAM media has been handed to MediaSelectionAsyncTask; saved and
     * restored across recreation.
     */
    private boolean consumedExtraMedia;

    /**
     * File prepared by FragmentMediaActionHandler before the camera is launched; onActivityResult
     * sends it and then sets this back to null.
     */
    private File cameraCaptureFile;

    private XMPPActionListener xmppActionListener;
    private ActionBar actionBar;
    private View chargeInviteButton;

    private TextView chargeStatusHeaderTextView;
    private View chargeStatusHeaderLayout;

    /**
     * Recipients whose phone number is not STATUS_REGISTERED, rebuilt by each
     * refreshInviteViewState call; showInviteHeader and the messages loader read it, so it must be
     * built before either runs.
     */
    private List<Recipient> nonChargeRecipients;

    /**
     * True once the thread is known to have a message with STATUS_SENT; the invite header is only
     * shown when this holds.
     */
    private boolean previouslySentMessage;

    /**
     * ImageView per group member keyed by phone number string, matching the keys passed to
     * onRecipientStateChanged; stays empty for one-to-one threads.
     */
    private final Map<String,ImageView> typingIndicatorAvatars = new HashMap<>();

    /**
     * True while a history request is outstanding. onScroll sets it with compareAndSet(false,
     * true), so only one request starts at a time. The receiver or a failed or skipped request
     * clears it.
     */
    private final AtomicBoolean fetchingHistory = new AtomicBoolean(false);

    /**
     * Set when a history request is accepted; the next messages load that grows the list shifts
     * the selection by the number of added rows and clears it.
     */
    private boolean shouldMoveListViewForHistory = false;

    /**
     * Use this factory method to create a new instance of this fragment using the
     * provided parameters.
     *
     * @return A new instance of fragment {@link ThreadFragment}.
     */
    public static ThreadFragment newInstance(Contact contact, Tread thread, Bundle extras) {
        // Both values are required because onCreate, onCreateView and later callbacks dereference
        // them without checks.
        if (contact == null || thread == null) {
            throw new AssertionError("Contact and Thread cannot be null.  Coder error");
        }
        final ThreadFragment fragment = new ThreadFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CONTACT, contact);
        args.putParcelable(ARG_THREAD, thread);
        // Extras are merged after CONTACT and THREAD, so an extras bundle with those keys would
        // replace them; extras also carry EXTRA_STREAM, INTENT_TYPE and EXTRA_TEXT, which onCreate
        // and onCreateView read.
        if (extras != null) {
            args.putAll(extras);
        }
        fragment.setArguments(args);
        Fragment threadDetailsFragment = new ThreadDetailsFragment();
        Bundle detailArgs = new Bundle();
        detailArgs.putParcelable(ARG_CONTACT,contact);
        detailArgs.putParcelable(ARG_THREAD, thread);
        threadDetailsFragment.setArguments(detailArgs);
        return fragment;
    }

    @Override
    public void onDisplayNameChange(final String newName) {
        actionBar.setTitle(newName);
    }

    public ThreadFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Sending, history requests and read receipts all go through the host activity, so an
        // activity without XMPPActionListener fails at attach time rather than at first use.
        if (!(activity instanceof XMPPActionListener)) {
            throw new AssertionError("Attached activity must implement " +
                XMPPActionListener.class.getSimpleName());
        }
        this.xmppActionListener = (XMPPActionListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh fragment has no saved state and starts with the flag false; a recreated one
        // restores it, which blocks a second send of the shared media.
        consumedExtraMedia = savedInstanceState != null &&
            savedInstanceState.getBoolean(CONSUMED_EXTRA_MEDIA, false);
        Bundle extras = getArguments();
        if (extras != null) {
            this.contact = extras.getParcelable(ARG_CONTACT);
            this.thread = extras.getParcelable(ARG_THREAD);
            // Loaded here but targeted at the typing footer only in onCreateView, once that view
            // exists.
            slideInAnimator = AnimatorInflater.loadAnimator(getActivity(), R.animator.message_receive);
            // Shared media is sent at most once per fragment instance and its recreations, through
            // the consumedExtraMedia flag.
            if (getArguments().containsKey(Intent.EXTRA_STREAM) && !consumedExtraMedia) {
                final Uri mediaUri = getArguments().getParcelable(Intent.EXTRA_STREAM);
                final String intentType = getArguments().getString("INTENT_TYPE");
                // Only types starting with image/ or video/ are sent; a missing or other type
                // still reaches the line that marks the media consumed, so it is dropped without
                // retry.
                if (!TextUtils.isEmpty(intentType)) {
                    if (intentType.startsWith("image/")) {
                        MediaSelectionAsyncTask.sendImageMessageAsync(getActivity(), mediaUri, thread,
                            xmppActionListener);
                    } else if (intentType.startsWith("video/")) {
                        MediaSelectionAsyncTask.sendVideoMessageAsync(getActivity(), mediaUri, thread,
                            xmppActionListener);
                    }
                }
                consumedExtraMedia = true;
            }

            // One receiver handles all four history error actions and filters them by participant
            // hash; onDestroy unregisters it.
            setHasOptionsMenu(true);
            IntentFilter filter = new IntentFilter();
            filter.addAction("co.zenvafen.messenger.intent.action.IQ_HISTORY_ERROR");
            filter.addAction("co.zenvafen.messenger.intent.action.IQ_HISTORY_ERROR_NOT_FOUND");
            filter.addAction("co.zenvafen.messenger.intent.action.IQ_HISTORY_ERROR_BAD_REQUEST");
            filter.addAction("co.zenvafen.messenger.intent.action.IQ_HISTORY_ERROR_SERVER_ERROR");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(historyResultReceiver,filter);

        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persist the consumed flag so onCreate skips resending shared media after a configuration
        // change.
        outState.putBoolean(CONSUMED_EXTRA_MEDIA, consumedExtraMedia);
    }

    @Override
    public void onDestroy() {
        // Matches the registration made in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(historyResultReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.thread, container, false);
        final ImageButton sendButton = (ImageButton) rootView.findViewById(R.id.new_message_send);
        // The send button starts in attachment mode; the text watcher switches it to send mode
        // once the input holds non-whitespace text.
        configureSendButtonForMedia(sendButton);
        // Created before the text watcher is attached, since every text change reports a chat
        // state through it.
        localTypingIndicators = new LocalTypingIndicators(xmppActionListener);
        newMessageContent = (EditText) rootView.findViewById(R.id.new_message_content);
        final ImageButton plusGIFButton = (ImageButton) rootView.findViewById(R.id.plus_gif);
        final View gifOnboardingView = rootView.findViewById(R.id.gif_onboarding);
        plusGIFButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                App.sendAnalyticsButtonPress("Plus Gif Button");
                if (!gifEnabled) {
                    // Replacing the empty range 0..0 inserts the whole prefix at the start of
                    // whatever is already typed, e.g. "cats" becomes "+gif cats".
                    newMessageContent
                        .getEditableText()
                        .replace(0, 0, GIF_PREFIX, 0, GIF_PREFIX.length());
                    plusGIFButton.setImageResource(R.drawable.icon_gif_remove);
                    gifEnabled = true;
                    newMessageContent.requestFocus();
                    // Focus and the soft keyboard are requested so the user can type the GIF
                    // search text right after the prefix.
                    final InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(newMessageContent, 0);

                    // The onboarding panel shows each time GIF mode is turned on until its close
                    // button or a GIF send sets the dismissed flag.
                    if (!OnboardingFlags.isGifThreadOnboardingDismissed(getActivity())) {
                        gifOnboardingView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Turning GIF mode off deletes the first GIF_PREFIX.length() characters of the
                    // input, which is where the prefix was inserted.
                    newMessageContent
                        .getEditableText()
                        .replace(0, GIF_PREFIX.length(), "");
                    plusGIFButton.setImageResource(R.drawable.icon_gif_add);
                    gifEnabled = false;

                    // Hiding the panel here sends an analytics event but does not set the
                    // dismissed flag, so it can show again next time.
                    if (gifOnboardingView.getVisibility() == View.VISIBLE) {
                        App.sendAnalyticsEvent("Thread Gif On Boarding: Dismissed");
                        gifOnboardingView.setVisibility(View.GONE);
                    }
                }
            }
        });

        // The close button is wired only while onboarding is not yet dismissed; pressing it hides
        // the panel and stores the flag so later views skip this.
        if (!OnboardingFlags.isGifThreadOnboardingDismissed(getActivity())) {
            final ImageButton gifInformationalDismissalButton =
                (ImageButton) rootView.findViewById(R.id.gif_onboarding_close);
            gifInformationalDismissalButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    gifOnboardingView.setVisibility(View.GONE);
                    OnboardingFlags.setGifThreadOnboardingDismissed(getActivity(), true);
                }
            });
        }

        newMessageContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.sendAnalyticsTap("Message Input");
            }
        });

        newMessageContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only input counts as empty. The button switches back to the
                // attachment action, and the chat state sent is ACTIVE instead of COMPOSING.
                if (TextUtils.getTrimmedLength(s) == 0) {
                    configureSendButtonForMedia(sendButton);
                    localTypingIndicators.onChatState(thread, TypingIndicators.ACTIVE);
                } else {
                    // Each non-empty change installs a fresh click listener on the send button, so
                    // the listener that runs is always from the latest change.
                    configureSendButtonForText(sendButton, gifOnboardingView, plusGIFButton);
                    localTypingIndicators.onChatState(thread, TypingIndicators.COMPOSING);

                    final String staticText = s.toString();

                    // Typing or pasting the prefix at the start turns GIF mode on, and editing it
                    // away turns it off, so gifEnabled follows the text as well as the button.
                    if (staticText.startsWith(GIF_PREFIX)) {
                        plusGIFButton.setImageResource(R.drawable.icon_gif_remove);
                        gifEnabled = true;
                    } else if (gifEnabled) {
                        gifEnabled = false;
                        plusGIFButton.setImageResource(R.drawable.icon_gif_add);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Text shared into the thread prefills the input; setText runs after the watcher is added,
        // so it also switches the button to send mode and reports COMPOSING.
        final CharSequence textMessage = getArguments().getCharSequence(Intent.EXTRA_TEXT);
        if (!TextUtils.isEmpty(textMessage)) {
            newMessageContent.setText(textMessage);
        }

        // Initial recipients read straight from the provider, keyed by phone number string; a
        // repeated number keeps the last recipient. The recipient loader later replaces this map.
        final Collection<Recipient> threadRecipients = thread.fetchThreadRecipients(getActivity().getContentResolver(), true);
        final Map<String,Recipient> recipients = new HashMap<>();
        for(Recipient recipient : threadRecipients) {
            recipients.put(recipient.getPhoneNumber().getPhoneNumber(), recipient);
        }

        // The adapter starts with no cursor; MessagesCursorLoaderCallbacks swaps one in when the
        // first load finishes.
        messagesAdapter = new MessagesCursorAdapter(getActivity(), null, 0, thread, this.contact,recipients);
        messagesListView = (ListView) rootView.findViewById(R.id.messages);
        // Inflated with the list as parent only for layout params; the footer is attached and
        // detached as remote chat states arrive.
        typingIndicatorsFooterView = inflater.inflate(R.layout.typing_indicators_footer, messagesListView, false);
        slideInAnimator.setTarget(typingIndicatorsFooterView);

        ellipsisView = (EllipsisView) typingIndicatorsFooterView.findViewById(R.id.ellipsis_view);
        final LinearLayout typingIndicatorsAvatarContainer = (LinearLayout) typingIndicatorsFooterView.findViewById(R.id.avatar_container);

        // Group threads get one hidden avatar per recipient in the footer; onRecipientStateChanged
        // shows or hides each by phone number.
        if (this.contact.isGroup()) {
            for(Recipient recipient: recipients.values()) {
                final Contact contact = recipient.getPhoneNumber().getContact();
                final ImageView typingIndicatorAvatar = (ImageView) inflater.inflate(R.layout.typing_indicator_avatar, typingIndicatorsAvatarContainer, false);
                AvatarDownloader.getInstance().setImageView(getActivity(), contact, typingIndicatorAvatar, AvatarDownloader.Shape.CIRCLE);
                typingIndicatorAvatar.setVisibility(View.GONE);
                typingIndicatorsAvatarContainer.addView(typingIndicatorAvatar);
                typingIndicatorAvatars.put(recipient.getPhoneNumber().getPhoneNumber(), typingIndicatorAvatar);
            }
        }

        // Before KitKat a ListView supports header and footer views only if one was added before
        // setAdapter. Adding and then removing the footer around setAdapter makes the list wrap
        // the adapter, so the later header and footer calls work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            messagesListView.setAdapter(messagesAdapter);
        } else {
            messagesListView.addFooterView(typingIndicatorsFooterView);
            messagesListView.setAdapter(messagesAdapter);
            messagesListView.removeFooterView(typingIndicatorsFooterView);
        }

        View messageHistoryFetchingHeader = inflater.
            inflate(R.layout.message_history_fetching, messagesListView, false);

        // The history header takes list position 0, so onScroll has to skip it when looking for
        // the first message row.
        messagesListView.addHeaderView(messageHistoryFetchingHeader);
        messageHistoryProgressBar = (ProgressBar) messageHistoryFetchingHeader.
            findViewById(R.id.message_history_progress);
        // With full history the progress bar is GONE and takes no space; otherwise it is
        // INVISIBLE, keeping its space until a request makes it VISIBLE.
        if (thread.hasFullHistory()) {
            messageHistoryProgressBar.setVisibility(View.GONE);
        } else {
            messageHistoryProgressBar.setVisibility(View.INVISIBLE);
        }

        // The scroll listener hides the keyboard, pauses photo loading on fling and triggers
        // history requests at the top.
        messagesListView.setOnScrollListener(scrollListener);

        chargeStatusHeaderTextView = (TextView)rootView.findViewById(R.id.charge_status_header_text);
        chargeInviteButton = rootView.findViewById(R.id.invite_button);
        chargeStatusHeaderLayout = rootView.findViewById(R.id.charge_status_header);

        // The check for an earlier sent message, STATUS_SENT, runs only when the contact has a latest
        // message. Otherwise the flag keeps its current value.
        if (this.contact.getLatestMessageId() != CoreObject.UNPOPULATED_VALUE) {
            final Message latestSentMessage = Message.fetchLatestMessageWithStatus(getActivity().getContentResolver(),
                thread.getId(), Message.STATUS_SENT);
            previouslySentMessage = latestSentMessage != null;
        }


        // Sets the invite header from the local recipient map; the recipient loader calls
        // refreshInviteViewState again whenever its data arrives.
        refreshInviteViewState(recipients);
        ChargeContactStatusSync.verifyChargeContacts(getActivity().getContentResolver(),
                recipients.keySet());

        return rootView;
    }


    /**
     * Rebuilds nonChargeRecipients and resets the header to hidden with no listeners, then shows
     * it only if some recipient is unregistered and a sent message exists. For example, three
     * recipients with one unregistered and previouslySentMessage true show the header for that one
     * person; with previouslySentMessage false it stays hidden.
     */
    private void refreshInviteViewState(final Map<String,Recipient> recipients) {
        nonChargeRecipients = new ArrayList<Recipient>();
        for(Recipient recipient: recipients.values()) {
            if (recipient.getPhoneNumber().getChargeStatus() != PhoneNumber.STATUS_REGISTERED) {
                nonChargeRecipients.add(recipient);
            }
        }

        chargeStatusHeaderLayout.setVisibility(View.GONE);
        chargeStatusHeaderTextView.setOnClickListener(null);
        chargeInviteButton.setOnClickListener(null);
        if (!nonChargeRecipients.isEmpty() && previouslySentMessage) {
            showInviteHeader();
        }
    }

    /**
     * Requires a non-empty nonChargeRecipients, since the single-recipient branch calls
     * iterator().next(). Two or more give a count, e.g. three give "3 recipients"; one gives the
     * contact's first name, or the display name if there is no first name.
     */
    private void showInviteHeader() {
        String inviteeName;
        if(nonChargeRecipients.size() > 1) {
            inviteeName = String.format("%s recipients", nonChargeRecipients.size());
        } else {
            Contact contact = nonChargeRecipients.iterator().next().getPhoneNumber().getContact();
            if(contact.getFirstName() != null) {
                inviteeName = contact.getFirstName();
            } else {
                inviteeName = contact.getDisplayName();
            }
        }

        chargeStatusHeaderTextView.setText(getResources().getString(R.string.thread_charge_status, inviteeName));

        // The listener reads the nonChargeRecipients field when clicked, so the dialog gets the
        // list from the latest refresh, not the one at setup time.
        final View.OnClickListener chargeInviteOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final InviteDialog inviteDialog = (InviteDialog) InviteDialog.newInstance(nonChargeRecipients);
                inviteDialog.show(getActivity().getFragmentManager(), "inviteDialog");
            }
        };
        chargeStatusHeaderTextView.setOnClickListener(chargeInviteOnClickListener);
        chargeInviteButton.setOnClickListener(chargeInviteOnClickListener);

        chargeStatusHeaderLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses an existing loader with the same id after a configuration change, so
        // the callbacks get the cached cursor instead of a new query.
        messagesCursorLoaderCallbacks= new MessagesCursorLoaderCallbacks();
        final RecipientReadReceiptLoaderCallbacks recipientReadReceiptLoaderCallbacks =
            new RecipientReadReceiptLoaderCallbacks();

        getLoaderManager().initLoader(NAME.hashCode(), null, messagesCursorLoaderCallbacks);
        getLoaderManager().initLoader(RECIPIENT_LOADER_ID.hashCode(), null,
            recipientReadReceiptLoaderCallbacks);

        // Grab DrawerToggle object from activity and disable it so we can use the back arrow.
        ((MainActivity) getActivity()).getDrawerToggle().setDrawerIndicatorEnabled(false);

        // Grab ActionBar from activity and set title and image
        actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // Title is the contact's display name with its circular avatar; the subtitle uses the same
        // group-count or formatted-number rules as populateTextViewWithNumberForDisplay.
        if (actionBar != null) {
            final Drawable drawable = AvatarDownloader.getInstance().getDrawableForContact(getActivity(),
                contact, AvatarDownloader.Shape.CIRCLE, null);
            actionBar.setIcon(drawable);
            actionBar.setTitle(contact.getDisplayName());
            final String phoneNumberDisplay;
            if (contact.isGroup()) {
                phoneNumberDisplay = getString(R.string.thread_group_recipients,
                    contact.getRecipientCount());
            } else {
                final String phoneNumber = thread.getPhoneNumber().getPhoneNumber();
                phoneNumberDisplay = Format.numberForDisplay(phoneNumber,
                    Format.getRegionCodeFromNumber(phoneNumber));
            }
            actionBar.setSubtitle(phoneNumberDisplay);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        App.sendAnalyticsScreenView("Thread");
        // The thread URI is the key for the typing listener; onStop builds the same URI to clear
        // it.
        final Uri uri = ContentUris.withAppendedId(Threads.CONTENT_URI, thread.getId());
        try {
            // The cast failure is rethrown with a message naming the interface the host activity
            // must implement.
            typingIndicators = ((TypingIndicators.HasThreadTypingIndicators)getActivity()).getTypingIndicators();
        } catch (ClassCastException cce) {
            throw new ClassCastException(getActivity().toString() + " must implement " +
                TypingIndicators.HasThreadTypingIndicators.class.getSimpleName());
        }

        typingIndicators.setListener(uri, new TypingIndicators.Listener() {
            @Override
            public void onRecipientStateChanged(final String phoneNumberString, final int chatState) {
                // Per-recipient updates only matter for groups, whose avatars were built in
                // onCreateView; one-to-one threads rely on onUriStateChanged alone.
                if (contact.isGroup()) {
                    final ImageView imageView = typingIndicatorAvatars.get(phoneNumberString);
                    if (imageView == null) {
                        Log.e(this, "Unknown Phone number");
                    } else {
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                // ACTIVE hides this recipient's avatar and COMPOSING shows it;
                                // any other value leaves it as it is.
                                switch(chatState) {
                                    case TypingIndicators.ACTIVE:
                                        imageView.setVisibility(View.GONE);
                                        break;
                                    case TypingIndicators.COMPOSING:
                                        imageView.setVisibility(View.VISIBLE);
                                        break;
                                }
                            }
                        };

                        // Typing callbacks may arrive on any thread; views are touched directly on
                        // the main thread and otherwise posted to the list view's queue.
                        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                            runnable.run();
                        } else {
                            messagesListView.post(runnable);
                        }
                    }
                }
            }

            @Override
            public void onUriStateChanged(final int chatState) {
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        switch(chatState) {
                            case TypingIndicators.ACTIVE:
                                // The footer count guards keep the typing footer from being added
                                // twice or removed when it is absent. Only ACTIVE and COMPOSING
                                // are handled; any other chat state is ignored.
                                if (messagesListView.getFooterViewsCount() > 0) {
                                    messagesListView.removeFooterView(typingIndicatorsFooterView);
                                }
                                ellipsisView.stop();
                                break;
                            case TypingIndicators.COMPOSING:
                                if (messagesListView.getFooterViewsCount() == 0) {
                                    messagesListView.addFooterView(typingIndicatorsFooterView);
                                }
                                ellipsisView.start();
                                // The slide-in animation runs on every COMPOSING state, even when
                                // the footer was already showing.
                                slideInAnimator.start();
                                break;
                        }
                    }
                };
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    runnable.run();
                } else {
                    messagesListView.post(runnable);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.thread, menu);
        // Calling dials the thread's single phone number, so the item is hidden and disabled for
        // groups.
        if(contact.isGroup()) {
            menu.findItem(R.id.action_call).setEnabled(false).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_call:
                result = handleActionCall();
                break;
            case R.id.action_info:
                result = handleActionInfo();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Toggles the details panel by the PaperHolder's state. When it is showing, a transaction with
     * no fragment operations is committed to record a back-stack entry; otherwise that entry is
     * popped. Always returns true, so the item counts as handled.
     */
    private boolean handleActionInfo() {
        PaperHolder threadPaperHolder =
            (PaperHolder)getActivity().findViewById(R.id.thread_container);
        FragmentManager fm = getFragmentManager();
        if (threadPaperHolder.isShowing()) {
            // Commit operation to backstack
            App.sendAnalyticsButtonPress("Thread Open Settings");
            fm.beginTransaction().
                addToBackStack("ThreadDetailsFragment").
                commit();
        } else {
            App.sendAnalyticsButtonPress("Thread Settings Close Right");
            fm.popBackStack();
        }
        return true;
    }

    private boolean handleActionCall() {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call
        // itself.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + thread.getPhoneNumber().getPhoneNumber()));
        App.sendAnalyticsButtonPress("Call Action Button");

        // resolveActivity returns null when no installed app handles tel: URIs; startActivity
        // would then throw, so a dialog is shown instead.
        if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
            App.sendAnalyticsEvent("Call Action Failed");
            new AlertDialog.Builder(getActivity())
                .setMessage(R.string.call_action_failed)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        } else {
            startActivity(intent);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        final InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden whenever the thread goes to the background.
        imm.hideSoftInputFromWindow(newMessageContent.getWindowToken(), 0);
    }

    @Override
    public void onStop() {
        final Uri uri = ContentUris.withAppendedId(Threads.CONTENT_URI, thread.getId());
        // Removes the listeners that onStart registered for the same thread URI, so no typing
        // callbacks touch this fragment's views while it is stopped.
        typingIndicators.clearListeners(uri);
        super.onStop();
    }

    public Tread getThread() {
        return thread;
    }

    /**
     * Attachment mode: the button shows the attachment icon and opens the media selection dialog,
     * which calls back into mediaActionHandler.
     */
    private void configureSendButtonForMedia(final ImageButton sendButton) {
        sendButton.setImageResource(R.drawable.icon_attachment);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.sendAnalyticsButtonPress("Camera Button");
                final MediaSelectionDialog mediaSelectionDialog = MediaSelectionDialog.getInstance(
                    mediaActionHandler);
                mediaSelectionDialog.show(getFragmentManager(), "MediaSelection");
            }
        });
    }

    /**
     * Send mode. A message starting with the GIF prefix marks onboarding dismissed and resets GIF
     * mode, but the prefix stays in the sent text: trim only strips outer whitespace, so "+gif
     * cats" goes out as "+gif cats". Input that trims to empty sends nothing.
     */
    private void configureSendButtonForText(final ImageButton sendButton,
        final View gifOnboardingView, final ImageButton plusGIFButton) {
        sendButton.setImageResource(R.drawable.icon_send);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String content = newMessageContent.getText().toString();
                if (content.startsWith(GIF_PREFIX)) {
                    gifOnboardingView.setVisibility(View.GONE);
                    OnboardingFlags.setGifThreadOnboardingDismissed(getActivity(), true);
                    App.sendAnalyticsEvent("Thread Gif On Boarding: Send");
                    plusGIFButton.setImageResource(R.drawable.icon_gif_add);
                    gifEnabled = false;
                }

                final String contentToSend = content.trim();
                if (!TextUtils.isEmpty(contentToSend)) {
                    App.sendAnalyticsButtonPress("Message Send Button");
                    // The message is saved locally with STATUS_SENDING under a new random UUID
                    // before the listener sends it, so it appears in the list at once through the
                    // messages loader.
                    final Message message = new MessageBuilder()
                        .withContent(contentToSend)
                        .withUUID(UUID.randomUUID().toString())
                        .withThreadId(thread.getId())
                        .withAuthor(App.getAccount().name)
                        .withTimestamp(new Date())
                        .withStatus(Message.STATUS_SENDING)
                        .build();

                    Message.saveMessage(getActivity().getContentResolver(), thread, message);
                    App.sendAnalyticsXMPPEvent("message sent", null);
                    xmppActionListener.onSend(thread, message);
                    // Clearing the input fires the watcher, which switches the button back to
                    // attachment mode and reports ACTIVE.
                    newMessageContent.setText("");
                }
            }
        });
    }

    /**
     * Photo and video capture store the file they prepared in cameraCaptureFile for
     * onActivityResult; if preparing it throws IOException, the error is logged, no camera starts
     * and the field keeps its previous value.
     */
    private final MediaActionHandler mediaActionHandler = new MediaActionHandler() {
        @Override
        public void handlePhotoCaptureAction() {
            try {
                cameraCaptureFile = FragmentMediaActionHandler.startPhotoCaptureAction(ThreadFragment.this, REQUEST_IMAGE_CAPTURE);
            } catch (IOException e) {
                Log.e(ThreadFragment.this, "Unable to create required file for start photo action", e);
            }
        }

        @Override
        public void handleVideoCaptureAction() {
            try {
                cameraCaptureFile = FragmentMediaActionHandler.startVideoCaptureAction(ThreadFragment.this, REQUEST_VIDEO_CAPTURE);
            } catch (IOException e) {
                Log.e(ThreadFragment.this, "Unable to create required file for start video action", e);
            }
        }

        @Override
        public void handleDiskMediaAction() {
            // Any MIME type can be picked; onActivityResult checks the returned type and only
            // sends images and videos.
            final Intent intent = new Intent();
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent,
                    getResources().getString(R.string.select_photo_dialog_title)),
                    REQUEST_SELECT_MEDIA);
        }

        @Override
        public void handleSendLocationAction() {
            LocationHelper.sendLocationMessage(ThreadFragment.this.getActivity(),
                thread,
                xmppActionListener);
        }
    };

    /**
     * Same formatting as the action bar subtitle: a group shows its recipient count, a one-to-one
     * thread its phone number formatted for the region derived from the number.
     */
    public static void populateTextViewWithNumberForDisplay(TextView textView, Contact contact, Tread thread) {
        if (contact.isGroup()) {
            textView.setText(textView.getContext().getString(
                R.string.thread_group_recipients, contact.getRecipientCount()));
        } else {
            final String phoneNumber = thread.getPhoneNumber().getPhoneNumber();
            textView.setText(Format.numberForDisplay(phoneNumber,
                Format.getRegionCodeFromNumber(phoneNumber)));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK sends anything; RESULT_CANCELED only logs analytics and, for photo
        // capture, drops the prepared file reference.
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case REQUEST_IMAGE_CAPTURE:
                    // The capture file must exist on disk before it is sent; scanFile adds it to
                    // the media store, then the field is cleared so a later result cannot resend
                    // it.
                    if (cameraCaptureFile != null && cameraCaptureFile.exists()) {
                        App.sendAnalyticsEvent("Camera Selected Image");
                        MediaScannerConnection.scanFile(App.getContext(), new String[]{cameraCaptureFile.getAbsolutePath()}, null, null);
                        MediaSelectionAsyncTask.sendImageMessageAsync(getActivity(), Uri.fromFile(cameraCaptureFile), thread, xmppActionListener);
                        cameraCaptureFile = null;
                    } else {
                        ErrorToast.show(R.string.unable_to_send_media_error);
                    }
                    break;
                case REQUEST_SELECT_MEDIA:
                    // The braces open a block that scopes mimeType to this case; its break is
                    // inside that block.
                    App.sendAnalyticsEvent("Image Picker Selected Image"); {
                    final String mimeType = getActivity().getContentResolver().getType(data.getData());
                    // The type comes from the content resolver; null or a type containing neither
                    // "image" nor "video" shows an unsupported-media toast.
                    if (mimeType == null) {
                        Log.d(this, "Could not determine mime type for " + data.getData());
                        ErrorToast.show(R.string.toast_unsupported_media_type);
                    } else if (mimeType.contains("image")) {
                        MediaSelectionAsyncTask.sendImageMessageAsync(getActivity(), data.getData(), thread, xmppActionListener);
                    } else if (mimeType.contains("video")) {
                        MediaSelectionAsyncTask.sendVideoMessageAsync(getActivity(), data.getData(), thread, xmppActionListener);
                    } else {
                        Log.e(this, "Unhandled mime type of " + mimeType);
                        ErrorToast.show(R.string.toast_unsupported_media_type);
                    }
                    break;
                }
                case REQUEST_VIDEO_CAPTURE:
                    if (cameraCaptureFile != null && cameraCaptureFile.exists()) {
                        App.sendAnalyticsEvent("Camera Selected Video");
                        MediaScannerConnection.scanFile(App.getContext(), new String[]{cameraCaptureFile.getAbsolutePath()}, null, null);
                        MediaSelectionAsyncTask.sendVideoMessageAsync(getActivity(), Uri.fromFile(cameraCaptureFile), thread, xmppActionListener);
                        cameraCaptureFile = null;
                    } else {
                        ErrorToast.show(R.string.unable_to_send_media_error);
                    }
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            switch(requestCode) {
                case REQUEST_IMAGE_CAPTURE:
                    App.sendAnalyticsEvent("Camera Cancelled");
                    cameraCaptureFile = null;
                    break;
                case REQUEST_SELECT_MEDIA:
                    App.sendAnalyticsEvent("Image Picker Cancelled");
                    break;
            }
        }
    }

    /**
     * Loads the thread's non-deleted messages, oldest first, into the messages adapter.
     */
    private class MessagesCursorLoaderCallbacks
        implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            final String selectionArgs[] = {String.valueOf(thread.getId())};

            return new CursorLoader(getActivity(),
                MessagesCursorAdapter.QUERY_URI,
                MessagesCursorAdapter.MESSAGES_PROJECTION,
                "messages_thread_id = ? AND messages_is_deleted = 0 ",
                selectionArgs,
                "messages_timestamp ASC"
            );
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Counts before and after the swap measure how many rows a history fetch added. With
            // the first visible position at 2 and 20 messages growing to 45, the selection moves
            // to 27, keeping the same message in place.
            final int currentMessageCount = messagesAdapter.getCount();
            messagesAdapter.swapCursor(data);
            final int newMessageCount = messagesAdapter.getCount();

            if (shouldMoveListViewForHistory && currentMessageCount < newMessageCount) {
                messagesListView.setSelection(messagesListView.getFirstVisiblePosition() +
                    newMessageCount - currentMessageCount);
                shouldMoveListViewForHistory = false;
            }

            // The latest successful message is read on every load. It feeds previouslySentMessage,
            // the read receipt and the invite header.
            final ContentResolver contentResolver = getActivity().getContentResolver();

            final Message message = Message.fetchLatestSuccessfulMessageForThread(
                    contentResolver,
                    thread.getId());

            // Once true this stays true for the life of the view, even if a later load finds no
            // message with STATUS_SENT.
            previouslySentMessage = previouslySentMessage ||
                (
                    message != null &&
                    message.getStatus() == Message.STATUS_SENT
                );

            // Read marking and the invite header only happen while the fragment is resumed, so
            // loads in the background leave the thread unread.
            if (ThreadFragment.this.isResumed()) {
                // Fire off thread that sets the thread as read and then
                // sends the remote account a message that we've read the given message
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Marking read runs off the main thread; a receipt goes out only if
                        // markRead returns true and the message was written by someone other than
                        // the current account.
                        final long threadId = thread.getId();
                        final boolean updatedThread = Tread.markRead(contentResolver,
                            threadId, thread.getContactId());

                        if (updatedThread && message != null &&
                            !App.getAccount().name.equals(message.getAuthor())) {

                            xmppActionListener.onSendLatestReadMessage(message);
                        }
                    }
                }).start();
                // A newly sent message can make the invite header appear without a recipient
                // reload.
                if(!nonChargeRecipients.isEmpty() && message != null &&
                    message.getStatus() == Message.STATUS_SENT) showInviteHeader();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The adapter drops its cursor when the loader resets, so it keeps no reference to the
            // old data.
            messagesAdapter.swapCursor(null);
        }
    }

    /**
     * Loads the thread's recipients joined with phone numbers and contacts, using the
     * join_contacts query parameter, and pushes them into the adapter and the invite header.
     */
    private class RecipientReadReceiptLoaderCallbacks
        implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Uri threadRecipientWithContactUri = ThreadRecipients.CONTENT_URI.buildUpon()
                .appendPath("threads")
                .appendPath(String.valueOf(thread.getId()))
                .appendQueryParameter("join_contacts", Boolean.TRUE.toString())
                .build();
            return new CursorLoader(getActivity(),
                threadRecipientWithContactUri,
                RECIPIENT_PROJECTION,
                null,
                null,
                RECIPIENT_ORDER_BY);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Keyed by phone number string; a number that appears twice keeps the later row.
            final Map<String,Recipient> recipientMap = new HashMap<String,Recipient>();
            // A cursor handed back again (after a rotation, say) is still past its last row.
            data.moveToPosition(-1);
            // moveToNext from position -1 visits every row; an empty cursor yields an empty map,
            // which hides the invite header.
            while (data.moveToNext()) {
                final Recipient recipient = Recipient.fromCursor(data);
                recipientMap.put(recipient.getPhoneNumber().getPhoneNumber(), recipient);
            }
            messagesAdapter.setRecipients(recipientMap);
            refreshInviteViewState(recipientMap);
            // Row views are rebound so they reflect the new recipient data even when the messages
            // cursor did not change.
            messagesAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }

    /**
     * Acts only for this thread's participant hash and only while a fetch is pending;
     * compareAndSet(true, false) clears the pending flag, so the next scroll to the top can
     * request again.
     */
    private BroadcastReceiver historyResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String participantHash =
                intent.getStringExtra("co.zenvafen.messenger.intent.extra.EXTRA_PARTICIPANT_HASH");
            if (thread.getParticipantHash().equals(participantHash) &&
                fetchingHistory.compareAndSet(true,false)) {

                messageHistoryProgressBar.setVisibility(View.INVISIBLE);

                switch(intent.getAction()) {
                    case "co.zenvafen.messenger.intent.action.IQ_HISTORY_ERROR_BAD_REQUEST":
                        break;
                    // NOT_FOUND means there is no older history: the thread is marked full and the
                    // bar is removed, so onScroll stops requesting. Other errors only re-enable
                    // requests.
                    case "co.zenvafen.messenger.intent.action.IQ_HISTORY_ERROR_NOT_FOUND":
                        thread.setHasFullHistory(true);
                        messageHistoryProgressBar.setVisibility(View.GONE);
                        break;
                    case "co.zenvafen.messenger.intent.action.IQ_HISTORY_ERROR_SERVER_ERROR":
                        break;
                    case "co.zenvafen.messenger.intent.action.IQ_HISTORY_ERROR":
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Any scroll motion hides the keyboard; photo loading pauses during a fling and resumes in the
     * other scroll states.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            if (scrollState != SCROLL_STATE_IDLE) {
                final InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(newMessageContent.getWindowToken(), 0);
            }

            if (scrollState == SCROLL_STATE_FLING) {
                PhotoLoader.getInstance().pause();
            } else {
                PhotoLoader.getInstance().resume();
            }
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem,
            final int visibleItemCount, final int totalItemCount) {
            // True when the list has rows and position 0, the history header, is on screen, so it
            // means the user has reached the top.
            final boolean isScrollingUp = totalItemCount > 0 && firstVisibleItem == 0;

            // compareAndSet makes repeated onScroll calls at the top start only one request until
            // the flag is cleared.
            if (isScrollingUp && (!thread.hasFullHistory()) &&
                fetchingHistory.compareAndSet(false,true)) {

                // Find the first visible item backed by a cursor, skipping items
                // without one such as the history header
                Cursor cursor = null;
                int i = 0;
                // Header views return null from getItemAtPosition, so the loop skips them until it
                // reaches a message row. For example, firstVisibleItem 0 gives null for the
                // header, then the cursor at position 1.
                while((firstVisibleItem + i < totalItemCount) && cursor == null) {
                    cursor = (Cursor)view.getItemAtPosition(firstVisibleItem + i);
                    i++;
                }

                // No message row means there is nothing to anchor a request, so the flag is
                // released right away.
                if (cursor == null) {
                    fetchingHistory.compareAndSet(true,false);
                } else {
                    // CursorAdapter.getItem moves its cursor to that row, so fromCursor reads the
                    // oldest visible message, whose UUID anchors the history request.
                    final Message message = Message.fromCursor(cursor);
                    final boolean requestSuccess = xmppActionListener.onRequestMessageHistory(
                        message.getUUID(), thread.getParticipantHash());
                    // An accepted request shows the progress bar and arms the selection shift for
                    // the next load; a rejected one releases the flag so a later scroll can try
                    // again.
                    if (requestSuccess) {
                        messageHistoryProgressBar.setVisibility(View.VISIBLE);
                        shouldMoveListViewForHistory = true;
                    } else {
                        fetchingHistory.compareAndSet(true, false);
                    }
                }
            }
        }
    };
}
