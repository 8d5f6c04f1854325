/*
 * Runs the app against a backend whose media store can be switched off, and checks what the
 * conversation shows when media fails. A failed download leaves an error icon on the photo, and
 * tapping it and confirming fetches it again once media is back. A failed upload marks the message
 * failed, and resend uploads and sends that same message. A video over 50 MiB is refused with a
 * toast, and attaching a location with location services off only shows a toast.
 */
package co.zenvafen.messenger.messages;

import android.app.Activity;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;

import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.Fixtures;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Message;

import backend.Media;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** What the user sees when media can't be sent or fetched, and how a retry mends it. */
@RunWith(BackendRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaErrorsTest {
    /**
     * Opaque ARGB colour painted into the test images and looked for again in what is shown.
     */
    private static final int BLUE = 0xff3366cc;

    private final String al = Fixtures.newNumber();
    private final String bea = Fixtures.newNumber();
    private final Phones.App app;

    public MediaErrorsTest() throws Exception {
        // JUnit builds a new instance for each test, so each test gets fresh numbers and its own
        // app.
        app = new Phones.App(al, "Al", "Ames", "Bea Bell", bea);
    }

    @After
    public void close() {
        // Media is turned back on first, so a test that failed while it was off doesn't leave it
        // off for the next one.
        Media.setDown(false);
        app.close();
    }

    @Test
    public void failedDownloadShowsTheErrorIconAndRetryDownloadsItAgain() throws Exception {
        String token = Fixtures.signUpOnService(bea, "Bea", "Bell");
        try (Phones.Peer beaPhone = new Phones.Peer(bea, token)) {
            Activity activity = app.launch();
            ThreadFragment thread = app.open("Bea Bell");
            String uuid = UUID.randomUUID().toString();
            // Bea's photo is uploaded while media is still up; switching it off afterwards makes
            // only Al's download fail.
            co.zenvafen.messenger.xmpp.Media photo = Phone.upload(token, uuid, Phone.png(400, 300, BLUE), "image/png");
            Media.setDown(true);
            Phone.sendFrom(beaPhone, uuid, al, photo);
            // Returns the shown image view once the latest message from Bea records an attachment
            // error, and null until then.
            View error = Phone.waitFor(() -> {
                Message message = Phone.latestMessage(bea);
                return message != null && message.getAttachmentStatus() == Message.ATTACHMENT_STATUS_ERROR
                        ? Phone.shown(thread, uuid, R.id.message_media_image_content) : null;
            });
            // Equal constant states mean the image view shows the error_exclamation drawable.
            assertEquals(activity.getDrawable(R.drawable.error_exclamation).getConstantState(),
                    ((android.widget.ImageView) error).getDrawable().getConstantState());

            Media.setDown(false);
            error.performClick();
            Phone.idle();
            assertEquals(activity.getString(R.string.download_media_confirmation_message),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Done once the message again has a valid local media location.
            View image = Phone.waitFor(() -> Phone.latestMessage(bea).isMediaLocationValid()
                    ? Phone.shown(thread, uuid, R.id.message_media_image_content) : null);
            Phone.showsColour(image, BLUE);
        }
    }

    @Test
    public void failedUploadMarksTheMessageFailedAndResendUploadsAndSendsIt() throws Exception {
        try (Phones.Peer beaPhone = new Phones.Peer(bea, "Bea", "Bell")) {
            Activity activity = app.launch();
            ThreadFragment thread = app.open("Bea Bell");
            Media.setDown(true);
            Phone.pickFromGallery(activity, thread, Phone.png(1200, 900, BLUE));
            Message failed = Phone.waitFor(() -> {
                Message message = Phone.latestMessage(bea);
                return message.getStatus() == Message.STATUS_FAILED ? message : null;
            });
            // The upload never happened, so the message has no remote URL.
            assertNull(failed.getRemoteMediaUrl());

            Media.setDown(false);
            Phone.shown(thread, failed.getUUID(), R.id.resend_failed_message_button).performClick();
            Phone.idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Same UUID: the resend reuses the failed message instead of making a new one.
            Message sent = Phone.uploaded(bea);
            assertEquals(failed.getUUID(), sent.getUUID());
            assertNotNull(Phone.received(beaPhone, sent.getUUID(), "media"));
            Phone.waitFor(() -> Phone.latestMessage(bea).getStatus() == Message.STATUS_SENT);
        }
    }

    @Test
    public void videoOver50MiBIsRefused() throws Exception {
        Activity activity = app.launch();
        ThreadFragment thread = app.open("Bea Bell");
        try (OutputStream video = Phone.recordVideo(activity, thread)) {
            video.write(Phone.mp4(320, 240));
            // Padding of 50 MiB (52,428,800 bytes) plus one, less 124, puts the file one byte over
            // 50 MiB when the clip written before it is 124 bytes long.
            video.write(new byte[50 * 1024 * 1024 + 1 - 124]);
        }
        Phone.answerCamera(activity);
        // The toast shows before the message is marked failed.
        Message refused = Phone.waitFor(() -> {
            Message message = Phone.latestMessage(bea);
            return activity.getString(R.string.video_size_error).equals(ShadowToast.getTextOfLatestToast())
                    && message.isGatheringFailed() ? message : null;
        });
        assertNotNull(Phone.shown(thread, refused.getUUID(), R.id.message_gathering_failed));
    }

    @Test
    public void locationWithLocationServicesOffOnlyTellsSo() throws Exception {
        Activity activity = app.launch();
        ThreadFragment thread = app.open("Bea Bell");
        // Location mode off is what makes the location attachment stop at a toast.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        Phone.attach(activity, thread, R.string.dialog_attachment_location);
        assertEquals(activity.getString(R.string.location_services_disabled), ShadowToast.getTextOfLatestToast());
        // No message was created in Bea's conversation.
        assertNull(Phone.latestMessage(bea));
    }
}
