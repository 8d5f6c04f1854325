/*
 * Shows past searches as one text row each, in the order the suggestions loader gives, newest
 * first. Tapping a row puts its text into the search box through the owning SearchFragment, whose
 * text listener then starts the delayed results search.
 */
package co.zenvafen.messenger.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.SearchSuggestion;

public class SearchSuggestionsCursorAdapter extends CursorAdapter {
    private final LayoutInflater inflater;
    private final SearchFragment searchFragment;

    /**
     * Read by the fragment's suggestions loader together with the projection below.
     */
    public static final String SUGGESTION_ORDER_BY =
            "search_suggestions_timestamp DESC";

    /**
     * CursorAdapter needs the _id column to be present.
     */
    public static final String[] SUGGESTION_PROJECTION = {
            "_id",
            "search_suggestions_text"
    };

    public SearchSuggestionsCursorAdapter(
            final Context context,
            final Cursor c,
            final int flags,
            final SearchFragment searchFragment) {
        super(context, c, flags);

        // The context must be an Activity; any other context fails this cast.
        this.inflater = ((Activity) context).getLayoutInflater();
        this.searchFragment = searchFragment;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        return inflater.inflate(R.layout.search_suggestion_row, parent, false);
    }

    @Override
    public void bindView(
            final View view,
            final Context context,
            final Cursor cursor) {

        // The suggestion and its position are read at bind time so the click listener keeps this
        // row's text and position even after the cursor moves.
        final SearchSuggestion suggestion = SearchSuggestion.fromCursor(cursor);
        final int position = cursor.getPosition();

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                App.sendAnalyticsCellPress("Recent Search Result", (long) position);
                // Fills the box without submitting it.
                searchFragment.updateSearchQueryText(suggestion.getSuggestionText(), false);
            }
        });

        final TextView textView =
                (TextView) view.findViewById(R.id.search_suggestion_content);
        textView.setText(suggestion.getSuggestionText());
    }
}
