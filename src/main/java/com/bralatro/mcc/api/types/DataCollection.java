/*
 * Holds the fields of one recorded event in a thread-safe map keyed by string, and turns them into
 * a nested JSON upload format. Callers usually set the event type first through setEventType,
 * which also writes the JSON-facing type fields. They then add readings through setLocation and
 * the typed put methods. Many of these writes end in generateUid, which restamps the time and
 * recomputes a hashed event UID. The typed getters convert stored numbers on read and fall back to
 * a default when a value is absent or of the wrong type. toJsonString walks the map and uses
 * JSON_MAPPING to rename each listed key and place it at top level or inside a named group object;
 * it drops keys the table does not list.
 */
package com.bralatro.mcc.api.types;

import android.location.Location;
import android.location.LocationManager;

import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Enumeration;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Event record whose only instance state is mData, so every method reads or writes that one map;
 * the static tables below define the allowed keys, the event type and subtype names, and how each
 * key is renamed for JSON.
 */
public class DataCollection implements Serializable {

	/**
	 * Fixed stream version for Java serialization; changing it makes instances serialised earlier
	 * unreadable by this class.
	 */
	private static final long serialVersionUID = -2682324231645049343L;

	// Keys
	public final static String EVENT_UID = "uid";
	/**
	 * Each key constant names an entry in mData. Only keys that appear in the first column of
	 * JSON_MAPPING reach toJsonString output, so a new key also needs a mapping row before it is
	 * sent.
	 */
	public final static String REGISTRATION_ID = "registration_id";
	public final static String IS_ROAMING = "is_roaming";
	public final static String TIME_STAMP = "time_stamp";
	/**
	 * Written by generateUid next to TIME_STAMP but has no JSON_MAPPING row, so it stays local;
	 * the JSON carries only the numeric utc_timestamp taken from TIME_STAMP.
	 */
	public final static String TIME_STAMP_STRING = "time_stamp_string";
	/**
	 * Holds the default time zone's offset from UTC in milliseconds at the TIME_STAMP instant,
	 * daylight saving included, as computed in generateUid; for a zone two hours ahead the value
	 * is 7200000.
	 */
	public final static String TIME_STAMP_ZONE = "time_stamp_zone";
	/**
	 * Integer index into EVENT_TYPES, stored with EVENT_TYPE by setEventType and read back by
	 * generateUid as part of the UID input; EVENT_TYPE itself has no JSON row, and the JSON type
	 * comes from JSON_EVENT_TYPE instead.
	 */
	public final static String EVENT_TYPE_ID = "event_type_id";
	public final static String EVENT_TYPE = "event_type";
	public final static String EVENT_SUBTYPE_ID = "event_subtype_id";
	public final static String EVENT_SUBTYPE = "event_subtype";
	/**
	 * Compared against the SERVICE_STATE_* strings by isInService (exact case) and isInFlightMode
	 * (ignoring case).
	 */
	public final static String SERVICE_STATE = "service_state";
	public final static String SERVICE_IS_ROAMING = "service_is_roaming";
	public final static String SERVICE_OPERATOR_ID = "service_operator_id";
	public final static String SERVICE_OPERATOR_NAME = "service_operator_name";
	public final static String CALL_STATE = "call_state";
	public final static String OPERATOR_ID = "network_operator_id";
	public final static String OPERATOR_COUNTRY_ISO = "network_operator_country_iso";
	public final static String OPERATOR_NAME = "network_operator_name";
	public final static String SIM_OPERATOR_ID = "sim_operator_id";
	public final static String SIM_OPERATOR_NAME = "sim_operator_name";
	public final static String SIM_OPERATOR_COUNTRY_ISO = "sim_operator_country_iso";
	public final static String BATTERY_PLUGGED = "battery_plugged";
	public final static String BATTERY_LEVEL = "battery_level";
	public final static String BATTERY_STATUS = "battery_status";
	public final static String GPS_HARDWARE_ENABLED = "gps_hardware_enabled";
	public final static String DEVICE_HAS_NETWORK_LOCATION_CAPABILITY = "has_network_location_capability";
	public final static String DEVICE_LANGUAGE = "device_language";
	public final static String DEVICE_LOCALE = "device_locale";
	public final static String SCREEN_ON = "screen_on";
	public final static String IS_WIFI_CALLING_ACTIVE = "is_wifi_calling_active";


	public final static String NETWORK_TYPE = "network_type";
	public final static String SIGNAL_STRENGTH = "signal_strength";
	public final static String CELL_LOCATION_GSM_CID = "cell_location_gsm_cid";
	public final static String CELL_LOCATION_GSM_LAC = "cell_location_gsm_lac";
	public final static String CELL_LOCATION_GSM_TAC = "cell_location_gsm_tac";
	public final static String CELL_LOCATION_GSM_MCC = "cell_location_gsm_mcc";
	public final static String CELL_LOCATION_GSM_MNC = "cell_location_gsm_mnc";
	/**
	 * Read by hasCidLac and getNetworkTypeGeneration, which match "lte" and "umts" ignoring case;
	 * in JSON it becomes "technology" inside the serving_cell group.
	 */
	public final static String CELL_LOCATION_TYPE = "cell_location_type";
	public final static String CELL_LOCATION_GSM_PSC = "cell_location_gsm_psc";
	public final static String CELL_LOCATION_GSM_RNC = "cell_location_gsm_rnc";
	public final static String CELL_LOCATION_GSM_PCI = "cell_location_gsm_pci";
	public final static String CELL_LOCATION_GSM_ARFCN = "cell_location_gsm_arfcn";
	public final static String CELL_LOCATION_GSM_BSIC = "cell_location_gsm_bsic";
	public final static String CELL_LOCATION_GSM_RAC = "cell_location_gsm_rac";
	public final static String CELL_LOCATION_GSM_RSSI = "cell_location_gsm_rssi";
	public final static String CELL_LOCATION_TIME = "cell_location_time";
	public final static String SIGNAL_STRENGTH_BARS = "signal_strength_bars";
	public final static String SIGNAL_STRENGTH_LEVEL = "signal_strength_level";
	public final static String SIGNAL_LTE_CQI = "signal_lte_cqi";
	public final static String SIGNAL_LTE_RSRQ = "signal_lte_rsrq";
	public final static String SIGNAL_LTE_RSSNR = "signal_lte_rssnr";
	public final static String SIGNAL_LTE_RSRP = "signal_lte_rsrp";
	public final static String SIGNAL_GSM_BIT_ERROR_RATE = "signal_gsm_bit_error_rate";
	public final static String SIGNAL_GSM_ECNO = "signal_gsm_ecno";
	public final static String CELL_NEIGHBOURS = "cell_neighbours";
	public final static String DEVICE_HAS_GPS_CAPABILITY = "has_gps_capability";
	public final static String GPS_LOCATION_ACCURACY = "gps_location_accuracy";
	public final static String GPS_LOCATION_LAT = "gps_location_lat";
	public final static String GPS_LOCATION_LON = "gps_location_lon";
	public final static String GPS_LOCATION_ALT = "gps_location_alt";
	public final static String GPS_LOCATION_SPEED = "gps_location_speed";
	public final static String GPS_LOCATION_BEARING = "gps_location_bearing";
	/**
	 * Milliseconds from Location.getTime, stored by setLocation; getGpsLocation reads 0 when it is
	 * absent.
	 */
	public final static String GPS_LOCATION_FIX_TIME = "gps_location_fix_time";
	public final static String NETWORK_LOCATION_ACCURACY = "network_location_accuracy";
	public final static String NETWORK_LOCATION_LAT = "network_location_lat";
	public final static String NETWORK_LOCATION_LON = "network_location_lon";
	public final static String NETWORK_LOCATION_FIX_TIME = "network_location_fix_time";
	public final static String NETWORK_LOCATION_ENABLED = "network_location_enabled";
	public final static String DATA_DOWNLOAD_URL = "download_url";
	public final static String DATA_UPLOAD_URL = "upload_url";
	public final static String DATA_PING_URL = "data_ping_url";
	public final static String DATA_DOWNLOAD_AVG = "download_avg";
	public final static String DATA_DOWNLOAD_MAX = "download_max";
	public final static String DATA_PING_TIME = "data_ping_time";
	public final static String DATA_PING_JITTER = "data_ping_jitter";
	public final static String DEVICE_TOTAL_INTERNAL_STORAGE = "device_total_internal_storage";
	public final static String DEVICE_FREE_INTERNAL_STORAGE = "device_free_internal_storage";
	public final static String DEVICE_TOTAL_MEMORY = "device_total_memory";
	public final static String DEVICE_FREE_MEMORY = "device_free_memory";
	public final static String DEVICE_CPU_USAGE = "device_cpu_usage";
	public final static String DATA_ROAMING_SETTING = "data_roaming_setting";
	public final static String PREFERRED_NETWORK_MODE_SETTING = "preferred_network_mode";
	public final static String BUILD_MODEL = "build_model";
	public final static String BUILD_MANUFACTURER = "build_manufacturer";
	public final static String ANDROID_VERSION = "os_version";
	public final static String WIFI_DATA_STATE = "wifi_data_state";
	public final static String MOBILE_DATA_STATE = "mobile_data_state";
	public final static String MOBILE_DATA_AVAILABLE = "mobile_data_available";
	public final static String WIFI_DATA_AVAILABLE = "wifi_data_available";
	public final static String MOBILE_DATA_APN = "mobile_data_apn";
	public final static String MOBILE_DATA_APN_MCC = "mobile_data_apn_mcc";
	public final static String MOBILE_DATA_APN_MNC = "mobile_data_apn_mnc";
	public final static String MOBILE_DATA_APN_NAME = "mobile_data_apn_name";
	public final static String MOBILE_DATA_SUBTYPE = "mobile_data_subtype";
	public final static String APP_VERSION = "app_version";
	public final static String APP_OPERATOR = "app_operator";
	public final static String APP_PLATFORM = "app_platform";
	public final static String DATA_UPLOAD_AVG = "upload_avg";
	public final static String DATA_UPLOAD_MAX = "upload_max";
	public final static String MODEM_ERROR_CODE = "modem_error_code";
	
	// AGCOM speed test
	public final static String AGCOM_DATA_DOWNLOAD_AVG = "agcom_download_avg";
	public final static String AGCOM_DATA_DOWNLOAD_SIZE = "agcom_download_size";
	public final static String AGCOM_DATA_DOWNLOAD_DURATION = "agcom_download_duration";
	public final static String AGCOM_DATA_DOWNLOAD_MAX = "agcom_download_max";
	public final static String AGCOM_DATA_UPLOAD_AVG = "agcom_upload_avg";
	public final static String AGCOM_DATA_UPLOAD_SIZE = "agcom_upload_size";
	public final static String AGCOM_DATA_UPLOAD_DURATION = "agcom_upload_duration";
	public final static String AGCOM_DATA_UPLOAD_MAX = "agcom_upload_max";
	public final static String AGCOM_DATA_PING_TIME = "agcom_data_ping_time";
	public final static String AGCOM_DATA_PING_JITTER = "agcom_data_ping_jitter";
	public final static String AGCOM_DATA_PAGELOAD_SIZE = "agcom_page_load_size";
	public final static String AGCOM_DATA_PAGELOAD_DURATION = "agcom_page_load_duration";
	public final static String AGCOM_DATA_PAGELOAD_AVG = "agcom_page_load_avg";

