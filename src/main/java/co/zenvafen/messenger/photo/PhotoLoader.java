/*
 * Loads bitmaps into ImageViews off the main thread, with a shared memory cache checked first. A
 * load builds a key from the supplier's hashCode. A cache hit is shown at once. On a miss, any
 * older job tied to the same view is cancelled, a placeholder drawable pointing at the new job is
 * set on the view, and the job is queued on a pausable executor. The job runs the supplier and
 * stores the result in the cache. Back on the main thread, it shows the result only if the view's
 * placeholder still points at that job. The scroll listener pauses the queue while a list flings.
 */
package co.zenvafen.messenger.photo;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.AbsListView;
import android.widget.ImageView;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.util.Log;
import co.zenvafen.messenger.util.PausableThreadPoolExecutor;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PhotoLoader {
    /**
     * Fade duration in milliseconds, passed to TransitionDrawable.startTransition.
     */
    static final int FADE_IN_TIME = 200;

    /**
     * Created lazily by getInstance; the public constructor can still build separate instances,
     * each with its own executor and listener.
     */
    private static PhotoLoader singleton;

    private final Resources resources;
    private final MediaCache mediaCache;
    /**
     * Queue for every load made through this instance; the scroll listener and pause/resume toggle
     * it.
     */
    private final PausableThreadPoolExecutor executor;
    private final AbsListView.OnScrollListener scrollListener;

    /**
     * Creates the shared instance on the first call; later calls return the same object.
     */
    public static PhotoLoader getInstance() {
        if (singleton == null) {
            singleton = new PhotoLoader();
        }

        return singleton;
    }

    public PhotoLoader() {
        resources = App.getContext().getResources();
        mediaCache = MediaCache.getInstance();
        int nThreads = 1;
        // Read in ThreadPoolExecutor order, the arguments are: no core threads, at most one
        // worker, a one-second idle timeout and an unbounded FIFO queue, so queued loads run one
        // after another.
        executor = new PausableThreadPoolExecutor(0, nThreads, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        // Pauses the queue when a list starts a fling and resumes it on any other state (idle or
        // touch scroll), so queued jobs wait until the fling settles.
        scrollListener = new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
                    executor.pause();
                else
                    executor.resume();
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }

        };
    }

    /**
     * Manual counterparts of the fling handling, for callers that are not a list.
     */
    public void pause() {
        executor.pause();
    }

    public void resume() {
        executor.resume();
    }

    /**
     * Static entry point; it must run on the main thread, because it changes the ImageView and
     * starts an AsyncTask.
     */
    public static void load(ImageView imageView, boolean fadeIn, Callable<Bitmap> bitmapCallable) {
        getInstance().loadImage(imageView, fadeIn, bitmapCallable);
    }

    private void loadImage(ImageView imageView, boolean fadeIn, Callable<Bitmap> bitmapCallable) {
        // The key depends only on the supplier's hashCode. Two suppliers that report the same hash
        // share one cache entry. A supplier with Object's default hashCode matches only itself.
        String cacheKey = String.valueOf(bitmapCallable.hashCode());
        Bitmap bitmap = mediaCache.getBitmap(cacheKey);
        // Setting the cached bitmap replaces any placeholder, which detaches a pending job: its
        // later result is no longer applied, because the view no longer points at it.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        } else if (cancelPotentialWork(cacheKey, imageView)) {
            BitmapWorkerTask task = new BitmapWorkerTask(
                    imageView, fadeIn, bitmapCallable);
            // The placeholder carries no bitmap; it only links the view to its job, so later calls
            // can find, compare and cancel it.
            AsyncDrawable asyncDrawable =
                    new AsyncDrawable(resources, null, task);
            imageView.setImageDrawable(asyncDrawable);
            // Must follow setImageDrawable, because the job first checks that the view still
            // points at it and would otherwise skip its work.
            task.executeOnExecutor(executor);
        }
    }

    /**
     * Returns true when a new job may start: the view has no live job, or its job had another key
     * and was cancelled with interruption. Returns false when the view is already loading this
     * key.
     */
    public static boolean cancelPotentialWork(String cacheKey, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String taskCacheKey = bitmapWorkerTask.cacheKey;
            // If the task's key is not set or it differs from the new key
            if (taskCacheKey == null || !taskCacheKey.equals(cacheKey)) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Finds a view's job through its placeholder drawable; null for a null view, any other
     * drawable, or a job its weak reference no longer holds.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * One load for one view; its key is recomputed from the same supplier, so it equals the key
     * the loader used for the cache lookup.
     */
    private class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private final Callable<Bitmap> bitmapCallable;
        private final String cacheKey;
        private final boolean fadeIn;

        public BitmapWorkerTask(ImageView imageView, boolean fadeIn, Callable<Bitmap> bitmapCallable) {
            // Use a WeakReference to ensure the ImageView can be garbage
            // collected
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.fadeIn = fadeIn;
            this.bitmapCallable = bitmapCallable;
            cacheKey = String.valueOf(bitmapCallable.hashCode());
        }

        // Load image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            // if cancelled, return null
            Bitmap bitmap = null;
            try {
                // Skips the supplier when the job was cancelled while queued or the view has since
                // been given another job or drawable, so rebound rows cost no decoding.
                if (!isCancelled() && getAttachedImageView() != null && imageViewReference.get() != null) {
                    bitmap = bitmapCallable.call();
                    // The result is cached even if the view is rebound before onPostExecute, so a
                    // later load with the same key hits the cache.
                    mediaCache.addBitmap(cacheKey, bitmap);
                }
            } catch (Exception e) {
                // Any exception from the supplier is logged, and null is returned, which leaves
                // the placeholder in place.
                Log.e(this, "Unable to load bitmap", e);
            }
            return bitmap;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }

            // The bitmap is applied only if the view still holds this job's placeholder; a view
            // reused for another row in the meantime is left alone.
            final ImageView imageView = getAttachedImageView();
            if (imageView != null && bitmap != null) {
                setImageBitmap(imageView, bitmap, fadeIn);
            }
        }

        /**
         * Returns the view only while its current drawable is this job's placeholder; null if the
         * view was collected or rebound.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask =
                    getBitmapWorkerTask(imageView);

            if (this == bitmapWorkerTask) {
                return imageView;
            }

            return null;
        }
    }

    /**
     * Attach to a list view so that flings pause this instance's loading.
     */
    public AbsListView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    /**
     * Without fade, the bitmap replaces the current drawable directly. With fade, the current
     * drawable is moved to the view background, and a transition from transparent to the bitmap
     * runs over it for FADE_IN_TIME ms.
     */
    private void setImageBitmap(ImageView imageView, Bitmap bitmap, boolean fadeInBitmap) {
        if (!fadeInBitmap) {
            imageView.setImageBitmap(bitmap);
        } else {
            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(android.graphics.Color.TRANSPARENT),
                    new BitmapDrawable(resources, bitmap)
            });
            // The background is not reset when the transition ends, so it stays behind the new
            // image.
            imageView.setBackgroundDrawable(imageView.getDrawable());
            imageView.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(FADE_IN_TIME);
        }
    }

    /**
     * A custom Drawable that will be attached to the imageView while the work
     * is in progress. Contains a reference to the actual worker task, so that
     * it can be stopped if a new binding is required, and makes sure that only
     * the last started worker task can bind its result.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so the placeholder does not keep a job alive; once the job is collected, the view
         * counts as having no job.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }


}
