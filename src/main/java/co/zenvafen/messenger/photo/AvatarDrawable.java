/*
 * Shows a placeholder until its download task notifies it, then cross-fades to the bitmap cached
 * for its contact and shape. The placeholder is a default colour for BG, otherwise the group or
 * single no-avatar icon. It wraps another drawable and swaps the wrapped one on update.
 */
package co.zenvafen.messenger.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Contact;
import co.zenvafen.messenger.util.BetterDrawableWrapper;

import java.util.Observable;
import java.util.Observer;

public class AvatarDrawable extends BetterDrawableWrapper implements Observer {
    private final Context context;
    private final Contact contact;
    private final MediaCache mediaCache;
    private final String cacheKey;
    private final AvatarDownloader.Shape shape;
    private final AvatarDownloadTask task;

    public AvatarDrawable(Context context, Contact contact, MediaCache mediaCache,
                          AvatarDownloader.Shape shape, AvatarDownloadTask task) {
        super(null);
        // Keeps the application context, so a drawable held by a long-lived task does not keep an
        // Activity reachable.
        this.context = context.getApplicationContext();
        this.contact = contact;
        this.mediaCache = mediaCache;
        this.shape = shape;
        this.task = task;
        // Same "avatar_<SHAPE>_<id>" format the task uses when filling the cache.
        this.cacheKey = String.format("avatar_%s_%d", shape.name(), contact.getId());

        if (shape == AvatarDownloader.Shape.BG) {
            setWrappedDrawable(new ColorDrawable(context.getResources().getColor(R.color.contact_background_default)));
        } else if (contact.isGroup()) {
            setWrappedDrawable(context.getResources().getDrawable(R.drawable.icon_no_avatar_group));
        } else {
            setWrappedDrawable(context.getResources().getDrawable(R.drawable.icon_no_avatar_single));
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        final Bitmap b = mediaCache.getBitmap(cacheKey);
        final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{getWrappedDrawable(), new BitmapDrawable(context.getResources(), b)});
        setWrappedDrawable(transitionDrawable);
        transitionDrawable.startTransition(PhotoLoader.FADE_IN_TIME);
        // Asks the host view to redraw with the new wrapped drawable.
        invalidateSelf();
    }

    public AvatarDownloadTask getTask() {
        return task;
    }
}
