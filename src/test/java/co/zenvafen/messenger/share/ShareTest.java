package co.zenvafen.messenger.share;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.service.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(BackendRunner.class)
public class ShareTest {
    private AppHarness phone;
    private ActivityController<ThreadSelectionActivity> share;

    @After
    public void tearDown() {
        if (share != null) {
            share.destroy();
        }
        if (phone != null) {
            phone.close();
        }
    }

    @Test
    public void sharedTextOpensPickedConversationWithTextInInputBox() throws Exception {
        phone = new AppHarness();
        AppHarness.friend("Fran", "Friend");
        AppHarness.friend("Gus", "Grey");
        phone.signInAndOpen();
        phone.leaveApp();

        DialogFragment dialog = shareWith(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this"));
        assertEquals("Share with...", shadowOf(dialog.getDialog()).getTitle());
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.share_threads);
        phone.waitFor(() -> list.getAdapter().getCount() == 2);
        ((EditText) dialog.getDialog().findViewById(R.id.share_search)).setText("Gus");
        phone.waitFor(() -> list.getAdapter().getCount() == 1);
        phone.tapRow(list, R.id.contact_name, "Gus Grey");

        Intent next = shadowOf(share.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = phone.open(next);
        assertEquals("Gus Grey", main.getActionBar().getTitle());
        assertEquals("Look at this",
                ((EditText) main.findViewById(R.id.new_message_content)).getText().toString());
    }

    /** Another app shares: Android starts the activity that takes ACTION_SEND of that type. */
    private DialogFragment shareWith(Intent send) throws Exception {
        ResolveInfo target = phone.app.getPackageManager().resolveActivity(send, 0);
        assertEquals(ThreadSelectionActivity.class.getName(), target.activityInfo.name);
        share = Robolectric.buildActivity(ThreadSelectionActivity.class, send).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) share.get().getSupportFragmentManager()
                .findFragmentByTag(ThreadSelectionDialogFragment.TAG);
    }
}
