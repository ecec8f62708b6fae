/*
 * Follows a user-reported problem through upload and reply. The test builds a manual-report
 * DataCollection from the service's current state, queues it as an event and records it in
 * ReportedProblems under its uid. The first sendData uploads the event and marks the problem sent.
 * After the stub adds a support message for that uid, the second sendData fetches it and attaches
 * it, which moves the problem to received and fires one update broadcast.
 */
package com.bralatro.mcc.api.reportedproblems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.ServiceTestSupport;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.types.DataCollection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** S15: a problem the user reports is uploaded, and the support desk's reply comes back attached to it. */
@RunWith(RobolectricTestRunner.class)
public class ReportedProblemsTest {

	private ServiceTestSupport s;

	@Before
	public void setUp() throws Exception {
		s = ServiceTestSupport.start();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	@Test
	public void reportedProblemIsSentAndTheReplyIsAttached() {
		final List<Intent> updates = new ArrayList<Intent>();
		s.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updates.add(intent);
			}
		}, new IntentFilter(MccService.REPORTED_PROBLEMS_UPDATED_ACTION));
		MccService service = s.startService();
		s.register();

		// the host reports a problem as its report screen does: the current state with the user's words
		DataCollection dc = new DataCollection(service.getCurrentStateSnapshot());
		dc.setEventType(DataCollection.EVENT_TYPE_MANUAL_REPORT, DataCollection.EVENT_SUBTYPE_USER_SPECIFIED);
		dc.setMessage("No signal at home");
		// The event queue carries the report to the server, while ReportedProblems tracks its
		// state locally; the shared uid is what ties the later reply to it.
		EventQueue.getInstance(s.app).add(s.app, dc);
		ReportedProblems problems = ReportedProblems.getInstance(s.app);
		problems.add(dc);
		String uid = dc.getUid();

		service.sendData();
		s.idle();
		assertEquals(ReportedProblem.PROBLEM_SENT, problems.get(uid).getState());
		boolean uploaded = false;
		for (com.google.gson.JsonObject e : s.stub.events()) {
			// Scans every uploaded event for the uid instead of assuming where it sits.
			uploaded |= uid.equals(e.get("uid").getAsString());
		}
		assertTrue(uploaded);

		s.stub.addMessage(uid, "We are looking into it.");
		service.sendData();
		s.idle();
		ReportedProblem p = problems.get(uid);
		assertEquals(ReportedProblem.REPORT_RECEIVED, p.getState());
		assertEquals("We are looking into it.", p.getMessage(p.getMessageUids().get(p.getMessageUids().size() - 1)).getMessage());
		assertEquals(2, problems.getHighestMessageId());
		// The second messages request sends lastmessageid=1, the highest id known before the reply
		// arrived.
		assertTrue(s.stub.received("messages").get(1).contains("lastmessageid=1"));
		// Only one broadcast arrives in total, so marking the problem sent did not fire one; the
		// reply did.
		assertEquals(1, updates.size());
	}
}
