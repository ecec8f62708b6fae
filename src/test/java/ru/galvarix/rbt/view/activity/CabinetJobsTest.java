/*
 * Exercises the cabinet screens of TabsActivity for a logged-in account: listing owned tones and
 * channels, refusing a tone, pausing, resuming, unsubscribing and resubscribing the zg service,
 * and listing another number's tones. setUp starts a BackendStub, stores branch MGN and an
 * account, starts the activity and opens the cabinet, so every test begins on the cabinet screen.
 * Tests that expect success call backend.setPaid(true) first; without it, billing actions are
 * refused and the refusal key appears in the description view. screen and shownText wrap lookups
 * on the activity's root view.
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
import static ru.galvarix.rbt.view.activity.JobSteps.openCabinet;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.galvarix.rbt.AppTestSupport;
import ru.galvarix.rbt.R;
import stubs.backend.BackendStub;

/** Cabinet jobs from TabsActivity: A15 my tones, A16 refuse, A18 services, A20 copy tones. */
@RunWith(RobolectricTestRunner.class)
public class CabinetJobsTest {
    private BackendStub backend;
    private TabsActivity activity;

    /**
     * The order matters: the branch and account are stored before startTabs, and openCabinet needs
     * the started activity.
     */
    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.startBackend();
        storeBranch("MGN");
        storeAccount("79161234567", "123456");
        activity = startTabs();
        openCabinet(activity);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend(backend);
    }

    private View screen() {
        return root(activity);
    }

    /** A15: the account's tones of both services and its channel are listed. */
    @Test
    public void myTonesAndChannels() throws Exception {
        clickId(activity, R.id.action_my_melodies);
        // The zg and pg notes tell which service each expected tone belongs to. Город огней must
        // be absent because this account does not own it.
        assertNotNull(findText(screen(), "Летний вечер"));   // zg
        assertNotNull(findText(screen(), "Гроза"));          // zg
        assertNotNull(findText(screen(), "Slow Motion"));    // pg
        assertNull(findText(screen(), "Город огней"));
        clickId(activity, R.id.btn_channels);
        assertNotNull(findText(screen(), "Радио Хит"));
    }

    /** A16: refusing an owned tone takes it off my tones. */
    @Test
    public void refuseOwnedTone() throws Exception {
        clickId(activity, R.id.action_my_melodies);
        clickText(screen(), "Гроза");
        clickId(activity, R.id.action_delete);
        // Back, then btn_melodies, loads the tone list again. The other zg tone must remain, and
        // only the refused one may be gone.
        clickText(screen(), "Назад");
        clickId(activity, R.id.btn_melodies);
        assertNotNull(findText(screen(), "Летний вечер"));
        assertNull(screenTexts(screen()), findText(screen(), "Гроза"));
    }

    /** A18: the states are shown; paid, the zg switch pauses and resumes the service. */
    @Test
    public void servicesPauseAndResume() throws Exception {
        backend.setPaid(true);
        clickId(activity, R.id.action_my_services);
        // With paid set, the screen first shows zg on and pg off. These states are read from the
        // two switcher texts after btn_pg switches tabs.
        assertEquals(activity.getString(R.string.services_tumb_on), shownText(R.id.zg_services_switcher_text));
        clickId(activity, R.id.btn_pg);
        assertEquals(activity.getString(R.string.services_tumb_off), shownText(R.id.pg_services_switcher_text));

        clickId(activity, R.id.btn_zg);
        // Each touch of the zg switcher toggles it. Two touches go on, off, on, so both a paid
        // pause and a paid resume are checked.
        touch(findShown(screen(), R.id.zg_services_switcher));
        assertEquals(activity.getString(R.string.services_tumb_off), shownText(R.id.zg_services_switcher_text));
        touch(findShown(screen(), R.id.zg_services_switcher));
        assertEquals(activity.getString(R.string.services_tumb_on), shownText(R.id.zg_services_switcher_text));
    }

    /** A18: unpaid, pausing and unsubscribing are refused and the refusal shown. */
    @Test
    public void unpaidPauseAndUnsubscribeRefused() throws Exception {
        clickId(activity, R.id.action_my_services);
        touch(findShown(screen(), R.id.zg_services_switcher));
        // Unpaid, the first touch is refused and the description shows the refusal key instead of
        // the state changing.
        assertEquals("igapi.billing.unpaid", shownText(R.id.description));

        clickText(screen(), "Продолжить");
        // Unsubscribing takes two steps: zg_services_cancel_button opens the refuse screen and
        // services_cancel_button confirms. The refusal appears only after the confirm.
        clickId(activity, R.id.zg_services_cancel_button);
        clickId(activity, R.id.services_cancel_button);
        assertEquals("igapi.billing.unpaid", shownText(R.id.description));
    }

    /** A18: unsubscribe zg (its own screen), then subscribe it again; paid. */
    @Test
    public void unsubscribeAndSubscribe() throws Exception {
        backend.setPaid(true);
        clickId(activity, R.id.action_my_services);
        clickId(activity, R.id.zg_services_cancel_button);
        // The refuse screen is recognised by its refuse_zg text.
        assertNotNull(findText(screen(), activity.getString(R.string.refuse_zg)));
        clickId(activity, R.id.services_cancel_button);
        // A cancelled service shows services_tumb_canceled, a different state from the paused
        // services_tumb_off.
        assertEquals(activity.getString(R.string.services_tumb_canceled), shownText(R.id.zg_services_switcher_text));

        // Touching the switcher of a cancelled service leads to the subscribe screen rather than
        // toggling it.
        touch(findShown(screen(), R.id.zg_services_switcher));
        clickId(activity, R.id.services_subscribe_button);
        assertEquals(activity.getString(R.string.services_tumb_on), shownText(R.id.zg_services_switcher_text));
    }

    /** A20: the tones and channels of another number are listed. */
    @Test
    public void copyTonesOfAnotherPhone() throws Exception {
        clickId(activity, R.id.action_copy_tone);
        JobSteps.type(activity, R.id.copy_phone, "9169876543");
        clickId(activity, R.id.copy_button);
        // The copied number's channel is listed first. Its tones appear only after btn_melodies
        // switches to the tone list.
        assertNotNull(screenTexts(screen()), findText(screen(), "Рок-волна"));
        clickId(activity, R.id.btn_melodies);
        assertNotNull(screenTexts(screen()), findText(screen(), "Northern Lights"));
    }

    /**
     * Returns the shown view's text, or all the screen's texts when that view is not shown, so a
     * failing assertEquals displays the whole screen instead of throwing NullPointerException.
     */
    private String shownText(int id) {
        TextView view = findShown(screen(), id);
        return view == null ? screenTexts(screen()) : view.getText().toString();
    }

}
