/*
 * Hosts the messenger's main screen: a contacts list with a search panel above it, a thread view
 * that replaces both, and a navigation drawer showing the user's profile. On create, an
 * unauthenticated user is sent to account setup and the activity finishes; otherwise message
 * states left over from an interrupted run are reset, the toolbar, drawer and import dialog are
 * built, and the XMPP service is started. Each start binds the XMPP and notifier services, and
 * each resume registers local receivers for import progress and chat states, starts the import
 * service and routes the launch intent to a thread. Back stack entry names also record view state:
 * onBackStackChanged and the notifier's active-thread getter both read the top entry's name.
 */
package co.zenvafen.messenger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import co.zenvafen.messenger.contacts.ContactsFragment;
import co.zenvafen.messenger.core.Contact;
import co.zenvafen.messenger.core.Message;
import co.zenvafen.messenger.core.Profile;
import co.zenvafen.messenger.core.Tread;
import co.zenvafen.messenger.db.DB;
import co.zenvafen.messenger.http.BaseHttpAsyncTask;
import co.zenvafen.messenger.http.ChargeAuthenticatedHttpRequest;
import co.zenvafen.messenger.http.ChargeHttpRequest;
import co.zenvafen.messenger.http.HttpAsyncTask;
import co.zenvafen.messenger.http.HttpException;
import co.zenvafen.messenger.http.HttpResponse;
import co.zenvafen.messenger.http.HttpResponseUnsuccessfulException;
import co.zenvafen.messenger.messages.ThreadDetailsFragment;
import co.zenvafen.messenger.messages.ThreadFragment;
import co.zenvafen.messenger.messages.TypingIndicators;
import co.zenvafen.messenger.messages.XMPPActionListener;
import co.zenvafen.messenger.photo.AvatarDownloader;
import co.zenvafen.messenger.photo.ChargeRenderScript;
import co.zenvafen.messenger.preferences.ProfileNameDialog;
import co.zenvafen.messenger.provider.Contacts;
import co.zenvafen.messenger.provider.Messages;
import co.zenvafen.messenger.search.SearchFragment;
import co.zenvafen.messenger.service.IActiveThreadGetter;
import co.zenvafen.messenger.service.ImportService;
import co.zenvafen.messenger.service.NotifierService;
import co.zenvafen.messenger.service.XMPPService;
import co.zenvafen.messenger.sync.ChargeContactStatusSync;
import co.zenvafen.messenger.util.ImageUtil;
import co.zenvafen.messenger.util.Log;
import co.zenvafen.messenger.view.PaperHolder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the listener for search, XMPP actions, typing indicators and back stack changes, so the
 * fragments it hosts reach services and navigation through this activity.
 */
