package co.zenvafen.messenger.messages;

import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.service.AppHarness;
import co.zenvafen.messenger.view.PaperHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(BackendRunner.class)
public class ThreadDetailsTest {
    private AppHarness phone;

    @After
    public void tearDown() {
        if (phone != null) {
            phone.close();
        }
    }

    @Test
    public void infoOpensDetailsWithNameNumberAndReadReceiptsAndBackClosesThem() throws Exception {
        phone = new AppHarness();
        String fran = AppHarness.friend("Fran", "Friend");
        phone.signInAndOpen();
        phone.tapContact("Fran Friend");
        MainActivity main = phone.main.get();
        PaperHolder thread = (PaperHolder) main.findViewById(R.id.thread_container);

        openDetails(main);
        assertFalse(thread.isShowing());
        assertEquals("Fran Friend", text(main, R.id.thread_details_name));
        assertEquals("(201) 555-" + fran.substring(8), text(main, R.id.thread_details_number));
        CompoundButton readReceipts = (CompoundButton) main.findViewById(R.id.thread_details_read_receipts);
        assertTrue(readReceipts.isChecked());
        readReceipts.performClick();

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(thread.isShowing());

        main.onBackPressed();
        phone.tapContact("Fran Friend");
        openDetails(main);
        assertFalse(((CompoundButton) main.findViewById(R.id.thread_details_read_receipts)).isChecked());
    }

    static void openDetails(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_info);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
