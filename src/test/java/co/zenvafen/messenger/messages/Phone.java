package co.zenvafen.messenger.messages;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Message;
import co.zenvafen.messenger.core.Tread;
import co.zenvafen.messenger.http.ChargeHttpRequest;
import co.zenvafen.messenger.http.HttpClient;
import co.zenvafen.messenger.http.HttpResponse;
import co.zenvafen.messenger.provider.Messages;
import co.zenvafen.messenger.xmpp.ChargeExtension;
import co.zenvafen.messenger.xmpp.MultipleAddresses;

import org.jivesoftware.smack.packet.PacketExtension;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the media tests need around the app (Phones.App): the other apps it hands over to (a
 * gallery, a camera), the other account's phone sending media, and a look at the screen.
 */
final class Phone {
    /**
     * This holds the camera's request from cameraOutput until answerCamera returns it. It is
     * static, so it outlives each test.
     */
    private static Intent cameraIntent;

    private Phone() {
    }

    /** Taps the attachment button and the choice with that label; the phone has a camera app. */
    static void attach(Activity activity, ThreadFragment thread, int label) {
        // The camera feature and an activity for both capture actions let the camera choices
        // resolve.
        PackageManager packageManager = activity.getPackageManager();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        for (String action : new String[] {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "camera";
            camera.activityInfo.name = "camera.Capture";
            shadowOf(packageManager).addResolveInfoForIntent(new Intent(action), camera);
        }
        thread.getView().findViewById(R.id.new_message_send).performClick();
        idle();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // indexOf gives -1 if no item has that label; the dialog's items are matched by their
        // text.
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(activity.getString(label)));
        idle();
    }

    /** Attaches from the library; the gallery answers with the file. */
    static void pickFromGallery(Activity activity, ThreadFragment thread, File file) {
        attach(activity, thread, R.string.dialog_attachment_select_from_library);
        // receiveResult pairs the answer with the started request by that request's intent.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Gallery.uriOf(file)));
        idle();
    }

    /** Attaches a photo from the camera, which saves the picture where the app asked. */
    static void takePhoto(Activity activity, ThreadFragment thread, File picture) throws Exception {
        attach(activity, thread, R.string.dialog_attachment_picture_with_camera);
        // The picture is written to the app's EXTRA_OUTPUT before the camera answers, as a camera
        // saves before returning.
        try (OutputStream out = cameraOutput(activity)) {
            Files.copy(picture.toPath(), out);
        }
        answerCamera(activity);
    }

    /** Attaches a video from the camera; returns where the camera records it. */
    static OutputStream recordVideo(Activity activity, ThreadFragment thread) throws Exception {
        attach(activity, thread, R.string.dialog_attachment_video_with_camera);
        return cameraOutput(activity);
    }

