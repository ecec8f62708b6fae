/*
 * Helpers that set the phone's state through Robolectric shadows and read back what the SDK
 * produced, for tests that run the SDK's package with instrumentedPackages. In that mode the SDK's
 * System.currentTimeMillis is Robolectric's simulated clock. startRegistered therefore sets that
 * clock to the real current time and routes the server time reply to a zero offset. Factory
 * methods build service states, signals, cells and locations for tests to feed into the shadows,
 * and battery and mobileData send the system broadcasts the service listens for. advance moves
 * simulated time and fires due alarms, and queuedEvents and queued read the event queue back as
 * JSON.
 */
package com.bralatro.mcc.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The phone's state as the monitor tests change it (through Robolectric's shadows), and what the SDK produced.
 * The monitor tests run the SDK's package instrumented (@Config(instrumentedPackages)), so its clock
 * (System.currentTimeMillis) is Robolectric's simulated one, which the looper and alarm times follow; it is
 * set to the real time first, and the stand-in tells the SDK its clock is in step with the server's.
 */
public final class Phone {

	private Phone() {
	}

	/**
	 * Starts the stand-in and MccService as a host app does, and registers through the SDK's flow; metaData
	 * (name, value, ...) are the host manifest's MccService meta-data that differ from src/main's.
	 */
	public static ServiceTestSupport startRegistered(String... metaData) throws Exception {
		// Set before anything starts so timestamps and alarms count from today rather than from
		// the simulated clock's default.
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		ServiceTestSupport s = ServiceTestSupport.start();
		PackageManager pm = s.app.getPackageManager();
		ServiceInfo info = pm.getServiceInfo(new ComponentName(s.app, MccService.class), PackageManager.GET_META_DATA);
		// Arguments are name, value pairs; an odd count throws on the missing value. The changed
		// ServiceInfo is written back through the package manager shadow before the service starts
		// and reads it.
		for (int i = 0; i < metaData.length; i += 2) {
			info.metaData.putString(metaData[i], metaData[i + 1]);
		}
		shadowOf(pm).addOrUpdateService(info);
		// A reference time of 0 keeps the SDK's server offset at zero, so its clock matches the
		// simulated one.
		s.stub.route("ReferenceTime.ashx", "time", q -> "0");
		s.startService();
		s.register();
		return s;
	}

	/** Remote settings as the server sends them (key, value, ...); the service reinitialises on their broadcast. */
	public static void remoteSettings(ServiceTestSupport s, String... keyValues) {
		StringBuilder xml = new StringBuilder("<settings>");
		for (int i = 0; i < keyValues.length; i += 2) {
			// Keys gain the MccApi/ prefix: the pair k, v yields <settings><setting key="MccApi/k"
			// value="v"/></settings>.
			xml.append("<setting key=\"MccApi/").append(keyValues[i]).append("\" value=\"").append(keyValues[i + 1]).append("\"/>");
		}
		// Parsed directly rather than fetched from the stub; idle() then lets the broadcast and
		// the service's reinitialisation run.
		MccServiceRemoteSettings.getInstance(s.app).parseSettingsXml(s.app, xml.append("</settings>").toString());
		s.idle();
	}

	/** The SDK's clock (its System.currentTimeMillis, the simulated one). */
	public static long now() {
		// uptimeMillis moves with the main looper's idleFor, which is how advance moves time.
		return SystemClock.uptimeMillis();
	}

