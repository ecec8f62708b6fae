/*
 * Runs the background HTTP data-sending pass and works out when the next scheduled pass may run.
 * Each queued intent carries two boolean extras, registration-check-only and scheduled-refresh,
 * which are logged and passed unchanged to MccServiceHttpThread.performHttpSending after the
 * settings are reloaded. A static flag shared by all instances skips a pass that arrives while
 * another is still marked running. The two static timing helpers read the last refresh timestamp
 * from default shared preferences and compare its age, in milliseconds, against the configured
 * sending interval.
 */
package com.bralatro.mcc.api.http;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

public class MccServiceHttpIntentService extends IntentService {

	public static final String PERFORM_REGISTRATION_CHECK_ONLY_EXTRA = "perform_registration_check_only";
	public static final String IS_SCHEDULED_HTTP_REFRESH_EXTRA = "is_scheduled_http_refresh_extra";

	/**
	 * Set for the whole pass and cleared at the end; callers outside the service read it through
	 * isRunning().
	 */
	public static boolean isRunning = false;
	
	public MccServiceHttpIntentService() {
		super("MccServiceHttpIntentService");
	}
	
	public MccServiceHttpIntentService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// The return happens inside the try, so this early exit skips the reset at the end and
			// leaves the flag as the running pass set it.
			if (isRunning) return;
			isRunning = true;

			boolean performRegistrationCheckOnly = intent.getBooleanExtra(PERFORM_REGISTRATION_CHECK_ONLY_EXTRA, false);
			boolean isScheduledHttpRefresh = intent.getBooleanExtra(IS_SCHEDULED_HTTP_REFRESH_EXTRA, false);

			BralatroTools.log(getClass().getName(), "Starting HTTP check intent service (regcheck=" + performRegistrationCheckOnly + ", scheduled=" + isScheduledHttpRefresh + ") ...");

			// Settings are reloaded before each pass, so the sending code sees values changed
			// since the last run.
			MccServiceSettings.updateSettings(this);
			
			MccServiceHttpThread.performHttpSending(this, performRegistrationCheckOnly, isScheduledHttpRefresh);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		// Placed after the catch, so the flag is cleared whether the pass finished normally or
		// threw.
		isRunning = false;
	}
	
	public static boolean isRunning() {
		return isRunning;
	}


	/**
	 * could a data update immediately be performed or not?
	 */
	public static boolean isNextScheduledCheckDue(Context context) {
		try {
			long elapsed = 0;
			long lastAlarmTimestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_http_refresh_timestamp", 0);
			long intervalSeconds = MccServiceSettings.getDataSendingIntervalDefault(context);
			// Any interval under ten minutes, including zero or negative, is replaced with one
			// hour.
			if (intervalSeconds < 10*60*1000) {
				// default is 1h
				intervalSeconds = 60*60*1000;
			}
			elapsed = System.currentTimeMillis() - lastAlarmTimestamp;
			// A stored timestamp of 0 means no refresh has been recorded, so the check counts as
			// due. The test is strict, so an elapsed time exactly equal to the interval is not yet
			// due.
			if (lastAlarmTimestamp == 0 || elapsed > intervalSeconds) {
				// we're overdue, so yes, we could perform an update
				return true;
			}
		} catch (Exception e) {}
		// Reached when the interval has not passed or when reading preferences or settings throws.
		return false;
	}


	/**
	 * when is the next scheduled time that
	 * a data update could be started
	 */
	public static long getNextScheduledCheckTime(Context context) {
		// the default to return as fallback parameter
		long nextScheduledSendingTimestamp = 24*60*60*1000;

		try {
			long elapsed = 0;
			long lastAlarmTimestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_http_refresh_timestamp", 0);
			long intervalSeconds = MccServiceSettings.getDataSendingIntervalDefault(context);
			if (intervalSeconds < 10*60*1000) {
				// default is 1h
				intervalSeconds = 60*60*1000;
			}
			elapsed = System.currentTimeMillis() - lastAlarmTimestamp;
			// Overdue example: with a 2 h interval, min(1 h, 2 h) gives now + 1 h. Here equality
			// counts as overdue, unlike isNextScheduledCheckDue.
			if (lastAlarmTimestamp == 0 || elapsed >= intervalSeconds) {
				// we're overdue, wait the interval but at most 60 minutes
				nextScheduledSendingTimestamp = Math.min(60*60*1000, intervalSeconds);

				// next scheduled sending is now + N minutes (at most 60 minutes)
				return System.currentTimeMillis() + nextScheduledSendingTimestamp;
			} else if (elapsed < intervalSeconds) {
				// Example: with a 2 h interval and 1 h 59 min 30 s elapsed, the 30 s remainder is
				// raised to the 60 s floor, giving now + 1 min. The 24 h fallback is used only
				// when an exception is thrown.
				nextScheduledSendingTimestamp = Math.max(60*1000, intervalSeconds - elapsed);
				return System.currentTimeMillis() + nextScheduledSendingTimestamp;
			}
		} catch (Exception e) {}

		// default
		return System.currentTimeMillis() + nextScheduledSendingTimestamp;
	}
}
