package co.zenvafen.messenger.messages;

import android.content.Intent;
import android.graphics.Matrix;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;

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

    @Test
    public void tappedPhotoOpensFullScreenWithPanAndPinchZoom() throws Exception {
        MainActivity activity = Phone.launch(al, bea);
        ThreadFragment thread = Phone.openThread(activity, bea);
        Phone.pickFromGallery(activity, thread, Phone.png(1200, 900, 0xff3366cc));
        View image = Phone.waitFor(() -> Phone.shown(Phone.bubble(thread, Phone.latestMessage(bea).getUUID()),
                R.id.message_media_image_content));
        image.performClick();

        FullScreenMessageActivity viewer = Robolectric.buildActivity(FullScreenMessageActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ImageView full = viewer.findViewById(R.id.image);
        View touch = viewer.findViewById(R.id.gesture_overlay);
        float[] start = values(full.getImageMatrix());
        pinch(touch, 100, 220);
        float[] zoomed = values(full.getImageMatrix());
        assertTrue(zoomed[Matrix.MSCALE_X] > start[Matrix.MSCALE_X]);
        drag(touch, -60, 0);
        float[] panned = values(full.getImageMatrix());
        assertEquals(zoomed[Matrix.MSCALE_X], panned[Matrix.MSCALE_X], 0.001);
        assertEquals(zoomed[Matrix.MTRANS_X] - 60, panned[Matrix.MTRANS_X], 1);
    }

    @Test
    public void gifAnimatesInItsBubbleAndFullScreen() throws Exception {
        MainActivity activity = Phone.launch(al, bea);
        ThreadFragment thread = Phone.openThread(activity, bea);
        File gif = File.createTempFile("blink", ".gif");
        try (InputStream in = getClass().getResourceAsStream("blink.gif")) {
            Files.copy(in, gif.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Phone.pickFromGallery(activity, thread, gif);
        Message sent = Phone.waitFor(() -> {
            Message message = Phone.latestMessage(bea);
            return message.getRemoteMediaUrl() != null ? message : null;
        });
        assertEquals("image/gif", sent.getMediaMimeType());
        View bubble = Phone.waitFor(() -> Phone.shown(Phone.bubble(thread, sent.getUUID()), R.id.message_gif));
        assertEquals(Set.of(RED, GREEN), Phone.coloursOverTime(bubble));

        bubble.performClick();
        FullScreenMessageActivity viewer = Robolectric.buildActivity(FullScreenMessageActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(Set.of(RED, GREEN), Phone.coloursOverTime(viewer.findViewById(R.id.image)));
    }

    @Test
    public void videoFromTheCameraShowsItsFrameAndPlaysFullScreen() throws Exception {
        MainActivity activity = Phone.launch(al, bea);
        ThreadFragment thread = Phone.openThread(activity, bea);
        Message sent = Phone.sendVideo(activity, thread, bea, 0xff2e4057);
        View video = Phone.waitFor(() -> Phone.shown(Phone.bubble(thread, sent.getUUID()), R.id.message_video));
        assertTrue(Phone.looksLike(0xff2e4057, Phone.colourAtCentre(video.findViewById(R.id.message_video_thumbnail))));

        video.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        FullScreenMessageActivity viewer = Robolectric.buildActivity(FullScreenMessageActivity.class, intent).setup().get();
        VideoView player = viewer.findViewById(R.id.video);
        ShadowVideoView shadow = shadowOf(player);
        assertTrue(player.isShown());
        assertEquals(sent.getRemoteMediaUrl().toString(), ReflectionHelpers.getField(player, "mUri").toString());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertNotNull(ReflectionHelpers.getField(player, "mMediaController"));
    }

    private static float[] values(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /** Two fingers on the view's middle row, spreading from one span to a wider one. */
    private static void pinch(View view, int fromSpan, int toSpan) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        touch(view, down, MotionEvent.ACTION_DOWN, fingers, 1, x, y, 0);
        touch(view, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, 2, x, y, fromSpan);
        for (int span = fromSpan; span <= toSpan; span += 20) {
            touch(view, down, MotionEvent.ACTION_MOVE, fingers, 2, x, y, span);
        }
        touch(view, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, 2, x, y, toSpan);
        touch(view, down, MotionEvent.ACTION_UP, fingers, 1, x, y, 0);
    }

    /** One finger dragged from the view's middle by the distance. */
    private static void drag(View view, int dx, int dy) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] finger = {new MotionEvent.PointerProperties()};
        touch(view, down, MotionEvent.ACTION_DOWN, finger, 1, x, y, 0);
        for (int step = 1; step <= 4; step++) {
            touch(view, down, MotionEvent.ACTION_MOVE, finger, 1, x + dx * step / 4f, y + dy * step / 4f, 0);
        }
        touch(view, down, MotionEvent.ACTION_UP, finger, 1, x + dx, y + dy, 0);
    }

    /** The first finger at (x - span/2, y), the second (if any) at (x + span/2, y). */
    private static void touch(View view, long down, int action, MotionEvent.PointerProperties[] fingers, int count,
            float x, float y, float span) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = count == 1 ? x : x + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, fingers, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
