/*
 * Drives the contact search screen. As the user types, a short delay gathers keystrokes before a
 * cursor loader queries contacts; an empty box shows past searches from a second loader instead.
 * The two row adapters call back into this fragment to add or remove recipients. Recipients are
 * kept both in an ordered list, shown in a grid, and in a phone-number map used for membership
 * checks; add and remove change both and then refresh the grid. The search view exists only once
 * the options menu is created, so the methods that use it need that to have happened first. The go
 * button turns the chosen recipients into a one-to-one or group conversation, then clears the
 * search state.
 */
package co.zenvafen.messenger.search;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Contact;
import co.zenvafen.messenger.core.SearchSuggestion;
import co.zenvafen.messenger.core.SearchTerm;
import co.zenvafen.messenger.core.Tread;
import co.zenvafen.messenger.provider.ChargeContentProvider;
import co.zenvafen.messenger.provider.Contacts;
import co.zenvafen.messenger.provider.PhoneNumbers;
import co.zenvafen.messenger.provider.SearchSuggestions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SearchFragment extends Fragment {

    /**
     * Back stack name; popping with it inclusively removes this screen before a conversation is
     * opened.
     */
    public static final String NAME = "SearchFragment";
    public static final String TAG = "SEARCH";

    /**
     * The hash codes of these two names serve as loader ids, keeping the results loader and the
     * suggestions loader apart.
     */
    public static final String SEARCH_RESULT_LOADER_NAME = "SearchResults";
    public static final String SEARCH_SUGGESTIONS_LOADER_NAME = "SearchSuggestions";

    /**
     * Typing pause before a results query starts; each keystroke inside this window pushes the
     * query back again.
     */
    private static final long QUERY_DELAY_MILLISECONDS = 200;
    /**
     * Static, so one scheduler thread is shared by every instance of this fragment; it only runs
     * the delayed task, which hands the real work to the UI thread.
     */
    private static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private static final String QUERY_ARG = "query";

    /**
     * Contact and phone-number columns combined, passed when a group's recipients are fetched so
     * each one comes back with its number.
     */
    private static final String[] RECIPIENT_PROJECTION =
            ChargeContentProvider.combineTableProjections(
                    Contacts.TABLE_PROJECTION, PhoneNumbers.TABLE_PROJECTION);

    /**
     * Recipients chosen so far, in the order added; the grid adapter is built over this list, and
     * each change here is followed by notifyDataSetChanged.
     */
    private List<Contact> contactsForThread = new ArrayList<>();
    /**
     * Keyed by each chosen recipient's phone number; lets a group be checked by its members'
     * numbers without scanning the list.
     */
    private Map<String, Contact> phoneNumbersToContact = new HashMap<>();

    private SearchView searchView;

    private SearchResultsCursorLoaderCallbacks searchResultsCursorLoaderCallbacks;

    private SearchResultsCursorAdapter searchResultsCursorAdapter;
    private SearchSuggestionsCursorAdapter searchSuggestionsCursorAdapter;

    private GroupContactCreationAdapter groupContactCreationAdapter;

    private ListView searchResultsListView;
    private ListView searchSuggestionsListView;

    private View magicBar;
    private View view;

    /**
     * Pending delayed query, or null when none is scheduled; kept so the next keystroke or an
     * emptied box can cancel it.
     */
    private ScheduledFuture queryLoaderFuture;

    /**
     * Runs on the scheduler thread, so it must not touch views or loaders itself.
     */
    private Runnable queryLoaderRunnable = new Runnable() {
        @Override
        public void run() {
            final Activity activity = getActivity();
            // The screen may have been left before the delay ran out, or before this runs.
            if (activity == null) {
                return;
            }
            // Loaders and the search view belong to the UI thread, so the restart is posted there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached between posting and running, and then
                    // has no loader manager to restart.
                    if (!isAdded()) {
                        return;
                    }
                    final Bundle args = new Bundle();
                    // The query is read now rather than when the task was scheduled, so the load
                    // always uses the latest text in the box.
                    args.putCharSequence(QUERY_ARG, searchView.getQuery());

                    // restartLoader drops any load still running for older text and calls
                    // onCreateLoader again with these arguments.
                    getLoaderManager().restartLoader(SEARCH_RESULT_LOADER_NAME.hashCode(), args,
                            searchResultsCursorLoaderCallbacks);
                }
            });
        }
    };

    private OnSearchFragmentInteractionListener listener;

    /**
     * Must be implemented by the host activity; onAttach casts to it and fails at once otherwise.
     */
    public interface OnSearchFragmentInteractionListener {
        void onSearchBoxClicked(View searchView);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the options menu, and with it the search view, would never be created.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnSearchFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // The cast failure is rethrown with the activity's description in the message.
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflated without a parent; the returned view is added to the container by the fragment
        // manager.
        view = inflater.inflate(R.layout.search, null);

        // Built over contactsForThread, which the add and remove methods below change before
        // calling notifyDataSetChanged.
        this.groupContactCreationAdapter = new GroupContactCreationAdapter(getActivity(),
                R.layout.search_selected_contact_item, contactsForThread, this);

        magicBar = view.findViewById(R.id.magic_bar);
        View goButton = view.findViewById(R.id.go_button);
        GridView groupContactList = (GridView) view.findViewById(R.id.group_contact_list);

        groupContactList.setAdapter(groupContactCreationAdapter);

        configureGroupCreationButton(goButton);

        // Both list adapters start with no cursor; the loaders supply one later through
        // swapCursor.
        this.searchResultsCursorAdapter = new SearchResultsCursorAdapter(this, null, 0);
        searchResultsListView = (ListView) view.findViewById(R.id.search_results);
        searchResultsListView.setAdapter(searchResultsCursorAdapter);

        this.searchSuggestionsCursorAdapter =
                new SearchSuggestionsCursorAdapter(getActivity(), null, 0, this);
        searchSuggestionsListView = (ListView) view.findViewById(R.id.search_suggestions);
        searchSuggestionsListView.setAdapter(searchSuggestionsCursorAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Suggestions are loaded again, with no arguments, each time the panel is added: a search
        // saved as the panel was removed cancels the load its change started, and an old loader
        // would only hand back its old list. Results use a separate loader id, started only when
        // the user types.
        getLoaderManager().restartLoader(
                SEARCH_SUGGESTIONS_LOADER_NAME.hashCode(),
                null,
                new SearchSuggestionCursorLoaderCallbacks());
        // Kept in a field because queryLoaderRunnable passes it on every restart of the results
        // loader.
        searchResultsCursorLoaderCallbacks = new SearchResultsCursorLoaderCallbacks();

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // The search view comes from the menu's action view, so the searchView field is set only
        // once this method runs.
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.search_query_hint));
        searchView.setInputType(EditorInfo.TYPE_TEXT_FLAG_CAP_WORDS |
                EditorInfo.TYPE_TEXT_VARIATION_PERSON_NAME);
        // Gaining focus is reported to the host activity along with the view that got it.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    listener.onSearchBoxClicked(view);
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // Returning true marks the submit as handled; results already follow typing.
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // Empty text shows past searches, cancels any pending query and clears the
                // results. Example: deleting the last letter of "a" cancels the search scheduled
                // for "a".
                if (TextUtils.isEmpty(newText)) {
                    searchResultsListView.setVisibility(View.GONE);
                    searchSuggestionsListView.setVisibility(View.VISIBLE);
                    clearQueryLoader();
                } else {
                    searchResultsListView.setVisibility(View.VISIBLE);
                    searchSuggestionsListView.setVisibility(View.GONE);
                    // Non-empty text only reschedules; typing "a", "al", "ali" with under 200 ms
                    // between keys gives a single load, for "ali".
                    delayQueryLoader();
                }

                return true;
            }

        });

        searchView.setFocusable(false);
    }

    /**
     * Returns the screen to its starting state: empty query, no focus, no chosen recipients and
     * the bar hidden. magicBar and the grid adapter must already exist, so onCreateView has to
     * have run.
     */
    public void resetSearch() {
        if (searchView != null) {
            // Setting an empty query also fires onQueryTextChange, which shows suggestions and
            // cancels any pending results query.
            searchView.setQuery("", false);
            searchView.clearFocus();
        }

        contactsForThread.clear();
        groupContactCreationAdapter.notifyDataSetChanged();
        magicBar.setVisibility(View.GONE);
        phoneNumbersToContact.clear();
    }

    void persistSuggestion() {
        // Read on the UI thread before the thread starts, since callers reset the search view
        // right after this returns.
        final String searchQueryText = searchView.getQuery().toString();

        // The insert goes through the content resolver on a new thread so the UI thread does not
        // wait for it.
        final Thread persistSearchSuggestionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                SearchSuggestion.insertSearchSuggestion(
                        getActivity().getContentResolver(),
                        searchQueryText);
            }
        });

        persistSearchSuggestionThread.start();
        searchView.clearFocus();
    }

    /**
     * A group adds each of its recipients not already chosen; a single contact is skipped if the
     * same contact with the same number is already there. In both cases the grid is refreshed, the
     * bar is shown and the query cleared so the next name can be typed.
     */
    void addContactForThread(Contact contact) {
        if (contact.isGroup()) {
            addGroupContacts(contact);
        } else {
            if (!isUniqueContact(contact)) {
                return;
            }
            contactsForThread.add(contact);
            // Keyed by the contact's current phone number, which the results adapter sets from the
            // chosen conversation before calling here.
            phoneNumbersToContact.put(
                    contact.getPhoneNumber().getPhoneNumber(),
                    contact);
        }

        groupContactCreationAdapter.notifyDataSetChanged();
        magicBar.setVisibility(View.VISIBLE);
        searchView.setQuery("", false);
    }

    /**
     * A group removes one matching entry per recipient. A single contact removes every list entry
     * equal to it and every map entry whose value equals it.
     */
    void removeContactForThread(Contact contact) {
        if (contact.isGroup()) {
            removeGroupRecipients(contact);
        } else {
            contactsForThread.removeAll(Collections.singletonList(contact));
            // Scanned by value, so entries go whatever number the contact holds now.
            Iterator<Map.Entry<String, Contact>> iterator =
                    phoneNumbersToContact.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<String, Contact> phoneNumberContact = iterator.next();
                if (phoneNumberContact.getValue().equals(contact)) {
                    iterator.remove();
                }
            }
        }

        groupContactCreationAdapter.notifyDataSetChanged();
        searchView.setQuery("", false);
        // The bar stays while at least one recipient is left.
        if (contactsForThread.isEmpty()) {
            magicBar.setVisibility(View.GONE);
        }
    }

    // A contact counts as a duplicate only if the same contact with the same phone number is already added
    private boolean isUniqueContact(Contact contact) {
        // contains is a quick first filter; a contact equal to one already chosen still counts as
        // unique when its number differs. Example: the same person added with number A and then
        // with number B gives two entries.
        if (contactsForThread.contains(contact)) {
            for(Contact contactForGroup : contactsForThread) {
                if(contactForGroup.equals(contact)
                        && contact.getPhoneNumber().getPhoneNumber().equals(
                        contactForGroup.getPhoneNumber().getPhoneNumber())) {
                    return false;
                }
            }
        }
        return true;
    }

    private void addGroupContacts(Contact contact) {
        // Recipients are read through the content resolver on the calling thread, each with its
        // phone number.
        final List<Contact> recipients = contact.fetchGroupRecipients(
                getActivity().getContentResolver(),
                RECIPIENT_PROJECTION);
        // Each recipient goes through the same duplicate check, so a member already chosen on
        // their own is not added twice.
        for (final Contact recipient : recipients) {

            if (isUniqueContact(recipient)) {
                contactsForThread.add(recipient);
                phoneNumbersToContact.put(
                        recipient.getPhoneNumber().getPhoneNumber(),
                        recipient);
            }
        }
    }

    /**
     * For each recipient, removes at most one list entry, the first one equal to it with the same
     * number, together with that number's map key.
     */
    private void removeGroupRecipients(Contact contact) {
        final List<Contact> recipients = contact.fetchGroupRecipients(
                getActivity().getContentResolver(),
                RECIPIENT_PROJECTION);

        for (final Contact recipient : recipients) {
            for (final Iterator<Contact> iterator = contactsForThread.iterator();
                 iterator.hasNext(); ) {
                Contact potentialGroupContact = iterator.next();
                String contactPhoneNumber = recipient.getPhoneNumber().getPhoneNumber();

                if (potentialGroupContact.equals(recipient)
                        && potentialGroupContact.getPhoneNumber().getPhoneNumber().equals(contactPhoneNumber)) {
                    iterator.remove();
                    phoneNumbersToContact.remove(contactPhoneNumber);
                    // Stops the inner scan after one removal; the iterator is not used again after
                    // the list has changed.
                    break;
                }
            }
        }
    }

    /**
     * A group counts as added only when every one of its recipients' numbers is a map key; one
     * missing number gives false, and an empty number list gives true. A single contact is looked
     * up in the list with equals, whatever number it holds.
     */
    boolean isContactAlreadyAddedForGroupCreation(Contact contact) {
        if (contact.isGroup()) {
            for (String phoneNumber : contact.getGroupRecipientPhoneNumbers()) {
                if (!phoneNumbersToContact.containsKey(phoneNumber)) {
                    return false;
                }
            }
            return true;
        }
        return contactsForThread.contains(contact);
    }

    boolean isContactsForGroupCreationEmpty() {
        return contactsForThread.isEmpty();
    }

    void updateSearchQueryText(final String suggestionText,
                               final boolean submitQuery) {
        // Sets the text without submitting; onQueryTextChange then starts the delayed results
        // search as if it had been typed.
        searchView.setQuery(suggestionText, false);
    }

    private void configureGroupCreationButton(final View goButton) {
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ContentResolver cr = getActivity().getContentResolver();

                // The count is sent before the entry matching the account may be dropped below.
                App.sendAnalyticsButtonPress(
                        "Search Group Go", (long) contactsForThread.size());

                // With more than one recipient, the first entry whose number equals the account
                // name is dropped. Example: [account's number, Ann] becomes [Ann] and opens a
                // one-to-one conversation; a list holding only the account's number is left as is.
                if (contactsForThread.size() > 1) {
                    for (Iterator<Contact> iterator = contactsForThread.iterator();
                         iterator.hasNext(); ) {
                        Contact contact = iterator.next();

                        if (contact.getPhoneNumber().getPhoneNumber().equals(
                                App.getAccount().name)) {
                            iterator.remove();
                            break;
                        }
                    }
                }

                Contact contact = null;
                Tread tread = null;

                // One recipient opens the conversation found for that phone number; otherwise a
                // group contact is created from the list and its conversation is fetched by
                // contact id.
                if (contactsForThread.size() == 1) {
                    contact = contactsForThread.get(0);

                    String phoneNumber = contact.getPhoneNumber().getPhoneNumber();
                    tread = Tread.fetchByPhoneNumber(
                            cr,
                            phoneNumber);
                } else {

                    contact = Contact.createGroupContact(
                            cr,
                            contactsForThread);

                    tread = Tread.fetchByContactId(cr, contact.getId(), true);

                }

                FragmentManager fm = getFragmentManager();
                // Removes this screen and anything above it from the back stack before the
                // conversation is pushed.
                fm.popBackStack(SearchFragment.NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                MainActivity.loadThreadFragment(fm, contact, tread);
                // Cleared last, after the list has been used to pick the contact and the
                // conversation.
                resetSearch();
            }
        });
    }

    /**
     * cancel(false) does not interrupt a task that is already running. swapCursor, unlike
     * changeCursor, leaves closing the old cursor to the loader that made it.
     */
    private void clearQueryLoader() {
        if (queryLoaderFuture != null) {
            queryLoaderFuture.cancel(false);
        }
        queryLoaderFuture = null;
        searchResultsCursorAdapter.swapCursor(null);
    }

    /**
     * Each call replaces the pending query, so only the last keystroke in a burst reaches the
     * loader.
     */
    private void delayQueryLoader() {
        if (queryLoaderFuture != null) {
            queryLoaderFuture.cancel(false);
        }

        queryLoaderFuture = executor.schedule(
                queryLoaderRunnable, QUERY_DELAY_MILLISECONDS, TimeUnit.MILLISECONDS);
    }

    private class SearchSuggestionCursorLoaderCallbacks
            implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(
                final int id,
                final Bundle args) {
            // No selection, so every stored suggestion is loaded, newest first.
            return new CursorLoader(
                    getActivity(),
                    SearchSuggestions.CONTENT_URI,
                    SearchSuggestionsCursorAdapter.SUGGESTION_PROJECTION,
                    null,
                    null,
                    SearchSuggestionsCursorAdapter.SUGGESTION_ORDER_BY);
        }

        @Override
        public void onLoadFinished(
                final Loader<Cursor> loader,
                final Cursor data) {

            searchSuggestionsCursorAdapter.swapCursor(data);
            // Scrolls back to the top whenever a new list arrives.
            searchSuggestionsListView.setSelectionAfterHeaderView();
        }

        @Override
        public void onLoaderReset(final Loader<Cursor> loader) {
            // The loader is about to close its cursor, so the adapter lets go of it first.
            searchSuggestionsCursorAdapter.swapCursor(null);
        }
    }

    /**
     * Started only from queryLoaderRunnable, which always puts the query in args.
     */
    private class SearchResultsCursorLoaderCallbacks
            implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {

            // args holds the text as typed; SearchTerm.buildSearchQuery turns it into the term
            // matched against the search-terms column.
            CharSequence queryCharSeq = args.getCharSequence(QUERY_ARG);
            String queryString = queryCharSeq.toString();
            queryString = SearchTerm.buildSearchQuery(queryString);

            // The query parameters ask the provider to join messages and search terms to contacts
            // and group by the search terms' contact id. The term is bound as a selection argument
            // rather than pasted into the SQL. Rows sort by latest message, then starred, then
            // times contacted, then by last name, or display name when last name is null, ignoring
            // case.
            final CursorLoader cursorLoader = new CursorLoader(
                    getActivity(),
                    Contacts.CONTENT_URI.buildUpon()
                            .appendQueryParameter("join_messages", "true")
                            .appendQueryParameter("join_search_terms", "true")
                            .appendQueryParameter("group_by", "search_terms_contact_id")
                            .build(),
                    Contacts.TABLE_PROJECTION.toArray(
                            new String[Contacts.TABLE_PROJECTION.size()]),
                    "search_terms_search_term MATCH ? ", new String[]{queryString},
                    "messages_timestamp DESC "
                            + ", contacts_android_starred DESC "
                            + ", contacts_android_times_contacted DESC "
                            + ", ifNull(contacts_last_name,contacts_display_name) COLLATE NOCASE ASC");

            return cursorLoader;
        }

        @Override
        public void onLoadFinished(
                final Loader<Cursor> loader,
                final Cursor data) {

            // Each finished load replaces the shown cursor and scrolls to the top.
            searchResultsCursorAdapter.swapCursor(data);
            searchResultsListView.setSelectionAfterHeaderView();
        }

        @Override
        public void onLoaderReset(final Loader<Cursor> loader) {
            searchResultsCursorAdapter.swapCursor(null);
        }
    }

}
