// Stand-in for support-v4's DrawerLayout (r7 lacks it): lays out the content over the whole view
// and a drawer (the child with a horizontal layout_gravity, e.g. "start") at that edge, shown or
// hidden by openDrawer/closeDrawer; while open the content is dimmed and a tap on it closes it.
package android.support.v4.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class DrawerLayout extends ViewGroup {
    private static final int SCRIM_COLOR = 0x99000000;
    /** The content stays visible beside an open drawer for at least this width. */
    private static final int MIN_DRAWER_MARGIN_DP = 64;

    /**
     * Has only opened and closed; the library's listener also has onDrawerSlide and
     * onDrawerStateChanged, which this class never calls.
     */
    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private DrawerListener listener;

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    /**
     * Reads any child's flag, so a content view gives false, where the library throws for a view
     * that is not a drawer.
     */
    public boolean isDrawerOpen(View drawer) {
        return ((LayoutParams) drawer.getLayoutParams()).open;
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && isDrawerOpen(drawer);
    }

    /**
     * A view that is not a drawer is marked open here without error, while the library throws for
     * it.
     */
    public void openDrawer(View drawer) {
        setDrawerOpen(drawer, true);
    }

    public void openDrawer(int gravity) {
        setDrawerOpen(findDrawer(gravity), true);
    }

    public void closeDrawer(View drawer) {
        setDrawerOpen(drawer, false);
    }

    public void closeDrawer(int gravity) {
        setDrawerOpen(findDrawer(gravity), false);
    }

    /**
     * The change is immediate, with no slide animation or drag handling, and the listener hears of
     * it at once; the library animates the drawer and reports opened or closed only when it
     * settles.
     */
    private void setDrawerOpen(View drawer, boolean open) {
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found");
        }
        LayoutParams lp = (LayoutParams) drawer.getLayoutParams();
        if (lp.open == open) {
            return;
        }
        lp.open = open;
        requestLayout();
        invalidate();
        if (listener != null) {
            if (open) {
                listener.onDrawerOpened(drawer);
            } else {
                listener.onDrawerClosed(drawer);
            }
        }
    }

    /** Horizontal gravity of a child made absolute: LEFT, RIGHT, or 0 for the content. */
    private int drawerGravity(View child) {
        int gravity = Gravity.getAbsoluteGravity(((LayoutParams) child.getLayoutParams()).gravity,
                getLayoutDirection());
        return gravity & (Gravity.LEFT | Gravity.RIGHT);
    }

    private View findDrawer(int gravity) {
        int wanted = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & (Gravity.LEFT | Gravity.RIGHT);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (drawerGravity(child) == wanted) {
                return child;
            }
        }
        return null;
    }

    private View findOpenDrawer() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (drawerGravity(child) != 0 && ((LayoutParams) child.getLayoutParams()).open) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int minMargin = (int) (MIN_DRAWER_MARGIN_DP * getResources().getDisplayMetrics().density + 0.5f);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int vertical = lp.topMargin + lp.bottomMargin;
            int horizontal = lp.leftMargin + lp.rightMargin;
            int heightSpec = MeasureSpec.makeMeasureSpec(height - vertical, MeasureSpec.EXACTLY);
            if (drawerGravity(child) == 0) {
                child.measure(MeasureSpec.makeMeasureSpec(width - horizontal, MeasureSpec.EXACTLY), heightSpec);
            } else {
                child.measure(getChildMeasureSpec(widthMeasureSpec, minMargin + horizontal, lp.width), heightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int left;
            switch (drawerGravity(child)) {
                case Gravity.LEFT:
                    left = lp.open ? lp.leftMargin : -childWidth;
                    break;
                case Gravity.RIGHT:
                    left = lp.open ? width - childWidth - lp.rightMargin : width;
                    break;
                default:
                    left = lp.leftMargin;
                    break;
            }
            child.layout(left, lp.topMargin, left + childWidth, lp.topMargin + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (drawerGravity(child) == 0 && findOpenDrawer() != null) {
            canvas.save();
            canvas.clipRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            canvas.drawColor(SCRIM_COLOR);
            canvas.restore();
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View drawer = findOpenDrawer();
        if (drawer != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && (ev.getX() < drawer.getLeft() || ev.getX() > drawer.getRight())) {
            closeDrawer(drawer);
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    public static class LayoutParams extends MarginLayoutParams {
        int gravity = Gravity.NO_GRAVITY;
        boolean open;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.layout_gravity});
            gravity = a.getInt(0, Gravity.NO_GRAVITY);
            a.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
