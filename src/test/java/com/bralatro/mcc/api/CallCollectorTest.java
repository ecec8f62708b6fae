package com.bralatro.mcc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettings;
import com.bralatro.mcc.api.tools.FileTools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bralatro.mcc.api")
public class CallCollectorTest {

	private ServiceTestSupport s;

	@Before
	public void setUp() throws Exception {
		s = Phone.startRegistered();
		s.telephony().setCellLocation(Phone.cell(4321, 98765));
		s.telephony().setServiceState(Phone.serviceState(ServiceState.STATE_IN_SERVICE, ServiceTestSupport.OPERATOR));
		s.telephony().setSignalStrength(Phone.lteSignal(-95));
		s.telephony().setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		Phone.mobileData(s.app, true);
		Phone.advance(s, 1000);
	}

	@After
	public void tearDown() {
		s.stop();
	}

	private List<String> droppedCallBroadcasts() {
		List<String> found = new ArrayList<String>();
		for (Intent i : shadowOf(s.app).getBroadcastIntents()) {
			if (MccService.DROPPED_CALL_DETECTED_ACTION.equals(i.getAction())) {
				found.add(i.getStringExtra("package_name"));
			}
		}
		return found;
	}

	private List<JSONObject> calls(String type) throws Exception {
		return Phone.queued(s.app, "event_call", "type", type);
	}

	@Test
	public void droppedCallIsDetectedBroadcastAndQueued() throws Exception {
		s.telephony().setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		Phone.advance(s, 30000);
		s.telephony().setSignalStrength(Phone.lteSignal(-118));
		Phone.advance(s, 1000);
		s.telephony().setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		s.idle();

		assertEquals(1, droppedCallBroadcasts().size());
		assertEquals(s.app.getPackageName(), droppedCallBroadcasts().get(0));
		assertTrue(FileTools.privateFileExists(s.app, "last_dropped_call.alert"));

		Phone.advance(s, 35000);
		List<JSONObject> dropped = calls("call_end_dropped");
		assertEquals(1, dropped.size());
		assertEquals(CallCollector.MODEM_ERROR_CODE_LOW_SIGNAL_DROP, dropped.get(0).getJSONObject("event_call").getInt("modem_error_code"));
		assertEquals(1, calls("call_start").size());
	}

	private void call(long ms) {
		s.telephony().setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		Phone.advance(s, ms);
	}

	private void hangUp() {
		s.telephony().setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		s.idle();
	}

	private int modemErrorCode(JSONObject call) throws Exception {
		return call.getJSONObject("event_call").optInt("modem_error_code", -1);
	}

	@Test
	public void callEndsAreClassified() throws Exception {
		// a normal call is registered once the problem-call time has passed without a loss of service
		call(20000);
		hangUp();
		Phone.advance(s, MccServiceSettings.ALERT_PROBLEM_CALL_THRESHOLD + 35000);
		assertEquals(1, calls("call_end_success").size());
		assertEquals(-1, modemErrorCode(calls("call_end_success").get(0)));

		// an outgoing call over within 5 s on LTE (operator without VoLTE) is a call setup failure
		call(3000);
		hangUp();
		Phone.advance(s, 35000);
		List<JSONObject> failed = calls("call_setup_fail");
		assertEquals(1, failed.size());
		assertEquals(CallCollector.MODEM_ERROR_CODE_CSF_LTE_FALLBACK, modemErrorCode(failed.get(0)));
		assertEquals(1, droppedCallBroadcasts().size());

		// service lost during a call: dropped, but the service-loss codes are not announced
		call(20000);
		s.telephony().setServiceState(Phone.serviceState(ServiceState.STATE_OUT_OF_SERVICE, ServiceTestSupport.OPERATOR));
		s.idle();
		hangUp();
		Phone.advance(s, 35000);
		List<JSONObject> dropped = calls("call_end_dropped");
		assertEquals(1, dropped.size());
		assertEquals(CallCollector.MODEM_ERROR_CODE_NO_SERVICE_OFF_HOOK, modemErrorCode(dropped.get(0)));
		assertEquals(1, droppedCallBroadcasts().size());

		// service lost within 3 s of the end of a call: dropped and announced
		s.telephony().setServiceState(Phone.serviceState(ServiceState.STATE_IN_SERVICE, ServiceTestSupport.OPERATOR));
		Phone.advance(s, 1000);
		call(20000);
		hangUp();
		Phone.advance(s, 1000);
		s.telephony().setServiceState(Phone.serviceState(ServiceState.STATE_OUT_OF_SERVICE, ServiceTestSupport.OPERATOR));
		s.idle();
		Phone.advance(s, 35000);
		assertEquals(2, calls("call_end_dropped").size());
		assertEquals(2, droppedCallBroadcasts().size());
	}

