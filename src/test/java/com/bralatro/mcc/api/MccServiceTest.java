/*
 * Exercises MccService's own jobs against the CollectStub server: starting with its notification,
 * registering, fetching and applying remote settings, and uploading queued data. It also covers
 * the gates that block monitoring or uploads. Each test starts the service through
 * ServiceTestSupport and registers when it needs to. It then triggers a job directly or by passing
 * simulated time, and checks the monitor getters, the SDK's queues and what the stub received.
 * Local broadcasts of the registration and SIM-change actions are gathered in arrival order so
 * tests can read the first or the latest.
 */
package com.bralatro.mcc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.ServiceState;

import com.bralatro.mcc.api.datamonitor.DataMonitorQueue;
import com.bralatro.mcc.api.http.MccServiceHttpScheduler;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.routetracker.RouteTrackerManager;
import com.bralatro.mcc.api.routetracker.RouteTrackerQueue;
import com.bralatro.mcc.api.routetracker.RouteTrackerSetup;
import com.bralatro.mcc.api.tools.BralatroTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The service's own jobs against the collection stand-in (S1 run, S2 registration, S3 remote settings, S5 upload)
 * and the gates they rest on (registration, blacklisted handset, monitoring disabled).
 */
@RunWith(RobolectricTestRunner.class)
public class MccServiceTest {

