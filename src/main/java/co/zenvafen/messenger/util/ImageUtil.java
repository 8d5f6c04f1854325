/*
 * Builds file paths for downloaded images in the app cache or the public Pictures folder, and for
 * camera photos and videos in DCIM/Camera. It can also write an input stream to such a file and
 * derive a darkened background color from a bitmap's palette. Each path helper goes through
 * createImageFileInDirectory, which makes the directory and adds the extension Android maps from
 * the MIME type. For downloads it also creates the empty file. writeImageToDisk can then fill the
 * file and optionally ask the media scanner to index it.
 */
package co.zenvafen.messenger.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.support.v7.graphics.Palette;
import android.webkit.MimeTypeMap;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUtil {

    public static final String DEFAULT_IMAGE_MIMETYPE = "image/png";
    public static final float BG_DARKNESS_MULTIPLIER = .5f;

    /**
     * Produces IMG_ followed by year, month, day, an underscore, then hour, minute and second, so
     * two captures within one second map to the same path.
     */
    private static final SimpleDateFormat IMAGE_FILE_NAME_FORMATTER = new SimpleDateFormat("'IMG_'yyyyMMdd_HHmmss", Locale.getDefault());
    private static final SimpleDateFormat VIDEO_FILE_NAME_FORMATTER = new SimpleDateFormat("'VID_'yyyyMMdd_HHmmss", Locale.getDefault());

    public static File createCachedImageFileForDownloadedImage(Context context, String contentType, String name) {
        final File directory = context.getCacheDir();
        return createImageFileInDirectory(directory, contentType, name, true);
    }

    public static File createImageFileForDownloadedImage(String contentType, String name) {
        final File directory = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Charge");
        return createImageFileInDirectory(directory, contentType, name, true);
    }

    public static File createImageFileForCamera(String contentType) {
        final File directory = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        final String fileName = IMAGE_FILE_NAME_FORMATTER.format(new Date());
        // The file is not created here; only the path is returned.
        return createImageFileInDirectory(directory, contentType, fileName, false);
    }

    public static File createVideoFileForCamera(String contentType) {
        final File directory = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        final String fileName = VIDEO_FILE_NAME_FORMATTER.format(new Date());
        return createImageFileInDirectory(directory, contentType, fileName, false);
    }

    /**
     * Returns true only after the whole stream is copied. The input stream is left open for the
     * caller. The output stream is closed on every path, and a failure to close it is only logged.
     */
    public static boolean writeImageToDisk(InputStream inputStream, File imageFile, boolean scanMedia) {
        FileOutputStream imageFileOutputStream = null;
        try {
            imageFileOutputStream = new FileOutputStream(imageFile);
            IOUtils.copyLarge(inputStream, imageFileOutputStream);
            if (scanMedia)
                MediaScannerConnection.scanFile(App.getContext(), new String[]{imageFile.toString()}, null, null);
            return true;
        } catch (FileNotFoundException e) {
            Log.e(ImageUtil.class, "File not found for image write", e);
        } catch (IOException e) {
            Log.d(ImageUtil.class, "Error copying image to disk", e);
        } finally {
            if (null != imageFileOutputStream) {
                try {
                    imageFileOutputStream.close();
                } catch (IOException e) {
                    Log.e(ImageUtil.class, "Exception closing image file output stream", e);
                }
            }
        }
        return false;
    }

    private static File createImageFileInDirectory(File directory, String contentType, String fileName, boolean create) {
        //noinspection ResultOfMethodCallIgnored
        directory.mkdirs();

        final String extensionFileName = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
        final File imageFile = new File(directory, fileName + "." + extensionFileName);

        // createNewFile leaves an existing file untouched, so a repeated name reuses that file; a
        // failure is logged and the path is still returned.
        if (create) {
            try {
                //noinspection ResultOfMethodCallIgnored
                imageFile.createNewFile();
            } catch (IOException e) {
                Log.e(ImageUtil.class.getSimpleName(), "Error creating file on disk", e);
            }
        }
        return imageFile;
    }

    /**
     * Scales each RGB channel and truncates toward zero; Color.rgb makes the result fully opaque,
     * so any alpha is dropped.
     */
    private static int scalarMultiplyColor(int color, float multiplier) {
        return Color.rgb((int) (Color.red(color) * multiplier),
                (int) (Color.green(color) * multiplier),
                (int) (Color.blue(color) * multiplier));
    }

    public static int getBackgroundColorFromBitmap(Bitmap bitmap, Resources resources) {
        Palette palette = Palette.from(bitmap).generate();

        // Brighten the default background so that the final darkening brings the fallback back near its original color
        int neutral = resources.getColor(R.color.contact_background_default);
        neutral = scalarMultiplyColor(neutral, 2f);

        // Takes the dark vibrant swatch if the palette finds one, else the brightened default, and
        // then halves either one; for example, a default channel of 100 becomes 200 and returns to
        // 100.
        int result = palette.getDarkVibrantColor(neutral);

        return scalarMultiplyColor(result, BG_DARKNESS_MULTIPLIER);
    }
}