	// Rich Data
	public final static String SUBSCRIBER_ID = "subscriber_id";
	/**
	 * SUBSCRIBER_ID, SIM_SERIAL_NUMBER, DEVICE_ID, IMEI and MSISDN have no JSON_MAPPING row, so
	 * toJsonString never writes them.
	 */
	public final static String SIM_SERIAL_NUMBER = "sim_serial_number";
	/**
	 * Read by generateUid as the UID seed; when it is absent, a random ten-digit code takes its
	 * place.
	 */
	public final static String DEVICE_ID = "device_id";
	public final static String IMEI = "imei";
	public final static String MSISDN = "msisdn";
	/**
	 * CALL_INCOMING_NUMBER and CALL_OUTGOING_NUMBER are not mapped; a number reaches the
	 * event_call JSON group only when stored under JSON_CALL_INCOMING_NUMBER or
	 * JSON_CALL_OUTGOING_NUMBER.
	 */
	public final static String CALL_INCOMING_NUMBER = "incoming_number";
	public final static String CALL_OUTGOING_NUMBER = "outgoing_number";
	public final static String JSON_CALL_INCOMING_NUMBER = "json_call_incoming_number";
	public final static String JSON_CALL_OUTGOING_NUMBER = "json_call_outgoing_number";
	public final static String DROPPED_CALL_DURATION = "dropped_call_duration";
	public final static String SIM_STATE = "sim_state";
	public final static String LAST_CALL_FAILURE_TYPE = "last_call_failure_type";

	//Auto test specific fields
	public final static String LINKED_EVENT_UID = "linked_event_uid";
	/**
	 * Goes into the event_speedtest JSON group as download_error_code, next to the rate, size and
	 * duration keys below.
	 */
	public final static String DATA_DOWNLOAD_ERROR_CODE = "download_error_code";
	public final static String DATA_UPLOAD_ERROR_CODE = "upload_error_code";
	public final static String DATA_PING_ERROR_CODE = "ping_error_code";
	public final static String DATA_DOWNLOAD_DURATION = "download_duration";
	public final static String DATA_UPLOAD_DURATION = "upload_duration";
	public final static String DATA_UPLOAD_SIZE = "upload_size";
	public final static String DATA_DOWNLOAD_SIZE = "download_size";
	public final static String DATA_DOWNLOAD_MULTITHREADED = "download_multithreaded";
	/**
	 * Written by setIsIndoors without a UID refresh and sent in the event_marked group as
	 * is_indoors.
	 */
	public final static String IS_INDOORS = "is_indoors";

	//Marked data specific fields
	public final static String MESSAGE = "message";
	
	//Failed call specific fields
	public final static String CALL_CAUSE_CODE = "call_cause_code";
	public final static String REDIAL_ATTEMPTS = "redial_attempts";
	
	
	
	//JSON fields
	public final static String JSON_EVENT_TYPE = "json_event_type";
	/**
	 * Filled by setEventType only for EVENT_TYPE_UNHAPPY_FACE, with one of the strings in
	 * JSON_MARKED_TYPES.
	 */
	public final static String JSON_MARKED_TYPE = "json_marked_event_type";
	public final static String JSON_CALL_TYPE = "json_call_type";
	/**
	 * Set by setAssociatedUid when JSON_CALL_TYPE is present, and sent as linked_event_uid in
	 * event_call.
	 */
	public final static String JSON_CALL_LINKED_EVENT_UID = "json_call_linked_uid";
	public final static String JSON_CALL_DURATION = "json_call_duration";
	public final static String JSON_CALL_LTE_RETURN_TIME = "json_call_lte_return_time";
	public final static String JSON_CALL_CSFB_TIME = "json_call_csfb_time";
	public final static String JSON_CALL_IS_WIFI_CALL = "json_is_wifi_call";


    /**
     * Expected to hold a JSON array as text; toJsonString parses it and embeds a real array under
     * "points" in event_call.
     */
    public final static String JSON_CALL_SERVICE_TRACKER_POINTS = "json_call_service_tracker_points";

	//Auto test specific fields
	public final static String JSON_AUTO_TYPE = "json_auto_event_type";
	public final static String JSON_AUTO_DURATION = "json_auto_duration";
	/**
	 * Set by setAssociatedUid only when JSON_CALL_TYPE is absent and JSON_AUTO_TYPE is present.
	 */
	public final static String JSON_AUTO_LINKED_EVENT_UID = "json_auto_linked_uid";

	public final static String JSON_SMS_MESSAGE = "json_sms_message";
	public final static String JSON_SMS_ORIGINATING_NUMBER = "json_sms_originating_number";
	public final static String JSON_SMS_SERVICE_CENTRE_TIMESTAMP = "json_sms_service_centre_timestamp";
	public final static String JSON_SMS_STATUS = "json_sms_status";
	public final static String JSON_SMS_ERROR_CODE = "json_sms_error_code";
	public final static String JSON_SMS_SEND_TIME = "json_sms_send_time";
	public final static String JSON_SMS_SMSC_DELIVERY_TIME = "json_sms_smsc_delivery_time";
	public final static String JSON_SMS_TEST_MESSAGE = "json_sms_test_message";
	public final static String JSON_SMS_TEST_ORIGINATING_NUMBER = "json_sms_test_originating_number";
	public final static String JSON_SMS_TEST_SERVICE_CENTRE_TIMESTAMP = "json_sms_test_service_centre_timestamp";
	public final static String JSON_SMS_TEST_STATUS = "json_sms_test_status";
	public final static String JSON_SMS_TEST_ERROR_CODE = "json_sms_test_error_code";
	public final static String JSON_SMS_TEST_SEND_TIME = "json_sms_test_send_time";
	public final static String JSON_SMS_TEST_SMSC_DELIVERY_TIME = "json_sms_test_smsc_delivery_time";

	public final static String JSON_NETWORK_CHANGE_TYPE = "json_network_change_type";
	public final static String JSON_WIFI_STATE = "json_wifi_state";
	public final static String JSON_WIFI_HOTSPOTS = "json_wifi_hotspots";
	public final static String JSON_WIFI_TYPE = "json_wifi_type";
	public final static String JSON_MOBILE_DATA_STATE = "json_mobile_data_state";
	public final static String JSON_BATTERY_STATUS = "json_battery_status";
	public final static String JSON_SPEEDTEST_TYPE = "json_speedtest_event_type";
	public final static String JSON_SPEEDTESTAG_TYPE = "json_speedtestag_event_type";
	/**
	 * Holds JSON array text, parsed into an array by toJsonString; JSON_DATA_UPLOAD_POINTS on the
	 * next line is handled the same way.
	 */
	public final static String JSON_DATA_DOWNLOAD_POINTS = "json_data_download_points";
	public final static String JSON_DATA_UPLOAD_POINTS = "json_data_upload_points";

	public final static String JSON_EMAIL_TEST_HOST_NAME = "json_email_test_host_name";
	public final static String JSON_EMAIL_TEST_HOST_PORT = "json_email_test_host_port";
	public final static String JSON_EMAIL_TEST_IS_SECURE = "json_email_test_is_secure";
	public final static String JSON_EMAIL_TEST_EMAIL_SIZE = "json_email_test_email_size";
	public final static String JSON_EMAIL_TEST_EMAIL_FROM = "json_email_test_email_from";
	public final static String JSON_EMAIL_TEST_EMAIL_TO = "json_email_test_email_to";
	public final static String JSON_EMAIL_TEST_PING_TIME = "json_email_test_ping_time";
	public final static String JSON_EMAIL_TEST_TOTAL_SEND_TIME = "json_email_test_total_send_time";
	public final static String JSON_EMAIL_TEST_ERROR_CODE = "json_email_test_error_code";

	public final static String JSON_DATA_SESSION_PACKAGE = "json_data_session_package";
	public final static String JSON_DATA_SESSION_DOWNLOAD_DURATION = "json_data_session_download_duration";
	public final static String JSON_DATA_SESSION_UPLOAD_DURATION = "json_data_session_upload_duration";
	public final static String JSON_DATA_SESSION_DOWNLOAD_SIZE = "json_data_session_download_size";
	public final static String JSON_DATA_SESSION_UPLOAD_SIZE = "json_data_session_upload_size";

	/**
	 * Holds JSON array text that toJsonString parses and places at the top level under
	 * event_httppageload; a value stored here that is not a string is skipped.
	 */
	public final static String JSON_BROWSER_TEST_RESULTS = "json_browser_test_results";

	/**
	 * Holds JSON array text embedded as the "uids" array of event_testgroup, while
	 * JSON_TEST_GROUP_TYPE is filled by setEventType.
	 */
	public final static String JSON_TEST_GROUP_UIDS = "json_test_group_uids";
	public final static String JSON_TEST_GROUP_TYPE = "json_test_group_type";

	public final static String JSON_QUEST_TEST_GROUP_UIDS = "json_quest_test_group_uids";
	public final static String JSON_QUEST_TEST_GROUP_TYPE = "json_quest_test_group_type";
	public final static String JSON_QUEST_TEST_GROUP_QUEST_ID = "json_quest_test_group_quest_id";
	public final static String JSON_QUEST_TEST_GROUP_DEBUG = "json_quest_test_group_debug";
	public final static String JSON_QUEST_TEST_GROUP_ROUTE_UID = "json_quest_test_group_route_uid";
	/**
	 * Holds JSON array text embedded as the "waypoints" array of event_quest_testgroup.
	 */
	public final static String JSON_QUEST_TEST_GROUP_ROUTE_WAYPOINTS = "json_quest_test_group_route_waypoints";

	public final static String JSON_VIDEO_TEST_SETUP_TIME = "json_video_test_setup_time";
	public final static String JSON_VIDEO_TEST_DOWNLOAD_SPEED_MIN = "json_video_test_download_speed_min";
	public final static String JSON_VIDEO_TEST_DOWNLOAD_SPEED_AVG = "json_video_test_download_speed_avg";
	public final static String JSON_VIDEO_TEST_DOWNLOAD_SPEED_MAX = "json_video_test_download_speed_max";
	public final static String JSON_VIDEO_TEST_TOTAL_DOWNLOADED = "json_video_test_total_downloaded";
	public final static String JSON_VIDEO_TEST_TOTAL_DOWNLOAD_DURATION = "json_video_test_total_download_duration";
	public final static String JSON_VIDEO_TEST_DOWNLOAD_POINTS = "json_video_test_download_points";
	public final static String JSON_VIDEO_TEST_TESTS = "json_video_test_tests";
	public final static String JSON_VIDEO_TEST_URL = "json_video_test_url";
	public final static String JSON_VIDEO_TEST_ERROR_CODE = "json_video_test_error_code";

	public final static String JSON_YOUTUBE_TEST_SETUP_TIME = "json_youtube_test_setup_time";
	public final static String JSON_YOUTUBE_TEST_INITIAL_BUFFER_TIME = "json_youtube_test_initial_buffer_time";
	public final static String JSON_YOUTUBE_TEST_INITIAL_BUFFER_SIZE = "json_youtube_test_initial_buffer_size";
	public final static String JSON_YOUTUBE_TEST_TOTAL_BUFFERING_TIME = "json_youtube_test_total_buffering_time";
	public final static String JSON_YOUTUBE_TEST_TOTAL_BUFFERING_SIZE = "json_youtube_test_total_buffering_size";
	public final static String JSON_YOUTUBE_TEST_REBUFFER_COUNT = "json_youtube_test_rebuffer_count";
	public final static String JSON_YOUTUBE_TEST_URL = "json_youtube_test_url";
	public final static String JSON_YOUTUBE_TEST_ERROR_CODE = "json_youtube_test_error_code";
	public final static String JSON_YOUTUBE_TEST_DURATION = "json_youtube_test_duration";
	
