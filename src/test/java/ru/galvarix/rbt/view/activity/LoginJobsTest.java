/*
 * Robolectric tests of the login paths of the tabs screen. Each test runs against its own backend
 * stub, started before the test with the MGN branch stored and stopped after it. Tests drive the
 * UI through JobSteps and AppTestSupport, then check what PreferenceProvider holds: account,
 * session and the remember-me flag. Stub hooks shape the server side before or during a test:
 * setApnCaller for carrier login, expireSessions for a lapsed session.
 */
package ru.galvarix.rbt.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.galvarix.rbt.AppTestSupport.context;
import static ru.galvarix.rbt.AppTestSupport.findShown;
import static ru.galvarix.rbt.AppTestSupport.findText;
import static ru.galvarix.rbt.AppTestSupport.root;
import static ru.galvarix.rbt.AppTestSupport.screenTexts;
import static ru.galvarix.rbt.AppTestSupport.startTabs;
import static ru.galvarix.rbt.AppTestSupport.storeAccount;
import static ru.galvarix.rbt.AppTestSupport.storeBranch;
import static ru.galvarix.rbt.view.activity.JobSteps.clickId;
import static ru.galvarix.rbt.view.activity.JobSteps.logIn;
import static ru.galvarix.rbt.view.activity.JobSteps.openCabinet;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.galvarix.data.datastore.PreferenceProvider;
import ru.galvarix.domain.data.Account;
import ru.galvarix.domain.data.Session;
import ru.galvarix.rbt.AppTestSupport;
import ru.galvarix.rbt.R;
import stubs.backend.BackendStub;

/** A3 carrier login, A4 login, A22 log out, A23 expired session; run from TabsActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private BackendStub backend;

    @Before
    public void setUp() throws IOException {
        // Started before every test, so no test depends on state another test left on the server.
        backend = AppTestSupport.startBackend();
        // Stored before any test starts the activity.
        storeBranch("MGN");
    }

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed.
        AppTestSupport.stopBackend(backend);
    }

    /** A3: with no stored account the start logs in over the carrier network as the caller the stand-in names. */
    @Test
    public void carrierLoginStoresCallerAndSession() throws Exception {
        // Must be set before startTabs, because the carrier login happens during the start itself.
        backend.setApnCaller("79161234567");
        startTabs();
        // A carrier login has no password, so the stored account pairs the full number with an
        // empty string.
        assertEquals(new Account("79161234567", ""), PreferenceProvider.getAccount(context()));
        assertTrue(PreferenceProvider.hasSession(context()));
    }

    /** A3: the stand-in refusing leaves the app without account, the cabinet asking to log in. */
    @Test
    public void carrierLoginRefusedLeavesNoAccount() throws Exception {
        // No setApnCaller here, so the stub refuses the carrier login.
        TabsActivity activity = startTabs();
        assertEquals(Account.NO_ACCOUNT, PreferenceProvider.getAccount(context()));
        openCabinet(activity);
        // The login hint is what a logged-out cabinet shows in place of the account.
        assertNotNull(findShown(root(activity), R.id.cabinet_hint_color));
    }

    /** A4: phone and password with remember me: account and session stored, the form filled again next time. */
    @Test
    public void loginByPasswordRemembered() throws Exception {
        TabsActivity activity = startTabs();
        openCabinet(activity);
        clickId(activity, R.id.cabinet_hint_color);
        // Typed without the leading 7. The account assertion below expects 79161234567, so the 7
        // is added on login.
        JobSteps.type(activity, R.id.user_phone, "9161234567");
        JobSteps.type(activity, R.id.user_password, "123456");
        // Toggles the check box through clickId's performClick branch before the form is sent.
        clickId(activity, R.id.remember_me);
        clickId(activity, R.id.action_login);

        assertEquals(new Account("79161234567", "123456"), PreferenceProvider.getAccount(context()));
        assertTrue(PreferenceProvider.hasSession(context()));
        // The cabinet shows the logged-in number with a plus and the full 7-prefixed form.
        assertNotNull(findText(root(activity), "+79161234567"));
        assertTrue(PreferenceProvider.isRememberMeOn(context()));
        // The cached login keeps the form's 10-digit form, 9161234567, while getAccount above
        // holds 79161234567.
        assertEquals("9161234567", PreferenceProvider.getAccountCached(context()).getLogin());
    }

    /** A4: a wrong password shows its message and stores nothing. */
    @Test
    public void wrongPasswordShowsItsMessage() throws Exception {
        TabsActivity activity = startTabs();
        // The password 999999 differs from the 123456 that the other tests log in with.
        logIn(activity, "9161234567", "999999");
        assertNotNull(findShown(root(activity), R.id.wrong_password));
        assertEquals(Account.NO_ACCOUNT, PreferenceProvider.getAccount(context()));
    }

    /** A4: an unknown number and a number too short show the phone message. */
    @Test
    public void wrongPhoneShowsItsMessage() throws Exception {
        TabsActivity activity = startTabs();
        logIn(activity, "9160000000", "123456");
        assertNotNull(findShown(root(activity), R.id.wrong_phone));

        // The form stays open after the first failure, so only the phone is retyped; the password
        // field keeps 123456. The new number has 8 digits against the 10 of a full one.
        JobSteps.type(activity, R.id.user_phone, "91612345");
        clickId(activity, R.id.action_login);
        assertNotNull(findShown(root(activity), R.id.wrong_phone));
        assertEquals(Account.NO_ACCOUNT, PreferenceProvider.getAccount(context()));
    }

    /** A22: log out in the cabinet clears account and session; the cabinet asks to log in. */
    @Test
    public void logoutClearsAccount() throws Exception {
        // Stored before the start, so the app starts logged in with this password.
        storeAccount("79161234567", "123456");
        TabsActivity activity = startTabs();
        openCabinet(activity);
        clickId(activity, R.id.action_remove_account);
        assertEquals(Account.NO_ACCOUNT, PreferenceProvider.getAccount(context()));
        assertEquals(Session.NO_SESSION, PreferenceProvider.getSession(context()));
        assertNotNull(findShown(root(activity), R.id.cabinet_hint_color));
    }

    /** A23: a carrier-login session that expired cannot be renewed: my tones lead to the login screen. */
    @Test
    public void expiredCarrierSessionAsksLogin() throws Exception {
        backend.setApnCaller("79161234567");
        TabsActivity activity = startTabs();
        // Expired after the start, so the carrier session first exists and then lapses while the
        // app still holds it.
        backend.expireSessions();
        openCabinet(activity);
        clickId(activity, R.id.action_my_melodies);
        // The list of screen texts is the failure message, so a failing run shows what was on
        // screen instead of the login button.
        assertNotNull(screenTexts(root(activity)), findShown(root(activity), R.id.action_login));
    }

    /** A23: with a stored password an expired session is renewed by logging in again. */
    @Test
    public void expiredSessionRenewedWithPassword() throws Exception {
        storeAccount("79161234567", "123456");
        TabsActivity activity = startTabs();
        openCabinet(activity);
        clickId(activity, R.id.action_my_melodies);
        // Read after my tones loaded, so this is the session from the first login.
        String before = PreferenceProvider.getSession(context()).getId();
        backend.expireSessions();
        // Asks for the list again after expiry. The tone name can only appear if the app logged in
        // anew.
        clickId(activity, R.id.btn_melodies);
        assertNotNull(findText(root(activity), "Летний вечер"));
        // A different id shows that the session was replaced, not reused.
        assertTrue(!before.equals(PreferenceProvider.getSession(context()).getId()));
    }
}
