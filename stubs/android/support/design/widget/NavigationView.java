// Stand-in for the design library's NavigationView (not served by Maven Central): a FrameLayout
// holding a list whose header is inflated from app:headerLayout (or is the view's own children in
// the layout) and whose rows are the titles of the items of the app:menu resource; a tapped row
// goes to the item-selected listener.
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

public class NavigationView extends FrameLayout {

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem menuItem);
    }

    private final ListView list;
    private OnNavigationItemSelectedListener listener;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
            setBackgroundColor(a.getColor(0, Color.WHITE));
            a.recycle();
        }

        // app:headerLayout and app:menu are looked up by name, whatever namespace declares them.
        int headerLayout = 0;
        int menuRes = 0;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("headerLayout".equals(attrs.getAttributeName(i))) {
                headerLayout = attrs.getAttributeResourceValue(i, 0);
            } else if ("menu".equals(attrs.getAttributeName(i))) {
                menuRes = attrs.getAttributeResourceValue(i, 0);
            }
        }

        list = new ListView(context);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (headerLayout != 0) {
            list.addHeaderView(LayoutInflater.from(context).inflate(headerLayout, list, false), null, false);
        }
        Menu menu = new PopupMenu(context, this).getMenu();
        if (menuRes != 0) {
            new MenuInflater(context).inflate(menuRes, menu);
        }
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.add(menu.getItem(i));
            }
        }
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // The listener's return value is ignored here. The design library's
                    // NavigationView marks the item as selected when the listener returns true.
                    listener.onNavigationItemSelected((MenuItem) parent.getItemAtPosition(position));
                }
            }
        });
    }

    /** Children given in the layout go above the menu, as the header. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        while (getChildCount() > 1) {
            View child = getChildAt(1);
            removeViewAt(1);
            list.addHeaderView(child, null, false);
        }
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }
}
