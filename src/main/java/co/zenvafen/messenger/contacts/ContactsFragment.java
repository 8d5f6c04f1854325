package co.zenvafen.messenger.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.messages.TypingIndicators;
import co.zenvafen.messenger.photo.AvatarDownloader;
import co.zenvafen.messenger.provider.Contacts;
import co.zenvafen.messenger.service.ImportService;

/**
 * Home contacts list. When the query returns no rows, an import upsell takes its place.
 */
public class ContactsFragment extends Fragment {

  public static final String TAG  = "CONTACTS";
  public static final String NAME = "ContactsFragment";

  private View                    contactsUpSell;

  private ListView                contactsListView;

  private ContactsCursorAdapter   contactsAdapter;

  private MainActivity            mainActivity;
  private TypingIndicators        typingIndicators;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.contacts, container, false);

    contactsListView = (ListView) rootView.findViewById(R.id.contacts_list);
    contactsUpSell = rootView.findViewById(R.id.contacts_upsell);
    View contactsUpSellClickView = rootView.findViewById(R.id.click_view);
    contactsUpSellClickView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent importIntent = new Intent(getActivity(), ImportService.class);
        // Starts an import without uploading the address book.
        importIntent.putExtra("co.zenvafen.messenger.intent.extra.UPLOAD_ADDRESS_BOOK", false);
        getActivity().startService(importIntent);
      }
    });

    contactsListView.setOnScrollListener(AvatarDownloader.getInstance().getScrollListener());

    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mainActivity = (MainActivity) getActivity();
    try {
      // The host must provide typing indicators, because the adapter registers a listener for each
      // row.
      typingIndicators = ((TypingIndicators.HasThreadTypingIndicators)getActivity()).getTypingIndicators();
    } catch (ClassCastException e) {
      throw new ClassCastException(
          getActivity().toString() + " must implement " + TypingIndicators.HasThreadTypingIndicators.class.getSimpleName());
    }

    contactsAdapter  = new ContactsCursorAdapter(mainActivity, null, 0, typingIndicators);

    contactsListView.setAdapter(contactsAdapter);
    contactsListView.setRecyclerListener(contactsAdapter);

    // The loader id comes from a fixed name, so the same loader is picked up again after the view
    // is recreated.
    getLoaderManager().initLoader(ContactsFragment.NAME.hashCode(), null, new ContactsCursorLoaderCallbacks());

    ActionBar actionBar = mainActivity.getSupportActionBar();
    actionBar.setTitle(null);
    actionBar.setSubtitle(null);
    actionBar.setIcon(null);
    mainActivity.getDrawerToggle().setDrawerIndicatorEnabled(true);

  }

  @Override
  public void onStart(){
    super.onStart();
    App.sendAnalyticsScreenView("Contacts");
  }

  @Override
  public void onResume() {
    super.onResume();
    if (getView() != null) {
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(getView().getApplicationWindowToken(), 0);
    }
  }

  private class ContactsCursorLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor>
  {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

      return new CursorLoader(getActivity(),
              ContactsCursorAdapter.QUERY_URI,
              ContactsCursorAdapter.CONTACTS_PROJECTION,
              ContactsCursorAdapter.CONTACTS_SELECTION,
              null,
              "messages_timestamp DESC" +
                      " , contacts_android_starred DESC" +
                      " , contacts_android_times_contacted DESC" +
                      " , ifNull(contacts_last_name,contacts_display_name) COLLATE NOCASE ASC"
      );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
      // Drops the listeners tied to the old rows before new rows bind and register their own.
      typingIndicators.clearListeners(Contacts.CONTENT_URI);

      contactsAdapter.swapCursor(data);
      // Set only after the first load, so the upsell does not flash before data arrives.
      contactsListView.setEmptyView(contactsUpSell);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
      contactsAdapter.swapCursor(null);
    }
  }

}
