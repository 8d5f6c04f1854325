/*
 * Shows a short toast with an error message, taken from a string resource or given as text, by
 * default at the top centre 20 pixels down. The toast is built and shown on the main thread:
 * directly when already called from it, otherwise posted to a Handler on the main looper.
 */
package co.zenvafen.messenger.view;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import co.zenvafen.messenger.App;

public class ErrorToast {

    private static final int LENGTH = Toast.LENGTH_SHORT;

    public static void show(final int errorMessage) {
        // The resource id is resolved on the calling thread, before any switch to the main thread.
        show(App.getContext().getResources().getString(errorMessage),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20);
    }

    public static void show(final int errorMessage, final int gravity, final int xOffset, final int yOffset) {
        show(App.getContext().getResources().getString(errorMessage), gravity, xOffset, yOffset);
    }

    public static void show(final String errorMessage) {
        show(errorMessage, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20);
    }

    public static void show(final String errorMessage, final int gravity, final int xOffset, final int yOffset) {

        final Runnable toast = new Runnable() {
            @Override
            public void run() {
                final Toast toast = Toast.makeText(App.getContext(), errorMessage, LENGTH);
                toast.setGravity(gravity, xOffset, yOffset);
                toast.show();
            }
        };

        // Running directly on the main thread avoids a post and the delay it adds.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            toast.run();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(toast);
        }
    }
}
