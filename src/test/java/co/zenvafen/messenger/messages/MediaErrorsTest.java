package co.zenvafen.messenger.messages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;

import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.Fixtures;
import co.zenvafen.messenger.MainActivity;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** What the user sees when media can't be sent or fetched, and how a retry mends it. */
@RunWith(BackendRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaErrorsTest {
    private final String al = Fixtures.newNumber();
    private final String bea = Fixtures.newNumber();

    @After
    public void serviceUp() {
        Media.setDown(false);
    }

    @Test
    public void failedUploadMarksTheMessageFailedAndResendUploadsIt() throws Exception {
        MainActivity activity = Phone.launch(al, bea);
        ThreadFragment thread = Phone.openThread(activity, bea);
        Media.setDown(true);
        Phone.pickFromGallery(activity, thread, Phone.png(1200, 900, 0xff3366cc));
        Phone.waitFor(() -> Phone.latestMessage(bea).getStatus() == Message.STATUS_FAILED);
        Message failed = Phone.latestMessage(bea);
        assertNull(failed.getRemoteMediaUrl());

        Media.setDown(false);
        Phone.waitFor(() -> Phone.shown(Phone.bubble(thread, failed.getUUID()), R.id.resend_failed_message_button)).performClick();
        Phone.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitFor(() -> Phone.latestMessage(bea).getRemoteMediaUrl());
    }

    @Test
    public void videoOver50MiBIsRefused() throws Exception {
        MainActivity activity = Phone.launch(al, bea);
        ThreadFragment thread = Phone.openThread(activity, bea);
        try (OutputStream video = Phone.recordVideo(activity, thread)) {
            video.write(Phone.mp4(320, 240));
            video.write(new byte[50 * 1024 * 1024 + 1 - 124]);
        }
        Phone.answerCamera(activity);
        Phone.waitFor(() -> activity.getString(R.string.video_size_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Phone.latestMessage(bea).isGatheringFailed());
    }

    @Test
    public void locationWithLocationServicesOffOnlyTellsSo() throws Exception {
        MainActivity activity = Phone.launch(al, bea);
        ThreadFragment thread = Phone.openThread(activity, bea);
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        Phone.attach(activity, thread, R.string.dialog_attachment_location);
        assertEquals(activity.getString(R.string.location_services_disabled), ShadowToast.getTextOfLatestToast());
        assertNull(Phone.latestMessage(bea));
    }
}
