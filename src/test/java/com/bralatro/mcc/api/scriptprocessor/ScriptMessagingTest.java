package com.bralatro.mcc.api.scriptprocessor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.telephony.SmsManager;

import com.bralatro.mcc.api.scriptprocessor.tasks.call.CallTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.call.CallTestTask;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.collect.SmtpStub;

/** SMS, call and e-mail tests of a script; the phone's side is played through Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class ScriptMessagingTest {

	private ScriptRun run;

	@After
	public void tearDown() {
		if (run != null) {
			run.stop();
		}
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

	@Test
	public void emailIsDeliveredToTheSmtpServerAndItsResultUploaded() throws Exception {
		SmtpStub smtp = SmtpStub.start(0);
		try {
			run = ScriptRun.start("<test type=\"emailtest\" order=\"1\" host=\"localhost\" port=\"" + smtp.port() + "\" size=\"2048\""
					+ " email_from=\"probe@example.test\" email_to=\"inbox@example.test\" secure=\"true\" username=\"probe\""
					+ " password=\"s3cret\" timeout=\"20000\"/>");
			run.awaitOutcomes(1);
			run.s.await("message kept", () -> smtp.messages().size() == 1);

			SmtpStub.Message m = smtp.messages().get(0);
			assertEquals("probe@example.test", m.from);
			assertEquals("inbox@example.test", m.to);
			assertEquals("probe", m.user);
			assertEquals("s3cret", m.password);
			// Two chunks of 1024 random bytes, Base64 encoded.
			assertEquals(2 * 1368, m.body().length());

			JsonObject e = run.uploaded("event_emailtest").getAsJsonObject("event_emailtest");
			assertEquals(2048, e.get("size").getAsInt());
			assertEquals(0, e.get("error_code").getAsInt());
		} finally {
			smtp.stop();
		}
	}

	@Test
	public void callIsDialledHeldForItsDurationAndReportedSuccessful() throws Exception {
		run = ScriptRun.start("<test type=\"calltest\" order=\"1\" number=\"+79005550100\" duration=\"10000\"/>").firstTaskStarted();
		// Dialling starts 3 s after the test starts.
		run.s.advance(3000);
		Intent dial = shadowOf(run.s.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:+79005550100", dial.getDataString());

		// The call is answered, still up when the test's time is over, and the result follows 12 s after the hang-up.
		run.s.telephony().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		run.s.advance(10500);
		run.s.advance(12000);
		run.awaitOutcomes(1);

		CallTestResult r = (CallTestResult) run.results.get(0);
		assertEquals(CallTestTask.SUCCESSFUL_CALL, r.getFailure());
		assertEquals(10000, r.getDuration());
		assertEquals("+79005550100", r.getNumber());
	}
}
