/*
 * Gathers stateless helpers that the rest of the SDK calls directly. The only shared state is the
 * clock offset: currentTimeMillis adds it to the device clock, and the two offset methods load it
 * from or save it to shared preferences. Logging calls forward to the BralatroLogger singleton at
 * a fixed level, so console and file output follow that logger's switches. Telephony lookups go
 * through BralatroNetworkTools and return null, a default or a sentinel when a permission or
 * platform method is missing. The reflection helpers report failure with Integer.MAX_VALUE or
 * false, while the MCC/MNC int parsers throw.
 */
package com.bralatro.mcc.api.tools;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpScheduler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers of the SDK: logging, time corrected by the server offset, device, SIM and
 * network facts, radio conversions, reflection, hashing and encoding.
 */
public final class BralatroTools {

	/**
	 * This is the key under which the offset is persisted in the SDK's shared preferences file,
	 * MccServiceSettings.SHARED_PREFERENCES_NAME.
	 */
	private static final String UTC_OFFSET_PREFERENCE_KEY = "utc_realtime_offset";
	/**
	 * bytesToHex indexes this string by nibble value, 0..15.
	 */
	private static final String HEX_DIGITS = "0123456789abcdef";

	// Server time minus device time in ms, set by the time sync (ReferenceTime)
	private static volatile long sUtcRealtimeOffset = 0;

	private BralatroTools() {
	}

	////////////////////////////////////////////////////////////////
	// Logging
	////////////////////////////////////////////////////////////////
	public static void log(String tag, String msg) {
		// Debug lines reach the console only when console logging is on.
		BralatroLogger.getInstance().log(BralatroLogger.LEVEL_DEBUG, tag, msg);
	}

	/**
	 * Each line is logged as its own entry; a null list logs nothing.
	 */
	public static void log(String tag, List<String> lines) {
		if (lines != null) {
			for (String line : lines) {
				log(tag, line);
			}
		}
	}

	public static void logInfo(String tag, String msg) {
		BralatroLogger.getInstance().log(BralatroLogger.LEVEL_INFO, tag, msg);
	}

	public static void logWarning(String tag, String msg) {
		BralatroLogger.getInstance().log(BralatroLogger.LEVEL_WARNING, tag, msg);
	}

	public static void logError(String tag, String msg) {
		BralatroLogger.getInstance().log(BralatroLogger.LEVEL_ERROR, tag, msg);
	}

	public static void logException(String tag, Throwable t) {
		BralatroLogger.getInstance().logException(tag, t);
	}

	////////////////////////////////////////////////////////////////
	// Time
	////////////////////////////////////////////////////////////////

	/**
	 * UTC now as the collection server sees it: the device clock plus the stored offset.
	 */
	public static long currentTimeMillis() {
		// Example: a device clock of 1000 with an offset of 250 gives 1250. Until an offset is
		// loaded or set the offset is 0, so this returns the raw device clock.
		return System.currentTimeMillis() + sUtcRealtimeOffset;
	}

	/**
	 * Call this at startup so an offset saved earlier survives a process restart; a missing key
	 * gives 0.
	 */
	public static void loadUtcRealtimeOffsetFromSharedPreferences(Context c) {
		try {
			SharedPreferences prefs = c.getSharedPreferences(MccServiceSettings.SHARED_PREFERENCES_NAME, 0);
			sUtcRealtimeOffset = prefs.getLong(UTC_OFFSET_PREFERENCE_KEY, 0);
		} catch (Exception e) {
			logException("BralatroTools", e);
		}
	}

	public static void updateUtcRealtimeOffset(long offsetMs, Context c) {
		// The in-memory value changes first, so it applies even if saving to preferences fails.
		// commit writes synchronously on the calling thread.
		sUtcRealtimeOffset = offsetMs;
		try {
			SharedPreferences prefs = c.getSharedPreferences(MccServiceSettings.SHARED_PREFERENCES_NAME, 0);
			prefs.edit().putLong(UTC_OFFSET_PREFERENCE_KEY, offsetMs).commit();
		} catch (Exception e) {
			logException("BralatroTools", e);
		}
	}

