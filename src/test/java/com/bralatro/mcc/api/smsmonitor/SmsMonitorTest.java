package com.bralatro.mcc.api.smsmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.Phone;
import com.bralatro.mcc.api.ServiceTestSupport;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.util.List;

/** S18: the SMS monitor; the data-session monitor, which the code runs only below Android N. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bralatro.mcc.api")
public class SmsMonitorTest {

	/** An SMS-DELIVER from +31641600986: "How are you?". */
	private static final String PDU = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";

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
	public void receivedSmsIsQueued() throws Exception {
		Phone.remoteSettings(s, MccServiceRemoteSettings.KEY_ENABLE_SMS_MONITOR, "true",
				MccServiceRemoteSettings.KEY_SMS_MONITOR_MESSAGE_TYPES, "received,sent");
		assertNotNull(s.service.getSmsMonitor());

		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] {new BigInteger(PDU, 16).toByteArray()});
		sms.putExtra("format", "3gpp");
		s.app.sendBroadcast(sms);
		s.idle();

		List<JSONObject> events = Phone.queued(s.app, "event_sms", "status", "received");
		assertEquals(1, events.size());
		assertEquals("sms", events.get(0).getString("event_type"));
		assertEquals("+31641600986", events.get(0).getJSONObject("event_sms").getString("originating_number"));
		assertEquals("How are you?", events.get(0).getJSONObject("event_sms").getString("message"));
	}

	@Test
	public void dataSessionMonitorDoesNotRunFromAndroidN() throws Exception {
		Phone.remoteSettings(s, MccServiceRemoteSettings.KEY_ENABLE_DATA_SESSION_MONITOR, "true",
				MccServiceRemoteSettings.KEY_DATA_SESSION_PACKAGE_NAMES, s.app.getPackageName());
		assertFalse(MccServiceSettings.getDataSessionMonitorEnabled(s.app));
		assertNull(s.service.getSessionMonitor());
	}
}
