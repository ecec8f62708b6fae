/*
 * Checks that MccService stops and restarts its monitors by the sleep rules in remote settings and
 * by the user's monitoring switch. Each test starts from a registered service on an unplugged
 * battery at 80 percent. It then changes the settings or the battery and sends a screen-on
 * broadcast to make the service look again. It reads the monitor getters afterwards, and counts
 * reminders from the broadcasts Robolectric recorded.
 */
package com.bralatro.mcc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;

import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** S17: sleep at night and on low battery; monitoring disabled by the user, with its reminder. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bralatro.mcc.api")
public class MccServiceSleepTest {

	private ServiceTestSupport s;

	@Before
	public void setUp() throws Exception {
		s = Phone.startRegistered();
		// Unplugged and well above any low-battery level set here, so in the night test only the
		// night rule can put the service to sleep.
		Phone.battery(s.app, 80, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		s.idle();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	private boolean monitoring() {
		// The alert collector, call collector and data monitor manager must be all present or all
		// null; a mixed state fails the test instead of reading as either.
		boolean on = s.service.getAlertCollector() != null;
		assertTrue(on == (s.service.getCallCollector() != null) && on == (s.service.getDataMonitorManager() != null));
		return on;
	}

	private void screenOn() {
		s.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		s.idle();
	}

	@Test
	public void sleepsAtNightUnlessCharging() throws Exception {
		assertTrue(monitoring());
		// the night is the current hour
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The off hour is this hour and the on hour the next one, so now falls inside the night;
		// at hour 23 the on hour wraps to 0 through the modulo.
		Phone.remoteSettings(s, MccServiceRemoteSettings.KEY_SLEEP_AT_NIGHT, "true",
				MccServiceRemoteSettings.KEY_SLEEP_AT_NIGHT_OFF_HOUR, String.valueOf(hour),
				MccServiceRemoteSettings.KEY_SLEEP_AT_NIGHT_ON_HOUR, String.valueOf((hour + 1) % 24));
		assertFalse(monitoring());

		// Charging on AC overrides the night rule once the service checks again, which the
		// screen-on broadcast prompts.
		Phone.battery(s.app, 80, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
		screenOn();
		assertTrue(monitoring());
	}

	@Test
	public void sleepsOnLowBatteryAtTheLevelAndBelowWhileUnplugged() throws Exception {
		Phone.remoteSettings(s, MccServiceRemoteSettings.KEY_SLEEP_ON_LOW_BATTERY, "true",
				MccServiceRemoteSettings.KEY_SLEEP_ON_LOW_BATTERY_LEVEL, "15");
		assertTrue(monitoring());

		// At 16 the battery is above the level of 15, so monitoring stays on.
		Phone.battery(s.app, 16, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		screenOn();
		assertTrue(monitoring());
		// At exactly 15 the service sleeps, so the level is inclusive.
		Phone.battery(s.app, 15, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		screenOn();
		assertFalse(monitoring());
		// The same level while charging over USB brings the monitors back.
		Phone.battery(s.app, 15, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
		screenOn();
		assertTrue(monitoring());
	}

	@Test
	public void disabledMonitoringStopsTheMonitorsAndRemindsEveryHalfHour() throws Exception {
		MccServiceSettings.setMonitoringDisabled(s.app, true);
		s.idle();
		assertFalse(monitoring());
		assertTrue(shadowOf(s.service).isForegroundStopped());

		// Each step of 1800000 ms, half an hour, should add one reminder; the expected counts are
		// running totals.
		Phone.advance(s, 1800000);
		assertEquals(1, reminders());
		Phone.advance(s, 1800000);
		assertEquals(2, reminders());

		MccServiceSettings.setMonitoringDisabled(s.app, false);
		s.idle();
		assertTrue(monitoring());
		// After monitoring is enabled again, a further half hour adds no reminder, so the reminder
		// alarm is no longer firing.
		Phone.advance(s, 1800000);
		assertEquals(2, reminders());
	}

	private int reminders() {
		int n = 0;
		// Counts every broadcast recorded since the test began, not only those since the last
		// call.
		for (Intent i : shadowOf(s.app).getBroadcastIntents()) {
			if (MccServiceReminderScheduler.BACKGROUND_MONITOR_DISABLED_REMINDER_ACTION.equals(i.getAction())) {
				n++;
			}
		}
		return n;
	}
}
