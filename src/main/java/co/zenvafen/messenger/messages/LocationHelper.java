/*
 * Sends the device's current position as a chat message. The public entry point checks that
 * location is on and airplane mode is off, then saves a draft with gathering status. A background
 * runnable blocks until Play services reports the last known fix, writes the coordinates into the
 * draft and hands it to the listener. It then stores the static map image's URL and size on the
 * same message row. If no fix is obtained, an error toast appears and the draft is marked as
 * failed; geoUri turns a stored location into a geo: URI.
 */
package co.zenvafen.messenger.messages;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Toast;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Message;
import co.zenvafen.messenger.core.MessageBuilder;
import co.zenvafen.messenger.core.Tread;
import co.zenvafen.messenger.provider.Messages;
import co.zenvafen.messenger.util.Log;
import co.zenvafen.messenger.view.ErrorToast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class LocationHelper {
  /**
   * MIME type stored on each location draft so its media is identified as a location.
   */
  public static final String LOCATION_MIME_TYPE = "application/prs.location";
  /**
   * Shared by the static map and geoUri, so the preview image and the opened map use the same
   * zoom.
   */
  private static final int MAP_ZOOM = 16;

  /**
   * Computes the map image's pixel size and request URL once, in the constructor; the fields never
   * change afterwards.
   */
  public static class StaticMap {

    private final int width;
    private final int height;
    private final Uri uri;

    public StaticMap(Context context, double latitude, double longitude) {
      final Resources resources = context.getResources();
      final float density = resources.getDisplayMetrics().density;
      // Screens with density 2.0 or more ask the service for a scale-2 image, which has twice the
      // pixels per side for the same logical size.
      final int scale = (density >= 2.0f) ? 2 : 1;

      // Dividing here and multiplying below rounds the stored size down to a multiple of scale,
      // e.g. 481 px at scale 2 gives size 240 in the URL and a width of 480.
      final int smallWidth = resources.getDimensionPixelSize(R.dimen.message_media_max_width) / scale;
      final int smallHeight = resources.getDimensionPixelSize(R.dimen.message_media_max_height) / scale;

      width = smallWidth * scale;
      height = smallHeight * scale;

      // Coordinates use Locale.US so the decimal separator is a dot on every device; "size"
      // carries the logical size, which the service multiplies by "scale".
      uri = Uri.parse("http://maps.googleapis.com/maps/api/staticmap").buildUpon()
          .appendQueryParameter("key", "YOUR_GOOGLE_MAPS_API_KEY")
          .appendQueryParameter("center", String.format(Locale.US, "%.8f,%.8f", latitude, longitude))
          .appendQueryParameter("markers", String.format(Locale.US, "%.8f,%.8f", latitude, longitude))
          .appendQueryParameter("size", String.format("%dx%d", smallWidth, smallHeight))
          .appendQueryParameter("zoom", String.valueOf(MAP_ZOOM))
          .appendQueryParameter("scale", String.valueOf(scale))
          .build();
    }

    /**
     * Copies the URL and the scaled pixel size into the builder and returns that same builder for
     * chaining; a URL failure is rethrown as an AssertionError.
     */
    public MessageBuilder applyToMessageBuilder(MessageBuilder builder) {
      try {
        builder
            .withRemoteMediaUrl(new URL(uri.toString()))
            .withMediaWidth(width)
            .withMediaHeight(height);
      } catch (MalformedURLException e) {
        throw new AssertionError("Somehow built a malformed URL");
      }
      return builder;
    }

    /**
     * Fills the passed values in place with the same three fields under message-row column names,
     * and returns them.
     */
    public ContentValues applyToContentValues(ContentValues values) {
      values.put("messages_media_width", width);
      values.put("messages_media_height", height);
      values.put("messages_remote_media_url", uri.toString());
      return values;
    }
  }

  /**
   * The coordinates are persisted to the draft before the listener sees it; the map fields are
   * written afterwards by a separate update to the row keyed by the draft's UUID.
   */
  private static void sendLocationMessage(Context context, Location location, Tread thread, XMPPActionListener listener, Message draft) {
    final Double latitude = location.getLatitude();
    final Double longitude = location.getLongitude();
    final Message message = new MessageBuilder().buildUpon(draft)
        .withLocationLatitude(latitude)
        .withLocationLongitude(longitude)
        .build();
    draft.update(context.getContentResolver(), message);

    listener.onSend(thread, draft);

    final StaticMap map = new StaticMap(context, latitude, longitude);
    ContentValues values = new ContentValues();
    values = map.applyToContentValues(values);
    // The message row's URI is the messages content URI with the UUID appended as a path segment.
    final Uri mediaUri = Messages.CONTENT_URI.buildUpon().appendPath(draft.getUUID()).build();
    context.getContentResolver().update(mediaUri, values, null, null);
  }

  /**
   * Holds the application context rather than the caller's, so the background work does not keep
   * an activity alive.
   */
  private static class SendLocationMessageRunnable implements Runnable {

    private final Context context;
    private final Tread thread;
    private final XMPPActionListener xmppActionListener;
    private final Message message;

    SendLocationMessageRunnable(Context context, Tread thread, XMPPActionListener xmppActionListener, Message message) {
      this.context = context.getApplicationContext();
      this.thread = thread;
      this.xmppActionListener = xmppActionListener;
      this.message = message;
    }

    @Override
    public void run() {
      try {
        // Blocks this worker thread until Play services connects, suspends or fails.
        Location location = fetchLocation(context);
        sendLocationMessage(context, location, thread, xmppActionListener, message);
      } catch (LocationUnavailableException e) {
        Log.e(LocationHelper.class.getSimpleName(), e);
        ErrorToast.show(R.string.location_unavailable_error, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 20);
        // STATUS_GATHERING_FAILED marks the pending draft (saved with STATUS_GATHERING) as failed
        // when no location could be fetched.
        Message.updateMessageStatus(context.getContentResolver(), message.getUUID(), Message.STATUS_GATHERING_FAILED);
      }
    }
  }

  /**
   * When location is unavailable, returns after the toast without saving any draft.
   */
  public static void sendLocationMessage(Context context, Tread thread, XMPPActionListener xmppActionListener) {
    if (!verifyLocationEnabled(context)) {
      Toast.makeText(context, R.string.location_services_disabled, Toast.LENGTH_SHORT).show();
      return;
    }

    // The draft has empty content and a fresh random UUID, and starts in the gathering status
    // until a fix arrives.
    final Message message = new MessageBuilder()
        .withUUID(UUID.randomUUID().toString())
        .withAuthor(App.getAccount().name)
        .withContent("")
        .withTimestamp(new Date())
        .withThreadId(thread.getId())
        .withLocationType(Message.LOCATION_TYPE_SELF)
        .withMediaMimeType(LOCATION_MIME_TYPE)
        .withStatus(Message.STATUS_GATHERING)
        .build();

    // Saved before the background work starts, so the row exists for the later updates or the
    // failure status.
    Message.saveMessage(context.getContentResolver(), thread, message);

    AsyncTask.execute(new SendLocationMessageRunnable(context, thread, xmppActionListener, message));
  }

  /**
   * Reuses an already saved draft, skipping the settings check and the save.
   */
  public static void sendLocationMessage(Context context, Tread thread, XMPPActionListener xmppActionListener, Message message) {
    AsyncTask.execute(new SendLocationMessageRunnable(context, thread, xmppActionListener, message));
  }

  public static class LocationUnavailableException extends Exception {
    public LocationUnavailableException(String message) {
      super(message);
    }
  }

  /**
   * The one-element arrays let the anonymous callbacks write results; the latch starts at 1, and
   * each callback counts it down, releasing the waiting thread.
   */
  private static Location fetchLocation(Context context) throws LocationUnavailableException {
    final Location[] location = {null};
    final LocationUnavailableException[] exception = {null};
    final CountDownLatch signal = new CountDownLatch(1);
    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
    builder.addApi(LocationServices.API);
    final GoogleApiClient googleApiClient = builder.build();
    googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
      @Override
      public void onConnected(Bundle bundle) {
        // The last known fix is null when none is cached; that case becomes an exception, not a
        // null result.
        location[0] = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (location[0] == null) {
          exception[0] = new LocationUnavailableException("Location was null");
        }
        signal.countDown();
      }

      @Override
      public void onConnectionSuspended(int i) {
        // Turns the suspension code into a readable name for the exception message.
        String cause;
        switch(i) {
          case CAUSE_NETWORK_LOST:
            cause = "CAUSE_NETWORK_LOST";
            break;
          case CAUSE_SERVICE_DISCONNECTED:
            cause = "CAUSE_SERVICE_DISCONNECTED";
            break;
          default:
            cause = "unknown cause";
            break;
        }
        exception[0] = new LocationUnavailableException("Connection was suspended: " + cause);
        signal.countDown();
      }
    });

    googleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
      @Override
      public void onConnectionFailed(ConnectionResult connectionResult) {
        exception[0] = new LocationUnavailableException(connectionResult.toString());
        signal.countDown();
      }
    });

    try {
      googleApiClient.connect();
      signal.await();
    } catch (InterruptedException e) {
      Log.d(LocationHelper.class.getSimpleName(), e);
    }

    // Runs on every path after the wait, so the client is released before any result or exception
    // is returned.
    googleApiClient.disconnect();

    if (exception[0] != null) {
      // Rethrows, on the calling thread, the failure that a callback recorded.
      throw exception[0];
    }

    return location[0];
  }

  /**
   * Example: latitude 1.5 and longitude 2.25 give
   * geo:1.50000000,2.25000000?q=1.50000000,2.25000000&z=16; non-location messages throw an
   * AssertionError.
   */
  public static Uri geoUri(Message message) {
    if (!message.isLocation()) throw new AssertionError("Must be a location message");
    return Uri.parse(String.format(Locale.US, "geo:%1$.8f,%2$.8f?q=%1$.8f,%2$.8f&z=%3$d", message.getLocationLatitude(), message.getLocationLongitude(), MAP_ZOOM));
  }

  /**
   * From KitKat on, any mode other than off counts as enabled; older versions check only the
   * network provider, treating any exception as disabled. Airplane mode makes the result false in
   * either case.
   */
  private static boolean verifyLocationEnabled(Context context) {
    boolean locationEnabled;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      int locationMode = 0;
      try {
        locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
      } catch (Settings.SettingNotFoundException e) {
        // never mind - we'll fall back to locationMode set to 0
      }
      locationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
    } else {
      LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      try {
        locationEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
      } catch (Exception e) {
        locationEnabled = false;
      }
    }

    return !isAirplaneModeOn(context) && locationEnabled;
  }

  /**
   * A nonzero setting means airplane mode is on; a missing setting reads as 0, meaning off.
   */
  private static boolean isAirplaneModeOn(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    } else {
      return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
  }

}
