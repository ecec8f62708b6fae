package com.bralatro.mcc.api.types;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public class WifiScanList extends CopyOnWriteArrayList<WifiScan> {

    private static final long serialVersionUID = 5639491067341474238L;

    public WifiScanList() {
    }

    public WifiScanList(WifiScanList src) {
        for (WifiScan c : src) add(new WifiScan(c));
    }

    /**
     * Add a WifiScan to the list in the correct position for its signal level. If connected
     * forces at the top of the list.
     */
    public void addWifiScan(WifiScan scan) {

        // The list is kept in descending signal order. A new scan goes before the first weaker
        // entry, so equal signals keep arrival order. A connected scan always goes to index 0. The
        // loop walks a copy-on-write snapshot, so inserting inside it does not disturb the
        // iteration, and it stops straight after.
        try {
            int i = 0;
            boolean added = false;

            for (WifiScan s : this) {
                if (scan.mIsConnected || s.mSignal < scan.mSignal) {
                    add(i, scan);
                    added = true;
                    break;
                }
                i++;
            }

            // Not added? Add to the end
            if (!added) {
                this.add(scan);
            }
        } catch (Exception e) {
            // ignore
        }

    }

    public void prune(int maxLength) {
        try {
            // Entries are removed from the tail, which holds the weakest signals. A maxLength of 0
            // or less empties the list.
            while (size() > maxLength) {
                remove(size() - 1);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    synchronized public String toString() {
        String result = "";
        return result;
    }

    synchronized public JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        for (WifiScan c : this) array.put(c.toJsonObject());
        return array;
    }
}
