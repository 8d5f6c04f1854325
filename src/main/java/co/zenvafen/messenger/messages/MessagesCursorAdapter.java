/*
 * Binds a thread's messages from a content-provider cursor into chat rows. Each row is one shared
 * outer layout plus an inner layout chosen by message kind. The public projection, selection and
 * ordering constants describe the query the cursor is expected to come from. Rows are classified
 * into a MessageType whose ordinal is the list's view type, so newView inflates the kind-specific
 * content and bindView only ever rebinds a row of the same kind. bindView first handles the shared
 * parts (author spacing, timestamps, alignment by sender, status styling, read-receipt avatars,
 * the arrival animation) and then hands off to one bind method per kind, which sizes media, starts
 * downloads, loads bitmaps and attaches click handlers. The cursor is briefly moved to
 * neighbouring rows during a bind and must be put back, and every bind shares the recipients map
 * and a lazily built map of avatar chips.
 */
package co.zenvafen.messenger.messages;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Contact;
import co.zenvafen.messenger.core.Message;
import co.zenvafen.messenger.core.Recipient;
import co.zenvafen.messenger.core.Tread;
import co.zenvafen.messenger.http.BaseHttpAsyncTask;
import co.zenvafen.messenger.http.ChargeAuthenticatedHttpRequest;
import co.zenvafen.messenger.http.DownloadImageHttpAsyncTask;
import co.zenvafen.messenger.http.HttpRequest;
import co.zenvafen.messenger.photo.AvatarDownloader;
import co.zenvafen.messenger.photo.PhotoLoader;
import co.zenvafen.messenger.photo.RoundedBitmap;
import co.zenvafen.messenger.provider.Messages;
import co.zenvafen.messenger.util.Format;
import co.zenvafen.messenger.util.ImageScale;
import co.zenvafen.messenger.util.Log;
import co.zenvafen.messenger.view.ErrorToast;
import co.zenvafen.messenger.view.RoundedGifImageView;

