package ru.galvarix.rbt.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.galvarix.rbt.AppTestSupport.findShown;
import static ru.galvarix.rbt.AppTestSupport.findText;
import static ru.galvarix.rbt.AppTestSupport.root;
import static ru.galvarix.rbt.AppTestSupport.screenTexts;
import static ru.galvarix.rbt.AppTestSupport.startTabs;
import static ru.galvarix.rbt.AppTestSupport.storeBranch;
import static ru.galvarix.rbt.view.activity.JobSteps.clickId;
import static ru.galvarix.rbt.view.activity.JobSteps.openCabinet;
import static ru.galvarix.rbt.view.activity.JobSteps.type;

import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.galvarix.rbt.AppTestSupport;
import ru.galvarix.rbt.R;
import stubs.backend.BackendStub;

/** A5 registration and A6 password recovery from the cabinet's login screen. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {
    /** The answer of the stand-in's first captcha (stubs/data/backend.json). */
    private static final String CAPTCHA = "4721";

    private BackendStub backend;
    private TabsActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.startBackend();
        storeBranch("MGN");
        activity = startTabs();
        openCabinet(activity);
        clickId(activity, R.id.cabinet_hint_color);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend(backend);
    }

    private void send(String phone, String code) throws InterruptedException {
        type(activity, R.id.user_phone, phone);
        type(activity, R.id.user_code, code);
        clickId(activity, R.id.action_register);
    }

    private void openRegistration() throws InterruptedException {
        clickId(activity, R.id.action_register);
        clickId(activity, R.id.agreement);
    }

    /** A5: captcha shown; a new number is registered (service check, subscribe) and the password sent by SMS. */
    @Test
    public void registerNewNumber() throws Exception {
        openRegistration();
        ImageView captcha = findShown(root(activity), R.id.captcha_pic);
        assertNotNull(captcha.getDrawable());
        send("9160000011", CAPTCHA);
        assertNotNull(screenTexts(root(activity)), findText(root(activity), activity.getString(R.string.label_sms_sent)));
        assertNotNull(backend.lastSms("79160000011"));

        // continue: back to the login form (it reads the number stored for it)
        clickId(activity, R.id.action_continue);
        assertNotNull(findShown(root(activity), R.id.action_login));
    }

    /** A5: once a captcha request has failed (server away), the next request shows the new captcha. */
    @Test
    public void captchaAfterAFailedRequest() throws Exception {
        openRegistration();
        int port = backend.port();
        backend.stop();
        clickId(activity, R.id.refresh_captcha);
        backend = BackendStub.start(port);
        clickId(activity, R.id.action_continue); // the error screen, back to the form
        clickId(activity, R.id.refresh_captcha);
        assertNotNull(findShown(root(activity), R.id.captcha_pic));
        assertNull(findShown(root(activity), R.id.captcha_preloader));
    }

    /** A5: a number with the service on is told it is registered already. */
    @Test
    public void alreadyRegistered() throws Exception {
        openRegistration();
        send("9161234567", CAPTCHA);
        assertNotNull(screenTexts(root(activity)), findText(root(activity), activity.getString(R.string.zg_already_registered)));
        assertNull(backend.lastSms("79161234567"));
    }

    /** A5: a wrong captcha answer shows its message; nothing is registered. */
    @Test
    public void registerWrongCaptcha() throws Exception {
        openRegistration();
        send("9160000011", "0000");
        assertNotNull(findShown(root(activity), R.id.wrong_code));
        assertNull(backend.lastSms("79160000011"));
    }

    /** A5: a number too short for the service check shows its message and unlocks the form. */
    @Test
    public void registerTooShortNumber() throws Exception {
        openRegistration();
        send("90355", CAPTCHA);
        assertNotNull(findShown(root(activity), R.id.wrong_phone));
        assertTrue(findShown(root(activity), R.id.action_register).isEnabled());
    }

    /** A6: recovery sends the password by SMS and shows the success screen. */
    @Test
    public void recoverPassword() throws Exception {
        clickId(activity, R.id.action_recover);
        send("9161234567", CAPTCHA);
        assertNotNull(findText(root(activity), activity.getString(R.string.label_sms_sent)));
        assertEquals("Пароль: 123456", backend.lastSms("79161234567"));
    }

    /** A6: a wrong captcha answer shows its message. */
    @Test
    public void recoverWrongCaptcha() throws Exception {
        clickId(activity, R.id.action_recover);
        send("9161234567", "0000");
        assertNotNull(findShown(root(activity), R.id.wrong_code));
        assertNull(backend.lastSms("79161234567"));
    }
}
