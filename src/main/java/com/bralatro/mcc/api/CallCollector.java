/*
 * Turns phone calls into alert events built from call-state, service-state, cell and location
 * updates, and sorts each finished call into normal, dropped, problem or setup failure before
 * handing it to a listener. callStateChanged drives callStarted and callEnded. processCallEnd
 * either classifies the call at once from the error code or the signal strength, or puts off
 * registration on a main-looper handler. That delay lets serviceStateChanged still reclassify the
 * call when service is lost soon after it ends. All of these paths share mCallAlertEvent: it is
 * null between calls, and registerCallAlert reports a finished alert and then clears it.
 */
package com.bralatro.mcc.api;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.AlertEvent;
import com.bralatro.mcc.api.types.DataCollection;

import java.util.Locale;

/**
 * Most entry points are synchronized, so calls from telephony callbacks and the delayed
 * main-looper runnable that calls registerCallAlert cannot run through the shared call state at
 * the same moment.
 */
public class CallCollector {

    /**
     * Millisecond limits. processCallEnd treats an outgoing call of at most 5000 ms as a possible
     * setup failure. serviceStateChanged treats a call under 10000 ms that loses service as a
     * setup failure. cellChanged treats a switch away from LTE within 15000 ms of call start as a
     * fallback.
     */
    public static final int CALL_SETUP_FAILURE_DURATION_THRESHOLD = 5000;
    public static final int CALL_SETUP_FAILURE_NO_SERVICE_DURATION_THRESHOLD = 10000;
    public static final int LTE_CSFB_VOLTE_THRESHOLD = 15000;

    /**
     * Codes in the 2000s are written to "modem_error_code" for setup failures. The 1000s mark
     * drops, and 3002 and 3004 mark problem calls.
     */
    public static final int MODEM_ERROR_CODE_CSF_LTE_FALLBACK = 2001;
    public static final int MODEM_ERROR_CODE_CSF_INVALID_CELL = 2002;
    public static final int MODEM_ERROR_CODE_CSF_LOW_SIGNAL_DROP = 2003;
    public static final int MODEM_ERROR_CODE_CSF_NO_SERVICE = 2004;
    public static final int MODEM_ERROR_CODE_CSF_NO_SERVICE_OFF_HOOK = 2005;

    public static final int MODEM_ERROR_CODE_SAMSUNG_LOW_SIGNAL_DROP = 3002;
    public static final int MODEM_ERROR_CODE_PROBLEM_NO_SERIVCE = 3004;

    public static final int MODEM_ERROR_CODE_LOW_SIGNAL_DROP = 1001;
    public static final int MODEM_ERROR_CODE_INVALID_CELL = 1003;
    public static final int MODEM_ERROR_CODE_NO_SERVICE = 1004;
    public static final int MODEM_ERROR_CODE_NO_SERVICE_OFF_HOOK = 1005;

    /**
     * Codes that determineModemErrorCode derives from the errorCode strings "congestion",
     * "out_of_service", "lost_signal" and "icc_error". Code 9 applies only if one of those strings
     * matched but no specific branch did.
     */
    public static final int MODEM_ERROR_CODE_LOG_GENERATED_CONGESTION = 2;
    public static final int MODEM_ERROR_CODE_LOG_GENERATED_OUT_OF_SERVICE = 11;
    public static final int MODEM_ERROR_CODE_LOG_GENERATED_LOST_SIGNAL = 13;
    public static final int MODEM_ERROR_CODE_LOG_GENERATED_ICC_ERROR = 23;
    public static final int MODEM_ERROR_CODE_LOG_GENERATED_GENERAL = 9;

    /**
     * Alert kinds passed to the listener. registerCallAlert reports setup failures under
     * DROPPED_CALL_ALERT, and RINGING_CALL_ALERT is produced only in debug mode.
     */
    public static final int DROPPED_CALL_ALERT = 5;
    public static final int PROBLEM_CALL_ALERT = 7;

    public static final int CALL_ALERT = 6;

    public static final int RINGING_CALL_ALERT = 8;

    /**
     * The alert for the current or just-ended call. It stays non-null after the call ends until
     * registerCallAlert reports it, so a late service loss can still change its classification.
     */
    private AlertEvent mCallAlertEvent = null;
    private AlertEvent mRingingCallAlertEvent = null;

    /**
     * Per-kind alert times, read and zeroed through the getters and clear methods below. Some
     * paths store the alert's start time and others store the time the classification was made.
     */
    private long mLastDropCallAlertTimestamp = 0;
    private long mLastProblemCallAlertTimestamp = 0;
    private long mLastCallAlertTimestamp = 0;
    private long mLastCallSetupFailureAlertTimestamp = 0;

    /**
     * Last state seen by callStateChanged. It is kept so that only transitions start or end a
     * call, not repeated reports of the same state.
     */
    private int mCurrentCallState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Both times are -1 before the first call and 0 after reset. The end time is also set to 0
     * once a call has been classified.
     */
    private long mCurrentCallEndTime = -1;
    private long mCurrentCallStartTime = -1;

