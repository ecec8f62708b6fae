/*
 * Drives periodic remote settings refreshes for an MccService through a wakeup alarm that
 * broadcasts REFRESH_SETTINGS_ACTION back to this same receiver. The constructor builds the single
 * pending intent, cancels any alarm left over and registers for both actions, and scheduleRefresh
 * then arms the first alarm. Each firing re-arms the next alarm and asks the service for a
 * scheduled refresh only when the data connection is valid. The manual action skips the alarm and
 * calls the service's own refresh. shutdown cancels the alarm and unregisters the receiver.
 */
package com.bralatro.mcc.api.remotesettings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

public class MccServiceRemoteSettingsHttpScheduler extends BroadcastReceiver
{
	public static final String REFRESH_SETTINGS_ACTION =
		"com.bralatro.mcc.api.remotesettings.REFRESH_SETTINGS_ACTION";
	public static final String MANUAL_REFRESH_SETTINGS_ACTION =
		"com.bralatro.mcc.api.remotesettings.MANUAL_REFRESH_SETTINGS_ACTION";
	
	private MccService mService = null;
	
	/**
	 * Built once in the constructor and used for every set and cancel, so each call acts on the
	 * same alarm.
	 */
	private PendingIntent mRefreshSettingsPendingIntent = null;
	
	private long mNextRefreshTime = 0;
	
	public MccServiceRemoteSettingsHttpScheduler(MccService mccService)
	{
		mService = mccService;
		
		Intent broadcastIntent = new Intent(REFRESH_SETTINGS_ACTION);
		// onReceive compares this extra with its own package and ignores matching broadcasts sent
		// from other packages.
		broadcastIntent.putExtra("package_name", mService.getPackageName());
		mRefreshSettingsPendingIntent = PendingIntent.getBroadcast(mService, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Unschedule any previous settings refresh alarms
		AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
		// Cancelling before registering stops an alarm armed by an earlier instance from firing
		// into this one.
		alarmManager.cancel(mRefreshSettingsPendingIntent);

		// Register for settings refresh intents
		mService.registerReceiver(this,
				new IntentFilter(
						REFRESH_SETTINGS_ACTION
				));
		
		// Register to receive manual settings refresh intent
		mService.registerReceiver(this,
				new IntentFilter(
						MANUAL_REFRESH_SETTINGS_ACTION
				));
	}
	
	
	
	/**
	 * Schedule the first settings refresh attempt a few seconds from now
	 */
	public void scheduleRefresh()
	{
		long currentTime = System.currentTimeMillis();
		// The first check fires 5 seconds from now; later times come from onReceive.
		mNextRefreshTime = currentTime + (5*1000);
		
		AlarmManager am = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
		am.cancel(mRefreshSettingsPendingIntent);
		am.set(AlarmManager.RTC_WAKEUP, mNextRefreshTime, mRefreshSettingsPendingIntent);
		
		// Work out the refresh interval for logging
		long refreshTime = MccServiceSettings.getSettingsCheckDefault(mService);
		// The same floor as in the intent service, used here only for the log text; a configured 5
		// minutes is logged as 3600s.
		if (refreshTime < (10*60*1000))
		{
			refreshTime = (60*60*1000);
		}
		
		String formattedDate = BralatroTools.utcToTimestamp(mNextRefreshTime);
		BralatroTools.log(this.getClass().getName(), "Scheduling first REFRESH_SETTINGS_ACTION alarm to fire @ " + formattedDate + 
				" (" + (refreshTime/1000) + "s)");
	}
	
	/**
	 * Round a time up to the next multiple of the given interval
	 * 
	 * @param time
	 * @param minutes
	 * @return
	 * 		The synced time, or the time itself if the interval is 0
	 */
	public static long syncTime(long time, long minutes)
	{
		long longReturn = time;
		if (minutes != 0)
		{
			// Works in whatever unit time uses: time 125 with 60 gives (2+1)*60 = 180, and an
			// exact multiple such as 120 also moves on to 180.
			longReturn = (((time / minutes) + 1) * minutes);
		}
		
		return longReturn;
	}
	
	
	
	
	/**
	 * Cancel any scheduled settings refresh alarm and unregister this receiver.
	 */
	public final void shutdown()
	{
		// Unschedule any active alarm
		try
		{
			BralatroTools.log(this.getClass().getName(), "Un-scheduling all setting refresh alarms");

			// Unschedule any previous settings refresh alarms
			AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(mRefreshSettingsPendingIntent);
		}
		catch (Exception e)
		{
			BralatroTools.logException(this.getClass().getName(), e);
		}
		
		// Unregister any attached receivers
		try
		{
			// One call covers both registered filters because they share this receiver; the
			// exception from an already unregistered receiver is ignored.
			mService.unregisterReceiver(this);
		}
		catch (Exception e)
		{
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		long currentTime = System.currentTimeMillis();
		
		try
		{
			BralatroTools.log(this.getClass().getName(), "onReceive: " + intent.getAction());
			
			String action = intent.getAction();
			
			if (action.equals(REFRESH_SETTINGS_ACTION) ||
				action.equals(MANUAL_REFRESH_SETTINGS_ACTION))
			{
				// Grab the package name we've been invoked from
				String packageName = intent.getStringExtra("package_name");
				// A broadcast without the extra is accepted, so senders that omit package_name
				// still trigger a refresh.
				if (packageName == null ||
					context.getPackageName().equals(packageName))
				{
					if (action.equals(REFRESH_SETTINGS_ACTION))
					{
						// Raw configured value, used only for logging, so it may differ from the
						// floored interval behind mNextRefreshTime.
						long interval = MccServiceSettings.getSettingsCheckDefault(mService);
						
						mNextRefreshTime = MccServiceRemoteSettingsHttpIntentService.getNextScheduledCheckTime(context);
						
						AlarmManager am = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
						am.cancel(mRefreshSettingsPendingIntent);
						// The next alarm is set before the refresh, so the chain continues even
						// without a connection or when the refresh throws.
						am.set(AlarmManager.RTC_WAKEUP, mNextRefreshTime, mRefreshSettingsPendingIntent);
						
						String formattedDate = BralatroTools.utcToTimestamp(mNextRefreshTime);
						
						if (MccServiceSettings.isCurrentDataConnectionValid(context))
						{
							BralatroTools.log(this.getClass().getName(), "Scheduling next REFRESH_SETTINGS_ACTION alarm to fire @ " + formattedDate + 
									" ("+(interval/1000)+"s)");
							performSettingsRefresh();
						}
						else
						{
							BralatroTools.log(this.getClass().getName(), "No data connection, scheduling next REFRESH_SETTINGS_ACTION alarm to fire @ " + formattedDate +
									" ("+(interval/1000)+"s)");
						}
					}
					else
					{
						// The manual path neither re-arms the alarm nor checks the data connection
						// first.
						mService.performSettingsRefresh();
					}
				}
				else
				{
					BralatroTools.logWarning(this.getClass().getName(), "Received " + intent.getAction() +
							" from foreign package " + packageName + ", ignoring");
				}
			}
		}
		catch (Exception e)
		{
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}
	
	
	
	
	
	
	
    /**
     * Ask the service to perform a scheduled settings refresh
     */
    public void performSettingsRefresh()
    {
    	mService.performScheduledSettingsRefresh();
    }	
}
