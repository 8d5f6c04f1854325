/*
 * Gives access to the signed-in user's own profile: the display name from App, first and last
 * names kept as user data on the app account, the formatted own number, and photos read from the
 * device's contacts profile. getSquarePhoto loads the profile photo, or a placeholder built from
 * the display name; getPhoto crops that to a circle and getBackdropPhoto blurs it. The two
 * Callable factories defer that photo work to whoever runs them.
 */
package co.zenvafen.messenger.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Pair;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.photo.PhotoImporter;
import co.zenvafen.messenger.photo.PieBitmap;
import co.zenvafen.messenger.util.Format;
import co.zenvafen.messenger.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

public class Profile {

    /**
     * Selects only profile data rows whose MIME type equals the photo item type passed in
     * PHOTO_SELECTION_ARGS.
     */
    private static final String PHOTO_SELECTION = ContactsContract.Data.MIMETYPE + " = ? ";
    private static final String[] PHOTO_PROJECTION = {ContactsContract.Data.PHOTO_URI};

    private static final String[] PHOTO_SELECTION_ARGS = {ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE};

    public String getDisplayName() {
        return App.getName();
    }

    /**
     * Does nothing when no app account exists; otherwise stores both names as account user data
     * under FIRST_NAME and LAST_NAME.
     */
    public void setName(String firstName, String lastName) {
        Account account = App.getAccount();
        if (account != null) {
            AccountManager accountManager = AccountManager.get(App.getContext());
            accountManager.setUserData(account, "FIRST_NAME", firstName);
            accountManager.setUserData(account, "LAST_NAME", lastName);
        }
    }

    /**
     * Returns null when no app account exists; otherwise a pair whose parts are null for names
     * never stored.
     */
    public Pair<String, String> getName() {

        Pair<String, String> name = null;

        Account account = App.getAccount();
        if (account != null) {
            AccountManager accountManager = AccountManager.get(App.getContext());
            String firstName = accountManager.getUserData(account, "FIRST_NAME");
            String lastName = accountManager.getUserData(account, "LAST_NAME");

            name = Pair.create(firstName, lastName);
        }

        return name;
    }

    public String getNumberForDisplay() {
        // The account's name is formatted as the user's number, using the account's region code.
        return Format.numberForDisplay(App.getAccount().name, App.getAccountRegionCode());
    }

    private Bitmap getBackdropPhoto(ContentResolver contentResolver) {
        Bitmap photo = getSquarePhoto(contentResolver);
        return PhotoImporter.getBlurredBitmap(photo);
    }

    private Bitmap getPhoto(ContentResolver contentResolver) {
        Bitmap photo = getSquarePhoto(contentResolver);
        // The circle is sized to the square photo's own width and height.
        return PieBitmap.createCircleBitmap(photo.getWidth(), photo.getHeight(), photo);
    }

    /**
     * Reads the first photo URI among the profile's data rows and decodes it, falling back to a
     * placeholder generated from the display name when there is no URI, when decoding yields null,
     * or when reading throws an IOException.
     */
    private Bitmap getSquarePhoto(ContentResolver contentResolver) {
        Uri profileUri = ContactsContract.Profile.CONTENT_URI;
        Uri photoUri = Uri.withAppendedPath(profileUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);

        Cursor cursor = null;
        String uriString = null;
        try {
            cursor = contentResolver.query(photoUri, PHOTO_PROJECTION, PHOTO_SELECTION, PHOTO_SELECTION_ARGS, null);

            if (cursor != null && cursor.moveToFirst()) {
                uriString = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.PHOTO_URI));
            }
        } finally {
            // The cursor is closed even if the query or the read throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        Bitmap decodedBitmap = null;
        if (!TextUtils.isEmpty(uriString)) {

            InputStream photoInputStream = null;
            try {
                photoInputStream = contentResolver.openInputStream(Uri.parse(uriString));
                // decodeStream returns null for data it cannot decode, which the placeholder check
                // below also covers.
                decodedBitmap = BitmapFactory.decodeStream(photoInputStream);
            } catch (IOException e) {
                Log.e(this, "Unable to decode profile photo", e);
            } finally {
                if (photoInputStream != null) {
                    try {
                        photoInputStream.close();
                    } catch (IOException e) {
                        Log.e(this, "Unable to close profile photo input stream", e);
                    }
                }
            }
        }

        if (decodedBitmap == null) {
            decodedBitmap = PhotoImporter.generatePlaceholderImage(getDisplayName());
        }

        return decodedBitmap;
    }

    public Callable<Bitmap> getBackdropPhotoCallable(final ContentResolver contentResolver) {
        return new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return getBackdropPhoto(contentResolver);
            }

            @Override
            public int hashCode() {
                // A fixed hash shared by every backdrop callable, whatever resolver it holds.
                return "profile_backdrop".hashCode();
            }
        };
    }

    public Callable<Bitmap> getPhotoCallable(final ContentResolver contentResolver) {
        return new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return getPhoto(contentResolver);
            }

            @Override
            public int hashCode() {
                // A fixed hash shared by every profile photo callable, distinct from the backdrop
                // one.
                return "profile".hashCode();
            }
        };
    }
}
