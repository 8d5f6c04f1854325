// Stand-in for appcompat-v7's ActionBarDrawerToggle (not served by Maven Central): ties a
// DrawerLayout's start drawer to the toolbar's navigation button, which shows a menu icon that
// opens and closes the drawer, or the theme's up arrow when the drawer indicator is off.
package android.support.v7.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final DrawerLayout drawerLayout;
    private final Toolbar toolbar;
    private final int openDrawerContentDescRes;
    private final int closeDrawerContentDescRes;
    private final Drawable menuIcon;
    private final Drawable upIndicator;
    private boolean drawerIndicatorEnabled = true;
    private View.OnClickListener toolbarNavigationClickListener;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
            int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.drawerLayout = drawerLayout;
        this.toolbar = toolbar;
        this.openDrawerContentDescRes = openDrawerContentDescRes;
        this.closeDrawerContentDescRes = closeDrawerContentDescRes;
        // A fixed three-bar icon that never turns into an arrow, unlike the library's
        // DrawerArrowDrawable, which morphs as the drawer slides.
        menuIcon = new MenuIcon(toolbar.getContext());
        TypedArray a = activity.obtainStyledAttributes(new int[] {android.R.attr.homeAsUpIndicator});
        upIndicator = a.getDrawable(0);
        a.recycle();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerIndicatorEnabled) {
                    toggle();
                } else if (toolbarNavigationClickListener != null) {
                    toolbarNavigationClickListener.onClick(v);
                }
            }
        });
    }

    /**
     * Looks only at isDrawerOpen; the library also honours the drawer's lock mode and treats a
     * partly visible drawer as open.
     */
    private void toggle() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /** Brings the navigation button in line with the drawer: its icon and what it says it does. */
    public void syncState() {
        toolbar.setNavigationIcon(drawerIndicatorEnabled ? menuIcon : upIndicator);
        toolbar.setNavigationContentDescription(drawerLayout.isDrawerOpen(Gravity.START)
                ? closeDrawerContentDescRes : openDrawerContentDescRes);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }

    public void setDrawerIndicatorEnabled(boolean enable) {
        if (enable != drawerIndicatorEnabled) {
            drawerIndicatorEnabled = enable;
            syncState();
        }
    }

    /** Called on a navigation click while the drawer indicator is off. */
    public void setToolbarNavigationClickListener(View.OnClickListener onToolbarNavigationClickListener) {
        toolbarNavigationClickListener = onToolbarNavigationClickListener;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        syncState();
    }

    /** Three bars in the toolbar's control colour. */
    private static class MenuIcon extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int size;

        MenuIcon(Context context) {
            TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorControlNormal});
            paint.setColor(a.getColor(0, Color.WHITE));
            a.recycle();
            size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float unit = b.width() / 24f;
            for (int i = 0; i < 3; i++) {
                float top = b.top + (b.height() - 12 * unit) / 2 + 5 * unit * i;
                canvas.drawRect(b.left + 3 * unit, top, b.left + 21 * unit, top + 2 * unit, paint);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
