/*
 * Tracks network, cell, battery, screen and GPS state in one live DataUsageReport, keeps a
 * snapshot of that report in a private file, and hands closed reports to DataMonitorQueue. Most
 * callback methods compare each new value with a cached field and pass only changes to the report.
 * Network changes go through refreshNetworkState, which does its work on a new thread that holds
 * this manager's lock. The constructor first recovers a report saved by an earlier instance, then
 * opens a fresh report and starts the listeners and scheduler. startNewReport closes, queues and
 * replaces the report, and shutdown saves it before stopping the listeners and scheduler.
 */
package com.bralatro.mcc.api.datamonitor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;

import java.lang.reflect.Method;

public class DataMonitorManager {

    /**
     * Private file holding the latest snapshot of the live report; the constructor reads it once
     * and deletes it, and every saveCurrentDataUsageReport writes it again.
     */
    private static final String DATA_MONITOR_TEMP_FN = "data_usage_report2";

    /**
     * Cap on report files kept in the debug reports folder; startNewReport deletes the oldest
     * files beyond it before writing a new one.
     */
    private static final int MAX_LOG_FILES = 100;

    private Context mContext = null;
    private DataMonitorScheduler mScheduler = null;
    private DataMonitorListeners mListeners = null;
    private DataUsageReport mDataUsageReport = null;

    /**
     * Parsed from the network operator string by refreshNetworkState: -1 when that string is null
     * or three characters or fewer, 0 when parsing fails, and 0 by default before the first
     * refresh.
     */
    private int mCurrentMcc;
    private int mCurrentMnc;
    /**
     * -1 means no state seen yet, so the first service state reported always counts as a change;
     * resetDataUsageReport sets it back to -1 for each new report.
     */
    private int mCurrentServiceState = -1;
    private GsmCellLocation mCurrentGsmLoc = null;
    private int mCurrentBatteryStatus = -1;
    private int mCurrentBatteryLevel = -1;
    /**
     * Last GSM cell id seen; negative ids are never stored, so -1 here means none yet.
     */
    private int mCurrentCid = -1;
    private boolean mCurrentScreenOn = false;
    private boolean mCurrentGpsOn = false;
    private int mCurrentMobileDataType = -1;
    private boolean mCurrentMobileDataConnected = false;
    private boolean mCurrentMobileDataAvailable = false;
    private boolean mCurrentWifiConnected = false;
    private boolean mCurrentWifiAvailable = false;
    private boolean mCurrentMobileDataEnabled = false;

    /**
     * False until the first callbackDataConnectivityChanged that has the permission; while false,
     * every flag is copied and an update is forced even if the cached defaults happen to match the
     * live values.
     */
    private boolean mHasInitDataFlags = false;

    /**
     * While set, refreshNetworkState reports mobile data with the three override values below
     * instead of the live NetworkInfo; it is set only while a call is active on a GPRS or EDGE
     * network.
     */
    private boolean mMobileDataStateOverride = false;
    private boolean mMobileDataOverrideAvailability = false;
    private boolean mMobileDataOverrideConnected = true;
    private int mMobileDataOverrideSubtype = TelephonyManager.NETWORK_TYPE_UNKNOWN;

    public DataMonitorManager(Context ctx) {

        mContext = ctx;
        BralatroTools.log(getClass().getName(), "Creating DataMonitorManager");

        try {
            // If the saved report began less than twice DATA_REPORT_INTERVAL ago it is queued for
            // sending, otherwise it is dropped; in both cases the file is then deleted.
            if (FileTools.privateFileExists(mContext, DATA_MONITOR_TEMP_FN)) {
                DataUsageReport oldReport = null;
                byte[] data = FileTools.loadBytesFromPrivateFile(mContext, DATA_MONITOR_TEMP_FN);
                if (data != null) oldReport = new DataUsageReport(data);

                //If the saved report started within twice the report interval, queue it for sending
                if (oldReport != null && BralatroTools.currentTimeMillis() - oldReport.getStartDate() < (MccServiceSettings.DATA_REPORT_INTERVAL * 2L)) {
                    DataMonitorQueue rq = DataMonitorQueue.getInstance(mContext);
                    rq.addDataUsageReport(oldReport, mContext);
                }
                //Delete the old temp file
                FileTools.deletePrivateFile(mContext, DATA_MONITOR_TEMP_FN);
            }
        }
        catch(Exception e) {
            // Any read or parse failure skips the recovery; a fresh report is still created below.
            mDataUsageReport = null;
        }

        // Runs before the listeners exist, so the refreshPhoneState inside it has nothing to
        // reinitialise yet; the call at the end of the constructor covers that.
        resetDataUsageReport();

        // Set up the listeners for the network state
        mListeners = new DataMonitorListeners(mContext, this);
        mListeners.init();

        // Used to set when data usage reports are sent
        mScheduler = new DataMonitorScheduler(mContext, this);
        mScheduler.scheduleDataMonitor();

        // Reinitialise the listeners
        refreshPhoneState();
    }

