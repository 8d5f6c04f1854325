/*
 * A container that tracks a slide offset between shown (0) and hidden (maxSlideOffset) and tells
 * an OnSlideListener when either end is reached. slideUp and slideDown run one of two Animation
 * objects that step the offset from its value when the run began; onAnimationEnd then sets the
 * offset to the exact end. The immediate variants cancel any run and jump straight there. Each
 * change of offset updates visibility and requests layout, and onLayout stretches every visible
 * child over the holder.
 */
package co.zenvafen.messenger.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import co.zenvafen.messenger.R;

public class PaperHolder extends ViewGroup implements Animation.AnimationListener {

    public interface OnSlideListener {
        void onRevealed(View view);
        void onHidden(View view);
    }

    private OnSlideListener listener;

    /**
     * The offset that counts as fully hidden; animMaxSlideOffset is a copy taken when a slide
     * starts.
     */
    private int maxSlideOffset = 1000;
    private int animMaxSlideOffset = 1000;
    private int slideOffset = 0;

    private final Animation animateToTop = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Counts down from the start offset by the copied max, clamped to 0 up to that max:
            // from 600 with max 1000, interpolated time 0.5 gives 600 - 500 = 100.
            setSlideOffset((int) Math.min(Math.max(0, animStartSlideOffset - animMaxSlideOffset * interpolatedTime), animMaxSlideOffset));
        }
    };

    /**
     * Offset when the current run began, so a slide that interrupts another continues from where
     * it stopped.
     */
    private float animStartSlideOffset;

    private final Animation animateToBottom = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Counts up using the live maxSlideOffset: from 600 with max 1000, interpolated time
            // 0.5 gives 1100, clamped to 1000.
            setSlideOffset((int) Math.min(Math.max(0, animStartSlideOffset + maxSlideOffset * interpolatedTime), maxSlideOffset));
        }
    };

    public PaperHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set here, where both constructors pass, so onAnimationEnd snaps to 0 or max also for a
        // holder inflated from a layout.
        animateToTop.setAnimationListener(this);
        animateToBottom.setAnimationListener(this);
    }

    public PaperHolder(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only a single child sizes the holder; with none or several, View's default measuring
        // applies.
        if (getChildCount() != 1) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final View v = getChildAt(0);
        v.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touch events are okay as long as we have some views to cover
        return getChildCount() > 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                // Each visible child is re-measured to the holder's full bounds, whatever
                // onMeasure gave it.
                child.measure(
                        MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }

    private int getHiddenHeight() {
        final ViewGroup.LayoutParams lp = getLayoutParams();
        // hiddenHeight comes from PaperStackLayout's params; any other parent type yields 0.
        if (lp != null && lp instanceof PaperStackLayout.LayoutParams) {
            PaperStackLayout.LayoutParams slp = (PaperStackLayout.LayoutParams) lp;
            return slp.hiddenHeight;
        }

        return 0;
    }

    private void setSlideOffset(int offset) {
        // Equal offsets return early, so listeners fire only on a real change.
        if (slideOffset != offset) {
            slideOffset = offset;
            // At the hidden end the holder leaves layout unless a hidden height keeps part of it
            // in view; any other offset makes it visible again.
            if (offset >= maxSlideOffset && getHiddenHeight() <= 0) {
                setVisibility(View.GONE);
            } else {
                setVisibility(View.VISIBLE);
            }

            if (listener != null) {
                // Only the two ends are reported; an offset beyond maxSlideOffset also counts as
                // hidden.
                if (offset == 0) listener.onRevealed(this);
                else if (offset >= maxSlideOffset) listener.onHidden(this);
            }

            requestLayout();
        }
    }

    private boolean isAnimating() {
        return !animateToBottom.hasEnded() || !animateToTop.hasEnded();
    }

    public void slideDown() {
        // Read before the cancels below, so a slide that was running is still restarted.
        final boolean animating = isAnimating();

        animateToTop.cancel();
        animateToBottom.cancel();

        // A slide down starts when the holder is fully shown or a slide was running; an idle
        // holder that is not fully shown is left alone.
        if (animating || isShowing()) {
            animStartSlideOffset = getSlideOffset();
            animMaxSlideOffset = maxSlideOffset;

            // reset lets the same Animation object be started again; interpolator and duration are
            // set on every start.
            animateToBottom.reset();
            animateToBottom.setInterpolator(new DecelerateInterpolator(1.6f));
            animateToBottom.setDuration(getResources().getInteger(R.integer.animation_long));
            startAnimation(animateToBottom);
        }
        requestLayout();
    }

    public void slideUp() {
        final boolean animating = isAnimating();

        animateToTop.cancel();
        animateToBottom.cancel();

        if (animating || !isShowing()) {
            animStartSlideOffset = getSlideOffset();
            animMaxSlideOffset = maxSlideOffset;

            animateToTop.reset();
            animateToTop.setInterpolator(new DecelerateInterpolator(1.6f));
            animateToTop.setDuration(getResources().getInteger(R.integer.animation_long));
            startAnimation(animateToTop);
        }
        requestLayout();
    }

    public void slideDownImmediate() {
        // Cancelling first stops a running slide from writing over the jump on a later frame.
        animateToTop.cancel();
        animateToBottom.cancel();
        setSlideOffset(maxSlideOffset);
    }

    public void slideUpImmediate() {
        animateToTop.cancel();
        animateToBottom.cancel();
        setSlideOffset(0);
    }

    public boolean isShowing() {
        return slideOffset == 0;
    }

    public boolean isHidden() {
        // Uses >= like setSlideOffset, so an offset beyond a lowered max still counts as hidden.
        return slideOffset >= maxSlideOffset;
    }

    public void setOnSlideListener(OnSlideListener listener) {
        this.listener = listener;
    }

    public void setMaxSlideOffset(int maxSlideOffset) {
        // A holder resting at the old hidden end follows the new max and stays hidden; any other
        // offset is kept. At 1000, setting 800 moves it to 800.
        final boolean wasAtMax = slideOffset == this.maxSlideOffset;
        this.maxSlideOffset = maxSlideOffset;
        if (wasAtMax) {
            setSlideOffset(maxSlideOffset);
        }
        requestLayout();
    }

    public int getSlideOffset() {
        return slideOffset;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Sets the offset to the exact end of the finished slide, whatever the last transformation
        // step set.
        if (animation == animateToTop) {
            setSlideOffset(0);
        } else if (animation == animateToBottom) {
            setSlideOffset(maxSlideOffset);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
