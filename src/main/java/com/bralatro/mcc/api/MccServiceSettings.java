/*
 * Holds the service's configuration in mutable static fields and builds every server URL the
 * service calls. updateSettings fills the fields from the MccService component's manifest
 * meta-data. It switches on debug overrides when the debugger package is installed, then calls
 * refreshSharedSettings, which lays user preferences from the default SharedPreferences over the
 * meta-data values. Most getters that take a Context first ask MccServiceRemoteSettings for a
 * keyed value while remote settings are enabled, and otherwise fall back to the static field.
 * Identity values (installation id, MSISDN, registration time) live in a separate named
 * preferences file, and the URL builders join BASE_URL, a collection path segment and an http or
 * https scheme chosen from the flags.
 */
package com.bralatro.mcc.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettings;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static and shared across the process. updateSettings and refreshSharedSettings
 * rewrite it one field at a time, so a reader running during either call can see a mix of old and
 * new values.
 */
public class MccServiceSettings {

    private static final String ACHIEVEMENT_URL = "QuestApi/BadgeNotification";
    private static final String BATTERY_SUMMARY_URL = "BatteryMonitor.aspx";
    private static final String BROADCAST_MESSAGE_URL = "BroadcastMessages.ashx";
    /**
     * Placeholder 1 is the operator id, 2 the quad key and 3 the tile key.
     * coverageCheckerTileServerUrl passes APP_OPERATOR, quadKey and techType in that order.
     */
    private static final String COVERAGE_CHECKER_TILE_SERVER_URL = "TileServer.ashx?operatorID=%1$s&quadkey=%2$s&tileKey=%3$s";
    /**
     * Both this template and POI_URL take the operator id, language, latitude and longitude in
     * positions 1 to 4. The callers pre-format lat and lon with string concatenation, so the text
     * is Double.toString output such as "51.5".
     */
    private static final String COVERAGE_CHECKER_URL = "CoverageChecker.ashx?version=1&output=gzip&operatorid=%1$s&language=%2$s&latitude=%3$s&longitude=%4$s";
    private static final String DATA_COLLECTION_URL = "CollectionHandler.ashx";
    private static final String DATA_MONITOR_COLLECTION_URL = "Report.ashx";
    private static final String HEADER_ENRICHMENT_CHECK_URL = "HeaderCheck/Get.ashx";
    private static final String JSON_DATA_COLLECTION_URL = "JsonCollectionHandler.ashx";
    /**
     * Nine positional slots: operator, registration id, epoch milliseconds, zone offset in
     * milliseconds, latitude, longitude, accuracy, cell id and area code. liveStatusUrl fills them
     * in exactly this order.
     */
    private static final String LIVE_STATUS_URL = "MyNetworkStatus.aspx?operatorid=%1$s&registrationid=%2$s&utctime=%3$s&timeoffset=%4$s&lat=%5$s&lon=%6$s&accuracy=%7$s&cid=%8$s&lac=%9$s";
    private static final String POI_URL = "Poi.ashx?version=1&output=gzip&operatorid=%1$s&language=%2$s&latitude=%3$s&longitude=%4$s&type=%5$s";
    /**
     * deviceID and operator are filled by questionnaireUrl. w and h are the pixel width and height
     * passed by the caller, turned into decimal strings.
     */
    private static final String QUESTIONNAIRE_URL = "Questionnaire.ashx?app_platform=android&deviceID=%1$s&app_operator=%2$s&language=%3$s&w=%4$s&h=%5$s";
    private static final String QUEST_URL = "QuestApi/Quest";
    private static final String REGISTRATION_URL = "RegistrationHandler.ashx";
    private static final String REMOTE_SETTINGS_URL = "MccSettings.ashx";
    private static final String REPORTED_PROBLEM_MESSAGES_URL = "BMessage.ashx";
    private static final String ROUTE_TRACKER_BUILDING_SUMMARY_URL = "MyBuildingAnalysis.aspx";
    private static final String ROUTE_TRACKER_COLLECTION_URL = "DriveTestCollectionHandler.ashx";
    private static final String ROUTE_TRACKER_ROUTE_SUMMARY_URL = "MyRouteAnalysis.aspx";
    /**
     * %1$s receives APP_OPERATOR. For operator 7, for example, the path becomes
     * AppSettings/speedtest_setup.android.7.txt.
     */
    private static final String SPEEDTEST_CONFIG_URL = "AppSettings/speedtest_setup.android.%1$s.txt";
    /**
     * The three default speed test resources pick their scheme from
     * USE_HTTPS_FOR_DEFAULT_SPEEDTEST, not from USE_HTTP_ONLY, so they default to plain http even
     * when the collection URLs use https.
     */
    private static final String SPEEDTEST_DEFAULT_DOWNLOAD_URL = "random3000x3000.jpg";
    private static final String SPEEDTEST_DEFAULT_PING_URL = "latency.txt";
    private static final String SPEEDTEST_DEFAULT_UPLOAD_URL = "dataspeed.ashx";
    private static final String TIME_SYNC_URL = "ReferenceTime.ashx";
    private static final String UPDATE_CHECK_URL = "CheckUpdate.ashx";

    // Location update interval (ms) used every time the app goes on-demand
    public static final long LOCATION_UPDATE_INTERVAL_ON_DEMAND = -1 * (1000 * 60);
	
	/**
	 * Single-bit values 1, 2 and 4. coverageTileServerUrl compares techType against each one in a
	 * switch, so a combined value such as 3 (2G|3G) matches no case and yields a null URL.
	 */
	public static final int COVERAGE_2G = 0x01;
	public static final int COVERAGE_3G = 0x02;
	public static final int COVERAGE_4G = 0x04;
	
	/**
	 * Private preferences file for identity data (installation id, IMSI override, MSISDN,
	 * registration timestamp). It is separate from the default preferences file that
	 * refreshSharedSettings and the monitoring toggle use.
	 */
	public static final String SHARED_PREFERENCES_NAME = "com.bralatro.mcc.sdk.SHARED_PREFERNCES";
	
	/**
	 * refreshSharedSettings reads this key on every call and resets
	 * ENABLE_SCHEDULED_BACKGROUND_TESTS to true whenever the key is absent.
	 */
	public static final String ENABLE_BACKGROUND_SCHEDULED_TESTS_PREFERENCE_KEY = "mccapi_enable_scheduled_background_tests";
	
	/**
	 * Loaded from app_operator meta-data and possibly replaced by app_operator_for_operator_sims.
	 * It is substituted into most query strings and decides which branch getAppVersion and
	 * getAppType take.
	 */
	private static int APP_OPERATOR = 0; // identifies questionnaire and speed test settings file and the operator's service points
	
	/**
	 * updateSettings replaces a missing operator_name with an empty string instead of keeping this
	 * default, so the default survives only if the meta-data read fails first.
	 */
	private static String OPERATOR_NAME = "MCC"; // The display name of the app we are using. This is used in notifications.
    /**
     * Appended to the version string. Base version "3.1" with code "GENERIC" on a single-SIM phone
     * gives "3.1-GENERIC".
     */
    private static String OPERATOR_CODE = "GENERIC"; // Used in things like registration and build up the app version code. Short. No spaces.
    private static String BASE_URL = "service.example";
    private static String HE_BASE_URL = "service.example";
    /**
     * Zero means no home country is configured. In that case updateSettings forces
     * DISABLE_WITH_COMPETITOR_SIM off, and the SIM checks match only a SIM that also reports MCC
     * 0.
     */
    private static int OPERATOR_MCC = 0; // The operator parent MCC
    /**
     * The network codes that count as the operator's own SIMs. isUsingCompetitorSim and
     * isOperatorSim scan it linearly; an entry of 0 matches a SIM that reports MNC 0.
     */
    private static int[] OPERATOR_MNC = {0}; // The list of operator MNCs for its "brands".
    /**
     * When true, getCollectDialledNumbers returns false before it looks at remote settings, so no
     * remote value can turn dialled-number collection back on.
     */
    private static boolean ENABLE_INCOGNITO_MODE = false; // enabling off by default
    /**
     * Null or empty means getAppType reports its built-in type string instead.
     */
    private static String CUSTOM_APP_TYPE = null;
    /**
     * Keys that refreshSharedSettings reads from the default SharedPreferences. The numeric
     * overrides are stored as strings and passed through cleanNumericString before parsing. The
     * two server switches and the invalidate flag are stored as booleans.
     */
    public static final String PREFERENCE_KEY_USE_MCCCOLLECTDEV = "use_mcccollectdev";
    public static final String PREFERENCE_KEY_USE_BRALATRO_SERVER = "use_bralatro_server";
    public static final String PREFERENCE_KEY_OVERRIDE_MCC = "override_mcc";
	public static final String PREFERENCE_KEY_OVERRIDE_MNC = "override_mnc";
	public static final String PREFERENCE_KEY_OVERRIDE_SIMMCC = "override_simmcc";
	public static final String PREFERENCE_KEY_OVERRIDE_SIMMNC = "override_simmnc";
	public static final String PREFERENCE_KEY_OVERRIDE_LAT = "override_lat";
	public static final String PREFERENCE_KEY_OVERRIDE_LON = "override_lon";
	public static final String PREFERENCE_KEY_OVERRIDE_INVALIDATE_LOCATIONS = "override_location_null";
	public static final String PREFERENCE_KEY_OVERRIDE_SERVICE_STATE = "override_service_state";
	public static final String PREFERENCE_KEY_OVERRIDE_TECHNOLOGY = "override_technology";
	public static final String PREFERENCE_KEY_OVERRIDE_LAC = "override_lac";
	public static final String PREFERENCE_KEY_OVERRIDE_CID = "override_cid";
	public static final String PREFERENCE_KEY_OVERRIDE_SIGNAL_STRENGTH = "override_signal_strength";
	public static final String PREFERENCE_KEY_OVERRIDE_ACCUARCY = "override_accuracy";
	public static final String PREFERENCE_KEY_OVERRIDE_AGE = "override_age";
    /**
     * The next two flags come only from meta-data and are exposed through plain getters with no
     * remote override.
     */
    private static boolean PERFORM_SILENT_REGISTRATION = false;
	private static boolean SILENT_REGISTRATION_REQUIRES_MSISDN = false;
    /**
     * When false, isUserRoaming replaces the SIM's country code with OPERATOR_MCC. Roaming then
     * means "the network is outside the operator's home country" rather than "the network differs
     * from the SIM's country".
     */
    private static boolean USE_SIM_FOR_ROAMING_DETECTION = true; // Trust SIM to detect roaming
    /**
     * Honoured by most URL builders. headerEnrichmentCheckUrl always uses http, and in debug mode
     * choosing the built-in server forces https regardless of this flag.
     */
    private static boolean USE_HTTP_ONLY = false; // HTTP may be used when SSL is broken on the server
    private static boolean USE_HTTPS_FOR_DEFAULT_SPEEDTEST = false; // HTTP or HTTPS may be used for default speedtest
    /**
     * Consumers read this only through getRegistrationRequiresHeMsisdn; no remote setting can
     * change it.
     */
    private static boolean REGISTRATION_REQUIRES_HE_MSISDN = false; // Control if retrieving MSISDN from header enrichment is necessary for registration
    /**
     * updateSettings clears this again when OPERATOR_MCC is 0, so it only takes effect when a home
     * country is configured.
     */
    private static boolean DISABLE_WITH_COMPETITOR_SIM = false; // Control if app functionality is disabled when there is a competitor SIM
    private static boolean ENABLE_BATTERY_MONITOR = false; // Control if battery usage is monitored for each app
    private static boolean ENABLE_WIFI_MANAGER = false; // Control if wifi SSIDs are managed
    /**
     * Gate for every MccServiceRemoteSettings lookup in this class. With it off, each getter
     * returns its static fallback, and getters with no fallback return null, 0 or an empty array.
     */
    private static boolean ENABLE_REMOTE_SETTINGS = true;
    private static boolean ENABLE_ROAMING_MONITOR = true;
    /**
     * Remote key SmsMonitorEnabled overrides this meta-data value in getSmsMonitorEnabled.
     */
    private static boolean ENABLE_SMS_MONITOR = false;
    
    /**
     * getDataSessionMonitorEnabled returns false on Android N and later before it looks at this
     * value or remote settings.
     */
    private static boolean ENABLE_DATA_SESSION_MONITOR = false;
    
    // If true, then data is sent over mobile data networks, when roaming.
    private static boolean SEND_DATA_OVER_MOBILE_DATA_WHILE_ROAMING = false;
    
    /**
     * getBroadcastMessagingEnabled lets the remote key BroadcastMessage/Enabled override this.
     */
    private static boolean ENABLE_BROADCAST_MESSAGING = false;
    /**
     * getHttpSchedulerEnabled returns this directly; no remote key is consulted.
     */
    private static boolean ENABLE_HTTP_SCHEDULER = true;

    /**
     * The remote key Heartbeat/Enabled takes precedence in getHeartbeatSchedulerEnabled.
     */
    private static boolean ENABLE_HEARTBEAT_SCHEDULER = true;
    
    /**
     * Set first from monitor_app_data_usage meta-data, then overwritten by the monitor_app_data
     * preference when that preference exists.
     */
    private static boolean MONITOR_APP_DATA_USAGE = true; // Monitor app data usage in the background
    private static boolean COLLECT_WHILE_ROAMING = true; // Continue data collection while roaming
    /**
     * This flag and SEND_DATA_OVER_WIFI_ONLY get meta-data values first and are then replaced as a
     * pair by the background_network_connection preference. isCurrentDataConnectionValid reads
     * both.
     */
    private static boolean SEND_DATA_OVER_2G = true; // Can 2G data be used in the background?
    private static boolean SEND_DATA_OVER_WIFI_ONLY = false; // Is wifi mandatory for background data sending?
    /**
     * Remote key DataMonitorEnabled overrides this in getDataMonitorEnabled.
     */
    private static boolean ENABLE_DATA_MONITOR = true; // Monitor any active data sessions
    private static boolean COLLECT_AUTO_ALERTS = true; // Collect automatic alerts for service changes
    private static boolean COLLECT_CALL_EVENTS = true; // Collect information on each call made
    /**
     * Read through getSleepAtNight, which isSleeping consults before it does any clock arithmetic.
     */
    private static boolean SLEEP_AT_NIGHT = false; // If a period of sleep is required for user experience / battery.
    /**
     * When enabled, isSleeping falls through to isSleepingDueToBattery if the night window has not
     * already put the service to sleep.
     */
    private static boolean SLEEP_ON_LOW_BATTERY = false;
    private static boolean COLLECT_DIALLED_NUMBERS = true; // Collect the phone number dialled in call events
    private static boolean USE_GPS_FOR_AUTO_ALERTS = true; // The default location provider used. False for AGPS/Cell based provider
    /**
     * Milliseconds. updateSettings only accepts a send_data_interval meta-data value of at least
     * 600000 (10 minutes); smaller or missing values keep this default. A remote
     * DataSendingInterval bypasses that floor.
     */
    private static long SEND_DATA_INTERVAL = (1000 * 60 * 60); // 1 hour
    /**
     * Same 10-minute floor for settings_check_interval. getSettingsCheckDefault prefers the remote
     * SettingsCheckInterval value.
     */
    private static long CHECK_SETTINGS_INTERVAL = (1000 * 60 * 60); // 1 hour
    /**
     * updateSettings stores an empty string rather than null when operator_wifi_name is missing.
     */
    private static String OPERATOR_WIFI_NAME = "";
    private static boolean COLLECT_WIFI_HOTSPOTS = false;
    private static boolean CHECK_FOR_SELFCARE_MESSAGES = true; // Intercept reply SMS from app
    /**
     * getExternalSettingsKeys splits this on bare commas without trimming, so "a, b" yields "a"
     * and " b".
     */
    private static String EXTERNAL_SETTINGS_KEYS = ""; // comma separated list of external settings keys
    private static boolean CLASSIFY_CALL_SETUP_FAILURE = true; // if true then call setup failures are classified
    /**
     * getRoamingSmsOperatorNumbers uses this only when no remote RoamingOperatorSmsNumbers value
     * exists.
     */
    private static String ROAMING_SMS_OPERATOR_NUMBERS = ""; // comma separated list of operator numbers
    /**
     * Meta-data only; getCollectOnlyOperatorCellsEnabled returns it with no remote override.
     */
    private static boolean COLLECT_ONLY_OPERATOR_CELLS = true; // when true, only data from phone's operator will be collected and sent to the server
    private static boolean COLLECT_CELL_CHANGES = false; // periodic analysis of cell information
    /**
     * These two tracking flags can each be overridden by a remote key of the same meaning in their
     * getters.
     */
    private static boolean ENABLE_CALL_SERVICE_TRACKING = true; // when true, calls will be checked for service (using cell tech)
    private static boolean ENABLE_DROPPED_CALL_SERVICE_TRACKING = true; // when true, dropped calls will be checked for service (using cell tech)

    /**
     * No meta-data key loads this, so without a remote Operator/SupportsVolte value it stays
     * false.
     */
    private static boolean OPERATOR_SUPPORTS_VOLTE = false; // when true the operator supports VoLTE
    /**
     * Comma-separated list from sms_monitor_message_types meta-data. When both this and the remote
     * value are null, getSmsMonitorMessageTypeList returns null.
     */
    private static String SMS_MONITOR_MESSAGE_TYPES = null;
	