import java.io.File;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class MessagesCursorAdapter extends CursorAdapter {
    private static final String TIME_BUCKET_ALIAS = "messages_time_bucket";
    /**
     * Six hours is 21,600,000 ms, so a timestamp of 43,200,000 falls in bucket 2 and one of
     * 21,599,999 in bucket 0.
     */
    private static final long TIME_BUCKET_INTERVAL = TimeUnit.HOURS.toMillis(6);
    /**
     * The last column is computed in SQL as the integer quotient of the timestamp and the bucket
     * interval, exposed under the bucket alias.
     */
    public static final String[] MESSAGES_PROJECTION = {
            "_id",
            "messages_thread_id",
            "messages_content",
            "messages_author",
            "messages_status",
            "messages_timestamp",
            "messages_media_mime_type",
            "messages_media_height",
            "messages_media_width",
            "messages_media_location",
            "messages_remote_media_url",
            "messages_uuid",
            "CAST(messages_timestamp/" + TIME_BUCKET_INTERVAL + " AS INT) AS " + TIME_BUCKET_ALIAS
    };
    /**
     * Takes exactly one selection argument, the thread id, and leaves out rows flagged as deleted.
     */
    public static final String MESSAGES_SELECTION = "messages_thread_id = ? AND messages_is_deleted = 0 ";
    /**
     * Ascending order makes the cursor's last row the newest message, which setNewMessageAnimation
     * relies on when it treats the last row as the one that just arrived.
     */
    public static final String MESSAGES_ORDER_BY = "messages_timestamp ASC";
    public static final Uri QUERY_URI = Messages.CONTENT_URI;

    /**
     * Both formats capture the default locale once, when the class loads. The first gives text
     * such as "Today, 3:05 PM"; the second puts an unpadded month and a two-digit day before the
     * same time part.
     */
    private static final SimpleDateFormat TODAY_DATE_FORMAT = new SimpleDateFormat("'Today', h:mm a", Locale.getDefault());
    private static final SimpleDateFormat NOT_TODAY_DATE_FORMAT = new SimpleDateFormat("M/dd, h:mm a", Locale.getDefault());
    /**
     * Account name, compared against each message's author to decide whether a row is the user's
     * own.
     */
    private final String phoneNumber;
    private LayoutInflater inflater;
    /**
     * Keyed by author string, because setMessageAuthor and setContactImage look authors up here;
     * read-receipt state is also read from these values.
     */
    private Map<String, Recipient> recipients;
    /**
     * Built on the first bind that needs read-receipt chips and cleared by setRecipients. Each
     * ImageView is shared, and it moves to whichever row is currently showing that contact's
     * receipt.
     */
    private Map<Contact, ImageView> recipientImages;
    private boolean isGroup;
    /**
     * UUID of the last-row message already handled by setNewMessageAnimation; null until the last
     * row is first bound.
     */
    private String lastAnimatedUUID;
    private final Tread thread;
    private final XMPPActionListener xmppActionListener;
    private final FragmentActivity activity;
    private final Contact contact;

    /**
     * Fails fast with IllegalArgumentException unless the activity implements XMPPActionListener,
     * which bindNeedsUpgrade needs to request a message again. isGroup and the account name are
     * fixed here, so a change to either needs a new adapter.
     */
    public MessagesCursorAdapter(FragmentActivity context, Cursor c, int flags, Tread thread,
                                 Contact contact, Map<String, Recipient> recipients) {
        super(context, c, flags);
        this.inflater = LayoutInflater.from(context);
        phoneNumber = App.getAccount().name;
        this.recipients = recipients;
        this.isGroup = contact.isGroup();
        this.thread = thread;
        this.activity = context;
        this.contact = contact;
        if(context instanceof XMPPActionListener) {
            xmppActionListener = (XMPPActionListener) context;
        } else {
            throw new IllegalArgumentException("Context does not implement OnResendMessageListener");
        }
    }

    @Override
    public int getViewTypeCount() {
        // One view type per enum constant, so the list keeps a separate recycle pool per kind.
        // Every ordinal returned by getItemViewType must stay below this count.
        return MessageType.values().length;
    }

    /**
     * Checks run in order and the first match wins, so a message in a gathering or
     * gathering-failed state gets the placeholder row even if it would also count as text or
     * media. A message matching no check throws an AssertionError out of the adapter call.
     */
    private MessageType getItemViewType(Message message) {
        MessageType messageViewType;

        if (message.isGathering() || message.isGatheringFailed()) {
            messageViewType = MessageType.GATHERING;
        } else if (message.isText()) {
            messageViewType = MessageType.TEXT;
        } else if (message.isImage()) {
            messageViewType = MessageType.IMAGE;
        } else if (message.isGif()) {
            messageViewType = MessageType.GIF;
        } else if (message.isVideo()) {
            messageViewType = MessageType.VIDEO;
        } else if (message.isLocation()) {
            messageViewType = MessageType.LOCATION;
        } else if (message.needsUpgrade() || message.isUpgrading()) {
            messageViewType = MessageType.NEEDS_UPGRADE;
        } else {
            throw new AssertionError("Unknown message type");
        }

        return messageViewType;
    }

    @Override
    public int getItemViewType(int position) {
        // getItem moves the adapter's cursor to the position before returning it, so the Message
        // is read from that row.
        Cursor cursor = (Cursor) getItem(position);
        return getItemViewType(Message.fromCursor(cursor)).ordinal();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The parent is passed only to get layout params; the list attaches the row itself.
        View messageRow = inflater.inflate(R.layout.message_row, parent, false);

        ViewGroup contentHolder = (ViewGroup) messageRow.findViewById(R.id.message_primary_content);
        View content;
        // The cursor already sits on the row being created, so its kind picks the inner layout.
        // LOCATION reuses the image layout because bindLocation looks up the same image and
        // placeholder ids.
        switch (getItemViewType(Message.fromCursor(cursor))) {
            case TEXT:
                content = inflater.inflate(R.layout.message_text, contentHolder, false);
                break;
            case IMAGE:
                content = inflater.inflate(R.layout.message_image, contentHolder, false);
                break;
            case GIF:
                content = inflater.inflate(R.layout.message_gif, contentHolder, false);
                break;
            case VIDEO:
                content = inflater.inflate(R.layout.message_video, contentHolder, false);
                break;
            case LOCATION:
                content = inflater.inflate(R.layout.message_image, contentHolder, false);
                break;
            case NEEDS_UPGRADE:
                content = inflater.inflate(R.layout.message_needs_upgrade, contentHolder, false);
                break;
            case GATHERING:
                content = inflater.inflate(R.layout.message_gathering, contentHolder, false);
                break;
            default:
                throw new AssertionError("Unknown view type");
        }

        // Index 0 puts the kind-specific content ahead of any children the holder already
        // declares.
        contentHolder.addView(content, 0);
        return messageRow;
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        final Message currentMessage = Message.fromCursor(cursor);

        LinearLayout messageRow = (LinearLayout) view.findViewById(R.id.message_content_layout);
        RelativeLayout messageOuterWrapper = (RelativeLayout) view.findViewById(R.id.message_outer_wrapper);
        View messageContentWrapper = view.findViewById(R.id.message_content_wrapper);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.sending_progress_bar);
        ImageView contactPhotoImageView = (ImageView) view.findViewById(R.id.contact_photo);
        TextView messageAuthorTextView = (TextView) view.findViewById(R.id.message_author);
        View resendFailedMessageButton = view.findViewById(R.id.resend_failed_message_button);
        LinearLayout readReceiptWrapper = (LinearLayout) view.findViewById(R.id.read_receipt_wrapper);
        View newAuthorSpace = view.findViewById(R.id.new_author_space);

        // Both helpers step the cursor away and back. They must restore it, because later steps in
        // this bind read cursor.isFirst and cursor.isLast for this row.
        Message nextMessage = nextMessage(cursor);
        Message previousMessage = previousMessage(cursor);

        boolean nextMessageSameAuthor = nextMessage != null && nextMessage.getAuthor()
                .equals(currentMessage.getAuthor());

        boolean previousMessageSameAuthor = previousMessage != null && previousMessage.getAuthor()
                .equals(currentMessage.getAuthor());

        //Only show the space above the message when the next message is from a different author.
        if (nextMessageSameAuthor) {
            newAuthorSpace.setVisibility(View.GONE);
        } else {
            newAuthorSpace.setVisibility(View.VISIBLE);
        }
        //If both the previous and the next message are from the same author and each is at most
        //2 minutes apart from this one, don't show the timestamp. Otherwise show it.
        boolean showTimestamp = !(nextMessageSameAuthor && previousMessageSameAuthor
                && (nextMessage.getTimestamp() - currentMessage.getTimestamp()) <= 120000 //At most 2 minutes
                && (currentMessage.getTimestamp() - previousMessage.getTimestamp()) <= 120000);

        TextView timestampView = (TextView) view.findViewById(R.id.message_timestamp);

        // Example, all three messages by one author: previous at 0 ms, this one at 60,000, next at
        // 180,000. The gaps of 60,000 and 120,000 are both within 120,000, so the timestamp is
        // hidden; with the next at 180,001 it would show. The first and last rows of a same-author
        // run always show it, because one neighbour check is false there.
        if (showTimestamp) {
            timestampView.setVisibility(View.VISIBLE);

            // DateUtils.isToday judges "today" against the device's current day.
            DateFormat dateFormat = DateUtils.isToday(currentMessage.getTimestamp()) ?
                    TODAY_DATE_FORMAT : NOT_TODAY_DATE_FORMAT;

            timestampView.setText(dateFormat.format(currentMessage.getTimestampAsDate()));
        } else {
            timestampView.setVisibility(View.GONE);
            // Clearing the text keeps a recycled row from holding the old timestamp while it is
            // hidden.
            timestampView.setText(null);
        }


            // The resend listener is attached on every bind. The button itself stays hidden unless
            // the message is from this user and has STATUS_FAILED.
            resendFailedMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment resendConfirmationFragment =
                            ResendMessageConfirmationDialogFragment
                                    .newInstance(currentMessage, contact, thread);
                    resendConfirmationFragment.show(activity.getFragmentManager(), "ResendConfirmation");
                }
            });

        // Visibility and background are reset on every bind, so a recycled row that showed a
        // failed message starts from the default look. The failed branch below turns them back on.
        resendFailedMessageButton.setVisibility(View.GONE);
        messageContentWrapper.setBackground(messageWrapperBG(currentMessage, context.getResources()));

        if (isMessageFromThisUser(currentMessage)) {

            // Own messages align to the end and never show an avatar or an author name.
            messageRow.setGravity(Gravity.END);
            messageOuterWrapper.setGravity(Gravity.END);
            contactPhotoImageView.setVisibility(View.GONE);
            messageAuthorTextView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            // SENDING shows the progress bar. FAILED shows the resend button and swaps in the
            // error background, overriding what messageWrapperBG set above. Any other status keeps
            // the defaults.
            switch (currentMessage.getStatus()) {
                case Message.STATUS_SENDING:
                    //Show progress bar if the message is sending
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case Message.STATUS_FAILED:
                    resendFailedMessageButton.setVisibility(View.VISIBLE);
                    messageContentWrapper.setBackground(context.getResources()
                            .getDrawable(R.drawable.message_wrapper_error_background));
                    progressBar.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        } else {
            //Otherwise align it to the left
            messageRow.setGravity(Gravity.START);
            messageOuterWrapper.setGravity(Gravity.START);
            progressBar.setVisibility(View.GONE);
            //Set the author and the contact photo, if this is a group message
            if (isGroup) {
                setMessageAuthor(messageAuthorTextView, currentMessage, cursor, previousMessageSameAuthor);
                setContactImage(contactPhotoImageView, currentMessage, nextMessageSameAuthor);
            } else {
                messageAuthorTextView.setVisibility(View.GONE);
                contactPhotoImageView.setVisibility(View.GONE);
            }
        }

        // Applied on both branches, so the timestamp follows the same status colours as the
        // message text.
        timestampView.setTextColor(textColor(currentMessage, context.getResources()));

        // These are the contacts whose last-read pointer is exactly this message. Each recipient
        // has one pointer, so a contact's chip belongs to at most one message at a time.
        List<Contact> readContacts = getReadMessageContacts(currentMessage);

        if (readContacts.isEmpty()) {
            readReceiptWrapper.setVisibility(View.GONE);
            readReceiptWrapper.removeAllViews();
        } else {
            // The avatar chips are built on the first row that has read receipts, from the
            // recipients that are current at that moment, and again after setRecipients.
            if (recipientImages == null) {
                // The receipt wrapper of the row being bound serves only for layout params; the
                // chips are not attached yet.
                recipientImages = loadRecipientContactImages(recipients, readReceiptWrapper);
            }
            // A recycled row may still hold the chips of the message it showed before.
            readReceiptWrapper.removeAllViews();

            for (Contact contact : readContacts) {
                // Looked up by Contact, so this depends on the Contact equality in effect when the
                // map was built.
                ImageView contactChip = recipientImages.get(contact);

                // A View can have only one parent, so a chip still inside another row is detached
                // before it is added here; the row it leaves simply stops showing it.
                if (contactChip.getParent() != null) {
                    ((ViewGroup) contactChip.getParent()).removeView(contactChip);
                }

                readReceiptWrapper.addView(contactChip);
            }
            readReceiptWrapper.setVisibility(View.VISIBLE);
        }

        // Runs before the kind-specific bind and only ever animates the newest row.
        setNewMessageAnimation(messageRow, currentMessage, cursor);

        // Each binder finds its views inside the content that newView inflated for the same kind.
        switch (getItemViewType(currentMessage)) {
            case TEXT:
                bindText(view, context, currentMessage, showTimestamp);
                break;
            case IMAGE:
                bindImage(view, context, currentMessage, showTimestamp);
                break;
            case GIF:
                bindGif(view, context, currentMessage, showTimestamp);
                break;
            case VIDEO:
                bindVideo(view, context, currentMessage, showTimestamp);
                break;
            case LOCATION:
                bindLocation(view, context, currentMessage, showTimestamp);
                break;
            case NEEDS_UPGRADE:
                bindNeedsUpgrade(view, context, currentMessage, showTimestamp);
                break;
            case GATHERING:
                bindGathering(view, context, currentMessage, showTimestamp);
                break;
        }
    }

    /**
     * A gathering message shows a maximum-size placeholder. A gathering-failed message shows a
     * failure icon that opens the same resend confirmation as the row's resend button.
     */
    private void bindGathering(View view, Context context, final Message currentMessage,
                                boolean showTimestamp) {
        View mediaLoadingPlaceholderView = view.findViewById(R.id.message_media_loading_placeholder);
        ImageView gatherFailedImageView = (ImageView) view.findViewById(R.id.message_gathering_failed);

        if (currentMessage.isGathering()) {
            gatherFailedImageView.setVisibility(View.GONE);
            // The listener is cleared so a recycled row that was showing a failure no longer
            // offers resend.
            gatherFailedImageView.setOnClickListener(null);

            Resources res = context.getResources();
            // No media size is known here, so the placeholder takes the maximum media dimensions
            // from resources.
            setViewSize(mediaLoadingPlaceholderView,
                    new ImageScale(res.getDimensionPixelSize(R.dimen.message_media_max_width),
                            res.getDimensionPixelSize(R.dimen.message_media_max_height)));
            mediaLoadingPlaceholderView.setVisibility(View.VISIBLE);
        } else {
            mediaLoadingPlaceholderView.setVisibility(View.GONE);
            gatherFailedImageView.setVisibility(View.VISIBLE);
            gatherFailedImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment resendConfirmationFragment =
                            ResendMessageConfirmationDialogFragment
                                    .newInstance(currentMessage, contact, thread);
                    resendConfirmationFragment.show(activity.getFragmentManager(), "ResendConfirmation");
                }
            });
        }
    }

    private void bindText(View view, Context context, Message currentMessage, boolean showTimestamp) {
        TextView messageContentView = (TextView) view.findViewById(R.id.message_content);
        View space = view.findViewById(R.id.message_space_bottom);

        // Exactly one of the bottom spacer and the timestamp is visible, so the bubble keeps the
        // same trailing gap either way.
        if (showTimestamp) {
            space.setVisibility(View.GONE);
        } else {
            space.setVisibility(View.VISIBLE);
        }

        messageContentView.setText(currentMessage.getContent());
        messageContentView.setTextColor(textColor(currentMessage, context.getResources()));
    }

    private void bindImage(View view, Context context, Message currentMessage, boolean showTimestamp) {
        ImageView mediaImageView = (ImageView) view.findViewById(R.id.message_media_image_content);
        View mediaLoadingPlaceholderView = view.findViewById(R.id.message_media_loading_placeholder);
        // Listeners are cleared first because a recycled row may still carry the full-screen or
        // retry listener of its previous message.
        mediaImageView.setOnClickListener(null);
        mediaLoadingPlaceholderView.setOnClickListener(null);

        // A new download task is created on every bind that sees this state and runs on the shared
        // HTTP executor; httpRequestForUrl decides from the host whether the request is
        // authenticated.
        if (currentMessage.isImageReadyToDownload()) {
            HttpRequest request = httpRequestForUrl(currentMessage.getRemoteMediaUrl());
            DownloadImageHttpAsyncTask downloadTask = new DownloadImageHttpAsyncTask(request, currentMessage, activity, true);
            downloadTask.executeOnExecutor(BaseHttpAsyncTask.executor);
        }

        // Scales the message's stored media size to fit within the maximum-size resources. The
        // image and its placeholder get the same size, so the row does not change height when the
        // bitmap arrives.
        ImageScale imageScale = imageScaleForMessage(context, currentMessage);

        setViewSize(mediaImageView, imageScale);
        setViewSize(mediaLoadingPlaceholderView, imageScale);

        // Three states. If a local file exists, it is decoded off the main thread and a click
        // opens it full screen. If the attachment failed, the error icon is shown and a click
        // offers a re-download. Otherwise the placeholder stays until the file appears.
        if (currentMessage.isMediaLocationValid()) {
            Resources res = context.getResources();
            PhotoLoader.load(mediaImageView, true, new ImageMessageBitmapCallable(
                    currentMessage, imageScale, res, !showTimestamp));
            mediaLoadingPlaceholderView.setVisibility(View.GONE);
            mediaImageView.setVisibility(View.VISIBLE);
            mediaImageView.setOnClickListener(new FullScreenImageFragmentClickListener(currentMessage, activity));
        } else if (currentMessage.getAttachmentStatus().intValue() == Message.ATTACHMENT_STATUS_ERROR) {
            setMediaImageViewAttachmentFailed(context, currentMessage, mediaImageView);
            mediaLoadingPlaceholderView.setVisibility(View.GONE);
            mediaImageView.setVisibility(View.VISIBLE);
        } else {
            //Otherwise set the loading view visible and hide the image view
            mediaLoadingPlaceholderView.setVisibility(View.VISIBLE);
            mediaImageView.setVisibility(View.GONE);
        }
    }

    private void bindGif(View view, Context context, Message currentMessage, boolean showTimestamp) {
        RoundedGifImageView gifView = (RoundedGifImageView) view.findViewById(R.id.message_gif);
        View mediaLoadingPlaceholderView = view.findViewById(R.id.message_media_loading_placeholder);
        gifView.setOnClickListener(null);
        mediaLoadingPlaceholderView.setOnClickListener(null);

        if (currentMessage.isImageReadyToDownload()) {
            HttpRequest request = httpRequestForUrl(currentMessage.getRemoteMediaUrl());
            DownloadImageHttpAsyncTask downloadTask = new DownloadImageHttpAsyncTask(request, currentMessage, activity, true);
            downloadTask.executeOnExecutor(BaseHttpAsyncTask.executor);
        }

        ImageScale imageScale = imageScaleForMessage(context, currentMessage);

        setViewSize(gifView, imageScale);
        setViewSize(mediaLoadingPlaceholderView, imageScale);

        // Same corner rule as the bitmap path, set on the view here instead of baked into a
        // decoded bitmap.
        if (showTimestamp) {
            gifView.setCorners(RoundedBitmap.TOP_CORNERS);
        } else {
            gifView.setCorners(RoundedBitmap.ALL_CORNERS);
        }

        if (currentMessage.isMediaLocationValid()) {
            // Loaded straight from the local file path through a file URI.
            gifView.setImageURI(Uri.fromFile(new File(currentMessage.getMediaLocation())));
            mediaLoadingPlaceholderView.setVisibility(View.GONE);
            gifView.setVisibility(View.VISIBLE);
            gifView.setOnClickListener(new FullScreenImageFragmentClickListener(currentMessage, activity));
        } else if (currentMessage.getAttachmentStatus().intValue() == Message.ATTACHMENT_STATUS_ERROR) {
            setMediaImageViewAttachmentFailed(context, currentMessage, gifView);
            mediaLoadingPlaceholderView.setVisibility(View.GONE);
            gifView.setVisibility(View.VISIBLE);
        } else {
            //Otherwise set the loading view visible and hide the image view
            mediaLoadingPlaceholderView.setVisibility(View.VISIBLE);
            gifView.setVisibility(View.GONE);
        }
    }

    private void bindVideo(View view, Context context, Message currentMessage, boolean showTimestamp) {
        View videoMessage = view.findViewById(R.id.message_video);
        ImageView thumbnailView = (ImageView) view.findViewById(R.id.message_video_thumbnail);

        // For videos only the thumbnail URL is fetched here.
        if (currentMessage.isThumbnailReadyToDownload()) {
            HttpRequest request = httpRequestForUrl(currentMessage.getMediaThumbnailUrl());
            DownloadImageHttpAsyncTask downloadTask = new DownloadImageHttpAsyncTask(request, currentMessage, activity, false);
            downloadTask.executeOnExecutor(BaseHttpAsyncTask.executor);
        }

        Resources res = context.getResources();
        ImageScale imageScale = imageScaleForMessage(context, currentMessage);
        setViewSize(thumbnailView, imageScale);

        View overlay = view.findViewById(R.id.message_video_overlay);

        // The overlay follows the corner rule: rounded at the top only when a timestamp is shown,
        // rounded all round otherwise.
        if (showTimestamp) {
            overlay.setBackground(res.getDrawable(R.drawable.rounded_video_overlay_background_top));
        } else {
            overlay.setBackground(res.getDrawable(R.drawable.rounded_video_overlay_background));
        }

        if (currentMessage.isMediaLocationValid()) {
            PhotoLoader.load(thumbnailView, true, new ImageMessageBitmapCallable(
                    currentMessage, imageScale, res, !showTimestamp));
        } else {
            // Clearing the bitmap stops a recycled row from showing the previous video's
            // thumbnail.
            thumbnailView.setImageBitmap(null);
        }

        // The row opens full screen only when a stream URI exists; otherwise any earlier listener
        // is removed.
        if (currentMessage.getVideoStreamUri() != null) {
            videoMessage.setOnClickListener(new FullScreenImageFragmentClickListener(currentMessage, activity));
        } else {
            videoMessage.setOnClickListener(null);
        }
    }

    private void bindLocation(View view, final Context context, final Message currentMessage, boolean showTimestamp) {
        ImageView locationImageView = (ImageView) view.findViewById(R.id.message_media_image_content);
        View mediaLoadingPlaceholderView = view.findViewById(R.id.message_media_loading_placeholder);
        locationImageView.setOnClickListener(null);
        mediaLoadingPlaceholderView.setOnClickListener(null);

        // The map image of a location message is fetched the same way as an image attachment.
        if (currentMessage.isImageReadyToDownload()) {
            HttpRequest request = httpRequestForUrl(currentMessage.getRemoteMediaUrl());
            DownloadImageHttpAsyncTask downloadTask = new DownloadImageHttpAsyncTask(request, currentMessage, activity, false);
            downloadTask.executeOnExecutor(BaseHttpAsyncTask.executor);
        }

        ImageScale imageScale = imageScaleForMessage(context, currentMessage);

        setViewSize(locationImageView, imageScale);
        setViewSize(mediaLoadingPlaceholderView, imageScale);

        if (currentMessage.isMediaLocationValid()) {
            Resources res = context.getResources();
            PhotoLoader.load(locationImageView, true, new ImageMessageBitmapCallable(
                    currentMessage, imageScale, res, !showTimestamp));
            mediaLoadingPlaceholderView.setVisibility(View.GONE);
            locationImageView.setVisibility(View.VISIBLE);
            locationImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tries one fixed maps app package first. If no activity resolves, it clears
                    // the package so any app handling the geo URI can open it, and shows an error
                    // toast only when that also fails.
                    Uri uri = LocationHelper.geoUri(currentMessage);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(mapIntent);
                    } else {
                        mapIntent.setPackage(null);
                        if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(mapIntent);
                        } else {
                            ErrorToast.show(R.string.view_map_action_failed);
                        }
                    }
                }
            });
        } else if (currentMessage.getAttachmentStatus().intValue() == Message.ATTACHMENT_STATUS_ERROR) {
            setMediaImageViewAttachmentFailed(context, currentMessage, locationImageView);
            mediaLoadingPlaceholderView.setVisibility(View.GONE);
            locationImageView.setVisibility(View.VISIBLE);
        } else {
            //Otherwise set the loading view visible and hide the image view
            mediaLoadingPlaceholderView.setVisibility(View.VISIBLE);
            locationImageView.setVisibility(View.GONE);
        }
    }

    private void bindNeedsUpgrade(View view, Context context, final Message currentMessage, boolean showTimestamp) {
        View messageContentWrapper = view.findViewById(R.id.message_content_wrapper);
        View needsUpgradeView = view.findViewById(R.id.message_needs_upgrade);
        View mediaLoadingPlaceholderView = view.findViewById(R.id.message_media_loading_placeholder);

        // While upgrading, each bind asks the listener, on AsyncTask's shared background executor,
        // to fetch this message again by UUID.
        if (currentMessage.isUpgrading()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    xmppActionListener.onRequestSingleMessage(currentMessage.getUUID());
                }
            });
        }

        Resources res = context.getResources();
        setViewSize(mediaLoadingPlaceholderView,
                new ImageScale(res.getDimensionPixelSize(R.dimen.message_media_max_width),
                        res.getDimensionPixelSize(R.dimen.message_media_max_height)));

        // Replaces the background that bindView set, for both states of this kind.
        messageContentWrapper.setBackground(res.getDrawable(R.drawable.message_wrapper_background_needs_upgrade));
        if (currentMessage.isUpgrading()) {
            needsUpgradeView.setVisibility(View.GONE);
            mediaLoadingPlaceholderView.setVisibility(View.VISIBLE);
            // The click target is the whole row here. Clearing it during the upgrade keeps the
            // store link from firing. Rows of this kind are recycled only into this kind, so the
            // other binders need not clear it.
            view.setOnClickListener(null);
        } else {
            needsUpgradeView.setVisibility(View.VISIBLE);
            mediaLoadingPlaceholderView.setVisibility(View.GONE);
            View.OnClickListener clickListener = new PlayStoreClickListener(context);
            view.setOnClickListener(clickListener);
        }
    }

    /**
     * Fits the stored media width and height into the maximum-size dimension resources, which are
     * truncated to int.
     */
    private static ImageScale imageScaleForMessage(Context context, Message message) {
        Resources res = context.getResources();

        ImageScale imageScale = new ImageScale(
                message.getMediaWidth(),
                message.getMediaHeight(),
                (int)res.getDimension(R.dimen.message_media_max_width),
                (int)res.getDimension(R.dimen.message_media_max_height),
                true);
        return imageScale;
    }

    /**
     * Own messages that are sending or failed use the plain wrapper, the same as received ones;
     * only own messages in other states get the self background. bindView then replaces the failed
     * case with the error background.
     */
    private Drawable messageWrapperBG(Message message, Resources res) {

        if (isMessageFromThisUser(message)) {
            switch (message.getStatus()) {
                case Message.STATUS_SENDING:
                    return res.getDrawable(R.drawable.message_wrapper_background);
                case Message.STATUS_FAILED:
                    return res.getDrawable(R.drawable.message_wrapper_background);
                default:
                    return res.getDrawable(R.drawable.message_wrapper_background_self);

            }
        } else {
            return res.getDrawable(R.drawable.message_wrapper_background);
        }


    }

    /**
     * Same status split as messageWrapperBG, but each status gets its own colour.
     */
    private int textColor(Message message, Resources res) {
        int color;
        if (isMessageFromThisUser(message)) {
            switch (message.getStatus()) {
                case Message.STATUS_SENDING:
                    color = res.getColor(R.color.sending_message_text);
                    break;
                case Message.STATUS_FAILED:
                    color = res.getColor(R.color.failed_message_text);
                    break;
                default:
                    color = res.getColor(R.color.sent_message_text);
                    break;
            }
        } else {
            color = res.getColor(R.color.received_message_text);
        }

        return color;
    }

    /**
     * Decodes the local media file with downsampling, then draws it into a rounded bitmap of the
     * scaled size. hashCode identifies the work by message and corner mode.
     */
    private static class ImageMessageBitmapCallable implements Callable<Bitmap> {
        private final ImageScale imageScale;
        private final Message message;
        private final Resources res;
        private final int corners;

        private ImageMessageBitmapCallable(Message message, ImageScale imageScale, Resources res, boolean roundedBottom) {
            this.imageScale = imageScale;
            this.message = message;
            this.res = res;
            this.corners = roundedBottom ? RoundedBitmap.ALL_CORNERS : RoundedBitmap.TOP_CORNERS;
        }

        @Override
        public Bitmap call() throws Exception {
            Bitmap image = null;

            try {
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // Setting inScaled to false keeps the decoder from rescaling for screen density,
                // so only inSampleSize reduces the image; for example, a sample size of 4 decodes
                // a 4000x3000 file at 1000x750.
                bitmapOptions.inScaled = false;
                bitmapOptions.inSampleSize = imageScale.getSampleSize();

                Bitmap sourceImage = BitmapFactory.decodeFile(message.getMediaLocation(),
                        bitmapOptions);

                image = RoundedBitmap.createRoundedBitmap(imageScale.getWidth(),
                        imageScale.getHeight(),
                        res.getDimension(R.dimen.message_wrapper_corner_radius),
                        sourceImage,
                        corners);

                // The source bitmap is freed once the rounded copy exists, since only the copy is
                // returned.
                sourceImage.recycle();

            } catch (Exception e) {
                // Any failure is logged and null is returned instead of the exception being
                // thrown.
                Log.e(MessagesCursorAdapter.class.getSimpleName(), "Failure while attempting to generate " +
                        "media bitmap for display", e);
            }

            return image;
        }

        @Override
        public int hashCode() {
            // The key combines the message UUID with the corner mode, so the same message rounded
            // two different ways gives two different hash codes.
            String key = message.getUUID() + "_thumbnail_" + Integer.toString(corners);
            return key.hashCode();
        }

    }

    /**
     * The authenticated request is used only for the exact host charge.co or hosts ending in
     * ".zenvafen.co". A host such as "xcharge.co" does not match, because the dot is required.
     */
    private static HttpRequest httpRequestForUrl(URL url) {
        // Example: "zenvafen.co" and "cdn.zenvafen.co" get the authenticated request, while
        // "xzenvafen.co" gets a plain HttpRequest. The comparison is exact and case-sensitive.
        String host = url.getHost();

        // Only send authenticated requests to the charge.co domain or its subdomains
        if (host.equals("zenvafen.co") || host.endsWith(".zenvafen.co")) {
            return new ChargeAuthenticatedHttpRequest("GET", url.toString());
        } else {
            return new HttpRequest("GET", url.toString(), null);
        }
    }


    /**
     * Opens this app's own store listing and falls back to the web store page when no app handles
     * the market URI.
     */
    private static class PlayStoreClickListener implements View.OnClickListener {

        private final Context context;

        public PlayStoreClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            // The analytics event is sent before either launch attempt.
            App.sendAnalyticsCellPress("Upgrade Application Message");
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, uri);

            try {
                context.startActivity(playStoreIntent);
            } catch (ActivityNotFoundException anfe) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));

            }
        }
    }


    /**
     * Opens FullScreenMessageActivity for one message; used by image, GIF and streamable video
     * rows.
     */
    private static class FullScreenImageFragmentClickListener implements View.OnClickListener {
        private Message message;
        private FragmentActivity activity;

        private FullScreenImageFragmentClickListener(Message message, FragmentActivity activity) {
            this.message = message;
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // Hides the soft keyboard, using the clicked view's window token, before launching.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            Intent intent = new Intent(activity, FullScreenMessageActivity.class);
            // Only the UUID travels in the intent extra.
            intent.putExtra(FullScreenMessageActivity.ARG_MESSAGE_UUID, message.getUUID());
            activity.startActivity(intent);
        }
    }


    /**
     * The account name is the receiver of equals, so a message with a null author counts as
     * another user's.
     */
    private boolean isMessageFromThisUser(Message message) {
        return phoneNumber.equals(message.getAuthor());
    }

    /**
     * This replaces the map and drops the chips, so the next bind builds them for the new
     * recipients.
     */
    public void setRecipients(Map<String, Recipient> recipients) {
        // Chip views already in rows are not removed here; bindView clears each row's receipt
        // wrapper as it rebinds that row.
        this.recipients = recipients;
        this.recipientImages = null;
    }

    private List<Contact> getReadMessageContacts(Message message) {
        // Empty when no recipient's last-read UUID equals this message's UUID; the order follows
        // the map's iteration order.
        List<Contact> contacts = new ArrayList<>();

        for (Recipient recipient : recipients.values()) {
            if(recipient.getLastReadMessageUUID() != null
                && recipient.getLastReadMessageUUID().equals(message.getUUID())) {
                contacts.add(recipient.getPhoneNumber().getContact());
            }
        }

        return contacts;
    }

    private Map<Contact, ImageView> loadRecipientContactImages(Map<String, Recipient> recipients,
                                                               ViewGroup parent) {
        // One chip per recipient, inflated against the parent only for layout params, with the
        // circular avatar handed to AvatarDownloader. A later recipient with an equal Contact
        // replaces the earlier chip.
        Map<Contact, ImageView> recipientImageViews = new HashMap<>();

        for (Recipient recipient : recipients.values()) {
            Contact contact = recipient.getPhoneNumber().getContact();
            ImageView readStateAvatar = (ImageView) inflater.inflate(R.layout.read_state_avatar, parent, false);
            AvatarDownloader.getInstance().setImageView(activity, contact, readStateAvatar, AvatarDownloader.Shape.CIRCLE);
            recipientImageViews.put(contact, readStateAvatar);
        }

        return recipientImageViews;
    }

    /**
     * The view's layout params must be MarginLayoutParams, or the cast throws. The scaled width
     * and height are written in pixels.
     */
    private static void setViewSize(View imageView, ImageScale imageScale) {
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        layoutParams.width = imageScale.getWidth();
        layoutParams.height = imageScale.getHeight();
        imageView.setLayoutParams(layoutParams);
    }


    /**
     * Moves to the previous row and back, leaving the cursor on the current row; returns null on
     * the first row.
     */
    private Message previousMessage(Cursor cursor) {
        Message previous;
        if (cursor.isFirst()) {
            previous = null;
        } else {
            cursor.moveToPrevious();
            previous = Message.fromCursor(cursor);
            cursor.moveToNext();
        }
        return previous;
    }

    /**
     * Moves to the next row and back, leaving the cursor on the current row; returns null on the
     * last row.
     */
    private Message nextMessage(Cursor cursor) {
        Message next;
        if (cursor.isLast()) {
            next = null;
        } else {
            cursor.moveToNext();
            next = Message.fromCursor(cursor);
            cursor.moveToPrevious();
        }
        return next;
    }

    /**
     * Example: opening a thread whose newest message is A records A without animating. When B
     * arrives and becomes the last row, B differs from A, so B animates with the send or receive
     * animator and is then recorded; binding B again does nothing.
     */
    private void setNewMessageAnimation(View view, Message currentMessage, Cursor cursor) {
        if (cursor.isLast()) {
            // Only animate a message once, when it becomes the last one in the list.
            if(lastAnimatedUUID == null) {
                lastAnimatedUUID = currentMessage.getUUID();
            }

            if(!lastAnimatedUUID.equals(currentMessage.getUUID())) {
                Context context = view.getContext();
                Animator animator;

                if(isMessageFromThisUser(currentMessage)) {
                    animator = AnimatorInflater.loadAnimator(context, R.animator.message_send);
                } else {
                    animator = AnimatorInflater.loadAnimator(context, R.animator.message_receive);
                }

                animator.setTarget(view);
                animator.start();
                lastAnimatedUUID = currentMessage.getUUID();
            }
        }
    }

    /**
     * Shows the error icon centred, scaled down if needed but never up, and makes a click open the
     * download confirmation for this message.
     */
    private void setMediaImageViewAttachmentFailed(Context context, final Message currentMessage,
                                                   ImageView mediaImageView) {
        mediaImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.error_exclamation));
        mediaImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mediaImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadMediaConfirmationDialog.newInstance(currentMessage)
                        .show(activity.getFragmentManager(), "DownloadMediaConfirmation");
            }
        });
    }

    private void setMessageAuthor(TextView messageAuthorTextView, Message currentMessage,
                                  Cursor cursor, boolean previousMessageSameAuthor) {
        //If the previous message was from the same author, don't show the author name,
        //unless this row is the first one.
        if (previousMessageSameAuthor && !cursor.isFirst()) {
            messageAuthorTextView.setVisibility(View.GONE);
        } else {
            // When the recipient has no contact, the raw author number is formatted for display
            // with a region code derived from that same number.
            Contact contact = recipients.get(currentMessage.getAuthor())
                    .getPhoneNumber().getContact();
            String displayName;
            if (contact == null) {
                displayName = Format.numberForDisplay(
                        currentMessage.getAuthor(),
                        Format.getRegionCodeFromNumber(currentMessage.getAuthor()));
            } else {
                displayName = contact.getDisplayName();
            }

            messageAuthorTextView.setText(displayName);
            messageAuthorTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The avatar appears only on the last message of a same-author run, which is where
     * nextMessageSameAuthor is false.
     */
    private void setContactImage(ImageView contactImageView, Message currentMessage, boolean nextMessageSameAuthor) {
        //If the next message is not from the same author show the contact image, otherwise,
        //hide it
        if (!nextMessageSameAuthor) {
            Contact contact = recipients.get(currentMessage.getAuthor()).getPhoneNumber().getContact();
            AvatarDownloader.getInstance().setImageView(activity, contact, contactImageView, AvatarDownloader.Shape.CIRCLE);
            contactImageView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = contactImageView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            contactImageView.setLayoutParams(layoutParams);

        } else {
            // INVISIBLE keeps the avatar's width in the layout, so the bubble stays in line with
            // rows that show it, while a height of 1 pixel stops the empty slot adding vertical
            // space. The visible branch restores WRAP_CONTENT for recycled rows.
            contactImageView.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams layoutParams = contactImageView.getLayoutParams();
            layoutParams.height = 1;
            contactImageView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Ordinals serve as the list's view types, so reordering or adding constants changes both the
     * type numbers and getViewTypeCount.
     */
    private enum MessageType {
        NEEDS_UPGRADE,
        UPGRADING,
        TEXT,
        IMAGE,
        GIF,
        VIDEO,
        LOCATION,
        GATHERING
    }
}
