/*
 * Turns Android system events into calls on a DataMonitorManager: telephony state, connectivity,
 * battery, screen on/off and GPS start/stop. init creates three listener objects and registers
 * them with the TelephonyManager, the Context and the LocationManager. reinit re-registers the
 * phone listener with a smaller event mask, and shutdown unregisters all three. reinit and
 * shutdown reuse the instances init created, so init must run first. When MccServiceSettings debug
 * mode is on, service state and cell location can be replaced with synthetic values before they
 * are forwarded.
 */
package com.bralatro.mcc.api.datamonitor;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

public class DataMonitorListeners {

    private Context mContext;
    private DataMonitorManager mDataMonitorManager;
    /**
     * These three objects are created in init and kept, because unregistering needs the same
     * instance that was registered.
     */
    private DataMonitorPhoneStateMonitor mPhoneStateMonitor;
    private DataMonitorBroadcastReceiver mBroadcastReceiver;
    private DataMonitorGpsStatusListener mGpsStatusListener;

    /**
     * Only stores the references; nothing is registered until init. If dmm is null, the GPS,
     * service-state and cell-location callbacks skip forwarding, while the broadcast and
     * call-state paths throw and the exception is caught and logged.
     */
    public DataMonitorListeners(Context c, DataMonitorManager dmm) {
        mContext = c;
        mDataMonitorManager = dmm;
    }

