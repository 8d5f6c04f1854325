/*
 * Draws a drawable into a bitmap and rounds chosen corners by erasing, in each corner, the area
 * outside a quarter circle of the given radius. Corners are chosen with the NW, NE, SW and SE bit
 * flags, combined with OR. drawRounded renders the source through a matrix into a scratch bitmap
 * the caller supplies, clears the corners there and copies the result onto the destination canvas.
 * createRoundedBitmap wraps this for a plain bitmap stretched to a new size. The corner shapes are
 * built in one static rect and path shared by all calls.
 */
package co.zenvafen.messenger.photo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import co.zenvafen.messenger.App;

public class RoundedBitmap {
    /**
     * Bit flags: NW | SE = 9 rounds two opposite corners, TOP_CORNERS is 3 and ALL_CORNERS is 15.
     */
    public static int NW = 0x1;
    public static int NE = 0x1 << 1;
    public static int SW = 0x1 << 2;
    public static int SE = 0x1 << 3;

    public static int ALL_CORNERS = NW | NE | SW | SE;
    public static int TOP_CORNERS = NW | NE;

    /**
     * Scratch geometry reused by every drawRounded call; each corner resets it before use.
     */
    static RectF tmpRect = new RectF();
    static Path tmpPath = new Path();

    private static Paint whitePaint = new Paint();

    static {
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setAntiAlias(true);
    }

    private static Paint multiplyPaint;
    private static Paint clearPaint;

    static {
        multiplyPaint = new Paint();
        multiplyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        multiplyPaint.setStyle(Paint.Style.FILL);

        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        // CLEAR makes the corner pieces fully transparent whatever lies under them, and
        // anti-aliasing softens the arc edge.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setAntiAlias(true);
    }

    private static Bitmap createMask(int width, int height, float cornerRadiusPx) {
        Bitmap maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Path p = new Path();
        p.moveTo(cornerRadiusPx, 0);
        RectF tmpRect = new RectF(width - 2 * cornerRadiusPx, 0, width, 2 * cornerRadiusPx);
        p.arcTo(tmpRect, -90, 90);
        tmpRect.set(width - 2 * cornerRadiusPx, height - 2 * cornerRadiusPx, width, height);
        p.arcTo(tmpRect, 0, 90);
        tmpRect.set(0, height - 2 * cornerRadiusPx, 2 * cornerRadiusPx, height);
        p.arcTo(tmpRect, 90, 90);
        tmpRect.set(0, 0, 2 * cornerRadiusPx, 2 * cornerRadiusPx);
        p.arcTo(tmpRect, 180, 90);
        p.close();

        Canvas maskCanvas = new Canvas(maskBitmap);
        maskCanvas.drawRect(0, 0, width, height, clearPaint);

        maskCanvas.drawPath(p, whitePaint);

        return maskBitmap;
    }

    /**
     * Corner positions come from dest's size, while drawing goes into bitmap at its origin, so
     * bitmap needs dest's size for the corners to line up. sourceTransform applies only while the
     * source is drawn.
     */
    public static void drawRounded(Canvas dest, Drawable source, float cornerRadiusPx, Bitmap bitmap, Matrix sourceTransform, int rounded) {

        int width = dest.getWidth();
        int height = dest.getHeight();

        Canvas bitmapCanvas = new Canvas(bitmap);
        bitmapCanvas.save();
        bitmapCanvas.setMatrix(sourceTransform);

        source.draw(bitmapCanvas);

        // restore drops the transform, so the corner paths are cut in plain bitmap pixels.
        bitmapCanvas.restore();

        // A radius of 0 or less skips all cutting and copies the rendered source unchanged.
        if (cornerRadiusPx > 0) {
            if ((NW & rounded) == NW) {
                // Each corner piece is the region between the corner point and the quarter arc of
                // a 2r by 2r box. Example: r = 8 clears the part of the top-left 8x8 square that
                // lies outside the circle of radius 8 centred at (8, 8).
                tmpRect.set(0, 0, 2 * cornerRadiusPx, 2 * cornerRadiusPx);
                tmpPath.reset();
                tmpPath.moveTo(tmpRect.left, tmpRect.top);
                tmpPath.lineTo(tmpRect.left, tmpRect.centerY());
                // The arc runs from 180 (west) to 270 (north) in Path's clockwise degrees, and its
                // contour closes back through the corner point.
                tmpPath.addArc(tmpRect, 180, 90);
                tmpPath.lineTo(tmpRect.left, tmpRect.top);
                tmpPath.close();
                bitmapCanvas.drawPath(tmpPath, clearPaint);
            }
            if ((NE & rounded) == NE) {
                tmpRect.set(width - 2 * cornerRadiusPx, 0, width, 2 * cornerRadiusPx);
                tmpPath.reset();
                tmpPath.moveTo(tmpRect.right, tmpRect.top);
                tmpPath.lineTo(tmpRect.centerX(), tmpRect.top);
                // 270 to 360: from the top edge round to the right edge.
                tmpPath.addArc(tmpRect, 270, 90);
                tmpPath.lineTo(tmpRect.right, tmpRect.top);
                tmpPath.close();
                bitmapCanvas.drawPath(tmpPath, clearPaint);
            }
            if ((SW & rounded) == SW) {
                tmpRect.set(0, height - 2 * cornerRadiusPx, 2 * cornerRadiusPx, height);
                tmpPath.reset();
                tmpPath.moveTo(tmpRect.left, tmpRect.bottom);
                tmpPath.lineTo(tmpRect.centerX(), tmpRect.bottom);
                // 90 to 180: from the bottom edge round to the left edge.
                tmpPath.addArc(tmpRect, 90, 90);
                tmpPath.lineTo(tmpRect.left, tmpRect.bottom);
                tmpPath.close();
                bitmapCanvas.drawPath(tmpPath, clearPaint);
            }
            if ((SE & rounded) == SE) {
                tmpRect.set(width - 2 * cornerRadiusPx, height - 2 * cornerRadiusPx, width, height);
                tmpPath.reset();
                tmpPath.moveTo(tmpRect.right, tmpRect.bottom);
                tmpPath.lineTo(tmpRect.right, tmpRect.centerY());
                // 0 to 90: from the right edge round to the bottom edge.
                tmpPath.addArc(tmpRect, 0, 90);
                tmpPath.lineTo(tmpRect.right, tmpRect.bottom);
                tmpPath.close();
                bitmapCanvas.drawPath(tmpPath, clearPaint);
            }
        }

        // Drawn with no paint, so the transparent corners leave dest's existing pixels visible.
        dest.drawBitmap(bitmap, 0, 0, null);
    }

    /**
     * The input is stretched to width x height with no aspect preservation, through an identity
     * transform. A separate scratch bitmap of the same size receives the drawing before it is
     * copied into the returned bitmap.
     */
    public static Bitmap createRoundedBitmap(int width, int height, float cornerRadiusPx, Bitmap inputBitmap, int rounded) {
        Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas outputCanvas = new Canvas(outputBitmap);
        Matrix matrix = new Matrix();
        Drawable drawable = new BitmapDrawable(App.getContext().getResources(), inputBitmap);
        drawable.setBounds(0, 0, width, height);

        drawRounded(outputCanvas, drawable, cornerRadiusPx, bitmap, matrix, rounded);

        return outputBitmap;
    }
}
