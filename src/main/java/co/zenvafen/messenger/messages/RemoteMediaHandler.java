/*
 * Uploads a message's media file with an authenticated HTTP PUT keyed by the message UUID, then
 * reconciles the message with the server's JSON reply. On success it parses the thumbnail URL,
 * dimensions, content type and media URL, writes only the values that differ to both the in-memory
 * Message and its provider row, calls the listener's onSend, and can then delete the file. An HTTP
 * error, a network error or an unparseable reply instead marks the message and its attachment as
 * failed in the provider. The request runs on the shared BaseHttpAsyncTask executor, so callers
 * return before the upload completes.
 */
package co.zenvafen.messenger.messages;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.core.Message;
import co.zenvafen.messenger.core.Tread;
import co.zenvafen.messenger.http.BaseHttpAsyncTask;
import co.zenvafen.messenger.http.ChargeAuthenticatedHttpRequest;
import co.zenvafen.messenger.http.HttpAsyncTask;
import co.zenvafen.messenger.http.HttpRequest;
import co.zenvafen.messenger.http.HttpResponse;
import co.zenvafen.messenger.provider.Messages;
import co.zenvafen.messenger.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMediaHandler {
	public static void uploadMedia(final ContentResolver contentResolver, final Message message,
			XMPPActionListener xmppActionListener, Tread thread) {
		// This overload uploads the file at the message's media location and keeps it afterwards,
		// because deleteOnSuccess is false.
		File mediaFile = new File(message.getMediaLocation());

		uploadMedia(contentResolver, message, mediaFile, false, xmppActionListener, thread);
	}

	/**
	 * Uploads media over HTTP and updates the local message with the
	 * values returned by the server.
	 */
	public static void uploadMedia(final ContentResolver contentResolver, final Message message,
			final File mediaFile, final boolean deleteOnSuccess, final XMPPActionListener xmppActionListener,
			final Tread thread) {
		final String url = String.format("https://messages.%s/messages/%s/media", "messaging.example", message.getUUID());
		Map<String, String> headers = new HashMap<String, String>();

		// The Content-Type comes from the message's own MIME type; the server may report another
		// one, which is reconciled in onSuccess.
		headers.put("Content-Type", message.getMediaMimeType());

		HttpRequest request = new ChargeAuthenticatedHttpRequest("PUT", url, headers, mediaFile);
		// The event fires before the request is sent, so it counts attempts rather than completed
		// uploads.
		App.sendAnalyticsXMPPEvent("media message sent", null);
		// Send the request
		new HttpAsyncTask(request) {
			@Override
			public void onSuccess(HttpResponse<String> response) {
				URL mediaThumbnailUrl;
				long mediaWidth;
				long mediaHeight;
				String mediaContentType;
				URL mediaUrl;

				// Parse the data
				try {
					String body = response.getBody();
					JSONObject jsonBody = new JSONObject(body);

					try {
						// isNull is true for a missing key or a JSON null, and either leaves the
						// thumbnail unset; a malformed thumbnail URL is logged and treated the
						// same way rather than failing the upload.
						if (jsonBody.isNull("ThumbnailUrl")) {
							mediaThumbnailUrl = null;
						}
						else {
							mediaThumbnailUrl = new URL(jsonBody.getString("ThumbnailUrl"));
						}
					}
					catch (MalformedURLException mue) {
						Log.e(RemoteMediaHandler.class.getSimpleName(), mue);
						mediaThumbnailUrl = null;
					}

					// Width, Height, ContentType and Url are required: a missing or mistyped
					// value, or a malformed Url, throws into the catch below and marks the message
					// failed.
					mediaWidth = jsonBody.getLong("Width");
					mediaHeight = jsonBody.getLong("Height");

					mediaContentType = jsonBody.getString("ContentType");

					mediaUrl = new URL(jsonBody.getString("Url"));
				}
				catch (JSONException | MalformedURLException je) {
					// Set the status to failed
					Message.updateMessageStatus(contentResolver,
							message.getUUID(),
							Message.STATUS_FAILED,
							Message.ATTACHMENT_STATUS_ERROR);

					Log.e(this, "Client error when loading image for " + url, je);
					return;
				}

				// Check for and update any of our data that was wrong
				ContentValues attachmentValues = new ContentValues();

				// This is a null-aware comparison: a null server thumbnail counts as a change only
				// if the message currently has one, and then null is written to clear the column.
				if (mediaThumbnailUrl == null ?
						message.getMediaThumbnailUrl() != null : !mediaThumbnailUrl.equals(message.getMediaThumbnailUrl())) {
					attachmentValues.put("messages_media_thumbnail_url",
							mediaThumbnailUrl == null ? null : mediaThumbnailUrl.toString());

					message.setMediaThumbnailUrl(mediaThumbnailUrl);
				}

				if (!mediaUrl.equals(message.getRemoteMediaUrl())) {
					attachmentValues.put("messages_remote_media_url", mediaUrl.toString());

					message.setRemoteMediaUrl(mediaUrl);
				}

				if (message.getMediaWidth() != mediaWidth) {
					attachmentValues.put("messages_media_width", mediaWidth);

					message.setMediaWidth((int) mediaWidth);
				}

				if (message.getMediaHeight() != mediaHeight) {
					attachmentValues.put("messages_media_height", mediaHeight);

					message.setMediaHeight((int) mediaHeight); // TODO: This isn't the cleanest, but it will work for now
				}

				if (!mediaContentType.equals(message.getMediaMimeType())) {
					attachmentValues.put("messages_media_mime_type", mediaContentType);

					message.setMediaMimeType(mediaContentType);
				}

				// The provider write is skipped when the server agreed with every local value; the
				// in-memory Message has already been updated key by key either way.
				if (attachmentValues.size() > 0) {
					Uri messageUri = Uri.withAppendedPath(Messages.CONTENT_URI, message.getUUID());

					contentResolver.update(messageUri, attachmentValues, null, null);
				}

				// Do the callback
				xmppActionListener.onSend(thread, message);

				// Delete the temp file, if required, since we're finished with it.
				if (mediaFile != null && deleteOnSuccess) {
					// This runs only after onSend has returned, so the listener can still read the
					// file during that call.
					mediaFile.delete();
				}
			}

			// Client, server and network failures set the same failed status and attachment error
			// as a parse failure, and then only log.
			@Override
			public void onClientError(HttpResponse response) {
				// Set the status to failed
				Message.updateMessageStatus(contentResolver,
						message.getUUID(),
						Message.STATUS_FAILED,
						Message.ATTACHMENT_STATUS_ERROR);

				// TODO Add onFailed callback call here too
				Log.d(this, "Client error when loading image for " + url);
			}

			@Override
			public void onServerError(HttpResponse response) {
				// Set the status to failed
				Message.updateMessageStatus(contentResolver,
						message.getUUID(),
						Message.STATUS_FAILED,
						Message.ATTACHMENT_STATUS_ERROR);

				// TODO Add onFailed callback call here too
				Log.d(this, "Server error when loading image for " + url);
			}

			@Override
			public void onNetworkError() {
				// Set the status to failed
				Message.updateMessageStatus(contentResolver,
						message.getUUID(),
						Message.STATUS_FAILED,
						Message.ATTACHMENT_STATUS_ERROR);

				// TODO Add onFailed callback call here too
				Log.d(this, "Network error when loading image for " + url);
			}
		}.executeOnExecutor(BaseHttpAsyncTask.executor);
	}
}
