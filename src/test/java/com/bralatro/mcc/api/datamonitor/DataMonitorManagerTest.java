/*
 * Tests the data monitor's periodic reports. setUp registers the phone, puts it in service on a
 * known cell with mobile data and battery set, and waits until the current report is timing the
 * in-service state. toNextReport moves simulated time past the next interval boundary so the
 * report closes and a new one begins. sendData then uploads queued reports to the stub's reports
 * route, where the tests read them with regular expressions. Every state change is followed by
 * awaitTiming because the monitor updates reports on its own threads.
 */
package com.bralatro.mcc.api.datamonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.telephony.ServiceState;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.Phone;
import com.bralatro.mcc.api.ServiceTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bralatro.mcc.api")
public class DataMonitorManagerTest {

	private ServiceTestSupport s;

	@Before
	public void setUp() throws Exception {
		s = Phone.startRegistered();
		s.telephony().setCellLocation(Phone.cell(4321, 98765));
		s.telephony().setServiceState(Phone.serviceState(ServiceState.STATE_IN_SERVICE, ServiceTestSupport.OPERATOR));
		Phone.mobileData(s.app, true);
		Phone.battery(s.app, 80, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		s.idle();
		// Without this wait, the first advance could happen before the in-service timer starts,
		// and the report would come out short.
		awaitTiming(ServiceState.STATE_IN_SERVICE);
	}

	@After
	public void tearDown() {
		s.stop();
	}

	/**
	 * Passes the time until just after the next report interval ends (reports close on the hour grid); the new
	 * report times the current state before the last minute passes.
	 */
	private void toNextReport() {
		long interval = MccServiceSettings.getDataMonitorInterval(s.app);
		// Example: with an interval of 3600000 and now at 5400000, this advances 3600000 - 1800000
		// = 1800000 and lands exactly on 7200000.
		Phone.advance(s, interval - Phone.now() % interval);
		awaitTiming(ServiceState.STATE_IN_SERVICE);
		// This extra minute is why the duration assertions allow 60000 of slack.
		Phone.advance(s, 60000);
	}

	/** The phone's service state changes; the monitor times it from when its own thread has handled the change. */
	private void serviceState(int state) {
		s.telephony().setServiceState(Phone.serviceState(state, ServiceTestSupport.OPERATOR));
		awaitTiming(state);
	}

	/**
	 * Waits until the current report times the given service state: the monitor updates its report on a new thread
	 * for each change, which must have run before simulated time passes on.
	 */
	private void awaitTiming(int state) {
		s.await("report timing service state " + state, () -> {
			ServiceStateUsage u = s.service.getDataMonitorManager().getDataUsageReport().getServiceStateUsage(state);
			if (u == null) {
				return false;
			}
			// Locks the usage object so mStartServiceTime is read consistently with the monitor's
			// thread that sets it.
			synchronized (u) {
				return u.mStartServiceTime > 0;
			}
		});
	}

	@Test
	public void reportIsClosedAtItsIntervalQueuedAndUploaded() throws Exception {
		toNextReport();
		s.service.sendData();
		s.awaitReceived("reports", 1);

		String report = s.stub.received("reports").get(0);
		assertTrue(report, report.contains("<service type=\"IN_SERVICE\">"));
		assertTrue(report, report.contains("<cell cid=\"98765\""));
		assertTrue(report, report.contains("<technology type=\"LTE\">"));
		assertTrue(report, report.contains("<uid>356938035643809_"));
		// Waits for the uploaded report to leave the queue, so tearDown does not stop the service
		// mid-upload.
		s.await("report queue emptied", () -> DataMonitorQueue.getInstance(s.app).isEmpty());
	}

	@Test
	public void serviceTimeIsSplitByServiceState() throws Exception {
		s.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		s.idle();
		toNextReport();
		s.service.sendData();
		s.await("report queue emptied", () -> DataMonitorQueue.getInstance(s.app).isEmpty());
		// Counts the reports already received so the next one can be picked by index, however many
		// came earlier.
		int before = s.stub.received("reports").size();
		Phone.advance(s, 1200000);
		serviceState(ServiceState.STATE_OUT_OF_SERVICE);
		Phone.advance(s, 600000);
		serviceState(ServiceState.STATE_IN_SERVICE);
		toNextReport();
		s.service.sendData();
		s.awaitReceived("reports", before + 1);

		String report = s.stub.received("reports").get(before);
		// From the report's start, the phone is in service for 1260000 ms, then out for 600000,
		// then in again for the 1740000 left to the boundary: 1260000 + 1740000 = 3000000.
		assertEquals(600000, serviceTime(report, "OUT_OF_SERVICE"), 60000);
		assertEquals(3000000, serviceTime(report, "IN_SERVICE"), 60000);
		// The screen stayed on: the new report takes that over from the one it replaced.
		Matcher screen = Pattern.compile("<screen_on_duration>(\\d+)<").matcher(report);
		assertTrue(report, screen.find());
		assertEquals(3600000, Long.parseLong(screen.group(1)), 60000);
	}

	private static long serviceTime(String report, String type) {
		// Returns -1 when the report has no block for that state, which fails the assertion that
		// uses it.
		Matcher m = Pattern.compile("<service type=\"" + type + "\">\\s*<connection_time>(\\d+)</connection_time>").matcher(report);
		return m.find() ? Long.parseLong(m.group(1)) : -1;
	}
}
