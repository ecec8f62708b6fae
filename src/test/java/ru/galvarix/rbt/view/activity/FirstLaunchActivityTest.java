package ru.galvarix.rbt.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.galvarix.rbt.AppTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.galvarix.data.datastore.PreferenceProvider;
import ru.galvarix.rbt.R;
import stubs.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FirstLaunchActivityTest {
    private BackendStub backend;

    @Before
    public void start() throws IOException {
        backend = startBackend();
    }

    @After
    public void stop() {
        stopBackend(backend);
    }

    /**
     * A2's start: once the tabs are loaded, a first launch (no branch chosen) opens
     * FirstLaunchActivity, which stays on the branch menu; its settings button opens the
     * network settings.
     */
    @Test
    public void firstLaunchOpensBranchSelection() throws Exception {
        Activity first = startNext(startTabs());
        assertTrue(first instanceof FirstLaunchActivity);
        assertFalse(first.isFinishing());
        assertNotNull(findShown(root(first), R.id.bm_skip_button));

        click(first.findViewById(R.id.bm_settings));
        Intent settings = shadowOf(first).getNextStartedActivity();
        assertNotNull(settings);
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, settings.getAction());
    }

    /**
     * A2: the region list comes from the server; the chosen region is stored, the tabs open
     * and the next requests carry it as x-branch-id (the region's own tab shows).
     */
    @Test
    public void chosenRegionIsStoredAndSent() throws Exception {
        Activity first = startNext(startTabs());
        click(first.findViewById(R.id.bm_call_list));
        assertNotNull(findText(root(first), "Новосибирск"));
        clickText(root(first), "Санкт-Петербург");
        click(first.findViewById(R.id.save_branch_button));

        Activity tabs = startNext(first);
        assertTrue(tabs instanceof TabsActivity);
        assertEquals("SPB", PreferenceProvider.getSelectedBranch(context()));
        assertEquals("SPB", backend.lastBranch());
        assertNotNull(findText(root(tabs), "Питер"));
        assertNull(startNext(tabs));
    }

    /** A2: when the region list can't be loaded, the message shows and skip still works. */
    @Test
    public void regionListFailureLeavesSkip() throws Exception {
        Activity first = startNext(startTabs());
        backend.stop();
        click(first.findViewById(R.id.bm_call_list));
        assertEquals(first.getString(R.string.melody_no_connection), ShadowToast.getTextOfLatestToast());
        click(findShown(root(first), R.id.skip_button));
        assertEquals("MGN", PreferenceProvider.getSelectedBranch(context()));
        assertTrue(startNext(first) instanceof TabsActivity);
    }

    /** A2: skip stores the default region and opens the tabs. */
    @Test
    public void skipStoresTheDefault() throws Exception {
        Activity first = startNext(startTabs());
        click(first.findViewById(R.id.bm_skip_button));
        assertTrue(PreferenceProvider.isBranchSelected(context()));
        assertEquals("MGN", PreferenceProvider.getSelectedBranch(context()));
        Activity tabs = startNext(first);
        assertTrue(tabs instanceof TabsActivity);
        assertNull(findText(root(tabs), "Питер"));
    }

    /**
     * A1: with a branch stored the server's tabs and the fixed catalogue and cabinet tabs are
     * shown, and branch selection is not opened.
     */
    @Test
    public void laterLaunchStaysOnTabs() throws Exception {
        PreferenceProvider.setDefaultBranch(context());
        TabsActivity tabs = startTabs();
        View row = tabs.findViewById(R.id.tabs_row);
        for (String tab : new String[]{"Хиты", "Новинки", "Каталог", "Кабинет"}) {
            assertNotNull(tab, findText(row, tab));
        }
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }
}
