/*
 * Measures the time spent in one telephony service state and keeps a CellDataUsage for each cell
 * used while in it, keyed by cid and lac. refreshServiceState starts the state's clock on first
 * use, refreshes the current cell, stops connections on every other cell and creates an entry for
 * a cell not seen before. stopService closes the state: it adds the elapsed time to the total,
 * resets the clock and stops every cell's connections. Both are synchronized on the instance. The
 * object is written as XML per state type and round-trips through toByteArray and fromByteArray.
 */
package com.bralatro.mcc.api.datamonitor;

import android.content.Context;
import android.telephony.ServiceState;

import com.bralatro.mcc.api.tools.BralatroStorable;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * This object models the data being generated in one service state eg. in-service, out-of-service etc.
 */
public class ServiceStateUsage implements Serializable, BralatroStorable {

    private static final long serialVersionUID = 3342911086196986557L;
    public int mServiceState;
    /**
     * Keys are cid and lac joined by an underscore, such as "123_45" for cid 123 and lac 45.
     */
    public Hashtable<String, CellDataUsage> mCellUsages;
    public long mTotalServiceTime;
    /**
     * Start of the current stretch in this state; 0 means the clock is not running, and
     * refreshServiceState starts it only from 0.
     */
    public long mStartServiceTime;

    public ServiceStateUsage(byte[] buffer) {
        fromByteArray(buffer);
    }

    /**
     * Copies the table entry by entry through the CellDataUsage copy constructor, so the copy's
     * cell records change independently of the source's.
     */
    public ServiceStateUsage(ServiceStateUsage s) {
        mServiceState = s.mServiceState;
        mCellUsages = new Hashtable<String, CellDataUsage>();
        mTotalServiceTime = s.mTotalServiceTime;
        mStartServiceTime = s.mStartServiceTime;

        Enumeration<String> e = s.mCellUsages.keys();
        while (e.hasMoreElements()) {
            String key = new String(e.nextElement());
            CellDataUsage dataUsage = s.mCellUsages.get(key);
            mCellUsages.put(key, new CellDataUsage(dataUsage));
        }
    }

    /**
     * Constructor
     *
     * @param serviceState One of the ServiceState values
     */
    public ServiceStateUsage(int serviceState) {
        mServiceState = serviceState;
        mCellUsages = new Hashtable<String, CellDataUsage>();
        mTotalServiceTime = 0;
        mStartServiceTime = 0;
    }

    /**
     * Returns the service state for this data usage information.
     *
     * @return The service state id being represented.
     */
    public int getServiceState() {
        return mServiceState;
    }

