// Stand-in for appcompat-v7's DrawableWrapper (not served by Maven Central): the framework's
// android.graphics.drawable.DrawableWrapper, with the wrapped drawable swappable under v7's names.
package android.support.v7.graphics.drawable;

import android.graphics.drawable.Drawable;

public class DrawableWrapper extends android.graphics.drawable.DrawableWrapper {

    public DrawableWrapper(Drawable drawable) {
        super(drawable);
    }

    public Drawable getWrappedDrawable() {
        return getDrawable();
    }

    public void setWrappedDrawable(Drawable drawable) {
        setDrawable(drawable);
    }
}
