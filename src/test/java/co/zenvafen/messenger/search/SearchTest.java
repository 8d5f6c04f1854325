/*
 * Drives the contact search on the main screen, whose address book holds Bob with one mobile
 * number and Cy with a mobile and a work number. The first test types queries that match by digits
 * of a number and by the start of a name, opens a result's conversation, and checks that the
 * opened query comes back as a recent-search suggestion which reruns it. The second test adds both
 * contacts to a group from the results, picking one of Cy's two numbers in a chooser, and starts a
 * group conversation with Go. Each query goes through search(), which waits for the result rows
 * and compares them in order.
 */
package co.zenvafen.messenger.search;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.SearchView;
import android.widget.GridView;
import android.widget.ListView;

import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.Fixtures;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.auth.Ui;
import co.zenvafen.messenger.contacts.MainScreen;

import device.ContactsProviderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(BackendRunner.class)
public class SearchTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Fixtures.device();
        MainScreen.freshApp();
        // Sign-in comes before the contacts are added and before the screen launches.
        Fixtures.signIn(Fixtures.newNumber(), "Ann", "Lee");
        ContactsProviderStub.addPhoneNumber(ContactsProviderStub.addContact("Bob Stone", "Bob", "Stone"),
                "(212) 555-0101", Phone.TYPE_MOBILE, null);
        // The id is kept so that both numbers belong to one contact, which is why the number
        // chooser appears in the group test.
        long cy = ContactsProviderStub.addContact("Cy Ray", "Cy", "Ray");
        ContactsProviderStub.addPhoneNumber(cy, "(212) 555-0102", Phone.TYPE_MOBILE, null);
        ContactsProviderStub.addPhoneNumber(cy, "(212) 555-0104", Phone.TYPE_WORK, null);
        activity = MainScreen.launch(false);
    }

    @After
    public void tearDown() {
        Ui.closeServices();
    }

    @Test
    public void findsByNameAndNumberOpensTheConversationAndKeepsTheSearch() throws Exception {
        SearchView search = openSearch();
        // "0101" appears only in Bob's number; "212 555" matches both contacts, and the list
        // comparison also checks that Cy comes first.
        search(search, "0101", "Bob Stone");
        search(search, "cy", "Cy Ray");
        search(search, "212 555", "Cy Ray", "Bob Stone");
        search(search, "bo", "Bob Stone");
        results().getChildAt(0).performClick();
        // The conversation is described as name, then " | ", then the number of the tapped result.
        assertEquals("Bob Stone | (212) 555-0101", MainScreen.conversation(activity));

        activity.onBackPressed();
        openSearch();
        ListView suggestions = activity.findViewById(R.id.search_suggestions);
        // Only "bo", the query whose result was opened, is offered; the three queries typed before
        // it are not.
        MainScreen.waitFor("the recent search", () -> suggestions.isShown() && suggestions.getCount() == 1);
        assertEquals(Arrays.asList("bo"), MainScreen.rows(suggestions));
        // Tapping the suggestion has to fill in the query again and show its single result.
        suggestions.getChildAt(0).performClick();
        MainScreen.waitFor("its results", () -> MainScreen.rows(results()).equals(Arrays.asList("Bob Stone")));
    }

    @Test
    public void pickingContactsAndGoStartsAGroupConversation() throws Exception {
        SearchView search = openSearch();
        search(search, "bo", "Bob Stone");
        // The toggle button inside a result row adds that contact to the group without opening a
        // conversation.
        results().getChildAt(0).findViewById(R.id.search_result_toggle_group_membership_button).performClick();
        search(search, "cy", "Cy Ray");
        results().getChildAt(0).findViewById(R.id.search_result_toggle_group_membership_button).performClick();
        // Cy has two numbers, so adding him opens a chooser; the test takes its second entry.
        shadowOf(MainScreen.numberChooser()).clickOnItem(1);
        GridView picked = activity.findViewById(R.id.group_contact_list);
        MainScreen.waitFor("two picked contacts", () -> picked.getCount() == 2);

        activity.findViewById(R.id.go_button).performClick();
        // With two recipients the title joins the first names with "&" and formats the recipients
        // string with the count 2.
        assertEquals("Bob & Cy | " + activity.getString(R.string.thread_group_recipients, 2), MainScreen.conversation(activity));
    }

    /** Taps the search box in the toolbar. */
    private SearchView openSearch() throws Exception {
        // The options menu is built after launch, so the test waits until the search item exists.
        MainScreen.waitFor("the search box", () -> shadowOf(activity).getOptionsMenu().findItem(R.id.action_search) != null);
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // Focusing the SearchView's text field, found by the platform id, is what opens the search
        // panel the next line waits for.
        search.findViewById(activity.getResources().getIdentifier("android:id/search_src_text", null, null)).requestFocus();
        MainScreen.waitFor("the search panel", () -> activity.findViewById(R.id.search_results) != null);
        return search;
    }

    /** Types the text into the search box and checks the names found. */
    private void search(SearchView search, String text, String... names) throws Exception {
        search.setQuery(text, false);
        List<String> expected = Arrays.asList(names);
        // The assertion after polling repeats the check, so a mismatch fails with both lists
        // shown.
        MainScreen.poll(() -> MainScreen.rows(results()).equals(expected));
        assertEquals(expected, MainScreen.rows(results()));
    }

    private ListView results() {
        // Null until openSearch has made the panel appear.
        return activity.findViewById(R.id.search_results);
    }
}
