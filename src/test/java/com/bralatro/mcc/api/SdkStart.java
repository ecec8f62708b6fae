/*
 * Runs the SDK end to end and prints a report instead of asserting. It starts the service with its
 * notification, registers, and passes two simulated hours in quarter-hour steps so due alarms
 * fire. It then prints the monitors, current state, queue sizes, clock readings, started services
 * and pending alarms. Any failure is caught and printed, and the finally block always prints what
 * the stub received and stops it.
 */
package com.bralatro.mcc.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.bralatro.mcc.api.quest.Quests;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.time.Instant;
import java.util.List;

/**
 * The SDK's start: {@code mvn -B test -Dtest=SdkStart}. Starts the collection stand-in on 8090, then MccService as a
 * host app does (startService with the notification extras), registers through the header check, lets two simulated
 * hours pass (due alarms fire: upload, remote settings, heartbeat, quests) and prints what the service did and what
 * the stand-in received. It prints either way and passes. The SDK runs on Robolectric's clock (instrumentedPackages),
 * set to today, so its own time checks follow the simulated hours.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bralatro.mcc.api")
public class SdkStart {

	@Test
	public void start() throws Exception {
		ServiceTestSupport s = ServiceTestSupport.start();
		try {
			MccService service = s.startService();
			Notification n = shadowOf(service).getLastForegroundNotification();
			// Prints none when no foreground notification was posted, so the run continues either
			// way.
			print("notification", n == null ? "none" : shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
			s.register();
			print("registration id", RegistrationManager.getInstance(s.app).getRegistrationDetails().getRegistrationId());
			// Eight steps of 15 minutes make two hours; each step fires the alarms due by then.
			for (int i = 0; i < 8; i++) {
				s.advance(15 * 60 * 1000L);
			}
			print("monitors", "alerts=" + on(service.getAlertCollector()) + " calls=" + on(service.getCallCollector())
					+ " data=" + on(service.getDataMonitorManager()) + " sms=" + on(service.getSmsMonitor())
					+ " sessions=" + on(service.getSessionMonitor()));
			print("state", service.getCurrentState() == null ? "none" : service.getCurrentState().toJsonString());
			print("event queue", EventQueue.getInstance(s.app).size() + " left; quests stored " + Quests.getInstance(s.app).size());
			// Three readings: the simulated clock, the SDK's clock with the server offset applied,
			// and the real current time.
			print("clock", "simulated " + BralatroTools.utcToTimestamp(ShadowSystem.currentTimeMillis()) + ", with the server's offset "
					+ BralatroTools.utcToTimestamp(BralatroTools.currentTimeMillis()) + ", server " + BralatroTools.utcToTimestamp(Instant.now().toEpochMilli()));
			for (Intent i : s.started) {
				print("started", i.getComponent().getShortClassName());
			}
			for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) s.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
				// Each pending alarm's trigger time with the action of the intent it would send.
				print("alarm", BralatroTools.utcToTimestamp(a.triggerAtTime) + " " + shadowOf(a.operation).getSavedIntent().getAction());
			}
		} catch (Throwable t) {
			// Catching Throwable keeps assertion errors from failing the run; only the message is
			// printed.
			print("stopped", String.valueOf(t));
		} finally {
			System.out.println("--- the collection stand-in received:");
			for (String kind : new String[] {"headercheck", "registration", "settings", "events", "reports", "drivetests",
					"messages", "time", "quests", "badges"}) {
				List<String> got = s.stub.received(kind);
				System.out.println(kind + " (" + got.size() + ")");
				for (String body : got) {
					// Bodies longer than 160 characters are cut to their first 160 plus an
					// ellipsis.
					System.out.println("  " + (body.length() > 160 ? body.substring(0, 160) + "..." : body));
				}
			}
			s.stop();
		}
	}

	private static String on(Object monitor) {
		// A monitor counts as on when its getter returned an object.
		return monitor == null ? "off" : "on";
	}

	private static void print(String what, String value) {
		System.out.println("MccService " + what + ": " + value);
	}
}