	public final static String JSON_VIDEO_TEST_V2_SETUP_TIME = "json_videostream_test_setup_time";
	public final static String JSON_VIDEO_TEST_V2_INITIAL_BUFFER_TIME = "json_videostream_test_initial_buffer_time";
	public final static String JSON_VIDEO_TEST_V2_INITIAL_BUFFER_SIZE = "json_videostream_test_initial_buffer_size";
	public final static String JSON_VIDEO_TEST_V2_TOTAL_BUFFERING_TIME = "json_videostream_test_total_buffering_time";
	public final static String JSON_VIDEO_TEST_V2_TOTAL_BUFFERING_SIZE = "json_videostream_test_total_buffering_size";
	public final static String JSON_VIDEO_TEST_V2_REBUFFER_COUNT = "json_videostream_test_rebuffer_count";
	public final static String JSON_VIDEO_TEST_V2_URL = "json_videostream_test_url";
	public final static String JSON_VIDEO_TEST_V2_ERROR_CODE = "json_videostream_test_error_code";
	public final static String JSON_VIDEO_TEST_V2_DURATION = "json_videostream_test_duration";
	public final static String JSON_VIDEO_TEST_V2_RESOLUTION = "json_videostream_resolution";

	/**
	 * Copy of EVENT_UID written by every generateUid call; this key, not EVENT_UID, is the one
	 * JSON_MAPPING sends as top-level "uid".
	 */
	public final static String JSON_EVENT_UID = "json_uid";

	/**
	 * Holds JSON object text whose "key" field names a top-level JSON field; toJsonString removes
	 * "key" and stores the rest of the object under that name.
	 */
	public final static String JSON_VENDOR_BESPOKE = "json_vendor_bespoke";

	// Possible event type values
	public final static String[] EVENT_TYPES = {
			"unknown",
			"alert_start",
			"alert_end",
			"unhappy_face",
			"check_status",
			"manual_report",
			"drive_test",
			"call",
			"sms",
			"network_change",
			"data_session",
			"smstest",
			"emailtest",
			"testgroup",
			"videotest",
			"quest_testgroup",
			"youtubetest",
			"videotest_v2"};

	// Possible event subtype values
	public final static String[] EVENT_SUBTYPES = {
			"unknown",
			"dropped_call",
			"no_data",
			"no_service",
			"emergency_service",
			"bad_quality",
			"slow_data",
			"user_specified",
			"roaming",
			"telephony_off",
			"speed_test",
			"drive_test",
			"call",
			"problem_call",
			"spam",
			"fraud",
			"speed_test",
			"wifi_connected",
			"httppageload",
			"call_setup_fail",
			"service_tracker",
			"mnc_change",
			"first_roaming_internet",
			"cell_change",
			"signal_change",
			"data_session",
			"on_demand",
			"scheduled",
			"ringing_call",
			"poi",
			"roi"
	};

	/**
	 * Each constant is an index into EVENT_TYPES, so EVENT_TYPES[EVENT_TYPE_CALL] is "call".
	 * setEventType indexes the array directly, so an id outside 0 to 17 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int EVENT_TYPE_NONE = 0;
	public static final int EVENT_TYPE_ALERT_START = 1;
	public static final int EVENT_TYPE_ALERT_END = 2;
	public static final int EVENT_TYPE_UNHAPPY_FACE = 3;
	public static final int EVENT_TYPE_CHECK_STATUS = 4;
	public static final int EVENT_TYPE_MANUAL_REPORT = 5;
	public static final int EVENT_TYPE_DRIVE_TEST = 6;
	public static final int EVENT_TYPE_CALL = 7;
	public static final int EVENT_TYPE_SMS = 8;
	public static final int EVENT_TYPE_NETWORK_CHANGE = 9;
	public static final int EVENT_TYPE_DATA_SESSION = 10;
	public static final int EVENT_TYPE_SMS_TEST = 11;
	public static final int EVENT_TYPE_EMAIL_TEST = 12;
	public static final int EVENT_TYPE_TEST_GROUP = 13;
	public static final int EVENT_TYPE_VIDEO_TEST = 14;
	public static final int EVENT_TYPE_QUEST_TEST_GROUP = 15;
	public static final int EVENT_TYPE_YOUTUBE_TEST = 16;
	public static final int EVENT_TYPE_VIDEO_TEST_V2 = 17;


	/**
	 * Each constant is an index into EVENT_SUBTYPES, valid from 0 to 30. Indexes 10 and 16 both
	 * hold "speed_test", so those two subtypes differ only in EVENT_SUBTYPE_ID.
	 */
	public static final int EVENT_SUBTYPE_NONE = 0;
	public static final int EVENT_SUBTYPE_DROPPED_CALL = 1;
	public static final int EVENT_SUBTYPE_NO_DATA = 2;
	public static final int EVENT_SUBTYPE_NO_SERVICE = 3;
	public static final int EVENT_SUBTYPE_EMERGENCY_SERVICE = 4;
	public static final int EVENT_SUBTYPE_BAD_QUALITY = 5;
	public static final int EVENT_SUBTYPE_SLOW_DATA = 6;
	public static final int EVENT_SUBTYPE_USER_SPECIFIED = 7;
	public static final int EVENT_SUBTYPE_ROAMING = 8;
	public static final int EVENT_SUBTYPE_TELEPHONY_OFF = 9;
	public static final int EVENT_SUBTYPE_SPEED_TEST = 10;
	public static final int EVENT_SUBTYPE_DRIVE_TEST = 11;
	public static final int EVENT_SUBTYPE_CALL = 12;
	public static final int EVENT_SUBTYPE_PROBLEM_CALL = 13;
	public static final int EVENT_SUBTYPE_SPAM = 14;
	public static final int EVENT_SUBTYPE_FRAUD = 15;
	/**
	 * Only meaningful with EVENT_TYPE_MANUAL_REPORT, where setEventType turns it into JSON type
	 * "speedtestag".
	 */
	public static final int EVENT_SUBTYPE_SPEED_TEST_AGCOM = 16;
	public static final int EVENT_SUBTYPE_WIFI_CONNECTED = 17;
	public static final int EVENT_SUBTYPE_BROWSER_TEST = 18;
	public static final int EVENT_SUBTYPE_CALL_SETUP_FAILURE = 19;
	public static final int EVENT_SUBTYPE_SERVICE_TRACKER = 20;
	public static final int EVENT_SUBTYPE_NETWORK_MNC_CHANGE = 21;
	public static final int EVENT_SUBTYPE_FIRST_ROAMING_INTERNET = 22;
	public static final int EVENT_SUBTYPE_NETWORK_CELL_CHANGE = 23;
	public static final int EVENT_SUBTYPE_NETWORK_SIGNAL_CHANGE = 24;
	public static final int EVENT_SUBTYPE_DATA_SESSION = 25;
	public static final int EVENT_SUBTYPE_TEST_GROUP_ON_DEMAND = 26;
	public static final int EVENT_SUBTYPE_TEST_GROUP_SCHEDULED = 27;
	public static final int EVENT_SUBTYPE_RINGING_CALL = 28;
	public static final int EVENT_SUBTYPE_QUEST_TEST_GROUP_POI = 29;
	public static final int EVENT_SUBTYPE_QUEST_TEST_GROUP_ROI = 30;

	/**
	 * Values expected under SERVICE_STATE; isInService looks for SERVICE_STATE_IN_SERVICE and
	 * isInFlightMode for SERVICE_STATE_TELEPHONY_OFF.
	 */
	public final static String SERVICE_STATE_IN_SERVICE = "in_service";
	public final static String SERVICE_STATE_EMERGENCY_ONLY = "emergency_only";
	public final static String SERVICE_STATE_OUT_OF_SERVICE = "out_of_service";
	public final static String SERVICE_STATE_TELEPHONY_OFF = "telephony_off";

	public final static String CALL_STATE_OFF_HOOK = "off_hook";
	public final static String CALL_STATE_RINGING = "ringing";
	public final static String CALL_STATE_IDLE = "idle";

	public final static String CONNECTED = "connected";
	public final static String DISCONNECTED = "disconnected";

	//Auto test keys
	public final static String[] JSON_AUTO_TYPES = new String[] {
		"NO_DATA_START",
		"NO_DATA_END",
		"NO_SERVICE_START",
		"NO_SERVICE_END",
		"ROAMING_START",
		"ROAMING_END",
		"EMERGENCY_SERVICE_START",
		"EMERGENCY_SERVICE_END"
	};

	// Marked data specific keys
	public final static String[] JSON_MARKED_TYPES = new String[] {
		"DROPPED_CALL",
		"NO_DATA",
		"NO_SERVICE",
		"BAD_QUALITY",
		"SLOW_DATA",
		"USER_SPECIFIED",
		"CALL_SETUP_FAIL"
	};
	
	// Call specific keys
	public final static String[] JSON_CALL_TYPES = new String[] {
		"CALL_START",
		"CALL_END_SUCCESS",
		"CALL_END_DROPPED",
		"CALL_SETUP_FAIL",
		"CALL_END_PROBLEM"
	};
	
	// Battery status
	public final static String[] JSON_BATTERY_STATUSES = new String[] {
		"FULL",
		"FULL_AC",
		"FULL_USB",
		"CHARGING",
		"CHARGING_AC",
		"CHARGING_USB",
		"DISCHARGING"
	};	

	/**
	 * Backing store for every field. ConcurrentHashMap rejects null keys and null values with
	 * NullPointerException, which is why the put methods skip a null key and putString and
	 * putObject also skip a null value. Single reads and writes are thread-safe, but a run of
	 * writes followed by generateUid is not atomic.
	 */
	private ConcurrentHashMap<String,Object> mData = null;

