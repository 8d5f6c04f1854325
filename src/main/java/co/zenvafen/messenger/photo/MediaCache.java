package co.zenvafen.messenger.photo;

import android.graphics.Bitmap;
import android.graphics.Movie;
import android.util.LruCache;

import co.zenvafen.messenger.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Process-wide LRU cache of decoded Bitmaps and Movies, measured in kilobytes.
 */
public class MediaCache {
  private static MediaCache singleton;

  private final int memCacheSize;
  private static final float MEM_CACHE_SIZE_PERCENT = 0.10f; // Target 10% mem cache size.

  private LruCache<String,Object> memoryCache;

  private MediaCache() {
    // The limit is in KB, the same unit sizeOf returns, so both must change together.
    memCacheSize = calculateMemCacheSize(MEM_CACHE_SIZE_PERCENT);

    // Set up memory cache
    memoryCache = new LruCache<String,Object>(memCacheSize) {
      /**
       * Measure item size in kilobytes rather than units which is more practical for a bitmap
       * cache
       * @return Size of bitmap in KB
       */
      @Override
      protected int sizeOf(String key, Object media) {
        if (media instanceof Bitmap) {
          final Bitmap bitmap = (Bitmap) media;
          // At least 1 so every entry counts against the limit.
          return Math.max(bitmap.getByteCount() / 1024, 1); // Bitmaps can be smaller than a KB,
          // round up.
        } else if (media instanceof Movie) {
          final Movie movie = (Movie) media;

          // Estimating movie size:
          // frame-count = duration (seconds) / 24
          // frame size = pixel width * pixel height * 32
          // movie size = frame count * frame size (B) / 1024 (KB), at least 1
          final int frameSize = movie.width() * movie.height() *32;
          // Whole seconds are divided by 24 with integer math, so any movie under 24 seconds
          // counts as 0 frames and is charged the 1 KB minimum. A 100x100, 48 second movie gives
          // 320000 * 2 / 1024 = 625 KB.
          final int frameCount = (int)TimeUnit.MILLISECONDS.toSeconds(movie.duration())/24;

          return Math.max(1, frameCount * frameSize / 1024);
        }

        // Thrown from inside put, so only Bitmap and Movie may be stored.
        throw new AssertionError("PhotoCache only supports: Movie, Bitmap");
      }
    };
  }

  public static MediaCache getInstance() {
    if (singleton == null) {
      // Created lazily on the first call.
      singleton = new MediaCache();
    }

    return singleton;
  }

  public void clear() {
    memoryCache.evictAll();
  }

  /**
   * Add Movie to memory cache.
   *
   * @param key  Unique identifier of the movie.
   * @param value Movie to add to cache.
   */
  public void addMovie(String key, Movie value) {
    if (key != null && value != null) {
      memoryCache.put(key, value);
    }
  }

  /**
   * Add bitmap to memory cache.
   *
   * @param key  Unique identifier of the bitmap.
   * @param bitmap Bitmap to add to cache.
   */
  public void addBitmap(String key, Bitmap bitmap) {
    if (key != null && bitmap != null) {
      memoryCache.put(key, bitmap);
    }
  }

  public Movie getMovie(String key) {
    if (key == null) {
      return null;
    } else {
      Object obj = memoryCache.get(key);
      // Missing, evicted and wrongly typed entries all give null, so callers must handle null as a
      // miss.
      if(obj == null) { // In memory cache?
        return null;
      } else if(obj instanceof Movie) {
        return (Movie)obj;
      } else {
        Log.e(this, "Attempt to get a cached Movie of the wrong type");
        return null;
      }
    }
  }

  public Bitmap getBitmap(String key) {
    if (key == null) {
      return null;
    } else {
      Object obj = memoryCache.get(key);
      if(obj == null) { // In memory cache?
        return null;
      } else if(obj instanceof Bitmap) {
        return (Bitmap)obj;
      } else {
        Log.e(this, "Attempt to get a cached Bitmap of the wrong type");
        return null;
      }
    }
  }

  /**
   * Method to calculate the size of the Lru Cache
   * @param percent Percentage of max VM memory to use for cache
   * @return Memory Cache size in KB
   */
  private static int calculateMemCacheSize(float percent) {
    if (percent < 0.05f || percent > 0.8f) {
      throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
        + "between 0.05 and 0.8 (inclusive)");
    }

    // maxMemory is in bytes: a 256 MB heap at 10% gives 26214 KB.
    return Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
  }
}