    private static OutputStream cameraOutput(Activity activity) throws Exception {
        // This records the request so that answerCamera can reply to it.
        cameraIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return activity.getContentResolver().openOutputStream((Uri) cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    /** The camera comes back to the app with its recording done. */
    static void answerCamera(Activity activity) {
        shadowOf(activity).receiveResult(cameraIntent, Activity.RESULT_OK, null);
        idle();
    }

    /**
     * Records a 320x240 video of one colour with the camera and sends it; returns the message once
     * uploaded. The media framework's frame grab is given that frame while the app's work waits.
     */
    static Message sendVideo(Activity activity, ThreadFragment thread, String contact, int colour) throws Exception {
        // Background work is held first, so the frame is registered before the app's work can grab
        // it.
        CountDownLatch held = holdBackgroundWork();
        try {
            try (OutputStream video = recordVideo(activity, thread)) {
                video.write(mp4(320, 240));
            }
            answerCamera(activity);
            Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colour);
            // The frame is keyed by the path cacheDir/<uuid>.mp4 at time 1, and only a grab of
            // that file gets it.
            ShadowMediaMetadataRetriever.addFrame(new File(activity.getCacheDir(),
                    latestMessage(contact).getUUID() + ".mp4").getPath(), 1, frame);
        } finally {
            // The hold is released in finally: a failure must not leave the serial executor
            // blocked for later work and tests.
            held.countDown();
        }
        return uploaded(contact);
    }

    /** Keeps the app's serial background work (AsyncTask.execute) waiting until counted down. */
    static CountDownLatch holdBackgroundWork() {
        CountDownLatch held = new CountDownLatch(1);
        // AsyncTask.execute runs on the serial executor, so this task blocks all later tasks
        // queued there.
        AsyncTask.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the task ends so the executor can move on.
                Thread.currentThread().interrupt();
            }
        });
        return held;
    }

    /** The other account's phone uploads the file for its message uuid as the app does; returns the answer. */
    static co.zenvafen.messenger.xmpp.Media upload(String token, String uuid, File file, String mimeType) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", token);
        headers.put("Content-Type", mimeType);
        HttpResponse<InputStream> response = HttpClient.send(new ChargeHttpRequest("PUT",
                "https://messages.messaging.example/messages/" + uuid + "/media", headers, file));
        // The answer is JSON: Url, ContentType, Height and Width must be present; ThumbnailUrl may
        // be null.
        JSONObject answer = new JSONObject(new String(response.getBody().readAllBytes(), "UTF-8"));
        return new co.zenvafen.messenger.xmpp.Media(answer.getString("Url"), answer.getString("ContentType"),
                answer.getInt("Height"), answer.getInt("Width"),
                answer.isNull("ThumbnailUrl") ? null : new URL(answer.getString("ThumbnailUrl")));
    }

    /** The other account's phone sends its message with the media or location extension to the number. */
    static void sendFrom(Phones.Peer peer, String uuid, String to, PacketExtension extension) {
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(Phones.HOST,
                org.jivesoftware.smack.packet.Message.Type.chat);
        // The packet id is the uuid the media was uploaded under, which ties the message to its
        // file.
        message.setPacketID(uuid);
        message.setBody("");
        message.addExtension(new MultipleAddresses(Arrays.asList(to), Phones.HOST));
        ChargeExtension charge = new ChargeExtension();
        charge.addExtension(extension);
        message.addExtension(charge);
        try {
            peer.connection.sendPacket(message);
        } catch (Exception e) {
            // A failed send fails the test at once, instead of waiting 20 s for an ack.
            throw new AssertionError(e);
        }
        // The ack comes back as the message's id, by Peer's ack listener.
        Phones.await("the ack of the media message", () -> peer.acked.contains(uuid));
    }

    /** The media or location extension of what the peer received with that uuid, once there. */
    static PacketExtension received(Phones.Peer peer, String uuid, String element) throws Exception {
        return waitFor(() -> {
            for (org.jivesoftware.smack.packet.Packet packet : peer.received) {
                // Only packets with that uuid that carry a charge extension count; the first such
                // packet wins.
                if (uuid.equals(packet.getPacketID()) && packet.getExtension(ChargeExtension.ELEMENT, ChargeExtension.NAMESPACE) != null) {
                    return ((ChargeExtension) packet.getExtension(ChargeExtension.ELEMENT, ChargeExtension.NAMESPACE))
                            .getSingleExtension(element);
                }
            }
            return null;
        });
    }

    /** A PNG file of one colour. */
    static File png(int width, int height, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A file holding the test resource. */
    static File resource(String name, String suffix) throws Exception {
        File file = File.createTempFile("resource", suffix);
        try (InputStream in = Phone.class.getResourceAsStream(name)) {
            // createTempFile has already made the file, so without REPLACE_EXISTING the copy would
            // fail. A missing resource gives a null stream.
            Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** The head of an MP4 file: a video track of that size. */
    static byte[] mp4(int width, int height) {
        // 124 bytes in all: a 16-byte ftyp box, then moov (108 bytes) holding trak (100) holding
        // tkhd (92), each box 8 bytes more than its content.
        ByteBuffer mp4 = ByteBuffer.allocate(124);
        mp4.putInt(16).put("ftypisom".getBytes()).putInt(0);
        mp4.putInt(108).put("moov".getBytes()).putInt(100).put("trak".getBytes()).putInt(92).put("tkhd".getBytes());
        // The rest of tkhd stays zero; width and height are its last 8 bytes, at 116 and 120.
        mp4.position(116);
        // tkhd keeps width and height as 16.16 fixed-point numbers, so 320 becomes 320 << 16 =
        // 20971520.
        return mp4.putInt(width << 16).putInt(height << 16).array();
    }

    /** The newest message of the conversation, as stored, or null. */
    static Message latestMessage(String contactNumber) {
        Tread thread = Tread.fetchByPhoneNumber(RuntimeEnvironment.getApplication().getContentResolver(), contactNumber);
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Messages.CONTENT_URI, null,
                "messages_thread_id = ?", new String[] {String.valueOf(thread.getId())}, "messages_timestamp DESC")) {
            return cursor.moveToFirst() ? Message.fromCursor(cursor) : null;
        }
    }

    /** The newest message of the conversation once its media is uploaded. */
    static Message uploaded(String contactNumber) throws Exception {
        return waitFor(() -> {
            Message message = latestMessage(contactNumber);
            return message != null && message.getRemoteMediaUrl() != null ? message : null;
        });
    }

    /** The view with that id in the open conversation's row of the message, once the user sees it. */
    static View shown(ThreadFragment thread, String uuid, int id) throws Exception {
        return waitFor(() -> {
            ListView list = thread.getView().findViewById(R.id.messages);
            for (int i = 0; i < list.getChildCount(); i++) {
                // Child i is adapter position firstVisible + i; only rows on screen are searched,
                // and rows that are not messages are skipped.
                Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
                if (item instanceof Cursor && uuid.equals(Message.fromCursor((Cursor) item).getUUID())) {
                    View view = list.getChildAt(i).findViewById(id);
                    // A row that exists but is not shown yet gives null, so waitFor keeps trying.
                    return view != null && view.isShown() ? view : null;
                }
            }
            return null;
        });
    }

    /** Idles the main looper until the value is there (not null, not false), for up to 20 s. */
    static <T> T waitFor(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            T result = value.call();
            // Boolean.FALSE counts as not ready, so a boolean check such as showsColour can be
            // waited on.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            // The check runs at least once, and fails only once 20 s have passed since the start.
            assertTrue("Timed out waiting", System.currentTimeMillis() < end);
            // The sleep gives other threads (network, backend, decoding) real time to move on.
            Thread.sleep(20);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The colour at the middle of the view as the screen shows it once its fade-in is over. */
    static int colourAtCentre(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The first draw starts the view's drawing-driven work; moving the looper 500 ms on ends
        // the fade-in before the second draw is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** The colours the middle of the view shows over a second, drawn as the screen draws it. */
    static Set<Integer> coloursOverTime(View view) throws InterruptedException {
        Set<Integer> colours = new HashSet<>();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 20; frame++) {
            view.draw(new Canvas(bitmap));
            colours.add(bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2));
            // Each frame moves both the looper clock and the wall clock 50 ms, so 20 frames make
            // one second of animation.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return colours;
    }

    /** Waits until the middle of the view shows the colour (give or take JPEG and scaling). */
    static void showsColour(View view, int colour) throws Exception {
        waitFor(() -> looksLike(colour, colourAtCentre(view)));
    }

    /** Whether the colours differ by little in each channel (as after JPEG and scaling). */
    static boolean looksLike(int expected, int actual) {
        // Each channel may be off by up to 7. Alpha must be exactly 255, so a half-faded or
        // transparent draw does not match.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 8 && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8 && Color.alpha(actual) == 255;
    }

    /** A gallery app's provider: serves the files a test made, typed by their extension. */
    public static class Gallery extends ContentProvider {
        static Uri uriOf(File file) {
            // Each call registers the provider under the authority "gallery". The file's absolute
            // path starts with "/", so getPath gives it back.
            Robolectric.buildContentProvider(Gallery.class).create("gallery");
            return Uri.parse("content://gallery" + file.getPath());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            String path = uri.getPath();
            // Only .png and .gif get a type; any other file gets null.
            return path.endsWith(".png") ? "image/png" : path.endsWith(".gif") ? "image/gif" : null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is always opened read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
