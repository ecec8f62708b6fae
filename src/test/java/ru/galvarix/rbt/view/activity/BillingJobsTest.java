/*
 * Drives TabsActivity through buying a tone, a channel and a music box against a BackendStub,
 * checking both the refusal and the success of each purchase. Each test stores branch MGN in
 * setUp, usually stores an account, opens the item through openToneDetails or openCatalogueList,
 * presses a buy control and reads the outcome through errorText or findShown. The backend's paid
 * flag is shared state that a test can flip part-way through, so the same screen is first refused
 * and then accepted without restarting the activity. tearDown stops the backend after every test.
 */
package ru.galvarix.rbt.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static ru.galvarix.rbt.AppTestSupport.clickText;
import static ru.galvarix.rbt.AppTestSupport.findShown;
import static ru.galvarix.rbt.AppTestSupport.findText;
import static ru.galvarix.rbt.AppTestSupport.root;
import static ru.galvarix.rbt.AppTestSupport.screenTexts;
import static ru.galvarix.rbt.AppTestSupport.startTabs;
import static ru.galvarix.rbt.AppTestSupport.storeAccount;
import static ru.galvarix.rbt.AppTestSupport.storeBranch;
import static ru.galvarix.rbt.view.activity.JobSteps.clickId;
import static ru.galvarix.rbt.view.activity.JobSteps.touch;

import android.widget.TextView;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.galvarix.rbt.AppTestSupport;
import ru.galvarix.rbt.R;
import stubs.backend.BackendStub;

