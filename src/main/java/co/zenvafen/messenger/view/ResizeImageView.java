/*
 * Extends ImageView with one settable listener. onSizeChanged calls it after the framework's own
 * handling, passing the view and its new and old sizes.
 */
package co.zenvafen.messenger.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that reports each change of its size to an OnSizeChangedListener.
 */
public class ResizeImageView extends ImageView {

    public interface OnSizeChangedListener {
        void onSizeChanged(ResizeImageView view, int w, int h, int oldw, int oldh);
    }

    private OnSizeChangedListener onSizeChangedListener;

    public ResizeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener) {
        // Only one listener is kept; passing null stops the reports.
        this.onSizeChangedListener = onSizeChangedListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // With no listener set, a size change is handled as in a plain ImageView. On the first
        // layout the old sizes arrive as 0.
        if (onSizeChangedListener != null) {
            onSizeChangedListener.onSizeChanged(this, w, h, oldw, oldh);
        }
    }
}