    public void init() {
        try {
            mPhoneStateMonitor = new DataMonitorPhoneStateMonitor();
            mBroadcastReceiver = new DataMonitorBroadcastReceiver();
            mGpsStatusListener = new DataMonitorGpsStatusListener();

            TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mContext);
            // The base mask has four events. LISTEN_CELL_LOCATION is OR-ed in only when coarse
            // location is granted, because Android gates cell location updates behind that
            // permission.
            int listeners = PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE
                    | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
            if (BralatroTools.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                listeners = listeners | PhoneStateListener.LISTEN_CELL_LOCATION;
            }
            tm.listen(mPhoneStateMonitor, listeners);

            // The same receiver is registered once per action, four filters in all; onReceive
            // tells the events apart by the intent's action string.
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

            LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

            // Without fine location the GPS listener is never added, so callbackGpsOn is never
            // invoked.
            if (BralatroTools.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                lm.addGpsStatusListener(mGpsStatusListener);
            }

        } catch (Exception e) {
            // A single try covers every registration, so an exception stops the remaining ones;
            // for example, if a registerReceiver call throws, the GPS listener is not added.
            BralatroTools.logException(this.getClass().getName(), e);
        }

    }

    /**
     * Clears every event with LISTEN_NONE and then listens again for service state, call state
     * and, if permitted, cell location only. Data connection and signal strength events stop
     * arriving after this call.
     */
    public void reinit() {
        try {
            TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mContext);
            tm.listen(mPhoneStateMonitor, PhoneStateListener.LISTEN_NONE);
            int listeners = PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE;
            if (BralatroTools.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                listeners = listeners | PhoneStateListener.LISTEN_CELL_LOCATION;
            }
            tm.listen(mPhoneStateMonitor, listeners);

        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    /**
     * Each step has its own try block, so a failure in one still lets the later steps run.
     */
    public void shutdown() {

        try {
            TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mContext);
            tm.listen(mPhoneStateMonitor, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }

        try {
            // One unregisterReceiver call removes the receiver from all four filters. Any
            // exception, such as the one Android throws for a receiver that is not registered, is
            // ignored.
            mContext.unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            // do nothing
        }

        try {

            // Removal uses the same fine-location check as registration in init.
            if (BralatroTools.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                lm.removeGpsStatusListener(mGpsStatusListener);
            }
        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }

    }
    private class DataMonitorGpsStatusListener implements GpsStatus.Listener {

        @Override
        public void onGpsStatusChanged(int event) {
            // Only GPS_EVENT_STARTED and GPS_EVENT_STOPPED reach the manager, as true and false;
            // first-fix and satellite-status events are dropped.
            switch (event) {
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    break;
                case GpsStatus.GPS_EVENT_STARTED:
                    BralatroTools.log(this.getClass().getName(), "onGpsStatusChanged: GPS_STARTED");
                    if (mDataMonitorManager!=null) mDataMonitorManager.callbackGpsOn(true);
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    BralatroTools.log(this.getClass().getName(), "onGpsStatusChanged: GPS_STOPPED");
                    if (mDataMonitorManager!=null) mDataMonitorManager.callbackGpsOn(false);
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    break;
            }
        }

    }

    private class DataMonitorBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                String action = intent.getAction();

                // If the intent has no action, equals throws NullPointerException, and the catch
                // below logs it.
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                    mDataMonitorManager.callbackDataConnectivityChanged();

                } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {

                    // A missing extra arrives as -1 and is forwarded unchanged, so the manager
                    // must accept -1 for status or level.
                    int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

                    mDataMonitorManager.callbackBatteryChanged(batteryStatus, batteryLevel);

                } else if (action.equals(Intent.ACTION_SCREEN_ON)) {

                    mDataMonitorManager.callbackScreenOn(true);

                } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {

                    mDataMonitorManager.callbackScreenOn(false);

                }

            } catch (Exception e) {
                BralatroTools.logException(this.getClass().getName(), e);
            }
        }

    }

    private class DataMonitorPhoneStateMonitor extends PhoneStateListener {

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onServiceStateChanged(ServiceState serviceState) {
            try {
                // In debug mode with a non-null override, a copy of the real ServiceState gets its
                // state replaced. For example, "emergency_only" forwards STATE_EMERGENCY_ONLY. An
                // unrecognised string still forwards the copy, with the original state left in
                // place.
                if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                    if (MccServiceSettings.OVERRIDE_SERVICE_STATE != null) {
                        ServiceState fakeServiceState = new ServiceState(serviceState);
                        if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("out_of_service")) {
                            fakeServiceState.setState(ServiceState.STATE_OUT_OF_SERVICE);
                        } else if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("emergency_only")) {
                            fakeServiceState.setState(ServiceState.STATE_EMERGENCY_ONLY);
                        } else if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("in_service")) {
                            fakeServiceState.setState(ServiceState.STATE_IN_SERVICE);
                        } else if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("telephony_off")) {
                            fakeServiceState.setState(ServiceState.STATE_POWER_OFF);
                        }
                        if (mDataMonitorManager!=null) mDataMonitorManager.callbackServiceStateChanged(fakeServiceState);
                    } else {
                        if (mDataMonitorManager!=null) mDataMonitorManager.callbackServiceStateChanged(serviceState);
                    }
                } else {
                    if (mDataMonitorManager!=null) mDataMonitorManager.callbackServiceStateChanged(serviceState);
                }
            } catch (Exception e) {
                BralatroTools.logException(this.getClass().getName(), e);
            }
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            try {
                if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                    // The override applies only when both CID and LAC are above zero; with LAC 0
                    // the real location is forwarded. The fake is always a GsmCellLocation,
                    // whatever type the real location is.
                    if (MccServiceSettings.OVERRIDE_CID > 0 && MccServiceSettings.OVERRIDE_LAC > 0) {
                        GsmCellLocation fakeLocation = new GsmCellLocation();
                        fakeLocation.setLacAndCid(MccServiceSettings.OVERRIDE_LAC, MccServiceSettings.OVERRIDE_CID);
                        if (mDataMonitorManager!=null) mDataMonitorManager.callbackCellLocationChanged(fakeLocation);
                    } else {
                        if (mDataMonitorManager!=null) mDataMonitorManager.callbackCellLocationChanged(location);
                    }
                } else {
                    if (mDataMonitorManager!=null) mDataMonitorManager.callbackCellLocationChanged(location);
                }

            } catch (Exception e) {
                BralatroTools.logException(this.getClass().getName(), e);
            }
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            try {

                // The state and incoming number are passed through as delivered. There is no null
                // check on the manager here, unlike the other phone callbacks.
                mDataMonitorManager.callbackCallStateChanged(state, incomingNumber);

            } catch (Exception e) {
                BralatroTools.logException(this.getClass().getName(), e);
            }
        }

    }

}
