/*
 * Handles the Wi-Fi events that WifiMonitorListeners forwards, updates the shared WifiHotspots
 * store, and re-announces the results as app-level broadcasts. Each scan is reduced to the
 * strongest result per SSID. Open hotspots are saved with the service location, and while Wi-Fi is
 * not connected the strongest SSID matching the operator name is offered as a suggestion. A
 * CONNECTED state marks the access point as connected, adding it to the store first if it is new.
 * The context must be an MccService, because both callbacks cast it to get the location.
 */
package com.bralatro.mcc.api.wifimanager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class WifiMonitorManager {

    private Context mContext;
    private WifiMonitorListeners mListeners;

    public final static String WIFI_NETWORK_STATE_CHANGED_ACTION = "com.bralatro.mcc.api.wifimanager.WIFI_NETWORK_STATE_CHANGED_ACTION";

    public final static String RECEIVE_NEW_WIFI_HOTSPOTS_ACTION = "com.bralatro.mcc.api.wifimanager.RECEIVE_NEW_WIFI_HOTSPOTS_ACTION";

    // Used with Broadcast messagers, so the receiver can use getXXXExtra to obtain the data
    public final static String EXTRA_SCAN_RESULT = "scan_result";
    /**
     * Holds DetailedState.toString() of the new state as a String, not the enum itself.
     */
    public final static String EXTRA_CONNECTION_STATE = "connection_state";

    // Broadcast when an open operator hotspot is available or goes out of range
    public final static String OPEN_HOTSPOT_AVAILABLE_ACTION = "com.bralatro.mcc.api.wifimanager.OPEN_HOTSPOT_AVAILABLE_ACTION";
    public final static String OPEN_HOTSPOT_OUT_OF_RANGE_ACTION = "com.bralatro.mcc.api.wifimanager.OPEN_HOTSPOT_OUT_OF_RANGE_ACTION";

    /**
     * Registers the receivers right away, so callbacks can arrive as soon as construction
     * finishes; shutdown or cancel must be called to unregister them.
     */
    public WifiMonitorManager(Context context) {
        mContext = context;

        mListeners = new WifiMonitorListeners(mContext, this);
        mListeners.init();
    }

    public void shutdown() {
        cancel();
    }

    public void cancel() {
        if (mListeners != null) {
            mListeners.destroy();
        }
    }

    /**
     * The ScanResult travels as a Parcelable extra under EXTRA_SCAN_RESULT.
     */
    public void callbackHotspotToConnectAvailable(ScanResult hotspot) {
        Intent i = new Intent(OPEN_HOTSPOT_AVAILABLE_ACTION);
        i.putExtra(EXTRA_SCAN_RESULT, hotspot);
        mContext.sendBroadcast(i);
    }

    public void callbackHotspotOutOfRange() {
        Intent i = new Intent(OPEN_HOTSPOT_OUT_OF_RANGE_ACTION);
        mContext.sendBroadcast(i);
    }

    /**
     * Runs only with ACCESS_NETWORK_STATE granted, and the outer catch swallows every failure, so
     * no broadcast is sent in either case.
     */
    public void callbackScanResultsAvailable(List<ScanResult> results) {
        try {
            if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
                // Are we currently connected to a wifi hotspot?
                ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Only read to decide whether an operator suggestion is allowed.
                NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                WifiHotspots wifiHotspots = WifiHotspots.getInstance(mContext);
                // Keyed by BSSID, so every stored hotspot is distinct even when several share an
                // SSID.
                Hashtable<String, WifiHotspot> scanResults = new Hashtable<String, WifiHotspot>();
                ScanResult suggested = null;

                String operatorWifiName = MccServiceSettings.getOperatorWifiName(mContext);
                // "none" turns off operator matching. A configured name is matched, lower-cased,
                // as a substring of the lower-cased SSID.
                if (operatorWifiName == null || operatorWifiName.length() == 0) {
                    operatorWifiName = "none";
                }
                operatorWifiName = operatorWifiName.toLowerCase(Locale.US);

                // Remove multiple entries for the same SSID - we just want the highest RSSI
                Hashtable<String, ScanResult> filteredResults = new Hashtable<String, ScanResult>();
                // For example, "Cafe" at -70 dBm followed by "CAFE" at -60 dBm both map to key
                // "cafe", and the -60 entry replaces the first because it is stronger.
                for (ScanResult scanResult : results) {
                    // A result that throws, such as one with a null SSID, is skipped without
                    // stopping the loop.
                    try {
                        String scanSsid = scanResult.SSID.toLowerCase(Locale.getDefault());
                        // Already have an entry for this SSID
                        if (filteredResults.containsKey(scanSsid)) {
                            ScanResult s = filteredResults.get(scanSsid);
                            if (s.level < scanResult.level) {
                                // Replace the existing entry with the stronger one
                                filteredResults.put(scanSsid, scanResult);
                            }
                        } else {
                            // New entry needed for this
                            filteredResults.put(scanResult.SSID.toLowerCase(Locale.US), scanResult);
                        }
                    } catch (Exception ex) {

                    }
                }

                // A context that is not an MccService throws ClassCastException here, which the
                // outer catch absorbs, so nothing is saved or broadcast.
                MccService service = (MccService) mContext;

                Enumeration<String> e = filteredResults.keys();

                while (e.hasMoreElements()) {
                    String key = e.nextElement();
                    ScanResult scanResult = filteredResults.get(key);
                    String ssid = scanResult.SSID.toLowerCase(Locale.US);
                    // The check is a plain substring test on the capabilities text, so any entry
                    // without "WPA" or "WEP" counts as open.
                    if (scanResult.capabilities.contains("WPA") || scanResult.capabilities.contains("WEP")) {
                        // A secure hotspot so we're not interested in this
                    } else {
                        // An insecure wireless hotspot - get some more details
                        WifiHotspot spot = new WifiHotspot(scanResult, service.getLocation());
                        // Rejects signals at or below -150 and entries whose BSSID is null or all
                        // zeros.
                        if (spot.getSignalStrength() > -150 && spot.getBssid() != null && !spot
                                .getBssid().equals("00:00:00:00:00:00")) {
                            // The spot goes both into the persistent collection and into this
                            // scan's map.
                            wifiHotspots.addWifiHotspot(spot);
                            scanResults.put(spot.getBssid(), spot);
                            // Suggestions are made only when Wi-Fi is not connected and an
                            // operator name is configured.
                            if (!wifi.isConnected()) {
                                if (!operatorWifiName.equals("none")) {
                                    if (ssid.contains(operatorWifiName)) {
                                        // If we already have a suggestion of an operator connection, just make sure this one has a higher level
                                        if (suggested != null) {
                                            // Keeps the stronger of the current suggestion and
                                            // this result, so -80 followed by -65 leaves -65 as
                                            // the suggestion.
                                            if (scanResult.level > suggested.level) {
                                                suggested = scanResult;
                                            }
                                        } else {
                                            suggested = scanResult;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Each scan replaces the previous latest-results map before the collection is
                // saved.
                wifiHotspots.setLatestWifiScanResults(scanResults);
                wifiHotspots.saveCollection(mContext);

                // The operator suggestion is broadcast before the general new-hotspots broadcast.
                if (suggested != null) {
                    callbackHotspotToConnectAvailable(suggested);
                }

                // Sent after every permitted scan, even when it found no open hotspots.
                Intent i = new Intent(RECEIVE_NEW_WIFI_HOTSPOTS_ACTION);
                mContext.sendBroadcast(i);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Only CONNECTED changes stored data; every state, CONNECTED included, ends in the same
     * state-changed broadcast.
     */
    public void callbackWifiNetworkStatusChanged(WifiInfo w, NetworkInfo.DetailedState detailedState) {
        if (detailedState == DetailedState.CONNECTED) {
            // Check if this a hotspot we have seen before
            WifiHotspots wifiHotspots = WifiHotspots.getInstance(mContext);
            // A known BSSID is only flagged as connected, while an unknown one is created from the
            // WifiInfo and the service location.
            if (wifiHotspots.containsHotspot(w.getBSSID())) {
                WifiHotspot spot = wifiHotspots.spotForKey(w.getBSSID());
                spot.setHasConnected(true);
            } else {
                // New hotspot -> save it
                if (w.getBSSID() != null && !w.getBSSID().equals("00:00:00:00:00:00")) {
                    MccService service = (MccService) mContext;
                    WifiHotspot spot = new WifiHotspot(w, service.getLocation());
                    spot.setHasConnected(true);
                    wifiHotspots.addWifiHotspot(spot);
                }
            }
        } else if (detailedState == NetworkInfo.DetailedState.AUTHENTICATING  ||
                detailedState == NetworkInfo.DetailedState.CONNECTING ||
                detailedState == NetworkInfo.DetailedState.DISCONNECTING)
        {
        } else if (detailedState == DetailedState.FAILED) {
        }

        Intent i = new Intent(WIFI_NETWORK_STATE_CHANGED_ACTION);
        // A null state falls through every branch and throws here, and the caller in
        // WifiMonitorListeners catches and logs it.
        i.putExtra(EXTRA_CONNECTION_STATE, detailedState.toString());
        mContext.sendBroadcast(i);
    }

    /**
     * Both permissions are needed: ACCESS_WIFI_STATE for the receiver to forward events and
     * ACCESS_NETWORK_STATE for scan processing.
     */
    public static boolean hasRequiredPermissions(Context c) {
        if (BralatroTools.checkSelfPermission(c, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED &&
                BralatroTools.checkSelfPermission(c, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }
}
