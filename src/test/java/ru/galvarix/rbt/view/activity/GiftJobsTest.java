/*
 * Tests gifting a tone from its details screen, either to a typed number or to a contact picked
 * from the phone book. setUp starts a BackendStub, stores branch MGN and an account, starts
 * TabsActivity and opens Город огней's gift screen through Подарить, so each test begins there.
 * PhoneBook is a ContentProvider that only paidGiftToContact registers under the contacts
 * authority; it answers a contacts query and a phone query. Billing stays unpaid unless a test
 * calls setPaid(true) before gifting.
 */
package ru.galvarix.rbt.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.galvarix.rbt.AppTestSupport.clickText;
import static ru.galvarix.rbt.AppTestSupport.findShown;
import static ru.galvarix.rbt.AppTestSupport.findText;
import static ru.galvarix.rbt.AppTestSupport.root;
import static ru.galvarix.rbt.AppTestSupport.screenTexts;
import static ru.galvarix.rbt.AppTestSupport.settle;
import static ru.galvarix.rbt.AppTestSupport.startTabs;
import static ru.galvarix.rbt.AppTestSupport.storeAccount;
import static ru.galvarix.rbt.AppTestSupport.storeBranch;
import static ru.galvarix.rbt.view.activity.JobSteps.clickId;
import static ru.galvarix.rbt.view.activity.JobSteps.type;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.galvarix.rbt.AppTestSupport;
import ru.galvarix.rbt.R;
import stubs.backend.BackendStub;

/** A14: gift a tone to a typed number or a phone-book contact; billing unpaid unless set paid here. */
@RunWith(RobolectricTestRunner.class)
public class GiftJobsTest {
    private BackendStub backend;
    private TabsActivity activity;

    /** The phone book: one contact with one number. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes whatever columns the caller projects, but the rows are filled by
            // position. They line up only if the projection lists the columns in the matching
            // order, and a projection of another length makes addRow throw.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                cursor.addRow(new Object[]{7, "Мама"});
            } else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) && "7".equals(args[0])) {
                cursor.addRow(new Object[]{"+7 (916) 987-65-43", 1, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.startBackend();
        storeBranch("MGN");
        storeAccount("79161234567", "123456");
        activity = startTabs();
        clickText(root(activity), "Хиты");
        clickText(root(activity), "Город огней");
        // Every test starts on this gift screen, and all later lookups go through the same
        // activity.
        clickText(root(activity), "Подарить");
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend(backend);
    }

    /** A14: to a typed number, unpaid: the refusal is shown; back on the gift screen, paid, the tone is gifted. */
    @Test
    public void unpaidGiftRefused() throws Exception {
        type(activity, R.id.phone_number, "9169876543");
        clickId(activity, R.id.action_gift_wide);
        TextView description = findShown(root(activity), R.id.description);
        // Unpaid, the description shows the raw refusal key.
        assertEquals("igapi.billing.unpaid", description.getText().toString());

        // back on the gift screen, the tone is there to gift again
        clickText(root(activity), "Продолжить");
        // Paid is set after the refusal is dismissed, and the number is typed again before the
        // second attempt.
        backend.setPaid(true);
        type(activity, R.id.phone_number, "9169876543");
        clickId(activity, R.id.action_gift_wide);
        // A sent gift is recognised by the label_gift_sent text on screen.
        assertNotNull(screenTexts(root(activity)), findText(root(activity), activity.getString(R.string.label_gift_sent)));
    }

    /** A14: to a contact found in the phone book, paid: its number is taken and the tone gifted. */
    @Test
    public void paidGiftToContact() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // READ_CONTACTS is granted and PhoneBook is registered before the picker opens, so the app
        // reads the contacts from this provider.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        backend.setPaid(true);

        clickId(activity, R.id.contacts_icon);
        SearchView search = findShown(root(activity), R.id.btn_search);
        // setQuery with submit false only enters the text. settle lets the filtered list appear
        // before the contact is tapped.
        search.setQuery("ма", false);
        settle();
        clickText(root(activity), "Мама");
        // The phone field holds the number in a different format from the provider's value, with
        // the parentheses gone, which shows it was taken from the contact and reformatted.
        assertEquals(screenTexts(root(activity)), "+7 916 987-65-43",
                ((TextView) findShown(root(activity), R.id.phone_number)).getText().toString());
        clickId(activity, R.id.action_gift_wide);
        assertNotNull(screenTexts(root(activity)), findText(root(activity), activity.getString(R.string.label_gift_sent)));
    }
}
