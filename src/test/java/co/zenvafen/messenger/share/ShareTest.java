/*
 * Checks the plain-text share flow. ThreadSelectionActivity shows its dialog fragment listing the
 * signed-in user's conversations, the search box narrows that list, and picking a row opens
 * MainActivity on that conversation with the shared text already in the message box. Without a
 * sign-in, the activity finishes and never adds the dialog. Each test builds an AppHarness, which
 * tearDown closes.
 */
package co.zenvafen.messenger.share;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.service.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(BackendRunner.class)
public class ShareTest {
    private AppHarness phone;

    @After
    public void tearDown() {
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
        // Leaves the app so that the share starts the selection screen on its own.
        phone.leaveApp();

        ThreadSelectionActivity share = phone.share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this"));
        DialogFragment dialog = (DialogFragment) share.getSupportFragmentManager()
                .findFragmentByTag(ThreadSelectionDialogFragment.TAG);
        TextView title = (TextView) dialog.getDialog().findViewById(android.R.id.title);
        assertTrue(title.isShown());
        assertEquals("Share with...", title.getText().toString());
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.share_threads);
        // The rows may arrive later, so the count is polled: two friends give two rows.
        phone.waitFor(() -> list.getChildCount() == 2);
        ((EditText) dialog.getDialog().findViewById(R.id.share_search)).setText("Gus");
        phone.waitFor(() -> list.getChildCount() == 1);

        MainActivity main = phone.pick(share, "Gus Grey");
        assertEquals("Gus Grey", main.getActionBar().getTitle());
        assertEquals("Look at this",
                ((EditText) main.findViewById(R.id.new_message_content)).getText().toString());
    }

    @Test
    public void shareBeforeSignInClosesWithoutList() throws Exception {
        phone = new AppHarness();

        ThreadSelectionActivity share = phone.share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this"));

        // No sign-in means no list: the activity is already finishing when share returns.
        assertTrue(share.isFinishing());
        assertNull(share.getSupportFragmentManager().findFragmentByTag(ThreadSelectionDialogFragment.TAG));
    }
}
