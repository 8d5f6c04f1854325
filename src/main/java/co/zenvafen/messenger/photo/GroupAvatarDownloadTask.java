/*
 * Builds a group avatar instead of downloading one. It loads the group's recipients, sorts them by
 * phone number, and runs a full avatar task inline for at most the first four so their square
 * bitmaps land in the cache. Those bitmaps and the total recipient count are drawn into one pie
 * image, saved as PNG under contactAvatars/group. The inherited run then records and caches that
 * file like a single avatar.
 */
package co.zenvafen.messenger.photo;

import android.content.Context;
import android.graphics.Bitmap;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Contact;
import co.zenvafen.messenger.http.HttpException;
import co.zenvafen.messenger.provider.Contacts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class GroupAvatarDownloadTask extends AvatarDownloadTask {
    private static final File INTERNAL_PHOTO_DIRECTORY =
            new File(App.getContext().getFilesDir(), "contactAvatars");
    public static final File GROUP_PHOTO_DIRECTORY =
            new File(INTERNAL_PHOTO_DIRECTORY, "group");

    /**
     * Kept separately because the parent's fields are private.
     */
    private final Context context;
    private final Contact contact;
    private final ExecutorService executor;
    private final MediaCache mediaCache;

    public GroupAvatarDownloadTask(Context context, Contact contact, ExecutorService executor, MediaCache mediaCache) {
        super(context, contact, executor, mediaCache);
        this.context = context;
        this.contact = contact;
        this.executor = executor;
        this.mediaCache = mediaCache;
    }

    @Override
    protected File download() throws IOException, HttpException {
        File out = null;
        FileOutputStream f = null;

        try {
            GROUP_PHOTO_DIRECTORY.mkdirs();

            List<Contact> recipients = contact.fetchGroupRecipients(context.getContentResolver(), Contacts.TABLE_PROJECTION.toArray(
                    new String[Contacts.TABLE_PROJECTION.size()]));

            Collections.sort(recipients, new Comparator<Contact>() {
                @Override
                public int compare(Contact lhs, Contact rhs) {
                    // Sorting by phone number string picks the same members, in the same order,
                    // for an unchanged recipient list.
                    return lhs.getPhoneNumber().getPhoneNumber().compareTo(rhs.getPhoneNumber().getPhoneNumber());
                }
            });

            // With 6 recipients, four member bitmaps are drawn, while 6 is still passed to the pie
            // as the total count.
            int numCircles = Math.min(recipients.size(), 4);
            Bitmap[] circles = new Bitmap[numCircles];
            for (int i = 0; i < circles.length; ++i) {
                final Contact recipient = recipients.get(i);
                final String recipientKey = String.format("avatar_%s_%d", AvatarDownloader.Shape.SQUARE.name(), recipient.getId());

                // Calling run directly finishes the member's work before its bitmap is read from
                // the cache. This task is separate from AvatarDownloader's map, so drawables
                // observing that member are not notified by it.
                new AvatarDownloadTask(context, recipient, executor, mediaCache).run();
                circles[i] = mediaCache.getBitmap(recipientKey);
            }

            // The text size is taken as whole pixels from the text_small dimension.
            float textSize = context.getResources().getDimensionPixelSize(R.dimen.text_small);
            Bitmap photo = PieBitmap.createPieBitmap(PhotoImporter.IMAGE_SIZE, PhotoImporter.IMAGE_SIZE, recipients.size(), textSize, circles);
            out = new File(GROUP_PHOTO_DIRECTORY, String.format("contact_%s.png", contact.getId()));
            f = new FileOutputStream(out);
            photo.compress(Bitmap.CompressFormat.PNG, 100, f);
        } finally {
            if (f != null) {
                f.close();
            }
        }
        return out;
    }
}
