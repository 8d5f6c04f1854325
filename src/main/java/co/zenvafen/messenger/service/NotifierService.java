/*
 * Turns incoming push messages into one combined message notification, and tracks which thread the
 * user has open so messages for that thread are not announced. onStartCommand takes each push
 * intent, asks the XMPP service to connect, and, once the import is complete, passes the extras to
 * popLocalNotification. Static builder, inbox style, author list, participant-hash set and counter
 * collect state across messages until initializeNotificationBuilder resets them, which onCreate
 * does. Bound clients hand over an IActiveThreadGetter through NotifierBinder. The hasClients flag
 * and that getter together decide whether a message belongs to the open thread and is dropped.
 */
package co.zenvafen.messenger.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Contact;
import co.zenvafen.messenger.core.Tread;
import co.zenvafen.messenger.photo.PhotoImporter;
import co.zenvafen.messenger.photo.PieBitmap;
import co.zenvafen.messenger.util.Format;
import co.zenvafen.messenger.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Service that manages the active thread state
 * and triggers notifications to the user.
 * 
 * The active thread (where the user is reading
 * and sending messages) is supplied to the
 * service by its bound clients.
 * 
 */

public class NotifierService extends Service {



    /**
     * Keys of the push extras bundle; every value, including numbers and flags, arrives as a
     * string and is parsed in popLocalNotification.
     */
    private static final String AUTHOR_KEY = "author";
    private static final String NAME_KEY = "author_name";
    private static final String CONTENT_KEY = "content";
    private static final String PARTICIPANT_HASH_KEY = "participant_hash";
    private static final String UNREAD_COUNT_KEY = "unread_count";
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String IS_MEDIA_MESSAGE_KEY = "is_media_message";
    private static final String IS_LOCATION_MESSAGE_KEY = "is_location_message";
    /**
     * One fixed ID, so each notify replaces the earlier notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Static, so this state outlives a single call and is shared by every instance in the process;
     * only initializeNotificationBuilder resets it.
     */
    private static NotificationCompat.InboxStyle inboxStyle;
    private static NotificationCompat.Builder notificationBuilder;
    /**
     * Distinct conversations since the last reset; its size decides whether a tap opens one thread
     * or the list.
     */
    private static Set<String> notificationParticipantHashes;
    /**
     * Authors with the most recent first and no repeats; it becomes the content text once there is
     * more than one message.
     */
    private static List<String> notificationAuthors;
    /**
     * Messages shown since the last reset, counting repeats from the same author.
     */
    private static int notificationCount;

    private ContentResolver cr;
    private GoogleCloudMessaging gcm;

    private IActiveThreadGetter activeThreadGetter;
    /**
     * Set on bind and rebind and cleared in onUnbind, which the framework calls once all clients
     * have gone.
     */
    private boolean hasClients = false;

