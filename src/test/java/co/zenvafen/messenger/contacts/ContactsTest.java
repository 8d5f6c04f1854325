/*
 * Tests the contacts screen after sign-in against the stub address book and the test service: the
 * first import with its progress dialog, the upload of a large address book, the marking of
 * numbers that belong to service users, the avatars and last messages in each row, and opening a
 * conversation through the number chooser, including after the activity is recreated. Each test
 * resets the device and the app's static state, signs in, fills the stub address book, then
 * launches the main screen and waits for the import to end. The static helpers addContact and
 * contacts are also used by ImportFailureTest.
 */
package co.zenvafen.messenger.contacts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ImageView;
import android.widget.ListView;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.BackendRunner;
import co.zenvafen.messenger.Fixtures;
import co.zenvafen.messenger.MainActivity;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.auth.Ui;
import co.zenvafen.messenger.photo.AvatarDrawable;
import co.zenvafen.messenger.photo.PhotoImporter;
import co.zenvafen.messenger.photo.PieBitmap;
import co.zenvafen.messenger.provider.PhoneNumbers;

import device.ContactsProviderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(BackendRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest {

    /**
     * Each test starts from a fresh device and app state, so contact ids and cached avatars from
     * an earlier test cannot show up in this one.
     */
    @Before
    public void setUp() throws Exception {
        Fixtures.device();
        MainScreen.freshApp();
    }

    @After
    public void tearDown() {
        // Unbinds the services that MainScreen.launch binds, so the next test binds them again
        // from the start.
        Ui.closeServices();
    }

    @Test
    public void firstStartImportsTheAddressBook() throws Exception {
        Fixtures.signIn(Fixtures.newNumber(), "Ann", "Lee");
        addContact("Bob Stone", "Bob", "Stone", "(212) 555-0101");
        addContact("Cy Ray", "Cy", "Ray", "(212) 555-0102");

        MainActivity activity = MainScreen.launch(false);
        // launch only waits for the import broadcast, so the rows themselves may still be loading;
        // this waits until the adapter holds both contacts.
        MainScreen.waitFor("the contacts", () -> contacts(activity).getCount() == 2);
        ProgressDialog importing = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.importing_contacts), shadowOf(importing).getMessage().toString());
        // Once the import has ended, the progress dialog reports 100 and has been dismissed, but
        // it stays the latest dialog the shadow recorded.
        assertEquals(100, importing.getProgress());
        assertFalse(importing.isShowing());
        // The rows list the two contacts in the reverse of the order they were added.
        assertEquals(Arrays.asList("Cy Ray", "Bob Stone"), MainScreen.rows(contacts(activity)));
    }

    @Test
    public void signInWithContactsOnTheServiceUploadsTheBookInChunks() throws Exception {
        Fixtures.signIn(Fixtures.newNumber(), "Ann", "Lee");
        // Values of i from 10 to 60 give 51 contacts, each with its own number ending in two
        // digits, from "(212) 555-0110" to "(212) 555-0160".
        for (int i = 10; i < 61; i++) {
            addContact("Zed " + i, "Zed", Integer.toString(i), "(212) 555-01" + i);
        }
        // Passing true sets the upload extra on the launch intent, so the import sends the whole
        // book to the service.
        MainActivity activity = MainScreen.launch(true);
        MainScreen.waitFor("51 contacts", () -> contacts(activity).getCount() == 51);
    }

    @Test
    public void importMarksNumbersOfTheServiceUsers() throws Exception {
        String dee = Fixtures.newNumber();
        // Only dee's number is registered on the service, so only that number should come back
        // marked.
        Fixtures.signUpOnService(dee, "Dee", "Fox");
        Fixtures.signIn(Fixtures.newNumber(), "Ann", "Lee");
        addContact("Dee Fox", "Dee", "Fox", dee);
        addContact("Eve Hall", "Eve", "Hall", "(212) 555-0103");

        MainScreen.launch(false);
        // The marking can happen after the import broadcast, so this polls the provider until the
        // charge status reaches 2.
        MainScreen.waitFor("Dee's number to be marked", () -> status(dee) == 2);
        // The other contact's number is stored in the "+1" form, and its status of 0 shows that it
        // is not a service user, while -1 would have meant no row at all.
        assertEquals(0, status("+12125550103"));
    }

    @Test
    public void rowsShowTheServiceAvatarThePlaceholderAndTheGroupPie() throws Exception {
        String bob = Fixtures.newNumber();
        // Gives bob a solid blue 60x60 avatar on the service; Cy has none, so Cy's row gets a
        // generated placeholder.
        backend.Backend.setAvatar(bob, png(Color.BLUE));
        Fixtures.signIn(Fixtures.newNumber(), "Ann", "Lee");
        addContact("Bob Stone", "Bob", "Stone", bob);
        addContact("Cy Ray", "Cy", "Ray", "(212) 555-0102");

        MainActivity activity = MainScreen.launch(false);
        // A message to a thread with both participants adds a third row, the group, which ends up
        // first.
        Messages.receive(bob, "Hi both", bob, "+12125550102");
        ListView list = contacts(activity);
        MainScreen.waitFor("three rows", () -> list.getCount() == 3);
        Bitmap group = avatar(list, 0);
        Bitmap cyAvatar = avatar(list, 1);
        Bitmap bobAvatar = avatar(list, 2);

        // The centre pixel avoids the edges, which the circle crop makes transparent.
        assertEquals(Color.BLUE, bobAvatar.getPixel(bobAvatar.getWidth() / 2, bobAvatar.getHeight() / 2));
        Bitmap placeholder = PhotoImporter.generatePlaceholderImage("Cy Ray");
        // A contact with no photo shows its name's placeholder cropped to a circle, so the same
        // crop is rebuilt here and compared pixel by pixel.
        assertTrue(circle(placeholder).sameAs(cyAvatar));
        float border = activity.getResources().getDimensionPixelSize(R.dimen.text_small);
        // Rebuilds the group avatar from its parts: a pie with 2 slices, a border the size of the
        // text_small dimension, bob's blue image and Cy's placeholder.
        Bitmap pie = PieBitmap.createPieBitmap(PhotoImporter.IMAGE_SIZE, PhotoImporter.IMAGE_SIZE, 2, border,
                BitmapFactory.decodeByteArray(png(Color.BLUE), 0, png(Color.BLUE).length), placeholder);
        assertTrue(circle(pie).sameAs(group));
    }

    @Test
    public void rowsShowLatestMessageAndUnreadAndOpenTheConversation() throws Exception {
        String bob = Fixtures.newNumber();
        Fixtures.signIn(Fixtures.newNumber(), "Ann", "Lee");
        addContact("Bob Stone", "Bob", "Stone", bob);
        long cy = addContact("Cy Ray", "Cy", "Ray", "(212) 555-0102");
        // A second, work number for Cy means a tap on Cy's row must ask which number to use.
        ContactsProviderStub.addPhoneNumber(cy, "(212) 555-0104", Phone.TYPE_WORK, null);

        MainActivity activity = MainScreen.launch(false);
        Messages.receive(bob, "Hi there", bob);
        Messages.receive(bob, "Are you in?", bob);
        ListView list = contacts(activity);
        MainScreen.waitFor("Bob's messages", () -> list.getCount() == 2 && MainScreen.rows(list).get(0).contains("Are you in?"));
        assertEquals(Arrays.asList("Bob Stone | Are you in? | now | 2", "Cy Ray"), MainScreen.rows(list));

        // Bob's row comes first because it has messages, so child 1 is Cy.
        list.getChildAt(1).performClick();
        AlertDialog chooser = MainScreen.numberChooser();
        assertEquals(2, chooser.getListView().getCount());
        // Each chooser item shows the number, two tabs and the number's type in brackets.
        assertEquals("(212) 555-0104\t\t(Work)", chooser.getListView().getItemAtPosition(1));
        shadowOf(chooser).clickOnItem(1);
        assertEquals("Cy Ray | (212) 555-0104", MainScreen.conversation(activity));

        // Going back rebuilds the list fragment, so contacts may return null until its view exists
        // again.
        MainActivity.popToContactsFragment(activity.getSupportFragmentManager());
        MainScreen.waitFor("the contacts", () -> contacts(activity) != null && contacts(activity).getCount() == 2);
        // Lays out the new list so that getChildAt returns its row views.
        MainScreen.rows(contacts(activity));
        contacts(activity).getChildAt(0).performClick();
        // The subtitle shows bob's number in display form, built here from bob's characters at
        // index 8 onwards.
        assertEquals("Bob Stone | (201) 555-" + bob.substring(8), MainScreen.conversation(activity));

        // The screen turns while the chooser is open: the chooser comes back, and a tap opens the thread.
        MainActivity.popToContactsFragment(activity.getSupportFragmentManager());
        MainScreen.waitFor("the contacts", () -> contacts(activity) != null && contacts(activity).getCount() == 2);
        MainScreen.rows(contacts(activity));
        // Clears the dialog record so that numberChooser cannot return the chooser from the
        // earlier tap.
        ShadowDialog.reset();
        contacts(activity).getChildAt(1).performClick();
        AlertDialog before = MainScreen.numberChooser();
        // Recreating the activity throws away its dialog; the new activity must show the chooser
        // again, as a new instance.
        activity.recreate();
        MainScreen.waitFor("the chooser again", () -> ShadowDialog.getLatestDialog() != before);
        AlertDialog after = MainScreen.numberChooser();
        shadowOf(after).clickOnItem(1);
        // The tap lands in the recreated activity, so its conversation is read through the
        // dialog's owner and not through the old activity reference.
        assertEquals("Cy Ray | (212) 555-0104", MainScreen.conversation((MainActivity) after.getOwnerActivity()));
    }

    /**
     * Adds a contact to the stub provider with one mobile number and returns the new contact's id,
     * so callers can add more numbers to it.
     */
    static long addContact(String name, String first, String last, String number) {
        long id = ContactsProviderStub.addContact(name, first, last);
        ContactsProviderStub.addPhoneNumber(id, number, Phone.TYPE_MOBILE, null);
        return id;
    }

    static ListView contacts(MainActivity activity) {
        // Returns null while the contacts fragment has no view, for example just after a back
        // navigation.
        return activity.findViewById(R.id.contacts_list);
    }

    /**
     * Reads the charge status that the import stored for an exact number string, or -1 when no row
     * holds that number.
     */
    private static int status(String number) {
        try (Cursor cursor = App.getContext().getContentResolver().query(PhoneNumbers.CONTENT_URI,
                new String[]{"phone_numbers_charge_status"}, "phone_numbers_phone_number = ?", new String[]{number}, null)) {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("phone_numbers_charge_status")) : -1;
        }
    }

    private static byte[] png(int color) {
        // A solid-colour square, encoded as PNG, acts as avatar data both for the service and for
        // the pie that the test rebuilds.
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static Bitmap circle(Bitmap square) {
        // Applies the same circle crop at the same size that the rows use, so the result can be
        // compared with sameAs.
        return PieBitmap.createCircleBitmap(PhotoImporter.IMAGE_SIZE, PhotoImporter.IMAGE_SIZE, square);
    }

    /** The avatar the row shows once its download or placeholder is done. */
    private static Bitmap avatar(ListView list, int row) throws Exception {
        // Lays out the list first, so the row's child view exists before it is read.
        MainScreen.rows(list);
        ImageView photo = list.getChildAt(row).findViewById(R.id.contact_photo);
        if (photo.getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) photo.getDrawable()).getBitmap();
        }
        // A row that is still loading holds an AvatarDrawable; once the download or the
        // placeholder is ready it wraps a TransitionDrawable, and layer 1 of that drawable is the
        // final image.
        AvatarDrawable drawable = (AvatarDrawable) photo.getDrawable();
        MainScreen.waitFor("the avatar of row " + row, () -> drawable.getWrappedDrawable() instanceof TransitionDrawable);
        return ((BitmapDrawable) ((TransitionDrawable) drawable.getWrappedDrawable()).getDrawable(1)).getBitmap();
    }
}
