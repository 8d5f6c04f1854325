package co.zenvafen.messenger.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Contact;
import co.zenvafen.messenger.core.Message;
import co.zenvafen.messenger.core.Tread;
import co.zenvafen.messenger.messages.TypingIndicators;
import co.zenvafen.messenger.photo.AvatarDownloader;
import co.zenvafen.messenger.provider.Contacts;
import co.zenvafen.messenger.view.EllipsisView;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Binds rows from the contacts query joined with threads and messages. It also implements
 * RecyclerListener so a pending avatar load is cancelled when its row is recycled.
 */
public class ContactsCursorAdapter extends CursorAdapter
    implements AbsListView.RecyclerListener
{

  private final TypingIndicators typingIndicators;
  private AppCompatActivity activity;
  private LayoutInflater    inflater;

  private static final String UNREAD_TOTAL_COUNT_ALIAS = "unread_count_total";

  /**
   * Keeps single-recipient contacts that have either a uuid or both Android lookup key and contact
   * id, plus any contact, group or not, that has a latest message.
   */
  public static final String CONTACTS_SELECTION =
      "( contacts_recipient_count = 1  AND (contacts_uuid IS NOT NULL  OR (" +
          "contacts_android_lookup_key IS NOT NULL AND " +
          "contacts_android_contact_id IS NOT NULL )))  OR " +
          "contacts_latest_message_id IS NOT NULL";

  /**
   * SUM needs the group_by in QUERY_URI: each contact row then totals the unread counts of all its
   * threads.
   */
  public static final String[] CONTACTS_PROJECTION = {
      "_id",
      "contacts_android_contact_id",
      "contacts_android_lookup_key",
      "contacts_first_name",
      "contacts_last_name",
      "contacts_display_name",
      "contacts_recipient_count",
      "contacts_latest_message_id",
      "contacts_phone_number_token",
      "contacts_image_location",
      "messages_content",
      "messages_timestamp",
      "messages_thread_id",
      "messages_remote_media_url",
      "messages_media_location",
      "messages_local_media_uri",
      "SUM(threads_unread_count) as " + UNREAD_TOTAL_COUNT_ALIAS,
  };

  public static final Uri QUERY_URI = Contacts.CONTENT_URI.buildUpon()
      .appendQueryParameter("join_threads", "true")
      .appendQueryParameter("join_messages", "true")
      .appendQueryParameter("group_by", "contacts._id")
      .build();


  public ContactsCursorAdapter(AppCompatActivity activity, Cursor c, int flags, TypingIndicators typingIndicators) {
    super(activity, c, flags);
    this.activity         = activity;
    this.typingIndicators = typingIndicators;
    this.inflater         = LayoutInflater.from(activity);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return this.inflater.inflate(R.layout.contact_row, parent, false);
  }

  @Override
  public void bindView(final View view, Context context, final Cursor cursor) {
    final Contact     contact           = Contact.fromCursor(cursor);

    // Read by the alias, because an aggregate column has no plain column name.
    int unreadCount = cursor.getInt(cursor.getColumnIndex(UNREAD_TOTAL_COUNT_ALIAS));

    TextView unreadCountTextView = (TextView)      view.findViewById(R.id.contact_unread_count);
    ImageView photo             = (ImageView)     view.findViewById(R.id.contact_photo);
    AvatarDownloader.getInstance().setImageView(context, contact, photo, AvatarDownloader.Shape.CIRCLE);
    TextView name                = (TextView)      view.findViewById(R.id.contact_name);
    name.setText(contact.getDisplayName());

    final TextView  lastMessageTextView = (TextView) view.findViewById(R.id.contact_last_message);
    final TextView  lastMessageTimestampView = (TextView) view.findViewById(R.id.contact_last_message_timestamp);
    // Each bind puts the timestamp back and stops the typing indicator, since a recycled row may
    // still be showing another contact's typing state.
    lastMessageTimestampView.setVisibility(View.VISIBLE);
    final EllipsisView  ellipsisView = (EllipsisView) view.findViewById(R.id.ellipsis_view);
    ellipsisView.setVisibility(View.GONE);
    ellipsisView.stop();

    final Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contact.getId());
    view.setTag(contactUri);

    // A new listener is registered for each bind. Callbacks can come off the UI thread, so changes
    // are posted to the view. The listener of a contact whose row was recycled for another contact
    // stays registered, so it changes the row only while the row's tag is still its contact.
    typingIndicators.setListener(contactUri, new TypingIndicators.Listener() {
      @Override
      public void onRecipientStateChanged(String recipient, int state) {
      }

      @Override
      public void onUriStateChanged(final int state) {
        view.post(new Runnable() {
          @Override
          public void run() {
            if (!contactUri.equals(view.getTag())) {
              return;
            }
            switch (state) {
              case TypingIndicators.ACTIVE: // typing stopped
                lastMessageTimestampView.setVisibility(View.VISIBLE);
                ellipsisView.setVisibility(View.GONE);
                ellipsisView.stop();
                break;
              case TypingIndicators.COMPOSING: // typing started
                lastMessageTimestampView.setVisibility(View.INVISIBLE);
                ellipsisView.setVisibility(View.VISIBLE);
                ellipsisView.start();
                break;
              default:
                break;
            }
          }
        });
      }
    });


    final Message latestMessage = contact.getLatestMessage();

    if (latestMessage != null) {
      if (latestMessage.isText()) {
        lastMessageTextView.setTypeface(null, Typeface.NORMAL);
      }else {
        lastMessageTextView.setTypeface(null, Typeface.ITALIC);
      }
      lastMessageTextView.setText(contact.fetchLastMessageDisplayText(context));
      long date = latestMessage.getTimestamp();

      // Clears click handling a recycled row may have kept from showing a future-timestamp label.
      lastMessageTimestampView.setClickable(false);
      lastMessageTimestampView.setOnClickListener(null);
      lastMessageTimestampView.setMovementMethod(null);

      if (date > 0) {
        long timeNow = System.currentTimeMillis();
        // Anything within 60 seconds either way shows as "now", so a small clock skew is not
        // reported as a future time.
        if (Math.abs((timeNow - date)) < TimeUnit.SECONDS.toMillis(60)){
          lastMessageTimestampView.setText(R.string.now);
         }
         else if (timeNow < date) {
            lastMessageTimestampView.setText(R.string.future_timestamp);
            lastMessageTimestampView.setClickable(true);
            lastMessageTimestampView.setMovementMethod(LinkMovementMethod.getInstance());
            lastMessageTimestampView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                App.sendAnalyticsTap("Future timestamp pressed");
              }
            });
        }
        else {
          String timestamp = DateUtils.getRelativeTimeSpanString(date, timeNow, DateUtils.MINUTE_IN_MILLIS,
              DateUtils.FORMAT_ABBREV_ALL).toString();
          lastMessageTimestampView.setText(timestamp);
        }
      } else {
        lastMessageTimestampView.setText("");
      }
    } else {
      lastMessageTextView.setText("");
      lastMessageTimestampView.setText("");
    }

    unreadCountTextView.setVisibility(View.GONE);
    if (unreadCount > 0) {
      // Keeps the badge short. For example, 150 unread shows as "99+".
      unreadCountTextView.setText(unreadCount > 99 ? "99+" : String.valueOf(unreadCount));
      unreadCountTextView.setVisibility(View.VISIBLE);
    }

    view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // cursor is the adapter's shared cursor, so at tap time its position may not be this
            // row's.
            App.sendAnalyticsTap("Contact Cell", Long.valueOf(cursor.getPosition()));
            List<Tread> threads = contact.fetchThreads(ContactsCursorAdapter.this.activity.getContentResolver());
            // A group always opens its first thread and does nothing else.
            if (contact.isGroup()) {
                MainActivity.loadThreadFragment(ContactsCursorAdapter.this.activity.getSupportFragmentManager(),
                                                contact, threads.get(0));
            } else {
                // A one-to-one contact opens the thread of its latest message if that thread is
                // found. Otherwise it opens the only thread, or asks the user to pick one when
                // there are several.
                if (latestMessage != null && latestMessage.getId() != Message.UNPOPULATED_VALUE) {
                    for (Tread thread : threads) {
                        if (thread.getId() == latestMessage.getThreadId()) {
                            MainActivity.loadThreadFragment(ContactsCursorAdapter.this.activity.getSupportFragmentManager(),
                                                            contact, thread);
                            return;
                        }
                    }
                }
                if(threads.size() == 1){
                  MainActivity.loadThreadFragment(ContactsCursorAdapter.this.activity.getSupportFragmentManager(),
                          contact, threads.get(0));
                }
                else {
                  DialogFragment threadDialogFragment = ThreadDialogFragment.getInstance(contact);
                  threadDialogFragment.show(ContactsCursorAdapter.this.activity.getSupportFragmentManager(), "ThreadDialogFragment");
                }
            }
        }
    });
    View divider = view.findViewById(R.id.divider);
    divider.setVisibility(View.GONE);
    if (latestMessage != null) {
      // The divider shows under the last row that has a message. Because messages_timestamp DESC
      // puts rows with messages first, this marks the border before contacts with no messages.
      boolean displayPadding = !nextContactHasLatestMessage(cursor);
      if (displayPadding) {
        divider.setVisibility(View.VISIBLE);
      }
    }

  }

  private String getNameForMediaDisplay(Contact contact) {
    return contact.getFirstName() != null ? contact.getFirstName() : contact.getDisplayName();
  }

  private boolean nextContactHasLatestMessage(Cursor cursor) {
    boolean rval = true;
    // Peeks at the next row and moves back, so the cursor stays on the row being bound. On the
    // last row it returns true, which means no divider.
    if (cursor.moveToNext()) {
      Contact next = Contact.fromCursor(cursor);
      cursor.moveToPrevious();
      if (next.getLatestMessage() == null) {
        rval = false;
      }
    }
    return rval;
  }

  @Override
  public void onMovedToScrapHeap(View view) {
    ImageView photo = (ImageView) view.findViewById(R.id.contact_photo);
    AvatarDownloader.getInstance().cancelDrawable(photo.getDrawable());
  }
}
