/*
 * Produces and stores contact avatar bitmaps. It can blur and darken an image with RenderScript,
 * read a system contact's photo, write PNGs into "single" or "group" folders under the app's files
 * directory, and build a placeholder avatar from a display name. A name-based placeholder comes
 * from a colored square with an icon inset by a fixed margin. All members are static and share
 * constants computed once from the app context when the class loads.
 */
package co.zenvafen.messenger.photo;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.Matrix3f;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.support.v8.renderscript.ScriptIntrinsicColorMatrix;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.util.FileUtil;
import co.zenvafen.messenger.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoImporter {
    public static final int IMAGE_SIZE = App.getContext().getResources()
        .getDimensionPixelSize(R.dimen.contact_photo_edge_length);

    // Based on a 1/8 avatar image margin
    private static final int IMAGE_TOP_LEFT_BOUNDS = IMAGE_SIZE / 8;
    /**
     * Integer division sets the margin; for an IMAGE_SIZE of 96 the icon spans 12 to 84, a
     * 72-pixel square.
     */
    private static final int IMAGE_BOTTOM_RIGHT_BOUNDS = IMAGE_SIZE - IMAGE_TOP_LEFT_BOUNDS;

    private static final Paint PAINT_OPTIONS = new Paint(Paint.FILTER_BITMAP_FLAG);

    private static final int[] CONTACT_PLACEHOLDER_IMAGES = {
        R.drawable.contact_placeholder_0,
        R.drawable.contact_placeholder_1,
        R.drawable.contact_placeholder_2,
        R.drawable.contact_placeholder_3,
        R.drawable.contact_placeholder_4,
        R.drawable.contact_placeholder_5,
        R.drawable.contact_placeholder_6,
        R.drawable.contact_placeholder_7,
        R.drawable.contact_placeholder_8,
        R.drawable.contact_placeholder_9,
        R.drawable.contact_placeholder_10,
        R.drawable.contact_placeholder_11,
        R.drawable.contact_placeholder_12,
        R.drawable.contact_placeholder_13,
        R.drawable.contact_placeholder_14,
        R.drawable.contact_placeholder_15,
        R.drawable.contact_placeholder_16,
        R.drawable.contact_placeholder_17,
        R.drawable.contact_placeholder_18,
        R.drawable.contact_placeholder_19,
        R.drawable.contact_placeholder_20,
        R.drawable.contact_placeholder_21,
        R.drawable.contact_placeholder_22,
        R.drawable.contact_placeholder_23,
        R.drawable.contact_placeholder_24,
        R.drawable.contact_placeholder_25,
        R.drawable.contact_placeholder_26
    };

    private static final int[] CONTACT_PLACEHOLDER_COLORS = {
        R.color.contact_placeholder_color_0,
        R.color.contact_placeholder_color_1,
        R.color.contact_placeholder_color_2,
        R.color.contact_placeholder_color_3,
        R.color.contact_placeholder_color_4,
        R.color.contact_placeholder_color_5,
        R.color.contact_placeholder_color_6,
        R.color.contact_placeholder_color_7,
        R.color.contact_placeholder_color_8,
        R.color.contact_placeholder_color_9,
        R.color.contact_placeholder_color_10,
        R.color.contact_placeholder_color_11,
        R.color.contact_placeholder_color_12,
        R.color.contact_placeholder_color_13,
        R.color.contact_placeholder_color_14,
        R.color.contact_placeholder_color_15,
        R.color.contact_placeholder_color_16,
        R.color.contact_placeholder_color_17,
        R.color.contact_placeholder_color_18,
        R.color.contact_placeholder_color_19
    };

    private static final File INTERNAL_PHOTO_DIRECTORY =
        new File(App.getContext().getFilesDir(), "contactAvatars");

    public static final File SINGLE_PHOTO_DIRECTORY =
        new File(INTERNAL_PHOTO_DIRECTORY, "single");

    public static final File GROUP_PHOTO_DIRECTORY =
        new File(INTERNAL_PHOTO_DIRECTORY, "group");

    /**
     * Blurs a mutable copy of the input and then runs a color matrix over the blurred pixels,
     * writing the result back into that copy; the input bitmap is only read.
     */
    public static Bitmap getBlurredBitmap(Bitmap bitmap) {
        Bitmap blurred = bitmap;
        Allocation rsScriptInput = null;
        Allocation rsScriptBlurredOutput = null;
        Allocation rsScriptColorOutput = null;

        try {
            // If an InterruptedException is caught, the method logs it and returns whatever
            // blurred holds at that point, which is the input bitmap itself when the copy below
            // has not been made yet.
            RenderScript rs = ChargeRenderScript.getRenderScript();
            blurred = bitmap.copy(bitmap.getConfig(), true);
            float INTENSITY = 0.4f;

            rsScriptInput = Allocation.createFromBitmap(rs, bitmap);
            rsScriptBlurredOutput = Allocation.createFromBitmap(rs, blurred);
            rsScriptColorOutput = Allocation.createFromBitmap(rs, blurred);

            ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            blurScript.setInput(rsScriptInput);
            // The radius scales with the shorter side and is clamped to the 1 to 25 range the blur
            // intrinsic accepts: a 288-pixel side gives 10, a 720-pixel side gives 25, and a
            // 20-pixel side gives about 0.69, raised to 1.
            float blurRadius = Math.min(bitmap.getWidth(), bitmap.getHeight()) * 25 / 720f;
            blurRadius = Math.min(Math.max(1f, blurRadius), 25f);
            blurScript.setRadius(blurRadius);
            blurScript.forEach(rsScriptBlurredOutput);

            ScriptIntrinsicColorMatrix colorScript = ScriptIntrinsicColorMatrix.create(rs,
                Element.U8_4(rs));

            // Each entry blends a luminance weight toward the identity at 40 percent and then
            // scales it by 0.2; for example the first is (0.299 + 0.4 * 0.701) * 0.2, about 0.116.
            // The weights in each group of three sum to 1 before scaling, so white input comes out
            // at 20 percent brightness, partly desaturated.
            colorScript.setColorMatrix(
                new Matrix3f(new float[]{
                    lerp(0.299f, 1.0f, INTENSITY) * 0.2f, lerp(0.299f, 0.0f, INTENSITY) * 0.2f,
                    lerp(0.299f, 0.0f, INTENSITY) * 0.2f, lerp(0.587f, 0.0f, INTENSITY) * 0.2f,
                    lerp(0.587f, 1.0f, INTENSITY) * 0.2f, lerp(0.587f, 0.0f, INTENSITY) * 0.2f,
                    lerp(0.114f, 0.0f, INTENSITY) * 0.2f, lerp(0.114f, 0.0f, INTENSITY) * 0.2f,
                    lerp(0.114f, 1.0f, INTENSITY) * 0.2f
                })
            );
            // Both output allocations are backed by the same copy, so this reads the blurred
            // pixels and copyTo then overwrites that copy with the color-adjusted result.
            colorScript.forEach(rsScriptBlurredOutput, rsScriptColorOutput);
            rsScriptColorOutput.copyTo(blurred);
        } catch (InterruptedException e) {
            Log.e(PhotoImporter.class.getSimpleName(), "Could not acquire RenderScript", e);
        } finally {
            if (rsScriptInput != null) {
                rsScriptInput.destroy();
            }
            if (rsScriptBlurredOutput != null) {
                rsScriptBlurredOutput.destroy();
            }
            if (rsScriptColorOutput != null) {
                rsScriptColorOutput.destroy();
            }
        }

        return blurred;
    }

    /**
     * Linear interpolation: x of 0 gives a, x of 1 gives b, and 0.4 lands 40 percent of the way
     * from a to b.
     */
    private static float lerp(float a, float b, float x) {
        return a + x * (b - a);
    }

    /**
     * Returns null when the contact has no photo, the stream cannot be decoded, or any
     * RuntimeException or IOException occurs; callers must handle a null result.
     */
    public static Bitmap getSystemContactPhoto(
        ContentResolver contentResolver, Uri contactLookupUri) {

        Bitmap photo = null;

        try {
            InputStream inputStream = ContactsContract.Contacts
                .openContactPhotoInputStream(contentResolver, contactLookupUri, true);
            photo = BitmapFactory.decodeStream(inputStream);
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (RuntimeException | IOException ignore) {
            // Explicitly ignored
        }

        return photo;
    }

  public static void deletePhotosOnDisk() {
    FileUtil.deleteFiles(PhotoImporter.SINGLE_PHOTO_DIRECTORY);
    FileUtil.deleteFiles(PhotoImporter.GROUP_PHOTO_DIRECTORY);
  }

  /**
   * Both subfolders are created on every call, whichever kind of photo is being written. An
   * existing file with the same name is overwritten.
   */
  public static File writePhotoToDisk(Bitmap bitmapImage, String photoFilename, boolean isGroupPhoto) {
    // Create parent directories if they don't exist
    if (!SINGLE_PHOTO_DIRECTORY.exists()) {
      SINGLE_PHOTO_DIRECTORY.mkdirs();
    }

    if (!GROUP_PHOTO_DIRECTORY.exists()) {
      GROUP_PHOTO_DIRECTORY.mkdirs();
    }

    File photoDir = isGroupPhoto ? GROUP_PHOTO_DIRECTORY : SINGLE_PHOTO_DIRECTORY;
    File photo = new File(photoDir, photoFilename);

    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(photo);
      // PNG is lossless, so the quality value of 100 has no effect here.
      bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
    } catch (IOException e) {
      Log.d(PhotoImporter.class, "Failed to write image to disk", e);
    } finally {
      if(fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          // Couldn't close the file, nothing to do...
        }
      }
    }

    // The File is returned even when writing failed and was only logged, so the file may be
    // missing or incomplete.
    return photo;
  }

    /**
     * displayName must not be null, because its hashCode is read directly.
     */
    public static Bitmap generatePlaceholderImage(String displayName) {
        // One hash chooses both color and icon, so a given name always gets the same pair; with 20
        // colors and 27 icons the two vary independently.
        int hashValue = Math.abs(displayName.hashCode());
        // For example, a hash value of 45 selects color index 5 (45 % 20) and icon index 18 (45 %
        // 27).
        int color = CONTACT_PLACEHOLDER_COLORS[hashValue % CONTACT_PLACEHOLDER_COLORS.length];
        // The array holds color resource IDs, so each one is resolved here to an actual color
        // value before drawing.
        color = App.getContext().getResources().getColor(color);

        int imageId = CONTACT_PLACEHOLDER_IMAGES[hashValue % CONTACT_PLACEHOLDER_IMAGES.length];
        return generatePlaceholderImage(color, imageId);
    }

    private static Bitmap generatePlaceholderImage(int color, int imageId) {
        // A new IMAGE_SIZE square bitmap is created on every call; nothing here caches the result.
        Bitmap output =
            Bitmap.createBitmap(IMAGE_SIZE, IMAGE_SIZE, Bitmap.Config.ARGB_8888);

        Resources resources = App.getContext().getResources();
        Bitmap icon = BitmapFactory.decodeResource(resources, imageId);

        Canvas canvas = new Canvas(output);
        canvas.drawColor(color);

        Rect bounds = new Rect(IMAGE_TOP_LEFT_BOUNDS, IMAGE_TOP_LEFT_BOUNDS,
            IMAGE_BOTTOM_RIGHT_BOUNDS, IMAGE_BOTTOM_RIGHT_BOUNDS);
        // The icon is scaled into the inset bounds with bitmap filtering, leaving a band of the
        // background color on every side.
        canvas.drawBitmap(icon, null, bounds, PAINT_OPTIONS);

        return output;
    }

}
