/*
 * Draws an animated Movie as a looping Drawable, starting the loop at the first frame actually
 * drawn. Each draw call derives the movie time from elapsed wall-clock time and then requests
 * another draw, and the shared Paint supplies both the alpha used for drawing and the opacity
 * reported to callers.
 */
package co.zenvafen.messenger.photo;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.util.concurrent.TimeUnit;

public class MovieDrawable extends Drawable {
  private Paint paint;
  private final Movie movie;
  private boolean hasStarted;
  private long startTimeMillis;

  public MovieDrawable(Movie movie) {
    this.paint = new Paint();
    this.hasStarted = false;

    this.movie = movie;
  }

  @Override
  public void draw(Canvas canvas) {
    // On first draw, we don't know when the drawable started being rendered. We must reset the
    // movie to prepare it to run from the beginning.
    if (movie.duration() != 0) {
      // The start time is set lazily on the first draw rather than in the constructor, so playback
      // begins when rendering begins.
      if (!hasStarted) {
        startTimeMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        hasStarted = true;
      }

      long timeMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) - startTimeMillis;
      int duration = movie.duration();

      // The cast applies before the modulo, wrapping elapsed time into the movie's length; with a
      // 2000 ms movie and 4500 ms elapsed, the frame shown is at 500 ms.
      movie.setTime((int) timeMillis % duration);

      // Invalidating from inside draw schedules the next frame, so the animation keeps running
      // while the drawable is shown; a zero-duration movie skips this and draws one still frame.
      invalidateSelf();
    }

    movie.draw(canvas, 0, 0, paint);
  }

  @Override
  public void setAlpha(int alpha) {
    if (alpha != paint.getAlpha()) {
      paint.setAlpha(alpha);
      invalidateSelf();
    }
  }

  @Override
  public int getAlpha() {
    return paint.getAlpha();
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    // Do nothing
  }

  @Override
  public int getOpacity() {
    return (movie != null && movie.isOpaque() && paint.getAlpha() >= 255)
      ? PixelFormat.OPAQUE
      : PixelFormat.TRANSLUCENT;
  }

  @Override
  public int getIntrinsicWidth() {
    return movie == null ? super.getIntrinsicWidth() : movie.width();
  }

  @Override
  public int getIntrinsicHeight() {
    return movie == null ? super.getIntrinsicHeight() : movie.height();
  }
}
