/*
 * Dialog that lists threads as share targets and filters them by a search field. Its arguments are
 * the shared extras plus the intent type, and they go to the adapter so a clicked row can pass
 * them on. A single loader, with NAME.hashCode() as its id, runs the adapter's joined query. It
 * starts unfiltered when the activity is created and restarts with the current text on every
 * change. Finished cursors are swapped into the adapter, and a reset clears it.
 */
package co.zenvafen.messenger.share;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.SearchTerm;
import co.zenvafen.messenger.photo.PhotoLoader;

/**
 * Contacts for Thread selection
 *
 * Displays contacts the user can select for sharing
 *
 *
 */

public class ThreadSelectionDialogFragment extends DialogFragment {

    /**
     * NAME gives the loader id through hashCode; TAG names the dialog when the activity shows it.
     */
    public static final String NAME = "ThreadSelectionDialogFragment";
    public static final String TAG = "ThreadSelectionDialogFragment";
    /**
     * Stored in the same bundle as the shared extras, so an extra with this key would be
     * overwritten.
     */
    public static final String ARG_INTENT_TYPE = "INTENT_TYPE";

    private static final String QUERY_ARG = "query";

    private EditText searchEditText;

    private ThreadSelectionCursorAdapter shareAdapter;

    private ThreadsLoaderCallbacks threadsLoaderCallbacks;

    public static ThreadSelectionDialogFragment newInstance(@NonNull Bundle extras, String intentType) {

        ThreadSelectionDialogFragment fragment = new ThreadSelectionDialogFragment();
        Bundle args = new Bundle();
        // Copies every shared extra into the arguments, which is why extras must not be null.
        args.putAll(extras);
        args.putString(ARG_INTENT_TYPE, intentType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        threadsLoaderCallbacks = new ThreadsLoaderCallbacks();
        // restartLoader drops any earlier loader with this id, and the null args mean no
        // selection, so the list starts unfiltered.
        getLoaderManager().restartLoader(ThreadSelectionDialogFragment.NAME.hashCode(), null,
                threadsLoaderCallbacks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getDialog().setTitle("Share with...");

        View rootView = inflater.inflate(R.layout.share, container, false);

        // Styling of the search listview
        ListView threadsListView = (ListView) rootView.findViewById(R.id.share_threads);
        threadsListView.setDivider(null);
        threadsListView.setDividerHeight(0);
        // Gives the shared photo loader the list's scroll events.
        threadsListView.setOnScrollListener(PhotoLoader.getInstance().getScrollListener());

        // Initialize adapter for the search results listview
        shareAdapter = new ThreadSelectionCursorAdapter(getActivity(), null, 0, getArguments());
        threadsListView.setAdapter(shareAdapter);

        // Search field
        searchEditText = (EditText) rootView.findViewById(R.id.share_search);
        // Only onTextChanged acts, so every keystroke triggers one new query.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateQuery();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });


        return rootView;
    }

    /**
     * Updates the search query against the local cursors.
     */
    private void updateQuery() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                // Sends the field's whole current text, not just the changed part.
                args.putCharSequence(QUERY_ARG, searchEditText.getText());

                // Reusing the id replaces the running loader, so results of older queries never
                // reach the adapter.
                getLoaderManager().restartLoader(NAME.hashCode(), args, threadsLoaderCallbacks);
            }
        });
    }

    private class ThreadsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String selection = null;
            String[] selectionArgs = null;

            // Search for contacts if given
            if (args != null && args.containsKey(QUERY_ARG) && !TextUtils.isEmpty(args.getCharSequence(QUERY_ARG))) {
                // A selection is added only for non-empty text, so clearing the field brings back
                // the full list.
                selection = "search_terms_search_term MATCH ? ";
                selectionArgs = new String[] {SearchTerm.buildSearchQuery(
                        args.getCharSequence(QUERY_ARG).toString())};
            }

            // CursorLoader runs the query off the main thread and keeps it updated when the
            // content changes.
            return new CursorLoader(
                    getActivity(),
                    ThreadSelectionCursorAdapter.URI,
                    ThreadSelectionCursorAdapter.PROJECTION,
                    selection,
                    selectionArgs,
                    ThreadSelectionCursorAdapter.SORT_ORDER);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // swapCursor does not close the old cursor; the loader owns and closes the cursors it
            // delivers.
            shareAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference before the loader closes its cursor.
            shareAdapter.swapCursor(null);
        }

    }


}