	/**
	 * Rows of {data key, JSON field name, group name}. toJsonString scans the rows in order and
	 * takes the first row whose first column equals the key. A null group places the field at the
	 * JSON top level; any other group places it inside an object of that name. For example,
	 * GPS_LOCATION_LAT becomes "latitude" inside "gps_location" and TIME_STAMP becomes top-level
	 * "utc_timestamp", so one field name can appear in several groups without clashing.
	 */
	private static final String[][] JSON_MAPPING = {
		//dataKey,							jsonKey,								                        jsonGroup
		{JSON_EVENT_UID,					"uid",										                    null						        },
		{REGISTRATION_ID,					"registration_id",							                    null						        },
		{IS_ROAMING,						"is_roaming",								                    null						        },
		{TIME_STAMP,						"utc_timestamp",							                    null						        },
		{TIME_STAMP_ZONE,					"time_zone",								                    null						        },
		{JSON_EVENT_TYPE,					"event_type",								                    null						        },
		{SERVICE_STATE,						"service_state",							                    null						        },
		{CALL_STATE,						"call_state",								                    null						        },
		{OPERATOR_NAME,						"operator_name",							                    null						        },
		{BATTERY_LEVEL,						"battery_level",							                    null						        },
		{JSON_BATTERY_STATUS,				"battery_status",							                    null						        },
		{GPS_HARDWARE_ENABLED,				"gps_enabled",								                    null						        },
		{NETWORK_LOCATION_ENABLED,			"network_location_enabled",					                    null						        },
		{DEVICE_LANGUAGE,					"language",									                    null						        },
		{DEVICE_LOCALE,						"locale",									                    null						        },
		{SCREEN_ON,							"is_screen_on",								                    null						        },
		{IS_WIFI_CALLING_ACTIVE,			"is_wifi_calling_active",					                    null						        },
		{JSON_VENDOR_BESPOKE,				"vendor_bespoke",							                    null						        },
        {NETWORK_TYPE,			    	"technology",                                                   "mobile_data"	            },
        {JSON_MOBILE_DATA_STATE,	    "state",                                                        "mobile_data"	            },
        {MOBILE_DATA_APN,			    "apn",	                                                        "mobile_data"	            },
        {MOBILE_DATA_APN_MCC,		    "apn_mcc",                                                      "mobile_data"	            },
        {MOBILE_DATA_APN_MNC,		    "apn_mnc",                                                      "mobile_data"	            },
        {MOBILE_DATA_APN_NAME,		    "apn_name",                                                     "mobile_data"	            },
        {PREFERRED_NETWORK_MODE_SETTING,"preferred_network_mode",                                       "mobile_data"	            },
        {DATA_ROAMING_SETTING,		    "data_roaming_setting",                                         "mobile_data"	            },
		{CELL_LOCATION_GSM_CID,				"cid",										                    "serving_cell"				},
        {CELL_LOCATION_GSM_LAC,				"lac",										                    "serving_cell"				},
        {CELL_LOCATION_GSM_TAC,				"tac",										                    "serving_cell"				},
        {CELL_LOCATION_GSM_RNC,				"rnc",										                    "serving_cell"				},
        {CELL_LOCATION_GSM_PSC,				"psc",										                    "serving_cell"				},
        {CELL_LOCATION_GSM_MCC,				"mcc",										                    "serving_cell"				},
        {CELL_LOCATION_GSM_MNC,				"mnc",										                    "serving_cell"				},
        {CELL_LOCATION_TYPE,				"technology",								                    "serving_cell"				},
        {CELL_LOCATION_GSM_PCI,				"pci",										                    "serving_cell"				},
        {SIGNAL_STRENGTH,					"signal",									                    "serving_cell"				},
        {SIGNAL_LTE_CQI,					"cqi",										                    "serving_cell"				},
        {SIGNAL_LTE_RSRQ,					"rsrq",										                    "serving_cell"				},
        {SIGNAL_LTE_RSSNR,					"snr",										                    "serving_cell"				},
        {SIGNAL_GSM_BIT_ERROR_RATE,			"rxqual",				    				                    "serving_cell"				},
		{SIGNAL_GSM_ECNO,					"ecno",										                    "serving_cell"				},
		{CELL_NEIGHBOURS,					"cell_neighbours",							                    null						        },
        {GPS_LOCATION_ACCURACY,				"accuracy",									                    "gps_location"				},
        {GPS_LOCATION_LAT,					"latitude",									                    "gps_location"				},
        {GPS_LOCATION_LON,					"longitude",								                    "gps_location"				},
        {GPS_LOCATION_ALT,					"altitude",									                    "gps_location"				},
        {GPS_LOCATION_SPEED,				"speed",									                    "gps_location"				},
        {GPS_LOCATION_BEARING,				"bearing",									                    "gps_location"				},
        {GPS_LOCATION_FIX_TIME,				"utc_timestamp",							                    "gps_location"				},
        {NETWORK_LOCATION_ACCURACY,			"accuracy",									                    "network_location"			},
        {NETWORK_LOCATION_LAT,				"latitude",									                    "network_location"			},
        {NETWORK_LOCATION_LON,				"longitude",								                    "network_location"			},
        {NETWORK_LOCATION_FIX_TIME,			"utc_timestamp",							                    "network_location"			},
		{JSON_WIFI_STATE,					"wifi_state",								                    null						        },
        {JSON_WIFI_HOTSPOTS,				"wifi_in_range",                                                null						        },
        {JSON_AUTO_TYPE,					"type",										                    "event_auto"				        },
		{JSON_AUTO_DURATION,				"duration",									                    "event_auto"				        },
		{JSON_AUTO_LINKED_EVENT_UID,		"linked_event_uid",							                    "event_auto"				        },
		{JSON_SMS_MESSAGE,					"message",									                    "event_sms"					        },
		{JSON_SMS_ORIGINATING_NUMBER,		"originating_number",						                    "event_sms"					        },
		{JSON_SMS_SERVICE_CENTRE_TIMESTAMP,	"service_centre_timestamp",					                    "event_sms"					        },
		{JSON_SMS_STATUS,					"status",									                    "event_sms"					        },
		{JSON_SMS_ERROR_CODE,				"error_code",								                    "event_sms"					        },
		{JSON_SMS_SEND_TIME,				"send_time",								                    "event_sms"					        },
		{JSON_SMS_SMSC_DELIVERY_TIME,		"smsc_delivery_time",						                    "event_sms"					, },
		{JSON_SMS_TEST_MESSAGE,				"message",									                    "event_smstest"				},
		{JSON_SMS_TEST_ORIGINATING_NUMBER,	"originating_number",						                    "event_smstest"				},
		{JSON_SMS_TEST_SERVICE_CENTRE_TIMESTAMP,"service_centre_timestamp",				                    "event_smstest"				},
		{JSON_SMS_TEST_STATUS,				"status",									                    "event_smstest"				},
		{JSON_SMS_TEST_ERROR_CODE,			"error_code",								                    "event_smstest"				},
		{JSON_SMS_TEST_SEND_TIME,			"send_time",								                    "event_smstest"				},
		{JSON_SMS_TEST_SMSC_DELIVERY_TIME,			"smsc_delivery_time",						                    "event_smstest"				},
		{JSON_NETWORK_CHANGE_TYPE,			"type",										                    "event_network_change"		},
		{JSON_MARKED_TYPE,					"type",										                    "event_marked"				},
		{MESSAGE,							"comment",									                    "event_marked"				},
		{IS_INDOORS,						"is_indoors",								                    "event_marked"				},
		{JSON_WIFI_TYPE,					"type",										                    "event_wifi"				        },
		{JSON_SPEEDTEST_TYPE,				"type",										                    "event_speedtest"		            },
		{DATA_DOWNLOAD_MAX,					"downlink_rate_max",						                    "event_speedtest"			},
		{DATA_DOWNLOAD_AVG,					"downlink_rate_avg",						                    "event_speedtest"			},
		{DATA_DOWNLOAD_SIZE,				"total_downloaded",							                    "event_speedtest"			},
		{DATA_DOWNLOAD_DURATION,			"total_download_duration",					                    "event_speedtest"			},
		{DATA_DOWNLOAD_ERROR_CODE,			"download_error_code",						                    "event_speedtest"			},
		{JSON_DATA_DOWNLOAD_POINTS,			"download_points",							                    "event_speedtest"			},
		{DATA_UPLOAD_AVG,					"uplink_rate_avg",							                    "event_speedtest"			},
		{DATA_UPLOAD_MAX,					"uplink_rate_max",							                    "event_speedtest"			},
		{DATA_UPLOAD_SIZE,					"total_uploaded",							                    "event_speedtest"			},
		{DATA_UPLOAD_DURATION,				"total_upload_duration",					                    "event_speedtest"			},
		{DATA_UPLOAD_ERROR_CODE,			"upload_error_code",						                    "event_speedtest"			},
		{JSON_DATA_UPLOAD_POINTS,			"upload_points",							                    "event_speedtest"			},
		{DATA_PING_TIME,					"ping_time",								                    "event_speedtest"			},
		{DATA_PING_JITTER,					"ping_jitter",								                    "event_speedtest"			},
		{DATA_DOWNLOAD_URL,					"download_url",								                    "event_speedtest"			},
		{DATA_UPLOAD_URL,					"upload_url",								                    "event_speedtest"			},
		{DATA_PING_URL,						"ping_url",									                    "event_speedtest"			},
		{DATA_PING_ERROR_CODE,				"ping_error_code",							                    "event_speedtest"			},
		{DATA_DOWNLOAD_MULTITHREADED,		"download_multithreaded",					                    "event_speedtest"			},
		{JSON_DATA_SESSION_PACKAGE,			"package",									                    "event_data_session"		        },
		{JSON_DATA_SESSION_DOWNLOAD_DURATION,"download_duration",						                    "event_data_session"		        },
		{JSON_DATA_SESSION_UPLOAD_DURATION,	"upload_duration",							                    "event_data_session"		        },
		{JSON_DATA_SESSION_DOWNLOAD_SIZE,	"download_size",							                    "event_data_session"		        },
		{JSON_DATA_SESSION_UPLOAD_SIZE,		"upload_size",								                    "event_data_session"		        },
		{JSON_EMAIL_TEST_HOST_NAME,			"hostname",									                    "event_emailtest"			},
		{JSON_EMAIL_TEST_HOST_PORT,			"port",										                    "event_emailtest"			},
		{JSON_EMAIL_TEST_IS_SECURE,			"secure",									                    "event_emailtest"			},
		{JSON_EMAIL_TEST_EMAIL_SIZE,		"size",										                    "event_emailtest"			},
		{JSON_EMAIL_TEST_EMAIL_FROM,		"email_from",								                    "event_emailtest"			},
		{JSON_EMAIL_TEST_EMAIL_TO,			"email_to",									                    "event_emailtest"			},
		{JSON_EMAIL_TEST_PING_TIME,			"ping_time",								                    "event_emailtest"			},
		{JSON_EMAIL_TEST_TOTAL_SEND_TIME,	"total_time",								                    "event_emailtest"			},
		{JSON_EMAIL_TEST_ERROR_CODE,		"error_code",								                    "event_emailtest"			},
		{JSON_SPEEDTESTAG_TYPE,				"type",										                    "event_speedtestag"			},
		{AGCOM_DATA_DOWNLOAD_AVG,			"http_download_rate",						                    "event_speedtestag"			},
		{AGCOM_DATA_DOWNLOAD_SIZE,			"http_download_size",						                    "event_speedtestag"			},
		{AGCOM_DATA_DOWNLOAD_DURATION,		"http_download_duration",					                    "event_speedtestag"			},
		{AGCOM_DATA_UPLOAD_AVG,				"ftp_upload_rate",							                    "event_speedtestag"			},
		{AGCOM_DATA_UPLOAD_SIZE,			"ftp_upload_size",							                    "event_speedtestag"			},
		{AGCOM_DATA_UPLOAD_DURATION,		"ftp_upload_duration",						                    "event_speedtestag"			},
		{AGCOM_DATA_PING_TIME,				"ping_time",								                    "event_speedtestag"			},
		{AGCOM_DATA_PING_JITTER,			"ping_jitter",								                    "event_speedtestag"			},
		{AGCOM_DATA_PAGELOAD_AVG,			"page_download_rate",						                    "event_speedtestag"			},
		{AGCOM_DATA_PAGELOAD_SIZE,			"page_download_size",						                    "event_speedtestag"			},
		{AGCOM_DATA_PAGELOAD_DURATION,		"page_download_time",						                    "event_speedtestag"			},
		{JSON_BROWSER_TEST_RESULTS,			"event_httppageload",						                    null						        },
		{JSON_CALL_TYPE,					"type",									                        "event_call"        	        },
		{JSON_CALL_DURATION,				"duration",								                        "event_call"        	        },
		{JSON_CALL_LINKED_EVENT_UID,		"linked_event_uid",							                    "event_call"        	        },
        {JSON_CALL_INCOMING_NUMBER,		    "incoming_number",							                    "event_call"                    },
        {JSON_CALL_OUTGOING_NUMBER,		    "outgoing_number",							                    "event_call"                    },
        {CALL_CAUSE_CODE,					"call_cause_code",							                    "event_call"		            },
		{MODEM_ERROR_CODE,					"modem_error_code",							 "event_call"		            },
		{REDIAL_ATTEMPTS,					"redial_attempts",							 "event_call"		            },
		{JSON_CALL_CSFB_TIME,				"csfb_time",								 "event_call"		            },
		{JSON_CALL_LTE_RETURN_TIME,			"lte_return_time",							 "event_call"		            },
		{JSON_CALL_SERVICE_TRACKER_POINTS,	"points",									 "event_call"		            },
		{JSON_CALL_IS_WIFI_CALL,			"is_wifi_call",								 "event_call"		            },
		{JSON_TEST_GROUP_UIDS,				"uids",										"event_testgroup" 			},
		{JSON_TEST_GROUP_TYPE,				"type",										"event_testgroup" 			},
		{JSON_QUEST_TEST_GROUP_UIDS,		"uids",										"event_quest_testgroup"		},
		{JSON_QUEST_TEST_GROUP_TYPE,		"type",										"event_quest_testgroup"		},
		{JSON_QUEST_TEST_GROUP_QUEST_ID,	"quest_id",									"event_quest_testgroup"		},
		{JSON_QUEST_TEST_GROUP_DEBUG,		"debug",									"event_quest_testgroup"		},
		{JSON_QUEST_TEST_GROUP_ROUTE_UID,	"route_uid",								"event_quest_testgroup"		},
		{JSON_QUEST_TEST_GROUP_ROUTE_WAYPOINTS,"waypoints",								"event_quest_testgroup"		},
		{JSON_VIDEO_TEST_SETUP_TIME,		"setup_time",								"event_videostreamtest"		},
		{JSON_VIDEO_TEST_DOWNLOAD_SPEED_MIN,"download_rate_min",						"event_videostreamtest"		},
		{JSON_VIDEO_TEST_DOWNLOAD_SPEED_AVG,"download_rate_avg",						"event_videostreamtest"		},
		{JSON_VIDEO_TEST_DOWNLOAD_SPEED_MAX,"download_rate_max",						"event_videostreamtest"		},
		{JSON_VIDEO_TEST_TOTAL_DOWNLOADED,	"total_downloaded",							"event_videostreamtest"		},
		{JSON_VIDEO_TEST_TOTAL_DOWNLOAD_DURATION,	"total_download_duration",			"event_videostreamtest"		},
		{JSON_VIDEO_TEST_TESTS,				"tests",									"event_videostreamtest"		},
		{JSON_VIDEO_TEST_DOWNLOAD_POINTS,	"download_points",							"event_videostreamtest"		},
		{JSON_VIDEO_TEST_URL,				"url",										"event_videostreamtest"		},
		{JSON_VIDEO_TEST_ERROR_CODE,		"error_code",								"event_videostreamtest"		},
		{JSON_YOUTUBE_TEST_SETUP_TIME,			    "setup_time",				                    "event_youtubetest"		},
		{JSON_YOUTUBE_TEST_INITIAL_BUFFER_TIME,		"initial_buffer_time",			                "event_youtubetest"		},
		{JSON_YOUTUBE_TEST_INITIAL_BUFFER_SIZE,		"initial_buffer_size",			                "event_youtubetest"		},
		{JSON_YOUTUBE_TEST_TOTAL_BUFFERING_TIME,	"total_buffering_time",			                "event_youtubetest"		},
		{JSON_YOUTUBE_TEST_TOTAL_BUFFERING_SIZE,	"total_buffering_size",			                "event_youtubetest"		},
		{JSON_YOUTUBE_TEST_REBUFFER_COUNT,			"rebuffer_count",				                "event_youtubetest"		},
		{JSON_YOUTUBE_TEST_URL,						"url",							                "event_youtubetest"		},
		{JSON_YOUTUBE_TEST_ERROR_CODE,				"error_code",					                "event_youtubetest"		},
		{JSON_YOUTUBE_TEST_DURATION,				"duration",						                "event_youtubetest"		},
		{JSON_VIDEO_TEST_V2_SETUP_TIME,				"setup_time",			                        "event_videostreamtestv2"		},
		{JSON_VIDEO_TEST_V2_INITIAL_BUFFER_TIME,	"initial_buffer_time",		                    "event_videostreamtestv2"		},
		{JSON_VIDEO_TEST_V2_INITIAL_BUFFER_SIZE,	"initial_buffer_size",		                    "event_videostreamtestv2"		},
		{JSON_VIDEO_TEST_V2_TOTAL_BUFFERING_TIME,	"total_buffering_time",		                    "event_videostreamtestv2"		},
		{JSON_VIDEO_TEST_V2_TOTAL_BUFFERING_SIZE,	"total_buffering_size",		                    "event_videostreamtestv2"		},
		{JSON_VIDEO_TEST_V2_REBUFFER_COUNT,			"rebuffer_count",			                    "event_videostreamtestv2"		},
		{JSON_VIDEO_TEST_V2_URL,					"url",						                    "event_videostreamtestv2"		},
		{JSON_VIDEO_TEST_V2_ERROR_CODE,				"error_code",				                    "event_videostreamtestv2"		},
		{JSON_VIDEO_TEST_V2_DURATION,				"duration",					                    "event_videostreamtestv2"		},
		{JSON_VIDEO_TEST_V2_RESOLUTION,				"resolution",			                        "event_videostreamtestv2"		}
	};

