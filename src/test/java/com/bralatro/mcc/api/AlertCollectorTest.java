/*
 * Robolectric tests of the no-service, emergency-only and no-data alerts, counted by type among
 * the queued event_auto entries. Each test begins in service and moves time with Phone.advance
 * past ALERT_DURATION_THRESHOLD to raise an alert and past ALERT_END_DELAY to close it. The first
 * test checks that no end is queued before the end delay has passed.
 */
package com.bralatro.mcc.api;

import static org.junit.Assert.assertEquals;

import android.telephony.ServiceState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bralatro.mcc.api")
public class AlertCollectorTest {

	private ServiceTestSupport s;

	@Before
	public void setUp() throws Exception {
		s = Phone.startRegistered();
		// Each test begins in service, so the first state change within a test starts an outage.
		serviceState(ServiceState.STATE_IN_SERVICE);
	}

	@After
	public void tearDown() {
		s.stop();
	}

	private void serviceState(int state) {
		s.telephony().setServiceState(Phone.serviceState(state, ServiceTestSupport.OPERATOR));
		s.idle();
	}

	/**
	 * Counts the queued event_auto entries whose type equals autoType.
	 */
	private int queued(String autoType) throws Exception {
		return Phone.queued(s.app, "event_auto", "type", autoType).size();
	}

	@Test
	public void noServiceAlertStartsEndsAndIsQueued() throws Exception {
		serviceState(ServiceState.STATE_OUT_OF_SERVICE);
		// Stays 2 s past the threshold so the outage is long enough to raise an alert.
		Phone.advance(s, MccServiceSettings.ALERT_DURATION_THRESHOLD + 2000);
		serviceState(ServiceState.STATE_IN_SERVICE);
		// Read right after service returns, before ALERT_END_DELAY has passed, so no end is queued
		// yet.
		assertEquals(0, queued("NO_SERVICE_END"));

		Phone.advance(s, MccServiceSettings.ALERT_END_DELAY + 500);

		assertEquals(1, queued("NO_SERVICE_START"));
		assertEquals(1, queued("NO_SERVICE_END"));
	}

	@Test
	public void outageNoLongerThanTheMinimumIsNotQueued() throws Exception {
		serviceState(ServiceState.STATE_OUT_OF_SERVICE);
		// 3 s short of the threshold; even after the end delay passes, neither a start nor an end
		// is queued.
		Phone.advance(s, MccServiceSettings.ALERT_DURATION_THRESHOLD - 3000);
		serviceState(ServiceState.STATE_IN_SERVICE);
		Phone.advance(s, MccServiceSettings.ALERT_END_DELAY + 500);

		assertEquals(0, queued("NO_SERVICE_START"));
		assertEquals(0, queued("NO_SERVICE_END"));
	}

	@Test
	public void emergencyOnlyNoServiceAndNoDataAreToldApart() throws Exception {
		// emergency only, then no service at all: the emergency alert ends when the other starts
		s.telephony().setServiceState(Phone.emergencyOnly(ServiceTestSupport.OPERATOR));
		s.idle();
		Phone.advance(s, MccServiceSettings.ALERT_DURATION_THRESHOLD + 2000);
		serviceState(ServiceState.STATE_OUT_OF_SERVICE);
		Phone.advance(s, MccServiceSettings.ALERT_END_DELAY + 500);
		assertEquals(1, queued("EMERGENCY_SERVICE_END"));
		// The no-service alert begun here is still open, so NO_SERVICE_END stays 0 until service
		// returns below.
		assertEquals(0, queued("NO_SERVICE_END"));

		// mobile data lost without service is part of the outage, not a no-data alert
		Phone.mobileData(s.app, false);
		s.idle();
		Phone.advance(s, MccServiceSettings.ALERT_DURATION_THRESHOLD + 2000);
		serviceState(ServiceState.STATE_IN_SERVICE);
		Phone.advance(s, MccServiceSettings.ALERT_END_DELAY + 500);
		assertEquals(1, queued("NO_SERVICE_END"));
		// The data loss during the outage queued no NO_DATA_START, even after the threshold
		// passed.
		assertEquals(0, queued("NO_DATA_START"));

		// in service without mobile data is a no-data alert
		Phone.mobileData(s.app, false);
		s.idle();
		Phone.advance(s, MccServiceSettings.ALERT_DURATION_THRESHOLD + 2000);
		Phone.mobileData(s.app, true);
		s.idle();
		Phone.advance(s, MccServiceSettings.ALERT_END_DELAY + 500);
		assertEquals(1, queued("NO_DATA_START"));
		assertEquals(1, queued("NO_DATA_END"));
	}
}
