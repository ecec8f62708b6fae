package com.bralatro.mcc.api;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

/**
 * Bridges system telephony callbacks and broadcasts to a DataCollector. Alarm scheduling, event
 * queueing and service reinitialisation happen only when the owning context is an MccService.
 */
public class DataCollectorSystemListener {

    private static final String MCCSERVICE_SLEEP_ACTION = "com.bralatro.mcc.api.MCCSERVICE_SLEEP_ACTION";
    private static final String MCCSERVICE_WAKE_ACTION = "com.bralatro.mcc.api.MCCSERVICE_WAKE_ACTION";

    private Context mContext;
    private DataCollector mDataCollector;

    private MccServicePhoneStateListener mPhoneStateListener = null;
    private MccServiceBroadcastReceiver mBroadcastReceiver = null;

    private boolean mIsMccServiceListener = false;

    public DataCollectorSystemListener(Context svc, DataCollector dc) {
        mContext = svc;
        mDataCollector = dc;

        // The context type alone decides whether this listener acts for the service. The flag
        // never changes after construction.
        if (svc instanceof MccService) {
            mIsMccServiceListener = true;
        }
    }

    /**
     * Initialise the class object, essentially setting system listeners
     *
     */
    public void init() {
        // Any exception aborts the rest of initialisation. Steps after the failing one, including
        // the alarm scheduling, are then not performed.
        try {
            mPhoneStateListener = new MccServicePhoneStateListener();
            mBroadcastReceiver = new MccServiceBroadcastReceiver();

            TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mContext);
            int arg = PhoneStateListener.LISTEN_CALL_STATE |
                    PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
                    PhoneStateListener.LISTEN_SERVICE_STATE |
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
            // LISTEN_CELL_LOCATION is only added when a location permission is granted. Without
            // it, listen() would throw, and the catch below would skip every receiver registration
            // that follows.
            if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                arg = arg | PhoneStateListener.LISTEN_CELL_LOCATION;
            } else {
                BralatroTools.logWarning(getClass().getName(), "Location permission not available, not listening for cell location");
            }
            tm.listen(mPhoneStateListener, arg);

            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            // ACTION_NEW_OUTGOING_CALL is only registered with PROCESS_OUTGOING_CALLS granted, so
            // the outgoing number callback never fires without it.
            if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED) {
                mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
            }
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

            // Sleep / wake receivers and alarms belong to the service instance only. Other
            // contexts get the plain system listeners.
            if (mIsMccServiceListener) {
                // Add receivers for the sleep / wake broadcasts from the alarm manager
                mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(MCCSERVICE_SLEEP_ACTION));
                mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(MCCSERVICE_WAKE_ACTION));

                scheduleSleepWakeAlarms();
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    public void reinit() {
        try {
            TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mContext);
            int arg = PhoneStateListener.LISTEN_CALL_STATE |
                    PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
                    PhoneStateListener.LISTEN_SERVICE_STATE |
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
            if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                arg = arg | PhoneStateListener.LISTEN_CELL_LOCATION;
            } else {
                BralatroTools.logWarning(getClass().getName(), "Location permission not available, not listening for cell location");
            }
            // Clearing with LISTEN_NONE before re-listening replaces the whole event mask. If
            // location permission was revoked since init(), LISTEN_CELL_LOCATION is then dropped,
            // not kept from the earlier registration.
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            tm.listen(mPhoneStateListener, arg);
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Shutdown the class object, essentially un-setting system listeners
     *
     */
    public void shutdown() {
        try {
            // The null checks and resets make shutdown() safe to call more than once.
            if (mPhoneStateListener != null) {
                TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mContext);
                tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                mPhoneStateListener = null;
            }

            if (mBroadcastReceiver != null) {
                // One receiver object was registered with several filters, so a single unregister
                // removes all of them.
                mContext.unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }

            if (mIsMccServiceListener) {
                // These must be built exactly as in scheduleSleepWakeAlarms (same request code,
                // action and flags), or cancel() will not find the scheduled alarms.
                PendingIntent sleepPendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(MCCSERVICE_SLEEP_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent wakePendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(MCCSERVICE_WAKE_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(sleepPendingIntent);
                alarmManager.cancel(wakePendingIntent);
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    private class MccServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                    // Missing extras fall back to 0 for status, level and plug state.
                    int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                    int batteryLife = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int batteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

                    if (mDataCollector != null) {
                        mDataCollector.callbackBatteryStateChanged(batteryStatus, batteryLife, batteryPlugged);
                    }
                }

                else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    if (mDataCollector != null) {
                        mDataCollector.callBackNetworkConnectivityChanged();
                    }
                }

                else if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                    String outgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                    if (mDataCollector != null) {
                        mDataCollector.callbackOutgoingNumberChanged(outgoingNumber);
                    }
                }

                else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    if (mDataCollector != null) {
                        mDataCollector.callbackScreenStateChanged(true);

                        // Screen on asks the service to reinitialise without reporting a settings
                        // change.
                        if (mIsMccServiceListener) {
                            Intent i = new Intent("com.bralatro.mcc.api.REINITIALISE_SERVICE_ACTION");
                            i.putExtra("package_name", mContext.getPackageName());
                            i.putExtra("settings_changed", false);
                            mContext.sendBroadcast(i);
                        }
                    }
                }

                else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    if (mDataCollector != null) {
                        mDataCollector.callbackScreenStateChanged(false);
                    }
                }

                else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    RegistrationManager rm = RegistrationManager.getInstance(mContext);
                    if (rm.isRegistered()) {
                        if (MccServiceSettings.getCollectWifiHotspots(mContext)) {
                            NetworkInfo i = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                            if (i != null) {
                                // Only CONNECTED counts as connected. Every other state, not just
                                // DISCONNECTED, leaves this false.
                                boolean isConnected = false;
                                if (i.getState() == NetworkInfo.State.CONNECTED) {
                                    isConnected = true;
                                } else if (i.getState() == NetworkInfo.State.DISCONNECTED) {
                                    isConnected = false;
                                }

                                if (isConnected) {
                                    BralatroTools.log(getClass().getName(), "Wi-Fi hotspot connected");
                                    // Only queue the event if this object has been passed in by MccService
                                    if (mDataCollector != null && mIsMccServiceListener) {
                                        // Refreshing first makes the snapshot reflect the state at
                                        // the moment the hotspot connected, rather than the last
                                        // cached values.
                                        mDataCollector.refresh();
                                        DataCollection dc = mDataCollector.getCurrentStateSnapshot();
                                        dc.setEventType(5, 17);

                                        EventQueue eventQueue = EventQueue.getInstance(mContext);
                                        eventQueue.add(context, dc);
                                        // The queue is saved right after adding, so the event
                                        // persists if the process ends before the next save.
                                        eventQueue.saveQueue(mContext);
                                    }
                                }
                            }
                        }
                    }
                }

                else if (intent.getAction().equals(MCCSERVICE_SLEEP_ACTION) ||
                        intent.getAction().equals(MCCSERVICE_WAKE_ACTION)) {

                    // Rebuild the sleep / wake alarm events and reinitialise the service
                    // regardless of what the sleep / wake state is.
                    if (mIsMccServiceListener) {
                        // The alarms are one-shot, so the next pair must be scheduled each time
                        // one fires, or sleep / wake handling would stop after the first alarm.
                        scheduleSleepWakeAlarms();

                        Intent i = new Intent("com.bralatro.mcc.api.REINITIALISE_SERVICE_ACTION");
                        i.putExtra("package_name", mContext.getPackageName());
                        i.putExtra("settings_changed", false);
                        // Sent through the receiving context rather than mContext. The extras are
                        // the same as for the screen-on reinitialise.
                        context.sendBroadcast(i);
                    }
                }

            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }
    }

    private class MccServicePhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (mDataCollector != null) {
                mDataCollector.callbackCallStateChanged(state, incomingNumber);
            }
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);
            if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                // The debug cell override applies only when both the CID and LAC overrides are
                // positive. Otherwise the real location is passed through.
                if (MccServiceSettings.OVERRIDE_CID > 0 && MccServiceSettings.OVERRIDE_LAC > 0) {
                    GsmCellLocation gsmLocation = new GsmCellLocation();
                    gsmLocation.setLacAndCid(MccServiceSettings.OVERRIDE_LAC, MccServiceSettings.OVERRIDE_CID);
                    if (mDataCollector != null) {
                        mDataCollector.callbackCellLocationChanged(gsmLocation);
                    }
                } else {
                    if (mDataCollector != null) {
                        mDataCollector.callbackCellLocationChanged(location);
                    }
                }
            } else {
                if (mDataCollector != null) {
                    mDataCollector.callbackCellLocationChanged(location);
                }
            }
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state, networkType);
            if (mDataCollector != null) {
                // Refresh the cell location so the linked cell id and LAC are included
                // with the data connection change
                mDataCollector.refreshCellLocation();
                mDataCollector.callbackDataConnectionStateChanged(state, networkType);
            }
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);

            // Check if the service state is overriden
            if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                if (MccServiceSettings.OVERRIDE_SERVICE_STATE != null) {
                    // The copy lets the state be changed without altering the system's
                    // ServiceState. An unrecognised override string leaves the copied state as
                    // reported.
                    ServiceState overriddenState = new ServiceState(serviceState);
                    if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("out_of_service")) {
                        overriddenState.setState(ServiceState.STATE_OUT_OF_SERVICE);
                    } else if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("emergency_only")) {
                        overriddenState.setState(ServiceState.STATE_EMERGENCY_ONLY);
                    } else if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("in_service")) {
                        overriddenState.setState(ServiceState.STATE_IN_SERVICE);
                    } else if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("telephony_off")) {
                        overriddenState.setState(ServiceState.STATE_POWER_OFF);
                    }

                    if (mDataCollector != null) {
                        // The cell location is refreshed before every service state callback, so
                        // the reported state carries the current cell.
                        mDataCollector.refreshCellLocation();
                        mDataCollector.callbackServiceStateChanged(overriddenState);
                    }
                } else {
                    if (mDataCollector != null) {
                        mDataCollector.refreshCellLocation();
                        mDataCollector.callbackServiceStateChanged(serviceState);
                    }
                }
            } else {
                if (mDataCollector != null) {
                    mDataCollector.refreshCellLocation();
                    mDataCollector.callbackServiceStateChanged(serviceState);
                }
            }

            // Notify the service if the SIM card has changed
            if (mIsMccServiceListener) {
                // The SIM check runs on every service state change, but only the service instance
                // notifies.
                if (MccService.hasSimChanged(mContext)) {
                    MccService.notifySimChanged(mContext);
                }
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            if (mDataCollector != null) {
                mDataCollector.callbackSignalStrengthsChanged(signalStrength);
            }
        }
    }

    private void scheduleSleepWakeAlarms() {
        try {
            // Each PendingIntent is identified by request code 0 plus its action. The sleep and
            // wake intents therefore stay distinct, and the same intents are rebuilt here and in
            // shutdown(), so cancel() matches the alarms set earlier.
            PendingIntent sleepPendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(MCCSERVICE_SLEEP_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent wakePendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(MCCSERVICE_WAKE_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // Cancelling first means only one pending sleep and one pending wake alarm exist, even
            // though this runs on every sleep / wake broadcast.
            alarmManager.cancel(sleepPendingIntent);
            alarmManager.cancel(wakePendingIntent);

            // The next sleep and wake times are taken from MccServiceSettings each time, so
            // settings changes apply at the next scheduling.
            long nextSleepTimestamp = MccServiceSettings.getNextSleepTimestamp();
            long nextWakeTimestamp = MccServiceSettings.getNextWakeTimestamp();

            // From API 23, setExactAndAllowWhileIdle lets the alarm fire during Doze. From API 19,
            // set() is inexact, so setExact keeps the scheduled time. Below 19, set() is already
            // exact.
            if (Build.VERSION.SDK_INT >= 23) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextSleepTimestamp, sleepPendingIntent);
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextWakeTimestamp, wakePendingIntent);
            } else if (Build.VERSION.SDK_INT >= 19) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextSleepTimestamp, sleepPendingIntent);
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextWakeTimestamp, wakePendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, nextSleepTimestamp, sleepPendingIntent);
                alarmManager.set(AlarmManager.RTC_WAKEUP, nextWakeTimestamp, wakePendingIntent);
            }

            BralatroTools.log(getClass().getName(), "Scheduling service sleep check " +
                    "@ " + BralatroTools.utcToTimestamp(nextSleepTimestamp) + ", wake @ " + BralatroTools.utcToTimestamp(nextWakeTimestamp));
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }
}
