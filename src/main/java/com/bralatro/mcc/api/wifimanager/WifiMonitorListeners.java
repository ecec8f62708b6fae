/*
 * Turns the system's Wi-Fi scan-results and network-state broadcasts into calls on a
 * WifiMonitorManager. The manager builds this object and calls init, which registers one receiver
 * object under two filters. destroy unregisters that receiver, which removes both registrations in
 * one call.
 */
package com.bralatro.mcc.api.wifimanager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTools;

public class WifiMonitorListeners {

    /**
     * Stays null until init runs, so calling destroy before init makes unregister throw, and that
     * exception is swallowed below.
     */
    private WifiMonitorBroadcastReceiver mBroadcastReceiver;
    private WifiMonitorManager mWifiMonitorManager;
    private Context mContext;

    public WifiMonitorListeners(Context c, WifiMonitorManager wmm) {
        mContext = c;
        mWifiMonitorManager = wmm;
    }

    public void init() {
        try {
            mBroadcastReceiver = new WifiMonitorBroadcastReceiver();
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    public void destroy() {
        try {
            mContext.unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Forwards only these two actions, and only while ACCESS_WIFI_STATE is granted; otherwise each
     * broadcast is dropped.
     */
    private class WifiMonitorBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    // Fetches the scan list from the application context's WifiManager, not from
                    // the context handed to onReceive.
                    WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    mWifiMonitorManager.callbackScanResultsAvailable(wm.getScanResults());
                } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    // If the extra is absent, networkInfo is null and getDetailedState throws
                    // inside the try, so the event is logged and not forwarded.
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    try {
                        WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wi = wm.getConnectionInfo();
                        mWifiMonitorManager.callbackWifiNetworkStatusChanged(wi, networkInfo.getDetailedState());
                    } catch (Exception e) {
                        BralatroLogger.getInstance().logException(getClass().getName(), e);
                    }
                }
            }
        }
    }
}
