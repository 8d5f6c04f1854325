/*
 * Names the search_suggestions table, which holds suggestion text with a timestamp, together with
 * its columns, content URI, MIME types and column set for the provider; no queries run here.
 */
package co.zenvafen.messenger.provider;

import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

public class SearchSuggestions {
    public static final String TABLE_NAME = "search_suggestions";
    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_SUGGESTION_TEXT= TABLE_NAME + "_text";
    public static final String COLUMN_SUGGESTION_TIMESTAMP= TABLE_NAME + "_timestamp";

    public static final Uri CONTENT_URI = Uri.parse("content://co.zenvafen.android.provider/search_suggestions");
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.charge.search_suggestions";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.charge.search_suggestions";

    /**
     * All three columns form the table's full projection; the two data columns carry the
     * table-name prefix like the other tables.
     */
    public static Set<String> TABLE_PROJECTION = new HashSet<String>(){{
        add(COLUMN_ID);
        add(COLUMN_SUGGESTION_TEXT);
        add(COLUMN_SUGGESTION_TIMESTAMP);
    }};
}