    /**
     * Public mutable defaults in milliseconds. Other classes can change them, and the
     * remote-settings getters here return them when no remote value exists.
     */
    public static long BROADCAST_MESSAGE_GET_INTERVAL = 30 * 60 * 1000; // every 30 minutes
    public static long DATA_REPORT_INTERVAL = 60 * 60 * 1000; // 1 hour default
    public static long LOCATION_REFRESH_DURATION = 60 * 1000; // 60 sec refresh time
    /**
     * Within this class only ALERT_DURATION_THRESHOLD is read, as the fallback of
     * getAutoAlertMinimumDuration. The other alert thresholds are used only by code outside this
     * class.
     */
    public static long ALERT_DURATION_THRESHOLD = 10 * 1000; // 10 sec
    public static long ALERT_LOCATION_AGE_THRESHOLD = 5 * (60 * 1000); // 5 min
    public static long ALERT_LOCATION_REFRESH_TIMEOUT = 60 * 1000; // 1 min
    public static long ALERT_LOCATION_ACCURACY_THRESHOLD = 500; // 500 m
    public static long ALERT_DROPPED_CALL_THRESHOLD = 3 * 1000; // 3 seconds - calls hanging up faster than this are classified as instant hangup
    public static long ALERT_PROBLEM_CALL_THRESHOLD = 15 * 1000; // 15 seconds
    public static long ALERT_SERVICE_CHANGE_THRESHOLD = 5 * 1000; // 5 seconds - used to prevent multiple service change events in quick succession
    public static long ALERT_REDIAL_ATTEMPT_THRESHOLD = 20 * 1000; // 20 seconds - we only generate one redial alert if two fail calls to the same number take place in quick succession
    public static long ALERT_END_DELAY = 5 * 1000; // 5 seconds
    /**
     * Hours in 24-hour form. TURN_ON_HOUR and TURN_OFF_HOUR can come from sleep_on_hour and
     * sleep_off_hour meta-data. The minute fields are never loaded here and are added as whole
     * minutes by the sleep calculations.
     */
    public static int TURN_OFF_HOUR = 23;
    public static int TURN_OFF_MINUTE = 0;
    public static int TURN_ON_HOUR = 7;
    public static int TURN_ON_MINUTE = 0;
    /**
     * Compared directly with the battery broadcast's EXTRA_LEVEL value in isSleepingDueToBattery.
     * A level equal to this still counts as low.
     */
    public static int BATTERY_SLEEP_LEVEL = 20;

    // Time based 
    private static long DOWNLOAD_MINIMUM_SAMPLE_DURATION = 250; // Minimum duration for a sample
    /**
     * Upload counterpart of the download minimum. The remote key Speedtest/UploadSampleDuration
     * replaces it in getUploadMinimumSampleDuration.
     */
    private static long UPLOAD_MINIMUM_SAMPLE_DURATION = 250; // Minimum duration for a sample

    // Alternate speedtest calculation by adding the bytes and dividing by the duration (not total average of instantaneous sample throughputs)
    public static boolean USE_ALTERNATE_SPEEDTEST_CALCULATION = true; 

    /**
     * 10*60*1000 = 600000 is computed in int arithmetic and then widened to long; the cast on 1000
     * does not change the result.
     */
    public static long HEARTBEAT_INTERVAL = 10 * 60 * (int) 1000; // 10 minutes 
    public static long HEARTBEAT_INTERVAL_WHILE_SCREEN_ON = 10 * 60 * (int) 1000; // 10 minutes
    /**
     * Zero is a valid value. getHeartbeatWakeupDuration returns it unless the remote key
     * Heartbeat/WakeupDuration exists.
     */
    public static long HEARTBEAT_WAKEUP_DURATION = 0; // how long we wait before marking the event complete to allow other events to be added (0 seconds as this is checked on each update)
    public static boolean HEARTBEAT_TAKE_SERVICE_POINT_ENABLED = true;

    /**
     * -1 is the fallback these three getters return when no remote value exists. Consumers
     * therefore have to treat a negative value as "no threshold".
     */
    public static long HEARTBEAT_LOCATION_ACCURACY_THRESHOLD = -1;
    public static long HEARTBEAT_LOCATION_AGE_THRESHOLD = -1;
    public static long HEARTBEAT_CELL_CHANGE_AGE_THRESHOLD = -1;
	
	/**
	 * Four quest fallbacks. Each one has a matching remote key under Quest/ that its getter checks
	 * first.
	 */
	public static boolean ENABLE_QUEST = false;
	public static long QUEST_REFRESH_INTERVAL = 10 * 60 * (int) 1000; // 10 minutes
	public static boolean QUEST_FACEBOOK_ENABLED = true;
	public static boolean QUEST_FACEBOOK_SHARE_LINK_ENABLED = true;

	/**
	 * Recomputed by every refreshSharedSettings call from the
	 * mccapi_enable_scheduled_background_tests preference. getScheduledTestScript returns null
	 * while this is false.
	 */
	public static boolean ENABLE_SCHEDULED_BACKGROUND_TESTS = true;
	
	/**
	 * Milliseconds. The remote key YouTubeTest/Duration overrides it.
	 */
	public static long YOUTUBE_TEST_DURATION = 30 * 1000; // default 30 seconds
	
	/**
	 * Enabled by enable_call_mos_testing meta-data. Each CALL_MOS_TESTING value below has a Call/
	 * remote key of its own.
	 */
	public static boolean CALL_MOS_TESTING_ENABLED = false;

	public static long CALL_MOS_TESTING_SAMPLE_INTERVAL = 1 * 60 * (int) 1000; // 1 minute
	public static String CALL_MOS_TESTING_URL = "http://www.google.com";
	public static long CALL_MOS_TESTING_SAMPLE_MAX_PINGS = 20;
	public static long CALL_MOS_TESTING_SAMPLE_MAX_TIME = 30 * 1000; // 30 seconds
	public static long CALL_MOS_TESTING_MAX_DURATION = 10 * 60 * 1000; // 10 minutes
	public static long CALL_MOS_TESTING_START_DELAY = 20 * 1000; // 20 seconds
	public static long CALL_MOS_TESTING_INTER_PING_DELAY = 1 * 1000; // 1 second

	/**
	 * Milliseconds and metres respectively. They are fallbacks for the ReportProblem/ remote keys.
	 */
	public static long REPORT_PROBLEM_MIN_LOCATION_AGE = 15 * 60 * 1000; // 15 minutes
	public static long REPORT_PROBLEM_MIN_LOCATION_ACCURACY = 300; // 300 m

	/**
	 * When true, isMonitoringDisabled returns true without reading the user's preference, so users
	 * can't re-enable a build that disables monitoring.
	 */
	public static boolean BACKGROUND_MONITORING_DISABLED = false;
	/**
	 * JSON text from device_blacklist_json meta-data. getDeviceBlacklist uses it only when no
	 * remote Blacklist/Devices value exists.
	 */
	public static String DEVICE_BLACKLIST_JSON = null;
	/**
	 * Set only by updateSettings once the debugger package is found. It gates the override fields,
	 * the SD card files and the dev URL choices.
	 */
	public static boolean DEBUG_MODE_ENABLED = false; // Enabled when com.bralatro.debugger installed
	/**
	 * Zero or null means "no override". In this class the MCC/MNC and MSISDN overrides take effect
	 * only with DEBUG_MODE_ENABLED, and the SIM pair is applied only when both values are above 0.
	 */
	public static int OVERRIDE_MCC = 0;
	public static int OVERRIDE_MNC = 0;
	public static int OVERRIDE_SIMMCC = 0;
	public static int OVERRIDE_SIMMNC = 0;
	public static boolean OVERRIDE_INVALIDATE_LOCATIONS = false;
	public static double OVERRIDE_LAT = 0;
	public static double OVERRIDE_LON = 0;
	public static double OVERRIDE_ACCURACY = 0;
	public static long OVERRIDE_AGE = 0;
	public static String OVERRIDE_MSISDN = null;

	/**
	 * Debug-only URL switches. USE_MCCCOLLECTDEV selects the dev path segment. USE_BRALATRO_SERVER
	 * swaps BASE_URL for the built-in host and forces https.
	 */
	public static boolean USE_MCCCOLLECTDEV = false;
	public static boolean USE_BRALATRO_SERVER = false;
	
	/**
	 * Cell, area, technology, service-state and signal overrides. refreshSharedSettings resets
	 * them to 0 or null whenever their preference is missing or fails to parse.
	 */
	public static int OVERRIDE_CID = 0;
	public static int OVERRIDE_LAC = 0;
	public static int OVERRIDE_TECHNOLOGY = 0;
	public static String OVERRIDE_SERVICE_STATE = null;
	public static int OVERRIDE_SIGNAL_STRENGTH = 0;

    @Deprecated
    public static boolean LOG_TO_FILE = true;

    @Deprecated
    public static boolean USE_BACKGROUND_SERVICE = true;

    // reading integers from meta-data doesn't recognise strings but
    // if the string itself is an integer it can be parsed
    private static int readBundleInt(Bundle b, String key, int defaultValue) {
        // A meta-data value written as an integer arrives as Integer, while a quoted one arrives
        // as String. Both are accepted here: "42" parses to 42, but "4.2" or "abc" throws inside
        // the try and leaves defaultValue.
        int v = defaultValue;
        try {
            // A null bundle, a null key or an absent key returns the default without throwing.
            if(b!=null&&key!=null&&b.containsKey(key)) {
                Object vo = b.get(key);
                if(vo instanceof Integer) {
                    v = (int) vo;
                } else {
                    v = Integer.parseInt(vo.toString());
                }
            }
        } catch (Exception e) { }
        return v;
    }

    /**
     * Integer values are widened, Long values are used as is, and anything else goes through its
     * string form. The String "600000" therefore becomes 600000L, while a Float such as 1.5 fails
     * to parse and keeps the default.
     */
    private static long readBundleLong(Bundle b, String key, long defaultValue) {
        long v = defaultValue;
        try {
            if(b!=null&&key!=null&&b.containsKey(key)) {
                Object vo = b.get(key);
                if(vo instanceof Integer) {
                    v = (long) (Integer) vo;
                } else if(vo instanceof Long) {
                    v = (Long) vo;
                } else {
                    v = Long.parseLong(vo.toString());
                }
            }
        } catch (Exception e) { }
        return v;
    }

    /**
     * Double and Float are taken directly. Other types go through toString, so an Integer 5
     * becomes "5" and then 5.0. Unparsable text keeps the default.
     */
    private static double readBundleDouble(Bundle b, String key, double defaultValue) {
        double v = defaultValue;
        try {
            if(b!=null&&key!=null&&b.containsKey(key)) {
                Object vo = b.get(key);
                if(vo instanceof Double) {
                    v = (Double) vo;
                } else if(vo instanceof Float) {
                    v = (Float) vo;
                } else {
                    v = Double.parseDouble(vo.toString());
                }
            }
        } catch (Exception e) { }
        return v;
    }

    /**
     * Boolean values are used directly. Strings are matched without regard to case against
     * true/1/yes and false/0/no. Any other string, such as "on", leaves the default.
     */
    private static boolean readBundleBoolean(Bundle b, String key, boolean defaultValue) {
        boolean v = defaultValue;
        try {
            if(b!=null&&key!=null&&b.containsKey(key)) {
                Object vo = b.get(key);
                if(vo instanceof Boolean) {
                    v = (boolean) vo;
                } else {
                    String s = vo.toString();
                    if(s.equalsIgnoreCase("true")||s.equalsIgnoreCase("1")||s.equalsIgnoreCase("yes")) {
                        v = true;
                    } else if(s.equalsIgnoreCase("false")||s.equalsIgnoreCase("0")||s.equalsIgnoreCase("no")) {
                        v = false;
                    }
                }
            }
        } catch (Exception e) { }
        return v;
    }

    /**
     * Must run before the operator-specific getters and URL builders return meaningful values. The
     * first try block swallows every failure, so a missing component or null metaData abandons the
     * remaining meta-data reads; debug detection and the preference refresh still run. The second
     * block catches only NameNotFoundException.
     */
    public static void updateSettings(Context c) {
        //load the settings from manifest meta-data
        try {
            // The meta-data is read from the service element named here, not from the application
            // element, so keys placed elsewhere in the manifest are not seen.
            ComponentName cn = new ComponentName(c, "com.bralatro.mcc.api.MccService");
            Bundle b = c.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA).metaData;

            APP_OPERATOR = readBundleInt(b, "app_operator", 0);

            // Bundle.getString returns null for an absent key, so CUSTOM_APP_TYPE can be null, and
            // getAppType handles that.
            CUSTOM_APP_TYPE = b.getString("app_type");

            // Here and for operator_code, a missing key becomes an empty string so later
            // concatenation never inserts the text "null".
            OPERATOR_NAME = b.getString("operator_name");
            if(OPERATOR_NAME==null) {
                OPERATOR_NAME = "";
            }

            OPERATOR_CODE = b.getString("operator_code");
            if(OPERATOR_CODE==null) {
                OPERATOR_CODE = "";
            }

            OPERATOR_MCC = readBundleInt(b, "operator_mcc", 0);

            // Read before the MNC block so incognito mode takes effect even if the MNC list fails
            // to parse.
            ENABLE_INCOGNITO_MODE = readBundleBoolean(b, "enable_incognito_mode", false);

            BralatroTools.logInfo("MccServiceSettings", "Setting up for " + OPERATOR_NAME + "(" + APP_OPERATOR + ")");

            // operator_mncs takes priority over operator_mnc. "1, 02 ,3" splits on commas with any
            // surrounding whitespace into {1, 2, 3}. The array is allocated before parsing, so an
            // unparsable entry stops the loop and leaves that slot and every later one at 0.
            try {
                if(b.containsKey("operator_mncs")) {
                    String mncs = b.getString("operator_mncs");
                    String[] mncv = mncs.split("\\s*,\\s*");
                    OPERATOR_MNC = new int[mncv.length];
                    for(int i=0;i<mncv.length;i++) {
                        OPERATOR_MNC[i] = Integer.parseInt(mncv[i]);
                    }
                } else {
                    // Single-MNC fallback: a one-element array holding operator_mnc, or 0 when
                    // that key is absent too.
                    OPERATOR_MNC = new int[]{0};
                    OPERATOR_MNC[0] = readBundleInt(b, "operator_mnc", OPERATOR_MNC[0]);
                }
            } catch (Exception e) { }

            // Both host keys are read before either default is applied, so HE_BASE_URL falls back
            // to the final BASE_URL, including the built-in host when base_url is also missing.
            BASE_URL = b.getString("base_url");
            HE_BASE_URL = b.getString("he_base_url");
            if(BASE_URL==null) {
                BASE_URL = "service.example";
            }
            if(HE_BASE_URL==null) {
                HE_BASE_URL = BASE_URL;
            }

            USE_HTTP_ONLY = readBundleBoolean(b, "use_http_only", false);
            
            USE_HTTPS_FOR_DEFAULT_SPEEDTEST = readBundleBoolean(b, "use_https_for_default_speedtest", false);
            
            REGISTRATION_REQUIRES_HE_MSISDN = readBundleBoolean(b, "registration_requires_he_msisdn", false);

            DISABLE_WITH_COMPETITOR_SIM = readBundleBoolean(b, "disable_with_competitor_sim", false);

            COLLECT_DIALLED_NUMBERS = readBundleBoolean(b, "collect_dialled_numbers", true);

            COLLECT_WHILE_ROAMING = readBundleBoolean(b, "collect_while_roaming", true);

            PERFORM_SILENT_REGISTRATION = readBundleBoolean(b, "perform_silent_registration", false);
            SILENT_REGISTRATION_REQUIRES_MSISDN = readBundleBoolean(b, "silent_registration_requires_msisdn", false);

            // The two send-policy flags set here are provisional. refreshSharedSettings overwrites
            // both when the background_network_connection preference exists.
            SEND_DATA_OVER_2G = readBundleBoolean(b, "send_data_over_2g", true);

            SEND_DATA_OVER_WIFI_ONLY = readBundleBoolean(b, "send_data_over_wifi_only", false);

            MONITOR_APP_DATA_USAGE = readBundleBoolean(b, "monitor_app_data_usage", false);

            COLLECT_ONLY_OPERATOR_CELLS = readBundleBoolean(b, "collect_only_operator_cells", true);

            SEND_DATA_OVER_MOBILE_DATA_WHILE_ROAMING = readBundleBoolean(b, "send_data_over_mobile_data_while_roaming", false);
            
            ENABLE_BATTERY_MONITOR = readBundleBoolean(b, "enable_battery_monitor", false);
            ENABLE_WIFI_MANAGER = readBundleBoolean(b, "enable_wifi_manager", false);
            // Read before any remote-aware getter can be called, because every getter below tests
            // this flag first.
            ENABLE_REMOTE_SETTINGS = readBundleBoolean(b, "enable_remote_settings", true);

            ENABLE_ROAMING_MONITOR = readBundleBoolean(b, "enable_roaming_monitor", true);
            ENABLE_DATA_SESSION_MONITOR = readBundleBoolean(b, "enable_data_session_monitor", false);
            ENABLE_SMS_MONITOR = readBundleBoolean(b, "enable_sms_monitor", false);
            ENABLE_BROADCAST_MESSAGING = readBundleBoolean(b, "enable_broadcast_messaging", false);
            ENABLE_HTTP_SCHEDULER = readBundleBoolean(b, "enable_http_scheduler", true);

            ENABLE_HEARTBEAT_SCHEDULER = readBundleBoolean(b, "enable_heartbeat_scheduler", true);

            // Left null when absent, which getSmsMonitorMessageTypeList reports as "no local type
            // list".
            SMS_MONITOR_MESSAGE_TYPES = b.getString("sms_monitor_message_types");

            // Empty string rather than null, so getRoamingSmsOperatorNumbers can split it without
            // a null check.
            ROAMING_SMS_OPERATOR_NUMBERS = b.getString("roaming_sms_operator_numbers");
            if(ROAMING_SMS_OPERATOR_NUMBERS==null) {
                ROAMING_SMS_OPERATOR_NUMBERS = "";
            }

            ENABLE_CALL_SERVICE_TRACKING = readBundleBoolean(b, "enable_call_service_tracking", true);
            ENABLE_DROPPED_CALL_SERVICE_TRACKING = readBundleBoolean(b, "enable_dropped_call_service_tracking", true);

            COLLECT_WIFI_HOTSPOTS = readBundleBoolean(b, "collect_wifi_hotspots", false);

            OPERATOR_WIFI_NAME = b.getString("operator_wifi_name");
            if(OPERATOR_WIFI_NAME==null) {
                OPERATOR_WIFI_NAME = "";
            }
            
            CLASSIFY_CALL_SETUP_FAILURE = readBundleBoolean(b, "classify_call_setup_failure", true);

            CHECK_FOR_SELFCARE_MESSAGES = readBundleBoolean(b, "check_for_selfcare_messages", true);
            
            COLLECT_CELL_CHANGES = readBundleBoolean(b, "collect_cell_changes", false);

            USE_SIM_FOR_ROAMING_DETECTION = readBundleBoolean(b, "use_sim_for_roaming_detection", true);
            ENABLE_DATA_MONITOR = readBundleBoolean(b, "enable_data_monitor", true);

            // Uses the current DATA_REPORT_INTERVAL as the default, so a missing key keeps any
            // value another class assigned before this call.
            DATA_REPORT_INTERVAL = readBundleLong(b, "data_monitor_interval", DATA_REPORT_INTERVAL);

            COLLECT_CALL_EVENTS = readBundleBoolean(b, "collect_call_events", true);
            COLLECT_AUTO_ALERTS = readBundleBoolean(b, "collect_auto_alerts", true);
            USE_GPS_FOR_AUTO_ALERTS = readBundleBoolean(b, "use_gps_for_auto_alerts", false);

            SLEEP_AT_NIGHT = readBundleBoolean(b, "sleep_at_night", false);
            // Existing values are passed as defaults here too, so each hour changes only when its
            // key is present.
            TURN_ON_HOUR = readBundleInt(b, "sleep_on_hour", TURN_ON_HOUR);
            TURN_OFF_HOUR = readBundleInt(b, "sleep_off_hour", TURN_OFF_HOUR);

            SLEEP_ON_LOW_BATTERY = readBundleBoolean(b, "sleep_on_low_battery", false);
            BATTERY_SLEEP_LEVEL = readBundleInt(b, "sleep_battery_level", BATTERY_SLEEP_LEVEL);

            ENABLE_QUEST = readBundleBoolean(b, "enable_quest", false);

            BACKGROUND_MONITORING_DISABLED = readBundleBoolean(b, "disable_background_monitoring", false);
            
            USE_ALTERNATE_SPEEDTEST_CALCULATION = readBundleBoolean(b, "use_alternate_speedtest_calculation", true);
            CALL_MOS_TESTING_ENABLED = readBundleBoolean(b, "enable_call_mos_testing", false);

            // An absent key resets the list to empty, so a second updateSettings call after the
            // key is removed does not keep stale keys.
            if(b.containsKey("external_settings_keys")) {
                EXTERNAL_SETTINGS_KEYS = b.getString("external_settings_keys");
            } else {
                EXTERNAL_SETTINGS_KEYS = "";
            }

            // Reset to null when absent so getDeviceBlacklist falls back to "no blacklist" rather
            // than a previous value.
            if(b.containsKey("device_blacklist_json")) {
            	DEVICE_BLACKLIST_JSON = b.getString("device_blacklist_json");
            } else {
            	DEVICE_BLACKLIST_JSON = null;
            }

            //if external app operator set AND using operator SIM then set APP_OPERATOR from external variable
            if(b.containsKey("app_operator_for_operator_sims")) {
            	// Bundle.getInt returns -1 for a value stored as a String, so this override,
            	// unlike readBundleInt, works only with an integer-typed meta-data value. It must
            	// come after the MCC/MNC reads because isUsingOperatorSim compares against them.
            	int meta_app_operator = b.getInt("app_operator_for_operator_sims", -1);
            	if(meta_app_operator > 0 && MccServiceSettings.isUsingOperatorSim(c)) {
            		//set APP_OPERATOR with external value
            		MccServiceSettings.APP_OPERATOR = meta_app_operator;
            	}
            }
            
            // With no home MCC, the competitor-SIM feature is switched off.
            if(OPERATOR_MCC==0) {
            	DISABLE_WITH_COMPETITOR_SIM = false;
            }

            //requires manual service restart to refresh cache
            long meta_interval = readBundleInt(b, "send_data_interval", 0);
            // 1000*60*10 = 600000 ms. A value of 300000 is ignored, 900000 is accepted, and an
            // absent key reads as 0 and is ignored.
            if (meta_interval >= (1000 * 60 * 10)) {
                SEND_DATA_INTERVAL = meta_interval;
            }

            // get interval for checking settings file
            meta_interval = readBundleInt(b, "settings_check_interval", 0);
            // Same 10-minute floor as the send interval, reusing meta_interval.
            if (meta_interval >= (1000 * 60 * 10)) {
                CHECK_SETTINGS_INTERVAL = meta_interval;
            }

 
        } catch (Exception e) {
        }
        
