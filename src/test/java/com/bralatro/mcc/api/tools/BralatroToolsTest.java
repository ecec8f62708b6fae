/*
 * Tests the BralatroTools clock offset and its conversions of GSM signal values to dBm under
 * Robolectric. The offset test sets an offset, which also stores it. It then zeroes the static
 * field through reflection to mimic a fresh process, and reloads the offset from shared
 * preferences. The After hook puts the offset back to zero, so later tests see the plain system
 * clock.
 */
package com.bralatro.mcc.api.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BralatroToolsTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@After
	public void resetOffset() {
		// Zero is written through the same call the test uses, so the stored value is reset as
		// well as the one in memory.
		BralatroTools.updateUtcRealtimeOffset(0, mContext);
	}

	/**
	 * The two clocks are read one after the other, so the difference can drift by a few
	 * milliseconds; callers compare it with a 50 ms tolerance.
	 */
	private static long offsetNow() {
		return BralatroTools.currentTimeMillis() - System.currentTimeMillis();
	}

	@Test
	public void serverTimeOffsetShiftsTimeAndSurvivesARestart() throws Exception {
		BralatroTools.updateUtcRealtimeOffset(-30000L, mContext);
		assertEquals(-30000L, offsetNow(), 50);

		// a new process starts with no offset until MccService.onCreate loads the stored one
		Field f = BralatroTools.class.getDeclaredField("sUtcRealtimeOffset");
		f.setAccessible(true);
		// The field is static, so the target object is null; zero is the value a new process
		// starts with.
		f.setLong(null, 0L);
		assertEquals(0L, offsetNow(), 50);
		// Only this reload brings back -30000, which proves the offset was kept in shared
		// preferences and not just in the field.
		BralatroTools.loadUtcRealtimeOffsetFromSharedPreferences(mContext);
		assertEquals(-30000L, offsetNow(), 50);
	}

	@Test
	public void gsmAsuConvertsToDbmAndUnknownIsUnusable() {
		// The three readings fit -113 + 2 × asu: 0 gives -113, 20 gives -73 and 31 gives -51. The
		// value 99 means unknown and gives -1, which is outside any real dBm.
		assertEquals(-113, BralatroTools.gsmSignalStrengthToDbm(0));
		assertEquals(-73, BralatroTools.gsmSignalStrengthToDbm(20));
		assertEquals(-51, BralatroTools.gsmSignalStrengthToDbm(31));
		assertEquals(-1, BralatroTools.gsmSignalStrengthToDbm(99));
	}

	@Test
	public void signalBarsGiveAValidDbmOnlyWhenThereAreBars() {
		// DataCollector accepts -150..-30 dBm only
		int previous = -150;
		// For 1 to 4 bars out of 4, each result must lie within -150..-30 dBm and rise strictly
		// with the bar count.
		for (int bars = 1; bars <= 4; bars++) {
			int dbm = BralatroTools.gsmSignalBarsToDbm(bars, 4);
			assertTrue(dbm >= -150 && dbm <= -30);
			assertTrue(dbm > previous);
			previous = dbm;
		}
		// Zero bars must fall outside the accepted range, so the reading is rejected downstream
		// instead of being stored as a weak signal.
		int none = BralatroTools.gsmSignalBarsToDbm(0, 4);
		assertTrue(none < -150 || none > -30);
	}
}
