/*
 * Turns each row of the contact search results into a name, an avatar and an add/remove button,
 * and routes taps back to the SearchFragment that owns it. Whether a contact is already chosen is
 * asked of the fragment. Adding a contact with other than exactly one conversation first shows a
 * ThreadDialogFragment, and the picked conversation's phone number becomes the contact's. When no
 * recipients are chosen yet, tapping a row opens a conversation directly; otherwise a tap toggles
 * the contact just as the button does.
 */
package co.zenvafen.messenger.search;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.contacts.ThreadDialogFragment;
import co.zenvafen.messenger.core.Contact;
import co.zenvafen.messenger.core.Tread;
import co.zenvafen.messenger.photo.AvatarDownloader;

import java.util.List;

public class SearchResultsCursorAdapter extends CursorAdapter {
    private final LayoutInflater inflater;
    private final SearchFragment searchFragment;

    /**
     * Context and inflater come from the fragment's activity, so the adapter can only be built
     * while the fragment is attached.
     */
    public SearchResultsCursorAdapter(
            final SearchFragment searchFragment,
            final Cursor c,
            final int flags) {
        super(searchFragment.getActivity(), c, flags);
        this.inflater = searchFragment.getActivity().getLayoutInflater();
        this.searchFragment = searchFragment;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        return inflater.inflate(R.layout.search_result_row, parent, false);
    }

    @Override
    public void bindView(
            final View view,
            final Context context,
            final Cursor cursor) {
        // A new Contact is built on each bind; the listeners below close over it, so each row acts
        // on its own contact even after the cursor moves.
        final Contact contact = Contact.fromCursor(cursor);

        final TextView contactName = (TextView) view.findViewById(R.id.search_result_contact_name);
        final ImageView contactAvatar =
                (ImageView) view.findViewById(R.id.search_result_contact_photo);
        final ImageButton toggleGroupMembershipButton = (ImageButton) view.findViewById(
                R.id.search_result_toggle_group_membership_button);

        contactName.setText(contact.getDisplayName());
        final ContentResolver contentResolver = context.getContentResolver();

        // The icon reflects the state at bind time; the clicks below set it directly because the
        // row is not rebound.
        if(this.searchFragment.isContactAlreadyAddedForGroupCreation(contact)) {
            toggleGroupMembershipButton.setImageResource(R.drawable.icon_group_remove);
        } else {
            toggleGroupMembershipButton.setImageResource(R.drawable.icon_group_add);
        }

        // Used when the user has to pick a conversation: its number is set on the contact before
        // adding, so the duplicate check and the map key use that number.
        final ThreadDialogFragment.OnThreadSelectedListener onThreadSelectedListener =
                new ThreadDialogFragment.OnThreadSelectedListener() {
            @Override
            public void onThreadSelected(final Tread selectedThread) {
                contact.setPhoneNumber(selectedThread.getPhoneNumber());
                searchFragment.addContactForThread(contact);
                toggleGroupMembershipButton.setImageResource(R.drawable.icon_group_remove);
            }
        };

        final View.OnClickListener addContactToGroupListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Removal needs no number choice; the fragment matches the contact by equals.
                if (searchFragment.isContactAlreadyAddedForGroupCreation(contact)) {
                    searchFragment.removeContactForThread(contact);
                    toggleGroupMembershipButton.setImageResource(R.drawable.icon_group_add);
                } else {
                    final int position = cursor.getPosition();
                    // The analytics label tells whether a group is already being built.
                    if (searchFragment.isContactsForGroupCreationEmpty()) {
                        App.sendAnalyticsCellPress("Search Result Non Group Mode", (long) position);
                    } else {
                        App.sendAnalyticsCellPress("Search Result Group Mode", (long) position);
                    }
                    App.sendAnalyticsButtonPress("Search Result Add Button");
                    // Conversations are fetched on the UI thread, at click time.
                    final List<Tread> threads =
                            contact.fetchThreads(contentResolver);
                    // Exactly one conversation supplies its number without asking; otherwise the
                    // dialog lets the user pick and onThreadSelectedListener finishes the add.
                    if (threads.size() == 1) {
                        contact.setPhoneNumber(threads.get(0).getPhoneNumber());
                        toggleGroupMembershipButton.setImageResource(R.drawable.icon_group_remove);
                        searchFragment.addContactForThread(contact);
                    } else {
                        final DialogFragment threadDialogFragment =
                                ThreadDialogFragment.getInstance(
                                        contact,
                                        onThreadSelectedListener);


                        threadDialogFragment.show(
                                searchFragment.getFragmentManager(),
                                "ThreadDialogFragment");
                    }
                }
            }
        };


        toggleGroupMembershipButton.setOnClickListener(addContactToGroupListener);

        // Row tap behaviour is fixed when the row is bound, from whether any recipients were
        // chosen at that moment.
        if (searchFragment.isContactsForGroupCreationEmpty()) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final List<Tread> threads = contact.fetchThreads(contentResolver);
                    // One conversation opens at once; otherwise the dialog's selection opens the
                    // chosen one by the same steps.
                    if (threads.size() == 1) {
                        persistSuggestionAndReset();

                        // Pops the search screen before the conversation is pushed, as the group
                        // button does.
                        searchFragment.getFragmentManager().popBackStack(
                                SearchFragment.NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        MainActivity.loadThreadFragment(
                                searchFragment.getFragmentManager(),
                                contact,
                                threads.get(0));
                    } else {
                        final DialogFragment threadDialogFragment =
                                ThreadDialogFragment.getInstance(
                                        contact,
                                        new ThreadDialogFragment.OnThreadSelectedListener() {

                                            @Override
                                            public void onThreadSelected(final Tread selectedThread) {
                                                persistSuggestionAndReset();

                                                searchFragment.getFragmentManager().popBackStack(
                                                        SearchFragment.NAME,
                                                        FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                                MainActivity.loadThreadFragment(
                                                        searchFragment.getFragmentManager(),
                                                        contact,
                                                        selectedThread);
                                            }
                                        });

                        threadDialogFragment.show(
                                searchFragment.getFragmentManager(),
                                "ThreadDialogFragment");
                    }
                }

                // Order matters: persistSuggestion reads the query before resetSearch clears it.
                private void persistSuggestionAndReset() {
                    searchFragment.persistSuggestion();
                    searchFragment.resetSearch();
                }
            });
        } else {
            view.setOnClickListener(addContactToGroupListener);
        }

        // The avatar is loaded by the shared downloader and drawn as a circle.
        AvatarDownloader.getInstance().setImageView(
                context,
                contact,
                contactAvatar,
                AvatarDownloader.Shape.CIRCLE);
    }
}