	/**
	 * Starts empty and calls generateUid at once, so each new instance has a time stamp, zone
	 * offset and UID before any field is set. No DEVICE_ID exists yet, so this first UID uses the
	 * random code.
	 */
	public DataCollection() {
		mData = new ConcurrentHashMap<String,Object>();
		generateUid();
	}

	/**
	 * Copies src field by field without calling generateUid, so the copy keeps the UID and time
	 * stamp of src. Boxed numbers and booleans are boxed again, strings become new String objects,
	 * cell and Wi-Fi lists go through their own constructors, and JSON values are rebuilt by
	 * reparsing their text. A value of any other type, such as one stored through putObject, is
	 * left out. A null src gives an empty collection with no UID, so getUid then returns an empty
	 * string.
	 */
	public DataCollection(DataCollection src) {
		mData = new ConcurrentHashMap<String,Object>();
		if(src != null) {
			Object o;
			// Iterating the key set of a concurrent map is weakly consistent: entries that another
			// thread adds or removes in src during the copy may or may not show up.
			for(String k:src.keySet()) {
				o = src.get(k);
				if(o instanceof String) {
					mData.put(k, new String((String)o));
				} else if(o instanceof Integer) {
					mData.put(k, (int)(Integer)o);
				} else if(o instanceof Boolean) {
					mData.put(k, (boolean)(Boolean)o);
				} else if(o instanceof Long) {
					mData.put(k, (long)(Long)o);
				} else if(o instanceof Double) {
					mData.put(k, (double)(Double)o);
				} else if(o instanceof Float) {
					mData.put(k, (float)(Float)o);
				} else if(o instanceof NeighbouringCellList) {
					mData.put(k, new NeighbouringCellList((NeighbouringCellList)o));
				} else if(o instanceof WifiScanList) {
					mData.put(k, new WifiScanList((WifiScanList)o));
				} else if(o instanceof JSONObject) {
					// If reparsing fails, the exception is swallowed, only this key is dropped,
					// and the loop goes on with the rest.
					try {
						mData.put(k, new JSONObject(((JSONObject)o).toString()));
					} catch (Exception e) { }
				} else if(o instanceof JSONArray) {
					try {
						mData.put(k, new JSONArray(((JSONArray)o).toString()));
					} catch (Exception e) { }
				}
			}
		}
	}

	/**
	 * The cast makes the call bind to the Set-returning keySet declared by AbstractMap, not to the
	 * KeySetView-returning override that newer Java libraries declare on ConcurrentHashMap. The
	 * result is a live view, so removing a key from it removes the field.
	 */
	public Set<String> keySet() {
		return ((AbstractMap<String,Object>)mData).keySet();
	}

	/**
	 * Enumeration from ConcurrentHashMap.keys, weakly consistent like keySet, so keys changed
	 * during the walk may or may not appear.
	 */
	public Enumeration<String> keys() {
		return mData.keys();
	}

	public boolean containsKey(String key) {
		return mData.containsKey(key);
	}

