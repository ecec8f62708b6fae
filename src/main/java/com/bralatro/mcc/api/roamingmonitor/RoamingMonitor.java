/*
 * Watches the serving network through cell-location callbacks and compares its MCC with the SIM's
 * MCC to tell when the user is abroad. It keeps the last roaming MCC, the current network MCC and
 * MNC, and a first-internet flag in default shared preferences so they survive restarts. While
 * roaming and until that flag exists, an alarm fires 10 s after scheduling and then every five
 * minutes; on mobile data it starts a thread that makes one HTTP request, and the first 200
 * response sets the flag and queues an event. A change of network MCC or MNC queues another event,
 * and SMS messages from configured operator numbers received while roaming are queued with their
 * text, in each case only for a registered device. Returning to the home MCC clears the roaming
 * keys so the next trip starts over, and shutdown undoes the receivers and listener the
 * constructor registered.
 */
package com.bralatro.mcc.api.roamingmonitor;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import java.net.HttpURLConnection;
import java.net.URL;

public class RoamingMonitor
{

    /**
     * Custom broadcast action that ties the alarm's PendingIntent to the receiver registered for
     * it in the constructor.
     */
    private static final String INTERNET_CONNECTIVITY_TEST_ACTION = "com.bralatro.mcc.api.roamingmonitor.INTERNET_CONNECTIVITY_TEST_ACTION";
    /**
     * 300000 ms is 5 minutes between repeat tests, after the first test scheduled 10 s out.
     */
    private static final long INTERNET_CONNECTIVITY_TEST_INTERVAL = 300000;

    private MccService mService = null;
    private SmsBroadcastReceiver mBroadcastReceiver = null;
    private IntentConnectivityTestAlarmBroadcastReceiver mInternetTestBroadcastReceiver = null;

    /**
     * Present only while abroad: set to the foreign MCC on arrival and removed on return home, so
     * further cells in the same country send no second ARRIVAL.
     */
    private static final String KEY_LAST_SEEN_ROAMING_MCC = "last_seen_roaming_mcc";
    private static final String KEY_CURRENT_NETWORK_MCC = "current_network_mcc";
    private static final String KEY_CURRENT_NETWORK_MNC = "cuurent_network_mnc";

    /**
     * Only presence matters: the stored value is the time of the first 200 response, but every
     * reader uses contains().
     */
    private static final String KEY_ROAMING_INTERNET_CONNECTION_ESTABLISHED = "roaming_internet_connection_established";

    /**
     * Holds the SIM's MCC, or OVERRIDE_SIMMCC in debug mode; it stays 0 if parsing fails in the
     * constructor.
     */
    private int mSimMcc = 0;
    /**
     * Loaded from preferences so that a restart on the same network does not report that network
     * as new.
     */
    private int mCurrentNetworkMcc = 0;
    private int mCurrentNetworkMnc = 0;

    /**
     * Request code 0 and the same action make the PendingIntent built in the alarm receiver equal
     * to this one. Cancelling this one in startInternetConnectivityTesting therefore also cancels
     * an alarm the receiver re-armed.
     */
    private PendingIntent mInternetConnectivityTestPendingIntent = null;

