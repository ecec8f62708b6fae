/*
 * Covers the help screens and the two network error messages of TabsActivity. start opens the
 * activity with branch MGN against a fresh BackendStub and keeps its root view. Tests reach help
 * through the cabinet, or break the connection or slow the backend before a tab's request.
 */
package ru.galvarix.rbt.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.galvarix.rbt.AppTestSupport.*;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.galvarix.rbt.R;
import stubs.backend.BackendStub;

/**
 * A21 (help screens) and A23 (no connection, time-out) from TabsActivity, region MGN, no login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HelpAndErrorsTest {
    private BackendStub backend;
    private TabsActivity tabs;
    private View root;

    @Before
    public void start() throws Exception {
        backend = startBackend();
        storeBranch("MGN");
        tabs = startTabs();
        root = root(tabs);
    }

    @After
    public void stop() {
        stopBackend(backend);
    }

    /** A21: Cabinet, Help: the app's version; links start their intents; about the services. */
    @Test
    public void helpShowsVersionLinksAndServices() throws Exception {
        clickText(root, "Кабинет");
        clickText(root, "Помощь");
        assertNotNull(findText(root, "Версия 1.0"));
        // Each link must start an ACTION_VIEW intent with data. getNextStartedActivity takes one
        // recorded intent per pass, pairing each intent with its link.
        for (String link : new String[]{"Вопросы и ответы", "Приложения оператора", "Другие наши приложения"}) {
            clickText(root, link);
            Intent intent = shadowOf(tabs).getNextStartedActivity();
            assertEquals(link, Intent.ACTION_VIEW, intent.getAction());
            assertNotNull(link, intent.getData());
        }
        clickText(root, "Об услугах");
        clickText(root, "Мелодия ожидания");
        WebView text = findShown(root, R.id.faq_services_webview);
        // The service text is loaded into the WebView as data, so the check searches the shadow's
        // last loaded data rather than views.
        assertTrue(shadowOf(text).getLastLoadData().data.contains("Пока вы ждёте ответа"));
    }

    /** A23: without a connection a screen's request shows the no-connection message. */
    @Test
    public void noConnectionShowsItsMessage() throws Exception {
        // Clearing the active network info makes the app find no connection before Каталог is
        // tapped.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        clickText(root, "Каталог");
        assertNotNull(screenTexts(root), findText(root, "Нет соединения с сервером"));
    }

    /** A23: a server that does not answer in time gives the time-out message. */
    @Test
    public void timeOutShowsItsMessage() throws Exception {
        // The backend waits 12000 ms before answering. waitFor polls the condition instead of
        // checking once, since the time-out message appears only after the request has waited.
        backend.setAnswerDelay(12000);
        click(findText(root, "Хиты"));
        assertTrue(screenTexts(root), waitFor(() -> findText(root, "Сервер не ответил вовремя") != null));
    }
}
