/*
 * Records one sampled moment along a tracked route and serializes it as one point XML element:
 * service and call state, screen state, location, serving and neighbouring cells, battery, data
 * connection and optional speed test results. A point is built with its tag, trigger and time, and
 * refresh then reads the readings from a DataCollection and the system power service.
 * setSpeedTestStats, setSignalStrength and setLocationOverride adjust the stored values
 * afterwards. toXmlString nests the XML of the RouteLocation, RouteBattery, RouteData,
 * RouteSpeedTest and RouteCell objects it holds.
 */
package com.bralatro.mcc.api.routetracker;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.types.NeighbouringCell;
import com.bralatro.mcc.api.types.NeighbouringCellList;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class RoutePoint implements Serializable {
    
    public static final int SCREEN_STATE_UNKNOWN = -1;
    public static final int SCREEN_STATE_OFF = 0;
    public static final int SCREEN_STATE_ON = 1;
    private static final long serialVersionUID = 7988626866370838333L;
    
    private String mTag = "";
    private int mTrigger = RouteTrackerSetup.TRIGGER_TIMER_MASK;
    private long mTime = 0;
    
    private String mServiceState = "unknown";
    private String mCallState = "idle";
    /**
     * Starts as unknown, so a point that was never refreshed writes no screen_on element.
     */
    private int mScreenState = SCREEN_STATE_UNKNOWN;
    private RouteLocation mLocation = null;
    private RouteBattery mBattery = null;
    private RouteData mData = null;
    private RouteSpeedTest mSpeedTest = null;
    private RouteCell mConnectedCell;
    private ArrayList<RouteCell> mNeighbouringCells;
    
    /**
     * Stores only the identity fields; all readings stay at their defaults until refresh is
     * called.
     */
    public RoutePoint(String tag, int trigger, DataCollection dc, long time) {
        mTag = tag;
        mTrigger = trigger;
        mTime = time;
        mNeighbouringCells = new ArrayList<RouteCell>();

    }
    
    /**
     * Any exception stops the refresh at the failing step and is only logged, so later fields keep
     * their earlier values. For example, a null power service throws at isScreenOn and leaves
     * location, cells, battery and data unset.
     */
    public void refresh(Context c, DataCollection dc) {
        try {
            mServiceState = dc.getString("service_state", "unknown");
            // The telephony_off service state is renamed to flight_mode; every other value passes
            // through unchanged.
            if (mServiceState.equalsIgnoreCase("telephony_off")) {
                mServiceState = "flight_mode";
            }
            mCallState = dc.getString("call_state", "idle");
                        
            PowerManager pm = (PowerManager)c.getSystemService(Context.POWER_SERVICE);
            if (pm.isScreenOn()) {
                mScreenState = SCREEN_STATE_ON;
            } else {
                mScreenState = SCREEN_STATE_OFF;
            }
            
            Location location = dc.getBestLocationForNavigation();
            // With no navigation fix, the previous mLocation is kept, which is still null on a
            // fresh point.
            if(location != null)
            {
                boolean gpsEnabled = dc.getBoolean("gps_hardware_enabled",false);
                boolean networkEnabled = dc.getBoolean("network_location_enabled",false);
                mLocation = new RouteLocation(location, gpsEnabled, networkEnabled);
            }
            
            // Missing cell identity keys default to -1 and missing signal keys to 0. The extra
            // quality metrics below default to Integer.MIN_VALUE, the same marker this class
            // passes wherever a metric is not set.
            int gsmCid = dc.getInt("cell_location_gsm_cid",-1);
            int gsmLac = dc.getInt("cell_location_gsm_lac",-1);
            int gsmPsc = dc.getInt("cell_location_gsm_psc",-1);
            int gsmRnc = dc.getInt("cell_location_gsm_rnc",-1);
            int gsmPci = dc.getInt("cell_location_gsm_pci",-1);
            int lteTac = dc.getInt("cell_location_gsm_tac",-1);
            String type = dc.getString("cell_location_type","unknown");
            
            int signal = dc.getInt("signal_strength", 0);
            int signalLevel = dc.getInt("signal_strength_level", 0);
            String operatorId = dc.getString("network_operator_id");
            int mcc =-1;
            int mnc = -1;
            // The operator id splits into its first three digits as mcc and the rest as mnc:
            // "310260" gives 310 and 260, and "23415" gives 234 and 15. A null or shorter id
            // throws and leaves both at -1. A three-character id parses mcc but leaves mnc at -1,
            // because the empty remainder fails to parse.
            try {
                mcc = Integer.parseInt(operatorId.substring(0,3));
                mnc = Integer.parseInt(operatorId.substring(3));
            } catch (Exception e) {
                // Nothing to do
            }
            int rsrq = dc.getInt("signal_lte_rsrq", Integer.MIN_VALUE);
            int cqi = dc.getInt("signal_lte_cqi", Integer.MIN_VALUE);
            int snr = dc.getInt("signal_lte_rssnr", Integer.MIN_VALUE);
            int ecno = dc.getInt("signal_gsm_ecno", Integer.MIN_VALUE);
            int ber = dc.getInt("signal_gsm_bit_error_rate", Integer.MIN_VALUE);

            mConnectedCell = new RouteCell("serving", gsmCid, gsmLac, lteTac, gsmRnc, gsmPsc, gsmPci, mcc, mnc, type);
            mConnectedCell.setSignal(signal, signalLevel, ecno, ber, rsrq, cqi, snr);
             
            // Neighbours are appended, not replaced, so a second refresh on the same point adds
            // another set of cells to the list. Null entries in the source list are skipped.
            NeighbouringCellList list = (NeighbouringCellList)dc.get("cell_neighbours");
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    NeighbouringCell cell = list.get(i);
                    if (cell != null) {
                        int cid = cell.mCid;
                        int rnc = -1;
                        int lac = cell.mLac;
                        int psc = cell.mPsc;
                        int rssi = cell.mRssi;
                        int neighbourRsrq = Integer.MIN_VALUE;
                        int pci = cell.mPci;
                        int neighbourTac = -1;
                        
                        String neighbourType = "unknown";
                        // The 2G flag takes precedence over the network type. LTE neighbours drop
                        // the lac in favour of the tac and treat an rsrq of 0 as absent.
                        if (cell.mIs2G) {
                            neighbourType = "gsm";
                        } else if (cell.mType == TelephonyManager.NETWORK_TYPE_LTE) {
                            neighbourType = "lte";
                            lac = -1;
                            neighbourTac = cell.mTac;
                            if (cell.mRsrq != 0) {
                                neighbourRsrq = cell.mRsrq;
                            }
                        } else if (cell.mType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                            neighbourType = "unknown";
                        } else {
                            // For any other known type, the 32-bit id packs rnc in the high 16
                            // bits and cid in the low 16 bits: 0x0012ABCD yields rnc 18 and cid
                            // 43981.
                            neighbourType = "umts";
                            rnc = (cell.mCid & 0xFFFF0000) >> 16;
                            cid = cell.mCid & 0x0000FFFF;
                        }
                        // A cid of -1, 0 or 65535 clears both cid and rnc. For a UMTS id of -1,
                        // the arithmetic shift gives rnc -1 and the mask gives cid 65535, so this
                        // check maps both back to -1.
                        if (cid == -1 || cid == 65535 || cid == 0) {
                            cid = -1;
                            rnc = -1;
                        }
                        // Zero lac and psc values are folded into -1 as well.
                        if (lac == -1 || lac == 0) {
                            lac = -1;
                        }
                        if (psc == -1 || psc == 0) {
                            psc = -1;
                        }
                        
                        // Neighbours carry -1 for mcc and mnc and a signal level of 0. Of the
                        // signal metrics, only rssi and rsrq are kept.
                        RouteCell neighbouringCell = new RouteCell("neighbour", cid, lac, neighbourTac, rnc, psc, pci, -1, -1, neighbourType);
                        neighbouringCell.setSignal(rssi, 0, Integer.MIN_VALUE, Integer.MIN_VALUE, neighbourRsrq, Integer.MIN_VALUE, Integer.MIN_VALUE);
                        mNeighbouringCells.add(neighbouringCell);
                    }
                }
            }
            
            String batteryStatus = dc.getString("battery_status");
            String batteryPlugged = dc.getString("battery_plugged");
            int batteryLevel = dc.getInt("battery_level");
            mBattery = new RouteBattery(batteryStatus, batteryLevel, batteryPlugged);
            
            mData = new RouteData(c);
            
        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }
    
    /**
     * Replaces any earlier speed test result and sets the trigger to the speed test mask,
     * overriding the trigger given to the constructor.
     */
    public void setSpeedTestStats(long avgDownloadSpeed, long maxDownloadSpeed, long downloadTransferTime, long downloadTransferSize, String downloadTechnology,
                                  long avgUploadSpeed, long maxUploadSpeed, long uploadTransferTime, long uploadTransferSize, String uploadTechnology,
                                  long ping, long jitter) {
        mSpeedTest = new RouteSpeedTest();
        mSpeedTest.setDownloadStats(avgDownloadSpeed, maxDownloadSpeed, downloadTransferTime, downloadTransferSize, downloadTechnology);
        mSpeedTest.setUploadStats(avgUploadSpeed, maxUploadSpeed, uploadTransferTime, uploadTransferSize, uploadTechnology);
        mSpeedTest.setPingStats(ping, jitter);
        mTrigger = RouteTrackerSetup.TRIGGER_SPEED_TEST_MASK;
    }
    
    public String getServiceState() {
        return mServiceState;
    }
    
    /**
     * Does nothing before refresh has built the serving cell. Otherwise it overwrites signal and
     * level and resets ecno, ber, rsrq, cqi and snr to Integer.MIN_VALUE.
     */
    public void setSignalStrength(int newSignal, int newSignalLevel) {
        if (mConnectedCell != null) {
            mConnectedCell.setSignal(newSignal, newSignalLevel, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
    }
    
    public boolean isScreenOn() {
        return mScreenState == SCREEN_STATE_ON;
    }
    
    public String toXmlString() {
        StringBuffer sb = new StringBuffer();
        
        sb.append("<point time=\""+mTime+"\" ");
        // The tag attribute is written only when the tag is non-null and non-empty.
        if (mTag != null && mTag.length() > 0) {
            sb.append("tag=\""+mTag+"\" ");
        }
        sb.append("trigger=\""+RouteTrackerSetup.triggerToString(mTrigger)+"\">");
        
        sb.append("<service_state>" + mServiceState + "</service_state>");
        
        sb.append("<call_state>" + mCallState + "</call_state>");
        
        // An unknown screen state writes no screen_on element at all.
        if (mScreenState == SCREEN_STATE_ON) {
            sb.append("<screen_on>true</screen_on>");
        } else if (mScreenState == SCREEN_STATE_OFF) {
            sb.append("<screen_on>false</screen_on>");
        }
        
        // Optional parts are written only when present, in a fixed order: location, battery, data,
        // speed test. All cells then go inside detected_cells, with the serving cell first.
        if (mLocation != null) {
            sb.append(mLocation.toXmlString());
        }
        
        if (mBattery != null) {
            sb.append(mBattery.toXmlString());
        }
        
        if (mData != null) {
            sb.append(mData.toXmlString());
        }
        
        if (mSpeedTest != null) {
            sb.append(mSpeedTest.toXmlString());
        }
        
        sb.append("<detected_cells>");
        
        if (mConnectedCell != null) {
            sb.append(mConnectedCell.toXmlString());
        }
        
        for (int i = 0; i < mNeighbouringCells.size(); i++) {
            sb.append(mNeighbouringCells.get(i).toXmlString());
        }

        sb.append("</detected_cells>");
        
        sb.append("</point>");
        
        return sb.toString();
    }

    public long getTime() {
        return mTime;
    }

    public RouteLocation getRouteLocation() {
        return mLocation;
    }
    
    public boolean hasLocation() {
        // A location at exactly zero latitude or zero longitude counts as no location, the same as
        // a missing one.
        return mLocation != null && mLocation.getLatitude() != 0 && mLocation.getLongitude() != 0;
    }
    
    public double getLatitude() {
        double val = 0d;
        // Reading through a null mLocation throws and is caught, so without a location this
        // returns 0. getLongitude works the same way.
        try {
            val = mLocation.getLatitude();
        } catch (Exception e) {
            // Do nothing
        }
        return val;
    }
    
    public double getLongitude() {
        double val = 0d;
        try {
            val = mLocation.getLongitude();
        } catch (Exception e) {
            // Do nothing
        }
        return val;
    }
    
    public int getSignal() {
        // Without a serving cell, getSignal falls back to 0 and getSignalLevel falls back to -1.
        int sig = 0;
        try {
            sig = mConnectedCell.getSignal();
        } catch (Exception e) {
            // Do nothing
        }
        return sig;
    }
    
    public int getSignalLevel() {
        int sig = -1;
        try {
            sig = mConnectedCell.getSignalLevel();
        } catch (Exception e) {
            // Do nothing
        }
        return sig;
    }
    
    public int getTrigger() {
        return mTrigger;
    }
    
    public String getTag() {
        return mTag;
    }

    public RouteSpeedTest getSpeedtestResults() {
        return mSpeedTest;
    }
    
    public int getTechnologyType() {
        // Without refreshed data, the technology type is 0 and wifi is reported as not connected.
        return (mData != null) ? mData.getTechnologyType() : 0;
    }
    
    public boolean getWifiConnected() {
        return (mData != null) ? mData.isWifiConnected() : false;
    }

    /**
     * Calls the public no-argument method named methodName and unboxes its result. A null object,
     * a missing method, a null or non-Integer result, or any thrown exception all give
     * Integer.MAX_VALUE.
     */
    public int callMethodThroughReflection(Object obj, String methodName) {
        int result = Integer.MAX_VALUE;
        
        if (obj != null) {
            try {
                Class cls = obj.getClass();
                Method method = cls.getMethod(methodName, (Class[])null);
                if (method != null) {
                    result = (Integer)method.invoke(obj, (Object[])null);
                }
            } catch (Exception e) {
                // Nothing to do
            }
        }
        
        return result;
    }
    
    public void setLocationOverride(double lat, double lon) {
        // The synthetic fix uses the gps provider, so the point records source gps and writes
        // bearing, speed and altitude as 0, accuracy as 1 and both enabled flags as false. Its
        // time is the current clock, not the point's own time.
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setTime(System.currentTimeMillis());
        loc.setAccuracy(1.0f);
        loc.setAltitude(0);
        loc.setSpeed(0.0f);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setBearing(0.0f);
        mLocation = new RouteLocation(loc, false, false);
    }
}
