package com.bralatro.mcc.api.scriptprocessor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

/** SMS, call and e-mail tests of a script; the phone's side is played through Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class ScriptMessagingTest {

	private ScriptRun run;

	@After
	public void tearDown() {
		run.stop();
	}

	@Test
	public void smsIsSentTimedAndItsResultUploaded() throws Exception {
		run = ScriptRun.start("<test type=\"smstest\" order=\"1\" number=\"+79005550199\" message=\"Script SMS\" duration=\"30000\"/>");
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		run.s.await("SMS sent", () -> sms.getLastSentTextMessageParams() != null);
		ShadowSmsManager.TextSmsParams p = sms.getLastSentTextMessageParams();
		assertEquals("+79005550199", p.getDestinationAddress());
		assertEquals("Script SMS", p.getText());

		// The network takes the message after 1.2 s and the SMSC reports delivery 0.8 s later.
		run.s.advance(1200);
		p.getSentIntent().send(run.s.app, Activity.RESULT_OK, null);
		run.s.advance(800);
		p.getDeliveryIntent().send(run.s.app, Activity.RESULT_OK, null);
		run.s.idle();
		assertEquals("complete", run.outcomes.get(0));

		JsonObject e = run.uploaded("event_smstest").getAsJsonObject("event_smstest");
		assertEquals("success_sent", e.get("status").getAsString());
		assertEquals(1200, e.get("send_time").getAsLong());
		assertEquals(2000, e.get("smsc_delivery_time").getAsLong());
		assertEquals("Script SMS", e.get("message").getAsString());
	}
}
