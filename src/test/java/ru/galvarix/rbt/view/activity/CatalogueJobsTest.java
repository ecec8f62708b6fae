/*
 * Walks the browsing flows of TabsActivity without a login: server tabs with paging, catalogue
 * categories, channels and boxes, search, a tone's artist list, and favourites. Each test gets a
 * fresh BackendStub, branch MGN and a started TabsActivity whose root view is kept in root. All
 * navigation is by visible text or view id, starting from that root. Some checks read the
 * backend's request counts or the app's DataBaseHelper to confirm effects that are not on screen.
 * The Config qualifier fixes screen size and density, so what is laid out, and therefore found by
 * findText, does not depend on the default device.
 */
package ru.galvarix.rbt.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.galvarix.rbt.AppTestSupport.*;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.galvarix.data.datastore.DataBaseHelper;
import ru.galvarix.rbt.R;
import stubs.backend.BackendStub;

/**
 * Browsing jobs (A7-A11, A19) from TabsActivity against the backend stand-in, region MGN, no login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CatalogueJobsTest {
    private BackendStub backend;
    /**
     * Captured once in start; every lookup in the tests searches from it.
     */
    private View root;

    @Before
    public void start() throws Exception {
        backend = startBackend();
        storeBranch("MGN");
        root = root(startTabs());
    }

    @After
    public void stop() {
        stopBackend(backend);
    }

    /** A7: a server tab lists its tones, four a page; the next page follows at the list's end. */
    @Test
    public void tabListsTonesPageByPage() throws Exception {
        clickText(root, "Хиты");
        assertNotNull(findText(root, "Летний вечер"));
        // the eighth tone of the bundle comes with the second page
        assertNotNull(screenTexts(root), findText(root, "Шум"));
    }

    /** A8: categories (asked once per load), their sub-categories and a sub-category's tones; channels; boxes. */
    @Test
    public void catalogueListsFillFromTheirEndpoints() throws Exception {
        clickText(root, "Каталог");
        // Exactly one Рок entry shows the category grid was not filled twice.
        assertEquals(1, findTexts(root, "Рок").size());
        assertNotNull(findText(root, "Наш город"));
        // Records the request count after the first load. settle lets pending work run, and an
        // unchanged count afterwards shows the grid did not ask again.
        int loads = backend.requests("showcase/catalogues");
        settle(); // the grid stays on screen: no more requests
        assertEquals(loads, backend.requests("showcase/catalogues"));
        clickText(root, "Поп");
        assertNotNull(findText(root, "Зарубежный поп"));
        clickText(root, "Русский поп");
        assertNotNull(findText(root, "Кот на крыше"));

        clickText(root, "Каталог");
        clickText(root, "Каналы");
        clickText(root, "Продолжить"); // the channel info, shown once
        clickText(root, "Каналы");
        assertNotNull(findText(root, "Рок-волна"));
        assertNull(findText(root, "Невская волна")); // another region's
        clickText(root, "Коробки");
        clickText(root, "Продолжить");
        clickText(root, "Коробки");
        assertNotNull(findText(root, "Романтика"));
    }

    /** A9: a channel and a box list their tones; the heart stores the channel as a favourite. */
    @Test
    public void channelAndBoxListTheirTones() throws Exception {
        clickText(root, "Каталог");
        clickText(root, "Каналы");
        clickText(root, "Продолжить");
        clickText(root, "Каналы");
        clickText(root, "Радио Хит");
        assertNotNull(findText(root, "Город огней"));
        click(findShown(root, R.id.btn_like));
        // The heart is checked in the local database rather than on screen: the favourite channel
        // list must hold 301, the id expected for Радио Хит.
        assertTrue(DataBaseHelper.getInstance(context()).getFavoriteChannelsList().contains(301));

        clickText(root, "Каталог");
        clickText(root, "Коробки");
        clickText(root, "Продолжить");
        clickText(root, "Коробки");
        clickText(root, "Весёлый набор");
        assertNotNull(findText(root, "Возьми трубку"));
    }

    /** A10: the header search lists matching tones, or says nothing was found; an empty search text clears the list. */
    @Test
    public void searchListsMatchingTones() throws Exception {
        clickText(root, "Каталог");
        clickText(root, "Найти");
        EditText input = findShown(root, R.id.search_input);
        input.setText("Mira");
        // The search is triggered as the keyboard's search key would trigger it, through
        // onEditorAction. settle runs the resulting request before the asserts.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        // Mira matches Northern Lights but not Летний вечер, so the list holds only the matching
        // tones.
        assertNotNull(findText(root, "Northern Lights"));
        assertNull(findText(root, "Летний вечер"));

        input.setText("Бетховен");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        // A query with no matches shows search_failed instead of a list.
        assertNotNull(findShown(root, R.id.search_failed));

        input.setText("");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        // After an empty search, the earlier match must be gone, showing the list was cleared
        // rather than left as it was.
        assertNull(findText(root, "Northern Lights"));
    }

    /** A11: a tone's details list more tones of its artist. */
    @Test
    public void detailsListTheArtistsTones() throws Exception {
        clickText(root, "Хиты");
        clickText(root, "Летний вечер");
        assertNotNull(findText(root, "Город огней"));
        // Дождь is in the same tab but by another artist, so its absence shows the details list is
        // limited to this tone's artist.
        assertNull(findText(root, "Дождь"));
    }

    /** A19: a tone's heart without login; Cabinet, Favourites lists it. */
    @Test
    public void favouriteToneListedWithoutLogin() throws Exception {
        clickText(root, "Хиты");
        // The action_fave looked up near the Дождь text is clicked, so that tone's heart is
        // pressed rather than the first heart on screen.
        click(near(findText(root, "Дождь"), R.id.action_fave));
        clickText(root, "Кабинет");
        clickText(root, "Избранное");
        assertNotNull(screenTexts(root), findText(root, "Дождь"));
        // Летний вечер, also in Хиты, must not appear, so only the hearted tone was stored.
        assertFalse(screenTexts(root).contains("Летний вечер"));
    }
}
