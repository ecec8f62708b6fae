/*
 * Plays both the phone and Android around MccService for the tests. The constructor clears the
 * SDK's singletons, sets the clock and grants permissions. It installs a SIM, network, cell and
 * location through the shadows and starts the CollectStub server. startService then creates the
 * service, register runs its registration flow, and stop tears both down. Robolectric only records
 * startService calls, so idle repeatedly drains the main looper and runs each recorded service
 * itself, while advance and fireDueAlarms move time and fire alarms. await and awaitReceived poll
 * in real time for work done on the SDK's own threads.
 */
package com.bralatro.mcc.api;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.registration.RegistrationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.internal.bytecode.ShadowedObject;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.collect.CollectStub;

/**
 * Test support for the SDK's jobs: starts the collection stand-in on 8090 (where the manifest's MccService
 * meta-data point), plays the phone (permissions granted as a user grants them, SIM and network through
 * Robolectric's shadows) and Android's part: creating MccService with the notification extras, creating the
 * services it starts (startService is only recorded), firing due alarms while simulated time passes.
 * Usage: {@code ServiceTestSupport s = ServiceTestSupport.start(); s.startService(); s.register(); ... s.stop();}
 */
public final class ServiceTestSupport {

	public static final int PORT = 8090;
	/** A number in the quest whitelist (Quests.VALID_MISISDN_RANGES); the stand-in's header check answers it. */
	public static final String MSISDN = "79005550123";
	public static final String IMSI = "250990000000001";
	public static final String OPERATOR = "25099";

	/** The singletons the SDK keeps across Robolectric tests of one JVM; cleared at each start. */
	private static final String[] SINGLETONS = {"registration.RegistrationManager", "broadcastmessage.BroadcastMessages",
			"networktestresults.NetworkTestResults", "quest.QuestAchievements", "quest.Quests", "quest.CompletedQuests",
			"routetracker.RecordedRoutes", "routetracker.RouteTrackerQueue", "remotesettings.MccServiceRemoteSettings",
			"queue.AlertQueue", "queue.SmsQueue", "queue.EventQueue", "datamonitor.DataMonitorQueue",
			"wifimanager.WifiHotspots", "reportedproblems.ReportedProblems", "reportedproblems.ReportedProblemMessageQueue"};

	/** Robolectric instruments the SDK (test config instrumentedPackages): its System.currentTimeMillis is simulated. */
	private static final boolean SDK_CLOCK_SIMULATED = ShadowedObject.class.isAssignableFrom(MccService.class);

	public final CollectStub stub;
	public final Application app;
	public ServiceController<MccService> controller;
	public MccService service;
	/** The intents of the services MccService started, in order (what Robolectric recorded). */
	public final List<Intent> started = new ArrayList<Intent>();
	/**
	 * Total simulated time passed; used only to age the real wall clock for RTC alarms when the
	 * SDK is not instrumented.
	 */
	private long advanced;
	/**
	 * Read before the service starts, so it holds the handler that was in place when this test
	 * began.
	 */
	private final Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();

