/*
 * Drives the battery monitor with simulated battery broadcasts and screen events, then checks the
 * daily usage it derives, what it persists to its private file, and how it rolls over to a new day
 * and treats charging at full. The first two tests run the whole registered service, with the
 * monitor switched on by setting, and move the SDK's clock with Phone.advance, which the
 * instrumented package allows. The third builds a BatteryMonitor directly and feeds it
 * updateBatteryInfo calls.
 */
package com.bralatro.mcc.api.batterymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.bralatro.mcc.api.Phone;
import com.bralatro.mcc.api.ServiceTestSupport;
import com.bralatro.mcc.api.tools.FileTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bralatro.mcc.api")
public class BatteryMonitorTest {

	@Test
	public void dailyUsageIsCollectedAndStored() throws Exception {
		ServiceTestSupport s = Phone.startRegistered("enable_battery_monitor", "true");
		try {
			Phone.battery(s.app, 80, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
			s.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			// One hour discharging from 80 to 70 gives the discharging delta of 10 over 3600000
			// ms; the screen is off the whole time.
			Phone.advance(s, 3600000);
			Phone.battery(s.app, 70, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
			s.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
			// Half an hour on AC from 70 to 90 with the screen on gives an AC delta of 20 and
			// 1800000 ms of both charge time and screen-on time.
			Phone.advance(s, 1800000);
			Phone.battery(s.app, 90, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
			s.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			s.idle();

			DailyBatteryUsage day = s.service.getDataCollector().getDailyBatteryUsage();
			assertEquals(10, day.getDischargingDelta());
			assertEquals(3600000, day.getTotalDischargedTime());
			assertEquals(20, day.getACChargingDelta());
			assertEquals(1800000, day.getTotalACChargedTime());
			assertEquals(2, day.getNumberOfTimesScreenON());
			assertEquals(1800000, day.getTotalTimeScreenON());

			BatteryMonitor stored = (BatteryMonitor) FileTools.loadObjectFromPrivateFile(s.app, "battery_data_monitor");
			assertEquals(20, stored.getCurrentDailyBatteryUsage().getACChargingDelta());
			// The rate is milliseconds per percentage point: 1800000 / 20 = 90000.
			assertEquals(90000f, stored.getACChargeRateOfMonth(), 0f);
		} finally {
			s.stop();
		}
	}

	@Test
	public void switchingStraightBetweenChargersKeepsTheChargeGainedOnEach() throws Exception {
		ServiceTestSupport s = Phone.startRegistered("enable_battery_monitor", "true");
		try {
			Phone.battery(s.app, 95, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
			// Each idle lets the service handle one battery state before the next is set, so every
			// change is seen on its own.
			s.idle();
			Phone.battery(s.app, 71, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
			s.idle();
			// Switching from USB at 71 straight to AC at 83 closes the USB session with 83 - 71 =
			// 12; the switch back to USB at 90 credits AC with 90 - 83 = 7.
			Phone.battery(s.app, 83, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
			s.idle();
			Phone.battery(s.app, 90, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
			s.idle();

			DailyBatteryUsage day = s.service.getDataCollector().getDailyBatteryUsage();
			assertEquals(12, day.getUSBChargingDelta());
			assertEquals(7, day.getACChargingDelta());
		} finally {
			s.stop();
		}
	}

	@Test
	public void aNewDayStartsTheDailyUsageAgainAndChargingAtFullCountsAsFull() {
		// the monitor started yesterday (the SDK's clock); the calendar says today
		SystemClock.setCurrentTimeMillis(Instant.now().minus(1, ChronoUnit.DAYS).toEpochMilli());
		BatteryMonitor monitor = new BatteryMonitor();
		long yesterday = monitor.getCurrentDailyBatteryUsage().getStartDate();
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());

		// The first update on the new day archives yesterday's usage under its start date and
		// returns true; a later update on the same day returns false.
		assertTrue(monitor.updateBatteryInfo(BatteryManager.BATTERY_STATUS_DISCHARGING, 60, 0, 1000, "Li-ion"));
		assertEquals(1, monitor.getOverallCollectedDataSize());
		assertTrue(monitor.getBatteryDataCollection().containsKey(yesterday));
		assertFalse(monitor.updateBatteryInfo(BatteryManager.BATTERY_STATUS_DISCHARGING, 55, 0, 1000, "Li-ion"));
		// From 60 to 55 while discharging gives the new day's delta of 5.
		assertEquals(5, monitor.getCurrentDailyBatteryUsage().getDischargingDelta());

		assertEquals(0, monitor.getLastFullStartTime());
		// Charging reported at 100 starts a full period rather than a charge, so
		// lastChargeStartTime stays 0.
		monitor.updateBatteryInfo(BatteryManager.BATTERY_STATUS_CHARGING, 100, BatteryManager.BATTERY_PLUGGED_AC, 1000, "Li-ion");
		assertTrue(monitor.getLastFullStartTime() > 0);
		assertEquals(0, monitor.getLastChargeStartTime());
	}
}
