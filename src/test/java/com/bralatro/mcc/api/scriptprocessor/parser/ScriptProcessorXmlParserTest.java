package com.bralatro.mcc.api.scriptprocessor.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptProcessorXmlParserTest {

	private static final String SCRIPT =
			"<scheduled_tests>"
			+ "<test type=\"httptest\" order=\"4\" url=\"example.test/page\" timeout=\"15000\" label=\"page\"/>"
			+ "<test type=\"wait\" order=\"1\" duration=\"30000\" refresh_location=\"true\"/>"
			+ "<test type=\"wifi_turnoff\" order=\"2\"/>"
			+ "<test type=\"nosuchtest\" order=\"3\" duration=\"1000\"/>"
			+ "<test TYPE=\"WIFI_RESTORE\" order=\"5\" duration=\"1000\" timeout=\"500\"/>"
			+ "<test type=\"wait\" order=\"5\" duration=\"2000\"/>"
			+ "</scheduled_tests>";

	@Test
	public void parsesTestsSortedByOrderWithDefaults() throws Exception {
		ArrayList<BaseTest> tests = new ArrayList<BaseTest>(new ScriptProcessorXmlParser().parse(SCRIPT));

		// Unknown types are skipped and a second test with an order already taken is dropped.
		assertEquals(4, tests.size());
		assertTrue(tests.get(0) instanceof WaitTest);
		assertTrue(tests.get(1) instanceof WifiOffTest);
		assertTrue(tests.get(2) instanceof BrowserTest);
		assertTrue(tests.get(3) instanceof WifiRestoreTest);

		// A duration without timeout gets 10 s more than the duration as its timeout.
		assertEquals(30000, tests.get(0).getDuration());
		assertEquals(40000, tests.get(0).getTimeout());
		assertEquals(0, tests.get(1).getDuration());
		assertEquals(0, tests.get(1).getTimeout());

		BrowserTest browserTest = (BrowserTest) tests.get(2);
		assertEquals("http://example.test/page", browserTest.getUrl());
		assertEquals("page", browserTest.getLabel());
		assertEquals(15000, browserTest.getTimeout());

		// A timeout shorter than the duration is raised the same way.
		assertEquals(11000, tests.get(3).getTimeout());
	}

	@Test
	public void readsTheAttributesOfEachTestType() throws Exception {
		ArrayList<BaseTest> tests = new ArrayList<BaseTest>(new ScriptProcessorXmlParser().parse("<scheduled_tests>"
				+ "<test type=\"speedtest\" order=\"1\" url_dl=\"h/dl\" duration_dl=\"5000\" timeout_dl=\"9000\" downloadmultithread=\"on\""
				+ " url_ul=\"h/ul\" duration_ul=\"4000\" url_ping=\"h/p\" duration_ping=\"3000\" timeout_ping=\"6000\"/>"
				+ "<test type=\"browsertest\" order=\"2\" timeout=\"7000\"><url url=\"h/a\" label=\"A\"/><url url=\"https://h/b\" delay=\"x\"/></test>"
				+ "<test type=\"emailtest\" order=\"3\" host=\"mx\" port=\"25\" username=\"u\" password=\"p\"/>"
				+ "<test type=\"uploadtest\" order=\"4\" url=\"h/ul\"/>"
				+ "<test type=\"downloadtest\" order=\"5\" multithreaded=\" Yes \"/>"
				+ "</scheduled_tests>"));

		// A speed test's parts take their own durations and time-outs; a missing part time-out stays 0.
		SpeedTest speed = (SpeedTest) tests.get(0);
		DownloadTest dl = speed.getDownloadTest();
		assertEquals("http://h/dl", dl.getUrl());
		assertEquals(5000, dl.getDuration());
		assertEquals(9000, dl.getTimeout());
		assertTrue(dl.useMultipleThreads());
		assertEquals(4000, speed.getUploadTest().getDuration());
		assertEquals(0, speed.getUploadTest().getTimeout());
		assertEquals(6000, speed.getPingTest().getTimeout());
		assertEquals(12000, speed.getTotalDuration());

		// A browser group keeps its child urls in order; a bad delay reads as 0.
		BrowserGroupTest group = (BrowserGroupTest) tests.get(1);
		assertEquals(2, group.getNumUrls());
		assertEquals("http://h/a", group.getUrl(0));
		assertEquals("A", group.getLabel(0));
		assertEquals("https://h/b", group.getUrl(1));
		assertEquals(0, group.getDelay(1));
		assertEquals(14000, group.getTotalTimeout());

		// Credentials are read only for a secure e-mail test.
		EmailTest email = (EmailTest) tests.get(2);
		assertEquals(25, email.getPort());
		assertFalse(email.isSecure());
		assertNull(email.getUsername());
		assertNull(email.getPassword());

		assertEquals(16 * 1024 * 1024, ((UploadTest) tests.get(3)).getMaxUploadSize());
		assertTrue(((DownloadTest) tests.get(4)).useMultipleThreads());
	}
}