	private ServiceTestSupport s;
	/**
	 * Filled by the receiver registered in setUp; tests read the first entry for the registration
	 * result and the last for the SIM change.
	 */
	private final List<Intent> local = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		// Without instrumentedPackages on this class the SDK reads the real wall clock, so RTC
		// alarms count simulated time on top of it; one test sets the config itself.
		s = ServiceTestSupport.start();
		IntentFilter f = new IntentFilter(MccService.REGISTRATION_MANUAL_UPDATE_ACTION);
		f.addAction(MccService.SIM_CARD_CHANGED_ACTION);
		LocalBroadcastManager.getInstance(s.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				local.add(intent);
			}
		}, f);
	}

	@After
	public void tearDown() {
		s.stop();
	}

	@Test
	public void runsWithNotificationAndMonitorsPerSettingsAndReinitialisesOnBroadcast() {
		MccService service = s.startService();
		Notification n = shadowOf(service).getLastForegroundNotification();
		// The title comes from the notification extras that startService puts in the intent.
		assertEquals("Network monitor", shadowOf(n).getContentTitle());
		assertNull("no monitoring before registration", service.getAlertCollector());

		s.register();
		assertNotNull(service.getAlertCollector());
		assertNotNull(service.getCallCollector());
		assertNotNull(service.getDataMonitorManager());
		// enable_sms_monitor / enable_data_session_monitor are false in the manifest
		assertNull(service.getSmsMonitor());
		assertNull(service.getSessionMonitor());

		// With both location permissions denied, the reinitialise broadcast turns the alert
		// collector and data monitor off.
		shadowOf(s.app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		s.app.sendBroadcast(new Intent(MccService.REINITIALISE_SERVICE_ACTION));
		s.idle();
		assertNull(service.getAlertCollector());
		assertNull(service.getDataMonitorManager());

		// Granting fine location alone is enough for the alert collector to return on the next
		// reinitialise.
		shadowOf(s.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		s.app.sendBroadcast(new Intent(MccService.REINITIALISE_SERVICE_ACTION));
		s.idle();
		assertNotNull(service.getAlertCollector());
	}

	@Test
	public void registersWithHeaderCheckMsisdnAndAsksAgainAfterSimChange() {
		MccService service = s.startService();
		s.register();
		// Exactly one header check comes before the registration post, whose XML carries the
		// MSISDN; the id 1001 is what the stub's reply stored.
		assertEquals(1, s.stub.received("headercheck").size());
		assertTrue(s.stub.received("registration").get(0).contains("<msisdn>" + ServiceTestSupport.MSISDN + "</msisdn>"));
		assertEquals("1001", RegistrationManager.getInstance(s.app).getRegistrationDetails().getRegistrationId());
		assertEquals(MccService.REGISTRATION_MANUAL_UPDATE_ACTION, local.get(0).getAction());
		// An error code of 0 marks success; -1 is only the default returned when the extra is
		// absent.
		assertEquals(0, local.get(0).getIntExtra(MccService.REGISTRATION_ERROR_CODE_EXTRA, -1));

		// The SIM is swapped, then a service-state change is reported, the event this test uses to
		// make the service compare the SIM and broadcast the change with the new IMSI.
		s.setSim("250990000000002", ServiceTestSupport.OPERATOR);
		s.telephony().setServiceState(new ServiceState());
		s.idle();
		assertEquals(MccService.SIM_CARD_CHANGED_ACTION, local.get(local.size() - 1).getAction());
		assertEquals("250990000000002", local.get(local.size() - 1).getStringExtra("imsi"));

		// the host asks the user again and registers the new SIM
		service.performRegistration(ServiceTestSupport.MSISDN);
		// Registration runs on another thread, so the test waits in real time for the second post
		// and for the SIM-changed flag to clear.
		List<String> posts = s.awaitReceived("registration", 2);
		s.await("registration done", () -> !MccService.hasSimChanged(s.app));
		assertTrue(posts.get(1).contains("<imsi>250990000000002</imsi>"));
	}

	@Test
	public void fetchesRemoteSettingsAndAppliesThem() {
		MccService service = s.startService();
		assertFalse("enable_quest is false in the manifest", MccServiceSettings.getQuestEnabled(service));
		s.register();
		service.refreshSettings();
		s.idle();
		// The settings request names the quest key; the stub's answer enables quests and sets a
		// heartbeat of 900000 ms, a quarter hour.
		assertTrue(s.stub.received("settings").get(0).contains("<key>mccapi/quest/enabled</key>"));
		assertTrue(MccServiceSettings.getQuestEnabled(service));
		assertEquals(900000L, MccServiceSettings.getHeartbeatInterval(service));
		// applied: the reinit after the update starts the quest scheduler, which asks for badges
		s.advance(10000);
		s.awaitReceived("badges", 1);
	}

	@Test
	public void uploadsQueuedEventsReportsAndRoutesThenAppliesServerTime() {
		MccService service = s.startService();
		s.register();
		// A reference time of 5000 makes the SDK's clock run 5000 ms ahead of the system clock,
		// checked at the end within 1000 ms.
		s.stub.route("ReferenceTime.ashx", "time", q -> "5000");
		// One report and one recorded walk route (timer trigger, 60000 ms interval) are added so
		// all three queues hold something before the upload.
		service.getDataMonitorManager().startNewReport();
		RouteTrackerManager routes = service.getRouteTrackerManager();
		routes.startRecording("walk", new RouteTrackerSetup(RouteTrackerSetup.ROUTE_TYPE_WALK, 60000, 0, 0,
				RouteTrackerSetup.TRIGGER_TIMER_MASK), "", 0, false);
		routes.takeSnapshot(0, true);
		routes.stopRecording(true, 3);
		assertFalse(EventQueue.getInstance(s.app).isEmpty());
		assertFalse(DataMonitorQueue.getInstance(s.app).isEmpty());
		assertFalse(RouteTrackerQueue.getInstance(s.app).isEmpty());

		// One sendData call posts events, reports and drive tests and empties each queue; the
		// events carry the stored registration id.
		service.sendData();
		s.idle();
		assertFalse(s.stub.events().isEmpty());
		assertEquals("1001", s.stub.events().get(0).get("registration_id").getAsString());
		assertTrue(s.stub.received("reports").get(0).startsWith("<reports"));
		assertTrue(s.stub.received("drivetests").get(0).contains("<drivetest "));
		assertTrue(EventQueue.getInstance(s.app).isEmpty());
		assertTrue(DataMonitorQueue.getInstance(s.app).isEmpty());
		assertTrue(RouteTrackerQueue.getInstance(s.app).isEmpty());
		assertEquals(5000, BralatroTools.currentTimeMillis() - System.currentTimeMillis(), 1000);
	}

	@Test
	@Config(instrumentedPackages = "com.bralatro.mcc.api")
	public void uploadDueExactlyAnIntervalAfterTheLastIsFollowedByTheNextAnIntervalLater() {
		s.startService();
		s.register();
		// The first upload 10 s after the start, the next one hour later to the millisecond (the SDK's simulated clock).
		s.advance(10000);
		s.advance(3600000);
		// Exact equality: the next upload alarm lies one hour after the upload that fired, not
		// counted from the start.
		assertEquals(Phone.now() + 3600000, s.alarmTime(MccServiceHttpScheduler.SEND_DATA_ACTION));
	}

	@Test
	public void nothingIsMonitoredOrUploadedBeforeRegistration() {
		MccService service = s.startService();
		// A minute passes and an upload is forced, yet nothing is registered or posted because
		// registration never ran.
		s.advance(60000);
		service.sendData();
		s.idle();
		assertNull(service.getAlertCollector());
		assertNull(service.getDataMonitorManager());
		assertTrue(s.stub.received("registration").isEmpty());
		assertTrue(s.stub.received("events").isEmpty());
	}

	@Test
	public void blacklistedHandsetGetsNoMonitorsAndDisabledMonitoringOnlyChecksRegistration() {
		// The settings answer lists this very build's manufacturer and model, so the blacklist
		// matches in any test environment.
		s.stub.route("MccSettings.ashx", "settings", q -> "<settings><setting key=\"mccapi/blacklist/devices\"><![CDATA["
				+ "{\"devices\":[{\"manufacturer\":\"" + Build.MANUFACTURER + "\",\"model\":\"" + Build.MODEL + "\"}]}]]></setting></settings>");
		MccService service = s.startService();
		s.register();
		service.refreshSettings();
		s.idle();
		assertTrue(MccServiceSettings.isHandsetBlacklisted(service));
		assertNull(service.getAlertCollector());
		assertNull(service.getDataMonitorManager());

		// With monitoring disabled, sendData(false) posts no events but still sends one more
		// registration request, making two with the one from register().
		MccServiceSettings.setMonitoringDisabled(service, true);
		service.sendData(false);
		s.idle();
		assertTrue(s.stub.received("events").isEmpty());
		assertEquals(2, s.stub.received("registration").size());
	}
}