    public RoamingMonitor(MccService service)
    {
        mService = service;

        //Load current Network MCC, MNC data
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
        mCurrentNetworkMcc = prefs.getInt(KEY_CURRENT_NETWORK_MCC, 0);
        mCurrentNetworkMnc = prefs.getInt(KEY_CURRENT_NETWORK_MNC, 0);

        mBroadcastReceiver = new SmsBroadcastReceiver();
        mInternetTestBroadcastReceiver = new IntentConnectivityTestAlarmBroadcastReceiver();

        mInternetConnectivityTestPendingIntent = PendingIntent.getBroadcast(mService, 0, new Intent(INTERNET_CONNECTIVITY_TEST_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);

        // Without RECEIVE_SMS the SMS receiver is never registered; shutdown's try then absorbs
        // the IllegalArgumentException from unregistering it.
        if (BralatroTools.checkSelfPermission(service,Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED)
        {
            mService.registerReceiver(mBroadcastReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        }

        mService.registerReceiver(mInternetTestBroadcastReceiver, new IntentFilter(INTERNET_CONNECTIVITY_TEST_ACTION));

        try
        {
            // The first element is parsed as the SIM MCC. If this throws, the listener
            // registration and first test below are skipped, because they share this try.
            mSimMcc = Integer.parseInt(BralatroTools.getSimMccMnc(mService)[0]);

            if (MccServiceSettings.DEBUG_MODE_ENABLED && MccServiceSettings.OVERRIDE_SIMMCC > 0)
            {
                mSimMcc = MccServiceSettings.OVERRIDE_SIMMCC;
            }

            // Cell-location updates need location permission, the same check
            // hasRequiredPermissions makes.
            if (BralatroTools.checkSelfPermission(mService,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                BralatroTools.checkSelfPermission(mService,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mService);
                tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
            }

            //Schedule a connectivity test if the user is already roaming
            startInternetConnectivityTesting();
        }
        catch(Exception e) {}
    }

    /**
     * Each step has its own try, so one failure, such as an unregistered receiver, does not stop
     * the others.
     */
    public void shutdown()
    {
        try {mService.unregisterReceiver(mBroadcastReceiver);} catch(Exception e) {}
        try {mService.unregisterReceiver(mInternetTestBroadcastReceiver);} catch(Exception e) {}
        try {BralatroNetworkTools.getTelephonyManager(mService).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);} catch(Exception e) {}
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void startInternetConnectivityTesting()
    {
        // Cancels any pending test first and then, only when roaming and the flag is absent,
        // schedules one 10 s ahead. Repeated calls from cell changes therefore keep a single alarm
        // pending and push it back each time.
        try
        {
            AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
            am.cancel(mInternetConnectivityTestPendingIntent);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
            if (MccServiceSettings.isUserRoaming(mService) &&
                !prefs.contains(KEY_ROAMING_INTERNET_CONNECTION_ESTABLISHED))
            {
                // The exact variant is picked by API level: from M setExactAndAllowWhileIdle also
                // fires during Doze, from KitKat set() may be deferred so setExact is used, and
                // before KitKat set() is already exact.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + 10000,
                            mInternetConnectivityTestPendingIntent);
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + 10000,
                            mInternetConnectivityTestPendingIntent);
                }
                else
                {
                    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + 10000,
                            mInternetConnectivityTestPendingIntent);
                }
            }
        }
        catch(Exception e) {}
    }

    /**
     * Runs off the main thread because Android forbids network access there; one thread is started
     * per alarm while mobile data is up.
     */
    private class InternetConnectivityTest extends Thread
    {
        private static final String TEST_URL = "http://www.google.com";

        public void run()
        {
            try
            {
                BralatroTools.log(getClass().getName(), "Testing internet connectivity: " + TEST_URL);

                URL urlObj = new URL(TEST_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                // No-cache headers keep a cached copy from passing as a live connection.
                urlConnection.setRequestProperty("Cache-Control", "no-cache");
                urlConnection.setRequestProperty("Pragma", "no-cache");
                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();
                String responseMessage = urlConnection.getResponseMessage();

                BralatroTools.log(getClass().getName(), "Response: " + responseCode + " (" + responseMessage + ")");

                // Only a 200 counts; any other code, or an exception swallowed below, leaves the
                // flag unset so the next alarm tries again.
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    BralatroTools.log(getClass().getName(), "First internet connection established");
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong(KEY_ROAMING_INTERNET_CONNECTION_ESTABLISHED, System.currentTimeMillis());
                    // commit() writes synchronously, which is acceptable on this background
                    // thread, so the flag is stored before the event is queued.
                    editor.commit();

                    RegistrationManager rm = RegistrationManager.getInstance(mService);
                    // If the device is not registered, the flag is still set, so this event is not
                    // queued for this trip.
                    if (rm.isRegistered())
                    {
                        DataCollection dc = mService.getCurrentStateSnapshot();
                        dc.setEventType(9, 22);
                        EventQueue eq = EventQueue.getInstance(mService);
                        eq.add(mService, dc);
                        eq.saveQueue(mService);
                        sendSms("FIRST_INTERNET");
                    }
                }
            }
            catch(Exception e)
            {
            }
        }
    }

    private class IntentConnectivityTestAlarmBroadcastReceiver extends BroadcastReceiver
    {
        /**
         * Decides whether the cycle continues: not roaming or an existing flag stops it by not
         * re-arming. Otherwise a test may run and the alarm is re-armed 5 minutes out, whether or
         * not the test passes.
         */
        public void onReceive(Context context, Intent intent)
        {
            BralatroTools.log(getClass().getName(), "onReceive: " + intent.getAction());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);