        // getPackageInfo throws NameNotFoundException when the debugger package is not installed.
        // Control then jumps to the catch below, which turns logging off, and DEBUG_MODE_ENABLED
        // stays as it was.
        try {
            // initialise debug mode
            PackageManager pm = c.getPackageManager();
            pm.getPackageInfo("com.bralatro.debugger", PackageManager.GET_ACTIVITIES);
            
            DEBUG_MODE_ENABLED = true;
            
            // found the debug package, start using debug features
            // check if there are any debug meta tags within the app, and if so, parse them out and set them
            // also force debug logging mode
            
            ComponentName cn = new ComponentName(c, "com.bralatro.mcc.api.MccService");
            // The meta-data is re-read because the Bundle from the first try block is out of scope
            // here.
            Bundle b = c.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA).metaData;
            
            // Each debug key overrides only when present, so a partial set of debug keys leaves
            // the other override fields untouched.
            if(b.containsKey("debug_network_mcc")) {
            	OVERRIDE_MCC = readBundleInt(b, "debug_network_mcc", 0);
            }
            
            if(b.containsKey("debug_network_mnc")) {
            	OVERRIDE_MNC = readBundleInt(b, "debug_network_mnc", 0);
            }

            if(b.containsKey("debug_sim_mcc")) {
            	OVERRIDE_SIMMCC = readBundleInt(b, "debug_sim_mcc", 0);
            }

            if(b.containsKey("debug_sim_mnc")) {
            	OVERRIDE_SIMMNC = readBundleInt(b, "debug_sim_mnc", 0);
            }

            if(b.containsKey("debug_lat")) {
            	OVERRIDE_LAT = readBundleDouble(b, "debug_lat", 0);
            }

            if(b.containsKey("debug_lon")) {
            	OVERRIDE_LON = readBundleDouble(b, "debug_lon", 0);
            }
            
            if(b.containsKey("debug_msisdn")) {
            	OVERRIDE_MSISDN = b.getString("debug_msisdn");
            }
            
            // Whitespace around the debug MSISDN is removed before getMsisdn returns it.
            if(OVERRIDE_MSISDN!=null) {
            	OVERRIDE_MSISDN = OVERRIDE_MSISDN.trim();
            }
            
            // The logger singleton is configured only after the directory is settled, so file
            // output goes to the chosen folder.
            BralatroLogger logger = BralatroLogger.getInstance();
            // A log directory that is missing, empty or still at a "BralatroLogger" default is
            // replaced with "MCC", the same folder the SD card debug files are read from.
            if (logger.getLogDirectory() == null || (logger.getLogDirectory().startsWith("BralatroLogger") || logger.getLogDirectory().length()==0)) {
            	logger.setLogDirectory("MCC");
            }
            
            // Uses android.util.Log directly because the logger's own console output is switched
            // on only after this line.
            Log.i("MccServiceSettings", "Debug Output: " + logger.getLogDirectory());
            