    public void callbackScreenOn(boolean value) {
        // refreshScreenOn ignores a value equal to the cached one.
        refreshScreenOn(value);
    }

    public synchronized void callbackBatteryChanged(int batteryStatus, int batteryLevel) {
        // Only a change in level or status reaches the report; repeated battery events with equal
        // values are ignored.
        if (mCurrentBatteryLevel != batteryLevel || mCurrentBatteryStatus != batteryStatus) {
            mCurrentBatteryStatus = batteryStatus;
            mCurrentBatteryLevel = batteryLevel;
            refreshBatteryInfo(true);
        }
    }

    public synchronized void callbackServiceStateChanged(ServiceState serviceState) {

        if (serviceState != null) {
            int realServiceState = serviceState.getState();

            try
            {
                // An out-of-service state can be emergency-only; the isEmergencyOnly method is
                // called by reflection and, if it returns true, the state is recorded as
                // STATE_EMERGENCY_ONLY. If the reflective call throws, the raw state is kept.
                if (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE)
                {
                    boolean isEmergencyOnly = BralatroTools.callBooleanMethodThroughReflection(serviceState, "isEmergencyOnly");
                    if (isEmergencyOnly)
                    {
                        realServiceState = ServiceState.STATE_EMERGENCY_ONLY;
                    }
                }
            }
            catch (Exception ex) { }

            // The refresh, which also saves the report, runs only when the effective state differs
            // from the cached one.
            if (realServiceState != mCurrentServiceState) {
                mCurrentServiceState = realServiceState;
                refreshNetworkState(true);
            }
        }

    }

    public synchronized void callbackCellLocationChanged(CellLocation location) {

        try {
            // A CellLocation that is not a GsmCellLocation makes this cast throw; the exception is
            // logged and nothing changes.
            GsmCellLocation gsmLoc = (GsmCellLocation) location;
            // Negative ids, which mean the cell is unknown, are ignored, and a repeat of the
            // current id triggers nothing.
            if (gsmLoc.getCid() >= 0 && gsmLoc.getCid() != mCurrentCid) {
                mCurrentCid = gsmLoc.getCid();
                refreshNetworkState(true);
            }
        }
        catch (Exception ex) {
            BralatroTools.logException(getClass().getName(), ex);
        }

    }

