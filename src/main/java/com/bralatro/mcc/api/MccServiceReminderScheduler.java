/*
 * Schedules a repeating, non-waking alarm that broadcasts the background monitor disabled reminder
 * action. The constructor builds a single PendingIntent and cancels any alarm already set with it.
 * schedule() replaces the existing alarm, and shutdown() removes it.
 */
package com.bralatro.mcc.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bralatro.mcc.api.tools.BralatroTools;

public class MccServiceReminderScheduler {

	public static final String BACKGROUND_MONITOR_DISABLED_REMINDER_ACTION = "com.bralatro.mcc.api.MccService.BACKGROUND_MONITOR_DISABLED_REMINDER_ACTION";
	
	private MccService mService;
	private PendingIntent mReminderPendingIntent;
	
	public MccServiceReminderScheduler(MccService service) {		
		// Save reference to service class for later
		mService = service;
		
		// Setup the PendingIntent for our BroadcastReciever alarms
		mReminderPendingIntent = PendingIntent.getBroadcast(mService, 0, new Intent(BACKGROUND_MONITOR_DISABLED_REMINDER_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);		
		
		// Initially cancel any pending alarms (in-case of weird service re-start)
		AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
		am.cancel(mReminderPendingIntent);
	}
	
	/**
	 * The interval is in milliseconds. For example, 3600000 first fires one hour from now and then
	 * every hour; the log shows it as 3600s.
	 */
	public void schedule(long interval) {
		try {
			AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
			am.cancel(mReminderPendingIntent);
			// RTC does not wake the device, so a reminder that comes due while the device is
			// asleep is delivered only once it wakes.
			am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, mReminderPendingIntent);		
			String startTime = BralatroTools.utcToTimestamp(System.currentTimeMillis() + interval);
			BralatroTools.log(this.getClass().getName(), "Scheduling BACKGROUND_MONITOR_DISABLED_REMINDER_ACTION alarm to fire @ " + startTime + " (" + interval / 1000 + "s)");
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}
	
	public void shutdown() {
		try {
			AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
			am.cancel(mReminderPendingIntent);
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}

}
