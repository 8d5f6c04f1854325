/*
 * Names the search_terms table, its two columns, its content URI and MIME types, and the selection
 * strings that look rows up by contact id or by a full-text match on the term.
 */
package co.zenvafen.messenger.provider;

import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

public class SearchTerms {
    public static final String TABLE_NAME = "search_terms";
    public static final Uri CONTENT_URI = Uri.parse("content://co.zenvafen.android.provider/" + TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.charge." + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.charge." + TABLE_NAME;
    public static final String COLUMN_CONTACT_ID = TABLE_NAME + "_contact_id";
    public static final String COLUMN_SEARCH_TERM = TABLE_NAME + "_search_term";

    public static Set<String> TABLE_PROJECTION = new HashSet<String>() {{
        add(COLUMN_SEARCH_TERM);
        add(COLUMN_CONTACT_ID);
    }};

    public static final String SELECTION_BY_CONTACT_ID =
            COLUMN_CONTACT_ID + " = ? ";

    /**
     * The single placeholder takes the search text, which SQLite evaluates with its full-text
     * MATCH operator.
     */
    public static final String SELECTION_MATCH_SEARCH_TERM =
            COLUMN_SEARCH_TERM + " MATCH ? ";
}
