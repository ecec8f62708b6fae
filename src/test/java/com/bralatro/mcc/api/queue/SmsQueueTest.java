/*
 * Checks that queued SMS texts go out with an upload through the shadowed SmsManager and leave the
 * queue once their sent intent reports success. sendThroughTheRadio clears the shadow's last
 * message, queues the text, advances time and calls sendData. It then waits for the send and fires
 * the sent PendingIntent with RESULT_OK to play the radio's confirmation.
 */
package com.bralatro.mcc.api.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;

import com.bralatro.mcc.api.Phone;
import com.bralatro.mcc.api.ServiceTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

/** S18: the outbound SMS queue, sent with each upload through the phone's SmsManager. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bralatro.mcc.api")
public class SmsQueueTest {

	private ServiceTestSupport s;

	@Before
	public void setUp() throws Exception {
		s = Phone.startRegistered();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	/** Queues a message, lets the upload send it and the radio report it sent; returns what was sent. */
	private ShadowSmsManager.TextSmsParams sendThroughTheRadio(String text) throws Exception {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Clearing first means the wait only passes on this message's send, not an earlier one's.
		sms.clearLastSentTextMessageParams();
		SmsQueue.getInstance(s.app).add(text);
		Phone.advance(s, 1000);
		s.service.sendData();
		s.await("SMS sent", () -> sms.getLastSentTextMessageParams() != null);
		ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
		// The message stays queued until this callback; RESULT_OK is what lets the queue drop it,
		// as the emptiness checks show.
		sent.getSentIntent().send(s.app, Activity.RESULT_OK, null);
		s.idle();
		return sent;
	}

	@Test
	public void queuedSmsAreSentAndRemovedOnceTheRadioSentThem() throws Exception {
		ShadowSmsManager.TextSmsParams first = sendThroughTheRadio("ARRIVAL");
		assertEquals("+15555550100", first.getDestinationAddress());
		assertEquals("ARRIVAL", first.getText());
		assertTrue(SmsQueue.getInstance(s.app).isEmpty());

		// A second message shows the queue still sends after the first one was removed.
		assertEquals("FIRST_INTERNET", sendThroughTheRadio("FIRST_INTERNET").getText());
		assertTrue(SmsQueue.getInstance(s.app).isEmpty());
	}
}
