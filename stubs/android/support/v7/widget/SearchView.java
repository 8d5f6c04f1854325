// Stand-in for appcompat-v7's SearchView (not served by Maven Central): the framework's
// android.widget.SearchView, made by a menu item's actionViewClass.
package android.support.v7.widget;

import android.content.Context;

public class SearchView extends android.widget.SearchView {

    public SearchView(Context context) {
        super(context);
    }
}
