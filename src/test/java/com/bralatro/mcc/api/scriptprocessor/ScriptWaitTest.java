package com.bralatro.mcc.api.scriptprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.bralatro.mcc.api.scriptprocessor.parser.WaitTest;
import com.bralatro.mcc.api.scriptprocessor.parser.WaitUntil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Wait, wait-until and the Wi-Fi switches of a script, from the service's start, in simulated time. */
@RunWith(RobolectricTestRunner.class)
public class ScriptWaitTest {

	private ScriptRun run;

	@After
	public void tearDown() {
		if (run != null) {
			run.stop();
		}
	}

	@Test
	public void waitHoldsTheScriptForItsDuration() throws Exception {
		run = ScriptRun.start("<test type=\"wait\" order=\"1\" duration=\"30000\"/>").firstTaskStarted();
		assertTrue(run.manager.getCurrentTest() instanceof WaitTest);

		run.s.advance(29000);
		assertEquals(0, run.current());

		run.s.advance(1000);
		run.s.await("the next test", () -> run.current() == 1);
		assertTrue(run.manager.getCurrentTest() instanceof WaitUntil);
	}

	@Test
	public void waitUntilAlarmEndsThePassAndTheScriptStartsAgain() throws Exception {
		run = ScriptRun.start("<test type=\"wait\" order=\"1\" duration=\"1000\"/>").firstTaskStarted();
		run.s.advance(1000);
		assertTrue(run.manager.getCurrentTest() instanceof WaitUntil);
		long waitMs = waitUntilAlarm() - SystemClock.elapsedRealtime();
		assertTrue(waitMs > 60000 && waitMs <= 120000);

		run.s.advance(waitMs - 1000);
		assertTrue(run.manager.getCurrentTest() instanceof WaitUntil);

		// The alarm fires: the pass ends (its group event is queued) and the script runs again from its first test.
		run.s.advance(1000);
		assertEquals(0, run.current());
		assertTrue(run.manager.getCurrentTest() instanceof WaitTest);
		assertTrue(run.uploaded("event_testgroup").getAsJsonObject("event_testgroup").has("uids"));
	}

	@Test
	public void listenerGetsEachTestsOwnIndexAndThePassItsResults() throws Exception {
		run = ScriptRun.start("<test type=\"wait\" order=\"1\" duration=\"1000\"/>").firstTaskStarted();
		run.s.advance(1000);
		run.s.advance(waitUntilAlarm() - SystemClock.elapsedRealtime());

		// Heard after the next test (or pass) has started: the wait at 0, the wait-until at 1, the pass with both results.
		assertEquals(Arrays.asList(0, 1), run.indices);
		assertEquals(2, run.passes.get(0).size());
	}

	/**
	 * When the wait-until alarm the manager set is due (elapsed time). The wait it asked for is counted from the real
	 * clock's second, so asking again later (as the test would) can give a second less.
	 */
	private long waitUntilAlarm() {
		return run.s.alarmTime(ScriptProcessorManager.WAIT_UNTIL_FINISHED_ACTION);
	}

	@Test
	public void wifiOffThenRestoreTurnsWifiBackOn() throws Exception {
		WifiManager wm = (WifiManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		run = ScriptRun.start("<test type=\"wifi_turnoff\" order=\"1\"/><test type=\"wifi_restore\" order=\"2\"/>");
		assertFalse(wm.isWifiEnabled());

		// Steps without a task move on after 5 s.
		run.s.advance(5000);
		assertEquals(1, run.current());
		assertTrue(wm.isWifiEnabled());
	}
}
