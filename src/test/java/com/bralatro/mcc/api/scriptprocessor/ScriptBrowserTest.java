package com.bralatro.mcc.api.scriptprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralatro.mcc.api.scriptprocessor.tasks.browsertest.BrowserTestResult;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.collect.ScriptTargets;

/**
 * The http test and the browser group of a script. The WebView is the host's: the test plays its engine, calling the
 * client's page callbacks as a page loads and counting the page's bytes (fetched from the page target) as the app's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppTraffic.class)
public class ScriptBrowserTest {

	private static final String PAGE_A = ScriptRun.BASE + "pages/a.html";
	private static final String PAGE_B = ScriptRun.BASE + "pages/b.html";

	private ScriptRun run;

	@Before
	public void setUp() {
		ShadowAppTraffic.RECEIVED.set(0);
	}

	@After
	public void tearDown() {
		if (run != null) {
			run.stop();
		}
	}

	@Test
	public void httpTestMeasuresThePageItLoads() throws Exception {
		run = ScriptRun.start("<test type=\"httptest\" order=\"1\" url=\"" + PAGE_A + "\" timeout=\"10000\" label=\"A\"/>");
		load((WebView) field(run.manager.getCurrentTestTask(), "mWebView"));
		run.awaitOutcomes(1);

		assertEquals("complete", run.outcomes.get(0));
		BrowserTestResult r = (BrowserTestResult) run.results.get(0);
		assertEquals("http://" + PAGE_A, r.getUrl());
		assertEquals(ScriptTargets.pageSize("/MCCCollect/pages/a.html"), r.getTestBytesReceived());
		assertEquals(300, r.getPageLoadTime());
	}

	@Test
	public void browserGroupLoadsEachUrlAndUploadsTheResults() throws Exception {
		run = ScriptRun.start("<test type=\"browsertest\" order=\"1\" timeout=\"10000\"><url url=\"" + PAGE_A + "\" label=\"A\"/>"
				+ "<url url=\"" + PAGE_B + "\" label=\"B\" delay=\"1000\"/></test>");
		load(groupWebView());
		// The second URL starts after its delay.
		run.s.advance(1000);
		load(groupWebView());
		run.awaitOutcomes(1);

		assertEquals("complete", run.outcomes.get(0));
		JsonArray pages = run.uploaded("event_httppageload").getAsJsonArray("event_httppageload");
		assertEquals(2, pages.size());
		JsonObject b = pages.get(1).getAsJsonObject();
		assertEquals("http://" + PAGE_B, b.get("url").getAsString());
		assertEquals("B", b.get("label").getAsString());
		assertEquals(ScriptTargets.pageSize("/MCCCollect/pages/b.html"), b.get("data_downloaded").getAsInt());
		assertEquals(300, b.get("duration").getAsInt());
		assertFalse(b.get("error").getAsBoolean());
	}

	/** The WebView of the group's running URL, once its thread has made it on the main looper. */
	private WebView groupWebView() throws Exception {
		final Object task = run.manager.getCurrentTestTask();
		run.s.await("web view", () -> {
			Object thread = field(task, "mBrowserTestThread");
			return thread != null && field(thread, "mWebView") != null
					&& shadowOf((WebView) field(thread, "mWebView")).getLastLoadedUrl() != null;
		});
		WebView wv = (WebView) field(field(task, "mBrowserTestThread"), "mWebView");
		return wv;
	}

	/** Plays the engine for the view's last loaded URL: page started, the page fetched (its bytes the app's), page finished. */
	private void load(final WebView wv) throws Exception {
		run.s.await("page load", () -> shadowOf(wv).getLastLoadedUrl() != null);
		String url = shadowOf(wv).getLastLoadedUrl();
		WebViewClient client = shadowOf(wv).getWebViewClient();
		client.onPageStarted(wv, url, null);
		ShadowAppTraffic.RECEIVED.addAndGet(fetch(url));
		run.s.advance(300);
		client.onPageFinished(wv, url);
	}

	private static int fetch(String url) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new URL(url).openStream()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1; ) {
				out.write(buf, 0, n);
			}
		}
		return out.size();
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
