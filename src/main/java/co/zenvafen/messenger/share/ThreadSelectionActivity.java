package co.zenvafen.messenger.share;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Contact;
import co.zenvafen.messenger.core.Tread;
import co.zenvafen.messenger.service.ImportService;

/**
 * Sharing activity.
 * Allows the user to select thread from their conversations for sharing text, images and videos.
 *
 *
 */

public class ThreadSelectionActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thread_selection);
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // Clearing the intent means a later onResume finishes instead of showing the dialog again.
        setIntent(null);

        Bundle extras = intent.getExtras();
        if (extras == null || !ImportService.isImportComplete()) {
            finish();
            return;
        }

        /**
         * Only text, image and video shares are handled.
         */
        CharSequence sharedTextString = extras.getCharSequence(Intent.EXTRA_TEXT);
        boolean isSharedText = !TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals(Intent.ACTION_SEND);
        // Non-short-circuit | evaluates both sides, which is harmless here. Without text, only
        // image or video types are accepted.
        if (!isSharedText | (
                        sharedTextString == null
                        && (intent.getType() == null
                                || !(intent.getType().startsWith("image/")
                                    || intent.getType().startsWith("video/"))
                        )
                    )) {
            finish();
            return;
        }

        /**
         * Clear the action so intent only gets handled once.
         */
        intent.setAction("");

        /**
         * Show the thread selection dialog.
         */
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        DialogFragment threadSelectionDialogFragment = ThreadSelectionDialogFragment.newInstance(extras, intent.getType());

        ft.disallowAddToBackStack();

        threadSelectionDialogFragment.show(ft, ThreadSelectionDialogFragment.TAG);
    }

    /**
     * Send an intent to the main activity to load the correct thread
     * @param contact
     * @param tread
     */
    public void sendThreadLoadIntent(Contact contact, Tread tread, Bundle originalExtras) {
        // ACTION_SENDTO with the original extras lets the main activity open the chosen thread
        // with the shared content.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_SENDTO);
        intent.putExtras(originalExtras);   // Pass original shared content
        intent.putExtra("contact", contact);
        intent.putExtra("thread", tread);
        startActivity(intent);
        // Finishing ends the share flow once the main activity is launched.
        finish();
    }

}