	/** Passes simulated time in steps of at most a minute: handlers run, due alarms fire, started services run. */
	public static void advance(ServiceTestSupport s, long ms) {
		// Example: 150000 ms runs steps of 60000, 60000 and 30000, then one pass with a step of 0
		// that only fires alarms and returns.
		long end = now() + ms;
		ShadowAlarmManager am = shadowOf((AlarmManager) s.app.getSystemService(Context.ALARM_SERVICE));
		while (true) {
			long step = Math.min(60000, end - now());
			if (step > 0) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			}
			s.idle();
			boolean fired = true;
			// After each step, fires the first due alarm, idles, and rescans from the start,
			// because firing can add or cancel alarms; the loop ends when a full scan finds
			// nothing due.
			while (fired) {
				fired = false;
				for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
					// RTC alarms are compared with now(); elapsed-time alarms with
					// elapsedRealtime.
					if (a.triggerAtTime <= (a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP ? now() : SystemClock.elapsedRealtime())) {
						am.fireAlarm(a);
						s.idle();
						fired = true;
						break;
					}
				}
			}
			// The zero step comes only once end is reached, so alarms due exactly at end still
			// fire before returning.
			if (step <= 0) {
				return;
			}
		}
	}

	public static ServiceState serviceState(int state, String operator) {
		ServiceState ss = new ServiceState();
		ss.setState(state);
		// Long and short names are both Home; the numeric operator is the one given.
		ss.setOperatorName("Home", "Home", operator);
		return ss;
	}

	/** Emergency calls only: out of service with the emergency-only flag the radio sets. */
	public static ServiceState emergencyOnly(String operator) {
		ServiceState ss = serviceState(ServiceState.STATE_OUT_OF_SERVICE, operator);
		ss.setEmergencyOnly(true);
		return ss;
	}

	/** Mobile data as ConnectivityManager reports it, then the system's connectivity broadcast. */
	public static void mobileData(Context c, boolean available) {
		// Connected and LTE when available, disconnected otherwise; the same flag sets both
		// availability and connection.
		NetworkInfo info = ShadowNetworkInfo.newInstance(available ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, available, available);
		shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info);
		// The broadcast follows the shadow update, so a receiver that queries ConnectivityManager
		// sees the new state.
		c.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** An LTE signal of the given RSRP (dBm). */
	public static SignalStrength lteSignal(int rsrp) {
		// Only the LTE part carries values; RSRQ -10 and RSSNR 50 are fixed, and the other
		// technologies are default instances.
		return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(), new CellSignalStrengthWcdma(),
				new CellSignalStrengthTdscdma(), CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-10).setRssnr(50).build(),
				new CellSignalStrengthNr());
	}

	public static GsmCellLocation cell(int lac, int cid) {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		return cell;
	}

	/** The sticky battery broadcast the system sends. */
	public static void battery(Context c, int level, int status, int plugged) {
		Intent i = new Intent(Intent.ACTION_BATTERY_CHANGED);
		i.putExtra(BatteryManager.EXTRA_LEVEL, level);
		// A scale of 100 makes level a percentage: level 15 means 15 percent.
		i.putExtra(BatteryManager.EXTRA_SCALE, 100);
		i.putExtra(BatteryManager.EXTRA_STATUS, status);
		i.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
		// Sticky, so a receiver registered later still gets the latest battery state.
		c.sendStickyBroadcast(i);
	}

	public static Location location(String provider, double lat, double lon, float accuracy) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		// Stamped with the simulated clock, so the SDK's age checks on the fix follow simulated
		// time.
		l.setTime(now());
		return l;
	}

	/** A fix the location provider reports (also kept as its last known location). */
	public static void fix(Context c, Location l) {
		shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** Records the local broadcasts of the given actions, in order. */
	public static List<String> localBroadcasts(Context c, String... actions) {
		// Returned live: it grows as broadcasts arrive, and the receiver is never unregistered.
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		IntentFilter f = new IntentFilter();
		for (String a : actions) {
			f.addAction(a);
		}
		LocalBroadcastManager.getInstance(c).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				seen.add(intent.getAction());
			}
		}, f);
		return seen;
	}

	/** The events in the SDK's event queue, oldest first, as the upload would send them. */
	public static List<JSONObject> queuedEvents(Context c) throws Exception {
		// The queue from index 0 comes back as JSON array text, parsed here into one object per
		// event.
		JSONArray a = new JSONArray(EventQueue.getInstance(c).toJsonEventQueueString(0).getString());
		List<JSONObject> events = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			events.add(a.getJSONObject(i));
		}
		return events;
	}

	/** The queued events of a JSON event type with the given value of a field in its group ("event_auto" / "type"). */
	public static List<JSONObject> queued(Context c, String group, String field, String value) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject e : queuedEvents(c)) {
			// Events without the group object are skipped; the field is compared as a string.
			JSONObject g = e.optJSONObject(group);
			if (g != null && value.equals(g.optString(field))) {
				found.add(e);
			}
		}
		return found;
	}
}
