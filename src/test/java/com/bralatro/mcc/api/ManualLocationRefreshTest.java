/*
 * Starts startManualLocationRefresh with a 30 s time-out. A fix 5 s in sends only the updated
 * action and becomes the service location; with no fix, only the timed-out action is sent, and
 * only once the 30 s have passed.
 */
package com.bralatro.mcc.api;

import static org.junit.Assert.assertEquals;

import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** S19: a manual location refresh answers with the new location, or with its time-out. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bralatro.mcc.api")
public class ManualLocationRefreshTest {

	private ServiceTestSupport s;
	private List<String> seen;

	@Before
	public void setUp() throws Exception {
		s = Phone.startRegistered();
		// Listens for both outcomes so each test can check that exactly one of them was sent.
		seen = Phone.localBroadcasts(s.app, MccService.MANUAL_LOCATION_REFRESH_LOCATION_UPDATED, MccService.MANUAL_LOCATION_REFRESH_TIMED_OUT);
	}

	@After
	public void tearDown() {
		s.stop();
	}

	@Test
	public void refreshAnswersWithTheLocation() throws Exception {
		s.service.startManualLocationRefresh(30000);
		Phone.advance(s, 5000);
		Phone.fix(s.app, Phone.location(LocationManager.GPS_PROVIDER, 55.75, 37.62, 8));
		s.idle();

		// Exactly one updated action, with no time-out sent in the 5 s that passed.
		assertEquals(Collections.singletonList(MccService.MANUAL_LOCATION_REFRESH_LOCATION_UPDATED), seen);
		assertEquals(55.75, s.service.getLocation().getLatitude(), 1e-6);
	}

	@Test
	public void refreshWithoutALocationTimesOut() throws Exception {
		s.service.startManualLocationRefresh(30000);
		// 29 s is still before the time-out; 2 s more make 31 s, past it.
		Phone.advance(s, 29000);
		assertEquals(0, seen.size());
		Phone.advance(s, 2000);
		assertEquals(Arrays.asList(MccService.MANUAL_LOCATION_REFRESH_TIMED_OUT), seen);
	}
}
