/*
 * Hands out avatar drawables for contacts from a process-wide instance. A cached bitmap is wrapped
 * directly. Otherwise one download task per contact id is kept and shared, and a placeholder
 * AvatarDrawable observes it and swaps in the image when notified. Tasks run on a pausable pool of
 * four threads that the exposed scroll listener pauses during flings.
 */
package co.zenvafen.messenger.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.AbsListView;
import android.widget.ImageView;

import co.zenvafen.messenger.core.Contact;
import co.zenvafen.messenger.util.PausableThreadPoolExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AvatarDownloader {
    /**
     * Core and maximum sizes are both 4 with an unbounded queue, so at most four avatar tasks run
     * at once and the rest wait in order.
     */
    private static final int PHOTO_DOWNLOADER_THREADS = 4;
    private static AvatarDownloader instance;

    /**
     * The constant names form part of every avatar cache key.
     */
    public enum Shape {SQUARE, BG, CIRCLE}

    private final PausableThreadPoolExecutor executor;
    /**
     * Keyed by contact id; entries are added here and never removed, so later requests reuse the
     * same task.
     */
    private final Map<Long, AvatarDownloadTask> tasks;
    private final MediaCache mediaCache;

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // Only a fling pauses the pool; idle and touch scrolling both resume it.
            if (scrollState == SCROLL_STATE_FLING) {
                executor.pause();
            } else {
                executor.resume();
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    private AvatarDownloader(MediaCache mediaCache) {
        this.tasks = new HashMap<>();
        this.mediaCache = mediaCache;

        executor =  new PausableThreadPoolExecutor(
                PHOTO_DOWNLOADER_THREADS, PHOTO_DOWNLOADER_THREADS, 3, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Uses the singleton rather than this instance, and passes the view's current drawable so that
     * a recycled view stops observing its previous contact's task.
     */
    public void setImageView(Context context, Contact contact, ImageView photoImageView, Shape shape) {
        Drawable oldDrawable = photoImageView.getDrawable();
        Drawable newDrawable = getInstance().getDrawableForContact(context, contact, shape, oldDrawable);
        photoImageView.setImageDrawable(newDrawable);
    }

    public synchronized Drawable getDrawableForContact(Context context, Contact contact, Shape shape,
                                                          Drawable oldDrawable) {
        // Must match the key format used by AvatarDownloadTask and AvatarDrawable.
        final String cacheKey = String.format("avatar_%s_%d", shape.name(), contact.getId());
        final Drawable out;
        final Bitmap cachedBitmap = mediaCache.getBitmap(cacheKey);

        if (cachedBitmap != null) {
            out = new BitmapDrawable(context.getResources(), cachedBitmap);
        } else {
            AvatarDownloadTask task;
            // One task per contact serves every shape, because a single run fills the square,
            // circle and BG entries.
            if (tasks.containsKey(contact.getId())) {
                task = tasks.get(contact.getId());
            } else {
                if (contact.isGroup()) {
                    task = new GroupAvatarDownloadTask(context, contact, executor, mediaCache);
                } else {
                    task = new AvatarDownloadTask(context, contact, executor, mediaCache);
                }
                tasks.put(contact.getId(), task);
            }

            final AvatarDrawable avatarDrawable = new AvatarDrawable(context, contact, mediaCache, shape, task);
            // When the task notifies, the drawable reads its own shape's key from the cache.
            task.addObserver(avatarDrawable);
            out = avatarDrawable;
        }

        // Runs after the new drawable is built, so the replaced placeholder no longer receives
        // task updates.
        cancelDrawable(oldDrawable);

        return out;
    }

    public synchronized void cancelDrawable(final Drawable oldDrawable) {
        // Cached BitmapDrawables and null have no task, so they are left alone.
        if (oldDrawable != null && oldDrawable instanceof AvatarDrawable) {
            final AvatarDrawable oldAvatarDrawable = (AvatarDrawable) oldDrawable;
            final AvatarDownloadTask oldTask = oldAvatarDrawable.getTask();
            oldTask.deleteObserver(oldAvatarDrawable);
        }

    }

    /**
     * Created lazily on the first call and bound to MediaCache.getInstance().
     */
    public static AvatarDownloader getInstance() {
        if (instance == null) {
            instance = new AvatarDownloader(MediaCache.getInstance());
        }
        return instance;
    }

    public void pause() {
        executor.pause();
    }

    public void resume() {
        executor.resume();
    }

    public AbsListView.OnScrollListener getScrollListener() { return scrollListener; }
}
