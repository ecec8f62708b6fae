/*
 * Holds one sighting of a wifi access point: SSID, BSSID, raw RSSI in dBm, a 0 to 4 bar level, the
 * wall-clock millisecond time it was seen, a connected flag and the device location at the time.
 * Instances come from a live ScanResult or the current WifiInfo, or are rebuilt from the JSON that
 * convertToJson writes, and the private setters serve that rebuild. Capabilities are kept only
 * from a ScanResult and are not written to JSON, so a rebuilt or WifiInfo-based spot reports an
 * empty capabilities string.
 */
package com.bralatro.mcc.api.wifimanager;

import android.annotation.TargetApi;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(17)
public class WifiHotspot implements Serializable {
	/**
	 * Kept fixed so hotspots serialized inside a saved collection still load after compatible
	 * class changes; changing it makes existing saved files unreadable.
	 */
	private static final long serialVersionUID = -6237788206675799202L;
	
	private long mLastSeen = 0;
	private String mSsid = "";
	private String mBssid = "";
	private int mSignalLevel = 0;
	private int mSignalStrength = 0;
	private boolean mHasConnected = false;
	private double mLocationLatitude = 0;
	private double mLocationLongitude = 0;
	private float mLocationAccuracy = 0;
	private String mLocationProvider = "";
	private String mCapabilities = null;
	
	public WifiHotspot() {};
	
	public WifiHotspot (ScanResult result, Location location) {
		mSsid = result.SSID;
		
		mBssid = result.BSSID;
		mSignalStrength = result.level;
		// With 5 levels, calculateSignalLevel maps the RSSI onto 0 to 4, which toString prints as
		// "n/4".
		mSignalLevel = WifiManager.calculateSignalLevel(mSignalStrength, 5);
		
		long boottime = 0;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Scan timestamp is in microseconds since boot
			boottime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
			// The boot time in wall-clock terms plus the scan's boot-relative milliseconds gives
			// when it was seen. For example, a clock reading of 1,000,000 ms with 400,000 ms since
			// boot puts boot at 600,000, so a timestamp of 350,000,000 µs becomes 950,000.
			long is = result.timestamp/1000;
			mLastSeen = boottime + is;
		} else {
			mLastSeen = BralatroTools.currentTimeMillis();
		}
		
		mHasConnected = false;
		
		// Without a location the coordinates and accuracy stay 0 and the provider stays empty, and
		// WifiHotspots treats accuracy 0 as a sighting without a fix.
		if (location != null) {
			mLocationLatitude = location.getLatitude();
			mLocationLongitude = location.getLongitude();
			mLocationAccuracy = location.getAccuracy();
			mLocationProvider = location.getProvider();
		}
		