    /**
     * Set by setInternalOutgoingNumber or setInternalIncomingNumber before the call goes off-hook.
     * callStarted reads these for redial counting, and processCallEnd allows setup-failure
     * classification only for outgoing calls.
     */
    private boolean mCurrentCallIsOutgoing = false;
    private String mCurrentCallOutgoingNumber = "";
    /**
     * Read from the start data collection in callStarted. When true, the call is kept out of the
     * no-service, fallback and error-code classification.
     */
    private boolean mCurrentCallIsWifiCall = false;

    /**
     * Redial tracking. A call counts as a redial when it goes to the same number within
     * ALERT_REDIAL_ATTEMPT_THRESHOLD of the last attempt, and processCallEnd moves that mark to
     * each call's end.
     */
    private int mRedialAttempts = 0;
    private String mRedialOutgoingNumber = "";
    private long mLastRedialAttemptTimestamp = 0;

    private Context mContext = null;
    private CallCollectorListener mListener = null;

    /**
     * Ping sampler that runs during a call when call MOS testing is enabled. It is replaced at
     * each call start and cancelled in callEnded.
     */
    private CallCollectorPingSampler mCallPingSampler = null;

    /**
     * Created on the main looper the first time processCallEnd needs to put off registration.
     */
    private Handler mQueueCallEventsHandler;
	/**
	 * Delayed registration posted by processCallEnd. registerCallAlert removes it each time it
	 * runs, so a finished alert is reported once, whichever path gets there first.
	 */
	private Runnable mQueueCallEventRunnable = new Runnable() {
		
		public void run() {
			registerCallAlert();
		}
	};

    public CallCollector(Context context) {
        mContext = context;
    }

    public void setListener(CallCollectorListener listener) {
        mListener = listener;
    }

    /**
     * Drops the current alert without reporting it. A delayed registration that is still queued
     * will then find no alert and report nothing. Redial counters, the Wi-Fi flag and the ping
     * sampler are left unchanged.
     */
    public void reset() {
        mCallAlertEvent = null;

        mCurrentCallState = TelephonyManager.CALL_STATE_IDLE;
        mCurrentCallStartTime = 0;
        mCurrentCallEndTime = 0;
    }

    /**
     * Only CALL_ALERT is handled. It is true only while a call alert exists and has run at least
     * ALERT_DURATION_THRESHOLD; any other type, or an exception from the alert, gives false.
     */
    public synchronized boolean hasAlertStarted(int type) {
        boolean result = false;
        switch (type) {
            case CALL_ALERT: {
                try {
                    if (mCallAlertEvent != null) {
                        boolean alertRunningForLongerThanNetworkTimeSamplingPeriod = ((mCallAlertEvent.getRunningDuration() >= MccServiceSettings.ALERT_DURATION_THRESHOLD));
                        if (alertRunningForLongerThanNetworkTimeSamplingPeriod) {
                            result = true;
                        }
                    }
                } catch (Exception e) {
                }
                break;
            }
        }
        return result;
    }
    
