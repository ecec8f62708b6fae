/*
 * Robolectric tests of the collected phone state. Service, signal, cell, battery and location set
 * through the helpers must show in getCurrentState and getLocation and send their local
 * broadcasts. Cell changes are queued once remote settings turn them on, compareLocations ranks
 * two fixes by age and accuracy, and each battery status and plug pair maps to one
 * json_battery_status string.
 */
package com.bralatro.mcc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.telephony.ServiceState;

import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettings;
import com.bralatro.mcc.api.types.DataCollection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bralatro.mcc.api")
public class DataCollectorTest {

	private ServiceTestSupport s;

	@Before
	public void setUp() throws Exception {
		s = Phone.startRegistered();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	@Test
	public void phoneStateIsCollectedAndBroadcast() throws Exception {
		// Listens before any change is made, so the broadcasts of all five actions are caught.
		List<String> seen = Phone.localBroadcasts(s.app, MccService.SERVICE_STATE_CHANGE_ACTION, MccService.SIGNAL_STRENGTH_CHANGE_ACTION,
				MccService.CELL_CHANGE_ACTION, MccService.BATTERY_STATE_CHANGE_ACTION, MccService.LOCATION_CHANGED_ACTION);

		Phone.advance(s, 1000);
		Phone.fix(s.app, Phone.location(LocationManager.GPS_PROVIDER, 55.75, 37.62, 10));
		s.telephony().setCellLocation(Phone.cell(4321, 98765));
		s.telephony().setServiceState(Phone.serviceState(ServiceState.STATE_IN_SERVICE, ServiceTestSupport.OPERATOR));
		s.telephony().setSignalStrength(Phone.lteSignal(-95));
		Phone.battery(s.app, 64, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
		// All changes are applied before a single idle call and then read back together.
		s.idle();

		DataCollection dc = s.service.getCurrentState();
		assertEquals("in_service", dc.getString("service_state"));
		assertEquals(-95, dc.getInt("signal_strength"));
		// Cell 4321/98765 on LTE reads back as TAC 4321 and CID 98765 in the gsm fields.
		assertEquals("lte", dc.getString("cell_location_type"));
		assertEquals(98765, dc.getInt("cell_location_gsm_cid"));
		assertEquals(4321, dc.getInt("cell_location_gsm_tac"));
		assertEquals(64, dc.getInt("battery_level"));
		// Charging with AC plugged maps to charging_ac.
		assertEquals("charging_ac", dc.getString("json_battery_status"));
		Location l = s.service.getLocation();
		assertEquals(55.75, l.getLatitude(), 1e-6);
		assertTrue(seen.containsAll(Arrays.asList(MccService.SERVICE_STATE_CHANGE_ACTION, MccService.SIGNAL_STRENGTH_CHANGE_ACTION,
				MccService.CELL_CHANGE_ACTION, MccService.BATTERY_STATE_CHANGE_ACTION, MccService.LOCATION_CHANGED_ACTION)));
	}

	@Test
	public void cellChangesAreQueuedWhenCollected() throws Exception {
		// Turns on the cell-change setting before any cell is set.
		Phone.remoteSettings(s, MccServiceRemoteSettings.KEY_COLLECT_CELL_CHANGES, "true");
		s.telephony().setCellLocation(Phone.cell(4321, 98765));
		Phone.advance(s, 1000);
		s.telephony().setCellLocation(Phone.cell(4321, 98766));
		Phone.advance(s, 1000);
		// Setting 98766 again queues nothing: the first cell and the move to 98766 give the 2
		// changes.
		s.telephony().setCellLocation(Phone.cell(4321, 98766));
		Phone.advance(s, 1000);

		List<JSONObject> changes = Phone.queued(s.app, "event_network_change", "type", "cell_change");
		assertEquals(2, changes.size());
		assertEquals(98766, changes.get(1).getJSONObject("serving_cell").getInt("cid"));
	}

	@Test
	public void fixesAreRankedByAgeAndAccuracy() {
		// Base fix with 10 m accuracy; the other fixes are copies with a changed time or accuracy.
		Location stored = Phone.location(LocationManager.GPS_PROVIDER, 55.75, 37.62, 10);
		Location worse = new Location(stored);
		worse.setAccuracy(40);
		worse.setTime(stored.getTime() + 60000);
		// The same worse accuracy gives 0 at one minute newer and 1 at six minutes newer, so here
		// the age decides.
		assertEquals(0, DataCollector.compareLocations(stored, worse));
		worse.setTime(stored.getTime() + 360000);
		assertEquals(1, DataCollector.compareLocations(stored, worse));
		Location older = new Location(stored);
		older.setAccuracy(1);
		older.setTime(stored.getTime() - 1);
		// An older fix gives 0 even with 1 m accuracy, and a null first fix gives 1.
		assertEquals(0, DataCollector.compareLocations(stored, older));
		assertEquals(1, DataCollector.compareLocations(null, stored));
	}

	@Test
	public void batteryStatusIsClassified() {
		// Pairs with the rows of states: wireless charging reads charging_usb, full on AC reads
		// full_ac, full unplugged reads full, and not charging reads discharging even with USB
		// plugged.
		String[] expected = {"charging_usb", "full_ac", "full", "discharging"};
		int[][] states = {{BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_WIRELESS},
				{BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC}, {BatteryManager.BATTERY_STATUS_FULL, 0},
				{BatteryManager.BATTERY_STATUS_NOT_CHARGING, BatteryManager.BATTERY_PLUGGED_USB}};
		for (int i = 0; i < states.length; i++) {
			// The level changes each round, from 50 to 53.
			Phone.battery(s.app, 50 + i, states[i][0], states[i][1]);
			s.idle();
			assertEquals(expected[i], s.service.getCurrentState().getString("json_battery_status"));
		}
	}
}
