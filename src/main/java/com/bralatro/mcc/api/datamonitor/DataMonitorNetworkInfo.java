/*
 * Holds the availability, connection state and subtype of a network, copied from a NetworkInfo or
 * given directly, so that DataMonitorManager can substitute override values for mobile data during
 * calls.
 */
package com.bralatro.mcc.api.datamonitor;

import android.net.NetworkInfo;

public class DataMonitorNetworkInfo {

    public boolean isConnected;
    public boolean isAvailable;
    public int networkType;

    public DataMonitorNetworkInfo(NetworkInfo ni) {
        this.isConnected = ni.isConnected();
        this.isAvailable = ni.isAvailable();
        // networkType stores the subtype, such as EDGE, not the connection type.
        this.networkType = ni.getSubtype();
    }

    public DataMonitorNetworkInfo(boolean isAvailable, boolean isConnected, int networkType) {
        this.isAvailable = isAvailable;
        this.isConnected = isConnected;
        this.networkType = networkType;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public int getSubtype() {
        return networkType;
    }
}
