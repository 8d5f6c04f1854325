/*
 * Produces one contact's avatar on a worker thread. It reuses the file already recorded for the
 * contact, else downloads one from the contacts server, else renders a placeholder from the
 * display name. The chosen path is written to the contact's row, and the file is decoded into
 * square, circle and one-pixel background bitmaps, which are stored in the media cache under keys
 * that AvatarDownloader and AvatarDrawable rebuild. Observers are notified when run ends and read
 * the cache themselves. Group contacts override download.
 */
package co.zenvafen.messenger.photo;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.core.Contact;
import co.zenvafen.messenger.http.ChargeAuthenticatedHttpRequest;
import co.zenvafen.messenger.http.ChargeHttpRequest;
import co.zenvafen.messenger.http.HttpClient;
import co.zenvafen.messenger.http.HttpException;
import co.zenvafen.messenger.http.HttpResponse;
import co.zenvafen.messenger.provider.Contacts;
import co.zenvafen.messenger.util.IOUtils;
import co.zenvafen.messenger.util.ImageUtil;
import co.zenvafen.messenger.util.Log;
import co.zenvafen.messenger.util.ObservationTriggeredTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

class AvatarDownloadTask extends ObservationTriggeredTask {
    /**
     * App-private storage under contactAvatars/single; both File values are built at class load,
     * so App.getContext() must already return a context then.
     */
    private static final File INTERNAL_PHOTO_DIRECTORY =
            new File(App.getContext().getFilesDir(), "contactAvatars");
    private static final File SINGLE_PHOTO_DIRECTORY =
            new File(INTERNAL_PHOTO_DIRECTORY, "single");

    private final Context context;
    private final Contact contact;
    private final MediaCache mediaCache;
    /**
     * Keys follow "avatar_<SHAPE>_<id>", such as "avatar_CIRCLE_42" for contact 42;
     * AvatarDownloader and AvatarDrawable build the same format to find these bitmaps.
     */
    private final String cacheKeySquare;
    private final String cacheKeyCircle;
    private final String cacheKeyBG;

    public AvatarDownloadTask(Context context, Contact contact, ExecutorService executor, MediaCache mediaCache) {
        super(executor);
        this.context = context;
        this.contact = contact;
        this.mediaCache = mediaCache;
        this.cacheKeyCircle = String.format("avatar_%s_%d", AvatarDownloader.Shape.CIRCLE.name(), contact.getId());
        this.cacheKeySquare = String.format("avatar_%s_%d", AvatarDownloader.Shape.SQUARE.name(), contact.getId());
        this.cacheKeyBG = String.format("avatar_%s_%d", AvatarDownloader.Shape.BG.name(), contact.getId());
    }

    /**
     * Returns a File pointing to the downloaded image
     * @return A File pointing to the downloaded image
     * @throws IOException
     * @throws HttpException
     */
    protected File download() throws IOException, HttpException {
        FileOutputStream f = null;
        File out = null;

        try {
            // Only contacts with a UUID have an image on the server.
            if (contact.getUUID() == null) {
                return out;
            }
            // The result of mkdirs is ignored; for an existing directory it simply returns false.
            SINGLE_PHOTO_DIRECTORY.mkdirs();

            final Uri imageUri = ChargeHttpRequest.CONTACTS_URI_BASE
                    .buildUpon()
                    .appendPath("contacts")
                    .appendPath(contact.getUUID())
                    .appendPath("image")
                    .build();
            final ChargeAuthenticatedHttpRequest request =
                    new ChargeAuthenticatedHttpRequest("GET", imageUri.toString());
            final HttpResponse<InputStream> response = HttpClient.send(request);
            // A non-success status returns null, which makes run fall back to generate().
            if (!response.isSuccess()) {
                return out;
            }

            // Strips parameters before the extension lookup, so "image/jpeg; charset=x" becomes
            // "image/jpeg", which maps to the extension "jpg".
            String mimeType = response.getContentType().replaceAll(";.*$", "");
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            // The name depends only on the contact id and extension, so a new download overwrites
            // an earlier file of the same type.
            out = new File(SINGLE_PHOTO_DIRECTORY, String.format("contact_%s.%s", contact.getId(), ext));
            f =  new FileOutputStream(out);
            IOUtils.copyLarge(response.getBody(), f);
        } finally {
            if (f != null) {
                f.close();
            }
        }
        return out;
    }

