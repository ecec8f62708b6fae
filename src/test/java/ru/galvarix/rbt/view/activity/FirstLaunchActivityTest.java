package ru.galvarix.rbt.view.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.galvarix.data.datastore.PreferenceProvider;
import ru.galvarix.data.net.RestApiImpl;
import ru.galvarix.rbt.R;
import stubs.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchActivityTest {
    private BackendStub backend;

    @Before
    public void startBackend() throws IOException {
        backend = BackendStub.start(0);
        System.setProperty(RestApiImpl.API_ADDRESS_SETTING, "http://127.0.0.1:" + backend.port());
    }

    @After
    public void stopBackend() {
        System.clearProperty(RestApiImpl.API_ADDRESS_SETTING);
        backend.stop();
    }

    /**
     * A2's start: once the tabs are loaded, a first launch (no branch chosen) opens
     * FirstLaunchActivity, which stays on the branch menu.
     */
    @Test
    public void firstLaunchOpensBranchSelection() throws InterruptedException {
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
            next = shadowOf(tabs).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(FirstLaunchActivity.class.getName(), next.getComponent().getClassName());

        FirstLaunchActivity first = Robolectric.buildActivity(FirstLaunchActivity.class, next).setup().get();
        assertFalse(first.isFinishing());
        assertNotNull(first.findViewById(R.id.bm_skip_button));
    }

    /**
     * With a branch stored the loaded tabs are shown and branch selection is not opened.
     */
    @Test
    public void laterLaunchStaysOnTabs() throws InterruptedException {
        PreferenceProvider.setDefaultBranch(RuntimeEnvironment.getApplication());
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        ViewGroup tabsRow = (ViewGroup) tabs.findViewById(R.id.tabs_row);
        for (int i = 0; i < 200 && tabsRow.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(tabsRow.getChildCount() > 0);
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }
}