	/**
	 * Stores the type and subtype as both id and name, then derives the JSON-facing fields from
	 * the pair and refreshes the UID. For example, (EVENT_TYPE_ALERT_END = 2,
	 * EVENT_SUBTYPE_DROPPED_CALL = 1) stores "alert_end" and "dropped_call", then sets
	 * JSON_EVENT_TYPE to "auto", overwrites it with "call", and sets JSON_CALL_TYPE to
	 * "call_end_dropped".
	 */
	public void setEventType(int eventTypeId, int eventSubtypeId) {
		String eventType = EVENT_TYPES[eventTypeId];
		mData.put(EVENT_TYPE, eventType);
		mData.put(EVENT_TYPE_ID, eventTypeId);
		String eventSubtype = EVENT_SUBTYPES[eventSubtypeId];
		mData.put(EVENT_SUBTYPE, eventSubtype);
		mData.put(EVENT_SUBTYPE_ID, eventSubtypeId);

		// Only the pairs matched in this chain write JSON_EVENT_TYPE. For others, such as
		// EVENT_TYPE_CALL, EVENT_TYPE_DRIVE_TEST or a manual report with an unlisted subtype,
		// toJsonString emits no event_type unless one was stored earlier. Fields written by an
		// earlier call, such as JSON_MARKED_TYPE, are never removed here.
		if(eventTypeId == EVENT_TYPE_UNHAPPY_FACE) {
			mData.put(JSON_EVENT_TYPE,"marked");
			
			if(eventSubtypeId == EVENT_SUBTYPE_NO_SERVICE) {
				mData.put(JSON_MARKED_TYPE,"NO_SERVICE");
			} else if(eventSubtypeId == EVENT_SUBTYPE_NO_DATA) {
				mData.put(JSON_MARKED_TYPE,"NO_DATA");
			} else if(eventSubtypeId == EVENT_SUBTYPE_DROPPED_CALL) {
				mData.put(JSON_MARKED_TYPE,"DROPPED_CALL");
			} else if(eventSubtypeId == EVENT_SUBTYPE_SLOW_DATA) {
				mData.put(JSON_MARKED_TYPE,"SLOW_DATA");
			} else if(eventSubtypeId == EVENT_SUBTYPE_BAD_QUALITY) {
				mData.put(JSON_MARKED_TYPE,"BAD_QUALITY");
			} else if(eventSubtypeId == EVENT_SUBTYPE_USER_SPECIFIED) {
				mData.put(JSON_MARKED_TYPE,"USER_SPECIFIED");
			} else if(eventSubtypeId == EVENT_SUBTYPE_CALL_SETUP_FAILURE) {
				mData.put(JSON_MARKED_TYPE,"CALL_SETUP_FAIL");
			}
			
		} else if(eventTypeId == EVENT_TYPE_ALERT_START) {
			// "auto" is written first, and the two call branches below overwrite it with "call". A
			// call alert therefore carries JSON_CALL_TYPE and no JSON_AUTO_TYPE, and
			// setAssociatedUid relies on that to pick the linked-uid key.
			mData.put(JSON_EVENT_TYPE,"auto");
			
			if(eventSubtypeId == EVENT_SUBTYPE_NO_SERVICE) {
				mData.put(JSON_AUTO_TYPE,"NO_SERVICE_START");
			} else if(eventSubtypeId == EVENT_SUBTYPE_NO_DATA) {
				mData.put(JSON_AUTO_TYPE,"NO_DATA_START");
			} else if(eventSubtypeId == EVENT_SUBTYPE_ROAMING) {
				mData.put(JSON_AUTO_TYPE,"ROAMING_START");
			} else if(eventSubtypeId == EVENT_SUBTYPE_EMERGENCY_SERVICE) {
				mData.put(JSON_AUTO_TYPE,"EMERGENCY_SERVICE_START");
			} else if(eventSubtypeId == EVENT_SUBTYPE_CALL) {
				mData.put(JSON_EVENT_TYPE,"call");
				mData.put(JSON_CALL_TYPE, "call_start");
			} else if(eventSubtypeId == EVENT_SUBTYPE_RINGING_CALL) {
				mData.put(JSON_EVENT_TYPE,"call");
				mData.put(JSON_CALL_TYPE, "ringing_call_start");
			}
		} else if(eventTypeId == EVENT_TYPE_ALERT_END) {
			mData.put(JSON_EVENT_TYPE,"auto");
			
			if(eventSubtypeId == EVENT_SUBTYPE_NO_SERVICE) {
				mData.put(JSON_AUTO_TYPE,"NO_SERVICE_END");
			} else if(eventSubtypeId == EVENT_SUBTYPE_NO_DATA) {
				mData.put(JSON_AUTO_TYPE,"NO_DATA_END");
			} else if(eventSubtypeId == EVENT_SUBTYPE_ROAMING) {
				mData.put(JSON_AUTO_TYPE,"ROAMING_END");
			} else if(eventSubtypeId == EVENT_SUBTYPE_EMERGENCY_SERVICE) {
				mData.put(JSON_AUTO_TYPE,"EMERGENCY_SERVICE_END");
			} else if(eventSubtypeId == EVENT_SUBTYPE_CALL) {
				mData.put(JSON_EVENT_TYPE,"call");
				mData.put(JSON_CALL_TYPE, "call_end_success");
			} else if(eventSubtypeId == EVENT_SUBTYPE_DROPPED_CALL) {
				mData.put(JSON_EVENT_TYPE,"call");
				mData.put(JSON_CALL_TYPE, "call_end_dropped");
			} else if(eventSubtypeId == EVENT_SUBTYPE_PROBLEM_CALL) {
				mData.put(JSON_EVENT_TYPE,"call");
				mData.put(JSON_CALL_TYPE, "call_end_problem");
			} else if(eventSubtypeId == EVENT_SUBTYPE_CALL_SETUP_FAILURE) {
				mData.put(JSON_EVENT_TYPE,"call");
				mData.put(JSON_CALL_TYPE, "call_setup_fail");
			} else if(eventSubtypeId == EVENT_SUBTYPE_RINGING_CALL) {
				mData.put(JSON_EVENT_TYPE,"call");
				mData.put(JSON_CALL_TYPE, "ringing_call_end_success");
			}
		} else if(eventTypeId == EVENT_TYPE_MANUAL_REPORT) {
			// Manual reports get a JSON type only for these four subtypes; the browser test sets
			// no secondary type field, because its results travel in JSON_BROWSER_TEST_RESULTS.
			if(eventSubtypeId == EVENT_SUBTYPE_SPEED_TEST) {
				mData.put(JSON_EVENT_TYPE,"speedtest");
				mData.put(JSON_SPEEDTEST_TYPE, "SPEEDTEST");
			} else if(eventSubtypeId == EVENT_SUBTYPE_SPEED_TEST_AGCOM) {
				mData.put(JSON_EVENT_TYPE,"speedtestag");
				mData.put(JSON_SPEEDTESTAG_TYPE, "SPEEDTESTAG");
			} else if(eventSubtypeId == EVENT_SUBTYPE_WIFI_CONNECTED) {
				mData.put(JSON_EVENT_TYPE,"wifi");
				mData.put(JSON_WIFI_TYPE, "CONNECTED");
			} else if(eventSubtypeId == EVENT_SUBTYPE_BROWSER_TEST) {
				mData.put(JSON_EVENT_TYPE,"httppageload");
			} 
		} else if(eventTypeId == EVENT_TYPE_SMS) {
			mData.put(JSON_EVENT_TYPE,"sms");
		} else if(eventTypeId == EVENT_TYPE_SMS_TEST) {
			mData.put(JSON_EVENT_TYPE,"smstest");
		} else if(eventTypeId == EVENT_TYPE_NETWORK_CHANGE) {
			mData.put(JSON_EVENT_TYPE,"network_change");
			if(eventSubtypeId == EVENT_SUBTYPE_NETWORK_MNC_CHANGE) {
				mData.put(JSON_NETWORK_CHANGE_TYPE,"mnc_change");
			} else if(eventSubtypeId == EVENT_SUBTYPE_NETWORK_CELL_CHANGE) {
				mData.put(JSON_NETWORK_CHANGE_TYPE,"cell_change");
			} else if(eventSubtypeId == EVENT_SUBTYPE_NETWORK_SIGNAL_CHANGE) {
				mData.put(JSON_NETWORK_CHANGE_TYPE,"signal_change");
			} else if(eventSubtypeId == EVENT_SUBTYPE_FIRST_ROAMING_INTERNET) {
				mData.put(JSON_NETWORK_CHANGE_TYPE,"first_roaming_internet");
			}
		} else if(eventTypeId == EVENT_TYPE_DATA_SESSION) {
			mData.put(JSON_EVENT_TYPE,"data_session");
		} else if(eventTypeId == EVENT_TYPE_EMAIL_TEST) {
			mData.put(JSON_EVENT_TYPE,"emailtest");
		} else if(eventTypeId == EVENT_TYPE_TEST_GROUP) {
			mData.put(JSON_EVENT_TYPE,"testgroup");
			if(eventSubtypeId == EVENT_SUBTYPE_TEST_GROUP_ON_DEMAND) {
				mData.put(JSON_TEST_GROUP_TYPE,"on_demand");
			} else if(eventSubtypeId == EVENT_SUBTYPE_TEST_GROUP_SCHEDULED) {
				mData.put(JSON_TEST_GROUP_TYPE,"scheduled");
			}
		} else if(eventTypeId == EVENT_TYPE_QUEST_TEST_GROUP) {
			mData.put(JSON_EVENT_TYPE,"quest_testgroup");
			// Any subtype other than POI or ROI, EVENT_SUBTYPE_NONE included, falls through to the
			// "quest" type.
			if(eventSubtypeId == EVENT_SUBTYPE_QUEST_TEST_GROUP_POI) {
				mData.put(JSON_QUEST_TEST_GROUP_TYPE,"poi");
			} else if(eventSubtypeId == EVENT_SUBTYPE_QUEST_TEST_GROUP_ROI) {
				mData.put(JSON_QUEST_TEST_GROUP_TYPE,"roi");
			} else {
				mData.put(JSON_QUEST_TEST_GROUP_TYPE,"quest");
			}
		} else if(eventTypeId == EVENT_TYPE_VIDEO_TEST) {
			mData.put(JSON_EVENT_TYPE,"videostreamtest");
		} else if(eventTypeId == EVENT_TYPE_YOUTUBE_TEST) {
			mData.put(JSON_EVENT_TYPE,"youtubetest");			
		} else if(eventTypeId == EVENT_TYPE_VIDEO_TEST_V2) {
			mData.put(JSON_EVENT_TYPE,"videostreamtestv2");			
		}
		// Runs last so the UID hash includes the type and subtype ids just stored; called before
		// the puts, it would hash the previous ids, or 0 and 0 on a fresh instance.
		generateUid();
	}

	/**
	 * Unlike the put methods, leaves the UID and time stamp unchanged.
	 */
	public void setIsIndoors(boolean isIndoors) {
		mData.put(IS_INDOORS, isIndoors);
	}

	/**
	 * Refreshes the time stamp fields and generates a unique ID from the time, the device ID
	 * (or a random code if there is none) and the event type and subtype.
	 */
	public void generateUid() {
		// The UID input is the seed, then the time, then the type id and subtype id, appended as
		// decimal text.
		StringBuilder uid = new StringBuilder();
		// One clock reading feeds the stored time stamp, the zone offset and the UID, so all three
		// refer to the same instant.
		long t = BralatroTools.currentTimeMillis();
		mData.put(TIME_STAMP, t);
		mData.put(TIME_STAMP_STRING, BralatroTools.utcToSafeTimestamp(t));
		TimeZone tz = TimeZone.getDefault();
		// getOffset at t includes daylight saving in effect at that instant, not just the zone's
		// raw offset.
		int offset = tz.getOffset(t);
		mData.put(TIME_STAMP_ZONE, offset);
		// The cast needs DEVICE_ID, if present, to hold a String; any other stored type throws
		// ClassCastException here.
		String deviceId = (String)mData.get(DEVICE_ID);
		if(deviceId != null) {
			uid.append(deviceId);
		} else {
			// Ten digits from 0 to 9, such as 4071938265, drawn fresh on each call. Without a
			// device id, the UID therefore changes on every call, even within the same
			// millisecond.
			Random rnd = new Random();
			StringBuffer randomCode = new StringBuffer();
			for(int i=0;i<10;i++) {
				randomCode.append(rnd.nextInt(10));
			}
			uid.append(randomCode.toString());
		}
		// With device id "D1", t = 1700000000000, type 7 and subtype 12, the hashed text is
		// "D11700000000000712".
		uid.append(t);
		int eventTypeId = getInt(EVENT_TYPE_ID,0);
		int eventSubtypeId = getInt(EVENT_SUBTYPE_ID,0);
		uid.append(eventTypeId);
		uid.append(eventSubtypeId);
		// The hashed text goes through BralatroTools.sha256HashInBytes, and the digest bytes go
		// through bytesToBase64; the result is the stored UID string.
		byte[] uidBytes = BralatroTools.sha256HashInBytes(uid.toString());
		String uidBase64 = BralatroTools.bytesToBase64(uidBytes);
		// Written under both keys: EVENT_UID serves getUid, and JSON_EVENT_UID is the key
		// JSON_MAPPING sends as "uid".
		mData.put(EVENT_UID, uidBase64);
		mData.put(JSON_EVENT_UID, uidBase64);
	}

	/**
	 * Returns an empty string only when generateUid never ran, as with a copy made from a null
	 * source.
	 */
	public String getUid() {
		return getString(EVENT_UID,"");
	}

	/**
	 * Always stores LINKED_EVENT_UID, which has no JSON row. It also fills the call or auto
	 * linked-uid field, whichever type field setEventType left; the call type is checked first. A
	 * null uid throws NullPointerException from the map, and the UID is not regenerated.
	 */
	public void setAssociatedUid(String uid) {
		mData.put(LINKED_EVENT_UID, uid);
		if(mData.get(JSON_CALL_TYPE)!=null) {
			mData.put(JSON_CALL_LINKED_EVENT_UID, uid);
		} else if(mData.get(JSON_AUTO_TYPE)!=null) {
			mData.put(JSON_AUTO_LINKED_EVENT_UID, uid);
		}
	}

	/**
	 * Null or empty input is ignored. Otherwise the trimmed text is stored and the UID refreshed,
	 * so "  hi " is stored as "hi", and "   " is stored as "", which toJsonString then skips as an
	 * empty string.
	 */
	public void setMessage(String msg) {
		if(msg != null && msg.length() != 0) {
			mData.put(MESSAGE, msg.trim());
			generateUid();
		}
	}