public class MainActivity extends AppCompatActivity implements SearchFragment.OnSearchFragmentInteractionListener,
        XMPPActionListener, TypingIndicators.HasThreadTypingIndicators,
        FragmentManager.OnBackStackChangedListener {
    /**
     * The four keys below name the launch intent extras that routeIntent reads to decide which
     * thread, if any, to open.
     */
    public static final String CONTACT_KEY = "contact";
    public static final String THREAD_KEY = "thread";
    public static final String THREAD_PARTICIPANT_HASH_KEY = "threadParticipantHash";
    public static final String SHOW_CONTACTS_FRAGMENT = "showContactsFragment";

    /**
     * Built in onCreate and driven only by importBroadcastReceiver, which is registered between
     * onResume and onPause.
     */
    private ProgressDialog importingDialog;
    /**
     * Holds the binder from the last connection; use it only while xmppServiceBound is true, as
     * the XMPP action methods do.
     */
    private XMPPService.XMPPBinder xmpp;

    private boolean xmppServiceBound = false;
    private boolean notifierServiceBound = false;

    /**
     * Created at the end of the authenticated branch of onCreate; the chat-state receiver writes
     * into it and getTypingIndicators hands it out.
     */
    private TypingIndicators threadTypingIndicators;

    private DrawerLayout drawerLayout;
    /**
     * The NavigationView returned by initializeNavigationView, passed to isDrawerOpen and
     * closeDrawer.
     */
    private View drawerContent;
    private ActionBarDrawerToggle drawerToggle;
    private InputMethodManager imm;

    /**
     * Broadcast receiver to listen for import-related events from ImportService.
     */
    private BroadcastReceiver importBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The status action carries progress and failure extras together, so one broadcast can
            // both move the bar and raise an error dialog.
            switch (intent.getAction()) {
                case "co.zenvafen.messenger.intent.action.IMPORT_BEGAN":
                    // Show comes before the progress reset so a reused dialog from an earlier
                    // import starts again at 0.
                    importingDialog.show();
                    importingDialog.setProgress(0);

                    // Pause the avatar downloader until imports are finished.
                    AvatarDownloader.getInstance().pause();

                    break;
                case "co.zenvafen.messenger.intent.action.IMPORT_COMPLETE":
                    // Let the avatar downloader continue downloading avatars after imports.
                    AvatarDownloader.getInstance().resume();

                    importingDialog.dismiss();

                    // Verify the status of all Charge contacts.
                    ChargeContactStatusSync.verifyAllChargeContacts(getContentResolver());

                    break;
                case "co.zenvafen.messenger.intent.extra.IMPORT_STATUS":
                    // Progress is an int percentage; the dialog keeps its default maximum because
                    // no max is set in onCreate.
                    if (intent.hasExtra("co.zenvafen.messenger.intent.extra.PERCENT_COMPLETE")) {
                        int percentComplete = intent.getIntExtra("co.zenvafen.messenger.intent.extra.PERCENT_COMPLETE", 0);
                        importingDialog.setProgress(percentComplete);
                    }

                    if (intent.hasExtra("co.zenvafen.messenger.intent.extra.EXCEPTION")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                .setTitle(R.string.contacts_failure_title);
                        try {
                            // Rethrowing the serialized exception lets the catch clauses below
                            // pick the message by exception type. A null extra makes the throw
                            // raise NullPointerException, and a non-Exception value fails the
                            // cast; both land in the generic catch.
                            throw (Exception) intent.getSerializableExtra(
                                    "co.zenvafen.messenger.intent.extra.EXCEPTION");
                        } catch(HttpException e) {
                            builder.setMessage(R.string.contacts_failure_network);
                        }
                        catch(HttpResponseUnsuccessfulException e) {
                            // Error type 4 with status 404 shows the empty-contacts message and
                            // any other status with type 4 the generic one; every other error type
                            // suggests updating the app.
                            switch(e.getErrorType()) {
                                case 4:
                                    if(e.getStatusCode() == 404) {
                                        builder.setMessage(R.string.contacts_failure_empty);
                                    } else {
                                        builder.setMessage(R.string.contacts_failure_generic);
                                    }
                                    break;
                                default:
                                    builder.setMessage(R.string.contacts_failure_maybe_update);
                                    break;
                            }
                        } catch(Exception e) {
                            builder.setMessage(R.string.contacts_failure_generic);
                        } finally {
                            // Runs after whichever catch matched, so exactly one titled failure
                            // dialog is shown per broadcast that carries an exception.
                            builder.create().show();
                        }
                    }

                    break;
            }
        }
    };

    /**
     * Updates typing indicators from chat-state broadcasts, doing the provider query off the main
     * thread through AsyncTask's default executor.
     */
    private BroadcastReceiver chatStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    Cursor threadCursor = null;
                    try {
                        // The state arrives as a name in the intent and is turned into the int
                        // code TypingIndicators works with.
                        int chatState = TypingIndicators.chatStateByName(intent.getStringExtra(
                                "co.zenvafen.messenger.intent.extra.EXTRA_CHAT_STATE"));
                        Uri threadUri = intent.getParcelableExtra("co.zenvafen.messenger.intent.extra.EXTRA_THREAD");
                        String phoneNumber = intent.getStringExtra("co.zenvafen.messenger.intent.extra.EXTRA_PHONE_NUMBER");

                        threadCursor = getContentResolver().query(threadUri, null, null, null, null);
                        // The thread may have been deleted since the chat state came in.
                        if (threadCursor == null || !threadCursor.moveToFirst()) {
                            return;
                        }
                        Tread thread = Tread.fromCursor(threadCursor);
                        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, thread.getContactId());

                        // The same state is recorded under both the thread URI and its contact's
                        // URI, so views keyed by either one see the typing change.
                        threadTypingIndicators.onRemoteChatState(threadUri, phoneNumber, chatState);
                        threadTypingIndicators.onRemoteChatState(contactUri, phoneNumber, chatState);
                    } finally {
                        // The cursor is closed on every path, including the early return when the
                        // thread row is gone.
                        if (threadCursor != null) {
                            threadCursor.close();
                        }
                    }
                }
            });
        }
    };

    /**
     * Connects to the XMPP service.
     */
    private ServiceConnection xmppServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The flag is set only after the binder is stored, so code that checks
            // xmppServiceBound never sees a null binder.
            xmpp = ((XMPPService.XMPPBinder) service);
            xmppServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            xmppServiceBound = false;
        }
    };

    /**
     * Gives the notifier service a callback for asking which thread is on screen.
     */
    private ServiceConnection notifierServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            NotifierService.NotifierBinder notifier = (NotifierService.NotifierBinder) service;
            notifier.setActiveThreadGetter(new IActiveThreadGetter.Stub() {
                @Override
                public Tread getActiveThread() throws RemoteException {
                    // Runs on a binder call from the service, so it reads the fragment manager at
                    // call time rather than caching a fragment.
                    ThreadFragment threadFragment =
                        (ThreadFragment) getSupportFragmentManager().findFragmentByTag("ThreadFragment");
                    // If thread fragment exists and is the current fragment return the thread object.
                    if(threadFragment != null
                        && MainActivity.this.currentFragment().equals("ThreadFragment")) {
                        return threadFragment.getThread();
                    }
                    return null;
                }
            });
            notifierServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            notifierServiceBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // deleteDatabase returns true only when a file with the old name existed, so the imported
        // data is cleared once, on the first launch after the switch.
        if(getApplicationContext().deleteDatabase(DB.ORIGINAL_DATABASE_NAME)) {
            // An old database was present, so reset the imported data to import everything
            // again.
            ImportService.clearImportedData();
        }

        int versionCode = App.getVersionCode();
        // The stored code is written only after the upgrade steps run, so onVersionUpgrade runs
        // once per change of version code, downgrades included.
        if (AppMetadata.getLastVersionCode(this) != versionCode) {
            onVersionUpgrade();
            AppMetadata.setLastVersionCode(this, versionCode);
        }

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (!App.isAccountFullyAuthenticated()) {
            // Account setup is started from here and also from onResume, since an unauthenticated
            // user can reach either one.
            App.addAccount(this);

            // Calling finish will stop us before onResume is called, but we want to stop all the
            // rest of the setup because the account will not be ready.
            finish();
        } else {
            // Reset states left over from an interrupted run.
            updateSendingMessagesToFailed();
            // Attachment downloads interrupted by a shutdown would otherwise stay marked as
            // downloading forever; they go back to not downloaded so they can be fetched again.
            updateDownloadingMessageAttachments();
            // Gathering messages become gathering-failed for the same reason.
            updateGatheringStatus();

            // Create empty contacts for group threads that are missing them.
            Contact.insertMissingContactsForGroups(getContentResolver());

            setContentView(R.layout.main);
            final Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar_toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // On recreation the fragment manager restores the main fragments itself; adding them
            // again would stack duplicates in the containers.
            if (savedInstanceState == null) {
                setUpMainFragments();
            }

            // Registered after the main fragments are set up, so the listener fires only for later
            // back stack changes.
            getSupportFragmentManager().addOnBackStackChangedListener(this);

            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_container);
            // Must run after setContentView, since it looks up views inside the drawer layout.
            drawerContent = initializeNavigationView(drawerLayout);

            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.action_bar_drawer_open,  /* "open drawer" description for accessibility */
                R.string.action_bar_drawer_close  /* "close drawer" description for accessibility */
            ) {

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);

                    // Invalidating the menu makes onPrepareOptionsMenu run again, which hides or
                    // restores the search item for the new drawer state.
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);

                    invalidateOptionsMenu();
                }
            };

            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle calls this listener only while its drawer indicator is turned
                    // off, and in that case the toolbar's navigation button goes back to the
                    // contacts screen.
                    MainActivity.popToContactsFragment(getSupportFragmentManager());
                }
            });

            drawerLayout.setDrawerListener(drawerToggle);

            importingDialog = new ProgressDialog(this);
            importingDialog.setMessage(
                    getResources().getString(R.string.importing_contacts));
            importingDialog.setProgress(0);
            importingDialog.setProgressStyle(
                    ProgressDialog.STYLE_HORIZONTAL);
            // Touching outside does not dismiss the dialog; cancelling it with back finishes the
            // whole activity, so the app cannot be used mid-import.
            importingDialog.setCanceledOnTouchOutside(false);
            // A null format hides the "current/max" number text, leaving only the percentage.
            importingDialog.setProgressNumberFormat(null);
            importingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    MainActivity.this.finish();
                }
            });

            // Each fresh creation posts the app version once; onResume does not repeat it.
            sendVersionToServer();

            // ChargeRenderScript setup runs on its own plain thread; onDestroy tears it down with
            // ChargeRenderScript.destroy.
            new Thread(ChargeRenderScript.createRunnable(this)).start();

            startService(new Intent(this, XMPPService.class));
            // Created last, so receivers registered in onResume find it set whenever onCreate took
            // this branch.
            this.threadTypingIndicators = new TypingIndicators();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        drawerToggle.onConfigurationChanged(config);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the first back press; only a closed drawer lets back pop the
        // fragment stack or leave the activity.
        if (drawerLayout.isDrawerOpen(drawerContent)) {
            drawerLayout.closeDrawer(drawerContent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean drawerOpen = drawerLayout.isDrawerOpen(drawerContent);

        MenuItem actionSearch = menu.findItem(R.id.action_search);
        if (actionSearch != null) {
            // Hidden and disabled together so the search action can be neither seen nor triggered
            // over the open drawer.
            actionSearch.setEnabled(!drawerOpen).setVisible(!drawerOpen);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * All side effects of a version upgrade go here.
     */
    private void onVersionUpgrade() {
        updateUpgradeNeededMessagesToUpgrading();
    }

    /**
     * Moves every message waiting for an upgrade into the upgrading state with one provider
     * update; other statuses are untouched.
     */
    private void updateUpgradeNeededMessagesToUpgrading() {
        ContentValues cv = new ContentValues();
        cv.put("messages_status", Message.STATUS_UPGRADING);
        getContentResolver().update(Messages.CONTENT_URI, cv,
                "messages_status = ?",
                new String[]{String.valueOf(Message.STATUS_NEEDS_UPGRADE)});
    }

    private void updateGatheringStatus() {
        ContentValues cv = new ContentValues();
        cv.put("messages_status", Message.STATUS_GATHERING_FAILED);
        getContentResolver().update(Messages.CONTENT_URI, cv,
                "messages_status = ?",
                new String[]{String.valueOf(Message.STATUS_GATHERING)});
    }

    /**
     * Messages that were mid-send, or whose status was never filled in, cannot still be sending
     * after a restart, so both become failed and can be retried.
     */
    private void updateSendingMessagesToFailed() {
        ContentValues cv = new ContentValues();
        cv.put("messages_status", Message.STATUS_FAILED);
        getContentResolver().update(Messages.CONTENT_URI, cv,
                "messages_status = ? OR messages_status = ?",
                new String[]{String.valueOf(Message.STATUS_SENDING),
                        String.valueOf(Message.UNPOPULATED_VALUE)});
    }

    private void updateDownloadingMessageAttachments() {
        ContentValues cv = new ContentValues();
        cv.put("messages_attachment_status", Message.ATTACHMENT_STATUS_NOT_DOWNLOADED);
        getContentResolver().update(Messages.CONTENT_URI, cv,
                "messages_attachment_status = ? ",
                new String[] {String.valueOf(Message.ATTACHMENT_STATUS_DOWNLOADING)});
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed; the connection callbacks set the bound
        // flags later and asynchronously, so early XMPP actions can be dropped.
        bindService(new Intent(this, XMPPService.class), xmppServiceConnection,
            Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, NotifierService.class), notifierServiceConnection,
            Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!App.isAccountFullyAuthenticated()) {
            App.addAccount(this);

            finish();
        } else {
            // A stored GCM registration id is reused; registration runs only when the id is empty
            // and Play services report success.
            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (result == ConnectionResult.SUCCESS) {
                String gcmRegistrationId = App.getGcmRegistrationId();
                if (gcmRegistrationId.isEmpty()) {
                    App.registerWithGcm();
                }
            } else if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
                // Request code 0 is passed to the resolution dialog; unrecoverable errors show
                // nothing and the app carries on without push registration.
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result, this, 0);
                if (errorDialog != null) {
                    errorDialog.show();
                }
            }

            IntentFilter importIntentFilter = new IntentFilter();
            importIntentFilter.addAction("co.zenvafen.messenger.intent.action.IMPORT_BEGAN");
            importIntentFilter.addAction("co.zenvafen.messenger.intent.action.IMPORT_COMPLETE");
            importIntentFilter.addAction("co.zenvafen.messenger.intent.extra.IMPORT_STATUS");
            // Receivers are registered on each resume and removed in onPause, so import and
            // chat-state updates reach the UI only while the activity is in the foreground.
            LocalBroadcastManager.getInstance(this).registerReceiver(importBroadcastReceiver, importIntentFilter);

            IntentFilter chatStateIntentFilter = new IntentFilter();
            chatStateIntentFilter.addAction("co.zenvafen.messenger.intent.extra.INTENT_ACTION_CHAT_STATE");
            LocalBroadcastManager.getInstance(this).registerReceiver(chatStateBroadcastReceiver, chatStateIntentFilter);

            Intent launchIntent = getIntent();
            // routeIntent later clears the intent, so this reads true only on the first resume of
            // a launch that asked for an upload; later resumes start the import with false.
            boolean uploadAddressBook = (launchIntent != null && launchIntent.getBooleanExtra(
                    "co.zenvafen.messenger.intent.extra.UPLOAD_ADDRESS_BOOK", false));
            Intent importServiceIntent = new Intent(this, ImportService.class);
            importServiceIntent.putExtra("co.zenvafen.messenger.intent.extra.UPLOAD_ADDRESS_BOOK",
                    uploadAddressBook);
            // The import service is started on every resume, before routeIntent consumes the
            // launch intent.
            startService(importServiceIntent);

            routeIntent();

            clearNotifications();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters both receivers registered in onResume, keeping registration and removal
        // paired.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatStateBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(importBroadcastReceiver);
    }

    @Override
    public void onStop(){
        // Unbind from the services
        super.onStop();
        // onStart always binds, so both are unbound even when their connection has not come in yet.
        unbindService(xmppServiceConnection);
        unbindService(notifierServiceConnection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ChargeRenderScript.destroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that the onResume that follows routes it.
        setIntent(intent);
    }

    private void setUpMainFragments() {
        // The tags "SEARCH" and "CONTACTS" are what removeMainFragments and onBackStackChanged
        // look up later.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.search_container, new SearchFragment(), "SEARCH")
                .replace(R.id.contacts_container, new ContactsFragment(), "CONTACTS")
                .commit();
    }

    /**
     * Opens the screen the launch intent asks for, at most once per intent, and only after the
     * contact import is complete.
     */
    private void routeIntent() {
        Intent intent = getIntent();

        if (intent != null) {
            // Clearing the intent before reading it means a later resume without a new intent does
            // not route again.
            setIntent(null);
            Bundle extras = intent.getExtras();
            if (extras != null && ImportService.isImportComplete()) {
                Contact contact = extras.getParcelable(MainActivity.CONTACT_KEY);
                Tread thread = extras.getParcelable(MainActivity.THREAD_KEY);

                String threadParticipantHash =
                        extras.getString(MainActivity.THREAD_PARTICIPANT_HASH_KEY);
                boolean showContactsFragment =
                        extras.getBoolean(MainActivity.SHOW_CONTACTS_FRAGMENT, false);

                // A SENDTO launch passes its extras on to the thread fragment, even when contact
                // or thread is null.
                if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SENDTO)) {
                    // Launched with a SENDTO intent.
                    loadThreadFragment(getSupportFragmentManager(), contact, thread, extras);
                } else if (contact == null || thread == null) {
                    // A notification launch carries only the participant hash. The thread is
                    // looked up by it, then its contact by the thread's contact id, and the thread
                    // opens only if both are found; otherwise nothing is opened.
                    if (!TextUtils.isEmpty(threadParticipantHash)) {
                        thread = Tread.fetchByParticipantHash(getContentResolver(), true,
                                threadParticipantHash);
                        if (thread != null) {
                            contact = Contact.fetch(getContentResolver(),
                                Contacts.TABLE_PROJECTION.toArray(new String[Contacts.TABLE_PROJECTION.size()]),
                                thread.getContactId());

                            if (contact != null) {
                                App.sendAnalyticsEvent("app started with notification");
                                loadThreadFragment(getSupportFragmentManager(), contact, thread);
                            }
                        }
                    } else if(showContactsFragment) {
                        popToContactsFragment(getSupportFragmentManager());
                    }
                } else {
                    // Both parcelables present: the thread opens directly with no lookup.
                    loadThreadFragment(getSupportFragmentManager(), contact, thread);
                }
            }
        }
    }

    public static void loadThreadFragment(FragmentManager fm, Contact contact, Tread thread) {
        loadThreadFragment(fm, contact, thread, null);
    }

    /**
     * Opens a thread in place of the main screen. The new fragment is built first so that the
     * details fragment can be given a reference to it.
     */
    public static void loadThreadFragment(FragmentManager fm, Contact contact, Tread thread,
            Bundle extras) {
        ThreadFragment threadFragment = ThreadFragment.newInstance(contact, thread, extras);

        // Pop any existing thread fragment off the backstack so there is never more than one
        // thread fragment on it.
        fm.popBackStack("ThreadFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Removing the main fragments in the same transaction that adds the thread means popping
        // that entry puts CONTACTS and SEARCH back.
        FragmentTransaction ft = fm.beginTransaction();
        ft = removeMainFragments(fm, ft);
        ft.replace(R.id.thread_details_container,
                ThreadDetailsFragment.newInstance(contact, thread, threadFragment),
                "ThreadDetailsFragment")
                .replace(R.id.thread_container, threadFragment, "ThreadFragment")
                .addToBackStack("ThreadFragment")
                .commit();
    }

    /**
     * popBackStack only queues a pop, so the count in the loop condition does not shrink while
     * looping and one pop is queued per existing entry. For example, with entries [SearchFragment,
     * ThreadFragment] two pops are queued and the stack ends empty.
     */
    public static void popToContactsFragment(FragmentManager fm) {
        // Clear the entire backstack to return to the main fragments.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
    }

    /**
     * Tags that are not found are skipped; the same transaction is returned so the caller can keep
     * chaining onto it.
     */
    private static FragmentTransaction removeMainFragments(FragmentManager fm, FragmentTransaction transaction) {
        Fragment f = fm.findFragmentByTag("CONTACTS");
        if (f != null) {
            transaction.remove(f);
        }

        f = fm.findFragmentByTag("SEARCH");
        if (f != null) {
            transaction.remove(f);
        }

        return transaction;
    }

    @Override
    public void onSend(Tread thread, Message message) {
        // While the XMPP binder is not bound the message is dropped here with no error.
        if (xmppServiceBound) {
            xmpp.send(thread, message);
        }
    }

    @Override
    public void onSendLatestReadMessage(Message message){
        if (xmppServiceBound) {
            xmpp.sendReadNotification(message);
        }
    }

    @Override
    public void onSendChatStateMessage(Message message, int chatState) {
        if (xmppServiceBound) {
            xmpp.sendChatState(message, chatState);
        }
    }

    @Override
    public void onRequestSingleMessage(String messageUUID) {
        if (xmppServiceBound) {
            xmpp.requestSingleMessage(messageUUID);
        }
    }

    /**
     * Returns false when unbound so the caller knows no history request was made; otherwise it
     * returns the service's own answer.
     */
    @Override
    public boolean onRequestMessageHistory(String oldestMessageUUID, String participantHash) {
        if (!xmppServiceBound) {
            return false;
        }

        return xmpp.requestMessageHistory(oldestMessageUUID, participantHash);
    }

    /**
     * Returns the name of the top back stack entry, or "ContactsFragment" when the stack is empty.
     * Entry names come from the addToBackStack calls, such as "SearchFragment" and
     * "ThreadFragment".
     */
    private String currentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        return (fm.getBackStackEntryCount() > 0) ?
                fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName() :
                "ContactsFragment";
    }

    @Override
    public void onSearchBoxClicked(View searchBarView) {
        try {
            App.sendAnalyticsTap("Search Text Field");
            FragmentManager fm = getSupportFragmentManager();
            // An empty transaction is pushed only to record a "SearchFragment" entry, which drives
            // the slide animation and lets back return to contacts. Checking for the contacts
            // state first keeps repeated taps from stacking entries.
            if ("ContactsFragment".equals(currentFragment())) {
                fm.beginTransaction().addToBackStack("SearchFragment").commit();
            }
        } catch (IllegalStateException e) {
            // We can ignore this. It indicates a transaction after the activity state has been
            // saved.
        }
    }

    /**
     * Handler for backstack changes. In here we handle showing and hiding the correct paper
     * holders for the current fragment.
     */
    @Override
    public void onBackStackChanged() {
        // For example, after a search tap the stack is [SearchFragment], so contacts slide down
        // and search slides up; pressing back empties the stack, the name becomes
        // "ContactsFragment", and both slide up again. Names not in the switch change nothing.
        String visibleFragment = currentFragment();
        PaperHolder contactsPaperHolder = (PaperHolder) findViewById(R.id.contacts_container);
        PaperHolder searchPaperHolder = (PaperHolder) findViewById(R.id.search_container);
        PaperHolder threadPaperHolder = (PaperHolder) findViewById(R.id.thread_container);

        switch (visibleFragment) {
            case "SearchFragment":
                contactsPaperHolder.slideDown();
                searchPaperHolder.slideUp();
                break;
            case "ContactsFragment":
                // Hide the keyboard.
                imm.hideSoftInputFromWindow(contactsPaperHolder.getApplicationWindowToken(),
                        0);
                SearchFragment searchFragment = ((SearchFragment) getSupportFragmentManager()
                        .findFragmentByTag("SEARCH"));
                // The SEARCH fragment is assumed present here, since the contacts state is the
                // main screen that setUpMainFragments builds.
                searchFragment.resetSearch();

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setIcon(null);
                }

                contactsPaperHolder.slideUp();
                searchPaperHolder.slideUp();

                break;
            case "ThreadFragment":
                ThreadDetailsFragment threadDetailsFragment =
                        ((ThreadDetailsFragment) getSupportFragmentManager()
                                .findFragmentByTag("ThreadDetailsFragment"));

                // The thread details view is reset each time the thread comes back to the top,
                // including right after it is opened.
                threadDetailsFragment.reset();
                // Hide the keyboard.
                imm.hideSoftInputFromWindow(threadPaperHolder.getApplicationWindowToken(),
                        0);
                threadPaperHolder.slideUp();
                break;
            case "ThreadDetailsFragment":
                // Hide the keyboard.
                imm.hideSoftInputFromWindow(threadPaperHolder.getApplicationWindowToken(),
                        0);
                threadPaperHolder.slideDown();
                break;
        }
    }

    /**
     * When the user opens the app, clear all notifications.
     */
    private void clearNotifications() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs on every resume, so opening the app clears every notification it has posted, not
        // only those for the visible thread.
        notificationManager.cancelAll();

        // The notification builder is set up again after the cancel so that the notifier can post
        // new notifications.
        NotifierService.initializeNotificationBuilder(this);
    }


    /**
     * Reports the installed version name by POSTing to the API base URI with "user" appended,
     * using the shared HTTP executor.
     */
    private void sendVersionToServer() {
        final Map<String, String> params = new HashMap<>();
        params.put("app_version", App.getVersionName());

        Uri uri = ChargeHttpRequest.API_URI_BASE.buildUpon().appendPath("user").build();

        HttpAsyncTask task = new HttpAsyncTask(new ChargeAuthenticatedHttpRequest("POST", uri.toString(), params)) {
            @Override
            public void onSuccess(HttpResponse<String> response) {
                // The response is ignored.
            }
        };
        // Using the shared executor keeps this request in the same pool as the app's other HTTP
        // tasks instead of AsyncTask's default executor.
        task.executeOnExecutor(BaseHttpAsyncTask.executor);
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * Gets the typing indicator for threads.
     */
    @Override
    public TypingIndicators getTypingIndicators() {
        return threadTypingIndicators;
    }

    /**
     * Initialize the profile section of the navigation view.
     */
    private View initializeNavigationView(DrawerLayout drawerLayout) {
        // The returned navigation view is used as the drawer content, so isDrawerOpen and
        // closeDrawer act on it.
        final Profile profile = App.getProfile();
        final NavigationView navigationView =
                (NavigationView) drawerLayout.findViewById(R.id.navigation);

        final View header = navigationView.findViewById(R.id.navigation_header);

        final ImageView profileImage = (ImageView) navigationView.findViewById(R.id.profile_photo);
        // The photo and its background color are computed off the main thread and applied in
        // onPostExecute on the main thread.
        new AsyncTask<Void, Void, Pair<Bitmap, Integer>>() {
            @Override
            protected Pair<Bitmap, Integer> doInBackground(Void... voids) {
                Pair<Bitmap, Integer> profileImageAndBackgroundColor = null;
                try {
                    Bitmap image = profile.getPhotoCallable(getContentResolver()).call();
                    int backgroundColor = ImageUtil.getBackgroundColorFromBitmap(image, getResources());
                    profileImageAndBackgroundColor = Pair.create(image, backgroundColor);
                } catch (Exception e) {
                    Log.e("Failed to get the profile image", e);
                }
                return profileImageAndBackgroundColor;
            }

            @Override
            protected void onPostExecute(Pair<Bitmap, Integer> profileImageAndBackgroundColor) {
                super.onPostExecute(profileImageAndBackgroundColor);
                if (profileImageAndBackgroundColor == null) {
                    header.setBackgroundColor(getResources().getColor(R.color.contact_background_default));
                } else {
                    // Set the background color derived from the profile pic.
                    header.setBackgroundColor(profileImageAndBackgroundColor.second);

                    // Set the profile image.
                    profileImage.setImageBitmap(profileImageAndBackgroundColor.first);
                    header.invalidate();
                }

            }
        }.execute();

        TextView name = (TextView) navigationView.findViewById(R.id.profile_name);
        name.setText(profile.getDisplayName());

        TextView phoneNumber = (TextView) navigationView.findViewById(R.id.profile_phone_number);
        phoneNumber.setText(profile.getNumberForDisplay());

        // Drawer item selections go to NavigationItemListener, which gets the support fragment
        // manager so it can change fragments.
        NavigationItemListener navigationItemListener = new NavigationItemListener(this, getSupportFragmentManager());
        navigationView.setNavigationItemSelectedListener(navigationItemListener);

        ImageButton editNameButton = (ImageButton) navigationView.findViewById(R.id.edit_name_button);
        editNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileNameDialog.newInstance(profile, new ProfileNameDialog.NameChangeListener() {
                    @Override
                    public void onNameChange() {
                        // The label is read from the profile again after the dialog reports a
                        // change, so it shows the saved display name.
                        name.setText(profile.getDisplayName());
                    }
                }).show(getFragmentManager(), "TAG");
            }
        });

        navigationView.invalidate();

        return navigationView;
    }
}
