package com.bralatro.mcc.api.scriptprocessor.parser;

import static org.junit.Assert.assertEquals;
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
}