	/**
	 * The next multiple of intervalMs strictly after timeMs (timeMs itself for interval 0).
	 */
	public static long syncTime(long timeMs, long intervalMs) {
		return MccServiceRemoteSettingsHttpScheduler.syncTime(timeMs, intervalMs);
	}

	public static String utcToTimestamp(long utcMs) {
		return formatTime("yyyy-MM-dd HH:mm:ss.SSS", utcMs);
	}

	/**
	 * Timestamp without spaces, colons or dots, usable in a file name.
	 */
	public static String utcToSafeTimestamp(long utcMs) {
		return formatTime("yyyyMMdd_HHmmss_SSS", utcMs);
	}

	public static String utcToPrettyTimestamp(long utcMs) {
		return formatTime("d MMM yyyy HH:mm:ss", utcMs);
	}

	/**
	 * How long ago utcMs was, in words ("5 minutes ago").
	 */
	public static String utcToWordyTimestamp(long utcMs) {
		// Age is measured against the server-corrected clock. Example: an age of 59999 ms gives
		// "just now"; 3600000 ms gives 60 minutes, which becomes "1 hour ago"; 90000000 ms is 25
		// hours, which gives "1 day ago".
		long age = currentTimeMillis() - utcMs;
		if (age < 0) {
			return "in the future";
		}
		long seconds = age / 1000L;
		if (seconds < 60) {
			return "just now";
		}
		long minutes = seconds / 60L;
		if (minutes < 60) {
			return plural(minutes, "minute") + " ago";
		}
		long hours = minutes / 60L;
		if (hours < 24) {
			return plural(hours, "hour") + " ago";
		}
		return plural(hours / 24L, "day") + " ago";
	}

	/**
	 * A duration as "hh:mm:ss", with a day count in front when a day or longer ("2d 03:04:05").
	 */
	public static String ageToDigitString(long durationMs) {
		// Example: 183845000 ms is 183845 s, which is 2 days with 11045 s left, giving "2d
		// 03:04:05". A negative duration is formatted by its absolute value and gets a leading
		// "-". Sub-second parts are dropped.
		long seconds = Math.abs(durationMs) / 1000L;
		long days = seconds / 86400L;
		String s = String.format(Locale.US, "%02d:%02d:%02d", (seconds / 3600L) % 24L, (seconds / 60L) % 60L, seconds % 60L);
		if (days > 0) {
			s = days + "d " + s;
		}
		return (durationMs < 0) ? "-" + s : s;
	}

