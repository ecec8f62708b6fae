/*
 * Runs one background pass that uploads this app's queued data to the server and then asks the
 * service to reinitialise. The thread wrapper uses a static flag so only one pass runs through
 * run() at a time. performHttpSending takes an optional partial wake lock and stops early when
 * roaming without Wi-Fi or when unregistered without silent registration. For scheduled runs it
 * also waits until the stored refresh interval has passed. It then checks registration, flushes
 * the event, data-monitor and route-tracker queues, exchanges self-care messages, syncs the UTC
 * offset, and finally broadcasts a reinitialise request and releases the wake lock.
 */
package com.bralatro.mcc.api.http;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.datamonitor.DataMonitorQueue;
import com.bralatro.mcc.api.datamonitor.DataMonitorQueueString;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.queue.EventQueueString;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessage;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessageQueue;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessageQueueString;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessageXmlParser;
import com.bralatro.mcc.api.reportedproblems.ReportedProblems;
import com.bralatro.mcc.api.routetracker.RecordedRoutes;
import com.bralatro.mcc.api.routetracker.RouteTrackerQueue;
import com.bralatro.mcc.api.routetracker.RouteTrackerQueueString;
import com.bralatro.mcc.api.tools.HttpResponseException;
import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Each instance holds the context and two flags for a single pass and hands them to the static
 * performHttpSending; the static helpers below share state only through singletons and default
 * SharedPreferences.
 */
public class MccServiceHttpThread extends Thread {

    private static final String TAG = "MccServiceHttpThread";
    /**
     * Static, so it is shared by every instance: it is set while run() is working so that another
     * thread started meanwhile returns at once. Direct calls to performHttpSending do not look at
     * it.
     */
    public static boolean isRunning = false;

    private boolean mIsScheduledHttpRefresh = false;
    private boolean mPerformRegistrationCheckOnly = false;
    private Context mContext = null;

    /**
     * performRegistrationCheckOnly stops the pass after the registration check, and
     * isScheduledHttpRefresh turns on the interval check and the timestamp update inside
     * performHttpSending.
     */
    public MccServiceHttpThread(Context c, boolean performRegistrationCheckOnly, boolean isScheduledHttpRefresh) {
        super();
        mPerformRegistrationCheckOnly = performRegistrationCheckOnly;
        mIsScheduledHttpRefresh = isScheduledHttpRefresh;
        mContext = c;
    }

    @Override
    public void run() {
        try {
            // A second thread that starts while a pass is in progress does nothing and exits here.
            if (isRunning) {
                return;
            }
            isRunning = true;
            performHttpSending(mContext, mPerformRegistrationCheckOnly, mIsScheduledHttpRefresh);
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
        }
        // Reset after the catch so that an exception from the pass cannot leave the flag set and
        // block every later run.
        isRunning = false;
    }

