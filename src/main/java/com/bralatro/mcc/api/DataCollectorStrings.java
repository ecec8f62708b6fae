/*
 * Turns integer codes from telephony, connectivity and battery state into readable labels by using
 * each code as an index into a string array, so an entry's position is the code it names. Codes
 * outside an array's range give "Unknown (n)", except the battery AC status, which gives
 * "Unplugged", and the preferred network mode, which gives "UNKNOWN". NetworkInfo.State values are
 * matched by comparison instead of by index.
 */
package com.bralatro.mcc.api;

import android.net.NetworkInfo;

public class DataCollectorStrings {
	private static final String CALL_STATES[] = { 
		"idle", "ringing", "off_hook"};
	
	private static final String DATA_DIRECTIONS[] = { "No traffic", "Receiving data", "Sending data", "Sending & receiving data", "Data connection active, physical link down"};
	
	private static final String CONNECTION_STATES[] = { "disconnected",
			"connecting", "connected", "suspended" };

	/**
	 * Indexed by the TelephonyManager network type value, from NETWORK_TYPE_UNKNOWN (0) to
	 * NETWORK_TYPE_HSPAP (15); any code of 16 or more maps to "Unknown (n)".
	 */
	private static final String NETWORK_TYPES[] = { "Unknown", "GPRS", "EDGE",
		"UMTS", "CDMA", "EVDO rev. 0", "EVDO rev. A", "1xRTT", "HSDPA",
		"HSUPA", "HSPA", "iDen", "EVDO rev. B", "LTE", "eHRPD", "HSPAP" };

	/**
	 * Public and indexed by connection type code; no lookup method for it exists in this class, so
	 * callers must check the index range themselves.
	 */
	public static final String NETWORK_CONNECTION_TYPES[] =
		{ "Mobile", "WIFI", "Mobile (MMS)","Mobile (SUPL)",
		  "Mobile (DUN)", "Mobile (HIPRI)", "WIMAX", "Bluetooth", "Dummy", "Ethernet" };

	private static final String SIM_STATES[] = { "unknown", "absent",
			"pin_required", "puk_required", "network_locked", "ready" };

	private static final String SERVICE_STATES[] = { "in_service",
		"out_of_service", "emergency_only", "telephony_off" };
	
	private static final String BATTERY_STATUS[] = { "error", "unknown", "charging" ,"discharging", "not_charging", "full" };

    private static final String[] BATTERY_AC_STATUS = { "unplugged", "ac_power", "usb" };

    /**
     * The hex value beside each entry is its index and the mode code it stands for.
     */
    public final static String PREFERRED_NETWORK_MODES[] = {
        "GSM_WCDMA",                        // Value = 0x00
        "GSM_ONLY",                         // Value = 0x01
        "WCDMA_ONLY",                       // Value = 0x02
        "GSM_UMTS",                         // Value = 0x03
        "CDMA",                             // Value = 0x04
        "CDMA_NO_EVDO",                     // Value = 0x05
        "EVDO_NO_CDMA",                     // Value = 0x06
        "GLOBAL",                           // Value = 0x07
        "LTE_CDMA_EVDO",                    // Value = 0x08
        "LTE_GSM_WCDMA",                    // Value = 0x09
        "LTE_CDMA_EVDO_GSM_WCDMA",          // Value = 0x0A
        "LTE_ONLY",                         // Value = 0x0B
        "LTE_WCDMA"                         // Value = 0x0C
    };

	/**
	 * Example: 1 gives "ringing", while 7 or -1 give "Unknown (7)" and "Unknown (-1)".
	 */
	public static String getCallStateString(int state){
		String cState = "Unknown ("+state+")";
		if(state>=0&&state<CALL_STATES.length){
			cState = CALL_STATES[state];
		} 
		return cState;
	}
	
	public static String getDataDirectionString(int direction){
		String dDirection = "Unknown ("+direction+")";
		if(direction>=0&&direction<DATA_DIRECTIONS.length){
			dDirection = DATA_DIRECTIONS[direction];
		} 
		return dDirection;
	}
	
	public static String getDataConnectionStateString(int state){
		String cState = "Unknown ("+state+")";
		if(state>=0&&state<CONNECTION_STATES.length){
			cState = CONNECTION_STATES[state];
		} 
		return cState;
	}
	
	public static String getNetworkTypeString(int type){
		String nType = "Unknown ("+type+")";
		if(type>=0&&type<NETWORK_TYPES.length){
			nType = NETWORK_TYPES[type];
		} 
		return nType;
	}
	
	public static String getSimStateString(int state){
		String sState = "Unknown ("+state+")";
		if(state>=0&&state<SIM_STATES.length){
			sState = SIM_STATES[state];
		} 
		return sState;
	}
	
	public static String getServiceStateString(int state){
		String sState = "Unknown ("+state+")";
		if(state>=0&&state<SERVICE_STATES.length){
			sState = SERVICE_STATES[state];
		} 
		return sState;
	}
	
	public static String getBatteryStateString(int state){
		String bStatus = "Unknown ("+state+")";
		if(state>=0&&state<BATTERY_STATUS.length){
			bStatus = BATTERY_STATUS[state];
		} 
		return bStatus;
	}

	/**
	 * Out-of-range codes give "Unplugged" with a capital U, a different string from the
	 * "unplugged" label at index 0.
	 */
	public static String getBatteryACStatusString(int status){
        String bStatus = "Unplugged";
        if(status >= 0 && status < BATTERY_AC_STATUS.length){
            bStatus = BATTERY_AC_STATUS[status];
        } 
		return bStatus;
	}

	/**
	 * Any state not listed, including DISCONNECTED and UNKNOWN, gives "disconnected"; the argument
	 * must not be null, because equals() is called on it.
	 */
	public static String getNetworkInfoStateString(NetworkInfo.State netinfoState) {
		String state;
		if(netinfoState.equals(NetworkInfo.State.CONNECTED)) {
			state="connected";
		} else if (netinfoState.equals(NetworkInfo.State.CONNECTING)) {
			state="connecting";
		} else if (netinfoState.equals(NetworkInfo.State.DISCONNECTING)) {
			state="disconnecting";
		} else if (netinfoState.equals(NetworkInfo.State.SUSPENDED)) {
			state="suspended";
		} else {
			state="disconnected";
		}

		return state;
	}

    /**
     * Example: 0x0B gives "LTE_ONLY", and -1 or 13 give "UNKNOWN".
     */
    public static String getPreferredNetworkModeString(int preferredNetworkMode) {
        return (preferredNetworkMode < DataCollectorStrings.PREFERRED_NETWORK_MODES.length && preferredNetworkMode >= 0 ? DataCollectorStrings.PREFERRED_NETWORK_MODES[preferredNetworkMode] : "UNKNOWN");
    }
}