            if (!MccServiceSettings.isUserRoaming(mService))
            {
                BralatroTools.log(getClass().getName(), "User is not roaming, stopping internet connectivity testing.");
            }
            else if (prefs.contains(KEY_ROAMING_INTERNET_CONNECTION_ESTABLISHED))
            {
                BralatroTools.log(getClass().getName(), "Internet connectivity test already passed, stopping internet connectivity testing.");
            }
            else
            {
                // Only a mobile-data connection triggers a test; on any other connection this
                // round is skipped, but the alarm below is still re-armed.
                if (BralatroNetworkTools.isMobileDataConnected(context))
                {
                    InternetConnectivityTest test = new InternetConnectivityTest();
                    test.start();
                }
                else
                {
                    BralatroTools.log(getClass().getName(), "Wi-Fi connected, skipping internet connectivity test");
                }

                AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
                // Uses plain set(), which from KitKat may be delayed, unlike the first alarm; the
                // equal PendingIntent keeps it a single alarm.
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERNET_CONNECTIVITY_TEST_INTERVAL, PendingIntent.getBroadcast(mService, 0, new Intent(INTERNET_CONNECTIVITY_TEST_ACTION), PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
    }

    private class SmsBroadcastReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
                {
                    StringBuffer messageBody = new StringBuffer();
                    String originatingAddress = null;
                    String serviceCentreAddress = null;
                    long smsTimestamp = 0;

                    Bundle bundle = intent.getExtras();
                    if (bundle != null)
                    {
                        //---retrieve the SMS message received---
                        String[] smsNumbers = MccServiceSettings.getRoamingSmsOperatorNumbers(mService);
                        // Acts only when roaming and when at least one operator number is
                        // configured; otherwise the SMS is just logged as ignored.
                        if (MccServiceSettings.isUserRoaming(mService) && smsNumbers != null && smsNumbers.length > 0)
                        {
                            // A long SMS arrives as several PDUs. Their bodies are joined in
                            // order, while sender, timestamp and service centre come from the
                            // first PDU.
                            Object[] pdus = (Object[]) bundle.get("pdus");
                            SmsMessage[] messages = new SmsMessage[pdus.length];
                            for (int i = 0; i < messages.length; i++)
                            {
                                messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                                if (originatingAddress == null)
                                {
                                    originatingAddress = messages[i].getOriginatingAddress();
                                    smsTimestamp = messages[i].getTimestampMillis();
                                    serviceCentreAddress = messages[i].getServiceCenterAddress();
                                }
                                messageBody.append(messages[i].getMessageBody());
                            }


                            String msg = "SMS: " + messageBody.toString() +
                                    " Num:" + originatingAddress +
                                    " serviceCenter=" + serviceCentreAddress +
                                    " time=" + smsTimestamp;

                            //Log the received message
                            BralatroTools.logInfo(getClass().getName(), msg);

                            boolean fromRoamingSmsNumber = false;
                            for (int n=0; n<smsNumbers.length; n++)
                            {
                                // Blank entries are skipped, and each configured number is trimmed
                                // before a case-insensitive exact match, so a configured " 123 "
                                // matches sender "123" but "0123" does not.
                                if (smsNumbers[n].length() > 0 && originatingAddress.equalsIgnoreCase(smsNumbers[n].trim()))
                                {
                                    fromRoamingSmsNumber = true;
                                    break;
                                }
                            }

                            if (fromRoamingSmsNumber)
                            {
                                RegistrationManager rm = RegistrationManager.getInstance(mService);
                                // For an unregistered device the matching SMS is logged above but
                                // not queued.
                                if (rm.isRegistered())
                                {
                                    DataCollection dc = mService.getCurrentStateSnapshot();
                                    dc.setEventType(8, 0);
                                    dc.putString("json_sms_message", messageBody.toString());
                                    dc.putString("json_sms_originating_number", originatingAddress);
                                    dc.putLong("json_sms_service_centre_timestamp", smsTimestamp);
                                    EventQueue eq = EventQueue.getInstance(mService);
                                    eq.add(mService, dc);
                                    eq.saveQueue(mService);
                                    sendSms("SMS " + originatingAddress + ";" + messageBody.toString());
                                }
                            }
                        }
                        else
                        {
                            BralatroTools.logInfo(getClass().getName(),"No operator SMS numbers defined (or not roaming), ignoring SMS");
                        }
                    }
                }
            }
            catch(Exception e)
            {
                BralatroTools.logException(getClass().getName(),e);
            }
        }
    }

    /**
     * Kept in a field so that shutdown can pass the same listener with LISTEN_NONE to stop
     * updates.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener()
    {
        public void onCellLocationChanged(CellLocation location)
        {
            super.onCellLocationChanged(location);

            if (MccServiceSettings.DEBUG_MODE_ENABLED)
            {
                // Both overrides must be positive to use the fake cell; otherwise the real
                // location goes through. callbackCellLocationChanged never reads the location, so
                // this callback acts as a trigger.
                if (MccServiceSettings.OVERRIDE_CID > 0 && MccServiceSettings.OVERRIDE_LAC > 0)
                {
                    GsmCellLocation fakeLocation = new GsmCellLocation();
                    fakeLocation.setLacAndCid(MccServiceSettings.OVERRIDE_LAC, MccServiceSettings.OVERRIDE_CID);
                    callbackCellLocationChanged(fakeLocation);
                }
                else
                {
                    callbackCellLocationChanged(location);
                }
            }
            else
            {
                callbackCellLocationChanged(location);
            }
        }
    };

    /**
     * MCC and MNC come from getNetworkOperator, not from the location argument: "310260" gives mcc
     * 310 and mnc 260, and "23415" gives 234 and 15. An empty or short string makes substring or
     * parseInt throw, and the empty catch turns this update into a no-op.
     */
    public synchronized void callbackCellLocationChanged(CellLocation location)
    {
        try
        {
            TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mService);
            String networkMccMnc = tm.getNetworkOperator();
            int mcc = Integer.parseInt(networkMccMnc.substring(0,3));
            int mnc = Integer.parseInt(networkMccMnc.substring(3));

            // In debug mode each positive override replaces its parsed value independently.
            if (MccServiceSettings.DEBUG_MODE_ENABLED)
            {
                if (MccServiceSettings.OVERRIDE_MCC > 0)
                {
                    mcc = MccServiceSettings.OVERRIDE_MCC;
                }
                if (MccServiceSettings.OVERRIDE_MNC > 0)
                {
                    mnc = MccServiceSettings.OVERRIDE_MNC;
                }
            }

            //Detect arrival in new MCC
            if (mcc != 0 && mcc != mSimMcc)
            {
                //User is roaming
                startInternetConnectivityTesting();

                // Any nonzero MCC other than the SIM's counts as abroad, and the test is
                // rescheduled; startInternetConnectivityTesting checks isUserRoaming itself. -1
                // marks that no roaming MCC is stored, so the first foreign MCC always differs.
                // For example, with SIM 234, network 208 and stored 262, 208 is stored and ARRIVAL
                // is passed to sendSms, while a later cell in 208 does nothing here.
                int lastSeenMcc = -1;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
                if (prefs.contains(KEY_LAST_SEEN_ROAMING_MCC))
                {
                    lastSeenMcc = prefs.getInt(KEY_LAST_SEEN_ROAMING_MCC, -1);
                }

                if (mcc != lastSeenMcc)
                {
                    //New country or
                    //No country was seen previously
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(KEY_LAST_SEEN_ROAMING_MCC, mcc);
                    editor.commit();
                    BralatroTools.log(getClass().getName(),"New foreign MCC detected (" + mcc + " != " + lastSeenMcc + "), sending SMS");

                    sendSms("ARRIVAL");
                }
            }
            //Detect return to home MCC
            else if (mSimMcc == mcc)
            {
                // Clearing both keys on return home means the next trip stores a new MCC and
                // reruns the internet test.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
                if (prefs.contains(KEY_LAST_SEEN_ROAMING_MCC))
                {
                    BralatroTools.log(getClass().getName(),"Home MCC detected (" + mSimMcc + " == " + mcc +"), removing roaming flag");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(KEY_LAST_SEEN_ROAMING_MCC);
                    editor.remove(KEY_ROAMING_INTERNET_CONNECTION_ESTABLISHED);
                    editor.commit();
                }
            }

            //Check for new MNC (or MCC! which can happen if onCellLocationChanged() fires because
            //of a LAC/CID change, but mnc remains the same.
            if (mnc > 0 && mnc != mCurrentNetworkMnc || mcc > 0 && mcc != mCurrentNetworkMcc)
            {
                //New MNC seen
                BralatroTools.log(getClass().getName(),"New MNC detected (" + mnc + " != " + mCurrentNetworkMnc + "), queuing report");
                // && binds tighter than ||, so this runs when a positive MNC or a positive MCC
                // differs from the stored one. For example, stored 234/15 and new 234/20 update
                // both fields and preferences and queue the event if registered, while a second
                // callback on 234/20 does nothing.
                mCurrentNetworkMnc = mnc;
                mCurrentNetworkMcc = mcc;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(KEY_CURRENT_NETWORK_MCC, mCurrentNetworkMcc);
                editor.putInt(KEY_CURRENT_NETWORK_MNC, mCurrentNetworkMnc);
                editor.commit();

                RegistrationManager rm = RegistrationManager.getInstance(mService);
                if (rm.isRegistered())
                {
                    DataCollection dc = mService.getCurrentStateSnapshot();
                    dc.setEventType(9, 21);
                    EventQueue eq = EventQueue.getInstance(mService);
                    eq.add(mService, dc);
                    eq.saveQueue(mService);
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * Receives the ARRIVAL, FIRST_INTERNET and "SMS sender;body" texts from the callers above and,
     * having no body, drops them.
     */
    private void sendSms(String message)
    {
        //Sending SMS is disabled
    }

    /**
     * Checks only location permission; RECEIVE_SMS is optional and without it only the SMS path is
     * off.
     */
    public static boolean hasRequiredPermissions(Context c)
    {
        return (BralatroTools.checkSelfPermission(c,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                BralatroTools.checkSelfPermission(c,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

}