	private static String formatTime(String pattern, long utcMs) {
		// A new SimpleDateFormat is built on each call because instances are not thread-safe; it
		// formats in the device's default time zone.
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(utcMs));
	}

	private static String plural(long n, String unit) {
		// Only exactly 1 is singular: "1 minute", but "2 minutes".
		return n + " " + unit + (n == 1 ? "" : "s");
	}

	////////////////////////////////////////////////////////////////
	// System
	////////////////////////////////////////////////////////////////

	/**
	 * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process.
	 */
	public static int checkSelfPermission(Context c, String permission) {
		// A null context or permission is reported as denied without asking the platform.
		if (c == null || permission == null) {
			return PERMISSION_DENIED;
		}
		// The check is for this process's own pid and uid.
		return c.checkPermission(permission, Process.myPid(), Process.myUid());
	}

	public static void sendLocalBroadcast(Context c, Intent i) {
		// The broadcast reaches only receivers registered with LocalBroadcastManager inside this
		// app.
		LocalBroadcastManager.getInstance(c).sendBroadcast(i);
	}

	public static boolean inAirplaneMode(Context c) {
		try {
			// Below API 17 the flag lives in Settings.System; from 17 on it lives in
			// Settings.Global. A missing setting reads as 0, meaning off.
			if (Build.VERSION.SDK_INT < 17) {
				return Settings.System.getInt(c.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
			}
			return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isFlightModeEnabled(Context c) {
		return inAirplaneMode(c);
	}

	public static boolean isGpsEnabled(Context c) {
		try {
			LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
			return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			return false;
		}
	}

	////////////////////////////////////////////////////////////////
	// Device
	////////////////////////////////////////////////////////////////
	public static String getDeviceInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
	}

	public static String getDeviceLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * The lines of the radio log buffer, or null when it cannot be read (READ_LOGS is granted to
	 * system apps only on newer platforms).
	 */
	public static ArrayList<String> getDeviceRadioLog() {
		BufferedReader br = null;
		try {
			// The -d option makes logcat dump the radio buffer and exit, so the read loop ends at
			// EOF instead of blocking.
			java.lang.Process p = Runtime.getRuntime().exec(new String[] {"logcat", "-b", "radio", "-d"});
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			ArrayList<String> lines = new ArrayList<String>();
			String line;
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
			return lines;
		} catch (Exception e) {
			// Null means the dump could not be run or read; a readable but empty buffer gives an
			// empty list.
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e2) {}
			}
		}
	}

	public static String getBaseAppVersion(Context c) {
		PackageInfo pi = getPackageInfo(c);
		// The version name falls back to "0" when the package info or its version name is missing.
		return (pi == null || pi.versionName == null) ? "0" : pi.versionName;
	}

	public static int getBaseAppVersionCode(Context c) {
		PackageInfo pi = getPackageInfo(c);
		return (pi == null) ? 0 : pi.versionCode;
	}

	public static String getAppName(Context c, String fallback) {
		try {
			ApplicationInfo ai = c.getApplicationInfo();
			CharSequence label = ai.loadLabel(c.getPackageManager());
			return (label == null) ? fallback : label.toString();
		} catch (Exception e) {
			return fallback;
		}
	}

	private static PackageInfo getPackageInfo(Context c) {
		try {
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	////////////////////////////////////////////////////////////////
	// SIM and network
	////////////////////////////////////////////////////////////////

	/**
	 * The IMEI, or null without READ_PHONE_STATE or when the platform refuses it.
	 */
	@SuppressWarnings("deprecation")
	public static String getImei(Context c) {
		try {
			if (checkSelfPermission(c, READ_PHONE_STATE) != PERMISSION_GRANTED) {
				return null;
			}
			TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(c);
			// API 26 and above use getImei; older platforms use getDeviceId. A SecurityException
			// is caught and gives null.
			return (Build.VERSION.SDK_INT >= 26) ? tm.getImei() : tm.getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getImsi(Context c) {
		return MccServiceSettings.getImsi(c);
	}

	public static String getSimSerialNumber(Context c) {
		try {
			if (checkSelfPermission(c, READ_PHONE_STATE) != PERMISSION_GRANTED) {
				return null;
			}
			return BralatroNetworkTools.getTelephonyManager(c).getSimSerialNumber();
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	public static int getSimSlotCount(Context c) {
		try {
			TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(c);
			// API 30 and above use getActiveModemCount, API 23 to 29 use getPhoneCount, and older
			// platforms or a failure give 1.
			if (Build.VERSION.SDK_INT >= 30) {
				return tm.getActiveModemCount();
			} else if (Build.VERSION.SDK_INT >= 23) {
				return tm.getPhoneCount();
			}
		} catch (Exception e) {
			logException("BralatroTools", e);
		}
		return 1;
	}

	/**
	 * {mcc, mnc} of the SIM operator as strings, or null when the SIM gives no operator.
	 */
	public static String[] getSimMccMnc(Context c) {
		// Returns null when the operator string is shorter than 4 characters, for example when no
		// SIM is ready.
		return splitMccMnc(getSimMccMncString(c));
	}

	/**
	 * {mcc, mnc} of the SIM operator. Throws when the SIM gives no valid operator.
	 */
	public static int[] getSimMccMncInt(Context c) {
		return parseMccMnc(getSimMccMncString(c));
	}

	public static String getSimMccMncString(Context c) {
		// getSimOperator returns MCC and MNC as one digit string, for example "310260".
		return BralatroNetworkTools.getTelephonyManager(c).getSimOperator();
	}

	/**
	 * {mcc, mnc} of the registered network. Throws when there is no valid network operator.
	 */
	public static int[] getNetworkMccMncInt(Context c) {
		return parseMccMnc(getNetworkMccMncString(c));
	}

	public static String getNetworkMccMncString(Context c) {
		return BralatroNetworkTools.getTelephonyManager(c).getNetworkOperator();
	}

	private static String[] splitMccMnc(String mccMnc) {
		// The first three characters are the MCC and the rest, two or three digits, are the MNC:
		// "310260" gives {"310","260"} and "23415" gives {"234","15"}.
		if (mccMnc == null || mccMnc.length() < 4) {
			return null;
		}
		return new String[] {mccMnc.substring(0, 3), mccMnc.substring(3)};
	}

	private static int[] parseMccMnc(String mccMnc) {
		String[] parts = splitMccMnc(mccMnc);
		if (parts == null) {
			throw new IllegalStateException("No valid MCC/MNC: " + mccMnc);
		}
		// parseInt drops leading zeros: "26201" gives {262, 1}. Non-digit text throws
		// NumberFormatException.
		return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
	}

	////////////////////////////////////////////////////////////////
	// Radio conversions
	////////////////////////////////////////////////////////////////

	/**
	 * GSM signal strength in ASU (0..31) to dBm (-113 + 2 * asu); -1 for 99 (unknown) or any
	 * other value out of range.
	 */
	public static int gsmSignalStrengthToDbm(int asu) {
		// Example: an ASU of 0 gives -113, 31 gives -51, and 99 gives -1.
		if (asu < 0 || asu > 31) {
			return -1;
		}
		return -113 + (2 * asu);
	}

	/**
	 * Approximate dBm for a bar count of maxBars: the bars are spread evenly over the ASU range,
	 * so full bars give -51 dBm. No bars (or a bad count) give -1, which is no usable strength.
	 */
	public static int gsmSignalBarsToDbm(int bars, int maxBars) {
		if (maxBars <= 0 || bars <= 0) {
			return -1;
		}
		if (bars > maxBars) {
			bars = maxBars;
		}
		// Example: 3 of 5 bars gives 3 * 31 / 5 = 18.6, rounded to 19, so -113 + 38 = -75 dBm. A
		// count above maxBars is clamped first, so it gives -51.
		return gsmSignalStrengthToDbm(Math.round(bars * 31f / maxBars));
	}

	////////////////////////////////////////////////////////////////
	// Reflection
	////////////////////////////////////////////////////////////////

	/**
	 * Calls the no-argument int method on target. Integer.MAX_VALUE when the method is missing,
	 * fails or returns a value outside min..max.
	 */
	public static int callMethodThroughReflection(Object target, String methodName, int min, int max) {
		// Integer.MAX_VALUE is the failure sentinel, so max must stay below it for a real value to
		// be told apart from a failure.
		if (target == null || methodName == null) {
			return Integer.MAX_VALUE;
		}
		try {
			Method m = target.getClass().getMethod(methodName);
			Object result = m.invoke(target);
			// A null, Boolean or other non-numeric result falls through to the sentinel. A long
			// result is cut by intValue before the range check.
			if (result instanceof Number) {
				int value = ((Number) result).intValue();
				if (value >= min && value <= max) {
					return value;
				}
			}
		} catch (Throwable t) {
			// method not available on this platform
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * Tries each method in turn and returns the first value within min..max, else
	 * Integer.MAX_VALUE.
	 */
	public static int callMethodsThroughReflection(Object target, String[] methodNames, int min, int max) {
		if (methodNames != null) {
			for (String name : methodNames) {
				// Order matters: the first name that returns an in-range value wins, and later
				// names are not called.
				int value = callMethodThroughReflection(target, name, min, max);
				if (value != Integer.MAX_VALUE) {
					return value;
				}
			}
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * Calls the no-argument boolean method on target; false on any failure.
	 */
	public static boolean callBooleanMethodThroughReflection(Object target, String methodName) {
		if (target == null || methodName == null) {
			return false;
		}
		try {
			Method m = target.getClass().getMethod(methodName);
			Object result = m.invoke(target);
			return (result instanceof Boolean) && ((Boolean) result).booleanValue();
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Reads the (possibly private) int field of target, searching up the class hierarchy.
	 * Integer.MAX_VALUE when absent, unreadable or outside min..max.
	 */
	public static int getIntValueThroughReflection(Object target, String fieldName, int min, int max) {
		if (target == null || fieldName == null) {
			return Integer.MAX_VALUE;
		}
		// getDeclaredField sees only a class's own fields, so the loop climbs to superclasses
		// until it finds the name or reaches Object.
		for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
			try {
				Field f = cls.getDeclaredField(fieldName);
				f.setAccessible(true);
				// getInt widens byte, short and char fields. Any other failure, such as a long
				// field, ends the search with the sentinel instead of trying the superclass.
				int value = f.getInt(target);
				return (value >= min && value <= max) ? value : Integer.MAX_VALUE;
			} catch (NoSuchFieldException e) {
				// try the superclass
			} catch (Throwable t) {
				return Integer.MAX_VALUE;
			}
		}
		return Integer.MAX_VALUE;
	}

	////////////////////////////////////////////////////////////////
	// Strings, hashing and encoding
	////////////////////////////////////////////////////////////////

	/**
	 * Keeps only digits, '-' and '.'; null gives "".
	 */
	public static String cleanNumericString(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// This filters characters and does not validate the result: "-97 dBm" gives "-97", but
			// "1.2.3" is kept unchanged.
			if ((ch >= '0' && ch <= '9') || ch == '-' || ch == '.') {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	public static String makeXmlSafe(String s) {
		return RegistrationDetails.makeXmlSafe(s);
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of s, or null for null.
	 */
	public static String md5Hash(String s) {
		if (s == null) {
			return null;
		}
		try {
			// The digest is 16 bytes, which bytesToHex turns into 32 lower-case characters.
			return bytesToHex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
		} catch (Exception e) {
			logException("BralatroTools", e);
			return null;
		}
	}

	public static byte[] sha256HashInBytes(String s) {
		try {
			// A null string throws NullPointerException here, which is caught, logged and returned
			// as null.
			return MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
		} catch (Exception e) {
			logException("BralatroTools", e);
			return null;
		}
	}

	public static String bytesToBase64(byte[] b) {
		// NO_WRAP keeps the output on one line with no inserted line breaks.
		return Base64.encodeToString(b, Base64.NO_WRAP);
	}

	public static String stringToBase64(String s) {
		try {
			// A null string ends in the catch and gives null.
			return bytesToBase64(s.getBytes("UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	public static String bytesToHex(byte[] b) {
		if (b == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			// The mask is needed because >> sign-extends negative bytes. Example: 0xAF is -81;
			// (-81 >> 4) & 0x0f gives 10 ('a') and -81 & 0x0f gives 15 ('f'), so the result is
			// "af".
			sb.append(HEX_DIGITS.charAt((x >> 4) & 0x0f)).append(HEX_DIGITS.charAt(x & 0x0f));
		}
		return sb.toString();
	}

	public static double round(double value, int decimals) {
		// NaN and infinities are returned as they are, because new BigDecimal(double) throws
		// NumberFormatException for them.
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		// The exact binary value is rounded, so 2.675 (stored as 2.67499...) rounds to 2.67 at two
		// decimals.
		return new BigDecimal(value).setScale(decimals, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Quadkey of a map tile at the level of detail (Bing Maps tile system).
	 */
	public static String tileXYToQuadKey(int tileX, int tileY, int levelOfDetail) {
		// There is one digit per level, from the highest bit down: bit x adds 1 and bit y adds 2.
		// Example: x = 3, y = 5 at level 3 gives "213". Level 0 gives an empty string.
		StringBuilder quadKey = new StringBuilder();
		for (int i = levelOfDetail; i > 0; i--) {
			char digit = '0';
			int mask = 1 << (i - 1);
			if ((tileX & mask) != 0) {
				digit++;
			}
			if ((tileY & mask) != 0) {
				digit++;
				digit++;
			}
			quadKey.append(digit);
		}
		return quadKey.toString();
	}
}