    /**
     * The order is fixed: gate checks, then registration, then the queue flushes, then the
     * timestamp, time sync and reinitialise broadcast. Each path that reaches a return releases
     * the wake lock first.
     */
    public static void performHttpSending(Context c, boolean performRegistrationCheckOnly, boolean isScheduledHttpRefresh) {
        // Acquire a wake lock to prevent the device from going to sleep during the sending process
        PowerManager.WakeLock wakeLock = null;
        // Without the WAKE_LOCK permission, or if acquiring fails, wakeLock stays null.
        // ReleaseWakeLock accepts null, so the pass still runs, just without holding the CPU
        // awake.
        if (BralatroTools.checkSelfPermission(c, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
            try {
                PowerManager powerManager = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                // The 60000 ms timeout makes the system drop the lock after a minute even if the
                // pass never reaches a release call.
                wakeLock.acquire(60000);
            }catch(Throwable t){
                // Dont care about any failures here
            }
        }

        // Check if we should abort due to roaming (only if setting is false)
        if (MccServiceSettings.isUserRoaming(c) && !MccServiceSettings.getSendDataOverMobileDataWhileRoaming()) {
            // Only allow if on Wi-Fi
            if (!BralatroNetworkTools.isWifiConnected(c)) {
                BralatroTools.log(TAG, "User is roaming and not on Wi-Fi, aborting HTTP manager");
                // Releases the lock before this early return; the reinitialise broadcast is also
                // skipped on this path.
                ReleaseWakeLock(wakeLock);
                return;
            }else{
                BralatroTools.log(TAG, "User is roaming and on Wi-Fi, allowing HTTP connections");
            }
        }

        // Check if we should abort due to not being registered
        RegistrationManager rm = RegistrationManager.getInstance(c);
        RegistrationDetails regDetails = rm.getRegistrationDetails();

        // With silent registration enabled, an unregistered device carries on so that
        // doRegistration can try to register it.
        if (!MccServiceSettings.getPerformSilentRegistration() && !regDetails.isRegistered()) {
            BralatroTools.log(TAG, "Device is not registered, aborting HTTP manager");
            ReleaseWakeLock(wakeLock);
            return;
        }else{
            // Check if should abort as usual...
            boolean abort = false;


            if (isScheduledHttpRefresh){
                // This was launched due to scheduled refresh, we must check to see if the
                // refresh interval has elapsed

                try{
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
                    // A missing key gives 0, so elapsed becomes the full current epoch time and
                    // the first scheduled run always goes ahead.
                    long lastHttpRefreshTimestamp = prefs.getLong("last_http_refresh_timestamp", 0);
                    long httpRefreshInterval = MccServiceSettings.getDataSendingIntervalDefault(c);

                    long elapsed = System.currentTimeMillis() - lastHttpRefreshTimestamp;

                    // If elapsed time is more than interval (and 10 seconds grace)
                    // then we must perform the refresh (ie do not
                    // abort) otherwise we do abort, we will be rescheduled later

                    BralatroTools.log(TAG,
                            "Time since last HTTP refresh: " +
                                    BralatroTools.utcToTimestamp(lastHttpRefreshTimestamp) +
                                    " (" + elapsed + " ms ago), interval: " + httpRefreshInterval + " ms");

                    // Example: with an interval of 3600000 ms, an elapsed time of 3595000 exceeds
                    // 3590000 and the pass runs, while 3000000 aborts. A negative elapsed, meaning
                    // the stored time is ahead of the clock, also runs so the schedule cannot get
                    // stuck.
                    if (elapsed > (httpRefreshInterval - 10000) || elapsed < 0) {
                        // Proceed with refresh
                        abort = false;
                    } else {
                        // Not yet time for refresh
                        abort = true;
                    }

                }catch(Exception ex){
                    // If reading the preferences fails, abort keeps its false value and the
                    // refresh goes ahead.
                    BralatroTools.logException(TAG, ex);
                }

            }

            if (abort){
                BralatroTools.logInfo(TAG, "Skipping HTTP refresh since check is not scheduled yet");
            }else if (MccServiceSettings.isCurrentDataConnectionValid(c)) {
                BralatroTools.log(TAG, "Starting HTTP manager @ " + BralatroTools.utcToTimestamp(System.currentTimeMillis()));

                // Stays true whenever the event queue flush is not reached, for example after a
                // failed registration or a check-only run, so a scheduled run still stores its
                // timestamp in those cases.
                boolean queueFlushEndedSuccessfully = true;

                // Perform a registration check on each send
                if (doRegistration(c) && !performRegistrationCheckOnly) {
                    // Registration was successful
                    // Process event queue
                    queueFlushEndedSuccessfully = doFlushEventQueue(c);
                    // Flush Data Monitor Queue
                    doFlushDataMonitorQueue(c);
                    // Flush Route Tracker Queue
                    doFlushRouteTrackerQueue(c);

                    // Check for self-care messages
                    if (MccServiceSettings.getCheckForSelfcareMessages(c)) {
                        // doProcessReportedProblemMessages checks the same setting again itself,
                        // so calling it without this guard would have the same effect.
                        doProcessReportedProblemMessages(c);
                    }

                    // The finished broadcast is sent only after registration succeeded and every
                    // flush ran; any error while sending it is ignored.
                    try {
                        // Send a broadcast
                        Intent i = new Intent("com.bralatro.mcc.api.MccService.HTTP_SENDER_FINISHED");
                        c.sendBroadcast(i);
                    } catch (Exception e) {
                    }
                }

                // Set last HTTP refresh timestamp if this was a scheduled job and the event queue flush ended successfully
                if (isScheduledHttpRefresh && queueFlushEndedSuccessfully){
                    // The timestamp is skipped only when the event POST failed with an
                    // IOException. Because the old timestamp is kept, the next scheduled run
                    // retries straight away instead of waiting a full interval.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
                    prefs.edit().putLong("last_http_refresh_timestamp", System.currentTimeMillis()).commit();
                }

                // Sync UTC Time
                doUtcTimeSync(c);
            } else {
                BralatroTools.logInfo(TAG, "No valid data connection, aborting HTTP manager");
            }

            // Runs on the schedule-abort and no-connection paths as well as after a full pass, but
            // not on the roaming or not-registered early returns above.
            reinitService(c);

            ReleaseWakeLock(wakeLock);
        }
    }

    // Conveinience static method for release the wake lock, handles the null case
    private static void ReleaseWakeLock(PowerManager.WakeLock wakeLock){
        // isHeld is checked because the timed lock may already have expired, and releasing a lock
        // that is no longer held throws.
        if(wakeLock != null){
            try{
                if (wakeLock.isHeld()){
                    wakeLock.release();
                }
            }catch(Throwable t){
                // Dont care about any failures here
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    // UTC Time Sync
    ////////////////////////////////////////////////////////////////
    private static long doUtcTimeSync(Context c) {
        // Returns 0 when the request or the parsing fails. In that case the stored offset is left
        // as it was, because updateUtcRealtimeOffset is only reached after a successful parse.
        long newOffset = 0;

        String httpRequestString = "";
        String httpResponseString = "";

        try {
            String url = MccServiceSettings.timeSyncUrl();
            // Add time to the URL
            url = url + "?time=" + System.currentTimeMillis();

            // The full URL, including the time query, is kept so it appears in the request log.
            httpRequestString = url;

            String data = HttpTools.getData(c, url);
            httpResponseString = data;
            // trim removes any trailing newline or spaces from the body. A non-numeric body throws
            // NumberFormatException, which the catch logs as the response text.
            newOffset = Long.parseLong(data.trim());

            // Persist the new offset
            BralatroTools.updateUtcRealtimeOffset(newOffset, c);

            BralatroTools.log(TAG, "UTC Time Offset: " + newOffset + " ms");
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
            httpResponseString = e.toString();
        }

        // Logged after both success and failure; the body argument is empty because this is a GET.
        MccServiceSettings.logRequest(c, "time_sync_GET_request.txt", httpRequestString, "", httpResponseString);

        return newOffset;
    }

    ////////////////////////////////////////////////////////////////
    // Registration
    ////////////////////////////////////////////////////////////////
    private static boolean doRegistration(Context c) {
        // Starts as true, so the result is false only on the SIM-changed branch or when a silent
        // attempt does not end registered.
        boolean registered = true;
        // When the SIM has changed and silent registration is off, this returns false without
        // contacting the server, which stops every queue flush in performHttpSending.
        if (MccService.hasSimChanged(c) && !MccServiceSettings.getPerformSilentRegistration()) {
            // The SIM has changed so not to attempt any registrations
            BralatroTools.logWarning(TAG, "SIM has changed!");
            registered = false;
        } else {
            // Can proceed with registration
            try {
                RegistrationManager rm = RegistrationManager.getInstance(c);

                // A silent attempt happens only for an unregistered device with silent
                // registration enabled; in every other case a normal server registration check is
                // made.
                if (!rm.isRegistered() && MccServiceSettings.getPerformSilentRegistration()) {
                    // Attempt a silent registration
                    // Get the MSISDN (which may do a Header Enrichtment check)
                    registered = false;
                    // Decides whether the server check is made at all. It becomes true when an
                    // MSISDN is stored, when header enrichment provides one, or when the settings
                    // do not require one.
                    boolean silentRegistration = false;

                    try {
                        String currentMsisdn = MccServiceSettings.getMsisdn(c);
                        BralatroTools.log(TAG, "Attempting silent registration, MSISDN=" + currentMsisdn);

                        // A non-empty stored MSISDN is enough to proceed, and header enrichment is
                        // skipped.
                        if (currentMsisdn != null && currentMsisdn.length() != 0) {
                            silentRegistration = true;
                        } else {
                            // Get the MSISDN
                            boolean headerEnrichmentResult = false;
                            try {
                                // Any exception here is treated as a failed header enrichment
                                // check.
                                headerEnrichmentResult = rm.performHeaderEnrichementCheck(c);
                            } catch (Exception ex) {
                                // We dont care about any Header Enrichement error at this point
                            }

                            if (headerEnrichmentResult) {
                                String msisdn = MccServiceSettings.getMsisdn(c);
                                BralatroTools.log(TAG, "HE obtained MSISDN=" + msisdn);
                                silentRegistration = true;
                            } else {
                                // Header enrichment did not return the MSISDN
                                BralatroTools.log(TAG, "MSISDN was not available via HE");

                                // Without an MSISDN, this setting decides between giving up until
                                // the next pass and registering without one.
                                if (MccServiceSettings.getSilentRegistrationRequiresMsisdn()) {
                                    // We need the msisdn to register so we can't - try again next time
                                    silentRegistration = false;

                                } else {
                                    // MSISDN was not available and it is not required so we can proceed
                                    // with the registration check
                                    silentRegistration = true;
                                }
                            }
                        }

                        if (silentRegistration) {
                            // If we can perform a silent a registration then we will
                            RegistrationDetails regDetails = rm.performRegistrationCheck(c);
                            // If the server check throws, the empty catch below leaves registered
                            // false, so the queues are not flushed.
                            registered = regDetails.isRegistered();
                        }
                    } catch (Exception ex) {
                    }
                } else {
                    RegistrationDetails regDetails = rm.performRegistrationCheck(c);
                    registered = regDetails.isRegistered();
                }
                // Stored after both branches, including a silent path that ended without a server
                // check, but not when the outer try throws.
                MccServiceSettings.setLastRegistrationTimestamp(c, BralatroTools.currentTimeMillis());

                // A local broadcast tells listeners in this app that the registration state may
                // have changed.
                BralatroTools.sendLocalBroadcast(c, new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_UPDATE_ACTION"));

            } catch (Exception e) {
                BralatroTools.logException(TAG, e);
            }
        }
        return registered;
    }

    ////////////////////////////////////////////////////////////////
    // Event Queue Flushing
    ////////////////////////////////////////////////////////////////
    private static boolean doFlushEventQueue(Context c) {
        // Returns false only when the POST fails with an IOException. HttpResponseException and
        // other errors are logged but leave the result true, so the scheduled timestamp is still
        // written.
        boolean finishedSuccessfully = true;

        String httpRequestString = "";
        String httpRequestBodyString = "";
        String httpResponseString = "";

        EventQueue eq = EventQueue.getInstance(c);

        if (!eq.isEmpty()) {
            // Send queue
            try {
                // Builds a JSON batch from the queue with 500 as the limit argument. Only the UIDs
                // in this batch are removed later, so anything left out stays queued for the next
                // pass.
                EventQueueString eqs = eq.toJsonEventQueueString(500);

                if (eqs != null && eqs.size() > 0) {
                    BralatroTools.log(TAG, "Sending " + eqs.size() + " queued JSON event reports.");
                    BralatroTools.log(TAG, eqs.getString());

                    // Prepare server request string
                    String url = MccServiceSettings.jsonDataCollectionUrl();
                    // The query string is started with "?" here, so the registration id below is
                    // added with "&".
                    url += "?operatorid=" + MccServiceSettings.getAppOperator();

                    // Add Registration ID to the URL
                    try {
                        RegistrationManager rm = RegistrationManager.getInstance(c);
                        RegistrationDetails regDetails = rm.getRegistrationDetails();
                        String regId = regDetails.getRegistrationId();
                        if (regId != null) {
                            url += "&registrationid=" + regId;
                        }
                    } catch (Exception e) {
                    }

                    // Request details are recorded only in debug mode; otherwise the log shows
                    // just the response or error text.
                    if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                        httpRequestString = url;
                        httpRequestBodyString = eqs.toString();
                    }

                    // Post data to server
                    String returnData = HttpTools.postData(c, url, eqs.getString().getBytes(), "multipart/form-data", true);
                    // The lines below run only if postData returned without throwing, so a failed
                    // POST leaves every event in the queue to be sent again.
                    httpResponseString = returnData;

                    // Remove the sent events from the queue
                    eq.removeUids(eqs.getUids());
                    // Saved straight after removal so that a later crash cannot resend events
                    // already delivered.
                    eq.saveQueue(c);

                    // Mark the sent events as sent to the server in the reported problems
                    ReportedProblems probs = ReportedProblems.getInstance(c);
                    // Marks the reported problems whose UIDs match the sent events with status 1.
                    // Saving and the local broadcast happen only when setStatus returns true.
                    if (probs.setStatus(1, eqs.getUids())) {
                        probs.saveReportedProblems(c);
                        BralatroTools.sendLocalBroadcast(c, new Intent("com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION"));
                    }
                }
            } catch (HttpResponseException httpException) {
                BralatroTools.logException(TAG, httpException);
                httpResponseString = httpException.toString();
            } catch (IOException ioException) {
                BralatroTools.logException(TAG, ioException);
                httpResponseString = ioException.toString();
                finishedSuccessfully = false;
            } catch (Exception e) {
                BralatroTools.logException(TAG, e);
                httpResponseString = e.toString();
            }

            // Written only when the queue was not empty, unlike the data-monitor and route-tracker
            // flushes, which log on every pass.
            MccServiceSettings.logRequest(c, "collection_POST_request.txt", httpRequestString, httpRequestBodyString, httpResponseString);
        }
        return finishedSuccessfully;
    }

    ////////////////////////////////////////////////////////////////
    // Data Monitor Queue Flushing
    ////////////////////////////////////////////////////////////////
    private static void doFlushDataMonitorQueue(Context c) {
        // Wraps the queued data-monitor XML in a reports element whose attributes describe the
        // device, SIM and app, then posts it. Exceptions are logged and never stop the pass.
        String httpRequestString = "";
        String httpRequestBodyString = "";
        String httpResponseString = "";

        try {
            DataMonitorQueue dmq = DataMonitorQueue.getInstance(c);
            RegistrationManager rm = RegistrationManager.getInstance(c);
            RegistrationDetails regDetails = rm.getRegistrationDetails();

            if (!dmq.isEmpty()) {
                // Send data monitor queue
                DataMonitorQueueString dmqs = dmq.getDataReportsXml();

                BralatroTools.log(TAG, "Sending " + dmqs.size() + " data monitor reports");

                // Prepare server request string
                String url = MccServiceSettings.dataMonitorCollectionUrl();
                url += "?operatorID=" + MccServiceSettings.getAppOperator();

                // Add Registration ID to the URL
                try {
                    String regId = regDetails.getRegistrationId();
                    if (regId != null)
                        url += "&registrationid=" + regId;
                } catch (Exception e) {
                }

                String postData = "";

                postData += "<reports ";
                // Free-text values go through makeXmlSafe before being put inside the quoted
                // attributes.
                postData += "imei=\"" + BralatroTools.makeXmlSafe(regDetails.getImei()) + "\" ";

                // IMSI may be null or empty
                String imsi = regDetails.getImsi();

                if (imsi == null || imsi.length() == 0) {
                    // A missing or empty IMSI is sent as "0", so the attribute is never empty.
                    imsi = "0";
                }
                postData += "imsi=\"" + BralatroTools.makeXmlSafe(imsi) + "\" ";

                postData += "msisdn=\"" + BralatroTools.makeXmlSafe(regDetails.getMsisdn()) + "\" ";
                postData += "simMCC=\"" + regDetails.getSimMcc() + "\" ";
                postData += "simMNC=\"" + regDetails.getSimMnc() + "\" ";
                postData += "manufacturer=\"" + BralatroTools.makeXmlSafe(Build.MANUFACTURER) + "\" ";
                postData += "model=\"" + BralatroTools.makeXmlSafe(Build.MODEL) + "\" ";
                postData += "os_version=\"" + BralatroTools.makeXmlSafe(Build.VERSION.RELEASE) + "\" ";
                postData += "platform=\"android\" ";
                postData += "app_version=\"" + MccServiceSettings.getAppVersion(c) + "\"";
                postData += ">\n";

                // The queue's report elements sit between the opening reports tag and the closing
                // tag added below.
                postData += dmqs.getString();

                postData += "</reports>";

                if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                    httpRequestString = url;
                    httpRequestBodyString = postData;
                }

                // Post data to server
                String returnData = HttpTools.postData(c, url, postData.getBytes(), "multipart/form-data", true);
                httpResponseString = returnData;

                // Remove the sent reports from the queue
                dmq.removeUids(dmqs.getUids());
                // Removal and saving happen only after a successful POST; if the POST throws, the
                // reports stay queued.
                dmq.save(c);

            }
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
            httpResponseString = e.toString();
        }
        // Called even when the queue was empty, in which case all three strings are empty.
        MccServiceSettings.logRequest(c, "data_monitor_POST_request.txt", httpRequestString, httpRequestBodyString, httpResponseString);
    }

    ////////////////////////////////////////////////////////////////
    // Route Tracker Queue Flushing
    ////////////////////////////////////////////////////////////////
    private static void doFlushRouteTrackerQueue(Context c) {
        // Posts the queued route XML, removes the sent UIDs, and marks the matching recorded
        // routes as status 1. Errors are logged and not passed up.
        String httpRequestString = "";
        String httpRequestBodyString = "";
        String httpResponseString = "";

        try {
            RouteTrackerQueue rtq = RouteTrackerQueue.getInstance(c);
            RecordedRoutes routes = RecordedRoutes.getInstance(c);

            if (!rtq.isEmpty()) {
                // Send route tracker queue
                RouteTrackerQueueString rtqs = rtq.getRoutesXml();

                BralatroTools.log(TAG, "Sending " + rtqs.size() + " queued routes.");

                // Prepare server request string
                String url = MccServiceSettings.routeTrackerCollectionUrl();
                url += "?operatorID=" + MccServiceSettings.getAppOperator();

                // Add Registration ID to the URL
                try {
                    RegistrationManager rm = RegistrationManager.getInstance(c);
                    RegistrationDetails regDetails = rm.getRegistrationDetails();
                    String regId = regDetails.getRegistrationId();
                    if (regId != null) {
                        url += "&registrationid=" + regId;
                    }
                } catch (Exception e) {
                }

                if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                    httpRequestString = url;
                    // getString() supplies both the logged body and the posted bytes, so the debug
                    // log shows exactly what was sent.
                    httpRequestBodyString = rtqs.getString();
                }

                // Post data to server
                String returnData = HttpTools.postData(c, url, rtqs.getString().getBytes(), "multipart/form-data", true);
                httpResponseString = returnData;

                // Remove sent UIDs
                rtq.removeUids(rtqs.getUids());
                rtq.save(c);

                // Mark the sent routes as sent to the server in the recorded routes
                if (routes.setStatus(1, rtqs.getUids())) {
                    // Saved and broadcast only when setStatus reports a change for at least one of
                    // the sent UIDs.
                    routes.save(c);
                    BralatroTools.sendLocalBroadcast(c, new Intent("com.bralatro.datalogger.routetracker.RECORDED_ROUTES_UPDATED_ACTION"));
                }

            }
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
            httpResponseString = e.toString();
        }
        MccServiceSettings.logRequest(c, "route_collection_POST_request.txt", httpRequestString, httpRequestBodyString, httpResponseString);
    }

    ////////////////////////////////////////////////////////////////
    // Process any reported problems messages
    ////////////////////////////////////////////////////////////////
    private static void doProcessReportedProblemMessages(Context c) {
        // Dont do anything if the user has disabled self care
        String httpRequestString = "";
        // Sends queued self-care messages, or otherwise polls for new ones, and merges the reply
        // into the reported problems. The request method is kept for the log file name.
        String httpRequestBodyString = "";
        String httpResponseString = "";
        String httpRequestMethod = ""; // for the log file naming

        try {
            if (!MccServiceSettings.getCheckForSelfcareMessages(c)) {
                // This return is inside the try, so it also skips the logRequest call at the end
                // of the method.
                return;
            }

            // Get Installation & Registration IDs
            RegistrationManager rm = RegistrationManager.getInstance(c);
            RegistrationDetails regDetails = rm.getRegistrationDetails();
            String installationId = regDetails.getInstallationId();
            String registrationId = regDetails.getRegistrationId();

            // Send any messages we need to
            ReportedProblemMessageQueueString messageQueueString = null;
            ReportedProblemMessageQueue messageQueue = ReportedProblemMessageQueue.getInstance(c);

            // Outgoing messages are turned into XML only when some are queued. A null value here
            // makes the request a GET instead of a POST.
            if (!messageQueue.isEmpty()) {
                messageQueueString = messageQueue.getMessagesXml();
                BralatroTools.log(TAG, "Sending " + messageQueueString.size() + " queued messages.");
            }

            // Check for new messages
            ReportedProblems rp = ReportedProblems.getInstance(c);

            // When there are no reported problems the server is not contacted, and any queued
            // outgoing messages stay queued.
            if (!rp.isEmpty()) {
                String url = MccServiceSettings.bidirectionalReportMessageUrl();
                url += "?operatorID=" + MccServiceSettings.getAppOperator();
                url += "&installationuid=" + installationId;
                // Sends the highest message id already known, which the server can use to reply
                // with only newer messages.
                url += "&lastmessageid=" + rp.getHighestMessageId();
                url += "&registrationid=" + registrationId;

                String data;

                // Queued messages are sent by POST and the reply is taken as the new-message data.
                // Without queued messages a plain GET polls for them, and both replies are parsed
                // the same way.
                if (messageQueueString != null) {
                    // Post data to the server
                    BralatroTools.logInfo(TAG, "Messages XML=" + messageQueueString.getString());
                    if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                        httpRequestString = url;
                        httpRequestBodyString = messageQueueString.getString();
                        httpRequestMethod = "POST";
                    }
                    data = HttpTools.postData(c, url, messageQueueString.getString().getBytes(), "multipart/form-data", true);

                    // Only the UIDs that were just posted are removed, so anything queued after
                    // getMessagesXml stays queued.
                    messageQueue.removeUids(messageQueueString.getUids());
                    messageQueue.save(c);
                } else {
                    // Do a 'get' from the server to check for messages
                    if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                        httpRequestString = url;
                        httpRequestMethod = "GET";
                    }
                    data = HttpTools.getData(c, url);
                }

                httpResponseString = data;

                // Parse the data
                ReportedProblemMessageXmlParser xmlParser = new ReportedProblemMessageXmlParser();
                ArrayList<ReportedProblemMessage> messages = xmlParser.parse(data);
                boolean reportedProblemsUpdated = false;

                if (messages != null && messages.size() > 0) {
                    for (ReportedProblemMessage msg : messages) {
                        long msgId = msg.getMessageId();
                        // Every received message id is passed on, including broadcast ones, so
                        // they count toward the next lastmessageid.
                        rp.setHighestMessageId(msgId);

                        // Messages of type "broadcast" update only the message id and are not
                        // attached to any problem.
                        if (msg.getType() != null && msg.getType().equalsIgnoreCase("broadcast")) {
                            // Broadcast messages are not added to a reported problem
                        } else {

                            // When addMessage returns true, the problem with the message's event
                            // UID gets status 2 and the change is marked for saving.
                            if (rp.addMessage(msg)) {
                                BralatroTools.log(TAG, "Additional message received for problem UID:" + msg.getEventUid());
                                // Set status to additional messages
                                rp.setStatus(2, msg.getEventUid());
                                reportedProblemsUpdated = true;
                            }
                        }
                    }

                    if (reportedProblemsUpdated) {
                        rp.saveReportedProblems(c);
                    }
                } else {
                    BralatroTools.log(TAG, "No additional messages received");
                }

                // The update is announced both as a local broadcast inside the app and as a normal
                // system broadcast.
                if (reportedProblemsUpdated) {
                    BralatroTools.sendLocalBroadcast(c, new Intent("com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION"));
                    c.sendBroadcast(new Intent("com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION"));
                }
            }

        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
            httpResponseString = e.toString();
        }

        // The method name is part of the file name, so when no request was recorded, outside debug
        // mode or when nothing was sent, the name becomes "self_care__request.txt".
        MccServiceSettings.logRequest(c, "self_care_" + httpRequestMethod + "_request.txt", httpRequestString, httpRequestBodyString, httpResponseString);
    }

    ////////////////////////////////////////////////////////////////
    // Reinitialise the Core Service
    ////////////////////////////////////////////////////////////////
    private static void reinitService(Context c) {
        // Pass information to the service
        Intent i = new Intent("com.bralatro.mcc.api.REINITIALISE_SERVICE_ACTION");
        // The package name is sent along with the intent so the receiver knows which app asked for
        // reinitialisation.
        i.putExtra("package_name", c.getPackageName());
        c.sendBroadcast(i);
    }

    /**
     * Removing the key makes the next getLong return 0, so the next scheduled run goes ahead
     * whatever the interval.
     */
    public static void resetLastSendingTimestamp(Context c)
    {
        try{
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            prefs.edit().remove("last_http_refresh_timestamp").commit();
        }catch (Exception ex){
            //do nothing
        }
    }
}
