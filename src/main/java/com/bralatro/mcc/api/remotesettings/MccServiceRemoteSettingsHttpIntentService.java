package com.bralatro.mcc.api.remotesettings;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Runs one settings check per delivered intent on the IntentService worker thread; the static flag
 * makes an overlapping request return at once instead of checking twice.
 */
public class MccServiceRemoteSettingsHttpIntentService extends IntentService
{
	public static boolean isRunning = false;
	
	/**
	 * Constructor
	 */
	public MccServiceRemoteSettingsHttpIntentService() {
		super("MccServiceRemoteSettingsHttpIntentService");
	}
	
	/**
	 * Constructor
	 */
	public MccServiceRemoteSettingsHttpIntentService(String name) {
		super(name);
	}
	
	/**
	 * @return If true, we are currently running
	 */
	public static boolean isRunning()
	{
		return isRunning;
	}
	
	public static final String IS_SCHEDULED_SETTINGS_CHECK_EXTRA = "is_scheduled_settings_check_extra";
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			// The flag is set but never cleared on this path, so the final reset still runs and
			// clears a flag another runner may have set.
			if (isRunning)
			{
				return;
			}
			
			boolean isScheduledCheck = intent.getBooleanExtra(IS_SCHEDULED_SETTINGS_CHECK_EXTRA, false);
			
			isRunning = true;
			
			// Perform a settings refresh
			BralatroTools.log(this.getClass().getName(), "Starting settings check intent service (scheduled="+isScheduledCheck+") ...");
			// Local settings are refreshed first so the remote check reads the current interval
			// and server addresses.
			MccServiceSettings.updateSettings(this);

			MccServiceRemoteSettingsHttpThread.performSettingsCheck(this, isScheduledCheck);
			
		}
		catch (Exception e)
		{
			BralatroTools.logException(this.getClass().getName(), e);
		}
		
		// Cleared after the catch so an exception inside the check cannot leave the flag stuck
		// true.
		isRunning = false;
	}
	
	

	
	/**
	 * Ask whether the next scheduled settings check is due yet
	 * 
	 * @param c
	 * 		 	Application context
	 * @return True if next scheduled settings check is due, false otherwise
	 */
	public static boolean isNextScheduledCheckDue(Context c)
	{
		boolean isDue = false;
		
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

			long lastSettingsRefreshTimestamp = prefs.getLong("last_settings_check_timestamp", 0);
			long settingsRefreshInterval = MccServiceSettings.getSettingsCheckDefault(c);
			
			// Intervals under 10 minutes fall back to an hour
			if (settingsRefreshInterval < (10*60*1000))
			{
				settingsRefreshInterval = (60*60*1000);
			}
			
			long timeSinceLastRefresh = System.currentTimeMillis() - lastSettingsRefreshTimestamp;
			
			// A stored zero means no check has been recorded yet, so the check counts as due at
			// once.
			if (lastSettingsRefreshTimestamp == 0 ||
				timeSinceLastRefresh > settingsRefreshInterval)
			{
				isDue = true;
			}
		}
		catch (Exception e)
		{
		}
		
		return isDue;
	}
	
	
	/**
	 * Get the absolute date/time when the next scheduled settings check is due
	 * 
	 * @param c
	 * 		 	Application context
	 * @return
	 * 		 	UTC timestamp indicating when the next scheduled settings check refresh is due (there is
	 * 			no guarantee that the check will be executed at this exact time)
	 */
	public static long getNextScheduledCheckTime(Context c)
	{
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			long lastSettingsRefreshTimestamp = prefs.getLong("last_settings_check_timestamp", 0);
			long settingsRefreshInterval = MccServiceSettings.getSettingsCheckDefault(c);
			
			// Intervals under 10 minutes fall back to an hour
			if (settingsRefreshInterval < (10*60*1000))
			{
				settingsRefreshInterval = (60*60*1000);
			}

			long timeSinceLastRefresh = System.currentTimeMillis() - lastSettingsRefreshTimestamp;
			// A zero or overdue timestamp gives now plus the interval capped at one hour; with a 2
			// hour interval that is now + 1 h.
			if (lastSettingsRefreshTimestamp == 0 ||
				timeSinceLastRefresh >= settingsRefreshInterval)
			{
				// We have not refreshed yet, or it is overdue,
				// wait for the interval but at most 60 minutes
				long waitDuration = Math.min(1*60*60*1000, settingsRefreshInterval);
				return System.currentTimeMillis() + waitDuration;
			}
			else if (timeSinceLastRefresh < settingsRefreshInterval)
			{
				// Wait out the remaining interval to the next refresh/check
				long waitDuration = settingsRefreshInterval - timeSinceLastRefresh;
				
				// Always wait at least 1 min
				waitDuration = Math.max((1*60*1000), waitDuration);
				// With a 30 minute interval and 29.5 minutes elapsed, the 30 s remainder is raised
				// to 60 s.
				return System.currentTimeMillis() + waitDuration;
			}
		}
		catch (Exception e)
		{
		}
		
		// Fallback value if we really don't know what to do
		return System.currentTimeMillis() + 24 * 60 * 60 * 1000;
	}
}
