/*
 * Holds one Wi-Fi scan result: BSSID, SSID, frequency, level, a coarse security label and whether
 * it is the connected network. toJsonObject turns these into a flat JSON object.
 */
package com.bralatro.mcc.api.types;

import android.net.wifi.ScanResult;

import java.io.Serializable;

import org.json.JSONObject;

public class WifiScan implements Serializable {

    private static final long serialVersionUID = -789402996533633425L;

    public String mBssid;
    public String mSsid;
    public int mFreq;
    public int mSignal;
    /**
     * Stays "unknown" only when ScanResult.capabilities is null.
     */
    public String mSecurity = "unknown";
    public boolean mIsConnected = false;

    public WifiScan() {
    }

    public WifiScan(ScanResult result, boolean isConnected) {

        this.mBssid = result.BSSID;
        this.mSsid = result.SSID;
        this.mSignal = result.level;
        this.mFreq = result.frequency;

        if (result.capabilities != null) {
            // WPA is checked first, so capabilities that mention both WPA and WEP, or WPA2, are
            // labelled "wpa". Anything that mentions neither is labelled "open".
            if (result.capabilities.contains("WPA")) {
                mSecurity = "wpa";
            } else if (result.capabilities.contains("WEP")) {
                mSecurity = "wep";
            } else {
                mSecurity = "open";
            }
        }

        this.mIsConnected = isConnected;
    }

    public WifiScan(WifiScan c) {
        mBssid = c.mBssid;
        mSsid = c.mSsid;
        mFreq = c.mFreq;
        mSignal = c.mSignal;
        mSecurity = c.mSecurity;
        mIsConnected = c.mIsConnected;
    }

    @Override
    public String toString() {
        return toPrintableString();
    }

    public String toPrintableString() {
        String result = "";
        return result;
    }

    public JSONObject toJsonObject() {

        JSONObject obj = new JSONObject();

        // With org.json, putting a null value removes the key, so a null BSSID or SSID is left out
        // of the object rather than written as null.
        try {
            obj.put("signal", mSignal);
            obj.put("frequency_band", mFreq);
            obj.put("bssid", mBssid);
            obj.put("ssid", mSsid);
            obj.put("security", mSecurity);
            obj.put("is_connected", mIsConnected);
        } catch (Exception e) {
            // ignore
        }

        return obj;
    }

}
