/*
 * Builds Message objects field by field through chained with-methods, and build copies every
 * collected field into a new Message. buildUpon loads all those fields from an existing message,
 * so a caller can change a few of them and build a modified copy. Unset numeric fields default to
 * UNPOPULATED_VALUE, except locationType, which starts at 0; object fields default to null. The
 * timestamp is kept as a Date here and turned into milliseconds only at build time. buildUpon maps
 * an unpopulated timestamp back to null, so the round trip leaves it unset.
 */
package co.zenvafen.messenger.core;

import co.zenvafen.messenger.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;

public class MessageBuilder {

    private Tread thread;
    private String uuid;
    /**
     * Kept apart from the thread field. build sets both, and neither is derived from the other
     * here.
     */
    private long threadId = CoreObject.UNPOPULATED_VALUE;
    private String content;
    private String author;
    private int status = CoreObject.UNPOPULATED_VALUE;
    private int attachmentStatus = CoreObject.UNPOPULATED_VALUE;
    private String mediaLocation;
    private String mediaMimeType;
    private URI localMediaUri;
    private URL remoteMediaUrl;
    private URL mediaThumbnailUrl;
    private Date timestamp;
    private int mediaHeight = CoreObject.UNPOPULATED_VALUE;
    private int mediaWidth = CoreObject.UNPOPULATED_VALUE;

    private Double locationLatitude;
    private Double locationLongitude;
    private String locationDescription;
    /**
     * Unlike the other int fields, this starts at 0 rather than UNPOPULATED_VALUE.
     */
    private int locationType;

    /**
     * Each call makes a new Message, so one builder can produce several messages. Unset values are
     * passed on as they are rather than skipped, apart from the timestamp.
     */
    public Message build() {
        Message message = new Message();
        message.setAuthor(author);
        message.setUUID(uuid);
        message.setContent(content);
        message.setStatus(status);
        message.setAttachmentStatus(attachmentStatus);
        message.setMediaLocation(mediaLocation);
        message.setRemoteMediaUrl(remoteMediaUrl);
        message.setMediaThumbnailUrl(mediaThumbnailUrl);
        message.setMediaMimeType(mediaMimeType);
        message.setThreadId(threadId);
        message.setMediaHeight(mediaHeight);
        message.setMediaWidth(mediaWidth);
        message.setLocalMediaUri(localMediaUri);

        message.setLocationLatitude(locationLatitude);
        message.setLocationLongitude(locationLongitude);
        message.setLocationDescription(locationDescription);
        message.setLocationType(locationType);

        message.setThread(thread);
        // A null timestamp leaves the Message's own default instead of being converted.
        if (timestamp != null) {
            message.setTimestamp(timestamp.getTime());
        }
        return message;
    }

    public MessageBuilder withUUID(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public MessageBuilder withAuthor(String author) {
        this.author = author;
        return this;
    }

    public MessageBuilder withContent(String content) {
        this.content = content;
        return this;
    }

    public MessageBuilder withStatus(int status) {
        this.status = status;
        return this;
    }

    public MessageBuilder withTimestamp(Date timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public MessageBuilder withMediaLocation(String mediaLocation) {
        this.mediaLocation = mediaLocation;
        return this;
    }

    public MessageBuilder withMediaMimeType(String mediaMimeType) {
        this.mediaMimeType = mediaMimeType;
        return this;
    }

    public MessageBuilder withRemoteMediaUrl(URL remoteMediaUrl) {
        this.remoteMediaUrl = remoteMediaUrl;
        return this;
    }

    public MessageBuilder withMediaThumbnailUrl(URL mediaThumbnailUrl) {
        this.mediaThumbnailUrl = mediaThumbnailUrl;
        return this;
    }

    public MessageBuilder withThreadId(long threadId) {
        this.threadId = threadId;
        return this;
    }

    public MessageBuilder withMediaHeight(int mediaHeight) {
        this.mediaHeight = mediaHeight;
        return this;
    }

    public MessageBuilder withMediaWidth(int mediaWidth) {
        this.mediaWidth = mediaWidth;
        return this;
    }

    public MessageBuilder withLocalMediaUri(URI localMediaUri) {
        this.localMediaUri = localMediaUri;
        return this;
    }

    /**
     * A string that fails to parse is logged, any earlier localMediaUri stays in place, and the
     * chain still continues. A null string is not caught, since the URI constructor throws
     * NullPointerException for it.
     */
    public MessageBuilder withLocalMediaUri(String localMediaUri) {
        try {
            this.localMediaUri = new URI(localMediaUri);
        } catch (URISyntaxException e) {
            Log.e(this, e);
        }
        return this;
    }

    public MessageBuilder withAttachmentStatus(int attachmentStatus) {
        this.attachmentStatus = attachmentStatus;
        return this;
    }

    public MessageBuilder withLocationLongitude(Double locationLongitude) {
        this.locationLongitude = locationLongitude;
        return this;
    }

    public MessageBuilder withLocationLatitude(Double locationLatitude) {
        this.locationLatitude = locationLatitude;
        return this;
    }

    public MessageBuilder withLocationDescription(String locationDescription) {
        this.locationDescription = locationDescription;
        return this;
    }

    public MessageBuilder withThread(Tread thread) {
        this.thread = thread;
        return this;
    }

    public MessageBuilder withLocationType(int locationType) {
        this.locationType = locationType;
        return this;
    }

    /**
     * Overwrites every field that build sets, so calling build right after gives a message with
     * the same values in these fields.
     */
    public MessageBuilder buildUpon(Message message) {
        uuid = message.getUUID();
        threadId = message.getThreadId();
        author = message.getAuthor();
        content = message.getContent();
        status = message.getStatus();
        attachmentStatus = message.getAttachmentStatus();
        // A message whose timestamp is UNPOPULATED_VALUE (-1) yields null here, so build later
        // skips setTimestamp. Any other value is read back through getTimestampAsDate.
        timestamp = (message.getTimestamp() != CoreObject.UNPOPULATED_VALUE)
                ? message.getTimestampAsDate()
                : null;
        mediaLocation = message.getMediaLocation();
        mediaMimeType = message.getMediaMimeType();
        remoteMediaUrl = message.getRemoteMediaUrl();
        mediaThumbnailUrl = message.getMediaThumbnailUrl();
        mediaHeight = message.getMediaHeight();
        mediaWidth = message.getMediaWidth();
        localMediaUri = message.getLocalMediaUri();

        locationLatitude = message.getLocationLatitude();
        locationLongitude = message.getLocationLongitude();
        locationDescription = message.getLocationDescription();
        locationType = message.getLocationType();

        thread = message.getThread();

        return this;
    }

}