    public synchronized void serviceStateChanged(DataCollection dataCollection) {
		// Captured on entry so that the end time and the gap since the call's end both refer to
		// the moment the service state changed.
		long stateTimeStamp = BralatroTools.currentTimeMillis();

        String serviceStateString = dataCollection.getString("service_state");
        if (serviceStateString != null) {
            //need to detect airplane mode and/or when the phone is useless
            try {
                // When telephony is off or airplane mode is on, the alert is dropped by reset and
                // nothing is registered. An exception here is ignored, and the service-state
                // checks below still run.
                if (serviceStateString.equals("telephony_off") || inAirplaneMode()) {
                    BralatroTools.log(getClass().getName(), "serviceStateChanged: telephony_off");
                    reset();
                    return;
                }
            } catch (Exception e) { }

            // Only out_of_service and emergency_only act here, and only when a non-Wi-Fi call
            // alert exists. That alert may still be running, or finished but not yet reported.
            if ((serviceStateString.equals("out_of_service") || serviceStateString.equals("emergency_only")) && mCallAlertEvent != null && !mCurrentCallIsWifiCall) {
                if (!mCallAlertEvent.hasFinished()) {
					// Service lost while the call is still active
                    mCurrentCallEndTime = stateTimeStamp;
                    // The call is ending because of the loss of service, so the last-call time
                    // becomes its start time.
                    mLastCallAlertTimestamp = mCallAlertEvent.getStartTime();
                    
                    // ensure the network type is set as 'Unknown' on non CDMA / LTE devices
                    String cellLocationType = dataCollection.getString("cell_location_type");
                    if (cellLocationType == null || cellLocationType.length() == 0 || 
                    		cellLocationType.equalsIgnoreCase("gsm") || 
                    		cellLocationType.equalsIgnoreCase("unknown")) {
                    	dataCollection.putString("network_type", "Unknown");
                    }
                    
					// Set the duration of the call alert event
                    dataCollection.putLong("dropped_call_duration", mCurrentCallEndTime - mCurrentCallStartTime);
                    // End the call alert event
                    mCallAlertEvent.endEvent(dataCollection);
                    // This holds the alert's duration, not a time of day. It is compared with the
                    // 10000 ms no-service setup-failure limit.
                    long endTime = mCallAlertEvent.getDuration();

                    // The classification is skipped for handsets on the incorrect-out-of-service
                    // list. The alert is still ended above and registered below, with whatever end
                    // type endEvent left it.
                    if (!handsetReportsIncorrectOutOfService()) {
                        // Call setup failure check
                        if (MccServiceSettings.getClassifyCallSetupFailure(mContext) && endTime < CALL_SETUP_FAILURE_NO_SERVICE_DURATION_THRESHOLD) {
                            // Classified as call setup failure
                            mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_NO_SERVICE_OFF_HOOK, false);
                            mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_NO_SERVICE_OFF_HOOK, false);
                            mCallAlertEvent.setEndAlertSubtype(19);
                        } else {
                            // Determine its dropped / problem call error code
                            mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_NO_SERVICE_OFF_HOOK, false);
                            mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_NO_SERVICE_OFF_HOOK, false);
                            // Set the alert subtype based on the error that was detected
                            mCallAlertEvent.setEndAlertSubtype(1);
                        }
                    }
                } else {
                    // Call already ended!
                    // Determine if a dropped/ problem call has been registered
                    // Examine the difference between now and the end time of the call that ended
                    long idleDurationSinceEndTime = stateTimeStamp - mCallAlertEvent.getEndTime();
                    long duration = mCallAlertEvent.getDuration();

                    if (!handsetReportsIncorrectOutOfService()) {
                        // Within the dropped-call threshold, a call shorter than 10000 ms becomes
                        // a setup failure (2004) if classification is enabled; otherwise it is a
                        // no-service drop (1004). Between the dropped and problem thresholds it
                        // becomes a problem call (3004). A later gap leaves the classification
                        // unchanged.
                        if (idleDurationSinceEndTime < MccServiceSettings.ALERT_DROPPED_CALL_THRESHOLD) {
                            if (MccServiceSettings.getClassifyCallSetupFailure(mContext) && duration < CALL_SETUP_FAILURE_NO_SERVICE_DURATION_THRESHOLD) {
                                // Classified as call setup failure
                                mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_NO_SERVICE, false);
                                mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_NO_SERVICE, false);
                                mCallAlertEvent.setEndAlertSubtype(19);

                                mLastCallSetupFailureAlertTimestamp = mCallAlertEvent.getStartTime();
                            } else {
                                // Determine its dropped / problem call error code
                                mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_NO_SERVICE, false);
                                mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_NO_SERVICE, false);
                                // Set the alert subtype based on the error that was detected
                                mCallAlertEvent.setEndAlertSubtype(1);

                                mLastDropCallAlertTimestamp = mCallAlertEvent.getStartTime();
                            }
                        } else if (idleDurationSinceEndTime < MccServiceSettings.ALERT_PROBLEM_CALL_THRESHOLD) {
							// Determine its dropped / problem call error code
                            mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_PROBLEM_NO_SERIVCE, false);
                            mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_PROBLEM_NO_SERIVCE, false);
							// Set the alert subtype based on the error that was detected
							mCallAlertEvent.setEndAlertSubtype(13);

                            mLastProblemCallAlertTimestamp = mCallAlertEvent.getStartTime();
						}
                    }
                }
				// The alert is reported now. registerCallAlert also removes the delayed runnable
				// that processCallEnd queued, so this alert is not reported a second time.
				registerCallAlert();
            }
        }
    }

    /**
     * Detects a fallback from LTE while a non-Wi-Fi call is running. It restarts the call alert
     * from the new cell's data but keeps the call's original start, its redial count and the other
     * party's number.
     */
    public synchronized void cellChanged(DataCollection dc) {
        try {
            if (mCallAlertEvent != null && !mCallAlertEvent.hasFinished() && !mCurrentCallIsWifiCall) {
                DataCollection callAlertStartDc = mCallAlertEvent.getStartDataCollection();
                // The check needs the call to have started on LTE and this update to be on another
                // cell type. It runs at most once per alert, because the restarted alert stores
                // "json_call_csfb_time".
                if (!dc.getString("cell_location_type").equalsIgnoreCase("lte") && callAlertStartDc.getString("cell_location_type").equalsIgnoreCase("lte") && !mCallAlertEvent.getStartDataCollection().containsKey("json_call_csfb_time")) {
                    // CSFB Call has been made - calculate time between call being made and switching over to GSM/UMTS
                    long csfb_time = dc.getTimestamp() - callAlertStartDc.getTimestamp();
                    int redialAttempts = mCallAlertEvent.getStartDataCollection().getInt("redial_attempts", 0);
                    // For example, if the call started at 50000 and the non-LTE cell arrived at
                    // 54000, csfb_time is 4000. That is below 15000, so the alert is restarted. At
                    // 15000 or more nothing changes, and a later cell change is tested again.
                    if (csfb_time < LTE_CSFB_VOLTE_THRESHOLD) {
                        long originalAlertStartTime = callAlertStartDc.getTimestamp();
                        String incoming = callAlertStartDc.getString("json_call_incoming_number", null);
                        String outgoing = callAlertStartDc.getString("json_call_outgoing_number", null);

                        // The new alert starts from this cell's data collection. The fields below
                        // are copied over from the old alert, whose other start data is dropped.
                        mCallAlertEvent = new AlertEvent(12, dc);

                        // Set the cell changed start DC with the stored CSFB time
                        mCallAlertEvent.getStartDataCollection().putString("json_call_type", "call_start", false);
                        mCallAlertEvent.getStartDataCollection().putLong("json_call_csfb_time", csfb_time, false);

                        mCallAlertEvent.getStartDataCollection().putInt("redial_attempts", redialAttempts, false);

                        // Set this data collection with the original start time of the call
                        mCallAlertEvent.getStartDataCollection().putLong("time_stamp", originalAlertStartTime, false);

                        // Carry over the number of the other party of the call
                        if (incoming != null) {
                            mCallAlertEvent.getStartDataCollection().putString("json_call_incoming_number", incoming);
                        } else if (outgoing != null) {
                            mCallAlertEvent.getStartDataCollection().putString("json_call_outgoing_number", outgoing);
                        }

                        BralatroTools.log(getClass().getName(), "CSFB Time = " + csfb_time + " originalStartTime=" + originalAlertStartTime);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Applies only while a call alert is running. The number is treated as outgoing, so any
     * incoming number already recorded for the call is removed.
     */
    public synchronized void outgoingNumberChanged(String number) {
        try {
            if (number != null && number.length() > 0 && mCallAlertEvent != null && !mCallAlertEvent.hasFinished()) {
                mCallAlertEvent.getStartDataCollection().putString("json_call_outgoing_number", number, false);
                mCallAlertEvent.getStartDataCollection().remove("json_call_incoming_number");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Marks the next call as outgoing to this number, for redial counting and setup-failure
     * checks.
     */
    public synchronized void setInternalOutgoingNumber(String number) {
		mCurrentCallOutgoingNumber = number;
		mCurrentCallIsOutgoing = true;
    }

    /**
     * Marks the next call as incoming and clears the stored outgoing number, so the next
     * callStarted resets the redial counters.
     */
    public synchronized void setInternalIncomingNumber(String number) {
		mCurrentCallOutgoingNumber = "";
		mCurrentCallIsOutgoing = false;
    }

    /**
     * Reports the current alert to the listener once it has finished, then clears it. It is called
     * directly by the classification paths and by the delayed runnable.
     */
    public synchronized void registerCallAlert() {
        try {
            if (mQueueCallEventsHandler != null) {
				// Cancelling first means that a direct call and the queued runnable together
				// report the alert only once.
				mQueueCallEventsHandler.removeCallbacks(mQueueCallEventRunnable);
            }

            // An alert that is still running is left in place. Nothing is reported until endEvent
            // has finished it.
            if (mCallAlertEvent != null && mCallAlertEvent.hasFinished()) {

                if (mListener != null) {
                    // Copies the fallback time recorded at start into the end data so that the
                    // reported alert carries it.
                    long csfbTime = mCallAlertEvent.getStartDataCollection().getLong("json_call_csfb_time", -1);
                    if (csfbTime > 0) {
                        mCallAlertEvent.getEndDataCollection().putLong("json_call_csfb_time", csfbTime, false);
                    }
                    // End type 1 is reported as dropped, 13 as problem and 19 as a setup failure
                    // under DROPPED_CALL_ALERT. Any other end type is a normal call.
                    if (mCallAlertEvent.getEndType() == 1) {
                        BralatroTools.log(getClass().getName(), "Dropped call registered");
                        mListener.callEventEnded(new AlertEvent(mCallAlertEvent), DROPPED_CALL_ALERT);
                    } else if (mCallAlertEvent.getEndType() == 13) {
                        BralatroTools.log(getClass().getName(), "Problem call registered");
                        mListener.callEventEnded(new AlertEvent(mCallAlertEvent), PROBLEM_CALL_ALERT);
                    } else if (mCallAlertEvent.getEndType() == 19) {
                        BralatroTools.log(getClass().getName(), "Call setup failure registered");
                        mListener.callEventEnded(new AlertEvent(mCallAlertEvent), DROPPED_CALL_ALERT);
                    } else {
                        BralatroTools.log(getClass().getName(), "Normal call registered");
                        mListener.callEventEnded(new AlertEvent(mCallAlertEvent), CALL_ALERT);
                    }
                }
                // Cleared even when there is no listener, so the next callStarted can create a
                // fresh alert.
                mCallAlertEvent = null;
            }
        } catch(Exception e) {

        }
    }

    /**
     * Entry point for telephony call states. The first off-hook after another state starts a call,
     * and the first idle after another state ends it. A ringing call that goes straight to idle
     * also reaches callEnded, but with no running alert only the times and the sampler are
     * affected.
     */
    public synchronized void callStateChanged(int state, DataCollection dataCollection, String errorCode) {

        // In debug mode, the first RINGING creates a ringing alert. Any later non-ringing state
        // ends it and reports it as RINGING_CALL_ALERT.
        if (MccServiceSettings.DEBUG_MODE_ENABLED) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (mRingingCallAlertEvent == null) {
                    mRingingCallAlertEvent = new AlertEvent(28, dataCollection);
                }
            } else {
                if (mRingingCallAlertEvent != null) {
                    mRingingCallAlertEvent.endEvent(dataCollection);
                    mListener.callEventEnded(new AlertEvent(mRingingCallAlertEvent), RINGING_CALL_ALERT);
                    mRingingCallAlertEvent = null;
                }
            }
        }

        // CALL STARTED
        if (state == TelephonyManager.CALL_STATE_OFFHOOK && mCurrentCallState != state) {
            callStarted(dataCollection);
        } else if (state == TelephonyManager.CALL_STATE_IDLE && mCurrentCallState != state) {
			callEnded(dataCollection, errorCode);
        }
        // Updated after dispatch so that the comparisons above see the previous state.
        mCurrentCallState = state;
    }

    /**
     * Updates the redial count, records the start time and Wi-Fi flag, and flushes any finished
     * alert. It then opens a new call alert and, if enabled, starts ping sampling.
     */
    private void callStarted(DataCollection dataCollection) {
        try {
            long now = BralatroTools.currentTimeMillis();

            if (mCurrentCallIsOutgoing) {
                // For example, two calls to the same number inside the redial window give a count
                // of 1 on the second call and 2 on the third. A different number, or a gap outside
                // the window, resets the count to 0 and makes this number the new redial target.
                if (mCurrentCallOutgoingNumber.equals(mRedialOutgoingNumber) && (now - mLastRedialAttemptTimestamp < MccServiceSettings.ALERT_REDIAL_ATTEMPT_THRESHOLD)) {
                    // 1 or more redial attempts
                    mRedialAttempts++;
                    mLastRedialAttemptTimestamp = now;
                } else {
                    // First attempt
                    mRedialOutgoingNumber = mCurrentCallOutgoingNumber;
                    mLastRedialAttemptTimestamp = now;

                    // Reset counters
                    mRedialAttempts = 0;
                }
            } else {
                // Reset redial attempt counters since this wasn't an outgoing call
                mRedialAttempts = 0;
                mRedialOutgoingNumber = "";
				mLastRedialAttemptTimestamp = 0;
            }

			// The count goes into the start data, so it travels with the alert and survives a
			// fallback restart in cellChanged.
			dataCollection.putInt("redial_attempts", mRedialAttempts);

            //Cache the initial start time
            mCurrentCallStartTime = now;

            mCurrentCallIsWifiCall = dataCollection.getBoolean("is_wifi_calling_active");

            // A previous call's alert that is still waiting for its delayed registration is
            // reported here, before a new alert takes its place.
            registerCallAlert();

            //Now generate the new alert
            if (mCallAlertEvent == null) {
                // A new alert is made only when none is running. When the earlier alert is still
                // unfinished, it carries on for this call.
                String cellLocationType = dataCollection.getString("cell_location_type");
                if (cellLocationType == null || cellLocationType.length() == 0 ||
                        cellLocationType.equalsIgnoreCase("gsm") ||
                        cellLocationType.equalsIgnoreCase("unknown")) {
                    dataCollection.putString("network_type", "Unknown");
                }

				dataCollection.putString("json_call_type", "call_start");
                if (mCurrentCallIsWifiCall) {
                    dataCollection.putBoolean("json_is_wifi_call", true);
                }

                // Only one party number is recorded: the incoming number when present, otherwise
                // the outgoing one.
                String incomingNumber = dataCollection.getString("incoming_number", null);
                if (incomingNumber != null) {
                    dataCollection.putString("json_call_incoming_number", incomingNumber);
                } else {
                    String outgoingNumber = dataCollection.getString("outgoing_number", null);
                    if (outgoingNumber != null) {
                        dataCollection.putString("json_call_outgoing_number", outgoingNumber);
                    }
                }

                // Generate the call alert
                mCallAlertEvent = new AlertEvent(12, dataCollection);

                // The listener gets the live alert object here, but a new AlertEvent built from it
                // at the end.
                if (mListener != null) {
                    mListener.callEventStarted(mCallAlertEvent, CALL_ALERT);
                }

                // Any sampler from an earlier call is cancelled before a new one is built from the
                // current MOS testing settings. The sampler reports to the same listener as this
                // collector.
                if (MccServiceSettings.getCallMosTestingEnabled(mContext)) {
                    if (mCallPingSampler != null) {
                        mCallPingSampler.cancel();
                    }

                    String url = MccServiceSettings.getCallMosTestingUrl(mContext);
                    long startDelay = MccServiceSettings.getCallMosTestingStartDelay(mContext);
                    long sampleInterval = MccServiceSettings.getCallMosTestingSampleInterval(mContext);
                    long maxSamplePings = MccServiceSettings.getCallMosTestingSampleMaxPings(mContext);
                    long maxSampleDuration = MccServiceSettings.getCallMosTestingSampleMaxTime(mContext);
                    long maxTestingDuration = MccServiceSettings.getCallMosTestingMaxDuration(mContext);
                    long interPingDelay = MccServiceSettings.getCallMosTestingInterPingDelay(mContext);

                    mCallPingSampler = new CallCollectorPingSampler(mContext, startDelay, sampleInterval, url, interPingDelay, maxSamplePings, maxSampleDuration, maxTestingDuration);
                    mCallPingSampler.setListener(mListener);
                    mCallPingSampler.start();
                }
            }
        } catch(Exception e) {

        }
    }

	/**
	 * Ping sampling stops only after the call-end processing has run.
	 */
	private void callEnded(DataCollection dc, String errorCode) {
        processCallEnd(dc, errorCode);

        if (mCallPingSampler != null) {
            mCallPingSampler.cancel();
        }
	}

    /**
     * Records the end time and duration, then ends the running alert with the final data. The call
     * is then handled in one of four ways: a short outgoing call can be registered as a setup
     * failure, an error code or low signal registers a drop or problem at once, a Wi-Fi call
     * registers as-is, and any other call is queued for delayed registration.
     */
    private void processCallEnd(DataCollection dc, String errorCode) {
        try {
            long now = BralatroTools.currentTimeMillis();
            
			// Call has ended
            mCurrentCallEndTime = now;
			// The redial window for the next call is measured from this call's end, not its start.
			mLastRedialAttemptTimestamp = mCurrentCallEndTime;

            // For example, a call that started at 200000 and ended at 203500 has a duration of
            // 3500 ms. That is within the 5000 ms setup-failure limit.
            long callDuration = mCurrentCallEndTime - mCurrentCallStartTime;
			dc.putLong("dropped_call_duration", callDuration);

            // Make sure an existing call alert exists first before attempting to end it
            boolean callAlertRunning = mCallAlertEvent != null && !mCallAlertEvent.hasFinished();
            // When there is no running alert, as for a missed call, only the times and the
            // duration are recorded.
            if (callAlertRunning) {

                // ensure the network type is set as 'Unknown' on non CDMA / LTE devices
                String endingCellType = dc.getString("cell_location_type");
                if (endingCellType == null || endingCellType.length() == 0 || endingCellType.equalsIgnoreCase("gsm") || endingCellType.equalsIgnoreCase("unknown")) {
                    dc.putString("network_type", "Unknown");
                }

                if (mCurrentCallIsWifiCall) {
                    dc.putBoolean("json_is_wifi_call", true);
                }

                // The party number from the start data is copied into the end data, keeping the
                // same preference for incoming over outgoing.
                String incomingNumber = mCallAlertEvent.getStartDataCollection().getString("json_call_incoming_number", null);
                if (incomingNumber != null) {
                    dc.putString("json_call_incoming_number", incomingNumber);
                } else {
                    String outgoingNumber = mCallAlertEvent.getStartDataCollection().getString("json_call_outgoing_number", null);
                    if (outgoingNumber != null) {
                        dc.putString("json_call_outgoing_number", outgoingNumber);
                    }
                }

                // Call has ended, register an alert for the call duration
                if (mCallAlertEvent.endEvent(dc)) {
					// Everything from here to the classification only runs when endEvent reports
					// success.
					mLastCallAlertTimestamp = mCallAlertEvent.getStartTime();

					// Stop 'registerCallAlert' from being called
					if (mQueueCallEventsHandler != null) {
						// A call that ends now should not be reported by a runnable queued for an
						// earlier call.
						mQueueCallEventsHandler.removeCallbacks(mQueueCallEventRunnable);
					}

					// Special case for call setup failure if no service which is not VoLTE
                    // If the call is a Wifi call, don't classify it as call setup failure
					if (!mCurrentCallIsWifiCall && MccServiceSettings.getClassifyCallSetupFailure(mContext) && callDuration <= CALL_SETUP_FAILURE_DURATION_THRESHOLD && mCurrentCallIsOutgoing) {
						// All of these must hold: the call is not Wi-Fi, classification is
						// enabled, the duration is at most 5000 ms, and the call is outgoing.
						DataCollection startDc = mCallAlertEvent.getStartDataCollection();
						String cellLocationType = startDc.getString("cell_location_type");

                        // The cell ID is used only if it could actually be read, which needs
                        // coarse-location permission and a GSM-style cell location. Otherwise the
                        // invalid-cell check below is skipped.
                        int cellID = 0;
                        boolean cellIdRead = false;
						try {
							TelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);
							if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
								CellLocation cellLocation = telephonyManager.getCellLocation();
								if (cellLocation instanceof GsmCellLocation) {
                                    cellID = (((GsmCellLocation)cellLocation).getCid());
                                    cellIdRead = true;
								}
							}
						} catch (Exception e) {}

						// Check that the operator doesn't support VoLTE
						if (!MccServiceSettings.getOperatorSupportsVolte(mContext) && cellLocationType != null && cellLocationType.equalsIgnoreCase("lte") && endingCellType != null && endingCellType.equalsIgnoreCase("lte")) {
							// A call that started and ended on LTE, with an operator that has no
							// VoLTE, becomes an LTE fallback setup failure (2001).
							mLastCallSetupFailureAlertTimestamp = now;

                            if (mCallAlertEvent != null) {
                                mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_LTE_FALLBACK, false);
                                mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_LTE_FALLBACK, false);
                                mCallAlertEvent.setEndAlertSubtype(19);
                            }
							// Zeroing the end time and returning prevents the drop classification
							// below from overwriting the setup-failure code.
							mCurrentCallEndTime = 0;

							// Register the LTE fallback call setup failure
							registerCallAlert();
                            return;
						} else if (cellIdRead && (cellID <= 0 || cellID == 65535)) {
                            // Invalid cell ID
                            mLastCallSetupFailureAlertTimestamp = now;

                            // A readable cell ID that is not positive, or equals 65535, marks an
                            // invalid-cell setup failure (2002).
                            if (mCallAlertEvent != null) {
                                mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_INVALID_CELL, false);
                                mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_INVALID_CELL, false);
                                mCallAlertEvent.setEndAlertSubtype(19);
                            }
                            mCurrentCallEndTime = 0;

                            // Register the invalid cell call setup failure
                            registerCallAlert();
                            return;
                        }

					}
				}
			}

            // The call alert event is now finished; an alert that had finished before this call
            // (a missed call ending while it waits for registration) is left as it was

            if (callAlertRunning) {

                // A non-negative result means an error was found. -1 means neither the error
                // string nor the signal strength pointed to one.
                int errorCodeInt = determineModemErrorCode(dc, errorCode, now);

                if (mCurrentCallIsWifiCall) {
                    // Wi-Fi calls are registered at once with whatever end type endEvent gave, and
                    // the error code is not used.
                    registerCallAlert();
                } else if (errorCodeInt >= 0) {
                    mCurrentCallEndTime = 0;

                    // Set the last drop/problem call event timestamp
                    // An error code of 3002 is treated as a problem call on Samsung devices
                    if (errorCodeInt == MODEM_ERROR_CODE_SAMSUNG_LOW_SIGNAL_DROP) {
                        // Code 3002 is recorded as a problem call (subtype 13), not a drop.
                        mLastProblemCallAlertTimestamp = now;

                        if (mCallAlertEvent != null) {
                            // Determine its dropped / problem call error code
                            mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_SAMSUNG_LOW_SIGNAL_DROP, false);
                            mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_SAMSUNG_LOW_SIGNAL_DROP, false);
                            // Set the alert subtype based on the error that was detected
                            mCallAlertEvent.setEndAlertSubtype(13);
                        }
                    } else {
                        // Any other code, from the error string or from low signal, is recorded as
                        // a drop (subtype 1).
                        mLastDropCallAlertTimestamp = now;

                        if (mCallAlertEvent != null) {
                            // Determine its dropped / problem call error code
                            mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", errorCodeInt, false);
                            mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", errorCodeInt, false);
                            // Set the alert subtype based on the error that was detected
                            mCallAlertEvent.setEndAlertSubtype(1);
                        }
                    }
                    registerCallAlert();
                } else {
                    // No error detected yet; register the call once the problem call threshold has passed,
                    // so a later loss of service can still classify it

                    if (mQueueCallEventsHandler == null) {
                        // Because the handler uses the main looper, the delayed registerCallAlert
                        // runs on the main thread and relies on its synchronized lock.
                        mQueueCallEventsHandler = new Handler(Looper.getMainLooper());
                    }
                    // The wait is 2000 ms longer than the problem-call threshold.
                    // serviceStateChanged only uses that threshold, so its window has closed
                    // before this runs.
                    mQueueCallEventsHandler.postDelayed(mQueueCallEventRunnable, MccServiceSettings.ALERT_PROBLEM_CALL_THRESHOLD + 2000);
                }

            }
        } catch (Exception e) {}
    }

    /**
     * An error string takes priority. Only when there is none, and the handset is not on the
     * incorrect-signal list, does a weak or missing signal decide the result. It returns -1 when
     * nothing points to an error, and also when an exception occurs before any code is set.
     */
    private int determineModemErrorCode(DataCollection dc, String errorCode, long now) {
        int modemErrorCodeUint = -1;

        try {
            // Determine the type of error from the error code
            if (errorCode != null) {
                if (errorCode.equals("lost_signal") || errorCode.equals("out_of_service") || errorCode.equals("congestion") || errorCode.equals("icc_error")) {
                    // Code 9 is a fallback for the four recognised strings. Each is then replaced
                    // by its specific code, so for example "congestion" gives 2.
                    modemErrorCodeUint = MODEM_ERROR_CODE_LOG_GENERATED_GENERAL;

                    if (errorCode.equals("lost_signal")) {
                        modemErrorCodeUint = MODEM_ERROR_CODE_LOG_GENERATED_LOST_SIGNAL;
                    } else if (errorCode.equals("out_of_service")) {
                        modemErrorCodeUint = MODEM_ERROR_CODE_LOG_GENERATED_OUT_OF_SERVICE;
                    } else if (errorCode.equals("congestion")) {
                        modemErrorCodeUint = MODEM_ERROR_CODE_LOG_GENERATED_CONGESTION;
                    } else if (errorCode.equals("icc_error")) {
                        modemErrorCodeUint = MODEM_ERROR_CODE_LOG_GENERATED_ICC_ERROR;
                    }
                }
            }

            // No error was detected, check the signal strength
            if (modemErrorCodeUint == -1 && !handsetReportsIncorrectSignalStrength()) {
                // The default limit is -111. It is -109 for gsm or unknown cell types, and for
                // GPRS or EDGE network types.
                int signalStrengthTemp = dc.getInt("signal_strength");
                int threshold = -111;
                String networkType = dc.getString("network_type", "Unknown");
                String cellLocationType = dc.getString("cell_location_type");

                if (cellLocationType.equals("gsm") || cellLocationType.equals("unknown")) {
                    threshold = -109;
                } else if (networkType.equals("GPRS") || networkType.equals("EDGE")) {
                    threshold = -109;
                }
                // For example, with an LTE cell, -112 is at or below -111, so the call is a
                // low-signal drop (1001). With a gsm cell, -108 is above -109, so no code is set.
                // A reading of -1 always counts as low.
                if (signalStrengthTemp <= threshold || signalStrengthTemp == -1) {
                    // Determine if Samsung low signal bug is enabled
                    if (DataCollector.deviceHasSamsungSignalStrengthBug) {
                        modemErrorCodeUint = MODEM_ERROR_CODE_SAMSUNG_LOW_SIGNAL_DROP;
                    } else {
                        // Low signal drop
                        modemErrorCodeUint = MODEM_ERROR_CODE_LOW_SIGNAL_DROP;
                    }
                }
            }
        } catch (Exception e) {}

        return modemErrorCodeUint;
    }
    
    /**
     * Updates the start location of the current alert, whether it is running or finished but not
     * yet reported.
     */
    public synchronized void locationUpdated(Location l) {
    	try {
			if (mCallAlertEvent != null) {
				mCallAlertEvent.updateStartLocation(l);
			}
		} catch (Exception e) { }
    }

    /**
     * Below API 17 the flag is read from Settings.System, and from then on from Settings.Global. A
     * missing value counts as off, and any exception gives false.
     */
    @TargetApi(17)
    public boolean inAirplaneMode() {
        boolean result = false;
        try {
            if (Build.VERSION.SDK_INT < 17) {
                if (android.provider.Settings.System.getInt(mContext.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
                    result = true;
                }
            } else {
                if (android.provider.Settings.Global.getInt(mContext.getContentResolver(), android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * These getters and clear methods are not synchronized. They only read or zero the stored
     * alert times.
     */
    public long getLastDroppedCallAlertTimestamp() {
        return mLastDropCallAlertTimestamp;
    }

    public void clearLastDroppedCallAlertTimestamp() {
        mLastDropCallAlertTimestamp = 0;
    }

    public long getLastProblemCallAlertTimestamp() {
        return mLastProblemCallAlertTimestamp;
    }

    public void clearLastProblemCallAlertTimestamp() {
        mLastProblemCallAlertTimestamp = 0;
    }

    public long getLastCallAlertTimestamp() {
        // While an alert exists, its start time is returned instead of the stored value.
        return (mCallAlertEvent != null) ? mCallAlertEvent.getStartTime() : mLastCallAlertTimestamp;
    }

    public void clearLastCallAlertTimestamp() {
        mLastCallAlertTimestamp = 0;
    }

    public long getLastCallSetupFailureAlertTimestamp() {
        return mLastCallSetupFailureAlertTimestamp;
    }

    public void clearLastCallSetupFailureAlertTimestamp() {
        mLastCallSetupFailureAlertTimestamp = 0;
    }

    /**
     * Checks the manufacturer, then lowercase model prefixes using Locale.US, so the match does
     * not depend on the device locale. A true result skips the signal-strength check in
     * determineModemErrorCode.
     */
    public boolean handsetReportsIncorrectSignalStrength() {
        try {
            if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                String model = Build.MODEL.toLowerCase(Locale.US);
                if (model.startsWith("huawei p") || model.startsWith("p") || model.startsWith("h60") || model.contains("mate")) {
                    return true;
                }
            } else if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                String model = Build.MODEL.toLowerCase(Locale.US);
                if (model.startsWith("sm-a500") || model.startsWith("sm-a300") || model.startsWith("sm-a510") || model.startsWith("sm-a310") || model.startsWith("sm-g900fd")) {
                    return true;
                }
            } else if (Build.MANUFACTURER.equalsIgnoreCase("sony")) {
                String model = Build.MODEL.toLowerCase(Locale.US);
                if (model.startsWith("c6603") || model.startsWith("c6602")) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * A true result makes serviceStateChanged skip its no-service classification. The alert is
     * still ended and registered.
     */
    public boolean handsetReportsIncorrectOutOfService() {
        try {
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                String model = Build.MODEL.toLowerCase(Locale.US);
                if (model.startsWith("sm-a500") || model.startsWith("sm-a300") || model.startsWith("sm-a510") || model.startsWith("sm-a310") || model.startsWith("sm-g900fd")) {
                    return true;
                }
            } else if (Build.MANUFACTURER.equalsIgnoreCase("sony")) {
                String model = Build.MODEL.toLowerCase(Locale.US);
                if (model.startsWith("c6603") || model.startsWith("c6602")) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns true only when both WAKE_LOCK and ACCESS_NETWORK_STATE are granted.
     */
    public static boolean hasRequiredPermissions(Context context) {

        if (BralatroTools.checkSelfPermission(context, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }
}