    public synchronized void callbackDataConnectivityChanged() {

        try {
            // Without ACCESS_NETWORK_STATE nothing is read or updated.
            if (BralatroTools.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
                ConnectivityManager connectiveManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mbInfo = connectiveManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiInfo = connectiveManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                boolean mobileDataEnabled = true;

                // getMobileDataEnabled is looked up on the runtime class and invoked by
                // reflection; any failure, including a missing method, leaves mobile data treated
                // as enabled.
                try {
                    Class<?> c = Class.forName(connectiveManager.getClass().getName());
                    Method m = c.getDeclaredMethod("getMobileDataEnabled");
                    if (m != null) {
                        m.setAccessible(true);
                        mobileDataEnabled = (Boolean) m.invoke(connectiveManager);
                    }
                }
                catch (Exception e) {
                    mobileDataEnabled = true;
                }

                //Check to see if anything worth acting on has changed
                boolean doUpdate = false;

                // Each mobile field is compared on its own, so any single change, such as the
                // subtype moving from EDGE to another type, sets doUpdate; every differing field
                // is copied.
                if (mbInfo != null) {
                    if (!mHasInitDataFlags || mCurrentMobileDataAvailable != mbInfo.isAvailable()) {
                        mCurrentMobileDataAvailable = mbInfo.isAvailable();
                        doUpdate = true;
                    }
                    if (!mHasInitDataFlags || mCurrentMobileDataConnected != mbInfo.isConnected()) {
                        mCurrentMobileDataConnected = mbInfo.isConnected();
                        doUpdate = true;
                    }
                    if (!mHasInitDataFlags || mobileDataEnabled != mCurrentMobileDataEnabled) {
                        mCurrentMobileDataEnabled = mobileDataEnabled;
                        doUpdate = true;
                    }
                    if (!mHasInitDataFlags || mCurrentMobileDataType != mbInfo.getSubtype()) {
                        mCurrentMobileDataType = mbInfo.getSubtype();
                        doUpdate = true;
                    }
                }
                if (wifiInfo != null) {
                    // Wi-Fi availability comes from whether Wi-Fi is enabled, not from
                    // NetworkInfo.isAvailable.
                    if (!mHasInitDataFlags || mCurrentWifiAvailable != BralatroNetworkTools.isWifiEnabled(mContext)) {
                        mCurrentWifiAvailable = BralatroNetworkTools.isWifiEnabled(mContext);
                        doUpdate = true;
                    }
                    if (!mHasInitDataFlags || mCurrentWifiConnected != wifiInfo.isConnected()) {
                        mCurrentWifiConnected = wifiInfo.isConnected();
                        doUpdate = true;
                    }
                }

                // Set even when both NetworkInfo objects are null, so later calls compare against
                // the cached defaults.
                mHasInitDataFlags = true;

                if (doUpdate) {
                    // Passing false updates the report without rewriting the temp file.
                    refreshNetworkState(false);
                }
            }

        }
        catch (Exception e) {}
    }

    /**
     * Callback method for call state changes
     */
    public synchronized void callbackCallStateChanged(int newState, String incomingNumber) {
        // During a call on GPRS or EDGE, mobile data is marked not connected with an unknown
        // subtype, keeping its last availability. Any other data type, or the call going idle,
        // clears the override. It takes effect at the next refreshNetworkState, which this method
        // does not start.
        if (mCurrentMobileDataType == TelephonyManager.NETWORK_TYPE_GPRS || mCurrentMobileDataType == TelephonyManager.NETWORK_TYPE_EDGE) {
            if (newState == TelephonyManager.CALL_STATE_IDLE) {
                mMobileDataStateOverride = false;
            }
            else {
                mMobileDataStateOverride = true;
                mMobileDataOverrideAvailability = mCurrentMobileDataAvailable;
                mMobileDataOverrideConnected = false;
                mMobileDataOverrideSubtype = TelephonyManager.NETWORK_TYPE_UNKNOWN;
            }
        }
        else {
            mMobileDataStateOverride = false;
        }
    }

    /**
     * Callback method for GPS state changes
     * @param value  True if GPS is enabled, false otherwise.
     */
    public void callbackGpsOn(boolean value) {
        refreshGpsOn(value);
    }

    public void refreshPhoneState() {
        // Does nothing while the listeners are not yet created, as during the constructor's first
        // reset.
        if (mListeners != null) mListeners.reinit();
    }

    public synchronized void refreshBatteryInfo(boolean doSave) {
        // Copies the cached level and status into the report; does nothing before a report exists.
        if (mDataUsageReport != null) mDataUsageReport.refreshBatteryState(mCurrentBatteryLevel, mCurrentBatteryStatus);
    }

    public synchronized void refreshScreenOn(boolean screenOn) {
        // Before a report exists the value is not cached either, so a later call with the same
        // value is still applied.
        if (mDataUsageReport != null && screenOn != mCurrentScreenOn) {
            mCurrentScreenOn = screenOn;
            mDataUsageReport.refreshScreenOn(screenOn);
        }
    }

