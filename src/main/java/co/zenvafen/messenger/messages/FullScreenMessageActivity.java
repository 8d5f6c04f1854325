/*
 * Hosts FullScreenMediaFragment under a toolbar with up navigation. It loads the message named by
 * the UUID in the launch intent and places the fragment for it in the container view.
 */
package co.zenvafen.messenger.messages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Message;

/**
 * An activity which can show a full screen message.
 *
 * It expects an intent string extra keyed by {@link #ARG_MESSAGE_UUID}
 */
public class FullScreenMessageActivity extends AppCompatActivity {

    public static String ARG_MESSAGE_UUID = "MESSAGE_UUID";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_screen_message);


        // inflate toolbar
        Toolbar actionBarToolbar = (Toolbar) findViewById(R.id.action_bar_toolbar);
        // The toolbar must be installed as the support action bar before getSupportActionBar
        // returns it. The fragment later sets its title and subtitle.
        setSupportActionBar(actionBarToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // add full screen message fragment
        Intent intent = getIntent();
        String messageUUID = intent.getStringExtra(ARG_MESSAGE_UUID);
        Message message = Message.fetch(getContentResolver(), messageUUID);
        Fragment fullScreenMessageFragment = FullScreenMediaFragment.newInstance(message);
        // replace swaps out any fragment already in the container and tags the new one with the
        // fragment's NAME.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fullScreenMessageFragment, FullScreenMediaFragment.NAME).commit();
    }

}
