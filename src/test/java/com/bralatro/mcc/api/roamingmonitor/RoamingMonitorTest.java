/*
 * Tests roaming detection. network() switches the simulated operator and cell, the monitor queues
 * network-change events, and while abroad it runs a one-off internet test against a local web stub
 * on port 80 and logs a first_roaming_internet event. changes reads the queued events of one type
 * through Phone.queued. The first test also sets the remote list of operator SMS numbers, so an
 * incoming SMS from a listed number is queued as an event.
 */
package com.bralatro.mcc.api.roamingmonitor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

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

import stubs.collect.CollectStub;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bralatro.mcc.api")
public class RoamingMonitorTest {

	/** An SMS-DELIVER from +31641600986: "How are you?". */
	private static final String PDU = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";

	private ServiceTestSupport s;
	/** Stands in for the host of the code's fixed internet-test URL (http://www.google.com, port 80; stubs/hosts). */
	private CollectStub web;

	@Before
	public void setUp() throws Exception {
		s = Phone.startRegistered();
		// Port 80 matches the fixed test URL, so the monitor's request lands here and can be
		// counted.
		web = CollectStub.start(80);
		// Answers every path with an empty page under the internet route.
		web.route("", "internet", q -> "<html></html>");
		Phone.mobileData(s.app, true);
		s.telephony().setCellLocation(Phone.cell(4321, 98765));
		Phone.advance(s, 1000);
	}

	@After
	public void tearDown() {
		web.stop();
		s.stop();
	}

	/** The phone moves to a cell of another network. */
	private void network(String mccMnc, int cid) {
		s.telephony().setNetworkOperator(mccMnc);
		s.telephony().setCellLocation(Phone.cell(4321, cid));
		Phone.advance(s, 1000);
	}

	private List<JSONObject> changes(String type) throws Exception {
		return Phone.queued(s.app, "event_network_change", "type", type);
	}

	@Test
	public void roamingFirstInternetAndOperatorSmsAreQueued() throws Exception {
		Phone.remoteSettings(s, MccServiceRemoteSettings.KEY_ROAMING_OPERATOR_SMS_NUMBERS, "+31641600986");
		network("26201", 11111);
		assertEquals(2, changes("mnc_change").size());

		// The internet test starts some time after the network change. Advancing 15000 ms lets it
		// start, and the await lets the HTTP call finish.
		Phone.advance(s, 15000);
		s.await("first internet while roaming", () -> changes("first_roaming_internet").size() == 1);
		assertEquals(1, web.received("internet").size());

		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The first hex pair is below 80, so toByteArray returns exactly the PDU's bytes with no
		// added leading zero.
		sms.putExtra("pdus", new Object[] {new BigInteger(PDU, 16).toByteArray()});
		s.app.sendBroadcast(sms);
		s.idle();
		// Queued SMS events are filtered by the originating number that was put on the remote
		// list.
		List<JSONObject> operatorSms = Phone.queued(s.app, "event_sms", "originating_number", "+31641600986");
		assertEquals(1, operatorSms.size());
		assertEquals("How are you?", operatorSms.get(0).getJSONObject("event_sms").getString("message"));
	}

	@Test
	public void firstInternetIsTestedOncePerTripAbroad() throws Exception {
		network("26201", 11111);
		Phone.advance(s, 15000);
		s.await("first internet while roaming", () -> changes("first_roaming_internet").size() == 1);

		// another network of the same country: a network change, no new internet test
		network("26202", 22222);
		// After a move within the same country, 400000 ms gives the monitor ample time to test
		// again; the web stub still sees one request, while mnc_change reaches 3 (two from the
		// first move plus one).
		Phone.advance(s, 400000);
		assertEquals(3, changes("mnc_change").size());
		assertEquals(1, web.received("internet").size());

		// home, then abroad again: tested again
		network(ServiceTestSupport.OPERATOR, 98765);
		network("26201", 11111);
		Phone.advance(s, 15000);
		s.await("first internet on the next trip", () -> changes("first_roaming_internet").size() == 2);
	}
}
