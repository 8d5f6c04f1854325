// Stand-in for the palette-v7 library's Palette (not served by Maven Central): groups a bitmap's
// pixels into colour buckets and picks the dark vibrant colour from them.
package android.support.v7.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Palette {
    /** The bitmap is sampled down to about this many pixels. */
    private static final int SAMPLE_AREA = 112 * 112;
    private static final float TARGET_DARK_LUMINANCE = 0.26f;
    private static final float MAX_DARK_LUMINANCE = 0.45f;
    private static final float MIN_VIBRANT_SATURATION = 0.35f;

    private final Integer darkVibrantColor;

    private Palette(Integer darkVibrantColor) {
        this.darkVibrantColor = darkVibrantColor;
    }

    public static Builder from(Bitmap bitmap) {
        return new Builder(bitmap);
    }

    /** The dark vibrant colour, or defaultColor when no bucket of the bitmap is dark and vibrant. */
    public int getDarkVibrantColor(int defaultColor) {
        return darkVibrantColor != null ? darkVibrantColor : defaultColor;
    }

    public static class Builder {
        private final Bitmap bitmap;

        /**
         * A null bitmap is kept here and only fails in generate; the library's Builder throws
         * IllegalArgumentException at once.
         */
        Builder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Palette generate() {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int step = Math.max(1, (int) Math.sqrt((double) width * height / SAMPLE_AREA));

            // Buckets of 4 bits per channel, each keeping its count and channel sums.
            int[] count = new int[4096];
            long[] red = new long[4096];
            long[] green = new long[4096];
            long[] blue = new long[4096];
            int[] row = new int[width];
            for (int y = 0; y < height; y += step) {
                bitmap.getPixels(row, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x += step) {
                    int pixel = row[x];
                    if (Color.alpha(pixel) < 128) {
                        continue;
                    }
                    int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
                    int bucket = (r >> 4) << 8 | (g >> 4) << 4 | (b >> 4);
                    count[bucket]++;
                    red[bucket] += r;
                    green[bucket] += g;
                    blue[bucket] += b;
                }
            }

            int maxCount = 0;
            for (int c : count) {
                maxCount = Math.max(maxCount, c);
            }
            Integer best = null;
            float bestScore = -1;
            float[] sl = new float[2];
            // Unlike the library's Palette, no filter drops near-black or near-white colours
            // first, and the score weights differ, so the chosen colour can differ.
            for (int i = 0; i < count.length; i++) {
                if (count[i] == 0) {
                    continue;
                }
                int color = Color.rgb((int) (red[i] / count[i]), (int) (green[i] / count[i]),
                        (int) (blue[i] / count[i]));
                toSl(color, sl);
                if (sl[0] < MIN_VIBRANT_SATURATION || sl[1] > MAX_DARK_LUMINANCE) {
                    continue;
                }
                // Near full saturation, near the target luminance and a large share of the pixels.
                float score = 3f * sl[0]
                        + 6.5f * (1f - Math.abs(sl[1] - TARGET_DARK_LUMINANCE))
                        + 1f * count[i] / maxCount;
                if (score > bestScore) {
                    bestScore = score;
                    best = color;
                }
            }
            return new Palette(best);
        }

        /** Saturation and luminance of the colour, both in 0..1, as in HSL. */
        private static void toSl(int color, float[] sl) {
            float r = Color.red(color) / 255f, g = Color.green(color) / 255f, b = Color.blue(color) / 255f;
            float max = Math.max(r, Math.max(g, b));
            float min = Math.min(r, Math.min(g, b));
            float l = (max + min) / 2f;
            sl[0] = max == min ? 0 : (max - min) / (1f - Math.abs(2f * l - 1f));
            sl[1] = l;
        }
    }
}
