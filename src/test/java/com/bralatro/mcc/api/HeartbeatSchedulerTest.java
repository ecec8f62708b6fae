/*
 * Robolectric tests of the heartbeat's signal points, read as queued signal_change network events.
 * After one screen-on interval a point with the serving cell is queued; a location accuracy
 * threshold holds the point back until a fix good enough exists, and a point taken out of service
 * has no cell id. setUp sets a cell and in-service state and waits 60 s before each test.
 */
package com.bralatro.mcc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.location.LocationManager;
import android.telephony.ServiceState;

import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bralatro.mcc.api")
public class HeartbeatSchedulerTest {

	private ServiceTestSupport s;

	@Before
	public void setUp() throws Exception {
		s = Phone.startRegistered();
		s.telephony().setCellLocation(Phone.cell(4321, 98765));
		s.telephony().setServiceState(Phone.serviceState(ServiceState.STATE_IN_SERVICE, ServiceTestSupport.OPERATOR));
		// the start-up upload and settings cycles end with a reinitialisation, which reschedules the heartbeat
		Phone.advance(s, 60000);
	}

	@After
	public void tearDown() {
		s.stop();
	}

	/**
	 * Reads the queued event_network_change entries of type signal_change.
	 */
	private List<JSONObject> signalPoints() throws Exception {
		return Phone.queued(s.app, "event_network_change", "type", "signal_change");
	}

	@Test
	public void heartbeatTakesSignalPoint() throws Exception {
		// One heartbeat interval plus 5 s after setUp gives exactly one point.
		Phone.advance(s, MccServiceSettings.getHeartbeatIntervalWhileScreenOn(s.app) + 5000);

		List<JSONObject> points = signalPoints();
		assertEquals(1, points.size());
		assertEquals(98765, points.get(0).getJSONObject("serving_cell").getInt("cid"));
	}

	@Test
	public void signalPointNeedsAGoodLocationAndDropsTheCellOutOfService() throws Exception {
		long interval = MccServiceSettings.getHeartbeatIntervalWhileScreenOn(s.app);
		// With threshold 10 and no fix yet, the first heartbeat queues no point.
		Phone.remoteSettings(s, MccServiceRemoteSettings.KEY_HEARTBEAT_LOCATION_ACCURACY_THRESHOLD, "10");
		Phone.advance(s, interval + 5000);
		assertEquals(0, signalPoints().size());

		// A GPS fix with 5 m accuracy meets the threshold of 10; service is lost too, so the next
		// point shows out_of_service.
		Phone.fix(s.app, Phone.location(LocationManager.GPS_PROVIDER, 55.75, 37.62, 5));
		s.telephony().setServiceState(Phone.serviceState(ServiceState.STATE_OUT_OF_SERVICE, ServiceTestSupport.OPERATOR));
		s.idle();
		Phone.advance(s, interval + 5000);
		List<JSONObject> points = signalPoints();
		assertEquals(1, points.size());
		assertEquals("out_of_service", points.get(0).getString("service_state"));
		// Passes when serving_cell is absent or has no cid.
		assertFalse(points.get(0).has("serving_cell") && points.get(0).getJSONObject("serving_cell").has("cid"));
	}
}
