package co.zenvafen.messenger.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import co.zenvafen.messenger.R;
import co.zenvafen.messenger.photo.MovieDrawable;
import co.zenvafen.messenger.photo.RoundedBitmap;

/**
 * ImageView that plays a GIF file itself (as a MovieDrawable, or the framework's animated image
 * where Movie can't decode it) and draws the image set through
 * setImageURI stretched to its size with the chosen corners rounded. Any other drawable, such as
 * an error icon, is drawn as a plain ImageView draws it.
 */
public class RoundedGifImageView extends ImageView {
    private final float cornerRadiusPx;
    private int corners = RoundedBitmap.ALL_CORNERS;

    private Uri imageUri;
    private Drawable roundedDrawable;

    private final Matrix sourceTransform = new Matrix();
    private Bitmap roundedBitmap;
    private Canvas roundedCanvas;
    private Bitmap scratchBitmap;

    public RoundedGifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cornerRadiusPx = getResources().getDimension(R.dimen.message_wrapper_corner_radius);
    }

    /**
     * @param corners RoundedBitmap corner flags, e.g. RoundedBitmap.TOP_CORNERS
     */
    public void setCorners(int corners) {
        if (this.corners != corners) {
            this.corners = corners;
            invalidate();
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        // Rows are bound again and again with the same file: decode it only once.
        if (uri != null && uri.equals(imageUri) && roundedDrawable != null && getDrawable() == roundedDrawable) {
            return;
        }

        Movie movie = null;
        if (uri != null && "file".equals(uri.getScheme())) {
            movie = Movie.decodeFile(uri.getPath());
        }

        if (movie != null) {
            setImageDrawable(new MovieDrawable(movie));
        } else {
            // Not decodable as a movie (a host without the framework's movie decoder): shown as
            // the framework decodes it, an animated image played at once, else a still image.
            super.setImageURI(uri);
            if (getDrawable() instanceof Animatable) {
                ((Animatable) getDrawable()).start();
            }
        }

        imageUri = uri;
        roundedDrawable = getDrawable();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Drawable drawable = getDrawable();
        if (drawable == null || drawable != roundedDrawable) {
            super.onDraw(canvas);
            return;
        }

        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        final int intrinsicWidth = drawable.getIntrinsicWidth();
        final int intrinsicHeight = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0 || intrinsicWidth <= 0 || intrinsicHeight <= 0) {
            return;
        }

        if (roundedBitmap == null || roundedBitmap.getWidth() != width || roundedBitmap.getHeight() != height) {
            roundedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            scratchBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            roundedCanvas = new Canvas(roundedBitmap);
        }

        // drawRounded places the corners from its destination's size and clears neither bitmap,
        // so it draws into view-sized bitmaps that start every frame transparent.
        roundedBitmap.eraseColor(Color.TRANSPARENT);
        scratchBitmap.eraseColor(Color.TRANSPARENT);

        // The image is stretched to the view, as the still media images are.
        drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
        sourceTransform.setScale((float) width / intrinsicWidth, (float) height / intrinsicHeight);

        // Drawing a MovieDrawable advances the movie and invalidates it, which asks this view for
        // the next frame.
        RoundedBitmap.drawRounded(roundedCanvas, drawable, cornerRadiusPx, scratchBitmap,
                sourceTransform, corners);

        canvas.drawBitmap(roundedBitmap, getPaddingLeft(), getPaddingTop(), null);
    }
}
