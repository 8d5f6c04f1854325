/*
 * Runs the app's launch either as a JUnit test or from main, and leaves a picture and the visible
 * texts of the screen it ends on. launch(File) starts the backend and registers the contacts and
 * media providers, resolves the manifest's launcher activity, follows any activity that finishes
 * in onCreate to the one it started, runs pending main-looper work, draws the decor view into a
 * bitmap saved as PNG, then walks the shown views for their texts. StartTest calls the same launch
 * with its own file.
 */
package co.zenvafen.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import device.ContactsProviderStub;
import device.MediaStoreStub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's start: starts the backend stand-in, launches the manifest's launcher activity in Robolectric as Android
 * would, follows the activities it starts, saves a PNG of the screen to target/start.png and prints the texts on it.
 */
@RunWith(BackendRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // Running through JUnitCore applies BackendRunner, so the Robolectric sandbox and Android
        // classes exist; calling launch straight from main would have neither.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when the start test passed, so a script can tell a failed
        // start.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The path is relative to the working directory; the texts are printed in the order
        // collectTexts finds them.
        for (String text : launch(new File("target/start.png"))) {
            System.out.println(text);
        }
    }

    /** Launches the app as the launcher would and returns the texts shown on the screen it ends on. */
    public static List<String> launch(File png) throws Exception {
        backend.Backend.start();
        // These two registrations repeat Fixtures.device, since Start does not use Fixtures.
        Robolectric.buildContentProvider(ContactsProviderStub.class).create(ContactsContract.AUTHORITY);
        Robolectric.buildContentProvider(MediaStoreStub.class).create(MediaStore.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Resolving MAIN with LAUNCHER limited to this package yields the activity the manifest
        // marks as launcher.
        ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        // NEW_TASK is added as a launcher's start carries it.
        intent.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = launch(intent);
        // Work posted during the lifecycle runs before the view is drawn, so the picture shows its
        // result.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, which a root not yet laid out
        // reports; such a root gives a 1×1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ when it does not exist, so the stream can open.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    /**
     * Creates the activity the intent names; one that finishes in onCreate has handed over to the activity it
     * started, which is launched in its place.
     */
    static Activity launch(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        // An activity that finishes in onCreate is replaced by the intent it started, recursively,
        // so a chain of hand-overs ends on the first activity that stays.
        if (controller.get().isFinishing()) {
            return launch(shadowOf(controller.get()).getNextStartedActivity());
        }
        // This is the sequence an activity goes through when it opens, leaving it resumed and its
        // window visible.
        return controller.start().postCreate(null).resume().visible().get();
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false under any hidden ancestor, so returning here skips a hidden subtree
        // whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out; texts are collected depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
