/*
 * Turns a picked image or video into an outgoing chat message. The public methods first save a
 * placeholder message for the thread. On a background thread they then open the media URI, copy it
 * into the app cache under the message UUID, and hand the result to RemoteMediaHandler for upload.
 * Images are checked by decoding only their header and renamed to an extension that matches their
 * MIME type. Unless they are GIFs, they are re-encoded as JPEG, scaled against a 750-pixel bound
 * and turned upright from EXIF orientation. Videos are capped at 50 MiB and get a JPEG thumbnail
 * from one frame, processed the same way, and failures mark the message STATUS_GATHERING_FAILED
 * with an error toast.
 */
package co.zenvafen.messenger.messages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Message;
import co.zenvafen.messenger.core.MessageBuilder;
import co.zenvafen.messenger.core.Tread;
import co.zenvafen.messenger.util.IOUtils;
import co.zenvafen.messenger.util.ImageScale;
import co.zenvafen.messenger.util.Log;
import co.zenvafen.messenger.view.ErrorToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.UUID;

public class MediaSelectionAsyncTask {
    /**
     * 52,428,800 bytes; the product fits in int range and is then widened to long for the copy
     * limit.
     */
    private static final long MAX_VIDEO_BYTES = 50 * 1024 * 1024;

    public static void sendImageMessageAsync(final Context context,
                                             Uri fileUri,
                                             final Tread thread,
                                             final XMPPActionListener xmppActionListener) {
        // The message is stored with STATUS_GATHERING and an empty body before any file work, so
        // it exists locally even if the background step later fails and sets
        // STATUS_GATHERING_FAILED.
        Message message = new MessageBuilder()
                .withUUID(UUID.randomUUID().toString())
                .withAuthor(App.getAccount().name)
                .withContent("")
                .withTimestamp(new Date())
                .withThreadId(thread.getId())
                .withMediaMimeType("image/jpeg")
                .withLocalMediaUri(fileUri.toString())
                .withStatus(Message.STATUS_GATHERING)
                .build();
        // Saving before scheduling the background work matters because the failure path there
        // updates this stored row by its UUID.
        Message.saveMessage(context.getContentResolver(), thread, message);
        sendImageMessageAsync(context, thread, xmppActionListener, message);
    }