	@Test
	public void normalCallsAreNotReportedAsFailures() throws Exception {
		// a missed call at low signal, while the last call waits for its registration, leaves that call normal
		call(20000);
		hangUp();
		s.telephony().setSignalStrength(Phone.lteSignal(-118));
		Phone.advance(s, 1000);
		s.telephony().setCallState(TelephonyManager.CALL_STATE_RINGING, "79160000000");
		Phone.advance(s, 5000);
		hangUp();
		Phone.advance(s, MccServiceSettings.ALERT_PROBLEM_CALL_THRESHOLD + 35000);
		assertEquals(1, calls("call_end_success").size());
		assertEquals(0, calls("call_end_dropped").size());

		// a short outgoing call while the cell can't be read (no location permission) is no invalid-cell setup failure
		s.telephony().setSignalStrength(Phone.lteSignal(-95));
		Phone.remoteSettings(s, MccServiceRemoteSettings.KEY_OPERATOR_SUPPORTS_VOLTE, "true");
		shadowOf(s.app).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
		call(3000);
		hangUp();
		Phone.advance(s, MccServiceSettings.ALERT_PROBLEM_CALL_THRESHOLD + 35000);
		assertEquals(0, calls("call_setup_fail").size());
		assertEquals(2, calls("call_end_success").size());
	}

	@Test
	public void callQualityIsSampledDuringACall() throws Exception {
		Phone.remoteSettings(s, MccServiceRemoteSettings.KEY_CALL_MOS_TESTING_ENABLED, "true",
				MccServiceRemoteSettings.KEY_CALL_MOS_TESTING_URL, "http://localhost/",
				MccServiceRemoteSettings.KEY_CALL_MOS_TESTING_START_DELAY, "0",
				MccServiceRemoteSettings.KEY_CALL_MOS_TESTING_SAMPLE_MAX_PINGS, "5");
		call(1000);
		s.await("MOS sample", () -> s.service.getDataCollector().getMiniTracker().toJsonArray(0).toString().contains("mos_score"));
		Phone.advance(s, 20000);
		hangUp();
		Phone.advance(s, MccServiceSettings.ALERT_PROBLEM_CALL_THRESHOLD + 35000);

		JSONObject call = calls("call_end_success").get(0).getJSONObject("event_call");
		JSONObject sample = null;
		JSONArray points = new JSONArray(call.getString("points"));
		for (int i = 0; i < points.length(); i++) {
			if (points.getJSONObject(i).has("mos_score")) {
				sample = points.getJSONObject(i);
			}
		}
		// the system ping to this machine: replies of a few ms at most (1 ms when idle: latency 11, r = 92.925,
		// MOS 4.40); up to 20 ms ping and jitter still score above 4.37
		int ping = sample.getInt("ping");
		int jitter = sample.getInt("jitter");
		assertTrue(ping >= 1 && ping <= 20 && jitter >= 0 && jitter <= 20);
		assertEquals(4.39, sample.getDouble("mos_score"), 0.02);
	}
}
