package co.zenvafen.messenger.auth;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.R;

/**
 * First auth screen. Its submit button moves on to phone-number entry.
 */
public class WelcomeFragment extends Fragment {
  public static final String TAG  = "WelcomeFragment";
  public static final String NAME = "WelcomeFragment";

  public static WelcomeFragment load(FragmentManager manager) {
    WelcomeFragment fragment = new WelcomeFragment();
    FragmentTransaction transaction = manager.beginTransaction();
    // Enter animation 0 means no fade-in. The transaction is not added to the back stack, so Back
    // does not return to an earlier auth screen.
    transaction.setCustomAnimations(0, R.animator.short_fade_out);
    transaction.replace(R.id.auth_container, fragment, TAG).commit();

    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.auth_welcome, container, false);
    Button submit = (Button) rootView.findViewById(R.id.authentication_submit);
    TextView details = (TextView) rootView.findViewById(R.id.authentication_details);

    submit.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        AuthenticationPhoneNumberFragment.load(getFragmentManager());
      }

    });

    // LinkMovementMethod makes links in the details text tappable. The click listener only records
    // an analytics event and does not open anything.
    details.setMovementMethod(LinkMovementMethod.getInstance());

    details.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        App.sendAnalyticsButtonPress("Terms of Use and Privacy Policy");
      }
    });

    return rootView;
  }
}
