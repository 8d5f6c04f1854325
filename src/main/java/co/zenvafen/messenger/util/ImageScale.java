/*
 * Holds a target width, height and integer sample size for decoding an image, either given
 * directly or computed to fit a bounding box while keeping the aspect ratio.
 */
package co.zenvafen.messenger.util;

public class ImageScale {
    private final int width;
    private final int height;
    private final int sampleSize;

    public ImageScale(int width, int height) {
        this.width = width;
        this.height = height;
        this.sampleSize = 1;
    }

    public ImageScale(int w, int h, int maxWidth, int maxHeight, boolean allowIncrease) {
        if (h <= 0 || w <= 0) {
            // Source sizes that are zero or negative fall back to a 200 by 200 square.
            this.width = this.height = 200;
            this.sampleSize = 1;
        } else {
            if (!allowIncrease && w <= maxWidth && h <= maxHeight) {
                this.width = w;
                this.height = h;
                this.sampleSize = 1;
            } else {
                // Compares aspect ratios by cross-multiplying; for example, 4000x3000 into a
                // 1000x1000 box is wider, giving 1000x750 with sample size 4, because integer
                // division truncates.
                if (w * maxHeight > h * maxWidth) {
                    this.width = maxWidth;
                    this.height = h * maxWidth / w;
                    this.sampleSize = Math.max(1, w / maxWidth);
                } else {
                    this.height = maxHeight;
                    this.width = w * maxHeight / h;
                    this.sampleSize = Math.max(1, h / maxHeight);
                }
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getSampleSize() {
        return sampleSize;
    }
}
