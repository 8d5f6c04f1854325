/*
 * Builds a circular image split into up to four pie slices, each filled with one image cropped to
 * cover its slice. For totals above four, it also prints the total in a white disc at the centre.
 * The canvas starts white. Each slice's wedge is cleared, and its image is drawn with DST_OVER so
 * it lands only in the cleared pixels. A multiplied oval mask then makes everything outside the
 * circle transparent. Slice geometry and image placement come from PieSlice.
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
import android.graphics.Rect;
import android.graphics.RectF;

public class PieBitmap {
    /**
     * Opaque anti-aliased white fill, used for the background, the oval in the mask and the count
     * disc.
     */
    private static Paint whitePaint = new Paint();

    static {
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setAntiAlias(true);
    }

    private static Paint textBGPaint = whitePaint;
    private static Paint dstOverPaint;
    private static Paint multiplyPaint;
    private static Paint clearPaint;

    static {
        dstOverPaint = new Paint();
        // DST_OVER draws behind existing pixels, so an image shows only where the canvas is
        // transparent, which is inside the wedge just cleared.
        dstOverPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        dstOverPaint.setStyle(Paint.Style.FILL);

        multiplyPaint = new Paint();
        // MULTIPLY with the mask keeps pixels under its white oval and zeroes alpha where the mask
        // is transparent.
        multiplyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        multiplyPaint.setStyle(Paint.Style.FILL);

        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        // CLEAR ignores the colour and sets every covered pixel to fully transparent.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setAntiAlias(true);
    }

    /**
     * Returns a bitmap that is transparent outside the oval inscribed in width x height and opaque
     * white inside; for a non-square size the oval is an ellipse.
     */
    private static Bitmap createCircleMask(int width, int height) {
        Bitmap maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(maskBitmap);

        maskCanvas.drawRect(0, 0, width, height, clearPaint);

        RectF rect = new RectF(0, 0, width, height);

        maskCanvas.drawOval(rect, whitePaint);

        return maskBitmap;
    }

    /**
     * Builds a wedge: an arc contour plus a line back to the centre, which fills as a sector.
     * Angles are negated because PieSlice measures counter-clockwise while Path sweeps clockwise.
     * For example, with two slices, slice 0 gives addArc(-90, -180), which starts at north and
     * sweeps counter-clockwise over the left half.
     */
    private static Path pieSlicePath(PieSlice pieSlice) {
        Path path = new Path();
        path.moveTo(pieSlice.getCenterX(), pieSlice.getCenterY());
        RectF oval = new RectF(pieSlice.getLeft(), pieSlice.getTop(),
                pieSlice.getRight(), pieSlice.getBottom());
        // Android path angles are clockwise and start at east, not north
        path.addArc(oval, -pieSlice.getStartAngle(), -pieSlice.getSweepAngle());
        path.lineTo(pieSlice.getCenterX(), pieSlice.getCenterY());
        return path;
    }

    /**
     * One image filling the whole circle: a total of 1 gives a single 360-degree slice and no
     * count text.
     */
    public static Bitmap createCircleBitmap(int width, int height, Bitmap image) {
        return createPieBitmap(width, height, 1, 0, image);
    }

    /**
     * images must hold at least min(total, 4) bitmaps, used in order, so slice i gets images[i]. A
     * total of 0 or less draws no slices and leaves a plain white circle.
     */
    public static Bitmap createPieBitmap(int width, int height, long total, float textSize, Bitmap... images) {
        Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap maskBitmap = createCircleMask(width, height);

        Canvas outputCanvas = new Canvas(outputBitmap);

        // Example: a total of 7 draws four slices from images[0] to images[3], then the number 7
        // in the centre.
        int sliceCount = Math.min((int) total, 4);
        int thicknessPx = 0;

        // White background; each slice area is cleared out of it before
        // its image is drawn behind it.
        outputCanvas.drawRect(0, 0, outputBitmap.getWidth(), outputBitmap.getHeight(), whitePaint);

        for (int i = 0; i < sliceCount; i++) {
            Bitmap image = images[i];

            // An inner radius of 0 makes every wedge reach the centre, and each slice's box is the
            // whole output.
            PieSlice piece = new PieSlice(i, sliceCount,
                    0, 0, outputBitmap.getWidth(), outputBitmap.getHeight(), thicknessPx);

            // Mask out slice
            outputCanvas.drawPath(pieSlicePath(piece), clearPaint);

            // Convert image to correct aspect ratio, cropping to fill
            final Matrix matrix = new Matrix();
            // The transform scales the image to cover the slice's bounding box around the slice
            // centroid. Any overflow lands behind opaque pixels, so DST_OVER hides it.
            matrix.setValues(piece.getTransform(image.getWidth(), image.getHeight()));

            // Draw image only in empty areas of masked slice
            outputCanvas.save();
            // setMatrix replaces the canvas matrix outright; restore returns it to identity before
            // the next slice's path is drawn.
            outputCanvas.setMatrix(matrix);
            outputCanvas.drawBitmap(image, 0, 0, dstOverPaint);
            outputCanvas.restore();
        }

        // Apply final circle mask, erasing slices' edge bleed.
        outputCanvas.drawBitmap(maskBitmap, 0, 0, multiplyPaint);

        if (total > 4) {
            // Example: a textSize of 30 gives a disc of radius 20 behind the number.
            float radius = textSize * 2 / 3;

            outputCanvas.drawCircle(width / 2f, height / 2f, radius, textBGPaint);

            Paint fg = new Paint();
            fg.setColor(Color.BLACK);
            fg.setStyle(Paint.Style.FILL);
            fg.setAntiAlias(true);
            fg.setTextSize(textSize);
            fg.setTextAlign(Paint.Align.CENTER);

            Rect bounds = new Rect();
            String text = String.valueOf(total);
            fg.getTextBounds(text, 0, text.length(), bounds);

            // Text bounds are measured from the baseline, so subtracting their centre centres the
            // glyphs vertically. For example, bounds from -22 to 0 put the baseline 11 px below
            // the middle.
            outputCanvas.drawText(text, width / 2f, height / 2f - bounds.centerY(), fg);
        }

        return outputBitmap;
    }
}