    @Override
    public void onCreate() {
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        cr = getContentResolver();
        gcm = GoogleCloudMessaging.getInstance(this);
        // A newly created service always starts with an empty aggregation state.
        initializeNotificationBuilder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a START_STICKY restart the system may deliver a null intent, and there is nothing
        // to handle then.
        if (intent != null) {
            Bundle data = intent.getExtras();
            // Only ordinary data messages start the connection and the notification; other GCM
            // message types just reach the wakeful completion below.
            String messageType = gcm.getMessageType(intent);
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Intent xmppServiceIntent = new Intent(this, XMPPService.class);
                xmppServiceIntent.putExtra("co.zenvafen.messenger.intent.extra.CONNECT", true);
                startService(xmppServiceIntent);
                // Until the import is complete the connection is still started, but no
                // notification is shown.
                if (ImportService.isImportComplete()) {
                    popLocalNotification(data);
                }
            }
            // Runs for every non-null intent, whatever its type, so the receiver's wakeful
            // hand-off is completed on each path.
            GCMBroadcastReceiver.completeWakefulIntent(intent);
        }
        return START_STICKY;
    }

    /**
     * Handed to bound clients so they can register the getter that reports their open thread.
     */
    public class NotifierBinder extends Binder {

        public void setActiveThreadGetter(IActiveThreadGetter activeThreadGetter) {
            NotifierService.this.activeThreadGetter = activeThreadGetter;
        }

    }

    /**
     * Gets the active thread (the one
     * with the user actively conversing)
     * @return the currently active thread. Null if no active thread. 
     */
    Tread getActiveTread() {
        // A RemoteException is swallowed and yields null, which counts as "no active thread", so
        // the notification is still shown.
        Tread thread = null;
        if (activeThreadGetter != null) {
            try {
                thread = activeThreadGetter.getActiveThread();
            } catch (RemoteException re) {}
        }
        return thread;
    }

    /**
     * One binder instance is returned for every bind.
     */
    private final IBinder notifierInterfaceBinder = new NotifierBinder();

    /**
     * Returns the {@link NotifierBinder} instance and marks the service as having clients
     * @return
     */
    @Override
    public IBinder onBind(Intent intent) {
        hasClients = true;
        return notifierInterfaceBinder;
    }

    /**
     * Handled the same way as a first bind
     * @param intent
     */
    @Override
    public void onRebind(Intent intent) {
        onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        hasClients = false;
        // Returning true makes later bindings call onRebind, which goes through onBind and sets
        // hasClients again.
        return true;
    }

    /**
     * Posts or updates a notification in the notification bar
     * If called multiple times, will aggregate all user names in a single notification.
     *
     * Will not launch the notification if the user is already in the correct thread
     * @param data Bundle representing information about the author and thread to display in the notification.
     */
    private void popLocalNotification(Bundle data) {
        String author = data.getString(AUTHOR_KEY);
        String authorName = data.getString(NAME_KEY);
        String content = data.getString(CONTENT_KEY);
        String threadParticipantHash = data.getString(PARTICIPANT_HASH_KEY);
        // The "0" default covers a missing key; a value that does not parse also ends up as 0
        // through the catch below.
        String unreadCountString = data.getString(UNREAD_COUNT_KEY, "0");
        String timestamp = data.getString(TIMESTAMP_KEY);
        // Only the exact string "true" counts; a missing key or any other spelling gives false.
        boolean isMediaMessage = "true".equals(data.getString(IS_MEDIA_MESSAGE_KEY));
        boolean isLocationMessage = "true".equals(data.getString(IS_LOCATION_MESSAGE_KEY));
        int unreadCount = 0;
        try {
            unreadCount = Integer.parseInt(unreadCountString);
        } catch (NumberFormatException nfe) {
            Log.e(this, nfe);
        }

        Tread thread = null;
        // Without a hash there is no thread, no contact and no suppression, and a null hash is
        // still added to the hash set later.
        if (!TextUtils.isEmpty(threadParticipantHash)) {
            thread = Tread.fetchByParticipantHash(cr, true, threadParticipantHash);
        }

        Contact contact = null;
        if (thread != null) {
            Tread activeTread = getActiveTread();
            contact = Contact.fetch(cr, null, thread.getContactId());
            // A match returns before any shared state changes, so dropped messages don't count
            // toward notificationCount.
            if (hasClients && 
                    activeTread != null && 
                    thread.getId() == activeTread.getId()) {
                /**
                 * User is already in their active thread, no need to put a notification message
                 */
                return;
            }
        }

        // If the author name is missing or equals the author, use the formatted phone number of the author.
        String displayName = authorName;
        // Example: with no name, or a name equal to the author's number, the number is formatted
        // using the region derived from itself.
        if (displayName == null || displayName.equals(author)) {
            displayName = Format.numberForDisplay(author, Format.getRegionCodeFromNumber(author));
        }

        Bitmap largeIcon = null;

        // A known contact's display name overrides the name in the push; if the photo fails to
        // decode the icon stays null and only a log entry is written.
        if (contact != null) {
            displayName = contact.getDisplayName();
            try {
                largeIcon = PieBitmap.createCircleBitmap(PhotoImporter.IMAGE_SIZE, PhotoImporter.IMAGE_SIZE,
                        BitmapFactory.decodeFile(contact.getImageLocation()));
            } catch (Exception e) {
                Log.e(this, "Cannot get photo for notification", e);
            }
        }

        // Remove-then-insert moves a repeat author to the front, e.g. [B, A] becomes [A, B] when A
        // writes again.
        notificationAuthors.remove(displayName);
        notificationAuthors.add(0, displayName);
        notificationParticipantHashes.add(threadParticipantHash);
        notificationCount++;

        String contactName = displayName;
        // Example: a 35-character name becomes its first 30 characters plus "…", 31 in all, and
        // the bold span covers exactly those.
        if (contactName.length() > 30) {
            contactName = contactName.substring(0, 30).concat("…");
        }
        Spannable spannable = new SpannableString(contactName + "   " + content);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, contactName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The italic span starts right after the name, so it covers the three separating spaces
        // and the content.
        if (isMediaMessage || isLocationMessage) {
            spannable.setSpan(new StyleSpan(Typeface.ITALIC), contactName.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Lines pile up in the shared inbox style, but the style is attached only once there are
        // two or more messages.
        inboxStyle.addLine(spannable);

        // Example: a third message from two authors gives the title "3 new messages" and the text
        // "A, B".
        if (notificationCount > 1) {
            notificationBuilder.setContentTitle(notificationCount + " new messages");
            notificationBuilder.setContentText(co.zenvafen.messenger.util.TextUtils.join(", ", notificationAuthors));
            notificationBuilder.setStyle(inboxStyle);
        } else {
            // Handle non-text content
            Spannable contentSpannable = new SpannableString(content);
            if (isMediaMessage || isLocationMessage) {
                contentSpannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, contentSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            notificationBuilder.setContentTitle(displayName);
            notificationBuilder.setContentText(contentSpannable);
            // The style is cleared for a single message, so the builder carries no leftover style.
            notificationBuilder.setStyle(null);
        }

        if (timestamp != null) {
            // The builder is reused, so a missing timestamp keeps the when value of the previous
            // message.
            notificationBuilder.setWhen(Long.valueOf(timestamp));
        }

        // Don't show large icon if more than one notification authors
        if (largeIcon != null && (notificationAuthors.size() == 1)) {
            notificationBuilder.setLargeIcon(largeIcon);
        } else {
            notificationBuilder.setLargeIcon(null);
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // contact and thread may be null here if the lookup by hash found nothing.
        if (notificationParticipantHashes.size() == 1) {
            // One conversation, show detail
            intent.putExtra("contact", contact);
            intent.putExtra("thread", thread);
            intent.putExtra("threadParticipantHash", threadParticipantHash);
        } else {
            // More than one conversation, show list
            intent.putExtra("showContactsFragment", true);
        }

        // With request code 0 and FLAG_UPDATE_CURRENT one PendingIntent is reused and its extras
        // are replaced by the latest ones.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);

        // The badge number is the sender's unread count, not notificationCount.
        notificationBuilder.setNumber(unreadCount);

        // The preference is read on every message, so a changed sound takes effect on the next
        // notification.
        notificationBuilder.setSound(getNotificationSound(this));

        nm.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private NotificationManager nm;

    /**
     * After this the next message starts a new single-message notification.
     */
    public static void initializeNotificationBuilder(Context context) {
        inboxStyle = new NotificationCompat.InboxStyle();
        // Only settings that stay the same for every message go here; title, text, style, icon,
        // intent, number and sound are set per message.
        notificationBuilder = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.icon_status_bar)
        .setColor(context.getResources().getColor(R.color.charge_material_primary))
        .setPriority(Notification.PRIORITY_HIGH)
        .setCategory(Notification.CATEGORY_MESSAGE)
        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
        .setAutoCancel(true);
        notificationAuthors = new ArrayList<String>();
        notificationParticipantHashes = new HashSet<String>();
        notificationCount = 0;
    }

    private static Uri getNotificationSound(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The app's message sound is the default; a stored empty string means silence and gives a
        // null sound.
        String notificationSoundUriString = settings.getString("notification-sound-uri", App.getChargeMessageSound(context).getUri().toString());
        return TextUtils.isEmpty(notificationSoundUriString) ? null : Uri.parse(notificationSoundUriString);
    }

}