/** A13: buying a tone, a channel and a box from TabsActivity; the billing stand-in answers unpaid unless set paid here. */
@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {
    /**
     * Started fresh in setUp and stopped in tearDown, so setPaid and setApnCaller calls never
     * carry over from one test to the next.
     */
    private BackendStub backend;
    /**
     * Assigned by each test, directly or through openToneDetails, rather than in setUp, so a test
     * can store an account or set the backend before the activity starts.
     */
    private TabsActivity activity;

    @Before
    public void setUp() throws IOException {
        backend = AppTestSupport.startBackend();
        storeBranch("MGN");
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend(backend);
    }

    /**
     * Starts a new TabsActivity into the activity field, then taps the tab and the tone by their
     * visible text. Every caller here stores the account and sets the backend before calling it.
     */
    private void openToneDetails(String tab, String tone) throws Exception {
        activity = startTabs();
        clickText(root(activity), tab);
        clickText(root(activity), tone);
    }

    /**
     * Returns the text of the shown description view, which holds the error key such as
     * igapi.billing.unpaid. When no description is shown, it returns all the screen's texts
     * instead, so a failing assertEquals prints what was actually on screen rather than throwing
     * NullPointerException.
     */
    private String errorText() {
        TextView description = findShown(root(activity), R.id.description);
        return description == null ? screenTexts(root(activity)) : description.getText().toString();
    }

    /** A13: unpaid, the refusal is shown and the tone is still offered for sale, not owned. */
    @Test
    public void unpaidToneRefused() throws Exception {
        storeAccount("79161234567", "123456");
        openToneDetails("Хиты", "Город огней");
        clickId(activity, R.id.action_buy);
        assertEquals("igapi.billing.unpaid", errorText());
        clickText(root(activity), "Продолжить");
        // After the refusal is dismissed, the buy action still being shown proves the tone was not
        // marked as owned. The screen texts serve as the failure message.
        assertNotNull(screenTexts(root(activity)), findShown(root(activity), R.id.action_buy));
    }

    /** A13: paid (set by the test) the tone is bought and the content-added screen shows. */
    @Test
    public void paidToneAdded() throws Exception {
        storeAccount("79161234567", "123456");
        // The paid flag is set before the buy click, and here even before the activity starts.
        backend.setPaid(true);
        openToneDetails("Хиты", "Город огней");
        clickId(activity, R.id.action_buy);
        TextView title = findShown(root(activity), R.id.success_title);
        assertNotNull(screenTexts(root(activity)), title);
        // The title is compared with the melody_added string resource, not a literal, so the check
        // follows the app's own resources.
        assertEquals(activity.getString(R.string.melody_added), title.getText().toString());
    }

    /** A13: a channel: unpaid refused and still for sale; paid connected (refuse offered instead). */
    @Test
    public void channelBought() throws Exception {
        storeAccount("79161234567", "123456");
        activity = startTabs();
        // This test starts the activity itself because openCatalogueList only navigates within an
        // activity that already exists.
        openCatalogueList("Каналы", "Рок-волна");
        clickId(activity, R.id.action_purchase);
        assertEquals("igapi.billing.unpaid", errorText());

        clickText(root(activity), "Продолжить");
        // Once the refusal is dismissed, the channel is opened again from the list before the
        // second, paid attempt.
        clickText(root(activity), "Рок-волна");
        backend.setPaid(true);
        clickId(activity, R.id.action_purchase);
        // Success shows as the purchase action disappearing and the refuse action appearing in its
        // place, not as a separate success screen.
        assertNull(findShown(root(activity), R.id.action_purchase));
        assertNotNull(findShown(root(activity), R.id.action_refuse));
    }

    /** A13: a music box, paid: bought, the buy button gone. */
    @Test
    public void boxBought() throws Exception {
        storeAccount("79161234567", "123456");
        backend.setPaid(true);
        activity = startTabs();
        openCatalogueList("Коробки", "Романтика");
        clickId(activity, R.id.action_purchase);
        // A bought box is recognised by the purchase action being gone while the box's name is
        // still shown.
        assertNull(screenTexts(root(activity)), findShown(root(activity), R.id.action_purchase));
        assertNotNull(findText(root(activity), "Романтика"));
    }

    /**
     * A13 with no service: the service check leads to the agreement, then to subscribing; unpaid the
     * subscription is refused and the refusal shown, paid it is made and the tone is then bought.
     */
    @Test
    public void withoutServiceAgreementAndSubscription() throws Exception {
        // No account is stored here. The backend is given a caller number instead, and that caller
        // has no service, so pressing buy leads first to the agreement (action_accept) rather than
        // to a purchase.
        backend.setApnCaller("79160000055");
        openToneDetails("Хиты", "Город огней");
        clickId(activity, R.id.action_buy);
        clickId(activity, R.id.action_accept);
        // Touching the zg switcher of the missing service opens the subscribe screen, recognised
        // by its subscribe_zg text.
        touch(findShown(root(activity), R.id.zg_services_switcher));
        assertNotNull(screenTexts(root(activity)), findText(root(activity), activity.getString(R.string.subscribe_zg)));

        clickId(activity, R.id.services_subscribe_button);
        assertEquals("igapi.billing.unpaid", errorText());
        clickText(root(activity), "Продолжить");

        backend.setPaid(true);
        clickId(activity, R.id.services_subscribe_button);
        // A successful subscription shows as the zg switcher text changing to services_tumb_on.
        assertEquals(activity.getString(R.string.services_tumb_on),
                ((TextView) findShown(root(activity), R.id.zg_services_switcher_text)).getText().toString());

        // Going back returns to the tone details. Buying now reaches success_title because the
        // service exists.
        clickText(root(activity), "Назад");
        clickId(activity, R.id.action_buy);
        assertNotNull(screenTexts(root(activity)), findShown(root(activity), R.id.success_title));
    }

    /**
     * Navigates from the Каталог tab to the named list and item in the current activity. The first
     * time a list is opened, an info screen appears instead of the list; this is detected by the
     * item text being absent. Продолжить dismisses that screen, and the list must then be tapped
     * again. For example, the first call in channelBought meets the info screen, while a later
     * visit in the same activity would go straight to the item.
     */
    private void openCatalogueList(String list, String item) throws Exception {
        clickText(root(activity), "Каталог");
        clickText(root(activity), list);
        if (findText(root(activity), item) == null) {
            // first visit: the list's info screen, then the list
            clickText(root(activity), "Продолжить");
            clickText(root(activity), list);
        }
        clickText(root(activity), item);
    }

}
