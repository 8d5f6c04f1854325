/*
 * Sends a gallery photo, a camera photo and video, and a location from the app to Bea's peer
 * device, checking the local message, what the conversation shows and the media payload the peer
 * receives. Photos are re-encoded as JPEG and scaled so their longer side is 750 pixels, and the
 * uploaded copy is downloaded again with Bea's token to check its size and colour. Locations go
 * out as a map URL with dot decimals even under a German locale, and a received location opens a
 * geo: intent with no package set.
 */
package co.zenvafen.messenger.messages;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.Fixtures;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Message;
import co.zenvafen.messenger.http.ChargeHttpRequest;
import co.zenvafen.messenger.http.HttpClient;
import co.zenvafen.messenger.xmpp.GeoLocation;
import co.zenvafen.messenger.xmpp.Media;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending photos, videos and locations, and what the other account gets. */
@RunWith(BackendRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaSendTest {
    private static final int BLUE = 0xff3366cc;
    /**
     * Colour the map images are expected to show for their marker.
     */
    private static final int MARKER = 0xffd93025;

    private final String al = Fixtures.newNumber();
    private final String bea = Fixtures.newNumber();
    private final Phones.App app;
    /**
     * Saved before any test changes it, so close() can put it back.
     */
    private final Locale locale = Locale.getDefault();

    public MediaSendTest() throws Exception {
        app = new Phones.App(al, "Al", "Ames", "Bea Bell", bea);
    }

    @After
    public void close() {
        // Restores the default locale the location test switched to German.
        Locale.setDefault(locale);
        app.close();
    }

    @Test
    public void photoFromTheLibraryIsCopiedScaledUploadedAndSent() throws Exception {
        String token = Fixtures.signUpOnService(bea, "Bea", "Bell");
        try (Phones.Peer beaPhone = new Phones.Peer(bea, token)) {
            Activity activity = app.launch();
            ThreadFragment thread = app.open("Bea Bell");
            // While the latch is held, background work waits, so the message can be seen still
            // gathering with its loading placeholder.
            CountDownLatch held = Phone.holdBackgroundWork();
            try {
                Phone.pickFromGallery(activity, thread, Phone.png(1200, 900, BLUE));
                Message gathering = Phone.latestMessage(bea);
                assertTrue(gathering.isGathering());
                Phone.shown(thread, gathering.getUUID(), R.id.message_media_loading_placeholder);
            } finally {
                // Released in finally so a failed assertion doesn't leave background work blocked.
                held.countDown();
            }

            Message sent = Phone.uploaded(bea);
            Bitmap copy = BitmapFactory.decodeFile(sent.getMediaLocation());
            // 1200x900 scaled by 750/1200 = 0.625 gives 750x562.5, kept as 562.
            assertEquals(750, copy.getWidth());
            assertEquals(562, copy.getHeight());
            View image = Phone.shown(thread, sent.getUUID(), R.id.message_media_image_content);
            Phone.showsColour(image, BLUE);

            Media media = (Media) Phone.received(beaPhone, sent.getUUID(), "media");
            assertEquals(sent.getRemoteMediaUrl().toString(), media.getUrl());
            // PNG in, JPEG out: the app re-encodes the photo.
            assertEquals("image/jpeg", media.getMimeType());
            assertEquals(750, media.getWidth());
            assertEquals(562, media.getHeight());
            // Fetches the uploaded file as Bea, with her token in the Authorization header.
            InputStream download = HttpClient.send(new ChargeHttpRequest("GET", media.getUrl(),
                    new HashMap<>(Collections.singletonMap("Authorization", token)), "")).getBody();
            Bitmap got = BitmapFactory.decodeStream(download);
            assertEquals(750, got.getWidth());
            // (375, 281) is the centre of the 750x562 image.
            assertTrue(Phone.looksLike(BLUE, got.getPixel(375, 281)));
        }
    }

    @Test
    public void photoAndVideoFromTheCameraAreSent() throws Exception {
        try (Phones.Peer beaPhone = new Phones.Peer(bea, "Bea", "Bell")) {
            Activity activity = app.launch();
            ThreadFragment thread = app.open("Bea Bell");
            Phone.takePhoto(activity, thread, Phone.png(600, 800, BLUE));
            Message photo = Phone.uploaded(bea);
            Phone.showsColour(Phone.shown(thread, photo.getUUID(), R.id.message_media_image_content), BLUE);
            Media sentPhoto = (Media) Phone.received(beaPhone, photo.getUUID(), "media");
            // Portrait 600x800 scales by 750/800 = 0.9375 to 562.5x750, so the sides swap from the
            // library photo: 562x750.
            assertEquals(562, sentPhoto.getWidth());
            assertEquals(750, sentPhoto.getHeight());

            Message video = Phone.sendVideo(activity, thread, bea, 0xff2e4057);
            View thumbnail = Phone.shown(thread, video.getUUID(), R.id.message_video_thumbnail);
            Phone.showsColour(thumbnail, 0xff2e4057);
            // The thumbnail's parent is the bubble; thumbnail, bubble and overlay must share one
            // width, and the overlay the thumbnail's height.
            View bubble = (View) thumbnail.getParent();
            View overlay = bubble.findViewById(R.id.message_video_overlay);
            assertEquals(thumbnail.getWidth(), bubble.getWidth());
            assertEquals(thumbnail.getWidth(), overlay.getWidth());
            assertEquals(thumbnail.getHeight(), overlay.getHeight());
            Media sentVideo = (Media) Phone.received(beaPhone, video.getUUID(), "media");
            assertEquals("video/mp4", sentVideo.getMimeType());
            assertEquals(320, sentVideo.getWidth());
            assertEquals(240, sentVideo.getHeight());
            // The peer gets the same thumbnail URL the app stored for the video.
            assertEquals(video.getMediaThumbnailUrl(), sentVideo.getThumbnailUrl());
        }
    }

    @Test
    public void locationIsSentWithItsMapAndAReceivedOneOpensInAMapsApp() throws Exception {
        // A phone whose language writes a decimal comma.
        Locale.setDefault(Locale.GERMANY);
        try (Phones.Peer beaPhone = new Phones.Peer(bea, "Bea", "Bell")) {
            Activity activity = app.launch();
            ThreadFragment thread = app.open("Bea Bell");
            // High accuracy mode plus the GPS provider's last known fix below lets the location
            // attachment find this position.
            Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(48.8584);
            here.setLongitude(2.2945);
            here.setTime(System.currentTimeMillis());
            LocationManager locationManager = activity.getSystemService(LocationManager.class);
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

            Phone.attach(activity, thread, R.string.dialog_attachment_location);
            Message sent = Phone.uploaded(bea);
            // The map's center parameter has eight decimals and a dot, though the German default
            // would write commas.
            assertEquals("48.85840000,2.29450000", Uri.parse(sent.getRemoteMediaUrl().toString()).getQueryParameter("center"));
            Phone.showsColour(Phone.shown(thread, sent.getUUID(), R.id.message_media_image_content), MARKER);
            GeoLocation location = (GeoLocation) Phone.received(beaPhone, sent.getUUID(), "geoloc");
            assertEquals(48.8584, Double.parseDouble(location.getLatitude()), 1e-6);
            assertEquals(2.2945, Double.parseDouble(location.getLongitude()), 1e-6);
            // The peer gets the coordinates as strings, hence parsing with a 1e-6 tolerance; its
            // type is "self".
            assertEquals("self", location.getType());

            String uuid = UUID.randomUUID().toString();
            // Bea sends a location back; a maps app handling geo: with the default category is
            // installed so tapping its map can start an activity.
            Phone.sendFrom(beaPhone, uuid, al, new GeoLocation("51.5007", "-0.1246", "", "self"));
            ComponentName maps = new ComponentName("maps", "maps.Show");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
            IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
            geo.addCategory(Intent.CATEGORY_DEFAULT);
            geo.addDataScheme("geo");
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, geo);
            View map = Phone.shown(thread, uuid, R.id.message_media_image_content);
            Phone.showsColour(map, MARKER);
            map.performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            // Coordinates are written with eight decimals and dots, once in the path and again as
            // the query, with zoom 16.
            assertEquals("geo:51.50070000,-0.12460000?q=51.50070000,-0.12460000&z=16", opened.getDataString());
            // No package: any app that handles geo: may open it.
            assertNull(opened.getPackage());
        }
    }
}
