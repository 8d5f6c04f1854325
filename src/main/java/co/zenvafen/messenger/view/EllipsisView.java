/*
 * Draws a centred row of dots, each pulsing in alpha and size, with every dot a little behind the
 * one before it. init reads size, spacing, count, color and alpha bounds from XML attributes and
 * loads an animator targeted at this view. start and stop run and cancel that animator. onDraw
 * renders everything from the single progress value, and setProgress invalidates, so each change
 * of progress redraws the row.
 */
package co.zenvafen.messenger.view;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import co.zenvafen.messenger.R;

public class EllipsisView extends View {

    /**
     * Defaults used when the layout gives no attribute; size and spacing are in pixels, as
     * getDimension returns them.
     */
    private float dotSize = 0;
    private float dotSpacing = 0;
    private int dotCount = 3;
    private float dotMinAlpha = 0.5f;
    private float dotMaxAlpha = 0.75f;
    private float progress = 0;

    private final Paint tmpPaint = new Paint();
    private int dotColor = Color.BLACK;
    private Animator progressAnimator;

    public EllipsisView(Context context) {
        super(context);
        init(null, 0);
    }

    public EllipsisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public EllipsisView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final TypedArray attributes = getContext().obtainStyledAttributes(
                attrs, R.styleable.EllipsisView, defStyle, 0);

        // The current field values serve as defaults.
        dotSize = attributes.getDimension(
                R.styleable.EllipsisView_dotSize,
                dotSize);

        dotSpacing = attributes.getDimension(
                R.styleable.EllipsisView_dotSpacing,
                dotSpacing);

        dotCount = attributes.getInteger(
                R.styleable.EllipsisView_dotCount,
                dotCount);

        dotColor = attributes.getColor(
                R.styleable.EllipsisView_dotColor,
                dotColor);

        dotMinAlpha = attributes.getFloat(
                R.styleable.EllipsisView_dotMinAlpha,
                dotMinAlpha);

        dotMaxAlpha = attributes.getFloat(
                R.styleable.EllipsisView_dotMaxAlpha,
                dotMaxAlpha);

        attributes.recycle();

        tmpPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        tmpPaint.setColor(dotColor);

        progressAnimator = AnimatorInflater.loadAnimator(getContext(), R.animator.progress_loop);
        progressAnimator.setTarget(this);

        // For the view editor
        if (isInEditMode()) {
            // A fixed frame for the layout preview: the three default dots get frames 0.3, 0.225
            // and 0.15, so they show different points of the pulse.
            progress = 0.6f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Distance between the first and last dot centres: 3 dots of size 10 and spacing 5 give 2
        // * 15 = 30, so the first centre sits at (width - 30) / 2.
        final float ellipsisWidth = (dotCount - 1) * (dotSpacing + dotSize);
        canvas.save();
        canvas.translate((getWidth() - ellipsisWidth) / 2, getHeight() / 2f);
        for (int i = 0; i < dotCount; i++) {
            // Each later dot lags 0.15 in progress, so the pulse travels left to right.
            final float dotProgress = progress - i * 0.15f;
            drawDot(canvas, dotProgress);
            canvas.translate(dotSpacing + dotSize, 0);
        }
        canvas.restore();
    }

    private void drawDot(Canvas canvas, float dotProgress) {
        // Java's % keeps the dividend's sign, so a negative progress gives a negative frame, which
        // smoothBump clamps to rest. Progress 0.9 gives frame 0.45, past the 0 to 0.3 pulse, so
        // that dot is also at rest.
        final float frame = dotProgress / 2f % 1f;

        // Frame normalized to 0-1 with animation curve
        final float alpha = smoothBump(frame, 0, 0.30f, dotMaxAlpha, dotMinAlpha);
        final float scale = smoothBump(frame, 0, 0.30f, 1, 0.75f);

        tmpPaint.setAlpha((int)(alpha * 255));
        // At rest the radius is three quarters of dotSize / 2; at the pulse peak it is full size.
        canvas.drawCircle(0, 0, dotSize / 2 * scale, tmpPaint);
    }

    /**
     * Raised-cosine bump: time in [start, end] is mapped to 0 to 1 and clamped, giving min at both
     * ends and max at the midpoint. With start 0 and end 0.3, time 0.15 gives 0.5 * (1 - cos π) =
     * 1, so max.
     */
    private static float smoothBump(float time, float start, float end, float max, float min) {
        return (float)(0.5 * (1 - Math.cos(Math.PI * 2 * Math.min(Math.max(0, (time - start) / (end - start)), 1))) * (max - min) + min);
    }

    public float getDotSpacing() {
        return dotSpacing;
    }

    public void setDotSpacing(float dotSpacing) {
        this.dotSpacing = dotSpacing;
        invalidate();
    }

    public float getDotSize() {
        return dotSize;
    }

    public void setDotSize(float dotSize) {
        this.dotSize = dotSize;
        invalidate();
    }

    public int getDotCount() {
        return dotCount;
    }

    public void setDotCount(int dotCount) {
        this.dotCount = dotCount;
        invalidate();
    }

    public int getDotColor() {
        return dotColor;
    }

    public void setDotColor(int dotColor) {
        this.dotColor = dotColor;
        // The shared paint holds the color, so it must be updated here too or drawing keeps the
        // old one.
        tmpPaint.setColor(dotColor);
        invalidate();
    }

    public float getDotMinAlpha() {
        return dotMinAlpha;
    }

    public void setDotMinAlpha(float dotMinAlpha) {
        this.dotMinAlpha = dotMinAlpha;
        invalidate();
    }

    public float getDotMaxAlpha() {
        return dotMaxAlpha;
    }

    public void setDotMaxAlpha(float dotMaxAlpha) {
        this.dotMaxAlpha = dotMaxAlpha;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void start() {
        progressAnimator.start();
    }

    /**
     * Cancelling leaves progress where it is, so the dots stay at their current frame.
     */
    public void stop() {
        progressAnimator.cancel();
    }
}
