/*
 * Drives the app through an AppHarness to check that shared media reaches the chosen conversation.
 * Each test signs in with Gus Grey as a friend and leaves the app. It then shares an image or
 * video with an ACTION_SEND intent and picks Gus's conversation. sent() waits until the newest
 * message there reaches status 2 and carries a remote media URL. The video test must also give
 * Robolectric's metadata retriever a frame, which it can register only once the message exists, so
 * it stalls background work with a latch until the frame is in place.
 */
package co.zenvafen.messenger.messages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;

import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.core.Message;
import co.zenvafen.messenger.service.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Images and videos shared into the app are sent to the picked conversation (ThreadFragment). */
@RunWith(BackendRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharedMediaTest {
    private AppHarness phone;
    private String gus;

    @After
    public void tearDown() {
        if (phone != null) {
            phone.close();
        }
    }

    @Test
    public void sharedImageIsSentToPickedConversation() throws Exception {
        signedIn();
        // The image is 64 pixels wide, the width the sent message must report below.
        Uri image = Phone.Gallery.uriOf(Phone.png(64, 48, Color.RED));

        phone.pick(phone.share(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, image)), "Gus Grey");

        Message sent = sent();
        // Only the image prefix is checked, so any image subtype passes.
        assertTrue(sent.getMediaMimeType().startsWith("image/"));
        assertEquals(64, sent.getMediaWidth());
    }

    @Test
    public void sharedVideoIsSentToPickedConversation() throws Exception {
        signedIn();
        File video = File.createTempFile("clip", ".mp4");
        Files.write(video.toPath(), Phone.mp4(320, 240));
        // The video's frame is grabbed from the app's copy, named by its message: hold the copy
        // until the frame is given for that name.
        CountDownLatch copying = new CountDownLatch(1);
        // AsyncTask.execute runs on AsyncTask's serial executor, so this task blocks any AsyncTask
        // work queued after it until the latch counts down.
        AsyncTask.execute(() -> {
            try {
                copying.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });

        phone.pick(phone.share(new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, Phone.Gallery.uriOf(video))), "Gus Grey");
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // The path is the cache-dir file named by the newest message's UUID, which exists only
        // after the share created the message; the frame is registered at time 1.
        ShadowMediaMetadataRetriever.addFrame(new File(phone.app.getCacheDir(),
                Phone.latestMessage(gus).getUUID() + ".mp4").getPath(), 1, frame);
        // Releases the blocked executor so the queued work runs with the frame already registered.
        copying.countDown();

        assertEquals("video/mp4", sent().getMediaMimeType());
    }

    private void signedIn() throws Exception {
        phone = new AppHarness();
        gus = AppHarness.friend("Gus", "Grey");
        phone.signInAndOpen();
        // The share comes from outside the app, so each test starts with the app in the
        // background.
        phone.leaveApp();
    }

    /** The conversation's newest message once uploaded and acknowledged by the server. */
    private Message sent() throws Exception {
        phone.waitFor(() -> Phone.latestMessage(gus).getStatus() == 2);
        Message message = Phone.latestMessage(gus);
        assertTrue(message.getRemoteMediaUrl() != null);
        return message;
    }
}
