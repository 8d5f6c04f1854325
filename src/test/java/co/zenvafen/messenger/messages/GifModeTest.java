/*
 * Drives one signed-in app harness through two friends' conversations to check the GIF button and
 * its onboarding banner. Each tap of the button adds or removes a "+gif " prefix on the typed
 * text; adding it shows the banner and removing it hides it again. Only the banner's own close
 * button dismisses it for good, so a later tap in another conversation adds the prefix with no
 * banner.
 */
package co.zenvafen.messenger.messages;

import android.view.View;
import android.widget.EditText;

import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.service.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(BackendRunner.class)
public class GifModeTest {
    /**
     * Created inside the test, so tearDown closes it only when the test got that far.
     */
    private AppHarness phone;

    @After
    public void tearDown() {
        if (phone != null) {
            phone.close();
        }
    }

    @Test
    public void gifButtonTogglesPrefixAndBannerStaysClosedOnceClosed() throws Exception {
        phone = new AppHarness();
        AppHarness.friend("Fran", "Friend");
        AppHarness.friend("Gus", "Grey");
        phone.signInAndOpen();
        phone.tapContact("Fran Friend");
        MainActivity main = phone.main.get();
        EditText input = (EditText) main.findViewById(R.id.new_message_content);
        View banner = main.findViewById(R.id.gif_onboarding);

        input.setText("cats");
        main.findViewById(R.id.plus_gif).performClick();
        assertEquals("+gif cats", input.getText().toString());
        assertTrue(banner.isShown());
        main.findViewById(R.id.plus_gif).performClick();
        assertEquals("cats", input.getText().toString());
        assertFalse(banner.isShown());

        // Removing the prefix only hid the banner, so adding it again brings the banner back.
        main.findViewById(R.id.plus_gif).performClick();
        assertTrue(banner.isShown());
        main.findViewById(R.id.gif_onboarding_close).performClick();
        assertFalse(banner.isShown());

        main.onBackPressed();
        phone.tapContact("Gus Grey");
        main.findViewById(R.id.plus_gif).performClick();
        assertEquals("+gif ", ((EditText) main.findViewById(R.id.new_message_content)).getText().toString());
        assertFalse(main.findViewById(R.id.gif_onboarding).isShown());
    }
}