    public synchronized void refreshGpsOn(boolean gpsOn) {
        if (mDataUsageReport != null && gpsOn != mCurrentGpsOn) {
            mCurrentGpsOn = gpsOn;
            mDataUsageReport.refreshGpsOn(gpsOn);
        }
    }

    /**
     * This method updates the network state on a separate thread
     */
    public void refreshNetworkState(final boolean doSave) {

        // The settings are read on the caller's thread, and the rest of the work runs on a new
        // thread for each call, and those threads run one at a time under this manager's lock.
        MccServiceSettings.refreshSharedSettings(mContext);

        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (DataMonitorManager.this) {
                try {
                    // Update the battery info
                    refreshBatteryInfo(true);

                    // Get the telephony manager and the network type
                    TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mContext);
                    // The network type is read before the null check on tm and drives the
                    // GPRS/EDGE override logic below.
                    int networkType = BralatroNetworkTools.getNetworkType(mContext, tm);

                    if (tm != null) {
                        String networkOperator = tm.getNetworkOperator();

                        if (networkOperator != null && networkOperator.length() > 3) {
                            // Only check for the current location if needed, ie. coarse location permissions are granted
                            if (BralatroTools.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                CellLocation cellLoc = tm.getCellLocation();
                                // A non-GSM location leaves the previous GSM location in place.
                                if (cellLoc instanceof GsmCellLocation) mCurrentGsmLoc = (GsmCellLocation) cellLoc;
                            }

                            // Set the current MCC and MNC
                            try {
                                // The first three digits are the MCC and the rest the MNC:
                                // "310260" gives 310 and 260, and "3101" gives 310 and 1. A
                                // non-numeric part sets both to 0.
                                mCurrentMcc = Integer.parseInt(networkOperator.substring(0, 3));
                                mCurrentMnc = Integer.parseInt(networkOperator.substring(3));
                            } catch (Exception e) {
                                mCurrentMcc = mCurrentMnc = 0;
                            }
                        }
                        else
                        {
                            // If the network operator is null or invalid, need to set the MCC and MNC to -1 to indicate this
                            mCurrentMcc = -1;
                            mCurrentMnc = -1;
                        }
                    }

                    // Check if we're allowed to monitor data connectivity
                    if (BralatroTools.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {

                        // Get the connectivity manager to find mobile data info
                        ConnectivityManager connectiveManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo mobileInfo = connectiveManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                        // Get the WIFI information using the connectivity manager
                        NetworkInfo wifiInfo = connectiveManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                        boolean mobileDataEnabled = true;

                        try {
                            Class<?> c = Class.forName(connectiveManager.getClass().getName());
                            Method m = c.getDeclaredMethod("getMobileDataEnabled");
                            if (m != null) {
                                m.setAccessible(true);
                                mobileDataEnabled = (Boolean) m.invoke(connectiveManager);
                            }
                        }
                        catch (Exception e) {
                            mobileDataEnabled = true;
                        }

                        // Check to see if we have a mobile data state override set in case we're
                        // using an audio connection for the phone call (so mobile data not
                        // available or disabled)
                        if (mMobileDataStateOverride && networkType != TelephonyManager.NETWORK_TYPE_GPRS && networkType != TelephonyManager.NETWORK_TYPE_EDGE) {
                            //To remove override, reset to false
                            mMobileDataStateOverride = false;
                        }
                        else if (!mMobileDataStateOverride && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE && (networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_EDGE)) {
                            // Reached when a call is active on GPRS or EDGE and no override exists
                            // yet; it sets the same override values as callbackCallStateChanged.
                            mMobileDataStateOverride = true;
                            mMobileDataOverrideAvailability = mCurrentMobileDataAvailable;
                            mMobileDataOverrideConnected = false;
                            mMobileDataOverrideSubtype = TelephonyManager.NETWORK_TYPE_UNKNOWN;
                        }
                        else if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                            // An idle call state clears any override left from a call.
                            if (mMobileDataStateOverride) mMobileDataStateOverride = false;
                        }

                        DataMonitorNetworkInfo dmMbInfo = new DataMonitorNetworkInfo(mobileInfo);
                        // Wi-Fi availability again comes from whether Wi-Fi is enabled; connection
                        // and subtype come from its NetworkInfo.
                        DataMonitorNetworkInfo dmWifiInfo = new DataMonitorNetworkInfo(BralatroNetworkTools.isWifiEnabled(mContext), wifiInfo.isConnected(), wifiInfo.getSubtype());

                        if (mMobileDataStateOverride) {
                            // The override replaces only the mobile values; Wi-Fi is reported as
                            // read.
                            dmMbInfo = new DataMonitorNetworkInfo(mMobileDataOverrideAvailability, mMobileDataOverrideConnected, mMobileDataOverrideSubtype);
                        }

                        // Update the data usage report with all the network information
                        mDataUsageReport.refreshServiceState(mContext, mCurrentServiceState, mCurrentGsmLoc, mCurrentMcc, mCurrentMnc, dmMbInfo, dmWifiInfo, mobileDataEnabled);

                        // Only callers passing true rewrite the temp file; refreshes from
                        // callbackDataConnectivityChanged pass false.
                        if (doSave) saveCurrentDataUsageReport();
                    }
                }
                catch (Exception ex) {
                    BralatroTools.logException(getClass().getName(), ex);
                }
                }
            }

        }).start();

    }

    /**
     * This method ends the connection tracking and end time on this data report
     */
    public synchronized void stopDataUsageReport() {
        try {
            MccServiceSettings.refreshSharedSettings(mContext);
            // Unlike saveCurrentDataUsageReport, this stops connections, battery, screen and GPS
            // timing on the live report itself, closing it before startNewReport queues it.
            mDataUsageReport.stopAllConnections();
            mDataUsageReport.stopBatteryCollection(mCurrentBatteryLevel);
            mDataUsageReport.stopScreenTiming();
            mDataUsageReport.stopGpsTiming();
            saveCurrentDataUsageReport();
        }
        catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * This method saves the current data usage report
     */
    public synchronized void saveCurrentDataUsageReport() {
        // Closing only the copy lets the live report keep its connections and battery tracking
        // open after the snapshot is written.
        try {
            MccServiceSettings.refreshSharedSettings(mContext);

            // Work on a copy of the current report
            DataUsageReport report = new DataUsageReport(mDataUsageReport);

            // Stop the connections before saving the report
            report.stopAllConnections();

            // Stop battery collection before saving the report
            report.stopBatteryCollection(mCurrentBatteryLevel);

            // Save the temporary report to be loaded when the manager is next created
            FileTools.saveStorableToPrivateFile(mContext, DATA_MONITOR_TEMP_FN, report, true);

            // Request garbage collection
            System.gc();
        }
        catch (OutOfMemoryError oome)
        {
            // An OutOfMemoryError from copying or writing a large report is caught and logged, so
            // a failed save does not end the caller.
            System.gc();
            BralatroTools.logException(getClass().getName(), oome);
        }
        catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Method is called to reset the data usage report to its initial values
     */
    public synchronized void resetDataUsageReport() {
        try {
            boolean screenOn = false;
            boolean gpsOn = false;

            if (mDataUsageReport != null) {
                // Screen and GPS state are read from the old report so they carry into the new
                // one.
                screenOn = mDataUsageReport.isScreenOn();
                gpsOn = mDataUsageReport.isGpsOn();
            }

            mDataUsageReport = new DataUsageReport();
            // The uid is the device id, or the installation id when getImei returns null, joined
            // to the current time: id "X" at time 1000 gives "X_1000". The queue keys reports by
            // this uid.
            String DeviceID = BralatroTools.getImei(mContext);

            if (DeviceID == null) {
                DeviceID = MccServiceSettings.getUniqueInstallationId(mContext);
            }

            String uid = DeviceID + "_" + BralatroTools.currentTimeMillis();
            mDataUsageReport.setUid(uid);

            // Resetting the service state makes the next reported state count as a change, and the
            // GSM location is dropped until the refresh reads it again.
            mCurrentServiceState = -1;
            mCurrentGsmLoc = null;

            refreshPhoneState();
            // The refresh thread needs this manager's lock, which this method holds, so the thread
            // does its work only after this method returns and the screen and GPS flags below are
            // already applied.
            refreshNetworkState(true);

            //Carry the previous screen and GPS flags over to the new report
            mCurrentScreenOn = screenOn;
            mDataUsageReport.refreshScreenOn(screenOn);
            mCurrentGpsOn = gpsOn;
            mDataUsageReport.refreshGpsOn(gpsOn);
        }
        catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * This method should be called periodically to close the current data usage report and add it to
     * the queue for sending
     */
    public void startNewReport() {
        try {
            BralatroTools.log(getClass().getName(), "Generating XML Data Report ...");

            RegistrationManager rm = RegistrationManager.getInstance(mContext);
            RegistrationDetails regDetails = rm.getRegistrationDetails();
            // Only registered devices queue reports; otherwise the report is discarded by
            // replacing it.
            if (regDetails.isRegistered()) {
                // The report must be stopped before it is queued because the queue stores its XML
                // at add time; stopping it later would not change the queued copy.
                stopDataUsageReport();
                DataMonitorQueue rq = DataMonitorQueue.getInstance(mContext);
                rq.addDataUsageReport(mDataUsageReport, mContext);

                try {
                    // In debug mode each report is also written as an XML file under MCC/reports.
                    // The oldest files are deleted first so the folder holds at most MAX_LOG_FILES
                    // before the new one: 103 files leads to 3 deletions. Errors here are ignored
                    // so they never block the reset.
                    if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                        int nFiles = SdCardTools.filesInDirectory("MCC/reports");
                        if (nFiles > MAX_LOG_FILES) {
                            int filesToDelete = nFiles - MAX_LOG_FILES;
                            for (int i = 0; i < filesToDelete; i++) {
                                String fn = SdCardTools.deleteOldestFileInDirectory("MCC/reports");
                                SdCardTools.registerFile(mContext, fn);
                            }
                        }

                        String fn = "report_" + mDataUsageReport.getUid() + ".xml";
                        String absoluteFn = SdCardTools.savesBytesToFile("MCC/reports", fn, mDataUsageReport.toXmlString(mDataUsageReport.getUid()).getBytes());

                        SdCardTools.registerFile(mContext, absoluteFn);
                    }
                }
                catch (Exception e) {
                }

                // The new report gets a fresh uid, so it never overwrites the queued entry.
                resetDataUsageReport();
            }
            else {
                //Device not registered, so discard the data report
                BralatroTools.log(getClass().getName(), "Device not registered, ignoring data report");
                resetDataUsageReport();
            }

        }
        catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }

    }

    public DataUsageReport getDataUsageReport() {
        // The live report, which synchronized methods and the refresh thread keep changing.
        return mDataUsageReport;
    }

    public void shutdown() {
        try {
            // Saving first leaves a snapshot for the next instance's constructor to recover; any
            // failure here is swallowed.
            saveCurrentDataUsageReport();
            mListeners.shutdown();
            mScheduler.shutdown();
        }
        catch (Exception ex) {}
    }

    public synchronized void forceServiceState(int newState) {
        // Skips the change check used by callbackServiceStateChanged and always saves.
        mCurrentServiceState = newState;
        refreshNetworkState(true);
    }

    /**
     * Check to see if the core permissions required for data usage monitoring are granted.
     * @param c  Application context
     * @return true if permissions have been granted, false otherwise
     */
    public static boolean hasRequiredPermissions(Context c) {
        // Only ACCESS_NETWORK_STATE is checked; coarse location only enables the cell location
        // lookup in refreshNetworkState.
        if (BralatroTools.checkSelfPermission(c, android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
            return false;
        return true;
    }

    /**
     * This method allows you to get the current MCC for the device
     * @return  The current MCC
     */
    public int getMcc() {
        // -1 when there is no valid operator, and 0 when the code could not be parsed or before
        // any refresh has finished.
        return mCurrentMcc;
    }

    /**
     * This method allows you to get the current MNC for the device
     * @return  The current MNC
     */
    public int getMnc() {
        // Same cases as getMcc: -1, 0, or the parsed MNC.
        return mCurrentMnc;
    }

}
