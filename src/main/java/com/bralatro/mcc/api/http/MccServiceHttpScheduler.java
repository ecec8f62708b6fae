/*
 * Drives periodic data sending for an MccService with a one-shot wake-up alarm that re-arms
 * itself. The constructor registers this receiver on the service and builds the single
 * PendingIntent used for every alarm. It also cancels any alarm left from an earlier instance, so
 * scheduleSendData must then arm the first one. Each time SEND_DATA_ACTION arrives, onReceive
 * first arms the next alarm from getNextScheduledCheckTime. It then, only when the data connection
 * is valid, asks the service for a registration check if monitoring is disabled, or a full HTTP
 * refresh otherwise. shutdown cancels the alarm and unregisters the receiver.
 */
package com.bralatro.mcc.api.http;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * this class sets up the alarm and waits for the alarm to be received
 * it will perform the actual data refresh call via the service
 */
public class MccServiceHttpScheduler extends BroadcastReceiver {

	private MccService mService;
	/**
	 * The same PendingIntent (request code 0, same action) is reused for every set and cancel, so
	 * each cancel removes whichever alarm this scheduler armed last.
	 */
	private PendingIntent mSendDataPendingIntent;
	
	public static final String SEND_DATA_ACTION = "com.bralatro.mcc.api.MccServiceScheduler.SEND_DATA";

	
	public MccServiceHttpScheduler(MccService service) {
		mService = service;
		// Registered at runtime on the service, so broadcasts are delivered only while the service
		// keeps this registration.
		mService.registerReceiver(this, new IntentFilter(SEND_DATA_ACTION));
		
		Intent scheduleDataUpdateIntent = new Intent(SEND_DATA_ACTION);
		scheduleDataUpdateIntent.putExtra("package_name", service.getPackageName());
		// FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its extras
		// with this package_name.
		mSendDataPendingIntent = PendingIntent.getBroadcast(mService, 0, scheduleDataUpdateIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
		// Clears an alarm left pending by an earlier scheduler so that only the one armed later is
		// active.
		alarmManager.cancel(mSendDataPendingIntent);
	}

	public void scheduleSendData(long timeInMs) {
		try {
			// cancel any outstanding alarms first
			AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(mSendDataPendingIntent);
			
			// add 1 sec to the requested delay
			timeInMs = timeInMs + 1000;
			// The extra second is included in the time shown in the log below. Example: a 5000 ms
			// request fires at now + 6000 ms.
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeInMs, mSendDataPendingIntent);

			String date = BralatroTools.utcToTimestamp(System.currentTimeMillis() + timeInMs);
			BralatroTools.log(getClass().getName(), "Scheduling first SEND_DATA alarm to fire @ " + date + " (" + (MccServiceSettings.getDataSendingIntervalDefault(mService) / 1000) + "s)");
		}
		catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}		
	}

	
	public void shutdown() {
		try {
			BralatroTools.log(getClass().getName(), "Un-scheduling all update alarms");
			AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(mSendDataPendingIntent);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		
		try {
			mService.unregisterReceiver(this);
		} catch (Exception e) { /* may fail, but that's okay */ }
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {

		BralatroTools.log(getClass().getName(), "onReceive: " + intent.getAction());

		if (intent.getAction().equals(SEND_DATA_ACTION)) {
			String intentPackageName = intent.getStringExtra("package_name");
			// A missing package_name is not rejected; only a present value that differs from this
			// app's package is ignored.
			if (intentPackageName != null && !context.getPackageName().equals(intentPackageName)) {
				BralatroTools.logWarning(getClass().getName(), "Received " + intent.getAction() + " from foreign package " + intentPackageName+", ignoring");
				return;
			}

			// 1) schedule next alarm event
			
			long nextUpdateTime = MccServiceHttpIntentService.getNextScheduledCheckTime(context);
			// The next alarm is armed before any work starts and whether or not a connection
			// exists, so the chain keeps running even when this pass is skipped.
			AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
			
			// cancel any outstanding alarms first
			alarmManager.cancel(mSendDataPendingIntent);
			
			// now set the alarm
			alarmManager.set(AlarmManager.RTC_WAKEUP, nextUpdateTime, mSendDataPendingIntent);

			String date = BralatroTools.utcToTimestamp(nextUpdateTime);
			
			// 2) fire our intent to check for new data
			
			if (MccServiceSettings.isCurrentDataConnectionValid(context)) {
				
				BralatroTools.log(getClass().getName(), "Scheduling next SEND_DATA alarm to fire @ " + date + " (" + (MccServiceSettings.getDataSendingIntervalDefault(mService) / 1000) + "s)");

				// With monitoring disabled, only the registration check runs and no HTTP refresh
				// is requested.
				if (MccServiceSettings.isMonitoringDisabled(mService)) {
					performRegistrationCheck();
				}
				else {
					performHttpRefresh();
				}
			}
			else {
				BralatroTools.log(getClass().getName(), "No data connection, scheduling next SEND_DATA alarm to fire @ " + date + " (" + (MccServiceSettings.getDataSendingIntervalDefault(mService) / 1000) + "s)");
			}
		}		
	}

	public void performRegistrationCheck() {
		mService.performScheduledRegistrationCheck();
	}


	public void performHttpRefresh() {
		mService.performScheduledHttpRefresh();
	}


	public boolean isRefreshing() {
		return mService.isRefreshing();
	}
}
