/*
 * Keeps one process-wide table of remotely supplied settings and saves it to a private file. Each
 * entry is stored under a lowercased "domain/key" string, where the domain comes from getDomain().
 * getInstance builds the instance, loads the saved table and drops out-of-range values.
 * xmlRequestString lists the keys to ask the server for, and parseSettingsXml merges the reply.
 * When anything changes, it revalidates, broadcasts ACTION_REMOTE_SETTINGS_UPDATED and saves. The
 * typed getters prefix the current domain to the key and return the caller's default when no entry
 * is found.
 */
package com.bralatro.mcc.api.remotesettings;

import android.content.Context;
import android.content.Intent;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class MccServiceRemoteSettings implements Serializable {

	private static final long serialVersionUID = 8368525626146122630L;
	/**
	 * Name of the private file that holds the serialized settings table, read by load and written
	 * by save.
	 */
	private static String SETTINGS_FILENAME = "remote_settings.ser";

	/**
	 * Intent action that parseSettingsXml broadcasts after a reply changed the table and it was
	 * revalidated, before the table is saved.
	 */
	public static final String ACTION_REMOTE_SETTINGS_UPDATED = "com.bralatro.mcc.api.REMOTE_SETTINGS_UPDATED_ACTION";

	// keys
	public static final String KEY_DATA_MONITOR_ENABLED = "DataMonitorEnabled";
	/**
	 * Every key is prefixed with the domain and lowercased before storage or lookup, so the letter
	 * case of these constants has no effect on matching.
	 */
	public static final String KEY_DATA_MONITOR_INTERVAL = "DataMonitor/Interval";
	public static final String KEY_COLLECT_AUTO_ALERTS_ENABLED = "AutoAlertsEnabled";
	public static final String KEY_COLLECT_CALL_EVENTS_ENABLED = "CallEventsEnabled";
	public static final String KEY_GPS_FOR_AUTO_ALERTS_ENABLED = "GpsForAutoAlertsEnabled";
	public static final String KEY_SLEEP_AT_NIGHT = "SleepAtNight";
	/**
	 * validateSettings keeps only values from 0 to 23 inclusive for both hour keys.
	 */
	public static final String KEY_SLEEP_AT_NIGHT_OFF_HOUR = "Sleep/OffHour"; // 24hr
	public static final String KEY_SLEEP_AT_NIGHT_ON_HOUR = "Sleep/OnHour"; // 24hr
	public static final String KEY_SLEEP_ON_LOW_BATTERY = "SleepOnLowBattery";
	public static final String KEY_SLEEP_ON_LOW_BATTERY_LEVEL = "Sleep/BatteryLevel";
	public static final String KEY_COLLECT_DIALLED_NUMBERS = "CollectDialledNumbers";
	public static final String KEY_DATA_SENDING_INTERVAL = "DataSendingInterval"; // in milliseconds
	public static final String KEY_SETTINGS_CHECK_INTERVAL = "SettingsCheckInterval"; // in milliseconds
	public static final String KEY_OPERATOR_WIFI_NAME = "OperatorWifiName";		
	public static final String KEY_COLLECT_WIFI_HOTSPOTS = "CollectWifiHotspots";
	public static final String KEY_COLLECT_CELL_CHANGES = "CollectCellChanges";
	public static final String KEY_CHECK_FOR_SELFCARE_MESSAGES = "CheckForSelfcareMessages";
	public static final String KEY_VIDEOTEST_DOWNLOAD_URL = "VideoTestDownloadUrl";	
	public static final String KEY_ENABLE_CALL_SERVICE_TRACKING = "CallServiceTrackingEnabled";
	public static final String KEY_ENABLE_DROPPED_CALL_SERVICE_TRACKING = "DroppedCallServiceTrackingEnabled";
	public static final String KEY_ENABLE_AUTO_ALERT_SERVICE_TRACKING = "AutoAlertTrackingEnabled";
	public static final String KEY_ENABLE_SMS_MONITOR = "SmsMonitorEnabled";
	public static final String KEY_ENABLE_DATA_SESSION_MONITOR = "DataSessionMonitorEnabled";
	public static final String KEY_ROAMING_MONITOR_ENABLED = "RoamingMonitor/Enabled";
	public static final String KEY_ROAMING_OPERATOR_SMS_NUMBERS = "RoamingOperatorSmsNumbers";
	public static final String KEY_SCHEDULED_TEST_SCRIPT = "TestScript";
	public static final String KEY_ON_DEMAND_TEST_SCRIPT = "OnDemandTestScript";
	public static final String KEY_BROWSER_TEST_SCRIPT = "HTTPTestsList";
	public static final String KEY_CLASSIFY_CALL_SETUP_FAILURE = "ClassifyCallSetupFailure";
	public static final String KEY_SMS_MONITOR_MESSAGE_TYPES = "SmsMonitorMessageTypes";
	public static final String KEY_DATA_SESSION_PACKAGE_NAMES = "DataSessionMonitorPackageNames";
	public static final String KEY_HEARTBEAT_ENABLED = "Heartbeat/Enabled";
	public static final String KEY_HEARTBEAT_INTERVAL = "Heartbeat/Interval";
	public static final String KEY_HEARTBEAT_INTERVAL_WHILE_SCREEN_ON = "Heartbeat/IntervalWhileScreenOn";
	public static final String KEY_HEARTBEAT_TAKE_SIGNAL_POINT_ENABLED = "Heartbeat/TakeSignalPointEnabled";
	public static final String KEY_HEARTBEAT_WAKEUP_DURATION = "Heartbeat/WakeupDuration";
	public static final String KEY_HEARTBEAT_GPS_REFRESH_TIMEOUT = "Heartbeat/GpsRefreshTimeout";
	public static final String KEY_HEARTBEAT_LOCATION_ACCURACY_THRESHOLD = "Heartbeat/LocationAccuracyThreshold";
	public static final String KEY_HEARTBEAT_LOCATION_AGE_THRESHOLD = "Heartbeat/LocationAgeThreshold";
	public static final String KEY_HEARTBEAT_CELL_CHANGE_AGE_THRESHOLD = "Heartbeat/CellChangeAgeThreshold";
	public static final String KEY_AUTO_ALERT_MINIMUM_DURATION = "AutoAlert/MinimumDuration";
	public static final String KEY_SPEEDTEST_DOWNLOAD_SAMPLE_DURATION = "Speedtest/DownloadSampleDuration"; // milliseconds
	public static final String KEY_SPEEDTEST_UPLOAD_SAMPLE_DURATION = "Speedtest/UploadSampleDuration"; // milliseconds
	public static final String KEY_SPEEDTEST_SERVERS = "Speedtest/Servers";
	public static final String KEY_SPEEDTEST_STOP_ON_ERROR = "Speedtest/StopOnError"; // boolean
	public static final String KEY_SPEEDTEST_MAX_UPLOAD = "Speedtest/MaxUploadSize"; // in bytes
	public static final String KEY_OPERATOR_SUPPORTS_VOLTE = "Operator/SupportsVolte";
	public static final String KEY_BROADCAST_MESSAGE_ENABLED = "BroadcastMessage/Enabled";
	public static final String KEY_BROADCAST_MESSAGE_INTERVAL = "BroadcastMessage/Interval";
	public static final String KEY_QUEST_ENABLED = "Quest/Enabled";
	public static final String KEY_QUEST_REFRESH_INTERVAL = "Quest/Interval";
	public static final String KEY_QUEST_DEFAULT_TEST_SCRIPT = "Quest/DefaultTestScript";
	public static final String KEY_QUEST_FACEBOOK_ENABLED = "Quest/FacebookEnabled";
	public static final String KEY_QUEST_FACEBOOK_SHARE_LINK_ENABLED = "Quest/FacebookShareLinkEnabled";
	public static final String KEY_YOUTUBE_TEST_URL = "YouTubeTest/Url";
	public static final String KEY_YOUTUBE_TEST_DURATION = "YouTubeTest/Duration";
	public static final String KEY_VIDEOTEST_SERVERS = "Videotest/Servers";
	public static final String KEY_VIDEO_STREAMING_TEST_SERVERS = "VideoStreamingTest/Servers";
	public static final String KEY_CALL_MOS_TESTING_ENABLED = "Call/MosTestingEnabled";
	public static final String KEY_CALL_MOS_TESTING_SAMPLE_INTERVAL = "Call/MosTestingInterval";
	public static final String KEY_CALL_MOS_TESTING_URL = "Call/MosTestingUrl";
	public static final String KEY_CALL_MOS_TESTING_SAMPLE_MAX_PINGS = "Call/MosTestingSampleMaxPings";
	public static final String KEY_CALL_MOS_TESTING_SAMPLE_MAX_TIME = "Call/MosTestingSampleMaxTime";
	public static final String KEY_CALL_MOS_TESTING_MAX_DURATION = "Call/MosTestingMaxDuration";
	public static final String KEY_CALL_MOS_TESTING_START_DELAY = "Call/MosTestingStartDelay";
	public static final String KEY_CALL_MOS_TESTING_INTER_PING_DELAY = "Call/MosTestingInterPingDelay";
	public static final String KEY_COVERAGE_CHECKER_2G_URL = "CoverageChecker/2g/Url";
	public static final String KEY_COVERAGE_CHECKER_3G_URL = "CoverageChecker/3g/Url";
	public static final String KEY_COVERAGE_CHECKER_4G_URL = "CoverageChecker/4g/Url";
	public static final String KEY_COVERAGE_CHECKER_TRANSPARENCY = "CoverageChecker/Transparency";
	public static final String KEY_COVERAGE_CHECKER_TECH = "CoverageChecker/Technologies";
	public static final String KEY_REPORT_PROBLEM_MIN_LOCATION_AGE = "ReportProblem/MinimumLocationAge";
	public static final String KEY_REPORT_PROBLEM_MIN_LOCATION_ACCURACY = "ReportProblem/MinimumLocationAccuracy";
	public static final String KEY_BLACKLISTED_DEVICE_LIST = "Blacklist/Devices";
	
	/**
	 * Keys sent by xmlRequestString, in this order, each as "domain/key" in lowercase; a key not
	 * listed here is requested only if it is passed to setExternalSettingsKeys.
	 */
	public static final String[] XML_REQUEST_KEYS = {	
		KEY_DATA_MONITOR_ENABLED,
		KEY_DATA_MONITOR_INTERVAL,
		KEY_COLLECT_AUTO_ALERTS_ENABLED,
		KEY_GPS_FOR_AUTO_ALERTS_ENABLED,
		KEY_SLEEP_ON_LOW_BATTERY,
		KEY_SLEEP_ON_LOW_BATTERY_LEVEL,
		KEY_SLEEP_AT_NIGHT,
		KEY_SLEEP_AT_NIGHT_OFF_HOUR,
		KEY_SLEEP_AT_NIGHT_ON_HOUR,
		KEY_COLLECT_DIALLED_NUMBERS,
		KEY_DATA_SENDING_INTERVAL,
		KEY_SETTINGS_CHECK_INTERVAL,
		KEY_OPERATOR_WIFI_NAME,
		KEY_COLLECT_WIFI_HOTSPOTS,
		KEY_CHECK_FOR_SELFCARE_MESSAGES,
		KEY_BROWSER_TEST_SCRIPT,
		KEY_VIDEOTEST_DOWNLOAD_URL,
		KEY_COLLECT_CALL_EVENTS_ENABLED,
		KEY_CLASSIFY_CALL_SETUP_FAILURE,
		KEY_ENABLE_CALL_SERVICE_TRACKING,
		KEY_ENABLE_DROPPED_CALL_SERVICE_TRACKING,
		KEY_ENABLE_AUTO_ALERT_SERVICE_TRACKING,
		KEY_ENABLE_SMS_MONITOR,
		KEY_ENABLE_DATA_SESSION_MONITOR,
		KEY_ROAMING_MONITOR_ENABLED,
		KEY_ROAMING_OPERATOR_SMS_NUMBERS,
		KEY_SCHEDULED_TEST_SCRIPT,
		KEY_ON_DEMAND_TEST_SCRIPT,
		KEY_SMS_MONITOR_MESSAGE_TYPES,
		KEY_DATA_SESSION_PACKAGE_NAMES,
		KEY_HEARTBEAT_ENABLED,
		KEY_HEARTBEAT_INTERVAL,
		KEY_HEARTBEAT_INTERVAL_WHILE_SCREEN_ON,
        KEY_HEARTBEAT_WAKEUP_DURATION,
		KEY_HEARTBEAT_TAKE_SIGNAL_POINT_ENABLED,
		KEY_HEARTBEAT_GPS_REFRESH_TIMEOUT,
		KEY_HEARTBEAT_LOCATION_ACCURACY_THRESHOLD,
		KEY_HEARTBEAT_LOCATION_AGE_THRESHOLD,
		KEY_HEARTBEAT_CELL_CHANGE_AGE_THRESHOLD,
		KEY_AUTO_ALERT_MINIMUM_DURATION,
		KEY_SPEEDTEST_DOWNLOAD_SAMPLE_DURATION,
		KEY_SPEEDTEST_UPLOAD_SAMPLE_DURATION,
		KEY_SPEEDTEST_SERVERS,
		KEY_SPEEDTEST_STOP_ON_ERROR,
		KEY_SPEEDTEST_MAX_UPLOAD,
		KEY_OPERATOR_SUPPORTS_VOLTE,
		KEY_BROADCAST_MESSAGE_ENABLED,
		KEY_BROADCAST_MESSAGE_INTERVAL,
		KEY_QUEST_ENABLED,
		KEY_QUEST_REFRESH_INTERVAL,
		KEY_QUEST_DEFAULT_TEST_SCRIPT,
		KEY_QUEST_FACEBOOK_ENABLED,
		KEY_QUEST_FACEBOOK_SHARE_LINK_ENABLED,
		KEY_YOUTUBE_TEST_URL,
		KEY_YOUTUBE_TEST_DURATION,
		KEY_VIDEOTEST_SERVERS,
		KEY_VIDEO_STREAMING_TEST_SERVERS,
		KEY_CALL_MOS_TESTING_ENABLED,
		KEY_CALL_MOS_TESTING_SAMPLE_INTERVAL,
		KEY_CALL_MOS_TESTING_URL,
		KEY_CALL_MOS_TESTING_SAMPLE_MAX_PINGS,
		KEY_CALL_MOS_TESTING_SAMPLE_MAX_TIME,
		KEY_CALL_MOS_TESTING_MAX_DURATION,
		KEY_CALL_MOS_TESTING_START_DELAY,
		KEY_CALL_MOS_TESTING_INTER_PING_DELAY,
		KEY_COVERAGE_CHECKER_2G_URL,
		KEY_COVERAGE_CHECKER_3G_URL,
		KEY_COVERAGE_CHECKER_4G_URL,
		KEY_COVERAGE_CHECKER_TRANSPARENCY,
		KEY_COVERAGE_CHECKER_TECH,
		KEY_REPORT_PROBLEM_MIN_LOCATION_AGE,
		KEY_REPORT_PROBLEM_MIN_LOCATION_ACCURACY,
		KEY_BLACKLISTED_DEVICE_LIST
	};

	/**
	 * Shared and mutable: changing it changes the prefix of every lookup, validation and request
	 * key from then on.
	 */
	public static String SETTINGS_KEY_DOMAIN = "MccApi";

	/**
	 * Prefixes the base domain with the app type unless the type is null, "api" or "mcc"
	 * (case-insensitive). For example, type "quest" gives "quest/MccApi", while "MCC" gives
	 * "MccApi". Callers lowercase the result, so a change of app type hides entries stored under
	 * the old prefix.
	 */
	public static String getDomain() {
		String domain = SETTINGS_KEY_DOMAIN;
		String thisAppType = MccServiceSettings.getAppType();
		if (thisAppType != null
				&& thisAppType.equalsIgnoreCase("api") == false
				&& thisAppType.equalsIgnoreCase("mcc") == false) {
			domain = thisAppType + "/" + SETTINGS_KEY_DOMAIN;
			return domain;
		} else {
			return domain;
		}
	}

	/**
	 * Lazily created singleton, guarded by the class lock in getInstance and reset.
	 */
	private static MccServiceRemoteSettings mInstance = null;
	
	/**
	 * Stays 0 until parseSettingsXml changes something; only the table is saved, so after a
	 * restart this reads 0 again.
	 */
	private long mLastUpdate = 0;
	/**
	 * Private copy of extra keys appended to the request; null means none.
	 */
	private ArrayList<String> mExternalSettingsKeys= null;
	/**
	 * Maps full lowercased "domain/key" strings to Setting objects; load replaces the whole table
	 * with the deserialized one.
	 */
	private Hashtable<String,Setting> mSettings = new Hashtable<String,Setting>();	
	
	/**
	 * Only the first call reads the saved file; later calls return the same instance and do not
	 * use the context.
	 */
	public static synchronized MccServiceRemoteSettings getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new MccServiceRemoteSettings(context);
			mInstance.load(context);
		}
		return mInstance;
	}
	
	/**
	 * Installs a fresh, empty instance without loading the file. The next getInstance returns it
	 * as is, because mInstance is no longer null. External keys are lost, and the next save
	 * overwrites the file with whatever this instance holds.
	 */
	public static synchronized void reset(Context context) {
		mInstance = new MccServiceRemoteSettings(context);
	}	
	
	/**
	 * The table is still empty here, so this validation removes nothing; the pruning that matters
	 * runs after load and after each merge.
	 */
	protected MccServiceRemoteSettings(Context context) {
		validateSettings();
	}
	
	/**
	 * Clones the list so later edits to the caller's list do not alter requests; a null argument
	 * leaves any earlier keys in place.
	 */
	public void setExternalSettingsKeys(ArrayList<String> externalSettingsKeys) {
		if (externalSettingsKeys != null) {
			mExternalSettingsKeys = (ArrayList<String>) externalSettingsKeys.clone();
		}
	} 
	
	/**
	 * Each check rebuilds the key with the current domain, so only entries under that domain are
	 * examined; entries stored under other prefixes are never pruned here.
	 */
	private void validateSettings() {
		// if a setting is out of bounds, it gets rejected
		validateBooleanSetting(getDomain(), KEY_DATA_MONITOR_ENABLED);
		// Bounds are inclusive: for example, 1800000 is below 3600000, so the entry is removed and
		// getSettingLongValue returns the caller's default.
		validateLongSetting(getDomain(), KEY_DATA_MONITOR_INTERVAL, 3600000,
				86400000);
		validateBooleanSetting(getDomain(), KEY_COLLECT_AUTO_ALERTS_ENABLED);
		validateBooleanSetting(getDomain(), KEY_COLLECT_CALL_EVENTS_ENABLED);
		validateBooleanSetting(getDomain(), KEY_GPS_FOR_AUTO_ALERTS_ENABLED);
		validateBooleanSetting(getDomain(), KEY_SLEEP_AT_NIGHT);
		validateLongSetting(getDomain(), KEY_SLEEP_AT_NIGHT_OFF_HOUR, 0, 23);
		validateLongSetting(getDomain(), KEY_SLEEP_AT_NIGHT_ON_HOUR, 0, 23);
		validateBooleanSetting(getDomain(), KEY_SLEEP_ON_LOW_BATTERY);
		validateLongSetting(getDomain(), KEY_SLEEP_ON_LOW_BATTERY_LEVEL, 0, 100);
		validateBooleanSetting(getDomain(), KEY_COLLECT_DIALLED_NUMBERS);
		validateLongSetting(getDomain(), KEY_DATA_SENDING_INTERVAL, 600000, 172800000);
		validateLongSetting(getDomain(), KEY_SETTINGS_CHECK_INTERVAL, 600000, 172800000);
		validateBooleanSetting(getDomain(), KEY_OPERATOR_WIFI_NAME);
		validateBooleanSetting(getDomain(), KEY_COLLECT_WIFI_HOTSPOTS);
		validateBooleanSetting(getDomain(), KEY_COLLECT_CELL_CHANGES);
		validateStringSetting(getDomain(), KEY_VIDEOTEST_DOWNLOAD_URL);
		validateBooleanSetting(getDomain(), KEY_CLASSIFY_CALL_SETUP_FAILURE);		
		validateBooleanSetting(getDomain(), KEY_ENABLE_CALL_SERVICE_TRACKING);		
		validateBooleanSetting(getDomain(), KEY_ENABLE_DROPPED_CALL_SERVICE_TRACKING);		
		validateBooleanSetting(getDomain(), KEY_ENABLE_AUTO_ALERT_SERVICE_TRACKING);		
		validateBooleanSetting(getDomain(), KEY_ENABLE_SMS_MONITOR);		
		validateBooleanSetting(getDomain(), KEY_ENABLE_DATA_SESSION_MONITOR);	
		validateBooleanSetting(getDomain(), KEY_ROAMING_MONITOR_ENABLED);	
		validateStringSetting(getDomain(), KEY_ROAMING_OPERATOR_SMS_NUMBERS);	
		validateStringSetting(getDomain(), KEY_SCHEDULED_TEST_SCRIPT);	
		validateStringSetting(getDomain(), KEY_SMS_MONITOR_MESSAGE_TYPES);	
		validateStringSetting(getDomain(), KEY_DATA_SESSION_PACKAGE_NAMES);	
		validateBooleanSetting(getDomain(), KEY_HEARTBEAT_ENABLED);	
		// The long suffixes matter: 30 days is 2,592,000,000 ms, which exceeds Integer.MAX_VALUE
		// (2,147,483,647) and would overflow as int arithmetic.
		validateLongSetting(getDomain(), KEY_HEARTBEAT_INTERVAL, 0, 30l*24l*60l*60l*1000l); 
		validateLongSetting(getDomain(), KEY_HEARTBEAT_INTERVAL_WHILE_SCREEN_ON, 0, 30l*24l*60l*60l*1000l);   
        validateLongSetting(getDomain(), KEY_HEARTBEAT_WAKEUP_DURATION, 0, 3600000l); 
        validateBooleanSetting(getDomain(), KEY_HEARTBEAT_TAKE_SIGNAL_POINT_ENABLED);
		validateLongSetting(getDomain(), KEY_HEARTBEAT_GPS_REFRESH_TIMEOUT, 5000, 30l*60l*1000l);	
		// A lower bound of -1 keeps -1 as an accepted value alongside non-negative thresholds.
		validateLongSetting(getDomain(), KEY_HEARTBEAT_LOCATION_ACCURACY_THRESHOLD, -1, Integer.MAX_VALUE);
		validateLongSetting(getDomain(), KEY_HEARTBEAT_LOCATION_AGE_THRESHOLD, -1, Integer.MAX_VALUE);
		// 30*60*1000 = 1,800,000 fits in an int, so no long suffix is needed.
		validateLongSetting(getDomain(), KEY_AUTO_ALERT_MINIMUM_DURATION, 0, 30*60*1000);
		validateLongSetting(getDomain(), KEY_SPEEDTEST_DOWNLOAD_SAMPLE_DURATION, 0, 60000);
		validateLongSetting(getDomain(), KEY_SPEEDTEST_UPLOAD_SAMPLE_DURATION, 0, 60000);
		validateStringSetting(getDomain(), KEY_SPEEDTEST_SERVERS);
		validateBooleanSetting(getDomain(), KEY_SPEEDTEST_STOP_ON_ERROR);
		// Upper bound is 100*1024*1024 = 104,857,600 bytes.
		validateLongSetting(getDomain(), KEY_SPEEDTEST_MAX_UPLOAD, 0, 100*1024*1024);
		validateBooleanSetting(getDomain(), KEY_OPERATOR_SUPPORTS_VOLTE);
		validateBooleanSetting(getDomain(), KEY_BROADCAST_MESSAGE_ENABLED);
		validateLongSetting(getDomain(), KEY_BROADCAST_MESSAGE_INTERVAL, 60000, 30l*24l*60l*60l*1000l);
		validateBooleanSetting(getDomain(), KEY_QUEST_ENABLED);
		validateLongSetting(getDomain(), KEY_QUEST_REFRESH_INTERVAL, 0, 24l*60l*60l*1000l);
		validateStringSetting(getDomain(), KEY_QUEST_DEFAULT_TEST_SCRIPT);
		validateBooleanSetting(getDomain(), KEY_QUEST_FACEBOOK_ENABLED);
		validateBooleanSetting(getDomain(), KEY_QUEST_FACEBOOK_SHARE_LINK_ENABLED);
		validateStringSetting(getDomain(), KEY_VIDEOTEST_SERVERS);
		validateStringSetting(getDomain(), KEY_VIDEO_STREAMING_TEST_SERVERS);
		validateBooleanSetting(getDomain(), KEY_CALL_MOS_TESTING_ENABLED);
		validateLongSetting(getDomain(), KEY_CALL_MOS_TESTING_SAMPLE_INTERVAL, 30*1000, 60*60*1000);
		validateStringSetting(getDomain(), KEY_CALL_MOS_TESTING_URL);
		validateLongSetting(getDomain(), KEY_CALL_MOS_TESTING_SAMPLE_MAX_PINGS, 1, 100);
		validateLongSetting(getDomain(), KEY_CALL_MOS_TESTING_SAMPLE_MAX_TIME, 10*1000, 2*60*1000);
		// 2*60*60*1000 = 7,200,000 ms, which still fits in an int.
		validateLongSetting(getDomain(), KEY_CALL_MOS_TESTING_MAX_DURATION, 10*1000, 2*60*60*1000);
		validateLongSetting(getDomain(), KEY_CALL_MOS_TESTING_START_DELAY, 0, 10*60*1000);
		validateLongSetting(getDomain(), KEY_CALL_MOS_TESTING_INTER_PING_DELAY, 0, 60*1000);
		validateStringSetting(getDomain(), KEY_COVERAGE_CHECKER_2G_URL);
		validateStringSetting(getDomain(), KEY_COVERAGE_CHECKER_3G_URL);
		validateStringSetting(getDomain(), KEY_COVERAGE_CHECKER_4G_URL);
		validateLongSetting(getDomain(), KEY_COVERAGE_CHECKER_TRANSPARENCY, 0, 100);
		validateStringSetting(getDomain(), KEY_COVERAGE_CHECKER_TECH);
        validateLongSetting(getDomain(), KEY_REPORT_PROBLEM_MIN_LOCATION_AGE, 0, 24l*60l*60l*1000l);
        validateLongSetting(getDomain(), KEY_REPORT_PROBLEM_MIN_LOCATION_ACCURACY, 0, 100000);
        validateStringSetting(getDomain(), KEY_BLACKLISTED_DEVICE_LIST);
	}
	
	/**
	 * Removes the entry when its long value falls outside [minValue, maxValue], so later typed
	 * reads fall back to defaults rather than return it.
	 */
	private void validateLongSetting(String domain, String key, long minValue, long maxValue) {
		String k = domain.toLowerCase(Locale.US) + "/" + key.toLowerCase(Locale.US);
		if (mSettings.containsKey(k)) {
			Setting setting = mSettings.get(k);
			long v = setting.getLongValue();
			if (v < minValue || v > maxValue) {
				mSettings.remove(k);
			}
		}		
	}
	
	/**
	 * Only a null value is removed; an empty string is kept.
	 */
	private void validateStringSetting(String domain, String key) {
		String k = domain.toLowerCase(Locale.US) + "/" + key.toLowerCase(Locale.US);
		if (mSettings.containsKey(k)) {
			Setting setting = mSettings.get(k);
			String v = setting.getValue();
			if (v == null) {
				mSettings.remove(k);
			}
		}		
	}

	/**
	 * Checks presence but removes nothing, so any stored value for a boolean key survives
	 * validation.
	 */
	private void validateBooleanSetting(String domain, String key) {
		String k = domain.toLowerCase(Locale.US) + "/" + key.toLowerCase(Locale.US);
		if (mSettings.containsKey(k)) {
			// allowed values
		}		
	}
	
	/**
	 * Builds the lookup key from the current domain, for example "Heartbeat/Interval" with no app
	 * type becomes "mccapi/heartbeat/interval". It then scans every stored key for an exact match.
	 * Returns null for a null key or no match, which is what makes every typed getter fall back to
	 * its default.
	 */
	public Setting getSetting(String key) {
		if (key != null && mSettings != null) {
			String s = getDomain().toLowerCase(Locale.US) +  "/" + key.toLowerCase(Locale.US);
			Object[] keys = mSettings.keySet().toArray();			
			for (int i = 0; i < keys.length; i++) {
				if (keys[i] != null && keys[i] instanceof String && ((String)keys[i]).equals(s)) {
					return mSettings.get(keys[i]);
				}
			}				
			return null;
		}
		else {
			return null;
		}
	}	
	
	/**
	 * Returns null when the key is absent or was pruned.
	 */
	public String getStringSetting(String key) {
		return getStringSetting(key, null);
	}
	
	public String getStringSetting(String key, String defaultValue) {
		Setting s = getSetting(key);
		if (s != null) {
			return s.getValue();
		}
		return defaultValue;		
	}
	
	/**
	 * Returns Long.MAX_VALUE when the key is absent or was removed for being out of range.
	 */
	public long getSettingLongValue(String key) {
		return getSettingLongValue(key, Long.MAX_VALUE);
	}
	
	public long getSettingLongValue(String key, long defaultValue) {
		Setting s = getSetting(key);
		if (s != null) {
			return s.getLongValue();
		}
		return defaultValue;

	}
	
	/**
	 * Returns false when the key is absent.
	 */
	public boolean getSettingBooleanValue(String key) {
		return getSettingBooleanValue(key, false);
	}
	
	public boolean getSettingBooleanValue(String key, boolean defaultValue) {
		Setting s = getSetting(key);

		if (s != null) {
			return s.getBooleanValue();
		}
		return defaultValue;

	}

	/**
	 * Produces, for example, "<keys><key>mccapi/datamonitorenabled</key>...</keys>" with each key
	 * in lowercase. Built-in keys come first, then external ones. An exception among the external
	 * keys is swallowed, so the keys appended so far stay and the closing tag is still added.
	 */
	public String xmlRequestString() {
		StringBuffer sb = new StringBuffer();		
		sb.append("<keys>");
		for (int i = 0; i < XML_REQUEST_KEYS.length; i++) {
			sb.append("<key>" + getDomain().toLowerCase(Locale.US) + "/"  + XML_REQUEST_KEYS[i].toLowerCase(Locale.US) + "</key>");
		}		
		try {
			if (mExternalSettingsKeys != null) {
				for (int i = 0; i < mExternalSettingsKeys.size(); i++) {
					// External keys are lowercased with Locale.US, like the built-in keys.
					String k = mExternalSettingsKeys.get(i).toLowerCase(Locale.US);
					// Empty external keys are skipped so no bare "domain/" key is requested.
					if (k.length() > 0) {
						sb.append("<key>" + getDomain().toLowerCase(Locale.US) + "/"  + k + "</key>");
					}
				}
			}
		} catch (Exception e) {
		}

		sb.append("</keys>");
		return sb.toString();
	}
	
	/**
	 * Reply keys are lowercased but not prefixed here, so a getter finds an entry only if the
	 * reply key equals the full "domain/key". Keys absent from the reply keep their old entries.
	 * An exception partway is logged, and entries merged before it stay in memory without
	 * validation, broadcast or save.
	 */
	public boolean parseSettingsXml(Context context, String xml) {
		boolean settingsUpdated = false;
		
		try {
			SettingsXmlParser settingsXmlParser = new SettingsXmlParser();
			Hashtable<String, Setting> settings = settingsXmlParser.parse(xml);

			Enumeration<String> e = settings.keys();
			while (e.hasMoreElements()) {
				String newSettingKey = e.nextElement();
				Setting newSetting = settings.get(newSettingKey);
				newSettingKey = newSettingKey.toLowerCase(Locale.US); 
				
				if (mSettings.containsKey(newSettingKey)) {
					Setting oldSetting = mSettings.get(newSettingKey);
					// An equal value leaves the existing Setting in place and does not count as an
					// update.
					if (oldSetting.getValue().equals(newSetting.getValue()) == false) {
						mSettings.put(newSettingKey, newSetting);
						settingsUpdated = true;
					}					
				} else {
					// doesn't exist yet
					mSettings.put(newSettingKey, newSetting);
					settingsUpdated = true;
				}				
			}
			// Order matters. Validation first drops any new out-of-range entries. Listeners then
			// get the broadcast while the validated table is in memory. Save then persists that
			// same validated table.
			if (settingsUpdated) {
				mLastUpdate = System.currentTimeMillis();
				validateSettings();
				context.sendBroadcast(new Intent(ACTION_REMOTE_SETTINGS_UPDATED));
				save(context);
			}				
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		
		return settingsUpdated;
	}

	/**
	 * Strips the current "domain/" prefix, so "mccapi/heartbeat/enabled" is returned as
	 * "heartbeat/enabled". Keys under other prefixes come back in full and still lowercased. The
	 * result is a snapshot taken when the call runs.
	 */
	public Enumeration<String> keys() {
		String domain = getDomain().toLowerCase(Locale.US) + "/";
		Vector<String> keys = new Vector<String>();
		Enumeration<String> e = mSettings.keys();
		while (e.hasMoreElements()) {
			String k = e.nextElement();
			if (k.startsWith(domain)) {
				k = k.substring(domain.length());				
			}
			keys.add(k);
		}
		return keys.elements();
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		try {
			Enumeration<String> keys = mSettings.keys();	
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();				
				Setting s = mSettings.get(key);
				sb.append(s.toString() + ";");
			}
		} catch (Exception e) {
			
		}
		return sb.toString();
	}
	
	public long getLastUpdateTime() {
		return mLastUpdate;
	}
	
	private static String getSettingsFilename() {
		return SETTINGS_FILENAME;
	}
	
	/**
	 * When the file exists, replaces the table with the deserialized object and validates it. A
	 * non-Hashtable object raises ClassCastException, which keeps the previous table and only
	 * validates it. Any other failure is logged and the table is validated as it stands. A missing
	 * file leaves the table untouched.
	 */
	private synchronized void load(Context context) {
		try	{			
			if (FileTools.privateFileExists(context, getSettingsFilename())) {
				Object o = FileTools.loadObjectFromPrivateFile(context, getSettingsFilename());
				if (o == null) {
					validateSettings();
				} else {
					mSettings = (Hashtable<String, Setting>) o;		
					validateSettings();		
				}
			}
		} 
		catch(ClassCastException cce) {
			validateSettings();		
		}
		catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
			validateSettings();			
		}
		
    } 
	
	/**
	 * Writes only the settings table, not this object, so the last-update time and external keys
	 * are not saved. A failure is logged and the in-memory table stays as it is.
	 */
	private synchronized void save(Context context) {
		try	{
			FileTools.saveObjectToPrivateFile(context, getSettingsFilename(), mSettings, true);
		} 
		catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}					
	}
	
	
}
