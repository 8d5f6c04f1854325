/*
 * Downloads a message's image attachment, writes it to a file, and records either the file path or
 * an error status on the message through the content provider. A static set of message UUIDs keeps
 * two tasks from downloading the same message at once. doInBackground claims the UUID, re-reads
 * the message, marks it DOWNLOADING and runs the request. The file write happens in
 * convertHttpResponse on the background thread.
 */
package co.zenvafen.messenger.http;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.core.Message;
import co.zenvafen.messenger.provider.Messages;
import co.zenvafen.messenger.util.ImageUtil;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadImageHttpAsyncTask extends BaseHttpAsyncTask<HttpResponse<Void>> {
    /**
     * Shared by every instance and touched from worker threads, so every access is inside
     * synchronized(messageUUIDs).
     */
    private static final Set<String> messageUUIDs = new HashSet<String>();

    private Message message;
    private final Context context;
    private final boolean saveToChargeDirectory;

    public DownloadImageHttpAsyncTask(HttpRequest request, Message message, Context context, boolean saveToChargeDirectory) {
        super(request);
        this.message = message;
        // The application context is kept, so the task holds no reference to a shorter-lived
        // context such as an activity.
        this.context = context.getApplicationContext();
        this.saveToChargeDirectory = saveToChargeDirectory;
    }

    @Override
    protected HttpResponse<Void> doInBackground(Void... voids) {
        HttpResponse<Void> response = null;

        synchronized(messageUUIDs) {
            if(messageUUIDs.contains(message.getUUID())) {
                // Another task already holds this message; once cancelled, AsyncTask calls
                // onCancelled instead of onPostExecute, so neither analytics nor the error
                // callbacks run.
                cancel(false);
                return response;
            } else {
                messageUUIDs.add(message.getUUID());
            }
        }

        message = Message.fetch(context.getContentResolver(), message.getUUID());

        // Already downloaded, so the UUID is released and the task cancelled without making any
        // request.
        if(message.isMediaLocationValid()) {
            synchronized (messageUUIDs) {
                messageUUIDs.remove(message.getUUID());
            }

            cancel(false);

        } else {
            final ContentResolver contentResolver = App.getContext().getContentResolver();
            final Uri uri = Uri.withAppendedPath(Messages.CONTENT_URI, message.getUUID());
            final ContentValues values = new ContentValues();
            // DOWNLOADING is written before the request starts; failure paths later set ERROR. The
            // message is read again, so those paths see DOWNLOADING, not an earlier ERROR.
            values.put("messages_attachment_status", Message.ATTACHMENT_STATUS_DOWNLOADING);
            contentResolver.update(uri, values, null, null);
            message = Message.fetch(context.getContentResolver(), message.getUUID());

            // Sends the request and calls convertHttpResponse, which writes the file before this
            // returns.
            response = super.doInBackground(voids);

            // Released only after the file has been written, so a second task cannot start the
            // same download meanwhile.
            synchronized(messageUUIDs) {
                messageUUIDs.remove(message.getUUID());
            }
        }

        return response;
    }

    /**
     * Left empty because the file and media location are already saved in convertHttpResponse.
     */
    @Override
    public void onSuccess(HttpResponse<Void> response) {

    }

    /**
     * Reached when HttpClient threw, for example on a connect timeout, so no file was written.
     */
    @Override
    public void onNetworkError() {
        Message.updateMessageStatus(App.getContext().getContentResolver(),
            message.getUUID(),
            null,
            Message.ATTACHMENT_STATUS_ERROR);
    }

    @Override
    public void onClientError(HttpResponse<Void> response) {
        Message.updateMessageStatus(App.getContext().getContentResolver(),
            message.getUUID(),
            null,
            Message.ATTACHMENT_STATUS_ERROR);
    }

    @Override
    public void onServerError(HttpResponse<Void> response) {
        Message.updateMessageStatus(App.getContext().getContentResolver(),
            message.getUUID(),
            null,
            Message.ATTACHMENT_STATUS_ERROR);
    }

    @Override
    protected HttpResponse<Void> convertHttpResponse(HttpResponse<InputStream> response) {
        HttpResponse<Void> voidResponse = new HttpResponse<Void>();
        voidResponse.setCode(response.getCode());
        voidResponse.setHeaders(response.getHeaders());

        if(response.isSuccess()) {
            String mimeType;

            List<String> contentTypes = voidResponse.getHeaders().get("Content-Type");
            if(contentTypes != null && contentTypes.size() > 0) {
                // Parameters after the first semicolon are dropped: "image/jpeg; charset=binary"
                // becomes "image/jpeg". Without a Content-Type header the image is treated as
                // image/png.
                mimeType = contentTypes.get(0).replaceAll(";.*$", "");
            } else {
                mimeType = "image/png";
            }

            File imageFile;
            // The flag chooses between ImageUtil's download location and the app's cache; both
            // calls take the MIME type and the message UUID.
            if (saveToChargeDirectory) {
                imageFile = ImageUtil.createImageFileForDownloadedImage(mimeType, message.getUUID());
            } else {
                imageFile = ImageUtil.createCachedImageFileForDownloadedImage(context, mimeType, message.getUUID());
            }

            if (ImageUtil.writeImageToDisk(response.getBody(), imageFile, true)) {
                message.updateMediaLocation(App.getContext().getContentResolver(), imageFile.getAbsolutePath());
            } else {
                // A failed write leaves the attachment marked ERROR and removes the partly written
                // file.
                if (message.getAttachmentStatus().intValue() != Message.ATTACHMENT_STATUS_ERROR) {
                    Message.updateMessageStatus(App.getContext().getContentResolver(),
                        message.getUUID(),
                        null,
                        Message.ATTACHMENT_STATUS_ERROR);
                }

                imageFile.delete();
            }
        } else {
            // A non-success response gets no file, and the attachment is marked ERROR here, before
            // onPostExecute runs.
            if(message.getAttachmentStatus().intValue() != Message.ATTACHMENT_STATUS_ERROR) {
                Message.updateMessageStatus(App.getContext().getContentResolver(),
                    message.getUUID(),
                    null,
                    Message.ATTACHMENT_STATUS_ERROR);
            }
        }

        return voidResponse;
    }
}
