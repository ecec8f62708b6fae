/*
 * Two Robolectric checks on TabsActivity startup. The first shows the connection error view
 * replacing the splash while no server answers, and the tabs loading on retry once one does. The
 * second shows the rate prompt opening only on the third launch. The first test manages its own
 * backend stub; the second starts none.
 */
package ru.galvarix.rbt.view.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.galvarix.rbt.AppTestSupport;
import ru.galvarix.rbt.R;
import stubs.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class TabsActivityTest {

    /**
     * A1/A23: the tabs cannot be loaded without a server, so the splash gives way to the retry
     * view; once the server answers, retrying loads the tabs.
     */
    @Test
    public void withoutServerShowsRetryViewAndRetryLoadsTheTabs() throws Exception {
        // Started and stopped at once to get a port on which no server answers. BackendStub.start
        // brings a server back on that same port later.
        BackendStub backend = AppTestSupport.startBackend();
        int port = backend.port();
        backend.stop();
        try {
            TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
            View errorView = activity.findViewById(R.id.connection_error);
            View splash = activity.findViewById(R.id.loading_splash);
            // The error view appears only after the failed request is handled, so the test polls
            // instead of asserting right away.
            waitUntilVisible(errorView);
            assertEquals(View.VISIBLE, errorView.getVisibility());
            assertEquals(View.GONE, splash.getVisibility());

            // Same port as before, so the retry reaches the new server.
            backend = BackendStub.start(port);
            AppTestSupport.click(errorView.findViewById(R.id.action_continue));
            assertEquals(View.GONE, errorView.getVisibility());
            assertNotNull(AppTestSupport.findText(AppTestSupport.root(activity), "Кабинет"));
        } finally {
            // Stops whichever server the variable holds, the restarted one if the test got that
            // far.
            AppTestSupport.stopBackend(backend);
        }
    }

    /**
     * A1: the rate prompt counts launches and opens on the third one.
     */
    @Test
    public void ratePromptOpensOnTheThirdLaunch() {
        // Launches one and two build full activities and must show no alert.
        for (int launch = 1; launch <= 2; launch++) {
            Robolectric.buildActivity(TabsActivity.class).setup();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        Robolectric.buildActivity(TabsActivity.class).setup();
        ShadowAlertDialog prompt = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Оцените, пожалуйста, приложение", prompt.getMessage().toString());
    }

    private static void waitUntilVisible(View view) throws InterruptedException {
        // Tries up to 200 rounds of 50 ms, about 10 s, and idles the main looper each round so
        // posted UI updates run. It returns quietly on timeout, leaving the next assertion to
        // report the failure.
        for (int i = 0; i < 200 && view.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }
}
