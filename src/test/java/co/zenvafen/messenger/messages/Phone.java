package co.zenvafen.messenger.messages;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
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
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.Fixtures;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Message;
import co.zenvafen.messenger.core.Tread;
import co.zenvafen.messenger.provider.Messages;
import co.zenvafen.messenger.service.ImportService;
import co.zenvafen.messenger.service.NotifierService;
import co.zenvafen.messenger.service.XMPPService;

import device.ContactsProviderStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone around the app in the media tests: it starts and binds the services as Android would,
 * plays the other apps (the gallery, a content provider for the files a test made), and looks at
 * the screen.
 */
final class Phone {

    private static Intent cameraIntent;

    private Phone() {
    }

    /**
     * Signs the number up with the contact numbers (signed up too) in its address book, launches
     * the app and waits until the contacts are imported; returns the main screen.
     */
    static MainActivity launch(String number, String... contactNumbers) throws Exception {
        Fixtures.device();
        for (String contactNumber : contactNumbers) {
            Fixtures.signUpOnService(contactNumber, "Bea" + contactNumber.substring(8), "Bell");
            long id = ContactsProviderStub.addContact("Bea" + contactNumber.substring(8) + " Bell",
                    "Bea" + contactNumber.substring(8), "Bell");
            ContactsProviderStub.addPhoneNumber(id, contactNumber,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null);
        }
        Fixtures.signIn(number, "Al", "Ames");
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        for (String action : new String[] {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "camera";
            camera.activityInfo.name = "camera.Capture";
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        }
        bindable(XMPPService.class);
        bindable(NotifierService.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("co.zenvafen.messenger.intent.extra.UPLOAD_ADDRESS_BOOK", true)).setup().get();
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(ImportService.class.getName())) {
                Robolectric.buildService(ImportService.class, started).create().startCommand(0, 1);
            }
        }
        for (String contactNumber : contactNumbers) {
            waitFor(() -> Tread.fetchByPhoneNumber(activity.getContentResolver(), contactNumber) != null);
        }
        return activity;
    }

    /** Opens the conversation with the contact by tapping its row in the contacts list. */
    static ThreadFragment openThread(MainActivity activity, String contactNumber) throws Exception {
        String name = "Bea" + contactNumber.substring(8) + " Bell";
        View row = waitFor(() -> ancestorRow(findText(activity.findViewById(R.id.contacts_list), name)));
        row.performClick();
        idle();
        return (ThreadFragment) activity.getSupportFragmentManager().findFragmentByTag("ThreadFragment");
    }

    /** Taps the attachment button and the choice with that label. */
    static void attach(MainActivity activity, ThreadFragment thread, int label) {
        thread.getView().findViewById(R.id.new_message_send).performClick();
        idle();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(activity.getString(label)));
        idle();
    }

    /** Attaches from the library; the gallery answers with the file. */
    static void pickFromGallery(MainActivity activity, ThreadFragment thread, File file) {
        attach(activity, thread, R.string.dialog_attachment_select_from_library);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Gallery.uriOf(file)));
        idle();
    }

    /** Attaches a photo from the camera, which saves the picture where the app asked. */
    static void takePhoto(MainActivity activity, ThreadFragment thread, File picture) throws Exception {
        attach(activity, thread, R.string.dialog_attachment_picture_with_camera);
        try (OutputStream out = cameraOutput(activity)) {
            Files.copy(picture.toPath(), out);
        }
        answerCamera(activity);
    }

    /** Attaches a video from the camera; returns where the camera records it. */
    static OutputStream recordVideo(MainActivity activity, ThreadFragment thread) throws Exception {
        attach(activity, thread, R.string.dialog_attachment_video_with_camera);
        return cameraOutput(activity);
    }

    private static OutputStream cameraOutput(MainActivity activity) throws Exception {
        cameraIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return app().getContentResolver().openOutputStream((Uri) cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    /** The camera comes back to the app with its recording done. */
    static void answerCamera(MainActivity activity) {
        shadowOf(activity).receiveResult(cameraIntent, Activity.RESULT_OK, null);
        idle();
    }

    /**
     * Records a video of one colour with the camera and sends it; returns the message once uploaded.
     * The media framework's frame grab is given the frame as the app's copy of the video is made.
     */
    static Message sendVideo(MainActivity activity, ThreadFragment thread, String contact, int colour) throws Exception {
        CountDownLatch copying = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                copying.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try (OutputStream video = recordVideo(activity, thread)) {
            video.write(mp4(320, 240));
        }
        answerCamera(activity);
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(colour);
        ShadowMediaMetadataRetriever.addFrame(new File(app().getCacheDir(),
                latestMessage(contact).getUUID() + ".mp4").getPath(), 1, frame);
        copying.countDown();
        return waitFor(() -> {
            Message message = latestMessage(contact);
            return message.getRemoteMediaUrl() != null ? message : null;
        });
    }

    /** A PNG file of one colour. */
    static File png(int width, int height, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The head of an MP4 file: a video track of that size. */
    static byte[] mp4(int width, int height) {
        ByteBuffer mp4 = ByteBuffer.allocate(124);
        mp4.putInt(16).put("ftypisom".getBytes()).putInt(0);
        mp4.putInt(108).put("moov".getBytes()).putInt(100).put("trak".getBytes()).putInt(92).put("tkhd".getBytes());
        mp4.position(116);
        return mp4.putInt(width << 16).putInt(height << 16).array();
    }

    /** The row of the open conversation showing the message, or null. */
    static View bubble(ThreadFragment thread, String uuid) {
        ListView list = thread.getView().findViewById(R.id.messages);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof Cursor && uuid.equals(Message.fromCursor((Cursor) item).getUUID())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The view with that id in the row when the user can see it, else null. */
    static View shown(View row, int id) {
        View view = row == null ? null : row.findViewById(id);
        return view != null && view.isShown() ? view : null;
    }

    /** The bound service Android would create when the app binds it. */
    private static void bindable(Class<? extends Service> serviceClass) {
        Intent intent = new Intent(app(), serviceClass);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /** The newest message of the conversation, as stored. */
    static Message latestMessage(String contactNumber) {
        Tread thread = Tread.fetchByPhoneNumber(app().getContentResolver(), contactNumber);
        try (Cursor cursor = app().getContentResolver().query(Messages.CONTENT_URI, null,
                "messages_thread_id = ?", new String[] {String.valueOf(thread.getId())}, "messages_timestamp DESC")) {
            return cursor.moveToFirst() ? Message.fromCursor(cursor) : null;
        }
    }

    /** Idles the main looper until the value is there (not null, not false), for up to 10 s. */
    static <T> T waitFor(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            assertTrue("Timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown TextView under root with the text, or null. */
    static View findText(View root, String text) {
        if (root == null || !root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View ancestorRow(View view) {
        while (view != null && !(view.getParent() instanceof android.widget.ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The colour at the middle of the view as the screen shows it once its fade-in is over. */
    static int colourAtCentre(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** Whether the colours differ by little in each channel (as after JPEG and scaling). */
    static boolean looksLike(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 8 && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8 && Color.alpha(actual) == 255;
    }

    /** The colours the middle of the view shows over a second, drawn as the screen draws it. */
    static Set<Integer> coloursOverTime(View view) throws InterruptedException {
        Set<Integer> colours = new HashSet<>();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 20; frame++) {
            view.draw(new Canvas(bitmap));
            colours.add(bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return colours;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A gallery app's provider: serves the files a test made, typed by their extension. */
    public static class Gallery extends ContentProvider {
        static final String AUTHORITY = "gallery";

        static Uri uriOf(File file) {
            Robolectric.buildContentProvider(Gallery.class).create(AUTHORITY);
            return Uri.parse("content://" + AUTHORITY + file.getPath());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            String path = uri.getPath();
            return path.endsWith(".png") ? "image/png" : path.endsWith(".gif") ? "image/gif"
                    : path.endsWith(".mp4") ? "video/mp4" : null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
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