	private ServiceTestSupport() throws Exception {
		// Runs first so every getInstance call in this test builds a fresh object rather than
		// reusing an earlier test's state.
		resetSingletons();
		if (SDK_CLOCK_SIMULATED) {
			SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli()); // today, not 1970
		}
		app = RuntimeEnvironment.getApplication();
		// Granted up front as a user would; tests deny single permissions later to check the
		// gates.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS,
				Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
				Manifest.permission.WAKE_LOCK, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		setSim(IMSI, OPERATOR);
		ShadowTelephonyManager tm = telephony();
		tm.setNetworkOperator(OPERATOR);
		tm.setNetworkOperatorName("Home");
		tm.setNetworkCountryIso("ru");
		tm.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		tm.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		tm.setDeviceId("356938035643809");
		tm.setImei("356938035643809");
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(7701, 123456);
		tm.setCellLocation(cell);
		setLocation(51.5074, -0.1278);
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// Started after the phone state is set, so a service started next finds both.
		stub = CollectStub.start(PORT);
	}

	/** Starts the stand-in on 8090 and sets up the phone (permissions, SIM, network). */
	public static ServiceTestSupport start() throws Exception {
		return new ServiceTestSupport();
	}

	public void stop() {
		if (controller != null) {
			// Destroying the controller runs the service's onDestroy; the stub stops whether or
			// not a service was started.
			controller.destroy();
		}
		stub.stop();
		// MccService wraps the JVM-wide crash handler; the next test starts from the one found here
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
	}

	/** The phone's last known location (GPS and network), as the location shadow reports it. */
	public void setLocation(double lat, double lon) {
		ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// Both providers are enabled and given the same fix with accuracy 20, timed by the current
		// clocks, so a request to either finds a last known location.
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lon);
			l.setAccuracy(20);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			lm.setProviderEnabled(provider, true);
			lm.setLastKnownLocation(provider, l);
		}
	}

	public ShadowTelephonyManager telephony() {
		return shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
	}

	/** Puts a SIM in the phone (IMSI and its operator). */
	public void setSim(String imsi, String simOperator) {
		ShadowTelephonyManager tm = telephony();
		tm.setSimState(TelephonyManager.SIM_STATE_READY);
		tm.setSubscriberId(imsi);
		tm.setSimOperator(simOperator);
		tm.setSimOperatorName("Home");
		tm.setSimCountryIso("ru");
		// A fixed prefix plus the IMSI's last 8 characters: IMSI 250990000000001 gives serial
		// 897019900000001; an IMSI shorter than 8 characters throws.
		tm.setSimSerialNumber("8970199" + imsi.substring(imsi.length() - 8));
	}

	/** Starts MccService as a host app does: startService with the notification extras; Robolectric creates it. */
	public MccService startService() {
		Intent i = new Intent(app, MccService.class);
		i.putExtra(MccService.EXTRA_NOTIFICATION_INTENT, new Intent(Intent.ACTION_MAIN));
		i.putExtra(MccService.EXTRA_NOTIFICATION_TITLE, "Network monitor");
		i.putExtra(MccService.EXTRA_NOTIFICATION_TEXT, "Monitoring your network");
		i.putExtra(MccService.EXTRA_NOTIFICATION_ICON_RESOURCE, android.R.drawable.stat_notify_sync);
		i.putExtra(MccService.EXTRA_NOTIFICATION_PRIORITY, Notification.PRIORITY_LOW);
		app.startService(i);
		// Removes the intent recorded for this call so idle() does not treat MccService as a
		// started service to run.
		shadowOf(app).getNextStartedService();
		// The real instance is built with the same intent and started with flags 0 and start id 1.
		controller = Robolectric.buildService(MccService.class, i).create().startCommand(0, 1);
		service = controller.get();
		idle();
		return service;
	}

	/** Registers through the SDK's own flow (header check, then registration) and waits for the stored id. */
	public void register() {
		// A null MSISDN leaves the number to the header check.
		service.performRegistration(null);
		await("registration id", () -> RegistrationManager.getInstance(app).isRegistered());
		// Being registered is not enough: the registration post must have reached the stub and the
		// processor thread must have ended, with idle running between checks.
		await("registration done", () -> {
			idle();
			return stub.received("registration").size() > 0 && !registrationRunning();
		});
		idle();
	}

	private boolean registrationRunning() throws Exception {
		// Reads the private field by reflection; if the field is renamed this throws
		// NoSuchFieldException.
		Field f = MccService.class.getDeclaredField("mRegistrationProcessor");
		f.setAccessible(true);
		MccServiceRegistrationProcessor p = (MccServiceRegistrationProcessor) f.get(service);
		// its thread clears running before it posts the reinit; once the thread has ended, idle() runs that reinit
		return p != null && p.isAlive();
	}

	/** Idles the main looper and runs the services started meanwhile, until nothing more is started. */
	public void idle() {
		// At most 20 rounds, so services that keep starting others stop being run after that, with
		// no error.
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null) {
				return;
			}
			started.add(next);
			runStartedService(next);
		}
	}

	/** Creates a started service (an IntentService handles its intent here, on this thread) and lets it end. */
	@SuppressWarnings("unchecked")
	private void runStartedService(Intent intent) {
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			// IntentServices handle their intent synchronously on the test thread and are
			// destroyed at once.
			if (IntentService.class.isAssignableFrom(cls)) {
				Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent().destroy();
			} else if (cls != MccService.class) {
				Robolectric.buildService((Class<android.app.Service>) cls, intent).create().startCommand(0, 1);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Passes simulated time: SystemClock moves on, due alarms fire, loopers idle, started services run. The SDK's
	 * System.currentTimeMillis is the real clock, so RTC alarms count this time on top of it; a test class with
	 * {@code @Config(instrumentedPackages = "com.bralatro.mcc.api")} gives the SDK Robolectric's clock instead
	 * (set to today at start), and RTC alarms then follow that clock.
	 */
	public void advance(long ms) {
		advanced += ms;
		// idleFor moves SystemClock and runs the main-looper tasks due in that span before alarms
		// are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		fireDueAlarms();
	}

	/** Fires the alarms that are due (RTC ones against the wall clock plus the time passed, others elapsed time). */
	public void fireDueAlarms() {
		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// each alarm due now fires once; one set again while firing waits for the next call
		for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
			boolean rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
			// Elapsed alarms use elapsedRealtime; RTC ones use the simulated clock when the SDK is
			// instrumented, otherwise the real clock plus all time advanced, so after 3600000 ms
			// advanced an RTC alarm set an hour past real time is due.
			long now = !rtc ? SystemClock.elapsedRealtime()
					: SDK_CLOCK_SIMULATED ? ShadowSystem.currentTimeMillis() : System.currentTimeMillis() + advanced;
			// The contains check skips an alarm cancelled by an earlier firing in the same pass.
			if (a.triggerAtTime <= now && am.getScheduledAlarms().contains(a)) {
				am.fireAlarm(a);
				idle();
			}
		}
		// A final idle runs anything the last firing started, and runs once even when no alarm was
		// due.
		idle();
	}

	/** When the scheduled alarm with this intent action is due; fails when none is set. */
	public long alarmTime(String action) {
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Returns the first matching alarm only; alarms without a PendingIntent are skipped.
			if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return a.triggerAtTime;
			}
		}
		throw new AssertionError("no alarm " + action);
	}

	/** Waits (real time, up to 20 s) for a condition met by the SDK's threads or the stand-in, idling meanwhile. */
	public void await(String what, Callable<Boolean> condition) {
		try {
			// Checks every 50 ms and idles between checks; after about 400 checks, some 20
			// seconds, it fails with the stub's description in the message.
			for (int i = 0; !condition.call(); i++) {
				if (i > 400) {
					throw new AssertionError("timed out waiting for " + what + "\n" + stub);
				}
				Thread.sleep(50);
				idle();
			}
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits until the stand-in has received at least n requests of a kind (see CollectStub). */
	public List<String> awaitReceived(final String kind, final int n) {
		await(n + " x " + kind, () -> stub.received(kind).size() >= n);
		// Returns the whole list, which may hold more than n.
		return stub.received(kind);
	}

	private static void resetSingletons() throws Exception {
		for (String name : SINGLETONS) {
			// Each listed class needs a static field named mInstance, else this throws; it is
			// cleared to null.
			Field f = Class.forName("com.bralatro.mcc.api." + name).getDeclaredField("mInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}
}
