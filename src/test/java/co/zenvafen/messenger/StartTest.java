/*
 * Launches the app with no account through Start.launch and expects the welcome title among the
 * shown texts and a non-empty screenshot.
 */
package co.zenvafen.messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertTrue;

@RunWith(BackendRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startWithoutAccountShowsWelcomeScreen() throws Exception {
        File png = new File("target/start-test.png");
        // Deleting first means a non-zero length proves this run wrote the file, as File.length is
        // 0 for a missing file.
        png.delete();
        List<String> texts = Start.launch(png);
        assertTrue(texts.toString(), texts.contains(RuntimeEnvironment.getApplication().getString(R.string.welcome_title)));
        assertTrue(png.length() > 0);
    }
}
