/*
 * Fills the share list with one row per thread, showing the photo, a line of details and the
 * contact name. Each row comes from the joined query that URI, PROJECTION and SORT_ORDER describe,
 * and the dialog fragment's loader runs it. A click runs a second query for that thread by id,
 * joined only with phone numbers. It then passes the new Tread, the row's contact and the share
 * extras to ThreadSelectionActivity.sendThreadLoadIntent. The context must be that activity,
 * because the click handler casts it.
 */
package co.zenvafen.messenger.share;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Contact;
import co.zenvafen.messenger.core.PhoneNumber;
import co.zenvafen.messenger.core.Tread;
import co.zenvafen.messenger.photo.AvatarDownloader;
import co.zenvafen.messenger.provider.ChargeContentProvider;
import co.zenvafen.messenger.provider.Contacts;
import co.zenvafen.messenger.provider.PhoneNumbers;
import co.zenvafen.messenger.provider.Threads;
import co.zenvafen.messenger.util.Format;

/**
 * CursorAdapter that shows threads, and calls out to the Activity
 * to load the thread when clicked.
 *
 *
 */

public class ThreadSelectionCursorAdapter extends CursorAdapter {

    /**
     * Threads updated most recently come first.
     */
    public static final String SORT_ORDER = "threads_updated_at DESC";
    /**
     * The search-terms join provides the search_terms_search_term column that the dialog's MATCH
     * selection filters on.
     */
    public static final Uri URI = Threads.CONTENT_URI.buildUpon()
            .appendQueryParameter("join_phone_numbers", "true")
            .appendQueryParameter("join_contacts", "true")
            .appendQueryParameter("join_search_terms", "true")
            .appendQueryParameter("group_by_threads_id", "true").build();
    public static final String[] PROJECTION = ChargeContentProvider.combineTableProjections(Threads.TABLE_PROJECTION, Contacts.TABLE_PROJECTION,
            PhoneNumbers.TABLE_PROJECTION);

    /**
     * Leaves out the contact columns, to match the click query, which joins only phone numbers.
     */
    private static final String[] THREAD_PROJECTION = ChargeContentProvider.combineTableProjections(
            Threads.TABLE_PROJECTION, PhoneNumbers.TABLE_PROJECTION);

    /**
     * The share bundle, including the intent type, passed unchanged to the activity when a row is
     * clicked.
     */
    private final Bundle extras;

    public ThreadSelectionCursorAdapter(Context context, Cursor contactsCursor, int flags, Bundle extras) {
        super(context, contactsCursor, flags);
        this.extras = extras;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The adapter attaches the row itself, so the inflated view is not attached to parent.
        return LayoutInflater.from(context).inflate(R.layout.contact_row, parent, false);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {

        // Reads the current row; the contact and the phone number come from the joined columns of
        // the same row.
        final Tread tread = Tread.fromCursor(cursor);

        final Contact contact = tread.getContact();
        PhoneNumber phoneNumber = tread.getPhoneNumber();

        /**
         * Thread photo
         */

        ImageView threadPhoto = (ImageView) view.findViewById(R.id.contact_photo);
        AvatarDownloader.getInstance().setImageView(
                context,
                contact,
                threadPhoto,
                AvatarDownloader.Shape.CIRCLE);

        /**
         * Thread Details
         */

        TextView threadDetails = (TextView) view.findViewById(R.id.contact_last_message);

        // Example: a group shows its recipient count; a number labelled "Mobile" shows "mobile "
        // plus the formatted number; an unlabelled one shows only the number.
        if (contact.isGroup()) {
            threadDetails.setText(context.getString(R.string.thread_group_recipients, contact.getRecipientCount()));
        } else if (phoneNumber.getLabel() == null) {
            threadDetails.setText(Format.numberForDisplay(phoneNumber.getPhoneNumber(),
                    Format.getRegionCodeFromNumber(phoneNumber.getPhoneNumber())));
        } else {
            threadDetails.setText(String.format("%s %s", phoneNumber.getLabel().toLowerCase(),
                    Format.numberForDisplay(phoneNumber.getPhoneNumber(),
                            Format.getRegionCodeFromNumber(phoneNumber.getPhoneNumber()))));
        }

        /**
         * Thread Name
         */

        TextView threadName = (TextView) view.findViewById(R.id.contact_name);
        threadName.setText(contact.getDisplayName());

        /**
         * Handle click to load the selected thread in the activity
         */
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Fetch basic cursor - return if not available
                Uri threadQueryUri = Threads.CONTENT_URI.buildUpon()
                        .appendQueryParameter("join_phone_numbers", "true")
                        .build();
                ContentResolver cr = context.getContentResolver();

                // Looks the thread up again by its id, passed as a bound argument.
                Cursor threadCursor = cr.query(threadQueryUri, THREAD_PROJECTION, "threads._id = ?",
                        new String[] {String.valueOf(tread.getId())}, null);


                // If the thread is gone, the cursor is closed and the tap does nothing.
                if (!threadCursor.moveToFirst()) {
                    threadCursor.close();
                    return;
                }

                // Shadows the row's tread, so only the freshly queried thread is sent, together
                // with the contact taken from the row.
                Tread tread = Tread.fromCursor(threadCursor);
                threadCursor.close();

                ((ThreadSelectionActivity) context).sendThreadLoadIntent(contact, tread, extras);
            }

        });
    }
}
