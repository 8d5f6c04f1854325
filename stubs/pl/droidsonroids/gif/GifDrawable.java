// Stand-in for android-gif-drawable's GifDrawable (its decoder is native code that can't load on
// the JVM): the framework's ImageDecoder decodes the file and its AnimatedImageDrawable plays the
// frames, starting at once as the library's drawable does.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

import java.io.File;
import java.io.IOException;

/**
 * Not itself Animatable, unlike the library's GifDrawable; only the wrapped drawable may be.
 */
public class GifDrawable extends DrawableWrapper {

    public GifDrawable(String filePath) throws IOException {
        super(decode(filePath));
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).start();
        }
    }

    private static Drawable decode(String filePath) throws IOException {
        try {
            return ImageDecoder.decodeDrawable(ImageDecoder.createSource(new File(filePath)));
        } catch (RuntimeException e) {
            // A host without the native image decoder (Robolectric's legacy graphics) gets the
            // first frame, still.
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap == null) {
                throw new IOException("Cannot decode " + filePath, e);
            }
            return new BitmapDrawable(null, bitmap);
        }
    }
}
