/*
 * Answers single questions about the phone's radio and data links by asking TelephonyManager,
 * ConnectivityManager and WifiManager. No state is kept; every call looks the system service up
 * again. Failures and missing permissions are swallowed and reported as false, null or
 * NETWORK_TYPE_UNKNOWN, so a caller cannot tell a refused lookup from a negative answer.
 */
package com.bralatro.mcc.api.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.MccServiceSettings;

import java.lang.reflect.Method;

/**
 * Facts about the telephony and data connections of the device.
 */
public final class BralatroNetworkTools {

	private BralatroNetworkTools() {
	}

	public static TelephonyManager getTelephonyManager(Context c) {
		return (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * The TelephonyManager.NETWORK_TYPE_* of the current network. In debug mode a technology
	 * override (GPRS, HSDPA or LTE from the debug preferences) replaces it.
	 */
	public static int getNetworkType(Context c, TelephonyManager tm) {
		// The override applies only when debug mode is on and an override is set; 0 means none.
		if (MccServiceSettings.DEBUG_MODE_ENABLED && MccServiceSettings.OVERRIDE_TECHNOLOGY != 0) {
			return MccServiceSettings.OVERRIDE_TECHNOLOGY;
		}
		int type = TelephonyManager.NETWORK_TYPE_UNKNOWN;
		try {
			// A null manager is looked up here, so callers without a TelephonyManager at hand may
			// pass null.
			if (tm == null) {
				tm = getTelephonyManager(c);
			}
			// On API 24 and above the data network type is used first, and the voice network type
			// fills in when data reports unknown. Older platforms only have getNetworkType.
			if (android.os.Build.VERSION.SDK_INT >= 24) {
				type = tm.getDataNetworkType();
				if (type == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
					type = tm.getVoiceNetworkType();
				}
			} else {
				type = tm.getNetworkType();
			}
		} catch (Exception e) {
			// no READ_PHONE_STATE permission on newer platforms
			type = TelephonyManager.NETWORK_TYPE_UNKNOWN;
		}
		return type;
	}

	/**
	 * The NETWORK_TYPE_* subtype of the mobile data connection, or NETWORK_TYPE_UNKNOWN when
	 * mobile data is not connected.
	 */
	public static int getMobileDataConnectionType(Context c) {
		// getSubtype of the mobile NetworkInfo gives the technology, for example NETWORK_TYPE_LTE.
		NetworkInfo ni = getNetworkInfo(c, ConnectivityManager.TYPE_MOBILE);
		if (ni != null && ni.isConnected()) {
			return ni.getSubtype();
		}
		return TelephonyManager.NETWORK_TYPE_UNKNOWN;
	}

	public static boolean isWifiConnected(Context c) {
		NetworkInfo ni = getNetworkInfo(c, ConnectivityManager.TYPE_WIFI);
		return ni != null && ni.isConnected();
	}

	public static boolean isWifiEnabled(Context c) {
		try {
			// The WifiManager is taken from the application context rather than from the given
			// one.
			WifiManager wm = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wm != null && wm.isWifiEnabled();
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isMobileDataConnected(Context c) {
		NetworkInfo ni = getNetworkInfo(c, ConnectivityManager.TYPE_MOBILE);
		return ni != null && ni.isConnected();
	}

	public static boolean hasDataConnection(Context c) {
		try {
			ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
			// This asks for the active network of any type, so wifi or mobile both count.
			NetworkInfo ni = cm.getActiveNetworkInfo();
			return ni != null && ni.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isSimPresent(Context c) {
		try {
			int state = getTelephonyManager(c).getSimState();
			// Every state other than absent or unknown counts as present, so a PIN-locked or
			// not-ready SIM returns true.
			return state != TelephonyManager.SIM_STATE_ABSENT && state != TelephonyManager.SIM_STATE_UNKNOWN;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Calls the hidden TelephonyManager.isWifiCallingAvailable(); false when it is missing or
	 * refused.
	 */
	public static boolean isWifiCallingActive(TelephonyManager tm) {
		if (tm == null) {
			return false;
		}
		try {
			// getMethod finds only public methods. Any Throwable, including a SecurityException
			// from invoke, makes the result false.
			Method m = tm.getClass().getMethod("isWifiCallingAvailable");
			Object result = m.invoke(tm);
			return (result instanceof Boolean) && ((Boolean) result).booleanValue();
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * The APN of the mobile data connection (its extra info), or null.
	 */
	public static String getApnName(Context c) {
		NetworkInfo ni = getNetworkInfo(c, ConnectivityManager.TYPE_MOBILE);
		// The APN is null when there is no mobile network info, and also whenever its extra info
		// is null.
		return (ni == null) ? null : ni.getExtraInfo();
	}

	/**
	 * Returns null on any exception, which the callers above treat as not connected.
	 */
	private static NetworkInfo getNetworkInfo(Context c, int type) {
		try {
			ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm.getNetworkInfo(type);
		} catch (Exception e) {
			return null;
		}
	}
}