    /**
     * Called when the service state ends and we are about to move to a different service state.
     *
     * @param now - Time now.
     */
    public synchronized void stopService(long now) {
        // Time is added only when both values are set and now is later than the start; a start of
        // 1000 and now of 4000 adds 3000, while a clock that moved backwards adds nothing.
        if (now > 0 && mStartServiceTime > 0 && mStartServiceTime < now) {
            mTotalServiceTime += (now - mStartServiceTime);
        }

        // Resetting to 0 lets the next refreshServiceState begin a new stretch at its own now.
        mStartServiceTime = 0;
        Iterator<String> it = mCellUsages.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            CellDataUsage cu = mCellUsages.get(key);
            if (cu != null) {
                cu.stopAllDataConnections(now);
            }
        }
    }

    /**
     * When the telephony changes or if a connection is started/ended then we refresh the connection.
     *
     * @param now          - time now
     * @param context      - context
     * @param serviceState - current serviceState
     * @param cid          - current cid
     * @param lac          - current lac
     * @param mcc          - current mcc
     * @param mnc          - current mnc
     * @param mbInfo       - current mobile data info
     * @param wifiInfo     - current WiFi info
     */
    public synchronized void refreshServiceState(long now, Context context,
                                                 int serviceState,
                                                 int cid, int lac, int mcc, int mnc,
                                                 DataMonitorNetworkInfo mbInfo,
                                                 DataMonitorNetworkInfo wifiInfo,
                                                 boolean mobileEnabled) {
        String cellKey = cid + "_" + lac;
        boolean foundCell = false;

        if (mStartServiceTime == 0) {
            mStartServiceTime = now;
        }

        // Only the entry matching the current cell is refreshed; every other cell has its
        // connections stopped, so only the current cell keeps counting.
        Enumeration<String> e = mCellUsages.keys();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            CellDataUsage cdu = mCellUsages.get(key);
            if (cdu != null) {
                if (key.equals(cellKey)) {
                    cdu.refreshCellConnection(now, context, mbInfo, wifiInfo, mobileEnabled);
                    foundCell = true;
                } else {
                    cdu.stopAllDataConnections(now);
                }
            }
        }

        // A cell seen for the first time is added after the enumeration finishes and is refreshed
        // at once, so its connections count from now.
        if (!foundCell) {
            CellDataUsage cdu = new CellDataUsage(cid, lac, mcc, mnc);
            cdu.refreshCellConnection(now, context, mbInfo, wifiInfo, mobileEnabled);
            mCellUsages.put(cellKey, cdu);
        }
    }

    /**
     * Returns the data usage of a particular cell for this service state.
     *
     * @param cid cell id of cell.
     * @param lac lac of cell.
     * @return CellDataUsage object for the cid/lac combination
     */
    public CellDataUsage getCellDataUsage(int cid, int lac) {
        String key = cid + "_" + lac;
        // Hashtable.get returns null when no cell has been recorded for this cid and lac pair.
        return mCellUsages.get(new String(key));
    }

    /**
     * Returns all cell data usages.
     *
     * @return cell data usages keyed by "cid_lac"
     */
    public Hashtable<String, CellDataUsage> getCellDataUsages() {
        // Returns the live table, not a copy, so callers' changes affect this object.
        return mCellUsages;
    }

    /**
     * Dumps the details of this service state and all associated details in XML format
     *
     * @return String XML representing this service state data.
     */
    public String toXmlString(int key) {
        StringBuilder sb = new StringBuilder();

        // Each known state writes its type and total connection time; emergency-only, in-service
        // and out-of-service also list their cells, while power-off, written as FLIGHT_MODE, lists
        // none.
        sb.append("<service ");
        sb.append("type=\"");
        switch (mServiceState) {
            case ServiceState.STATE_EMERGENCY_ONLY:
                sb.append("EMERGENCY_ONLY");
                sb.append("\">\n");

                sb.append("<connection_time>" + mTotalServiceTime + "</connection_time>\n");
                sb.append("<cells>\n");
                if (mCellUsages != null) {
                    Iterator<String> keyIt = mCellUsages.keySet().iterator();
                    while (keyIt.hasNext()) {
                        String str = keyIt.next();
                        CellDataUsage cu = mCellUsages.get(str);
                        // The key argument is passed unchanged to each cell's own XML output.
                        sb.append(cu.toXmlString(key));
                        // This XML comment is written after each cell entry, not once for the
                        // whole list.
                        sb.append("<!--THIS IS EMPTY BECAUSE THERE IS NO DATA FOR EMERGENCY ONLY-->\n");
                    }
                }
                sb.append("</cells>\n");
                break;
            case ServiceState.STATE_IN_SERVICE:
                sb.append("IN_SERVICE");
                sb.append("\">\n");

                sb.append("<connection_time>" + mTotalServiceTime + "</connection_time>\n");
                sb.append("<cells>\n");
                if (mCellUsages != null) {
                    Iterator<String> keyIt = mCellUsages.keySet().iterator();
                    while (keyIt.hasNext()) {
                        String str = keyIt.next();
                        CellDataUsage cu = mCellUsages.get(str);
                        sb.append(cu.toXmlString(key));
                    }
                }
                sb.append("</cells>\n");
                break;
            case ServiceState.STATE_OUT_OF_SERVICE:
                sb.append("OUT_OF_SERVICE");
                sb.append("\"");
                sb.append(">\n");

                sb.append("<connection_time>" + mTotalServiceTime + "</connection_time>\n");
                sb.append("<cells>\n");
                if (mCellUsages != null) {
                    Iterator<String> keyIt = mCellUsages.keySet().iterator();
                    while (keyIt.hasNext()) {
                        String str = keyIt.next();
                        CellDataUsage cu = mCellUsages.get(str);
                        sb.append(cu.toXmlString(key));
                    }
                }
                sb.append("</cells>\n");
                break;
            case ServiceState.STATE_POWER_OFF:
                sb.append("FLIGHT_MODE");
                sb.append("\"");
                sb.append(">\n");

                sb.append("<connection_time>" + mTotalServiceTime + "</connection_time>\n");
                break;
            default:
                break;
        }

        sb.append("</service>\n");

        return sb.toString();
    }

    public byte[] toByteArray() {
        byte[] buffer = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(baos);

            // Layout: start time, total time, state, number of cells, then for each cell its key
            // in modified UTF-8, the length of its serialized bytes and those bytes; fromByteArray
            // reads in the same order.
            os.writeLong(mStartServiceTime);
            os.writeLong(mTotalServiceTime);
            os.writeInt(mServiceState);

            if (mCellUsages != null) {
                Set<String> keys = mCellUsages.keySet();
                os.writeInt(keys.size());

                for (String k : keys) {
                    os.writeUTF(k);

                    byte[] b = mCellUsages.get(k).toByteArray();
                    os.writeInt(b.length);
                    os.write(b);
                }
            } else {
                // A missing table is written as zero cells so the reader still finds a count.
                os.writeInt(0);
            }

            buffer = baos.toByteArray();
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
            buffer = null;
        }

        return buffer;
    }

    public void fromByteArray(byte[] buffer) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream is = new DataInputStream(bais);

            mStartServiceTime = is.readLong();
            mTotalServiceTime = is.readLong();
            mServiceState = is.readInt();
            int cellUsages = is.readInt();
            // The table is rebuilt from scratch, so entries held before the call are discarded.
            mCellUsages = new Hashtable<String, CellDataUsage>();

            for (int i = 0; i < cellUsages; i++) {
                String key = is.readUTF();
                int bufSize = is.readInt();

                // The length prefix written by toByteArray sets how many bytes are handed to each
                // CellDataUsage.
                buffer = new byte[bufSize];
                is.read(buffer);

                mCellUsages.put(key, new CellDataUsage(buffer));
            }
        } catch (Exception e) {
            // On a malformed buffer the error is only logged; fields and cells read before the
            // failure remain set.
            BralatroTools.logException(getClass().getName(), e);
        }
    }
}