    /**
     * Render a generic avatar, saving it to disk.
     * @return The location of the generated file on disk
     * @throws IOException
     */
    private File generate() throws IOException {
        FileOutputStream f = null;
        File out = null;

        try {
            SINGLE_PHOTO_DIRECTORY.mkdirs();
            // Same directory and naming as downloads, so a downloaded PNG and the placeholder for
            // one contact share "contact_<id>.png".
            out = new File(SINGLE_PHOTO_DIRECTORY, String.format("contact_%s.png", contact.getId()));
            f = new FileOutputStream(out);
            Bitmap photo = PhotoImporter.generatePlaceholderImage(contact.getDisplayName());
            // PNG is lossless, so the quality argument of 100 has no effect.
            photo.compress(Bitmap.CompressFormat.PNG, 100, f);
        } finally {
            if (f != null) {
                f.close();
            }
        }

        return out;
    }

    /**
     * Stores the path so that the existing-file check in run can find this image later; the query
     * parameter passes suppress_notify_change=true to the contacts provider.
     */
    private void updateDB(File imageDiskLocation) {
        ContentValues values = new ContentValues();
        values.put("contacts_image_location", imageDiskLocation.toString());

        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contact.getId())
                .buildUpon()
                .appendQueryParameter("suppress_notify_change", Boolean.TRUE.toString())
                .build();
        context.getContentResolver().update(contactUri, values, null, null);
    }

    private void cache(File imageDiskLocation) {
        Bitmap originalBitmap = BitmapFactory.decodeFile(imageDiskLocation.toString());
        // Only the circle is redrawn at IMAGE_SIZE; the square entry is the decoded bitmap at its
        // own size.
        Bitmap circleBitmap = PieBitmap.createCircleBitmap(PhotoImporter.IMAGE_SIZE,
                PhotoImporter.IMAGE_SIZE, originalBitmap);

        Bitmap squareBitmap = originalBitmap;

        // A 1×1 bitmap filled with a colour derived from the image serves as the BG shape.
        Bitmap bgBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bgBitmap.eraseColor(ImageUtil.getBackgroundColorFromBitmap(squareBitmap, context.getResources()));

        mediaCache.addBitmap(cacheKeySquare, squareBitmap);
        mediaCache.addBitmap(cacheKeyCircle, circleBitmap);
        mediaCache.addBitmap(cacheKeyBG, bgBitmap);

        // Marks the task changed before the notifyObservers call in run's finally block.
        setChanged();
    }

    @Override
    public void run() {
        try {
            File imageDiskLocation = null;
            try {
                // A recorded path whose file no longer exists is treated as absent, so the avatar
                // is downloaded again.
                if (contact.getImageLocation() != null &&
                        new File(contact.getImageLocation()).exists()) {
                    imageDiskLocation = new File(contact.getImageLocation());
                }

                if (imageDiskLocation == null) {
                    imageDiskLocation = download();
                }

                if (imageDiskLocation == null) {
                    imageDiskLocation = generate();
                }

                // Whichever file was chosen is recorded, including a generated placeholder.
                updateDB(imageDiskLocation);
                cache(imageDiskLocation);
            } catch (IOException e) {
                Log.e(this, "Failed to process avatar", e);
                return;
            } catch (HttpException e) {
                Log.d(this, "Failed to process avatar due to http issue", e);
                return;
            }
        } finally {
            notifyObservers();
        }
    }
}
