package co.zenvafen.messenger.photo;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Keeps a crop window (viewport) in image coordinates and turns it into a Matrix that maps the
 * image onto a view of viewWidth x viewHeight pixels.
 */
public class ImageViewport {
  /*
   * @viewport represents a 'virtual' crop window over the image
   *
   * @image represents the actual dimensions of the image
   *
   * @maxScale represent the maximum zoom allowed for the bitmap
   *
   * Image Viewport keeps the viewport within the bounds of the image where
   * it fits (and centered over the image where it doesn't), and makes
   * integration with Matrices a lot more simple
   */
  public final RectF viewport = new RectF();
  public final RectF image = new RectF();
  private float[] tmpMatrix = new float[9];

  private int viewWidth;
  private int viewHeight;
  private final float maxScale;

  public ImageViewport(int imageWidth, int imageHeight,
                       int viewWidth, int viewHeight, float maxScale) {
    this.viewWidth = viewWidth;
    this.viewHeight = viewHeight;
    this.maxScale = maxScale;
    image.set(0, 0, imageWidth, imageHeight);
    viewport.set(0, 0, viewWidth, viewHeight);

    // The initial viewport takes the view's aspect ratio and is grown to cover the whole image,
    // centered, so the picture starts fully visible.
    surround(viewport, image);
  }

  public float getScaleX() {
    // View pixels per image unit: a 1000 px wide view over a 500 unit wide viewport gives 2.
    return viewWidth / viewport.width();
  }

  public float getScaleY() {
    return viewHeight / viewport.height();
  }

  public void getMatrix(Matrix matrix) {
    float scaleX = getScaleX();
    float scaleY = getScaleY();
    // Image coordinates are shifted so the viewport's top-left lands at view (0,0), then scaled,
    // giving x_view = scaleX * (x - viewport.left) when image.left is 0.
    float transX = image.left - viewport.left;
    float transY = image.top - viewport.top;
    tmpMatrix[0] = scaleX;
    tmpMatrix[1] = 0;
    tmpMatrix[2] = scaleX * transX;
    tmpMatrix[3] = 0;
    tmpMatrix[4] = scaleY;
    tmpMatrix[5] = scaleY * transY;
    tmpMatrix[6] = 0;
    tmpMatrix[7] = 0;
    tmpMatrix[8] = 1;

    matrix.setValues(tmpMatrix);
  }

  public void onResize(int newWidth, int newHeight) {
    if (viewWidth != newWidth || viewHeight != newHeight) {
      viewWidth = newWidth;
      viewHeight = newHeight;
      // Rebuilt from the new view size so the viewport takes the new aspect ratio before being
      // fitted over the image.
      viewport.set(0, 0, newWidth, newHeight);
      surround(viewport, image);
      clampRect();
    }
  }

  public void translate(float distanceX, float distanceY) {
    // Deltas arrive in view pixels and are divided by the scale to move the viewport in image
    // units.
    viewport.offset(distanceX / getScaleX(), distanceY / getScaleY());
    clampRect();
  }

  public void scale(float newScale) {
    // Each side is inset by width * (1 - newScale): width 100 with newScale 0.9 insets 10 per
    // side, leaving 80, which zooms in.
    viewport.inset(
      viewport.width() - (viewport.width() * newScale),
      viewport.height() - (viewport.height() * newScale)
    );
    clampRect();
  }

  private void clampRect() {
    // Limits zoom to maxScale: the viewport may not be smaller than viewWidth / maxScale, e.g.
    // 1000 / 4 = 250 units wide, and is re-centered at that size.
    if (viewport.width() * maxScale < viewWidth ||
        viewport.height() * maxScale < viewHeight) {
      viewport.set(
        viewport.centerX() - (viewWidth / 2f) / maxScale,
        viewport.centerY() - (viewHeight / 2f) / maxScale,
        viewport.centerX() + (viewWidth / 2f) / maxScale,
        viewport.centerY() + (viewHeight / 2f) / maxScale
      );
    }

    // Larger than the image both ways means zoomed out past the fit, so it is snapped back to the
    // covering fit.
    if (viewport.width() > image.width() && viewport.height() > image.height()) {
      surround(viewport, image);
    }

    // Horizontal constraints
    if (viewport.width() > image.width()) {
      // If the viewport is wider than the image, center the viewport over it
      viewport.offsetTo(image.centerX() - viewport.width() / 2f, viewport.top);
    }

    // Vertical constraints
    if (viewport.height() > image.height()) {
      // If the viewport is taller than the image, center the viewport over it
      viewport.offsetTo(viewport.left, image.centerY() - viewport.height() / 2f);
    }

    // Horizontal constraints
    if (viewport.width() <= image.width()) {
      // Only when the viewport fits inside the image is it pushed back in, so no empty margin
      // shows past an edge.
      if (viewport.left < image.left) {
        viewport.offsetTo(image.left, viewport.top);
      } else if (viewport.right > image.right) {
        viewport.offsetTo(image.right - viewport.width(), viewport.top);
      }
    }

    // Vertical constraints
    if (viewport.height() <= image.height()) {
      if (viewport.top < image.top) {
        viewport.offsetTo(viewport.left, image.top);
      } else if (viewport.bottom > image.bottom) {
        viewport.offsetTo(viewport.left, image.bottom - viewport.height());
      }
    }
  }

  /**
   * Resizes selection to its own aspect ratio at the smallest size that covers image, centered on
   * it: a 200x100 selection over a 100x100 image becomes (-50, 0, 150, 100).
   */
  public static void surround(RectF selection, RectF image) {
    if (selection.width() / selection.height() > image.width() / image.height()) {
      float scaledWidth = selection.width() * image.height() / selection.height();
      selection.set(image.centerX() - scaledWidth / 2f, image.top,
        image.centerX() + scaledWidth / 2f, image.bottom);
    } else {
      float scaledHeight = selection.height() * image.width() / selection.width();
      selection.set(image.left, image.centerY() - scaledHeight / 2f,
        image.right, image.centerY() + scaledHeight / 2f);
    }
  }

  public void setViewport(RectF rect) {
    viewport.set(rect);
    clampRect();
  }

  public RectF getViewport() {
    // A copy, so callers cannot change the viewport without going through clampRect.
    return new RectF(viewport);
  }
}