    /**
     * Needs a message that is already stored and carries a local media URI. It reads that URI, and
     * on failure it updates the stored row by UUID.
     */
    public static void sendImageMessageAsync(final Context context,
                                             final Tread thread,
                                             final XMPPActionListener xmppActionListener,
                                             final Message message) {
        // AsyncTask.execute runs the runnable on AsyncTask's default executor and returns at once,
        // so the caller gets no result or callback from this method.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                InputStream stream = null;
                try {
                    stream = context.getContentResolver().openInputStream(Uri.parse(message.getLocalMediaUri().toString()));
                    sendImageMessage(context, stream, thread, xmppActionListener, message);
                } catch (Exception e) {
                    Log.e("Error sending media message", e);
                    Message.updateMessageStatus(context.getContentResolver(), message.getUUID(), Message.STATUS_GATHERING_FAILED);
                    ErrorToast.show(context.getString(R.string.media_save_error));
                } finally {
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (IOException e) {
                        Log.e("Error closing stream", e);
                    }
                }
            }
        });
    }

    public static void sendVideoMessageAsync(final Context context,
                                             Uri fileUri,
                                             final Tread thread,
                                             final XMPPActionListener xmppActionListener) {
        Message message = new MessageBuilder()
                .withUUID(UUID.randomUUID().toString())
                .withAuthor(App.getAccount().name)
                .withContent("")
                .withTimestamp(new Date())
                .withThreadId(thread.getId())
                .withMediaMimeType("video/mp4")
                .withStatus(Message.STATUS_GATHERING)
                .withLocalMediaUri(fileUri.toString())
                .build();
        Message.saveMessage(context.getContentResolver(), thread, message);
        sendVideoMessageAsync(context, thread, xmppActionListener, message);
    }

    /**
     * Same flow as the image overload. Size-limit failures are handled inside sendVideoMessage and
     * not rethrown, so only other errors reach the catch below and show the generic save error.
     */
    public static void sendVideoMessageAsync(final Context context,
                                             final Tread thread,
                                             final XMPPActionListener xmppActionListener,
                                             final Message message) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                InputStream stream = null;
                try {
                    stream = context.getContentResolver().openInputStream(Uri.parse(message.getLocalMediaUri().toString()));
                    sendVideoMessage(context, stream, thread, xmppActionListener, message);
                } catch (Exception e) {
                    Log.e("Error sending video message", e);
                    Message.updateMessageStatus(context.getContentResolver(), message.getUUID(), Message.STATUS_GATHERING_FAILED);
                    ErrorToast.show(context.getString(R.string.media_save_error));
                } finally {
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (IOException e) {
                        Log.e("Error closing stream", e);
                    }
                }
            }
        });
    }

    /**
     * Writes the video to <UUID>.mp4 in the cache, grabs one frame, saves it as <UUID>.mp4.jpeg,
     * then scales and orients that thumbnail in place. The message is updated so its media
     * location is the thumbnail and its local URI is the video file, and the video file itself is
     * passed to the upload. Only StreamTooLargeException is handled here; other IOExceptions
     * propagate to the caller's runnable.
     */
    private static void sendVideoMessage(Context context,
                                         InputStream stream,
                                         Tread thread,
                                         XMPPActionListener xmppActionListener,
                                         Message message)
            throws IOException {
        File tmpFile = new File(App.getContext().getCacheDir(), message.getUUID() + ".mp4");
        File tmpPhotoFile = new File(App.getContext().getCacheDir(), message.getUUID() + ".mp4.jpeg");
        FileOutputStream outputStream = null;
        Bitmap bmp = null;
        try {
            // Limit the max upload size to 50 MiB
            App.getContext().getCacheDir().mkdirs();
            // If the copy exceeds the limit, the partly written video stays on disk until the
            // catch below deletes it.
            writeStreamToDiskLimited(stream, tmpFile, MAX_VIDEO_BYTES);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(tmpFile.toString());
            // getFrameAtTime with no argument lets the retriever choose the frame position. The
            // retriever is released right after to free its native resources before the thumbnail
            // is written.
            bmp = retriever.getFrameAtTime();
            retriever.release();
            outputStream = new FileOutputStream(tmpPhotoFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            // Closed here so the JPEG is fully written before scaleAndOrientImageOnDisk re-reads
            // it. The second close in the finally block has no effect on an already closed
            // FileOutputStream.
            outputStream.close();

            // Using the same file as source and target works because that method finishes both
            // decodes before it opens the file for writing.
            ImageScale scale = scaleAndOrientImageOnDisk(tmpPhotoFile, tmpPhotoFile);
            Message messageWithUpdates =
                    new MessageBuilder().buildUpon(message)
                            .withMediaLocation(tmpPhotoFile.toString())
                            .withMediaWidth(scale.getWidth())
                            .withMediaHeight(scale.getHeight())
                            .withLocalMediaUri(tmpFile.toURI())
                            .withMediaMimeType("video/mp4")
                            .build();
            message.update(context.getContentResolver(), messageWithUpdates);
            // Unlike the image path, the video file is passed explicitly, and the update above
            // leaves the message status unchanged.
            RemoteMediaHandler.uploadMedia(context.getContentResolver(), message, tmpFile, true, xmppActionListener, thread);
        } catch (IOUtils.StreamTooLargeException e) {
            App.sendAnalyticsEvent("user tried to upload media > 50 MB");
            Log.e(MediaSelectionAsyncTask.class.getSimpleName(), e);
            ErrorToast.show(context.getString(R.string.video_size_error));
            Message.updateMessageStatus(context.getContentResolver(), message.getUUID(), Message.STATUS_GATHERING_FAILED);
            tmpFile.delete();
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
            if (bmp != null) {
                bmp.recycle();
            }
        }
    }

    /**
     * Copies the image to <UUID>.jpeg, validates it from its header, and renames it to
     * <UUID>.<extension> based on its MIME type. Non-GIFs are rescaled; then the final path, size,
     * type and STATUS_SENDING are stored and the upload starts. For example, a PNG becomes
     * <UUID>.png and is re-encoded as JPEG in place, and the message records image/jpeg.
     */
    private static void sendImageMessage(Context context,
                                         InputStream stream,
                                         Tread thread,
                                         XMPPActionListener xmppActionListener,
                                         Message message)
            throws IOException {
        File outFile = null;
        String mimetype = null;
        int imageWidth;
        int imageHeight;
        ImageScale scale;

        File tmpFile = new File(App.getContext().getCacheDir(), message.getUUID() + ".jpeg");
        try {
            App.getContext().getCacheDir().mkdirs();
            writeStreamToDisk(stream, tmpFile);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds no pixels are allocated. For a file the decoder cannot read,
            // outWidth and outHeight stay at -1 and outMimeType stays null, and the check below
            // turns that into an IOException.
            BitmapFactory.decodeFile(tmpFile.toString(), options);
            imageWidth = options.outWidth;
            imageHeight = options.outHeight;
            mimetype = options.outMimeType;

            if (imageWidth <= 0 || imageHeight <= 0 || mimetype == null || !mimetype.startsWith("image/")) {
                throw new IOException("Error decoding media: "
                        + imageWidth + "x" + imageHeight + ", " + mimetype);
            }

            String extension =
                    MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
            // An image type with no known extension is rejected rather than stored under a guessed
            // name.
            if (extension == null) {
                throw new IOException("Can't determine file extension for mimetype: " + mimetype);
            }
            outFile = new File(App.getContext().getCacheDir(), message.getUUID() + "." + extension);

            // Move the temp file to its final name, unless both already refer to the same file
            if (!tmpFile.getCanonicalFile().equals(outFile.getCanonicalFile())) {
                // renameTo reports failure by returning false instead of throwing, so the result
                // has to be checked.
                boolean success = tmpFile.renameTo(outFile);
                if (!success) {
                    throw new IOException("Can't move temporary file " + tmpFile + " to " + outFile);
                }
            }

            // GIFs are not rescaled
            if (mimetype.startsWith("image/gif")) {
                // Skipping the re-encode keeps the GIF file exactly as copied, including any
                // animation, with its header dimensions.
                scale = new ImageScale(imageWidth, imageHeight);
            } else {
                // Non-GIF images are rewritten as JPEG while keeping their original extension
                // name; the message records the JPEG type.
                scale = scaleAndOrientImageOnDisk(outFile, outFile);
                mimetype = "image/jpeg";
            }
        } catch (IOException e) {
            if (outFile != null) {
                outFile.delete();
            }
            throw e;
        } finally {
            // Runs on every exit. When the names match and the output still exists, the file is
            // kept. After a successful rename, tmpFile no longer exists and the delete simply
            // returns false.
            if (outFile == null || !outFile.exists() || !outFile.getCanonicalFile().equals(tmpFile.getCanonicalFile())) {
                // if the outFile isn't the same as the tmpFile, make sure we delete the temp file.
                 tmpFile.delete();
            }
        }

        // outFile and scale are always set at this point, because every path that would leave them
        // unset throws first.
        Message messageWithUpdates =
                new MessageBuilder().buildUpon(message)
                        .withMediaLocation(outFile.toString())
                        .withMediaWidth(scale.getWidth())
                        .withMediaHeight(scale.getHeight())
                        .withThreadId(thread.getId())
                        .withMediaMimeType(mimetype)
                        .withStatus(Message.STATUS_SENDING)
                        .build();
        message.update(context.getContentResolver(), messageWithUpdates);
        // Unlike the video upload call, this one is given no file argument.
        RemoteMediaHandler.uploadMedia(context.getContentResolver(), message, xmppActionListener, thread);
    }

    /**
     * Opening the FileOutputStream creates or truncates the target. The stream is closed even when
     * the copy throws, but any partial file is left for the caller to delete.
     */
    private static void writeStreamToDiskLimited(InputStream stream, File outputFile, long limit) throws IOException {
        FileOutputStream dest = null;
        try {
            dest = new FileOutputStream(outputFile);
            IOUtils.copyLargeLimited(stream, dest, limit);
        } finally {
            if (dest != null) {
                dest.close();
            }
        }
    }

    /**
     * Same as the limited variant but with no size cap; used for images.
     */
    private static void writeStreamToDisk(InputStream stream, File outputFile) throws IOException {
        FileOutputStream dest = null;
        try {
            dest = new FileOutputStream(outputFile);
            IOUtils.copyLarge(stream, dest);
        } finally {
            if (dest != null) {
                dest.close();
            }
        }
    }

    /**
     * This doesn't do it's own network io, but it does decode a bitmap in memory, then re-encode it.
     *
     * @return scale the new image was encoded at
     */
    private static ImageScale scaleAndOrientImageOnDisk(File oldFile, File newFile)
            throws IOException {
        // EXIF is read and both decodes finish before the FileOutputStream opens newFile. That
        // order is why oldFile and newFile may be the same path, since opening the output
        // truncates it.
        FileOutputStream dest = null;
        try {
            ExifInterface exif = new ExifInterface(oldFile.toString());

            // A missing tag falls back to ORIENTATION_NORMAL, which yields an identity matrix.
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );

            // We use the orientation to ensure the image is rotated correctly, but
            // we're not storing that orientation in the saved file anymore, so
            // we don't have to re-run it.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(oldFile.toString(), options);
            // hard-coded max dimension for selected images
            int maxDimension = 750;
            // ImageScale gets the stored, unrotated size and the 750 bound on both axes. It
            // supplies the decode sample size and the target width and height used below.
            ImageScale scale = new ImageScale(options.outWidth, options.outHeight, maxDimension, maxDimension, false);

            Matrix m = orientationMatrix(orientation);

            options = new BitmapFactory.Options();
            // The sample size lets the decoder subsample, so a large photo is not fully loaded
            // before scaling.
            options.inSampleSize = scale.getSampleSize();
            Bitmap bmp = BitmapFactory.decodeFile(oldFile.toString(), options);
            // These ratios close the gap between the subsampled decode and the exact target. For
            // example, a 750-wide target and a 1000-wide decode give 0.75.
            float scaleX = (float) scale.getWidth() / (float) bmp.getWidth();
            float scaleY = (float) scale.getHeight() / (float) bmp.getHeight();
            // preScale applies the scaling before the orientation transform, so it acts on the
            // unrotated axes the targets were computed for.
            m.preScale(scaleX, scaleY);
            Bitmap transformedBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            // createBitmap can return the source itself when the matrix changes nothing. Recycling
            // it in that case would destroy the result.
            if (bmp != transformedBmp) {
                bmp.recycle();
            }
            // Size is read from the transformed bitmap, so a 90 or 270 degree rotation swaps it.
            // For example, a scaled 750x500 image is reported as 500x750.
            ImageScale transformedScale = new ImageScale(transformedBmp.getWidth(), transformedBmp.getHeight());
            dest = new FileOutputStream(newFile);
            transformedBmp.compress(Bitmap.CompressFormat.JPEG, 90, dest);
            transformedBmp.recycle();
            return transformedScale;
        } finally {
            if (dest != null) {
                dest.close();
            }
        }
    }

    /**
     * Maps an EXIF orientation value to the transform that displays the image upright.
     * ORIENTATION_NORMAL and any unlisted value fall through to the identity matrix.
     */
    private static Matrix orientationMatrix(int orientation) {
        Matrix m = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                m.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                m.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                m.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                m.postRotate(270);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // postScale after postRotate mirrors the already rotated image horizontally.
                m.postRotate(90);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                // Same rotation as TRANSPOSE, followed by a vertical flip instead of a horizontal
                // mirror.
                m.postRotate(90);
                m.postScale(1, -1);
                break;
        }
        return m;
    }
}
