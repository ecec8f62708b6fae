/*
 * Records a road route with timer and speed-test triggers, then checks its speed-test stages, the
 * speed-test upload and the final route upload. setUp registers the phone and puts it in service
 * on a known cell with mobile data, so the route's samples carry that cell id. Stage broadcasts
 * are collected locally as they arrive.
 */
package com.bralatro.mcc.api.routetracker;

import static org.junit.Assert.assertTrue;

import android.telephony.ServiceState;

import com.bralatro.mcc.api.Phone;
import com.bralatro.mcc.api.ServiceTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * S12: a recorded route with a speed test against the stand-in's speed-test files. The transfers take real
 * time, so this test runs the SDK on the real clock (not instrumented) and passes time with the support's
 * alarms, a little at a time while the speed test runs.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTrackerManagerTest {

	private ServiceTestSupport s;

	@Before
	public void setUp() throws Exception {
		s = ServiceTestSupport.start();
		s.startService();
		s.register();
		s.telephony().setCellLocation(Phone.cell(4321, 98765));
		s.telephony().setServiceState(Phone.serviceState(ServiceState.STATE_IN_SERVICE, ServiceTestSupport.OPERATOR));
		Phone.mobileData(s.app, true);
		s.idle();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	@Test
	public void routeWithSpeedTestIsRecordedQueuedAndUploaded() throws Exception {
		List<String> stages = Phone.localBroadcasts(s.app, RouteTrackerManager.ROUTE_SPEEDTEST_DL_FINISHED,
				RouteTrackerManager.ROUTE_SPEEDTEST_PING_FINISHED, RouteTrackerManager.ROUTE_SPEEDTEST_FINISHED);
		RouteTrackerSetup setup = new RouteTrackerSetup(RouteTrackerSetup.ROUTE_TYPE_ROAD, 10000, 300000, 3000,
				RouteTrackerSetup.TRIGGER_TIMER_MASK | RouteTrackerSetup.TRIGGER_SPEED_TEST_MASK);
		// startRecording returns true when recording begins; the 120000 here is the two minutes
		// the later advance waits out.
		assertTrue(s.service.getRouteTrackerManager().startRecording("", setup, "commute", 120000, false));

		s.advance(6000);
		s.await("speed test", () -> {
			// Advancing 100 ms per check keeps alarms firing in small steps while the real-time
			// transfers finish, instead of jumping past the speed test.
			s.advance(100);
			return stages.contains(RouteTrackerManager.ROUTE_SPEEDTEST_FINISHED);
		});
		assertTrue(stages.toString(), stages.contains(RouteTrackerManager.ROUTE_SPEEDTEST_DL_FINISHED));
		assertTrue(stages.toString(), stages.contains(RouteTrackerManager.ROUTE_SPEEDTEST_PING_FINISHED));
		// The speed-test result goes to the upload route on its own, before the route itself is
		// sent.
		s.awaitReceived("upload", 1);

		// the route ends after its two minutes, is queued and goes with the next upload
		s.advance(120000);
		s.service.sendData();
		String route = s.awaitReceived("drivetests", 1).get(0);
		// The route carries its tag and the timer trigger, and a separate entry marks the
		// speed-test trigger.
		assertTrue(route, route.contains("tag=\"commute\" trigger=\"timer\""));
		assertTrue(route, route.contains("trigger=\"speed_test\""));
		assertTrue(route, route.contains("<cid>98765</cid>"));
		s.await("route queue emptied", () -> RouteTrackerQueue.getInstance(s.app).isEmpty());
	}
}