            // Console and file logging are both forced on whenever debug mode is detected.
            logger.setLogToConsole(true);
            logger.setLogToFile(true);
            logger.setContext(c);
        } catch (PackageManager.NameNotFoundException e) {
        	// When the debugger package is absent, both log outputs are switched off, overriding
        	// any earlier logger configuration.
        	BralatroLogger logger = BralatroLogger.getInstance();
            logger.setLogToConsole(false);
            logger.setLogToFile(false);
        }
        
        // Runs last so user preferences win over the meta-data values of the same settings, such
        // as the data-usage monitor and the background send policy.
        refreshSharedSettings(c);
    }

    public static int getAppOperator() {
        return APP_OPERATOR;
    }

    public static String getOperatorName() {
        return OPERATOR_NAME;
    }

    public static String getOperatorCode() {
        return OPERATOR_CODE;
    }
    
    /**
     * Re-applies user preferences and is called again by several getters, so a preference change
     * takes effect without a new updateSettings call. Most override fields are reset to 0 or null
     * when their key is missing. The outer catch means an exception stops the refresh and leaves
     * every later field unchanged.
     */
    public static void refreshSharedSettings(Context c) {
    	try {
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
	        
	        // Only touched when the key exists, so an absent preference keeps the meta-data value.
	        if (prefs.contains("monitor_app_data")) {
	            MONITOR_APP_DATA_USAGE = prefs.getBoolean("monitor_app_data", MONITOR_APP_DATA_USAGE);
	        }
	        
	        if (prefs.contains("background_network_connection")) {
	            // Stored as a string. A non-numeric value throws here, and the outer catch then
	            // skips every preference below, including all the overrides.
	            int backgroundDataConnection = Integer.parseInt(prefs.getString("background_network_connection", "0"));
	            
	            // "1", for example, allows 3G/4G and WiFi but not 2G. Values other than 0, 1 and 2
	            // leave both flags at their previous values.
	            switch (backgroundDataConnection) {
	            // any data available
	            case 0:
	                SEND_DATA_OVER_WIFI_ONLY = false;
	                SEND_DATA_OVER_2G = true;
	                break;
	            // other than 2G (WiFi or 3G/4G)
	            case 1:
	                SEND_DATA_OVER_WIFI_ONLY = false;
	                SEND_DATA_OVER_2G = false;
	                break;
	            // WiFi only
	            case 2:
	                SEND_DATA_OVER_WIFI_ONLY = true;
	                SEND_DATA_OVER_2G = false;
	                break;
	            }
	        }
	        
	        // Both coordinates must be present. Setting only one leaves the override at 0,0, which
	        // consumers treat as unset.
	        if (prefs.contains(PREFERENCE_KEY_OVERRIDE_LAT) && prefs.contains(PREFERENCE_KEY_OVERRIDE_LON)) {
	        	try {
		        	// Latitude and longitude are set, convert to double and set value
		            String lat = BralatroTools.cleanNumericString(prefs.getString(PREFERENCE_KEY_OVERRIDE_LAT, "0"));
		            String lon = BralatroTools.cleanNumericString(prefs.getString(PREFERENCE_KEY_OVERRIDE_LON, "0"));
		            
		            // cleanNumericString can return an empty string, and that is treated as unset
		            // rather than parsed.
		            if (lat.length() > 0 && lon.length() > 0) {
		            	OVERRIDE_LAT = Double.parseDouble(lat);
		                OVERRIDE_LON = Double.parseDouble(lon);
		            } else {
		            	OVERRIDE_LON = 0;
		            	OVERRIDE_LAT = 0;
		            }
	        	} catch (Exception e) {
	        		OVERRIDE_LON = 0;
	            	OVERRIDE_LAT = 0;
	        	}
	        } else {
	        	OVERRIDE_LON = 0;
            	OVERRIDE_LAT = 0;
	        }
	        
	        // PREFERENCE_KEY_OVERRIDE_INVALIDATE_LOCATIONS
	        if (prefs.contains(PREFERENCE_KEY_OVERRIDE_INVALIDATE_LOCATIONS)) {
	        	// getBoolean throws if the key holds another type. The catch then keeps the
	        	// previous value instead of resetting it, unlike the numeric overrides.
	        	try {
	        		boolean val = prefs.getBoolean(PREFERENCE_KEY_OVERRIDE_INVALIDATE_LOCATIONS, false);
	        		OVERRIDE_INVALIDATE_LOCATIONS = val;
	        	} catch (Exception e) { }
	        } else {
	        	OVERRIDE_INVALIDATE_LOCATIONS = false;
	        }
	        
	        // PREFERENCE_KEY_OVERRIDE_ACCUARCY
	        if (prefs.contains(PREFERENCE_KEY_OVERRIDE_ACCUARCY)) {
	        	try {
	        		// Accuracy is set, convert to double and set value
		            String acc = BralatroTools.cleanNumericString(prefs.getString(PREFERENCE_KEY_OVERRIDE_ACCUARCY, "0"));
		            
		            // An empty cleaned string means no accuracy override (0) rather than a parse
		            // error.
		            if (acc.length() > 0) {
		            	OVERRIDE_ACCURACY = Double.parseDouble(acc);
		            } else {
		            	OVERRIDE_ACCURACY = 0;
		            }
	        	} catch (Exception e) {
	        		OVERRIDE_ACCURACY = 0;
	        	}
	        } else {
	        	OVERRIDE_ACCURACY = 0;
	        }
	        
	        // PREFERENCE_KEY_OVERRIDE_AGE
	        if (prefs.contains(PREFERENCE_KEY_OVERRIDE_AGE)) {
	        	try {
	        		// The age is parsed as a long. Any text Long.parseLong rejects falls into the
	        		// catch and resets the override to 0.
	        		String acc = BralatroTools.cleanNumericString(prefs.getString(PREFERENCE_KEY_OVERRIDE_AGE, "0"));
		            
		            if (acc.length() > 0) {
		            	OVERRIDE_AGE = Long.parseLong(acc);
		            } else {
		            	OVERRIDE_AGE = 0;
		            }
	        	} catch (Exception e) {
	        		OVERRIDE_AGE = 0;
	        	}
	        } else {
	        	OVERRIDE_AGE = 0;
	        }
	        
	        // The SIM pair is set only when both keys exist and both parse. One bad value zeroes
	        // both, so a half-applied SIM override is never left behind.
	        if (prefs.contains(PREFERENCE_KEY_OVERRIDE_SIMMCC) && prefs.contains(PREFERENCE_KEY_OVERRIDE_SIMMNC)) {
	        	try {
		        	// SIM MCC and MNC are set, convert to integer and set value
		            String mcc = BralatroTools.cleanNumericString(prefs.getString(PREFERENCE_KEY_OVERRIDE_SIMMCC, "0"));
		            String mnc = BralatroTools.cleanNumericString(prefs.getString(PREFERENCE_KEY_OVERRIDE_SIMMNC, "0"));
		            
		            if (mcc.length() > 0 && mnc.length() > 0) {
		            	OVERRIDE_SIMMCC = Integer.parseInt(mcc);
		            	OVERRIDE_SIMMNC = Integer.parseInt(mnc);
		            } else {
		            	OVERRIDE_SIMMNC = 0;
		            	OVERRIDE_SIMMCC = 0;
		            }
	        	} catch (Exception e) {
	        		OVERRIDE_SIMMNC = 0;
	            	OVERRIDE_SIMMCC = 0;
	        	}
	        } else {
	        	OVERRIDE_SIMMNC = 0;
            	OVERRIDE_SIMMCC = 0;
	        }
	        
	        // Network pair, with the same all-or-nothing rule as the SIM pair above.
	        if (prefs.contains(PREFERENCE_KEY_OVERRIDE_MCC) && prefs.contains(PREFERENCE_KEY_OVERRIDE_MNC)) {
	        	try {
		        	// Network MCC and MNC are set, convert to integer and set value
		            String mcc = BralatroTools.cleanNumericString(prefs.getString(PREFERENCE_KEY_OVERRIDE_MCC, "0"));
		            String mnc = BralatroTools.cleanNumericString(prefs.getString(PREFERENCE_KEY_OVERRIDE_MNC, "0"));
		            
		            if (mcc.length() > 0 && mnc.length() > 0) {
		            	OVERRIDE_MCC = Integer.parseInt(mcc);
		                OVERRIDE_MNC = Integer.parseInt(mnc);
		            } else {
		            	OVERRIDE_MNC = 0;
		            	OVERRIDE_MCC = 0;
		            }
	        	} catch (Exception e) {
	        		OVERRIDE_MNC = 0;
	            	OVERRIDE_MCC = 0;
	        	}
	        } else {
	        	OVERRIDE_MNC = 0;
            	OVERRIDE_MCC = 0;
	        }
	        
	        // Unlike the overrides, the two server switches keep their previous value when the key
	        // is absent.
	        if (prefs.contains(PREFERENCE_KEY_USE_MCCCOLLECTDEV)) {
	        	USE_MCCCOLLECTDEV = prefs.getBoolean(PREFERENCE_KEY_USE_MCCCOLLECTDEV, false);
	        }
	        
	        if (prefs.contains(PREFERENCE_KEY_USE_BRALATRO_SERVER)) {
	        	USE_BRALATRO_SERVER = prefs.getBoolean(PREFERENCE_KEY_USE_BRALATRO_SERVER, false);
	        }
	        
	        // An absent key means scheduled tests are enabled.
	        if (prefs.contains(ENABLE_BACKGROUND_SCHEDULED_TESTS_PREFERENCE_KEY)) {
	        	ENABLE_SCHEDULED_BACKGROUND_TESTS = prefs.getBoolean(ENABLE_BACKGROUND_SCHEDULED_TESTS_PREFERENCE_KEY, true);
	        } else {
				 ENABLE_SCHEDULED_BACKGROUND_TESTS = true;
			}
	        
	        // The presence of the cell-id key gates both values, so an area code stored without a
	        // cell id stays 0. If either parse fails, the catch clears both.
	        if (prefs.contains(PREFERENCE_KEY_OVERRIDE_CID)) {
	        	try {
	        		// Cid and Lac are set, convert to integer and set value
	        		String cid = BralatroTools.cleanNumericString(prefs.getString(PREFERENCE_KEY_OVERRIDE_CID, "0"));
		            if (cid.length() > 0) {
		            	OVERRIDE_CID = Integer.parseInt(cid);
		            } else {
		            	OVERRIDE_CID = 0;
		            }
		            
		            String lac = BralatroTools.cleanNumericString(prefs.getString(PREFERENCE_KEY_OVERRIDE_LAC, "0"));
		            if (lac.length() > 0) {
		            	OVERRIDE_LAC = Integer.parseInt(lac);
		            } else {
		            	OVERRIDE_LAC = 0;
		            }
	        	} catch (Exception e) {
	        		OVERRIDE_LAC = 0;
	        		OVERRIDE_CID = 0;
	        	}
	        } else {
	        	OVERRIDE_LAC = 0;
        		OVERRIDE_CID = 0;
	        }
	        
	        // Maps a name to a TelephonyManager network type. " LTE " is trimmed and lowercased to
	        // "lte" and becomes NETWORK_TYPE_LTE; "gsm" becomes GPRS and "umts" becomes HSDPA.
	        // Anything else gives 0.
	        if (prefs.contains(PREFERENCE_KEY_OVERRIDE_TECHNOLOGY)) {
	        	try {
		        	String tech = prefs.getString(PREFERENCE_KEY_OVERRIDE_TECHNOLOGY, null);
		        	if (tech != null) {
		        		tech = tech.trim().toLowerCase(Locale.US);
		        		if (tech.equals("gsm")) {
		        			OVERRIDE_TECHNOLOGY = TelephonyManager.NETWORK_TYPE_GPRS;
		        		} else if (tech.equals("umts")) {
		        			OVERRIDE_TECHNOLOGY = TelephonyManager.NETWORK_TYPE_HSDPA;
		        		} else if (tech.equals("lte")) {
		        			OVERRIDE_TECHNOLOGY = TelephonyManager.NETWORK_TYPE_LTE;
		        		} else {
		        			OVERRIDE_TECHNOLOGY = 0;
		        		}
		        	} else {
		        		OVERRIDE_TECHNOLOGY = 0;
		        	}
	        	} catch (Exception e) {
	        		OVERRIDE_TECHNOLOGY = 0;
	        	}
	        } else {
	        	OVERRIDE_TECHNOLOGY = 0;
	        }
	        
	        // Only the four listed state names are kept, compared after trimming and lowercasing.
	        // Any other text becomes null, meaning no override.
	        if (prefs.contains(PREFERENCE_KEY_OVERRIDE_SERVICE_STATE)) {
	        	try {
		        	String ss = prefs.getString(PREFERENCE_KEY_OVERRIDE_SERVICE_STATE, null);
		        	if (ss != null) {
		        		ss = ss.trim().toLowerCase(Locale.US);
		        		if (ss.equals("in_service") || ss.equals("out_of_service") || ss.equals("emergency_only") || ss.equals("telephony_off")) {
		        			OVERRIDE_SERVICE_STATE = ss;
		        		} else {
		        			OVERRIDE_SERVICE_STATE = null;
		        		}
		        	} else {
		        		OVERRIDE_SERVICE_STATE = null;
		        	}
	        	} catch (Exception e) {
	        		OVERRIDE_SERVICE_STATE = null;
	        	}
	        } else {
	        	OVERRIDE_SERVICE_STATE = null;
	        }
	        
	        // The signal strength is parsed as a plain int after cleaning. Empty or unparsable
	        // text means 0.
	        if (prefs.contains(PREFERENCE_KEY_OVERRIDE_SIGNAL_STRENGTH)) {
	        	try {
		        	// Signal strength is set, convert to integer and set value
		            String sig = BralatroTools.cleanNumericString(prefs.getString(PREFERENCE_KEY_OVERRIDE_SIGNAL_STRENGTH, "0"));
		            
		            if (sig.length() > 0) {
		            	OVERRIDE_SIGNAL_STRENGTH = Integer.parseInt(sig);
		            } else {
		            	OVERRIDE_SIGNAL_STRENGTH = 0;
		            }
	        	} catch (Exception e) {
	        		OVERRIDE_SIGNAL_STRENGTH = 0;
	        	}
	        } else {
	        	OVERRIDE_SIGNAL_STRENGTH = 0;
	        }
    	} catch (Exception e) { }
        
    }

    /**
     * Foreign SIMs are tolerated by default: only a home-country SIM with an unlisted MNC counts
     * as a competitor.
     */
    public static boolean isUsingCompetitorSim(Context c) {
        return isUsingCompetitorSim(c, true);
    }

    /**
     * With OPERATOR_MCC 100 and OPERATOR_MNC {10, 15}: SIM 100/15 gives false, 100/20 gives true,
     * and 200/10 gives false, or true when allowForeignSims is false. Any exception, such as a
     * short array from getSimMccMncInt, returns false.
     */
    public static boolean isUsingCompetitorSim(Context c, boolean allowForeignSims) {
        boolean result = false;

        try {
            int[] mccmnc = BralatroTools.getSimMccMncInt(c);
            int simMccInt = mccmnc[0];
            int simMncInt = mccmnc[1];
            
            // The debug SIM override replaces the real SIM only when both values are positive, so
            // a single override value is ignored here.
            if (DEBUG_MODE_ENABLED && OVERRIDE_SIMMCC > 0 && OVERRIDE_SIMMNC > 0) {
            	simMccInt = OVERRIDE_SIMMCC;
            	simMncInt = OVERRIDE_SIMMNC;
            }

            if(simMccInt==OPERATOR_MCC) {
                // SIM Country is correct
                for(int i=0;i<OPERATOR_MNC.length;i++) {
                    if(simMncInt==OPERATOR_MNC[i]) {
                        // sim is a correct match, no competitor sim being used
                        return result;
                    }
                }
                // operator mnc not found in list, not using operator SIM
                return true;
            } else {
                // wrong SIM Country
                if(allowForeignSims) {
                    // foreign sims (of any country) allowed
                    return result;
                }
                // operator mcc incorrect, not using operator SIM
                return true;
            }
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * A foreign SIM counts as not the operator's. If the competitor check throws internally it
     * reports false, and this method then reports true.
     */
    public static boolean isUsingOperatorSim(Context c) {
        return !isUsingCompetitorSim(c, false);
    }
    
    /**
     * Same matching as isUsingCompetitorSim, but on values the caller supplies, with no Context,
     * debug override or foreign-SIM allowance.
     */
    public static boolean isOperatorSim(int simMcc, int simMnc) {
    	if(simMcc==OPERATOR_MCC) {
            // SIM Country is correct
            for(int i=0;i<OPERATOR_MNC.length;i++) {
                if(simMnc==OPERATOR_MNC[i]) {
                    // sim is a correct match, no competitor sim being used
                    return true;
                }
            }
            // operator mnc not found in list, not using operator SIM
            return false;
        } else {
            return false;
        }
    }

    /**
     * Only country codes are compared. A network of another operator in the SIM's own country is
     * therefore not roaming, and a network MCC of 0 (not yet known) never counts as roaming.
     * Failures return false.
     */
    public static boolean isUserRoaming(Context c) {
        boolean result = false;

        try {
            int[] networkMccMnc = BralatroTools.getNetworkMccMncInt(c);
            int[] simMccMnc = BralatroTools.getSimMccMncInt(c);

            // Writes into the array returned for the SIM, so only the local copy of the country
            // code changes.
            if (!USE_SIM_FOR_ROAMING_DETECTION) {
                // don't trust the SIM, treat the operator's home country as the SIM country
                simMccMnc[0] = OPERATOR_MCC;
            }

            int simMccInt = simMccMnc[0];
            int networkMccInt = networkMccMnc[0];
            
            // The debug overrides apply independently: either the network or the SIM country can
            // be replaced alone.
            if (DEBUG_MODE_ENABLED) {
            	if (OVERRIDE_MCC > 0) {
            		networkMccInt = OVERRIDE_MCC;
            	}
            	if (OVERRIDE_SIMMCC > 0) {
            		simMccInt = OVERRIDE_SIMMCC;
            	}
            }

            if(networkMccInt>0 && networkMccInt!=simMccInt) {
                // current cell Mcc does not equal SIM Mcc, user is roaming
                result = true;
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Refreshes preferences first so a change to the background-network preference applies
     * immediately. Without ACCESS_NETWORK_STATE, or after any exception, it returns true, so a
     * missing permission never blocks sending.
     */
    public static boolean isCurrentDataConnectionValid(Context c) {
        try {
        	// refresh operator settings first
        	MccServiceSettings.refreshSharedSettings(c);
        	
	        if (BralatroTools.checkSelfPermission(c, android.Manifest.permission.ACCESS_NETWORK_STATE)==PackageManager.PERMISSION_GRANTED) {
	            ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
	            
	            NetworkInfo wifiConnectionInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	            NetworkInfo mobileConnectionInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	            
	            // is there a data connection?
	            if ((wifiConnectionInfo==null || !wifiConnectionInfo.isConnected()) && (mobileConnectionInfo==null || !mobileConnectionInfo.isConnected())) {
	                BralatroTools.log("isCurrentDataConnectionValid", "No WIFI or mobile data connections available");
	                return false;
	            }
	            
	            // is wifi mandatory and no connection?
	            if (SEND_DATA_OVER_WIFI_ONLY && (wifiConnectionInfo==null || !wifiConnectionInfo.isConnected())) {
	                BralatroTools.log("isCurrentDataConnectionValid", "No WIFI connection available, aborting");
	                return false;
	            }
	            
	            // is 2G disabled and not connected to wifi?
	            if (!SEND_DATA_OVER_2G && (wifiConnectionInfo==null || !wifiConnectionInfo.isConnected())) {
	                TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(c);
	                int type = BralatroNetworkTools.getNetworkType(c, tm);
	                if (type==TelephonyManager.NETWORK_TYPE_EDGE || type==TelephonyManager.NETWORK_TYPE_GPRS || type==TelephonyManager.NETWORK_TYPE_UNKNOWN) {
	                    BralatroTools.log("isCurrentDataConnectionValid", "Only 2G connection available (" + DataCollectorStrings.getNetworkTypeString(type) + "), aborting");
	                    return false;
	                }
	                else {
	                    BralatroTools.log("isCurrentDataConnectionValid", "3G connection available (" + DataCollectorStrings.getNetworkTypeString(type) + ")");
	                }
	            }
	        }
        } catch (Exception e) { BralatroTools.logException("isCurrentDataConnectionValid", e); }

        return true;
    }

    /**
     * Base version "3.1", OPERATOR_CODE "GENERIC" and two SIM slots give "3.1-GENERIC-DS". An app
     * operator above 100000 uses the fixed version string instead of the package version.
     */
    public static String getAppVersion(Context c) {
        int simCount = BralatroTools.getSimSlotCount(c);
        String dualSimString = "";
        if(simCount>=2) {
            dualSimString = "-DS";
        }

        if(getAppOperator()>100000) {
            return "1.0.24" +"-"+ OPERATOR_CODE + dualSimString;
        } else {
            return BralatroTools.getBaseAppVersion(c) + "-" + OPERATOR_CODE + dualSimString;
        }
    }

    /**
     * A non-empty CUSTOM_APP_TYPE always wins. Otherwise the app operator value picks between the
     * "api" and "mcc" defaults.
     */
    public static String getAppType() {
        if(getAppOperator()>100000) {
            return CUSTOM_APP_TYPE!=null&&CUSTOM_APP_TYPE.length()>0?CUSTOM_APP_TYPE:"api";
        } else {
            return CUSTOM_APP_TYPE!=null&&CUSTOM_APP_TYPE.length()>0?CUSTOM_APP_TYPE:"mcc";
        }
    }

    /**
     * Lookup order: the private preferences file; then the default preferences, copied into the
     * private file when the value is longer than one character; otherwise a new id, the md5 hash
     * of a random UUID, saved for later calls. Returns null on failure.
     */
    public static final String getUniqueInstallationId(Context c) {
    	String uuid = null;
    	
    	try {
    		// get shared preferences from the non-default file
			SharedPreferences prefs = c.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
	        
	        if(prefs!=null&&prefs.contains("unique_installation_id")) {
	        	uuid = prefs.getString("unique_installation_id", "0");
	        } else {
	        	// no value stored there, fall back to the default preferences
	        	SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(c);
	        	
	        	if (defaultPrefs != null && defaultPrefs.contains("unique_installation_id")) {
	        		uuid = defaultPrefs.getString("unique_installation_id", "0");
	        		
	        		// if exists and valid, move to new prefs
	    			if (uuid != null && uuid.length() > 1) {
	    				SharedPreferences.Editor e = prefs.edit();
	    				e.putString("unique_installation_id", uuid);
	    				// commit writes synchronously, so a second call in the same process reads
	    				// the stored id from the private file.
	    				e.commit();
	    				
	    				return uuid;
	    			}
	        	}
	        	
	        	UUID installationUuid = UUID.randomUUID();
		        uuid = BralatroTools.md5Hash(installationUuid.toString());
		        
	        	SharedPreferences.Editor e = prefs.edit();
		        e.putString("unique_installation_id", uuid);
	            e.commit();
	        }
    	} catch (Exception e) {
    		uuid = null;
    	}
    	
        return uuid;
    }
    
    /**
     * A non-empty stored "imsi" preference other than "0" replaces the telephony value. The
     * telephony value is read only with READ_PHONE_STATE granted.
     */
    public static final String getImsi(Context c) {
        String imsi = null;

        try {
        	TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(c);
	        
	        if (BralatroTools.checkSelfPermission(c, android.Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_GRANTED) {
	        	imsi = tm.getSubscriberId();
	        }
	        
	        SharedPreferences prefs = c.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
	        if(prefs!=null&&prefs.contains("imsi")) {
	            String v = prefs.getString("imsi", "0");
	            if(v.length()>0&&!v.equals("0")) {
	                // valid imsi found
	                imsi = v;
	            }
	        }

	        // An IMSI containing a lowercase x is treated as unusable and returned as null.
	        if(imsi.contains("x")) {
	            imsi = null;
	        }
        } catch (Exception e) {
        	imsi = null;
        }

        return imsi;
    }
    
    /**
     * Order: the debug override; the private file's "msisdn"; then the legacy "override_phonenum"
     * default preference, which is copied forward via setMsisdn. Returns an empty string when no
     * number is found or on failure.
     */
    public static final String getMsisdn(Context c) {
        String msisdn = "";

        try {
        	
        	if (DEBUG_MODE_ENABLED && OVERRIDE_MSISDN != null) {
        		msisdn = OVERRIDE_MSISDN;
        	} else {
	        	// get api stored value
				msisdn = "";
	            SharedPreferences prefs = c.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
	            if(prefs!=null&&prefs.contains("msisdn")) {
	                String v = prefs.getString("msisdn", "0");
	                if(v.length()>0&&!v.equals("0")) {
	                    // valid msisdn found
	                    msisdn = v;
	                }
	            }
	
	            // if it doesn't exist yet
	            if (msisdn == null || msisdn.length() == 0 || msisdn.equals("0")) {
	            	// get old default preferences value
	            	SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(c);
	            	if (defaultPrefs != null && defaultPrefs.contains("override_phonenum")) {
		                String v = defaultPrefs.getString("override_phonenum", "");
		                if(v!=null&&v.length()>0&&!v.equals("0")) {
		                    // valid msisdn found
		                    msisdn = v;
		                    
		                    // update the api stored value
		                    setMsisdn(c, msisdn);
		                }
		            }
	            }
        	}
        } catch (Exception e) {
        	BralatroTools.logException("MccServiceSettings", e);
        	msisdn = "";
        }

        return msisdn;
    }
    
    /**
     * null, empty and "0" all remove the key. This matches getMsisdn, which ignores those values
     * anyway.
     */
    public static void setMsisdn(Context c, String newMsisdn) {
    	try {
    		SharedPreferences prefs = c.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
            SharedPreferences.Editor editor = prefs.edit();
            
            if (newMsisdn == null || newMsisdn.length() == 0 || newMsisdn.equals("0")) {
            	editor.remove("msisdn");
            } else {
            	editor.putString("msisdn", newMsisdn);
            }
	        
	        editor.commit();
    	} catch (Exception e) {}
    }
    
    /**
     * Returns 0 when no registration has been recorded or the preferences can't be read.
     */
    public static long getLastRegistrationTimestamp(Context c) {
        long timestampLong = 0;

        try {
            SharedPreferences prefs = c.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
            timestampLong = prefs.getLong("registration_timestamp", 0);
        } catch (Exception e) { }

        return timestampLong;
    }

    public static void setLastRegistrationTimestamp(Context c, long value) {
        try {
            SharedPreferences prefs = c.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("registration_timestamp", value);
            editor.commit();
        } catch (Exception e) { }
    }

    /**
     * The refresh does not touch COLLECT_WHILE_ROAMING, so this returns the same meta-data value
     * as the overload without a Context.
     */
    @Deprecated
    public static boolean getCollectWhileRoaming(Context c) {
    	refreshSharedSettings(c);
    	return COLLECT_WHILE_ROAMING;
    }

    @Deprecated
    public static boolean getCollectWhileRoaming() {
        return COLLECT_WHILE_ROAMING;
    }

    /**
     * On Android N and later it returns false before refreshing. Earlier versions re-read the
     * monitor_app_data preference first.
     */
    public static boolean getMonitorAppDataUsage(Context c) {
    	// disable on N and above
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    		return false;
    	}
    	
    	// Get the preferences in case they have just changed
    	refreshSharedSettings(c);
    	
        return MONITOR_APP_DATA_USAGE;
    }
    
    /**
     * No refresh: returns whatever the last updateSettings or refreshSharedSettings call left.
     */
    public static boolean getMonitorAppDataUsage() {
        return MONITOR_APP_DATA_USAGE;
    }

    public static boolean getBatteryMonitorEnabled() {
        return ENABLE_BATTERY_MONITOR;
    }

    public static boolean getWifiManagerEnabled() {
        return ENABLE_WIFI_MANAGER;
    }

    public static boolean getDisableWithCompetitorSim() { return DISABLE_WITH_COMPETITOR_SIM; }

    public static boolean getRegistrationRequiresHeMsisdn() { return REGISTRATION_REQUIRES_HE_MSISDN; }

    public static boolean getPerformSilentRegistration() {
        return PERFORM_SILENT_REGISTRATION;
    }

    public static boolean getSilentRegistrationRequiresMsisdn() {
        return SILENT_REGISTRATION_REQUIRES_MSISDN;
    }

    /**
     * The common pattern below: a remote value wins only when its key exists, so an explicit
     * remote false switches the feature off even if meta-data enabled it. With remote settings off
     * or the key missing, the local field decides.
     */
    public static boolean getRoamingMonitorEnabled(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("RoamingMonitor/Enabled")!=null) {
                return s.getSettingBooleanValue("RoamingMonitor/Enabled");
            }
        }
        return ENABLE_ROAMING_MONITOR;
    }
    
    public static boolean getCollectOnlyOperatorCellsEnabled() {
    	return COLLECT_ONLY_OPERATOR_CELLS;
    }

    public static boolean getDataMonitorEnabled(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("DataMonitorEnabled")!=null) {
                return s.getSettingBooleanValue("DataMonitorEnabled");
            }
        }
        return ENABLE_DATA_MONITOR;
    }

    /**
     * The remote value is taken as milliseconds and returned without the checks applied to
     * meta-data intervals.
     */
    public static long getDataMonitorInterval(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("DataMonitor/Interval")!=null) {
                return s.getSettingLongValue("DataMonitor/Interval");
            }
        }
        return DATA_REPORT_INTERVAL;
    }

    public static boolean getCollectAutoAlerts(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("AutoAlertsEnabled")!=null) {
                return s.getSettingBooleanValue("AutoAlertsEnabled");
            }
        }
        return COLLECT_AUTO_ALERTS;
    }

    public static boolean getCollectCallEvents(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("CallEventsEnabled")!=null) {
                return s.getSettingBooleanValue("CallEventsEnabled");
            }
        }
        return COLLECT_CALL_EVENTS;
    }
    
    public static boolean getUseGpsForAutoAlerts(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("GpsForAutoAlertsEnabled")!=null) {
                return s.getSettingBooleanValue("GpsForAutoAlertsEnabled");
            }
        }
        return USE_GPS_FOR_AUTO_ALERTS;
    }

    /**
     * The incognito check comes before the remote lookup, so incognito mode always suppresses
     * dialled numbers.
     */
    public static boolean getCollectDialledNumbers(Context c) {
        if(ENABLE_INCOGNITO_MODE) {
            return false;
        }
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("CollectDialledNumbers")!=null) {
                return s.getSettingBooleanValue("CollectDialledNumbers");
            }
        }
        return COLLECT_DIALLED_NUMBERS;
    }

    public static boolean getSmsMonitorEnabled(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("SmsMonitorEnabled")!=null) {
                return s.getSettingBooleanValue("SmsMonitorEnabled");
            }
        }
        return ENABLE_SMS_MONITOR;
    }

    /**
     * Both branches split on bare commas without trimming, so "a, b" yields "a" and " b".
     */
    public static String[] getSmsMonitorMessageTypeList(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("SmsMonitorMessageTypes")!=null) {
                String packages = s.getSetting("SmsMonitorMessageTypes").getValue();
                if (packages != null) {
                    return packages.split(",");
                }
            }
        }
        return SMS_MONITOR_MESSAGE_TYPES!=null?SMS_MONITOR_MESSAGE_TYPES.split(","):null;
    }

    /**
     * Disabled on Android N and later, with no way to override.
     */
    public static boolean getDataSessionMonitorEnabled(Context c) {
    	// Disabled for android N and above
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    		return false;
    	}

        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("DataSessionMonitorEnabled")!=null) {
                return s.getSettingBooleanValue("DataSessionMonitorEnabled");
            }
        }
        return ENABLE_DATA_SESSION_MONITOR;
    }

    /**
     * Entries are trimmed here, unlike the SMS type list. There is no local fallback, so the
     * result is null without a remote value.
     */
    public static String[] getDataSessionPackageNames(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("DataSessionMonitorPackageNames")!=null) {
                String packages = s.getSetting("DataSessionMonitorPackageNames").getValue();
                if(packages!=null) {
                    String[] packs = packages.split(",");
                    try {
                        for (int i = 0; i < packs.length; i++) {
                            packs[i] = packs[i].trim();
                        }
                    } catch (Exception e) {}
                    return packs;
                }
            }
        }
        return null;
    }

    public static boolean getOperatorSupportsVolte(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Operator/SupportsVolte")!=null) {
                return s.getSettingBooleanValue("Operator/SupportsVolte");
            }
        }
        return OPERATOR_SUPPORTS_VOLTE;
    }

    /**
     * A remote DataSendingInterval is returned even below the 10-minute floor that updateSettings
     * applies to the meta-data value.
     */
    public static long getDataSendingIntervalDefault(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("DataSendingInterval")!=null) {
                return s.getSettingLongValue("DataSendingInterval");
            }
        }

        return SEND_DATA_INTERVAL;
    }

    public static long getSettingsCheckDefault(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("SettingsCheckInterval")!=null) {
                return s.getSettingLongValue("SettingsCheckInterval");
            }
        }

        return CHECK_SETTINGS_INTERVAL;
    }

    public static boolean getHttpSchedulerEnabled(Context c) { return ENABLE_HTTP_SCHEDULER; }

    /**
     * The remote value can itself be null when its setting has no value; callers get it unchanged.
     */
    public static String getOperatorWifiName(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("OperatorWifiName")!=null) {
                return s.getSetting("OperatorWifiName").getValue();
            }
        }
        return OPERATOR_WIFI_NAME;
    }

    /**
     * isSleeping calls this first; getNextSleepTimestamp does not.
     */
    public static boolean getSleepAtNight(Context c) { // Sleep when off hours
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("SleepAtNight")!=null) {
                return s.getSettingBooleanValue("SleepAtNight");
            }
        }
        return SLEEP_AT_NIGHT;
    }

    public static boolean getSleepOnLowBattery(Context c) { // Sleep when the battery is low
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("SleepOnLowBattery")!=null) {
                return s.getSettingBooleanValue("SleepOnLowBattery");
            }
        }
        return SLEEP_ON_LOW_BATTERY;
    }

    public static boolean getCollectWifiHotspots(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("CollectWifiHotspots")!=null) {
                return s.getSettingBooleanValue("CollectWifiHotspots");
            }
        }
        return COLLECT_WIFI_HOTSPOTS;
    }
    
    public static boolean getCheckForSelfcareMessages(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("CheckForSelfcareMessages")!=null) {
                return s.getSettingBooleanValue("CheckForSelfcareMessages");
            }
        }
        return CHECK_FOR_SELFCARE_MESSAGES;
    }

    /**
     * Ignores every setting and always reports bi-directional messaging as enabled.
     */
    @Deprecated
    public static boolean getBiDirectionalMessagingEnabled(Context c) {
        // bi-directional messaging always collected irrespective of any setting
        return true;
    }

    /**
     * Both test-content getters return null when remote settings are off or the key is missing,
     * because no local default exists.
     */
    public static String getBrowserTestScript(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);

            if (s.getSetting("HTTPTestsList") != null) {
                return s.getSetting("HTTPTestsList").getValue();
            }
        }
        return null;
    }

    public static String getVideoTestUrl(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);

            if (s.getSetting("VideoTestDownloadUrl") != null) {
                return s.getSetting("VideoTestDownloadUrl").getValue();
            }
        }
        return null;
    }

    public static boolean getClassifyCallSetupFailure(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("ClassifyCallSetupFailure")!=null) {
                return s.getSetting("ClassifyCallSetupFailure").getBooleanValue();
            }
        }
        return CLASSIFY_CALL_SETUP_FAILURE;
    }

    public static boolean getCallServiceTrackingEnabled(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("CallServiceTrackingEnabled")!=null) {
                return s.getSetting("CallServiceTrackingEnabled").getBooleanValue();
            }
        }
        return ENABLE_CALL_SERVICE_TRACKING;
    }

    public static boolean getDroppedCallServiceTrackingEnabled(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("DroppedCallServiceTrackingEnabled")!=null) {
                return s.getSetting("DroppedCallServiceTrackingEnabled").getBooleanValue();
            }
        }
        return ENABLE_DROPPED_CALL_SERVICE_TRACKING;
    }

    /**
     * A remote list is preferred. The local fallback "" splits to a one-element array holding an
     * empty string, not an empty array, so callers see one blank number.
     */
    public static String[] getRoamingSmsOperatorNumbers(Context c) {
        String[] nums = null;
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if (s.getSetting("RoamingOperatorSmsNumbers") != null) {
                String nums1 = s.getSetting("RoamingOperatorSmsNumbers").getValue();
                if(nums1!=null) {
                    nums = nums1.split(","); // String is split into the approriate sets
                    return nums;
                }
            }
        }
        try {
            nums = ROAMING_SMS_OPERATOR_NUMBERS.split(","); // String is split into the approriate sets
        } catch (Exception e) { }

        return nums;
    }

    public static boolean getBroadcastMessagingEnabled(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("BroadcastMessage/Enabled")!=null) {
                return s.getSetting("BroadcastMessage/Enabled").getBooleanValue();
            }
        }
        return ENABLE_BROADCAST_MESSAGING;
    }

    /**
     * Depends on the value the last refreshSharedSettings call left in
     * ENABLE_SCHEDULED_BACKGROUND_TESTS; this method does not refresh preferences itself.
     */
    public static String getScheduledTestScript(Context c) {
    	if (ENABLE_SCHEDULED_BACKGROUND_TESTS) {
			if (ENABLE_REMOTE_SETTINGS) {
				MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
				if (s.getSetting("TestScript") != null) {
					return s.getSetting("TestScript").getValue();
				}
			}
		}
        return null;
    }

    /**
     * In debug mode a non-empty MCC/ondemand_script.xml on the SD card replaces the remote script.
     * An empty file falls through to the remote value.
     */
    public static String getOnDemandTestScript(Context c) {
    	if (DEBUG_MODE_ENABLED) {
	        String manualTestScript = SdCardTools.loadStringFromSdCard(c, "MCC/ondemand_script.xml");
	        if (manualTestScript != null && manualTestScript.length() > 0) {
	        	BralatroTools.log("com.bralatro.mcc.api.MccServiceSettings", "Using debug_script.xml from SD card");
	            return manualTestScript;
	        }
    	}
    	
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("OnDemandTestScript")!=null) {
                return s.getSetting("OnDemandTestScript").getValue();
            }
        }
        return null;
    }

    public static boolean getHeartbeatSchedulerEnabled(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Heartbeat/Enabled")!=null) {
                return s.getSettingBooleanValue("Heartbeat/Enabled");
            }
        }
        return ENABLE_HEARTBEAT_SCHEDULER;
    }

    public static long getHeartbeatInterval(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Heartbeat/Interval")!=null) {
                return s.getSettingLongValue("Heartbeat/Interval");
            }
        }
        return HEARTBEAT_INTERVAL;
    }

    public static long getHeartbeatIntervalWhileScreenOn(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Heartbeat/IntervalWhileScreenOn")!=null) {
                return s.getSettingLongValue("Heartbeat/IntervalWhileScreenOn");
            }
        }
        return HEARTBEAT_INTERVAL_WHILE_SCREEN_ON;
    }

    public static long getHeartbeatWakeupDuration(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Heartbeat/WakeupDuration")!=null) {
                return s.getSettingLongValue("Heartbeat/WakeupDuration");
            }
        }
        return HEARTBEAT_WAKEUP_DURATION;
    }

    public static boolean getHeartbeatTakeSignalPointEnabled(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Heartbeat/TakeSignalPointEnabled")!=null) {
                return s.getSetting("Heartbeat/TakeSignalPointEnabled").getBooleanValue();
            }
        }
        return HEARTBEAT_TAKE_SERVICE_POINT_ENABLED;
    }

    /**
     * No local fallback; returns 0 without a remote value.
     */
    public static long getHeartbeatGpsRefreshTimeout(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Heartbeat/GpsRefreshTimeout")!=null) {
                return s.getSettingLongValue("Heartbeat/GpsRefreshTimeout");
            }
        }
        return 0;
    }

    /**
     * This threshold and the two after it fall back to -1 when no remote value exists.
     */
    public static long getHeartbeatLocationAccuracyThreshold(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Heartbeat/LocationAccuracyThreshold")!=null) {
                return s.getSettingLongValue("Heartbeat/LocationAccuracyThreshold");
            }
        }
        return HEARTBEAT_LOCATION_ACCURACY_THRESHOLD;
    }

    public static long getHeartbeatLocationAgeThreshold(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Heartbeat/LocationAgeThreshold")!=null) {
                return s.getSettingLongValue("Heartbeat/LocationAgeThreshold");
            }
        }
        return HEARTBEAT_LOCATION_AGE_THRESHOLD;
    }

    public static long getHeartbeatCellChangeThreshold(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Heartbeat/CellChangeAgeThreshold")!=null) {
                return s.getSettingLongValue("Heartbeat/CellChangeAgeThreshold");
            }
        }
        return HEARTBEAT_CELL_CHANGE_AGE_THRESHOLD;
    }

    public static boolean getCollectCellChanges(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("CollectCellChanges")!=null) {
                return s.getSetting("CollectCellChanges").getBooleanValue();
            }
        }
        return COLLECT_CELL_CHANGES;
    }

    /**
     * Milliseconds; the fallback is ALERT_DURATION_THRESHOLD (10 seconds).
     */
    public static long getAutoAlertMinimumDuration(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("AutoAlert/MinimumDuration")!=null) {
                return s.getSettingLongValue("AutoAlert/MinimumDuration");
            }
        }
        return ALERT_DURATION_THRESHOLD;
    }


    /**
     * Milliseconds; the local default is 250 for both upload and download.
     */
    public static long getDownloadMinimumSampleDuration(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Speedtest/DownloadSampleDuration")!=null) {
                return s.getSettingLongValue("Speedtest/DownloadSampleDuration");
            }
        }
        return DOWNLOAD_MINIMUM_SAMPLE_DURATION;
    }

    public static long getUploadMinimumSampleDuration(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Speedtest/UploadSampleDuration")!=null) {
                return s.getSettingLongValue("Speedtest/UploadSampleDuration");
            }
        }
        return UPLOAD_MINIMUM_SAMPLE_DURATION;
    }

    /**
     * Sources in rising priority: the bundled asset, the remote value, then
     * MCC/speedtest_servers.json on the SD card in debug mode. Each server gets a "distance" in
     * metres and the list is returned nearest first. Without a location the source order is kept.
     * Returns null on empty input or a parse failure.
     */
    public static JSONArray getSpeedtestServers(Context c, double lat, double lon) {
        // load from file
        String json = FileTools.loadAsset(c, "speedtest_servers.json");
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Speedtest/Servers")!=null) {
                json = s.getSetting("Speedtest/Servers").getValue();
            }
        }

        // update from external file if debug mode and file exits
        try {
			if(DEBUG_MODE_ENABLED&&SdCardTools.fileExists("MCC", "speedtest_servers.json")) {
			    BralatroTools.logInfo("MccServiceSettings","Loaded speedtest servers from sdcard");
			    json = SdCardTools.loadStringFromSdCard(c,"MCC/speedtest_servers.json");
			}
		} catch (Exception e) {}

        // parse json and filter/sort results
        try {
            if(json!=null&&json.length()>0) {
                JSONObject obj = new JSONObject(json);
                // If "speedtest_servers" is missing or not an array, the cast or get throws and
                // the method returns null.
                JSONArray unsortedServers = (JSONArray) obj.get("speedtest_servers");
                if(unsortedServers.length()>0) {

                    // estimate distance for each server
                    if(lat!=0&&lon!=0) {
                        for (int i=0;i<unsortedServers.length();i++) {
                            JSONObject unsortedServer = (JSONObject) unsortedServers.get(i);
                            // optDouble gives 0 for a missing coordinate, so such a server is
                            // measured from latitude 0, longitude 0 rather than skipped.
                            double unsortedServerLat = unsortedServer.optDouble("latitude",0);
                            double unsortedServerLon = unsortedServer.optDouble("longitude",0);

                            float[] unsortedDistances = new float[1];
                            Location.distanceBetween(lat, lon, unsortedServerLat, unsortedServerLon, unsortedDistances);

                            // The distance is written into the parsed JSON objects, so the
                            // returned entries carry it as a field.
                            unsortedServer.put("distance", unsortedDistances[0]);
                        }
                    } else {
                        return unsortedServers;
                    }

                    // order closest first
                    JSONArray array = new JSONArray();
                    ArrayList<JSONObject> sortedServersArray = new ArrayList<JSONObject>();
                    for (int i=0;i<unsortedServers.length();i++) {
                        JSONObject unsortedServer = (JSONObject) unsortedServers.get(i);
                        double unsortedServerDistance = unsortedServer.getDouble("distance");

                        boolean addedServer = false;
                        // Insertion sort: each server goes before the first sorted entry that is
                        // strictly farther. Distances 500, 200, 500 in source order therefore give
                        // 200, first 500, second 500, keeping ties in source order.
                        for (int j=0;j<sortedServersArray.size();j++) {
                            JSONObject sortedServer = sortedServersArray.get(j);
                            double sortedServerDistance = sortedServer.optDouble("distance",0);

                            if(sortedServerDistance>unsortedServerDistance) {
                                addedServer = true;
                                sortedServersArray.add(j,unsortedServer);
                                break;
                            }
                        }

                        if(!addedServer) {
                            sortedServersArray.add(unsortedServer);
                        }
                    }

                    // add sorted servers to array
                    for (int i=0;i<sortedServersArray.size();i++) {
                        array.put(sortedServersArray.get(i));
                    }

                    // return array of closest servers
                    return array;
                }
            }
        } catch (Exception e) {}

        return null;
    }

    /**
     * Reads the same sources as getSpeedtestServers except the bundled asset, so with no remote or
     * SD card JSON this returns null.
     */
    public static String getSpeedtestServerSelectionCriteria(Context c) {
        String json = null;
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Speedtest/Servers")!=null) {
                json = s.getSetting("Speedtest/Servers").getValue();
            }
        }

        try {
			if(DEBUG_MODE_ENABLED&&SdCardTools.fileExists("MCC", "speedtest_servers.json")) {
			    BralatroTools.logInfo("MccServiceSettings","Loaded speedtest servers from sdcard");
			    json = SdCardTools.loadStringFromSdCard(c,"MCC/speedtest_servers.json");
			}
		} catch (Exception e) {}

        if(json!=null) {
            try {
                JSONObject obj = new JSONObject(json);
                if(obj.has("selection_criteria")) {
                    return obj.getString("selection_criteria");
                }
            } catch (Exception e) { }
        }
        return null;
    }

    /**
     * Defaults to stopping on error when no remote value exists.
     */
    public static boolean getSpeedtestShouldStopOnError(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Speedtest/StopOnError")!=null) {
                return s.getSettingBooleanValue("Speedtest/StopOnError");
            }
        }
        return true;
    }

    /**
     * 0 when no remote value exists; callers must handle 0 as "no configured limit".
     */
    public static long getSpeedtestMaxUpload(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Speedtest/MaxUploadSize")!=null) {
                return s.getSettingLongValue("Speedtest/MaxUploadSize");
            }
        }
        return 0;
    }

    /**
     * No bundled asset, so only remote or SD card JSON is used. Coordinates are read with
     * getDouble, so one server without latitude or longitude makes the whole method return null
     * when a location is given.
     */
    public static JSONArray getVideotestServers(Context c, double lat, double lon) {
        // load from remote settings
        String json = null;
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Videotest/Servers")!=null) {
                json = s.getSetting("Videotest/Servers").getValue();
            }
        }

        // update from external file if debug mode and file exits
        try {
            if(DEBUG_MODE_ENABLED&&SdCardTools.fileExists("MCC", "videotest_servers.json")) {
                BralatroTools.logInfo("MccServiceSettings", "Loaded videotest servers from sdcard");
                json = SdCardTools.loadStringFromSdCard(c, "MCC/videotest_servers.json");
            }
        } catch (Exception e) {}

        // parse json and filter/sort results
        try {
            if(json!=null&&json.length()>0) {
                JSONObject obj = new JSONObject(json);
                JSONArray unsortedServers = (JSONArray) obj.get("videotest_servers");
                if(unsortedServers.length()>0) {
                    // estimate distance for each server
                    if(lat!=0&&lon!=0) {
                        for (int i = 0; i < unsortedServers.length(); i++) {
                            JSONObject unsortedServer = (JSONObject) unsortedServers.get(i);
                            double unsortedServerLat = unsortedServer.getDouble("latitude");
                            double unsortedServerLon = unsortedServer.getDouble("longitude");

                            float[] unsortedDistances = new float[1];
                            Location.distanceBetween(lat, lon, unsortedServerLat, unsortedServerLon, unsortedDistances);

                            unsortedServer.put("distance", unsortedDistances[0]);
                        }
                    } else {
                        // return the servers unsorted
                        return unsortedServers;
                    }

                    // order closest first
                    JSONArray array = new JSONArray();
                    ArrayList<JSONObject> sortedServersArray = new ArrayList<JSONObject>();
                    for (int i=0;i<unsortedServers.length();i++) {
                        JSONObject unsortedServer = (JSONObject) unsortedServers.get(i);
                        double unsortedServerDistance = unsortedServer.getDouble("distance");

                        boolean addedServer = false;
                        for (int j=0;j<sortedServersArray.size();j++) {
                            JSONObject sortedServer = sortedServersArray.get(j);
                            double sortedServerDistance = sortedServer.optDouble("distance",0);

                            if(sortedServerDistance>unsortedServerDistance) {
                                addedServer = true;
                                sortedServersArray.add(j,unsortedServer);
                                break;
                            }
                        }

                        if(!addedServer) {
                            sortedServersArray.add(unsortedServer);
                        }
                    }

                    // add sorted servers to array
                    for (int i=0;i<sortedServersArray.size();i++) {
                        array.put(sortedServersArray.get(i));
                    }

                    // return array of closest servers
                    return array;
                }
            }
        } catch (Exception e) {}

        return null;
    }

    /**
     * Like the speed test criteria lookup: remote value, then the SD card file in debug mode, and
     * null otherwise.
     */
    public static String getVideotestServerSelectionCriteria(Context c) {
        String json = null;
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Videotest/Servers")!=null) {
                json = s.getSetting("Videotest/Servers").getValue();
            }
        }

        try {
            if(DEBUG_MODE_ENABLED&&SdCardTools.fileExists("MCC", "videotest_servers.json")) {
                BralatroTools.logInfo("MccServiceSettings", "Loaded videotest servers from sdcard");
                json = SdCardTools.loadStringFromSdCard(c, "MCC/videotest_servers.json");
            }
        } catch (Exception e) {}

        if(json!=null) {
            try {
                JSONObject obj = new JSONObject(json);
                if(obj.has("selection_criteria")) {
                    return obj.getString("selection_criteria");
                }
            } catch (Exception e) { }
        }
        return null;
    }

    /**
     * Passes 0,0, which the overload treats as no location, so servers come back in source order.
     */
    public static JSONArray getVideoStreamingTestServers(Context c) {
        return getVideoStreamingTestServers(c, 0, 0);
    }
    
    /**
     * Same source order and sorting as getSpeedtestServers, but the array key is "servers" and
     * coordinates use getDouble, so a missing coordinate gives null.
     */
    public static JSONArray getVideoStreamingTestServers(Context c, double lat, double lon) {
        // load from file
        String json = FileTools.loadAsset(c, "video_streaming_servers.json");
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("VideoStreamingTest/Servers")!=null) {
                json = s.getSetting("VideoStreamingTest/Servers").getValue();
            }
        }

        try {
            if(DEBUG_MODE_ENABLED&&SdCardTools.fileExists("MCC", "video_streaming_servers.json")) {
                BralatroTools.logInfo("MccServiceSettings","Loaded video_streaming servers from sdcard");
                json = SdCardTools.loadStringFromSdCard(c,"MCC/video_streaming_servers.json");
            }
        } catch (Exception e) {}

        // parse json and filter/sort results
        try {
            if(json!=null&&json.length()>0) {
                JSONObject obj = new JSONObject(json);
                JSONArray unsortedServers = (JSONArray) obj.get("servers");
                if(unsortedServers.length()>0) {

                    // estimate distance for each server
                    if (lat != 0 && lon != 0) {
                        for (int i = 0; i < unsortedServers.length(); i++) {
                            JSONObject unsortedServer = (JSONObject) unsortedServers.get(i);
                            double unsortedServerLat = unsortedServer.getDouble("latitude");
                            double unsortedServerLon = unsortedServer.getDouble("longitude");

                            float[] unsortedDistances = new float[1];
                            Location.distanceBetween(lat, lon, unsortedServerLat, unsortedServerLon, unsortedDistances);

                            unsortedServer.put("distance", unsortedDistances[0]);
                        }
                    } else {
                        return unsortedServers;
                    }

                    // order closest first
                    JSONArray array = new JSONArray();
                    ArrayList<JSONObject> sortedServersArray = new ArrayList<JSONObject>();
                    for (int i = 0; i < unsortedServers.length(); i++) {
                        JSONObject unsortedServer = (JSONObject) unsortedServers.get(i);
                        double unsortedServerDistance = unsortedServer.getDouble("distance");

                        boolean addedServer = false;
                        for (int j = 0; j < sortedServersArray.size(); j++) {
                            JSONObject sortedServer = sortedServersArray.get(j);
                            double sortedServerDistance = sortedServer.optDouble("distance", 0);

                            if (sortedServerDistance > unsortedServerDistance) {
                                addedServer = true;
                                sortedServersArray.add(j, unsortedServer);
                                break;
                            }
                        }

                        if (!addedServer) {
                            sortedServersArray.add(unsortedServer);
                        }
                    }

                    // add sorted servers to array
                    for (int i = 0; i < sortedServersArray.size(); i++) {
                        array.put(sortedServersArray.get(i));
                    }

                    // return array of closest servers
                    return array;
                }
            }
            } catch(
            Exception e)
            {}

            return null;
    }

    /**
     * Always true; no setting affects it.
     */
    @Deprecated
    public static boolean getJsonMarkedEventCollectionEnabled() {
        return true;
    }

    /**
     * Milliseconds between broadcast message fetches; the fallback is 30 minutes.
     */
    public static long getBroadcastMessageInterval(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("BroadcastMessage/Interval")!=null) {
                return s.getSettingLongValue("BroadcastMessage/Interval");
            }
        }
        return BROADCAST_MESSAGE_GET_INTERVAL;
    }

    public static boolean getQuestEnabled(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Quest/Enabled")!=null) {
                return s.getSetting("Quest/Enabled").getBooleanValue();
            }
        }
        return ENABLE_QUEST;
    }

    public static long getQuestRefreshInterval(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Quest/Interval")!=null) {
                return s.getSettingLongValue("Quest/Interval");
            }
        }
        return QUEST_REFRESH_INTERVAL;
    }

    /**
     * No local default, so without a remote value this returns null.
     */
    public static String getQuestDefaultTestScript(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Quest/DefaultTestScript")!=null) {
                return s.getSetting("Quest/DefaultTestScript").getValue();
            }
        }
        return null;
    }

    public static boolean getQuestFacebookEnabled(Context c) {
        if(ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Quest/FacebookEnabled")!=null) {
                return s.getSetting("Quest/FacebookEnabled").getBooleanValue();
            }
        }
        return QUEST_FACEBOOK_ENABLED;
    }
 	
 	public static boolean getQuestFacebookShareLinkEnabled(Context c) {
		if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Quest/FacebookShareLinkEnabled")!=null) {
                return s.getSetting("Quest/FacebookShareLinkEnabled").getBooleanValue();
            }
        }
        return QUEST_FACEBOOK_SHARE_LINK_ENABLED;
	}

	public static long getYouTubeTestDuration(Context c) {
		if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("YouTubeTest/Duration")!=null) {
                return s.getSettingLongValue("YouTubeTest/Duration");
            }
        }
        return YOUTUBE_TEST_DURATION;
	}

	/**
	 * null unless the remote key YouTubeTest/Url exists.
	 */
	public static String getYouTubeTestUrl(Context c) {
		if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("YouTubeTest/Url")!=null) {
                return s.getSetting("YouTubeTest/Url").getValue();
            }
        }
		return null;
	}
	
	public static boolean getCallMosTestingEnabled(Context c) {
		if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Call/MosTestingEnabled")!=null) {
                return s.getSetting("Call/MosTestingEnabled").getBooleanValue();
            }
        }
        return CALL_MOS_TESTING_ENABLED;
	}
	
	public static long getCallMosTestingSampleInterval(Context c) {
		if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Call/MosTestingInterval")!=null) {
                return s.getSettingLongValue("Call/MosTestingInterval");
            }
        }
        return CALL_MOS_TESTING_SAMPLE_INTERVAL;
	}
	
	/**
	 * The remote URL wins; otherwise CALL_MOS_TESTING_URL.
	 */
	public static String getCallMosTestingUrl(Context c) {
		if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Call/MosTestingUrl")!=null) {
                return s.getSetting("Call/MosTestingUrl").getValue();
            }
        }
        return CALL_MOS_TESTING_URL;
	}
	
	public static long getCallMosTestingSampleMaxPings(Context c) {
		if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Call/MosTestingSampleMaxPings")!=null) {
                return s.getSettingLongValue("Call/MosTestingSampleMaxPings");
            }
        }
        return CALL_MOS_TESTING_SAMPLE_MAX_PINGS;
	}
	
	public static long getCallMosTestingSampleMaxTime(Context c) {
		if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Call/MosTestingSampleMaxTime")!=null) {
                return s.getSettingLongValue("Call/MosTestingSampleMaxTime");
            }
        }
        return CALL_MOS_TESTING_SAMPLE_MAX_TIME;
	}
	
	public static long getCallMosTestingMaxDuration(Context c) {
		if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Call/MosTestingMaxDuration")!=null) {
                return s.getSettingLongValue("Call/MosTestingMaxDuration");
            }
        }
        return CALL_MOS_TESTING_MAX_DURATION;
	}
	
	public static long getCallMosTestingStartDelay(Context c) {
		if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Call/MosTestingStartDelay")!=null) {
                return s.getSettingLongValue("Call/MosTestingStartDelay");
            }
        }
        return CALL_MOS_TESTING_START_DELAY;
	}
	
	public static long getCallMosTestingInterPingDelay(Context c) {
		if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("Call/MosTestingInterPingDelay")!=null) {
                return s.getSettingLongValue("Call/MosTestingInterPingDelay");
            }
        }
        return CALL_MOS_TESTING_INTER_PING_DELAY;
	}
	
	/**
	 * Metres; the fallback is REPORT_PROBLEM_MIN_LOCATION_ACCURACY.
	 */
	public static long getReportProblemMinLocationAccuracy(Context c) {
		if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("ReportProblem/MinimumLocationAccuracy")!=null) {
                return s.getSettingLongValue("ReportProblem/MinimumLocationAccuracy");
            }
        }
		return REPORT_PROBLEM_MIN_LOCATION_ACCURACY;
	}
	
	/**
	 * Milliseconds; the fallback is 15 minutes.
	 */
	public static long getReportProblemMinLocationAge(Context c) {
        if (ENABLE_REMOTE_SETTINGS) {
        	MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
            if(s.getSetting("ReportProblem/MinimumLocationAge")!=null) {
                return s.getSettingLongValue("ReportProblem/MinimumLocationAge");
            }
        }
        return REPORT_PROBLEM_MIN_LOCATION_AGE;
	}
	    
	public static boolean getSendDataOverMobileDataWhileRoaming() {
		return SEND_DATA_OVER_MOBILE_DATA_WHILE_ROAMING;
	}

    public static boolean getIncognitoModeEnabled() {
        return ENABLE_INCOGNITO_MODE;
    }

    @Deprecated
    public static String dataCollectionUrl() {
        String resultUrl = "";
        
        if (DEBUG_MODE_ENABLED) {
        	String collectPrefix = (USE_MCCCOLLECTDEV) ? "MCCCollectDev" : "MCCCollect";
        	String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;
        	
            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + DATA_COLLECTION_URL;
            else resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + DATA_COLLECTION_URL;
        }
        else {
            if (USE_HTTP_ONLY) resultUrl = "http://" + BASE_URL + "/MCCCollect/" + DATA_COLLECTION_URL;
            else resultUrl = "https://" + BASE_URL + "/MCCCollect/" + DATA_COLLECTION_URL;
        }
        return resultUrl;
    }

    /**
     * Same construction as dataCollectionUrl, ending in the JSON collection handler.
     */
    public static String jsonDataCollectionUrl() {
        String resultUrl = "";

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = (USE_MCCCOLLECTDEV) ? "MCCCollectDev" : "MCCCollect";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + JSON_DATA_COLLECTION_URL;
            else resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + JSON_DATA_COLLECTION_URL;
        }
        else {
            if (USE_HTTP_ONLY) resultUrl = "http://" + BASE_URL + "/MCCCollect/" + JSON_DATA_COLLECTION_URL;
            else resultUrl = "https://" + BASE_URL + "/MCCCollect/" + JSON_DATA_COLLECTION_URL;
        }
        return resultUrl;
    }

    /**
     * Same construction, ending in the data monitor report path.
     */
    public static String dataMonitorCollectionUrl() {
        String resultUrl = "";

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = (USE_MCCCOLLECTDEV) ? "MCCCollectDev" : "MCCCollect";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + DATA_MONITOR_COLLECTION_URL;
            else resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + DATA_MONITOR_COLLECTION_URL;
        }
        else {
            if (USE_HTTP_ONLY) resultUrl = "http://" + BASE_URL + "/MCCCollect/" + DATA_MONITOR_COLLECTION_URL;
            else resultUrl = "https://" + BASE_URL + "/MCCCollect/" + DATA_MONITOR_COLLECTION_URL;
        }
        return resultUrl;
    }

    /**
     * Always plain http on HE_BASE_URL with no debug handling. The current time in milliseconds is
     * appended as r, so every call produces a different URL.
     */
    public static String headerEnrichmentCheckUrl() {
        String resultUrl = "";

        resultUrl = "http://" + HE_BASE_URL + "/" + HEADER_ENRICHMENT_CHECK_URL + "?r=" + System.currentTimeMillis();

        return resultUrl;
    }

    /**
     * Same scheme and host rules as dataCollectionUrl, ending in the registration handler.
     */
    public static String registrationUrl() {
        String resultUrl = "";

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = (USE_MCCCOLLECTDEV) ? "MCCCollectDev" : "MCCCollect";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + REGISTRATION_URL;
            else resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + REGISTRATION_URL;
        }
        else {
            if (USE_HTTP_ONLY) resultUrl = "http://" + BASE_URL + "/MCCCollect/" + REGISTRATION_URL;
            else resultUrl = "https://" + BASE_URL + "/MCCCollect/" + REGISTRATION_URL;
        }
        return resultUrl;
    }

    /**
     * Same construction for the reported-problem message endpoint.
     */
    public static String bidirectionalReportMessageUrl() {
        String resultUrl = "";

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = (USE_MCCCOLLECTDEV) ? "MCCCollectDev" : "MCCCollect";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + REPORTED_PROBLEM_MESSAGES_URL;
            else resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + REPORTED_PROBLEM_MESSAGES_URL;
        }
        else {
            if (USE_HTTP_ONLY) resultUrl = "http://" + BASE_URL + "/MCCCollect/" + REPORTED_PROBLEM_MESSAGES_URL;
            else resultUrl = "https://" + BASE_URL + "/MCCCollect/" + REPORTED_PROBLEM_MESSAGES_URL;
        }
        return resultUrl;
    }

    public static String routeTrackerCollectionUrl() {
        String resultUrl = "";

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = (USE_MCCCOLLECTDEV) ? "MCCCollectDev" : "MCCCollect";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + ROUTE_TRACKER_COLLECTION_URL;
            else resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + ROUTE_TRACKER_COLLECTION_URL;
        }
        else {
            if (USE_HTTP_ONLY) resultUrl = "http://" + BASE_URL + "/MCCCollect/" + ROUTE_TRACKER_COLLECTION_URL;
            else resultUrl = "https://" + BASE_URL + "/MCCCollect/" + ROUTE_TRACKER_COLLECTION_URL;
        }
        return resultUrl;
    }

    /**
     * APP_OPERATOR is formatted as a plain decimal through %1$s without a Locale argument. The
     * scheme follows USE_HTTP_ONLY, unlike the default speed test resources.
     */
    public static String speedtestConfigUrl() {
        String resultUrl = "";

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = (USE_MCCCOLLECTDEV) ? "MCCCollectDev" : "MCCCollect";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + String.format(SPEEDTEST_CONFIG_URL, APP_OPERATOR);
            else resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + String.format(SPEEDTEST_CONFIG_URL, APP_OPERATOR);
        }
        else {
            if (USE_HTTP_ONLY) resultUrl = "http://" + BASE_URL + "/MCCCollect/" + String.format(SPEEDTEST_CONFIG_URL, APP_OPERATOR);
            else resultUrl = "https://" + BASE_URL + "/MCCCollect/" + String.format(SPEEDTEST_CONFIG_URL, APP_OPERATOR);
        }
        return resultUrl;
    }

    /**
     * The scheme here depends only on USE_HTTPS_FOR_DEFAULT_SPEEDTEST. In debug mode the built-in
     * host does not force https, unlike the collection URLs.
     */
    public static String speedtestDefaultDownloadUrl() {
        String resultUrl = "";

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = (USE_MCCCOLLECTDEV) ? "MCCCollectDev" : "MCCCollect";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTPS_FOR_DEFAULT_SPEEDTEST) resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + SPEEDTEST_DEFAULT_DOWNLOAD_URL;
            else resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + SPEEDTEST_DEFAULT_DOWNLOAD_URL;
        }
        else {
        	if (USE_HTTPS_FOR_DEFAULT_SPEEDTEST) resultUrl = "https://" + BASE_URL + "/MCCCollect/" + SPEEDTEST_DEFAULT_DOWNLOAD_URL;
        	else resultUrl = "http://" + BASE_URL + "/MCCCollect/" + SPEEDTEST_DEFAULT_DOWNLOAD_URL;
            
        }
        return resultUrl;
    }

    public static String speedtestDefaultUploadUrl() {
        String resultUrl = "";

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = (USE_MCCCOLLECTDEV) ? "MCCCollectDev" : "MCCCollect";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTPS_FOR_DEFAULT_SPEEDTEST) resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + SPEEDTEST_DEFAULT_UPLOAD_URL;
            else resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + SPEEDTEST_DEFAULT_UPLOAD_URL;
        }
        else {
        	if (USE_HTTPS_FOR_DEFAULT_SPEEDTEST) resultUrl = "https://" + BASE_URL + "/MCCCollect/" + SPEEDTEST_DEFAULT_UPLOAD_URL;
        	else resultUrl = "http://" + BASE_URL + "/MCCCollect/" + SPEEDTEST_DEFAULT_UPLOAD_URL;
        }
        return resultUrl;
    }

    public static String speedtestDefaultPingUrl() {
        String resultUrl = "";

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = (USE_MCCCOLLECTDEV) ? "MCCCollectDev" : "MCCCollect";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTPS_FOR_DEFAULT_SPEEDTEST) resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + SPEEDTEST_DEFAULT_PING_URL;
            else resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + SPEEDTEST_DEFAULT_PING_URL;
        }
        else {
        	if (USE_HTTPS_FOR_DEFAULT_SPEEDTEST) resultUrl = "https://" + BASE_URL + "/MCCCollect/" + SPEEDTEST_DEFAULT_PING_URL;
        	else resultUrl = "http://" + BASE_URL + "/MCCCollect/" + SPEEDTEST_DEFAULT_PING_URL;
        }
        return resultUrl;
    }

    /**
     * Same construction for the reference time endpoint.
     */
    public static String timeSyncUrl() {
        String resultUrl = "";

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = (USE_MCCCOLLECTDEV) ? "MCCCollectDev" : "MCCCollect";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + TIME_SYNC_URL;
            else resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + TIME_SYNC_URL;
        }
        else {
            if (USE_HTTP_ONLY) resultUrl = "http://" + BASE_URL + "/MCCCollect/" + TIME_SYNC_URL;
            else resultUrl = "https://" + BASE_URL + "/MCCCollect/" + TIME_SYNC_URL;
        }
        return resultUrl;
    }

    public static String updateCheckUrl() {
        String resultUrl = "";

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = (USE_MCCCOLLECTDEV) ? "MCCCollectDev" : "MCCCollect";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + UPDATE_CHECK_URL;
            else resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + UPDATE_CHECK_URL;
        }
        else {
            if (USE_HTTP_ONLY) resultUrl = "http://" + BASE_URL + "/MCCCollect/" + UPDATE_CHECK_URL;
            else resultUrl = "https://" + BASE_URL + "/MCCCollect/" + UPDATE_CHECK_URL;
        }
        return resultUrl;
    }

    /**
     * The release URL is built first and replaced in debug mode. The query adds the operator,
     * routeUid as given with no URL encoding, the zone offset in seconds (7200000 ms at UTC+2
     * becomes 7200) and the language code.
     */
    public static String routeSummaryUrl(String routeUid) {
        String resultUrl = "";

        if (USE_HTTP_ONLY) resultUrl = "http://" + BASE_URL + "/MCCCollect/" + ROUTE_TRACKER_ROUTE_SUMMARY_URL;
        else resultUrl = "https://" + BASE_URL + "/MCCCollect/" + ROUTE_TRACKER_ROUTE_SUMMARY_URL;

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = (USE_MCCCOLLECTDEV) ? "MCCCollectDev" : "MCCCollect";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + ROUTE_TRACKER_ROUTE_SUMMARY_URL;
            else resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + ROUTE_TRACKER_ROUTE_SUMMARY_URL;
        }

        resultUrl += "?operatorid=" + APP_OPERATOR;
        resultUrl += "&uid=" + routeUid;

        // Time Offset
        TimeZone tz = TimeZone.getDefault();
        // getOffset at the current instant includes any daylight-saving shift in effect now, not
        // just the raw zone offset.
        int offset = tz.getOffset(System.currentTimeMillis()); // get offset to account for DST
        resultUrl += "&timeoffset=" + offset / 1000;

        Locale myLocale = Locale.getDefault();
        resultUrl += "&language=" + myLocale.getLanguage();

        return resultUrl;
    }

    /**
     * Same query layout as routeSummaryUrl, pointing at the building analysis page.
     */
    public static String buildingSummaryUrl(String routeUid) {
        String resultUrl = "";

        if (USE_HTTP_ONLY) resultUrl = "http://" + BASE_URL + "/MCCCollect/" + ROUTE_TRACKER_BUILDING_SUMMARY_URL;
        else resultUrl = "https://" + BASE_URL + "/MCCCollect/" + ROUTE_TRACKER_BUILDING_SUMMARY_URL;

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = (USE_MCCCOLLECTDEV) ? "MCCCollectDev" : "MCCCollect";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + ROUTE_TRACKER_BUILDING_SUMMARY_URL;
            else resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + ROUTE_TRACKER_BUILDING_SUMMARY_URL;
        }

        resultUrl += "?operatorid=" + APP_OPERATOR;
        resultUrl += "&uid=" + routeUid;

        // Time Offset
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(System.currentTimeMillis()); // get offset to account for DST
        resultUrl += "&timeoffset=" + offset / 1000;

        Locale myLocale = Locale.getDefault();
        resultUrl += "&language=" + myLocale.getLanguage();

        return resultUrl;
    }

    /**
     * quadKey and techType are inserted as given; Locale.US keeps the formatting independent of
     * the device locale.
     */
    public static String coverageCheckerTileServerUrl(String quadKey, String techType) {
        String resultUrl = "";

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = (USE_MCCCOLLECTDEV) ? "MCCCollectDev" : "MCCCollect";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + String.format(Locale.US, COVERAGE_CHECKER_TILE_SERVER_URL, APP_OPERATOR, quadKey, techType);
            else resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + String.format(Locale.US, COVERAGE_CHECKER_TILE_SERVER_URL, APP_OPERATOR, quadKey, techType);
        }
        else {
            if (USE_HTTP_ONLY) resultUrl = "http://" + BASE_URL + "/MCCCollect/" + String.format(Locale.US, COVERAGE_CHECKER_TILE_SERVER_URL, APP_OPERATOR, quadKey, techType);
            else resultUrl = "https://" + BASE_URL + "/MCCCollect/" + String.format(Locale.US, COVERAGE_CHECKER_TILE_SERVER_URL, APP_OPERATOR, quadKey, techType);
        }
        return resultUrl;
    }

    /**
     * lat + "" uses Double.toString, so 51.5 stays "51.5" even where the device locale writes
     * decimal commas.
     */
    public static String coverageCheckerUrl(double lat, double lon) {
        String resultUrl = "";

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = (USE_MCCCOLLECTDEV) ? "MCCCollectDev" : "MCCCollect";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + String.format(Locale.US, COVERAGE_CHECKER_URL, APP_OPERATOR + "", BralatroTools.getDeviceLanguage(), lat + "", lon + "");
            else resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + String.format(Locale.US, COVERAGE_CHECKER_URL, APP_OPERATOR + "", BralatroTools.getDeviceLanguage(), lat + "", lon + "");

        }
        else {
            if (USE_HTTP_ONLY) resultUrl = "http://" + BASE_URL + "/MCCCollect/" + String.format(Locale.US, COVERAGE_CHECKER_URL, APP_OPERATOR + "", BralatroTools.getDeviceLanguage(), lat + "", lon + "");
            else resultUrl = "https://" + BASE_URL + "/MCCCollect/" + String.format(Locale.US, COVERAGE_CHECKER_URL, APP_OPERATOR + "", BralatroTools.getDeviceLanguage(), lat + "", lon + "");
        }
        return resultUrl;
    }
    
    /**
     * Returns 0 without remote settings. The remote long is narrowed to int.
     */
    public static int coverageTileServerTransparency(Context c) {
    	int transparency = 0;
    	if (ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
			transparency = (int)s.getSettingLongValue("CoverageChecker/Transparency", 0);
    	}
    	return transparency;
    }
    
    /**
     * "2, 3 ,4" gives {2, 3, 4}. One unparsable entry, as in "2,x", logs the exception and returns
     * an empty array instead of a partial one, as does a missing setting.
     */
    public static int[] coverageTileServerSupportedTechnologies(Context c) {
    	int[] r = new int[0];
    	
    	if (ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
			String values = s.getStringSetting("CoverageChecker/Technologies");
			
			if (values != null) {
				try {
					values = values.trim();
					String[] elements = values.split(",");
					
					String element;
					r = new int[elements.length];
					int position = 0;
					for (int i = 0, len = elements.length; i < len; i++) {
						element = elements[i];
						r[position++] = Integer.parseInt(element.trim());
					}
				} catch (Exception e) {
					BralatroTools.logException("MccServiceSettings", e);
					r = new int[0];
				}
			}
    	}
    	return r;
    }
    
    /**
     * Picks a remote URL template by technology and fills its placeholders. With a template ending
     * "/{z}/{x}/{y}.png", x=3, y=5 and zoom=4 yield "/4/3/5.png". Returns null without remote
     * settings, for an unmatched techType or when no template is set.
     */
    public static String coverageTileServerUrl(Context c, int x, int y, int zoom, int techType) {
    	// retrieve tile 
    	// x = tile x
    	// y = tile y
    	// z = zoom level
    	// q = quad key
    	String url = null;
    	
    	// The quad key is computed even when no template ends up using it.
    	String quadKey = BralatroTools.tileXYToQuadKey(x, y, zoom);

    	if (ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
			
			// get the right url
			switch (techType) {
	        case COVERAGE_2G:
		    	url = s.getStringSetting("CoverageChecker/2g/Url");
	        	break;
	        case COVERAGE_3G:
		    	url = s.getStringSetting("CoverageChecker/3g/Url");
	        	break;
	        case COVERAGE_4G:
		    	url = s.getStringSetting("CoverageChecker/4g/Url");
	        	break;
			}
    	}
    	
    	// if you have something
    	if (url != null) {
    		// bind correct parameters
    		url = url.replace("{o}", APP_OPERATOR+"");
    		url = url.replace("{x}", x+"");
    		url = url.replace("{y}", y+"");
    		url = url.replace("{z}", zoom+"");
    		url = url.replace("{q}", quadKey+"");
    	}
    	
		return url;
    }

    /**
     * type is inserted as given, with no URL encoding.
     */
    public static String poiUrl(double lat, double lon, String type) {
        String resultUrl = "";

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = (USE_MCCCOLLECTDEV) ? "MCCCollectDev" : "MCCCollect";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + String.format(Locale.US, POI_URL, APP_OPERATOR + "", BralatroTools.getDeviceLanguage(), lat + "", lon + "", type);
            else resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + String.format(Locale.US, POI_URL, APP_OPERATOR + "", BralatroTools.getDeviceLanguage(), lat + "", lon + "", type);

        } else {
            if (USE_HTTP_ONLY) resultUrl = "http://" + BASE_URL + "/MCCCollect/" + String.format(Locale.US, POI_URL, APP_OPERATOR + "", BralatroTools.getDeviceLanguage(), lat + "", lon + "", type);
            else resultUrl = "https://" + BASE_URL + "/MCCCollect/" + String.format(Locale.US, POI_URL, APP_OPERATOR + "", BralatroTools.getDeviceLanguage(), lat + "", lon + "", type);
        }
        return resultUrl;
    }

    /**
     * Uses the configured APP_OPERATOR; the overload below accepts any operator id.
     */
    public static String questionnaireUrl(String deviceId, int w, int h) {
        return questionnaireUrl(deviceId, APP_OPERATOR, w, h);
    }

    public static String questionnaireUrl(String deviceId, int operatorId, int w, int h) {
        String resultUrl = "";
        
        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = (USE_MCCCOLLECTDEV) ? "MCCCollectDev" : "MCCCollect";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + String.format(Locale.US, QUESTIONNAIRE_URL, deviceId, operatorId + "", BralatroTools.getDeviceLanguage(), w + "", h + "");
            else resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + String.format(Locale.US, QUESTIONNAIRE_URL, deviceId, operatorId + "", BralatroTools.getDeviceLanguage(), w + "", h + "");

        } else {
            if (USE_HTTP_ONLY) resultUrl = "http://" + BASE_URL + "/MCCCollect/" + String.format(Locale.US, QUESTIONNAIRE_URL, deviceId, operatorId + "", BralatroTools.getDeviceLanguage(), w + "", h + "");
            else resultUrl = "https://" + BASE_URL + "/MCCCollect/" + String.format(Locale.US, QUESTIONNAIRE_URL, deviceId, operatorId + "", BralatroTools.getDeviceLanguage(), w + "", h + "");
        }
        return resultUrl;
    }

    /**
     * Unlike routeSummaryUrl, the time zone offset goes in as milliseconds, and utctime is the
     * epoch time in milliseconds at the moment of the call.
     */
    public static String liveStatusUrl(String registrationId, double lat, double lon, int accuracy, String cid, String lac) {
        long epoch_date = System.currentTimeMillis();
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(epoch_date); // get offset to account for DST

        String resultUrl = "";

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = (USE_MCCCOLLECTDEV) ? "MCCCollectDev" : "MCCCollect";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + String.format(Locale.US, LIVE_STATUS_URL, APP_OPERATOR + "", registrationId, epoch_date + "", offset + "", lat + "", lon + "", accuracy + "", cid + "", lac + "");
            else resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + String.format(Locale.US, LIVE_STATUS_URL, APP_OPERATOR + "", registrationId, epoch_date + "", offset + "", lat + "", lon + "", accuracy + "", cid + "", lac + "");

        }
        else {
            if (USE_HTTP_ONLY) resultUrl = "http://" + BASE_URL + "/MCCCollect/" + String.format(Locale.US, LIVE_STATUS_URL, APP_OPERATOR + "", registrationId, epoch_date + "", offset + "", lat + "", lon + "", accuracy + "", cid + "", lac + "");
            else resultUrl = "https://" + BASE_URL + "/MCCCollect/" + String.format(Locale.US, LIVE_STATUS_URL, APP_OPERATOR + "", registrationId, epoch_date + "", offset + "", lat + "", lon + "", accuracy + "", cid + "", lac + "");
        }
        return resultUrl;
    }

    /**
     * Besides the operator, offset in seconds, language, registration id and screen width, it
     * appends device identifiers. The IMEI and MSISDN are URL-encoded and become empty if encoding
     * fails; the IMSI is appended exactly as getImsi returns it.
     */
    public static String batterySummaryUrl(Context c, String registrationId, String screenWidth) {
        String resultUrl = "";

        if (USE_HTTP_ONLY) resultUrl = "http://" + BASE_URL + "/MCCCollect/" + BATTERY_SUMMARY_URL;
        else resultUrl = "https://" + BASE_URL + "/MccCollect/" + BATTERY_SUMMARY_URL;

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = (USE_MCCCOLLECTDEV) ? "MCCCollectDev" : "MCCCollect";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + BATTERY_SUMMARY_URL;
            else resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + BATTERY_SUMMARY_URL;
        }

        resultUrl += "?operator_id=" + APP_OPERATOR;

        // Time Offset
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(System.currentTimeMillis()); // get offset to account for DST
        resultUrl += "&timeoffset=" + offset / 1000;

        Locale myLocale = Locale.getDefault();
        resultUrl += "&language=" + myLocale.getLanguage();

        resultUrl += "&registration_id=" + registrationId;

        resultUrl += "&screen_width=" + screenWidth;

        String imei = "";
        try {
            imei = URLEncoder.encode(BralatroTools.getImei(c), "UTF-8");
        } catch (Exception e) {}
        String imsi = MccServiceSettings.getImsi(c);

        String msisdn = "";
        try {
            msisdn = URLEncoder.encode(MccServiceSettings.getMsisdn(c), "UTF-8");
        } catch( Exception e) {}

        resultUrl += "&imei=" + imei;
        resultUrl += "&imsi=" + imsi;
        resultUrl += "&msisdn=" + msisdn;

        return resultUrl;
    }

    /**
     * The path segment is always MCCCollect here, even in debug mode with USE_MCCCOLLECTDEV. The
     * dev settings come from getRemoteSettingsDevUrl instead.
     */
    public static String getRemoteSettingsUrl() {
        String resultUrl = "";

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = "MCCCollect";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + REMOTE_SETTINGS_URL;
            else resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + REMOTE_SETTINGS_URL;
        }
        else {
            if (USE_HTTP_ONLY) resultUrl = "http://" + BASE_URL + "/MCCCollect/" + REMOTE_SETTINGS_URL;
            else resultUrl = "https://" + BASE_URL + "/MCCCollect/" + REMOTE_SETTINGS_URL;
        }
        return resultUrl;
    }

    /**
     * Always uses the dev segment, in release builds too; only the host and scheme follow the
     * debug flags.
     */
    public static String getRemoteSettingsDevUrl() {
        String resultUrl = "";

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = "MCCCollectDev";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + REMOTE_SETTINGS_URL;
            else resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + REMOTE_SETTINGS_URL;
        }
        else {
            if (USE_HTTP_ONLY) resultUrl = "http://" + BASE_URL + "/MCCCollectDev/" + REMOTE_SETTINGS_URL;
            else resultUrl = "https://" + BASE_URL + "/MCCCollectDev/" + REMOTE_SETTINGS_URL;
        }
        return resultUrl;
    }

    /**
     * Same construction for the broadcast messages handler.
     */
    public static String getBroadcastMessageUrl() {
        String resultUrl = "";

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = (USE_MCCCOLLECTDEV) ? "MCCCollectDev" : "MCCCollect";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + BROADCAST_MESSAGE_URL;
            else resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + BROADCAST_MESSAGE_URL;
        }
        else {
            if (USE_HTTP_ONLY) resultUrl = "http://" + BASE_URL + "/MCCCollect/" + BROADCAST_MESSAGE_URL;
            else resultUrl = "https://" + BASE_URL + "/MCCCollect/" + BROADCAST_MESSAGE_URL;
        }

        return resultUrl;
    }
    
    /**
     * Both quest builders use their own path segment and dev variant instead of MCCCollect; the
     * host and scheme rules are unchanged.
     */
    public static String getQuestsUrl() {
        String resultUrl = "";

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = (USE_MCCCOLLECTDEV) ? "Tele2QuestDev" : "Tele2Quest";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + QUEST_URL;
            else resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + QUEST_URL;
        }
        else {
            if (USE_HTTP_ONLY) resultUrl = "http://" + BASE_URL + "/Tele2Quest/" + QUEST_URL;
            else resultUrl = "https://" + BASE_URL + "/Tele2Quest/" + QUEST_URL;
        }

        return resultUrl;
    }

    public static String getQuestAchievementsUrl() {
        String resultUrl = "";

        if (DEBUG_MODE_ENABLED) {
            String collectPrefix = (USE_MCCCOLLECTDEV) ? "Tele2QuestDev" : "Tele2Quest";
            String baseUrl = (USE_BRALATRO_SERVER) ? "service.example" : BASE_URL;

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) resultUrl = "http://" + baseUrl + "/" + collectPrefix + "/" + ACHIEVEMENT_URL;
            else resultUrl = "https://" + baseUrl + "/" + collectPrefix + "/" + ACHIEVEMENT_URL;
        }
        else {
            if (USE_HTTP_ONLY) resultUrl = "http://" + BASE_URL + "/Tele2Quest/" + ACHIEVEMENT_URL;
            else resultUrl = "https://" + BASE_URL + "/Tele2Quest/" + ACHIEVEMENT_URL;
        }

        return resultUrl;
    }

    /**
     * Returns the scheme plus host only, without a trailing slash or path segment.
     */
    public static String getBaseUrl(boolean https) {
        if(!https) {
            return "http://" + BASE_URL;
        } else {
            return "https://" + BASE_URL;
        }
    }

    /**
     * A build-level disable always wins. Otherwise the mccapi_disable_background_monitoring
     * preference decides if present, and false is returned when it is absent.
     */
    public static boolean isMonitoringDisabled(Context c) {
    	try {
    		// is the build disabled?
	    	if (!BACKGROUND_MONITORING_DISABLED) {
		    	// as the build is enabled allow users to manually override it
		    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
				if (prefs.contains("mccapi_disable_background_monitoring"))
					return prefs.getBoolean("mccapi_disable_background_monitoring", false);
	    	}
    	} catch (Exception e) { }
    	
    	// the build is disabled
        return BACKGROUND_MONITORING_DISABLED;
    }

    /**
     * The timestamp is recorded only on the first disable and kept through repeated disables, then
     * removed on enable. The broadcast carries the package name so listeners can reload their
     * settings.
     */
    public static void setMonitoringDisabled(Context c, boolean disable) {
    	try {
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			SharedPreferences.Editor e = prefs.edit();
	    	e.putBoolean("mccapi_disable_background_monitoring", disable);
	    	
	    	if (disable && !prefs.contains("mccapi_disable_background_monitoring_timestamp")) {
	    		e.putLong("mccapi_disable_background_monitoring_timestamp", System.currentTimeMillis());
	    	} else if (!disable) {
	    		e.remove("mccapi_disable_background_monitoring_timestamp");
	    	}
	    	
	    	e.commit();
	    	
	    	Intent i = new Intent("com.bralatro.mcc.api.REMOTE_SETTINGS_UPDATED_ACTION");
	        i.putExtra("package_name", c.getPackageName());
	        c.sendBroadcast(i);
    	} catch (Exception e) { }
    }
    
    /**
     * Time in milliseconds when monitoring was first disabled, or 0 if it is enabled or never was.
     */
    public static long getMonitoringDisabledTime(Context c) {
    	long timestamp = 0;
    	
    	try {
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			if (prefs.contains("mccapi_disable_background_monitoring_timestamp")) {
				timestamp = prefs.getLong("mccapi_disable_background_monitoring_timestamp", 0);
			}
    	} catch (Exception e) { }
    	
    	return timestamp;
    }

    /**
     * With the off time at 23:00 and the clock at 23:30, today's 23:00 has passed, so a day is
     * added and the result is tomorrow at 23:01. Uses the static TURN_OFF_HOUR, not the remote
     * Sleep/OffHour value.
     */
    public static long getNextSleepTimestamp() {
        long nowMillis = BralatroTools.currentTimeMillis();

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, TURN_OFF_HOUR);
        calendar.set(Calendar.MINUTE, TURN_OFF_MINUTE);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long time = calendar.getTimeInMillis();
        if(time<nowMillis) {
            time+=(24*60*60*1000);
        }
        return time + (60*1000); // Add a minute to prevent repeat sleeps
    }

    /**
     * Same rule for the wake time. At 08:00 with the on time 07:00, the result is tomorrow at
     * 07:01.
     */
    public static long getNextWakeTimestamp() {
        long nowMillis = BralatroTools.currentTimeMillis();

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, TURN_ON_HOUR);
        calendar.set(Calendar.MINUTE, TURN_ON_MINUTE);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long time = calendar.getTimeInMillis();
        if(time<nowMillis) {
            time+=(24*60*60*1000);
        }
        return time + (60*1000); // Add a minute to prevent repeat wakes
    }

    /**
     * Times are compared in seconds since midnight. With off at 23 and on at 7, onTime 25200 is
     * below offTime 82800: 22:00 (79200) is awake, while 23:30 and 06:59 sleep. Equal on and off
     * times never sleep. Power on the charger cancels night sleep, and the battery check runs only
     * if the service is not already asleep.
     */
    public static boolean isSleeping(Context c) {
        boolean isSleeping = false;
        if(getSleepAtNight(c)) {

            int offHour = MccServiceSettings.TURN_OFF_HOUR;
            int onHour = MccServiceSettings.TURN_ON_HOUR;

            if(ENABLE_REMOTE_SETTINGS) {
                MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
                offHour = (int) s.getSettingLongValue("Sleep/OffHour", MccServiceSettings.TURN_OFF_HOUR);
                onHour = (int) s.getSettingLongValue("Sleep/OnHour", MccServiceSettings.TURN_ON_HOUR);
            }

            Calendar now = Calendar.getInstance();
            // Seconds are ignored, so the window changes on whole minutes.
            long timeNow = (now.get(Calendar.HOUR_OF_DAY)*3600)+(now.get(Calendar.MINUTE)*60);
            long offTime = (offHour*3600) + (MccServiceSettings.TURN_OFF_MINUTE*60);
            long onTime = (onHour*3600) + (MccServiceSettings.TURN_ON_MINUTE*60);

            // onTime below offTime means the sleep window wraps past midnight. Otherwise it lies
            // within one day, for example off at 01:00 and on at 09:00.
            if(onTime<offTime) {
                // from off at end of day to on at start of day
                if(timeNow<offTime && timeNow>=onTime) {
                    // inside on times
                    isSleeping = false;
                } else {
                    // outside on times
                    isSleeping = true;
                }
            } else {
                // from on at start of day to off at end of day
                if(timeNow>=offTime && timeNow<onTime) {
                    // outside of on times
                    isSleeping = true;
                } else {
                    // inside of on times
                    isSleeping = false;
                }
            }

            // Check if a power connection is present
            Intent currentStatus = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if(currentStatus!=null) {
                int plugged = currentStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                if(plugged!=0) {
                    isSleeping = false; // keep awake if power connection is live
                }
            }
        }

        if(getSleepOnLowBattery(c) && !isSleeping) {
            isSleeping = isSleepingDueToBattery(c);
        }

        return isSleeping;
    }

    /**
     * Sleeps only when unplugged and at or below the threshold. A missing EXTRA_PLUGGED reads as
     * -1, which counts as plugged, so the method returns false.
     */
    public static boolean isSleepingDueToBattery(Context c) {
        boolean isSleeping = false;
        try {

            int batteryLevel = MccServiceSettings.BATTERY_SLEEP_LEVEL;

            if(ENABLE_REMOTE_SETTINGS) {
                MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
                batteryLevel = (int) s.getSettingLongValue("Sleep/BatteryLevel", MccServiceSettings.BATTERY_SLEEP_LEVEL);
            }
            Intent currentStatus = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (currentStatus != null) {
                int plugged = currentStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                int level = currentStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

                boolean isUnplugged = plugged == 0;
                if (isUnplugged && level <= batteryLevel) {
                    isSleeping = true; // sleep while unplugged with a low battery
                }
            }
        } catch (Exception e) { }

        return isSleeping;
    }

    /**
     * Returns null when no keys are configured or on failure; entries keep any whitespace around
     * the commas.
     */
    public static ArrayList<String> getExternalSettingsKeys() {
        try {
            if(EXTERNAL_SETTINGS_KEYS!=null&&EXTERNAL_SETTINGS_KEYS.length()>0) {
                String[] s = EXTERNAL_SETTINGS_KEYS.split(",");
                ArrayList<String> list = new ArrayList<String>();
                if (s != null) {
                    for (int i = 0; i < s.length; i++) {
                        list.add(s[i]);
                    }
                    return list;
                }
            }
        } catch (Exception e) { }
        return null;
    }

    /**
     * A remote Blacklist/Devices value wins over the meta-data JSON. The JSON must be an object
     * with a "devices" array; a missing array or invalid JSON gives null.
     */
    public static JSONArray getDeviceBlacklist(Context c) {
        try {
        	String jsonString = null;
        	
        	if(ENABLE_REMOTE_SETTINGS) {
	            MccServiceRemoteSettings s = MccServiceRemoteSettings.getInstance(c);
	            if (s.getSetting("Blacklist/Devices") != null) {
	            	jsonString = s.getSetting("Blacklist/Devices").getValue();
	            }
	        }
	        
	        if (jsonString == null) {
	        	jsonString = MccServiceSettings.DEVICE_BLACKLIST_JSON;
	        }
	        
        	if (jsonString != null) {
	            JSONObject json = new JSONObject(jsonString);
	            JSONArray array = json.optJSONArray("devices");
	            
	            return array;
        	}
        } catch (Exception e) {
        	
        }
        return null;
    }

    /**
     * A device matches when the manufacturer is equal ignoring case and the lowercased model
     * starts with the entry's lowercased model. "SM-G9" matches "SM-G930F". optString returns ""
     * for a missing model, and that prefix matches every model of that manufacturer.
     */
    public static boolean isHandsetBlacklisted(Context c) {
    	try {
	    	JSONArray devices = getDeviceBlacklist(c);
	    	
	    	if (devices != null) {
	    		for (int i = 0, len = devices.length(); i < len; i++) {
	    			JSONObject device = devices.optJSONObject(i);
	    			
	    			if (device != null) {
		    			String manu = device.optString("manufacturer");
		    			String model = device.optString("model");
		    			
		    			if (manu != null && model != null) {
		    				model = model.toLowerCase();
		    				// must be the same manufacturer
		    				if (Build.MANUFACTURER.equalsIgnoreCase(manu)) {
		    					// and model number
		    					// prefix match as model details can have differing suffixes
		    					if (Build.MODEL.toLowerCase().startsWith(model)) {
		    						return true;
		    					}
		    				}
		    			}
	    			}
	    		}
	    	}
    	} catch (Exception e) { }
    	
    	return false;
    }

    /**
     * Only in debug mode, with a non-empty url and WRITE_EXTERNAL_STORAGE granted. The request,
     * body and response are written as one text file in the logger's directory, or in "MCC" when
     * none is set. With USE_MCCCOLLECTDEV the file name gets a "dev_" prefix. Failures are
     * ignored.
     */
    public static final void logRequest(Context c, String fn, String url, String body, String response) {
    	// if in debug mode, log the request to a file
    	if (DEBUG_MODE_ENABLED && (url != null && url.length() > 0)) {
    		try {
    			if (USE_MCCCOLLECTDEV) {
    				fn = "dev_"+fn;
    			}
    			
    			if (BralatroTools.checkSelfPermission(c, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED) {
	    			BralatroLogger logger = BralatroLogger.getInstance();
	    			
	    			String dir = logger.getLogDirectory();
	    			if (dir == null || dir.length() == 0) {
	    				dir = "MCC";
	    			}
	    			
	        		String settingsRequest = "Request:\n" + url + "\n\nBody:\n" + body + "\n\nResponse:\n" + response;
	        		String absfn = SdCardTools.savesBytesToFile(dir, fn, settingsRequest.getBytes());
					SdCardTools.registerFile(c, absfn);
    			}
    		} catch (Exception e) { }
    	}
    }
}