		mCapabilities = result.capabilities;
		
	}
	
	public WifiHotspot(WifiInfo wifiInfo, Location location) {
		mSsid = wifiInfo.getSSID();
		mBssid = wifiInfo.getBSSID();
		mSignalStrength = wifiInfo.getRssi();
		mSignalLevel = WifiManager.calculateSignalLevel(mSignalStrength, 5);
		mLastSeen = System.currentTimeMillis();
		mHasConnected = false;
		if (location != null) {
			mLocationLatitude = location.getLatitude();
			mLocationLongitude = location.getLongitude();
			mLocationAccuracy = location.getAccuracy();
			mLocationProvider = location.getProvider();
		}
	}
	
	private void setLastSeen(long lastSeen) {
		mLastSeen = lastSeen;
	}
	
	private void setSsid(String ssid) {
		mSsid = ssid;
	}
	
	private void setBssid(String bssid) {
		mBssid = bssid;
	}
	
	private void setSignalLevel(int signalLevel) {
		mSignalLevel = signalLevel;
	}
	
	private void setSignalStrength(int strength) {
		mSignalStrength = strength;
	}
	
	private void setLocationLatitude(double latitude) {
		mLocationLatitude = latitude;
	}
	
	private void setLocationLongitude(double longitude) {
		mLocationLongitude = longitude;
	}
	
	private void setLocationAccuracy(float accuracy) {
		mLocationAccuracy = accuracy;
	}
	
	private void setLocationProvider(String provider) {
		mLocationProvider = provider;
	}
	
	public void setHasConnected(boolean connected) {
		mHasConnected = connected;
	}
	
	public String getBssid() {
		return mBssid;
	}
	
	public long getLastSeen() {
		return mLastSeen;
	}
		
	public String getSsid() {
		return mSsid;
	}
	
	public int getSignaLevel() {
		return mSignalLevel;
	}
	
	public int getSignalStrength() {
		return mSignalStrength;
	}
	
	public boolean hasConnected() {
		return mHasConnected;
	}
	
	/**
	 * Builds a fresh Location from the stored fields on each call, so it is never null and changes
	 * to it don't touch this hotspot.
	 */
	public Location getLocation() {
		Location location = new Location(mLocationProvider);
		location.setLatitude(mLocationLatitude);
		location.setLongitude(mLocationLongitude);
		location.setAccuracy(mLocationAccuracy);
		return location;
	}
	
	public JSONObject convertToJson() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("ssid", mSsid);
			obj.put("bssid", mBssid);
			obj.put("signal_strength", mSignalStrength);
			obj.put("signal_lvl", mSignalLevel);
			obj.put("seen", mLastSeen);
			obj.put("has_connected", mHasConnected);
			obj.put("lat", mLocationLatitude);
			obj.put("lon", mLocationLongitude);
			obj.put("acc", mLocationAccuracy);
			obj.put("provider", mLocationProvider);
		} catch (JSONException e) {
			// JSONObject.put throws only for non-finite numbers such as a NaN coordinate, and
			// callers then get null.
			e.printStackTrace();
			obj = null;
		}
		
		return obj;
	}
	
	public static WifiHotspot convertToWifiHotspot(String json) {		
		JSONObject obj = null;
		try {
			obj = new JSONObject(json);
			
			// All ten keys must be present or null is returned. A key holding the wrong type makes
			// its getter throw, which is caught below and also yields null.
			if (!obj.has("ssid") ||
					!obj.has("bssid") ||
					!obj.has("signal_strength") ||
					!obj.has("signal_lvl") ||
					!obj.has("seen") ||
					!obj.has("has_connected") ||
					!obj.has("lat") ||
					!obj.has("lon") ||
					!obj.has("acc") ||
					!obj.has("provider")) {
				return null;
			}
			
			WifiHotspot hotspot = new WifiHotspot();
			hotspot.setSsid(obj.getString("ssid"));
			hotspot.setBssid(obj.getString("bssid"));
			// The level is restored as stored rather than recomputed from the strength.
			hotspot.setSignalLevel(obj.getInt("signal_lvl"));
			hotspot.setSignalStrength(obj.getInt("signal_strength"));
			hotspot.setLastSeen(obj.getLong("seen"));
			hotspot.setHasConnected(obj.getBoolean("has_connected"));
			hotspot.setLocationLatitude(obj.getDouble("lat"));
			hotspot.setLocationLongitude(obj.getDouble("lon"));
			hotspot.setLocationAccuracy((float)obj.getDouble("acc"));
			hotspot.setLocationProvider(obj.getString("provider"));
			
			return hotspot;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		// Prints three decimal places, so a latitude of 51.50735 prints as 51.507.
		DecimalFormat df = new DecimalFormat("0.000");
		
		sb.append(mSsid); sb.append("\n");
		sb.append(mBssid); sb.append("\n");
		sb.append(mSignalStrength + "dBm" + " (" + mSignalLevel + "/4)"); sb.append("\n");		
		sb.append(df.format(mLocationLatitude) + "," + df.format(mLocationLongitude) + " (" + mLocationAccuracy + "m)"); sb.append("\n");
		sb.append("Seen: " + BralatroTools.utcToWordyTimestamp(mLastSeen)); sb.append("\n");
		sb.append("Connected: " + (mHasConnected ? "Yes" : "No")); sb.append("\n");
		
		return sb.toString();
	}

	public String getCapabilities() {
		return mCapabilities == null? "" : mCapabilities; 
	}
	
}