	/**
	 * Splits a fix into the GPS or network key set according to its provider string. Values are
	 * converted to int where shown, and the UID is refreshed only when regenerateUid is true.
	 * Fields of the other provider are left unchanged.
	 */
	public void setLocation(Location l, boolean regenerateUid) {
		if(l != null) {
			try {
				// "gps" and "network" are the values of LocationManager.GPS_PROVIDER and
				// NETWORK_PROVIDER. Any other provider stores nothing, and a null provider throws
				// NullPointerException inside the try, which the empty catch swallows.
				if(l.getProvider().equals("gps")) {
					mData.put(GPS_LOCATION_LAT,l.getLatitude());
					mData.put(GPS_LOCATION_LON,l.getLongitude());
					// The cast truncates, so 35.9 m becomes 35. A fix without altitude, bearing or
					// accuracy stores 0, and after that getGpsLocation cannot tell 0 from missing.
					mData.put(GPS_LOCATION_ALT,l.hasAltitude()?(int)l.getAltitude():0);
					int speed = 0;
					if(l.hasSpeed()) {
						speed = (int)l.getSpeed();
						// Location.getSpeed is in metres per second, so 200.4 truncates to 200 and
						// is then capped at 127, while 12.8 becomes 12.
						if(speed > 127) {
							speed = 127;
						}
					}
					mData.put(GPS_LOCATION_SPEED,speed);
					mData.put(GPS_LOCATION_BEARING,l.hasBearing()?(int)l.getBearing():0);
					mData.put(GPS_LOCATION_ACCURACY,l.hasAccuracy()?(int)l.getAccuracy():0);
					mData.put(GPS_LOCATION_FIX_TIME,l.getTime());
					if(regenerateUid) {
						generateUid();
					}
				} else if(l.getProvider().equals("network")) {
					mData.put(NETWORK_LOCATION_LAT,l.getLatitude());
					mData.put(NETWORK_LOCATION_LON,l.getLongitude());
					mData.put(NETWORK_LOCATION_ACCURACY,l.hasAccuracy()?(int)l.getAccuracy():0);
					mData.put(NETWORK_LOCATION_FIX_TIME,l.getTime());
					if(regenerateUid) {
						generateUid();
					}
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Removes both GPS and network fix fields without touching the UID. Afterwards getGpsLocation
	 * and getNetworkLocation return points at latitude 0, longitude 0 with time 0.
	 */
	public void clearLocation() {
		try {
			mData.remove(NETWORK_LOCATION_LAT);
			mData.remove(NETWORK_LOCATION_LON);
			mData.remove(NETWORK_LOCATION_ACCURACY);
			mData.remove(NETWORK_LOCATION_FIX_TIME);
			mData.remove(GPS_LOCATION_LAT);
			mData.remove(GPS_LOCATION_LON);
			mData.remove(GPS_LOCATION_ACCURACY);
			mData.remove(GPS_LOCATION_FIX_TIME);
			mData.remove(GPS_LOCATION_SPEED);
			mData.remove(GPS_LOCATION_BEARING);
			mData.remove(GPS_LOCATION_ALT);
		} catch (Exception e) {

		}
	}

	/**
	 * Removes the serving-cell identity, signal and neighbour fields, so afterwards hasCidLac is
	 * false and getCid, getLac and getTac return -1. NETWORK_TYPE, CELL_LOCATION_TIME,
	 * SIGNAL_STRENGTH_BARS, SIGNAL_STRENGTH_LEVEL and SIGNAL_LTE_RSRP stay in place.
	 */
	public void clearCellLocation() {
		try {
			mData.remove(CELL_LOCATION_GSM_CID);
			mData.remove(CELL_LOCATION_GSM_LAC);
			mData.remove(CELL_LOCATION_GSM_TAC);
			mData.remove(CELL_LOCATION_GSM_RNC);
			mData.remove(CELL_LOCATION_GSM_PSC);
			mData.remove(CELL_LOCATION_GSM_MCC);
			mData.remove(CELL_LOCATION_GSM_MNC);
			mData.remove(CELL_LOCATION_TYPE);
			mData.remove(SIGNAL_STRENGTH);
			mData.remove(SIGNAL_LTE_CQI);
			mData.remove(SIGNAL_LTE_RSRQ);
			mData.remove(SIGNAL_LTE_RSSNR);
			mData.remove(SIGNAL_GSM_BIT_ERROR_RATE);
			mData.remove(SIGNAL_GSM_ECNO);
			mData.remove(CELL_NEIGHBOURS);
			mData.remove(CELL_LOCATION_GSM_ARFCN);
			mData.remove(CELL_LOCATION_GSM_BSIC);
			mData.remove(CELL_LOCATION_GSM_PCI);
			mData.remove(CELL_LOCATION_GSM_RNC);
			mData.remove(CELL_LOCATION_GSM_RAC);
			mData.remove(CELL_LOCATION_GSM_RSSI);
		} catch (Exception e) {
			
		}
	}

	/**
	 * Every two-argument put also refreshes TIME_STAMP and the UID. Code that writes many fields
	 * can pass false to the three-argument form and call generateUid once at the end.
	 */
	public void putString(String k, String s) {
		putString(k,s,true);
	}

	/**
	 * A null key or value is ignored silently, because the map would reject it. The UID is
	 * refreshed only after a value is actually stored.
	 */
	public void putString(String k, String s, boolean regenerateUid) {
		if(k != null && s != null) {
			mData.put(k, s);
			if(regenerateUid) {
				generateUid();
			}
		}
	}

	public void putInt(String k, int i) {
		putInt(k,i,true);
	}

	/**
	 * The int is stored boxed as Integer; getLong, getFloat and getDouble can still read it back,
	 * because they accept any Number.
	 */
	public void putInt(String k, int i, boolean regenerateUid) {
		if(k != null) {
			mData.put(k, i);
			if(regenerateUid) {
				generateUid();
			}
		}
	}

	public void putLong(String k, long l) {
		putLong(k,l,true);
	}

	/**
	 * Stored as Long. getInt on this key truncates it to 32 bits, so 4294967297 reads back as 1.
	 */
	public void putLong(String k, long l, boolean regenerateUid) {
		if(k != null) {
			mData.put(k, l);
			if(regenerateUid) {
				generateUid();
			}
		}
	}

	public void putBoolean(String k, boolean b) {
		putBoolean(k,b,true);
	}

	/**
	 * Stored as Boolean, the only type getBoolean accepts; getString reads it as "true" or
	 * "false".
	 */
	public void putBoolean(String k, boolean b, boolean regenerateUid) {
		if(k != null) {
			mData.put(k, b);			
			if(regenerateUid) {
				generateUid();
			}
		}
	}

	public void putDouble(String k, double d) {
		putDouble(k,d,true);
	}

	/**
	 * Stored as Double. getInt truncates toward zero, so 3.9 reads back as 3 and -3.9 as -3.
	 */
	public void putDouble(String k, double d, boolean regenerateUid) {
		if(k != null) {
			mData.put(k, d);
			if(regenerateUid) {
				generateUid();
			}
		}
	}

	/**
	 * WARNING: do not use unless you know what you are doing!
	 */
	public void putObject(String k, Object o) {
		// Stores o unchanged. toJsonString passes such values straight to JSONObject.put, and the
		// copy constructor keeps only the types it lists, so other objects are lost when the
		// collection is copied.
		putObject(k,o,true);
	}

	/**
	 * WARNING: do not use unless you know what you are doing!
	 */
	public void putObject(String k, Object o, boolean regenerateUid) {
		if(k != null && o != null) {
			mData.put(k, o);
			if(regenerateUid) {
				generateUid();
			}
		}
	}

	/**
	 * WARNING: do not use unless you know what you are doing!
	 */
	public Object get(String key) {
		// Returns the stored object without conversion, or null when the key is absent; a null key
		// throws NullPointerException from the map.
		return mData.get(key);
	}

	/**
	 * WARNING: do not use unless you know what you are doing!
	 */
	public Object remove(String key) {
		// Unlike the put methods, removal leaves the UID and time stamp unchanged.
		return mData.remove(key);
	}

	/**
	 * Data retrieval helper methods
	 * 
	 * @param key
	 * @param defaultValue
	 */

	public long getLong(String key, long defaultValue) {
		// Any Number converts through longValue, so a Double 7.8 gives 7. A value stored as text,
		// such as "42", does not count as a Number, so the default is returned.
		long result = defaultValue;

		Object o = mData.get(key);

		if(o != null && o instanceof Number) {
			result = ((Number)o).longValue();
		}

		return result;
	}

	public long getLong(String key) {
		return getLong(key,0);
	}

	/**
	 * Converts through intValue, which truncates fractions and keeps only the low 32 bits of a
	 * Long; absent keys and non-numeric values give defaultValue.
	 */
	public int getInt(String key, int defaultValue) {
		int result = defaultValue;

		Object o = mData.get(key);

		if(o != null && o instanceof Number) {
			result = ((Number)o).intValue();
		}

		return result;
	}

	public int getInt(String key) {
		return getInt(key,0);
	}

	/**
	 * Converts any stored Number to float, so an Integer accuracy of 15 reads as 15.0f;
	 * getGpsLocation relies on this for speed, bearing and accuracy.
	 */
	public float getFloat(String key, float defaultValue) {
		float result = defaultValue;

		Object o = mData.get(key);

		if(o != null && o instanceof Number) {
			result = ((Number)o).floatValue();
		}

		return result;
	}

	public float getFloat(String key) {
		return getFloat(key,0);
	}

	/**
	 * Any stored Number converts to double. Absent or non-numeric values give defaultValue, which
	 * getGpsLocation sets to Double.MAX_VALUE to mark a missing altitude.
	 */
	public double getDouble(String key, double defaultValue) {
		double result = defaultValue;

		Object o = mData.get(key);

		if(o != null && o instanceof Number) {
			result = ((Number)o).doubleValue();
		}

		return result;
	}

	public double getDouble(String key) {
		return getDouble(key,0);
	}

	/**
	 * Any non-null value is returned through toString, so an Integer 5 gives "5" and a Boolean
	 * gives "true". defaultValue is returned only when the key is absent, and it may itself be
	 * null, as in isInService.
	 */
	public String getString(String key, String defaultValue) {
		Object o = mData.get(key);
		if(o != null) {
			if(o instanceof String) {
				o = (String)o;
			} else {
				o = o.toString();
			}
		} else {
			o = defaultValue;
		}
		return (String)o;
	}

	public String getString(String key) {
		return getString(key,"");
	}

	/**
	 * Only a stored Boolean counts: the string "true" or the number 1 gives defaultValue.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		boolean result = defaultValue;

		Object o = mData.get(key);

		if(o != null && o instanceof Boolean) {
			result = (Boolean)o;
		}

		return result;
	}
	
	public boolean getBoolean(String key) {
		return getBoolean(key,false);
	}

	/**
	 * Delegates to BralatroLocationManager. getBestLocation treats 0 as keeping the GPS fix, 1 as
	 * taking the network fix, and any other value as having no usable fix.
	 */
	public static int compareLocations(Location gpsLoc, Location netLoc) {
		return BralatroLocationManager.compareLocations(gpsLoc, netLoc);
	}

	public static int compareLocationsForNavigation(Location gpsLoc, Location netLoc) {
		return BralatroLocationManager.compareLocationsForNavigation(gpsLoc, netLoc);
	}

	/**
	 * @return the location object for gps stored in the data collection
	 */
	public synchronized Location getGpsLocation() {
		// Float.MAX_VALUE and Double.MAX_VALUE serve as markers for a missing field, and the
		// matching setter is skipped for them. Any stored value, even 0 from setLocation, is
		// applied.
		long gpsTime = getLong(GPS_LOCATION_FIX_TIME,0);
		float gpsAccuracy = getFloat(GPS_LOCATION_ACCURACY,Float.MAX_VALUE);
		float gpsSpeed = getFloat(GPS_LOCATION_SPEED,Float.MAX_VALUE);
		double gpsAlt = getDouble(GPS_LOCATION_ALT,Double.MAX_VALUE);
		float gpsBearing = getFloat(GPS_LOCATION_BEARING,Float.MAX_VALUE);
		
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l = new Location(LocationManager.GPS_PROVIDER);
		// Missing coordinates become 0, so a collection with no GPS fix still yields a Location at
		// 0,0 with time 0, never null.
		l.setLatitude(getDouble(GPS_LOCATION_LAT,0));
		l.setLongitude(getDouble(GPS_LOCATION_LON,0));
		l.setTime(gpsTime);
		if(gpsAccuracy<Float.MAX_VALUE) l.setAccuracy(gpsAccuracy);
		if(gpsSpeed<Float.MAX_VALUE) l.setSpeed(gpsSpeed);
		if(gpsAlt<Double.MAX_VALUE) l.setAltitude(gpsAlt);
		if(gpsBearing<Float.MAX_VALUE) l.setBearing(gpsBearing);

		return l;
	}

	/**
	 * @return the location object for network stored in the data collection
	 */
	public synchronized Location getNetworkLocation() {
		// Built the same way as the GPS point: coordinates and time default to 0, and accuracy is
		// set only when stored.
		long netTime = getLong(NETWORK_LOCATION_FIX_TIME,0);
		float netAccuracy = getFloat(NETWORK_LOCATION_ACCURACY,Float.MAX_VALUE);
		
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(getDouble(NETWORK_LOCATION_LAT,0));
		l.setLongitude(getDouble(NETWORK_LOCATION_LON,0));
		l.setTime(netTime);
		if(netAccuracy<Float.MAX_VALUE) l.setAccuracy(netAccuracy);

		return l;
	}

	/**
	 *	Provides the best of the stored GPS and network locations.
	 *	NOTE: this can be null. 
	 *   
	 * @return the best location
	 */
	public synchronized Location getBestLocation() {
		// Builds both stored points, which are never null even when absent, and lets
		// compareLocations pick. Any exception is logged and gives null.
		Location loc = null;
		try {
			loc = getGpsLocation();
			Location netLoc = getNetworkLocation();
			// Returning 0 keeps the GPS point, 1 switches to the network point, and any other
			// value gives null.
			int comp = compareLocations(loc,netLoc);
			if(comp != 0) {
				if(comp == 1) {
					loc = netLoc;
				} else {
					loc = null;
				}
			}
		} catch(Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
			loc = null;
		}
		return loc;
	}

	/**
	 *	Provides the best of the stored GPS and network locations for use in navigation.
	 *	NOTE: this can be null. 
	 *   
	 * @return the best location
	 */
	public synchronized Location getBestLocationForNavigation() {
		// Same flow as getBestLocation; only the comparison rule in compareLocationsForNavigation
		// differs.
		Location loc = null;
		try {
			loc = getGpsLocation();
			Location netLoc = getNetworkLocation();
			int comp = compareLocationsForNavigation(loc,netLoc);
			if(comp != 0) {
				if(comp == 1) {
					loc = netLoc;
				} else {
					loc = null;
				}
			}
		} catch(Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
			loc = null;
		}
		return loc;
	}
	
	/**
	 * LTE, matched ignoring case, needs only a positive cid; any other type, or none, needs both a
	 * positive cid and lac. A missing value reads as -1. So "LTE" with cid 12345 and no lac gives
	 * true, while "GSM" with cid 12345 and no lac gives false.
	 */
	public boolean hasCidLac() {
		int cid = getInt(CELL_LOCATION_GSM_CID, -1);
		int lac = getInt(CELL_LOCATION_GSM_LAC, -1);

		if (getString(CELL_LOCATION_TYPE, "").equalsIgnoreCase("lte"))
			return (cid > 0);
		else
			return (cid > 0 && lac > 0);
	}

	/**
	 * Like the getters below, returns -1 when the field is absent or not numeric, so callers can
	 * tell a missing value from 0.
	 */
	public int getCid() {
		return getInt(CELL_LOCATION_GSM_CID, -1);
	}

	public int getLac() {
		return getInt(CELL_LOCATION_GSM_LAC, -1);
	}

	public int getTac() {
		return getInt(CELL_LOCATION_GSM_TAC, -1);
	}

	public int getNetworkMcc() {
		return getInt(CELL_LOCATION_GSM_MCC, -1);
	}

	public int getNetworkMnc() {
		return getInt(CELL_LOCATION_GSM_MNC, -1);
	}

	/**
	 * Returns -1 only when generateUid never stored a time, as in a copy made from a null source.
	 */
	public long getTimestamp() {
		return getLong(TIME_STAMP, -1);
	}
	
	
	/**
	 * Kept for API compatibility; both CSV methods always return an empty string.
	 */
	@Deprecated
	public synchronized String toCsvString() {
		return "";
	}
	
	@Deprecated
	public synchronized String getCsvHeaderFieldsString() {
		return "";
	}
	
	/**
	 * Returns a string representation of the DataCollection 
	 * @return JSON string
	 */
	public synchronized String toJsonString() {
		// Compact output with no indentation.
		return toJsonString(false);
	}


	/**
	 * Returns a string representation of the DataCollection 
	 * @param addNewlines = whether to add a nice indent 
	 * @return JSON string
	 */
	public synchronized String toJsonString(boolean addNewlines) {
		// For each stored key, finds its JSON_MAPPING row, skips unmapped keys, and writes the
		// value at top level or into its group object. Most strings and lists are written only
		// when non-empty, and array-text keys are parsed into real arrays. A failure on one key is
		// logged, and that key alone is left out.
		JSONObject json = new JSONObject();

		for(String key:((AbstractMap<String,Object>)mData).keySet()) {
			Object o = mData.get(key);

			String jsonKey = null;
			String jsonGroup = null;

			// A linear scan per key, with the first matching row winning; the cost grows with the
			// number of stored keys times the number of mapping rows.
			for(int i=0;i<JSON_MAPPING.length;i++) {
				if(JSON_MAPPING[i][0].equals(key)) {
					jsonKey = JSON_MAPPING[i][1];
					jsonGroup = JSON_MAPPING[i][2];
					break;
				}
			}

			// The map cannot hold null values, so in practice only unmapped keys are skipped here.
			if(o != null && jsonKey != null) {
				try {
					JSONObject jsonGroupObject = null;

					if(jsonGroup == null) {
						// Text that does not parse as a JSON array throws; the catch below logs
						// it, and the key is left out of the output.
						if(key.equals(JSON_BROWSER_TEST_RESULTS)) {
							if(o instanceof String) {
								JSONArray arr = new JSONArray((String)o);
								json.put(jsonKey,arr);
							}
						} else if(key.equals(JSON_VENDOR_BESPOKE)) {
							if(o instanceof String) {
								// For example, the text {"key":"extra","level":3} puts
								// "extra":{"level":3} at the top level of the output.
								JSONObject extrasObj = new JSONObject((String)o);	
								String extrasKey = extrasObj.optString("key");

								if(extrasKey != null)
								{
									extrasObj.remove("key");								
									json.put(extrasKey, extrasObj);
								}
							}
						} else {
							// Empty strings are dropped, and neighbour and Wi-Fi lists appear only
							// when they have entries; numbers, booleans and other objects go in
							// unchanged.
							if(o instanceof String) {
								if(((String)o).length() > 0) {
									json.put(jsonKey,o);
								}
							} else if(o instanceof NeighbouringCellList) {
								if(((NeighbouringCellList)o).size() > 0) {
									json.put(jsonKey, ((NeighbouringCellList)o).toJsonArray());
								}
							} else if(o instanceof WifiScanList) {
								if(((WifiScanList)o).size() > 0) {
									json.put(jsonKey, ((WifiScanList)o).toJsonArray());
								}
							} else {
								json.put(jsonKey,o);
							}
						}
					} else {
						// The group object is fetched or created and attached before the value is
						// checked. If parsing then fails, or the string is empty, the group can
						// appear in the output with no fields.
						if(json.has(jsonGroup)) {
							jsonGroupObject = json.getJSONObject(jsonGroup);
						} else {
							jsonGroupObject = new JSONObject();
							json.put(jsonGroup, jsonGroupObject);
						}
						
						// These keys hold JSON array strings that are embedded as arrays
						if(key.equals(JSON_CALL_SERVICE_TRACKER_POINTS) ||
						   key.equals(JSON_TEST_GROUP_UIDS) || 
						   key.equals(JSON_QUEST_TEST_GROUP_UIDS) ||
						   key.equals(JSON_VIDEO_TEST_TESTS) ||
						   key.equals(JSON_DATA_DOWNLOAD_POINTS) ||
						   key.equals(JSON_DATA_UPLOAD_POINTS) ||
						   key.equals(JSON_VIDEO_TEST_DOWNLOAD_POINTS) ||
						   key.equals(JSON_QUEST_TEST_GROUP_ROUTE_WAYPOINTS)
						   ) {
							// A non-string value under one of these keys is dropped, and invalid
							// array text throws into the catch below, which drops just this key.
							if(o instanceof String) {
								JSONArray arr = new JSONArray((String)o);							
								jsonGroupObject.put(jsonKey,arr);
							}
						} else {
							// Inside a group, empty strings are dropped too, while numbers and
							// booleans go in as stored, such as "latitude":51.5 under
							// gps_location.
							if(o instanceof String) {
								if(((String)o).length() > 0) {
									jsonGroupObject.put(jsonKey,o);
								}
							} else {
								jsonGroupObject.put(jsonKey,o);
							}
						}
					}
				} catch (Exception e) {
					// Logged under this class's name; the loop goes on with the next key, so one
					// bad value does not lose the whole event.
					BralatroTools.logException(this.getClass().getName(), e);
				}
			}
		}
		
		String s;
		// Indents nested levels by four spaces. If pretty printing throws, the compact form is
		// used instead.
		if(addNewlines) {
			try {
				s = json.toString(4);
			} catch (Exception e) {
				s = json.toString();
			}
		} else {
			s = json.toString();
		}
		
		return s;
	}

	/**
	 * Exact, case-sensitive match on "in_service"; a missing state gives false.
	 */
	public boolean isInService() {
		String ss = getString(SERVICE_STATE, null);
		return (ss != null) && (ss.equals(SERVICE_STATE_IN_SERVICE));
	}

	/**
	 * Returns -1 when no signal strength is stored or the stored value is not numeric.
	 */
	public int getSignal() {
		int sig = getInt(SIGNAL_STRENGTH, -1);
		return sig;
	}

	/**
	 * Null when NETWORK_TYPE is absent; a stored non-string value comes back through toString.
	 */
	public String getNetworkType() {
		final String cellularType = getString(NETWORK_TYPE, null);
		return cellularType;
	}


	/**
	 * Reads CELL_LOCATION_TYPE, not NETWORK_TYPE. "lte" gives 4 and "umts" gives 3, both ignoring
	 * case. Absence gives 0, and any other value, an empty string included, gives 2.
	 */
	public int getNetworkTypeGeneration() {
		int NETWORK_UNKNOWN = 0;
		String cellularType = getString(CELL_LOCATION_TYPE, null);
		int cellularTypeInt;

		if (cellularType == null)
			cellularTypeInt = NETWORK_UNKNOWN;
		else if (cellularType.equalsIgnoreCase("lte"))
			cellularTypeInt = 4;
		else if (cellularType.equalsIgnoreCase("umts"))
			cellularTypeInt = 3;
		else
			cellularTypeInt = 2;
		
		return cellularTypeInt;
	}

	/**
	 * Case-insensitive match on "telephony_off", so "TELEPHONY_OFF" also counts; a missing state
	 * gives false.
	 */
	public boolean isInFlightMode() {
		String ss = getString(SERVICE_STATE, null);
		
		return (ss != null) ? ss.equalsIgnoreCase(SERVICE_STATE_TELEPHONY_OFF) : false;
	}

	/**
	 * Returns the raw stored state string, or null when none has been stored.
	 */
	public String getServiceState() {
		String ss = getString(SERVICE_STATE, null);
		return ss;
	}
}
