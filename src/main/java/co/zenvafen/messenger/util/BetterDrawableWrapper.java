/*
 * Wraps a drawable so its bounds carry over when the wrapped drawable is swapped, and so
 * invalidation runs through the owning view's message queue. onBoundsChange records each new
 * bounds, setWrappedDrawable reapplies them, and invalidateSelf posts to a View callback.
 */
package co.zenvafen.messenger.util;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.drawable.DrawableWrapper;
import android.view.View;

public class BetterDrawableWrapper extends DrawableWrapper {

    /**
     * A copy of the latest bounds, kept so a newly wrapped drawable can receive them.
     */
    private Rect bounds = new Rect();

    public BetterDrawableWrapper(Drawable d) {
        super(d);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // set copies the values, so later changes to the passed Rect leave the stored bounds
        // unchanged.
        this.bounds.set(bounds);
        super.onBoundsChange(bounds);
    }

    @Override
    public void setWrappedDrawable(Drawable wrappedDrawable) {
        super.setWrappedDrawable(wrappedDrawable);

        // The parent constructor calls this before the bounds field is set; the drawable passed
        // in then keeps its own bounds.
        if (getWrappedDrawable() != null && bounds != null)
            getWrappedDrawable().setBounds(bounds);
    }

    @Override
    public void invalidateSelf() {
        Callback callback = getCallback();

        // Only a View callback gets a posted invalidation, while any other callback or none
        // invalidates at once.
        if (callback != null && callback instanceof View) {
            View view = (View) callback;
            // View.post queues the invalidation to run later on the view's UI thread.
            view.post(new Runnable() {
                @Override
                public void run() {
                    BetterDrawableWrapper.super.invalidateSelf();
                }
            });
        }
        else super.invalidateSelf();
    }
}
