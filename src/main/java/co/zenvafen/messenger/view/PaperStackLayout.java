package co.zenvafen.messenger.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import co.zenvafen.messenger.R;

/**
 * Stacks its children on top of each other, later children above earlier ones. A PaperHolder
 * child is moved down by its slide offset; slid all the way down it leaves the hiddenHeight of its
 * layout params showing at the bottom (none by default).
 */
public class PaperStackLayout extends ViewGroup {

    public PaperStackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getChildCount();
        int maxWidth = 0;
        int maxHeight = 0;

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Children overlap, so each is measured against the full spec, not the space left
                // by the others.
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                // The cast holds because checkLayoutParams makes ViewGroup convert any other
                // params to this class.
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }
        }

        setMeasuredDimension(
                resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));

        // A paper slides from its place down to where only its hiddenHeight is left above the
        // bottom edge. Gone papers are updated too, so they stay hidden under a new maximum.
        final int contentHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child instanceof PaperHolder) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // E.g. content height 1000, top margin 0 and hiddenHeight 80 give 920. It is
                // clamped at 0 when the margin and hiddenHeight exceed the height.
                final int maxSlideOffset = Math.max(0, contentHeight - lp.topMargin - lp.hiddenHeight);
                // Repeated measure passes hand the paper a value only when it changes.
                if (lp.appliedMaxSlideOffset != maxSlideOffset) {
                    lp.appliedMaxSlideOffset = maxSlideOffset;
                    ((PaperHolder) child).setMaxSlideOffset(maxSlideOffset);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                final int left = getPaddingLeft() + lp.leftMargin;
                int top = getPaddingTop() + lp.topMargin;
                if (child instanceof PaperHolder) {
                    // Sliding moves the paper down without resizing it, so its lower part goes
                    // past the bottom edge.
                    top += ((PaperHolder) child).getSlideOffset();
                }
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Params of another class fail this, and ViewGroup converts them through
        // generateLayoutParams(p), with hiddenHeight 0.
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends MarginLayoutParams {
        /**
         * Pixels of a paper that stay showing when it is slid all the way down
         * (layout_hiddenHeight).
         */
        public int hiddenHeight = 0;

        /**
         * The maximum slide offset last handed to the paper, -1 before the first measure.
         */
        private int appliedMaxSlideOffset = -1;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            final TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.PaperStackLayout_Layout);
            hiddenHeight = a.getDimensionPixelSize(
                    R.styleable.PaperStackLayout_Layout_layout_hiddenHeight, 0);
            // A TypedArray must be recycled after use.
            a.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
