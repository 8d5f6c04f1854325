/*
 * Stores recent search queries: each search either refreshes the timestamp of an existing
 * suggestion whose text matches case-insensitively, or inserts a new one and trims the table to
 * the 10 newest. fromCursor reads a suggestion back from a row.
 */
package co.zenvafen.messenger.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import co.zenvafen.messenger.provider.SearchSuggestions;

import java.util.Date;

public class SearchSuggestion extends CoreObject {

    private static final String SUGGESTION_SELECTION = "lower(search_suggestions_text) = lower(?) ";
    /**
     * LIMIT -1 means no limit, so OFFSET 10 skips the 10 newest rows by timestamp and selects all
     * the rest; with 12 rows, the 2 oldest are deleted.
     */
    private static final String SUGGESTION_DELETE_OLDEST =  "_id IN (SELECT _id FROM search_suggestions ORDER BY search_suggestions_timestamp DESC LIMIT -1 OFFSET 10)";

    private String suggestionText;

    public String getSuggestionText() {
        return suggestionText;
    }

    void setSuggestionText(String suggestionText) {
        this.suggestionText = suggestionText;
    }

    public static SearchSuggestion fromCursor(Cursor cursor) {

        SearchSuggestion searchSuggestion = new SearchSuggestion();

        if (isColumnValueInCursorAndNotNull(cursor, "_id")) {
            searchSuggestion.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        }
        if (isColumnValueInCursorAndNotNull(cursor, "search_suggestions_text")) {
            searchSuggestion.setSuggestionText(cursor.getString(cursor.getColumnIndex("search_suggestions_text")));
        }

        return searchSuggestion;
    }

    /**
     * The same ContentValues serve both paths: the update sets only the timestamp, and the insert
     * adds the text to it.
     */
    public static void insertSearchSuggestion(ContentResolver contentResolver, String queryText) {

        ContentValues values = new ContentValues();
        values.put("search_suggestions_timestamp", new Date().getTime());

        int rowsUpdated = contentResolver.update(SearchSuggestions.CONTENT_URI,
                values,
                SUGGESTION_SELECTION,
                new String[] {queryText});

        //If there is not a matching suggestion, insert a new query text.
        if (rowsUpdated <= 0) {
            // Trimming runs only on this path, because an update never adds a row.
            values.put("search_suggestions_text", queryText);
            contentResolver.insert(SearchSuggestions.CONTENT_URI, values);

            //Clean up database to just show the newest 10 suggestions
            contentResolver.delete(SearchSuggestions.CONTENT_URI, SUGGESTION_DELETE_OLDEST, null);
        }
    }
}
