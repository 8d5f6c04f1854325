/*
 * Drives the app through a received photo, an undecodable TIFF, an animated GIF and a video, each
 * sent by a second account, and checks how the conversation bubble and the full-screen viewer show
 * them. Every test calls receive first: it signs Bea up, launches the app, opens her conversation,
 * uploads and sends the file from her client, then waits until the stored message has a valid
 * media location and the bubble shows the wanted view. fullScreen then taps that view and builds
 * the viewer from the intent the tap started. pinch, drag and touch build multi-pointer
 * MotionEvents around a view's centre to test zooming and panning.
 */
package co.zenvafen.messenger.messages;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.Fixtures;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Media in the conversation and in the full-screen viewer. */
@RunWith(BackendRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaViewerTest {
    private static final int RED = 0xffd93025;
    private static final int GREEN = 0xff1e8e3e;

    private final String al = Fixtures.newNumber();
    private final String bea = Fixtures.newNumber();
    private final Phones.App app;

    public MediaViewerTest() throws Exception {
        // Signs Al in on a phone whose address book lists "Bea Bell" at Bea's number, with the
        // service's stored preferences cleared as on a fresh install.
        app = new Phones.App(al, "Al", "Ames", "Bea Bell", bea);
    }

    @After
    public void close() {
        // Unbinds and destroys the services as well as the activity, so none keeps reconnecting
        // during later tests.
        app.close();
    }

    @Test
    public void receivedPhotoIsShownAndOpensFullScreenWithPanAndPinchZoom() throws Exception {
        // The picture is 2400x1800 and a single colour, so the bubble's centre pixel can be
        // checked against that colour.
        View image = receive(Phone.png(2400, 1800, 0xff3366cc), "image/png", R.id.message_media_image_content);
        Phone.showsColour(image, 0xff3366cc);
        image.performClick();
        ActivityController<FullScreenMessageActivity> viewer = Robolectric.buildActivity(FullScreenMessageActivity.class,
                shadowOf(app.activity.get()).getNextStartedActivity());
        // The viewer keeps to 25 percent of a 128 MB heap: it decodes the picture at half its size.
        shadowOf(viewer.get().getSystemService(ActivityManager.class)).setMemoryClass(128);
        ImageView full = viewer.setup().get().findViewById(R.id.image);
        assertEquals(1200, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
        // Touches go to the overlay beside the image, not to the ImageView itself.
        View touch = ((View) full.getParent()).findViewById(R.id.gesture_overlay);
        float[] start = values(full.getImageMatrix());
        pinch(touch, 100, 220);
        float[] zoomed = values(full.getImageMatrix());
        assertTrue(zoomed[Matrix.MSCALE_X] > start[Matrix.MSCALE_X]);
        drag(touch, -60);
        float[] panned = values(full.getImageMatrix());
        assertEquals(zoomed[Matrix.MSCALE_X], panned[Matrix.MSCALE_X], 0.001);
        // A 60-pixel drag to the left moves the translation by 60 within one pixel and leaves the
        // scale unchanged.
        assertEquals(zoomed[Matrix.MTRANS_X] - 60, panned[Matrix.MTRANS_X], 1);
    }

    @Test
    public void receivedPictureThatDoesNotDecodeIsNotShownFullScreen() throws Exception {
        File tiff = File.createTempFile("picture", ".tiff");
        // A blank 40x30 TIFF written by ImageIO, which the viewer then fails to show.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "tiff", tiff);
        View image = receive(tiff, "image/tiff", R.id.message_media_image_content);
        fullScreen(image);
        // Runs the main looper so the posted toast is present before its text is read.
        Phone.idle();
        assertEquals(app.activity.get().getString(R.string.unable_to_show_fullscreen), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void receivedGifAnimatesInItsBubbleAndFullScreen() throws Exception {
        View gif = receive(Phone.resource("blink.gif", ".gif"), "image/gif", R.id.message_gif);
        // coloursOverTime samples the centre 20 times at 50 ms steps, so both colours must appear
        // within about a second.
        assertEquals(Set.of(RED, GREEN), Phone.coloursOverTime(gif));
        assertEquals(Set.of(RED, GREEN), Phone.coloursOverTime(fullScreen(gif).findViewById(R.id.image)));
    }

    @Test
    public void receivedVideoShowsItsFrameAndPlaysFullScreenWithItsController() throws Exception {
        File video = File.createTempFile("video", ".mp4");
        // Only a 124-byte MP4 head whose track header says 320x240, not playable content.
        Files.write(video.toPath(), Phone.mp4(320, 240));
        View bubble = receive(video, "video/mp4", R.id.message_video);
        View thumbnail = Phone.waitFor(() -> ((ImageView) bubble.findViewById(R.id.message_video_thumbnail))
                .getDrawable() != null ? bubble.findViewById(R.id.message_video_thumbnail) : null);
        Phone.showsColour(thumbnail, 0xff2e4057);

        VideoView player = fullScreen(bubble).findViewById(R.id.video);
        assertTrue(player.isShown());
        assertEquals(Phone.latestMessage(bea).getRemoteMediaUrl().toString(),
                ReflectionHelpers.getField(player, "mUri").toString());
        assertEquals(co.zenvafen.messenger.App.getAccountPassword(),
                ((java.util.Map<?, ?>) ReflectionHelpers.getField(player, "mHeaders")).get("Authorization"));
        // START means start() was called on the player.
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        assertNotNull(ReflectionHelpers.getField(player, "mMediaController"));
    }

    /** Bea sends the file; the app shows the view with that id in her message's bubble. */
    private View receive(File file, String mimeType, int id) throws Exception {
        String token = Fixtures.signUpOnService(bea, "Bea", "Bell");
        // Closing the peer disconnects Bea's client once the view is found; the returned view
        // stays usable.
        try (Phones.Peer beaPhone = new Phones.Peer(bea, token)) {
            app.launch();
            ThreadFragment thread = app.open("Bea Bell");
            String uuid = UUID.randomUUID().toString();
            Phone.sendFrom(beaPhone, uuid, al, Phone.upload(token, uuid, file, mimeType));
            // Waiting for a valid media location first keeps the row lookup from matching a
            // message whose media is not ready yet.
            return Phone.waitFor(() -> Phone.latestMessage(bea) != null && Phone.latestMessage(bea).isMediaLocationValid()
                    ? Phone.shown(thread, uuid, id) : null);
        }
    }

    /** Taps the media; returns the full-screen viewer it opens. */
    private FullScreenMessageActivity fullScreen(View media) {
        media.performClick();
        // getNextStartedActivity removes the intent the click queued, and setup() takes the viewer
        // through create, start, resume and visible.
        return Robolectric.buildActivity(FullScreenMessageActivity.class,
                shadowOf(app.activity.get()).getNextStartedActivity()).setup().get();
    }

    private static float[] values(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /** Two fingers on the view's middle row, spreading from one span to a wider one. */
    private static void pinch(View view, int from, int to) {
        // Puts pointer index 1 into the action bits, so the POINTER_DOWN and POINTER_UP events
        // refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger goes down where finger 0 of a pair at span "from" sits, at -from/2. For
        // 100→220 the events are POINTER_DOWN at 100, moves at 120 through 220, then both fingers
        // lift.
        touch(view, MotionEvent.ACTION_DOWN, 1, -from / 2f, 0);
        for (int span = from; span <= to; span += 20) {
            touch(view, span == from ? MotionEvent.ACTION_POINTER_DOWN | second : MotionEvent.ACTION_MOVE, 2, 0, span);
        }
        touch(view, MotionEvent.ACTION_POINTER_UP | second, 2, 0, to);
        touch(view, MotionEvent.ACTION_UP, 1, -to / 2f, 0);
    }

    /** One finger dragged sideways from the view's middle. */
    private static void drag(View view, int dx) {
        for (int step = 0; step <= 4; step++) {
            // For dx = -60 the finger sits at 0, -15, -30, -45 and -60 off the centre.
            touch(view, step == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 1, dx * step / 4f, 0);
        }
        touch(view, MotionEvent.ACTION_UP, 1, dx, 0);
    }

    /** Fingers on the view's middle row, dx off the middle, the two of a pair span apart. */
    private static void touch(View view, int action, int fingers, float dx, float span) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits left of the centre and finger 1 right of it, each half the span away.
            at[i].x = view.getWidth() / 2f + dx + (i == 0 ? -span / 2 : span / 2);
            at[i].y = view.getHeight() / 2f;
            at[i].pressure = 1;
            at[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same; precision is 1 and the other flags, device and
        // source are 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // Recycled only after dispatch, once the view has finished handling it.
        event.recycle();
    }
}
