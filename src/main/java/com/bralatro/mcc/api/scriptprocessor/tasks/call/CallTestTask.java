/*
 * Runs one outgoing voice call test. doTask checks the number and that the phone is idle, then
 * registers a listener for call, service and cell-location changes, broadcasts a request to start
 * a call logger, and dials 3000 ms later through a main-looper handler. The call ends either by a
 * timer at the test duration plus 500 ms or earlier when the phone returns to idle, and endCall
 * then computes the duration and a first success-or-drop verdict. Twelve seconds after hang-up,
 * finishActualTest refines the verdict and reports it to the listener. All timing uses
 * SystemClock.elapsedRealtime, and the state fields are shared between the handler runnables and
 * the PhoneStateListener callbacks.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.call;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.CallTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.lang.reflect.Method;

public class CallTestTask extends TestTask {
	
	/**
	 * Values stored in mCallFailure; finishActualTest treats anything above zero as a failure.
	 */
	public static final int SUCCESSFUL_CALL = 0;
    public static final int DROPPED_CALL = 1;
    public static final int CALL_SETUP_FAILURE = 2;
	
	/**
	 * The entries line up by position with the codes: 0 to 2 match SUCCESSFUL_CALL, DROPPED_CALL
	 * and CALL_SETUP_FAILURE, and ERROR_CODE_1 to ERROR_CODE_4 (7 to 10) match the four Internal
	 * Error entries.
	 */
	public static final String[] ERROR_DESCRIPTIONS = new String[] { "No Error", "Dropped Call", "Call Setup Failure", "Invalid Number", "Phone in use", "Out of service", "Circuit Switch Fallback Failure", "Internal Error 1", "Internal Error 2", "Internal Error 3", "Internal Error 4" };
	public static final String FAILURE_TYPE_INVALID_NUMBER = "invalid_number";
	public static final String FAILURE_TYPE_PHONE_NOT_IDLE = "phone_not_idle";
	public static final String FAILURE_TYPE_OUT_OF_SERVICE = "out_of_service";
    public static final String FAILURE_TYPE_CSFB_FAILURE = "csfb_failure";
	
	/**
	 * Each catch block reports its own code, so the failing stage can be told apart: 7 for doTask,
	 * 8 for dialing, 9 for endCall and 10 for finishActualTest.
	 */
	public static final int ERROR_CODE_1 = 7;
    public static final int ERROR_CODE_2 = 8;
    public static final int ERROR_CODE_3 = 9;
    public static final int ERROR_CODE_4 = 10;

    private Context mContext;
	
	private Handler mHandler;
	
	/**
	 * Elapsed-realtime stamps where 0 means not yet set, so the listener and endCall can tell
	 * whether dialing or an idle transition has happened.
	 */
	private long mCallStartTime = 0;
	private long mCallEndTime = 0;
	/**
	 * Final call length in ms, capped at the test duration by endCall.
	 */
	private long mCallDuration = 0;
	/**
	 * Set on the first OFFHOOK; a call that never went off-hook is classed as a setup failure.
	 */
	private boolean mCallStarted = false;
	private int mCallFailure = 0;
	private String mCallFailureType = null;
    private boolean mCallStartedOnLte = false;
    /**
     * Time from dialing to the first non-LTE cell location, or -1 until measured; it is reported
     * as is in the result.
     */
    private long 	mCallCSFBTime = -1;
    /**
     * Snapshot of mIsOutOfService taken in endCall, so later service changes don't alter the
     * verdict.
     */
    private boolean mCallEndedOutOfService = false;
	
	/**
	 * Kept current by onServiceStateChanged while the listener is registered.
	 */
	private boolean mIsOutOfService = false;

    public CallTestTask(BaseTest test, TestTaskListener listener, Context context) {
        super(test, listener);
        mContext = context;
    }
	
	@Override
	protected void doTask() {
		
		try {
			CallTestResult result;
			
			if(getListener() != null)
				getListener().taskStarted(this);
			
			// Every delayed step runs on this main-looper handler, whatever thread doTask runs on.
			mHandler = new Handler(Looper.getMainLooper());
			
			String number = ((CallTest)getTest()).getNumber();

            TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mContext);

			boolean isPhoneIdle = (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE);
			boolean isInvalidNumber = (number == null || number.length() == 0);

            mIsOutOfService = false;

            // may already be in a call, try to end it now
            if(!isPhoneIdle) {
                BralatroTools.logWarning(getClass().getName(), "Phone not idle, attempting to hang up current call");
                hangUpCall();
                // Re-read after the hang-up attempt; if the phone is still not idle, the test is
                // aborted below as phone_not_idle.
                isPhoneIdle = (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE);
            }

			// The reasons are checked in the order invalid number, not idle, out of service, so
			// only the first match is reported, as CALL_SETUP_FAILURE with zero duration.
			if(isInvalidNumber || mIsOutOfService || !isPhoneIdle) {
				result = new CallTestResult();
				result.setNumber(number);
				result.setDuration(0);
				
				if(isInvalidNumber) {
					BralatroTools.logWarning(this.getClass().getName(), "Invalid number, call test aborted!");
					result.setFailure(CALL_SETUP_FAILURE);
					result.setFailureType(FAILURE_TYPE_INVALID_NUMBER);
				} else if (!isPhoneIdle) {
					BralatroTools.logWarning(this.getClass().getName(), "Phone not idle, call test aborted!");
					result.setFailure(CALL_SETUP_FAILURE);
					result.setFailureType(FAILURE_TYPE_PHONE_NOT_IDLE);
				} else if(mIsOutOfService) {
					BralatroTools.logWarning(this.getClass().getName(), "Phone out of service, call test aborted!");
					result.setFailure(CALL_SETUP_FAILURE);
					result.setFailureType(FAILURE_TYPE_OUT_OF_SERVICE);
				}
				
				getListener().taskComplete(this, result);
				return;
			}
			
			// Reset on each run, so values from an earlier run of this instance don't affect the
			// listener guards or finishActualTest.
			mCallEndTime = 0;
			mCallStartTime = 0;
			mCallStarted = false;
			mCallCSFBTime = -1;
            mCallEndedOutOfService = false;
            // Taken before dialing; only calls that start on LTE can get a CSFB time or a
            // csfb_failure.
            mCallStartedOnLte = BralatroNetworkTools.getNetworkType(mContext, tm) == TelephonyManager.NETWORK_TYPE_LTE;

			tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE);
			
			Intent startCallLoggerIntent = new Intent("com.bralatro.mcc.beaconhelper.ACTION_START_CALL_LOGGER");
			// The logger timeout is the test duration plus 60 s; for example, a 30000 ms test
			// gives 90000 ms.
			startCallLoggerIntent.putExtra("timeout", getTest().getDuration() + 60000L);
			mContext.sendBroadcast(startCallLoggerIntent);
			
			// cancelTask removes this pending start if the task is cancelled first.
			mHandler.postDelayed(mStartActualTestRunnable, 3000);
			
		} catch (Exception e) {
			if(!isCancelled()) {
				cancel();
				BralatroTools.logException(this.getClass().getName(), e);
				CallTestResult result = new CallTestResult();
				result.setErrorCode(ERROR_CODE_1);
				getListener().taskError(this, e, result);
			}
		}
	}

    private Runnable mForceBeaconToForegroundRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    private Runnable mStartActualTestRunnable = new Runnable() {
		
		@Override
		public void run() {
			startActualTest();
		}
	};
	
	/**
	 * Stamps the start time before dialing, so the measured duration includes call setup, and
	 * schedules endCall at duration plus 500 ms; for example, a 30000 ms test ends at start +
	 * 30500 ms unless the phone goes idle earlier.
	 */
	private synchronized void startActualTest() {
		try {
			if(!isCancelled()) {
				String number = ((CallTest)getTest()).getNumber();
				
				long now = SystemClock.elapsedRealtime();
				
				BralatroTools.logInfo(getClass().getName(), "Starting call test on " + number + " for " + (getTest().getDuration() + 500) + "ms");
				
				mCallStartTime = now;
				BralatroTools.logInfo(getClass().getName(), "mCallStartTime: " + mCallStartTime);
				
				// Removing the callback first leaves a single pending end timer.
				mHandler.removeCallbacks(mEndCallRunnable);
				mHandler.postDelayed(mEndCallRunnable, getTest().getDuration() + 500);
				
				placeCall(number);
			}
		} catch (Exception e) {
			if(!isCancelled()) {
				cancel();
				BralatroTools.logException(this.getClass().getName(), e);
				CallTestResult result = new CallTestResult();
				result.setErrorCode(ERROR_CODE_2);
				getListener().taskError(this, e, result);
			}
		}
	}
	
	private Runnable mEndCallRunnable = new Runnable() {
		
		@Override
		public void run() {
			endCall();
		}
	};
	
	/**
	 * Reached from the timer or from the listener on an early idle; synchronized, so the two paths
	 * can't compute the verdict at the same time.
	 */
	public synchronized void endCall() {
		try {
			// Removing the timer means an idle-triggered end is not followed by a second timed
			// end.
			mHandler.removeCallbacks(mEndCallRunnable);
			
			if (!isCancelled()) {

                mCallEndedOutOfService = mIsOutOfService;

                TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mContext);
				
				// The listener is unregistered before hangUpCall, so later call-state changes no
				// longer update the fields.
				tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
						
				mCallFailure = DROPPED_CALL;
				mCallFailureType = null;
				mCallDuration = 0;
				
				// If the phone is still off-hook, the call lasted the whole test: duration is now
				// minus start, capped at the test duration, so 30500 ms becomes 30000.
				if(tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
					mCallDuration = SystemClock.elapsedRealtime() - mCallStartTime;
					mCallFailure = SUCCESSFUL_CALL;
					
					if(mCallDuration > getTest().getDuration())
						mCallDuration = getTest().getDuration();
				} else {
					
					// Otherwise the idle time recorded by the listener is used; if none was
					// recorded, the duration stays 0.
					if(mCallEndTime > 0 && mCallStartTime > 0) {
						mCallDuration = mCallEndTime - mCallStartTime;
					}
					
					if(mCallDuration > getTest().getDuration())
						mCallDuration = getTest().getDuration();

					// Ending within 1000 ms of the full duration still counts as success: for a
					// 30000 ms test, idle after 29500 ms succeeds and idle after 25000 ms is a
					// drop.
					if((getTest().getDuration() - mCallDuration) < 1000) {
						mCallFailure = SUCCESSFUL_CALL;
					} else {
						mCallFailure = DROPPED_CALL;
					}
				}
					
				BralatroTools.logInfo(this.getClass().getName(), "Call test finished, call duration " + mCallDuration + "ms, success=" + mCallFailure);
				hangUpCall();

                // The result is reported 12000 ms after hang-up, by finishActualTest.
                mHandler.postDelayed(mFinishActualTestRunnable, 12000);
			}
		} catch (Exception e) {
            // On an error, the call logger is told to stop here.
            if(mContext != null) {
                mContext.sendBroadcast(new Intent("com.bralatro.mcc.beaconhelper.ACTION_STOP_CALL_LOGGER"));
            }
			if(!isCancelled()) {
				cancel();
				BralatroTools.logException(this.getClass().getName(), e);
				CallTestResult result = new CallTestResult();
				result.setErrorCode(ERROR_CODE_3);
				getListener().taskError(this, e, result);
			}
		}
	}
	
	private Runnable mFinishActualTestRunnable = new Runnable() {
		
		@Override
		public void run() {
			finishActualTest();
		}
	}; 
	
	/**
	 * Only failures are refined. A call that never went off-hook or lasted under 5000 ms becomes
	 * CALL_SETUP_FAILURE, typed csfb_failure if it started on LTE without a measured CSFB time. A
	 * longer drop that ended out of service gets out_of_service. A success keeps the null type set
	 * by endCall.
	 */
	private synchronized void finishActualTest() {
		try {
			String number = ((CallTest)getTest()).getNumber();
			
			CallTestResult result = new CallTestResult();
			result.setNumber(number);
			result.setDuration(mCallDuration);
            result.setCircuitSwitchFallbackTime(mCallCSFBTime);
			if(mCallFailure > 0) {
                // For example, an LTE call dropped after 3000 ms with mCallCSFBTime still -1 is
                // reported as a csfb_failure setup failure, while the same call started off LTE
                // gets a null type.
                if (!mCallStarted || mCallDuration < 5000) {

					if (mCallStartedOnLte && mCallCSFBTime <= 0) {
						mCallFailure = CALL_SETUP_FAILURE;
                        mCallFailureType = FAILURE_TYPE_CSFB_FAILURE;
					} else {
						mCallFailure = CALL_SETUP_FAILURE;
						mCallFailureType = null;
                    }
                } else if (mCallEndedOutOfService) {
					mCallFailure = DROPPED_CALL;
                    mCallFailureType = FAILURE_TYPE_OUT_OF_SERVICE;
                }
			}
			result.setFailure(mCallFailure);
            result.setFailureType(mCallFailureType);

			getListener().taskComplete(this, result);
			
		} catch (Exception e) {
			if(!isCancelled()) {
				cancel();
				BralatroTools.logException(this.getClass().getName(), e);
				CallTestResult result = new CallTestResult();
				result.setErrorCode(ERROR_CODE_4);
				getListener().taskError(this, e, result);
			}
		}
	}
	
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			BralatroTools.logInfo(this.getClass().getName(), "onCallStateChanged: " + state);
			
			if(state == TelephonyManager.CALL_STATE_IDLE) {
				// Only the first idle after the call went off-hook and after dialing counts; the
				// mCallEndTime == 0 check stops a repeated idle from ending the call twice.
				if(mCallStarted && mCallEndTime == 0 && mCallStartTime > 0) {
					mCallEndTime = SystemClock.elapsedRealtime();
					BralatroTools.logInfo(this.getClass().getName(), "mCallEndTime: " + mCallEndTime);
					endCall();
				}
			} else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
				if(!mCallStarted) {
					mCallStarted = true;
					mHandler.postDelayed(mForceBeaconToForegroundRunnable, 10000);
				}
			}
		}
		
		@Override
		public void onCellLocationChanged(CellLocation location) {
			super.onCellLocationChanged(location);

            try {
                TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mContext);

                int technology = BralatroNetworkTools.getNetworkType(mContext, tm);

                // Records the CSFB time once, on the first cell change to a non-LTE network after
                // dialing on LTE; for example, a start at 100000 and a change at 102300 give 2300
                // ms.
                if (mCallStartTime > 0 && mCallCSFBTime <= 0 && mCallStartedOnLte && technology != TelephonyManager.NETWORK_TYPE_LTE) {
                    mCallCSFBTime = SystemClock.elapsedRealtime() - mCallStartTime;
                    BralatroTools.logInfo(this.getClass().getName(), "onCellLocationChanged: CSFB Time:" + mCallCSFBTime);
                }
            } catch(Exception e) {

            }

	    }
		
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
			// Any state other than in service counts as out of service.
			if(serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
				mIsOutOfService = false;
			} else {
				mIsOutOfService = true;
			}
		}
	};
	
	/**
	 * Returns the Boolean from endCall when it returns one; any other return value or any
	 * exception gives false. It is used both to clear a call left over before the test and to end
	 * the test call.
	 */
	private boolean hangUpCall() {
        boolean success = false;

		try {

            BralatroTools.log(getClass().getName(), "Attempting to hang up call ...");

            // ends the call through the hidden ITelephony interface via reflection
            Class telephoneClass = Class.forName("com.android.internal.telephony.ITelephony");
            // The first nested class of ITelephony supplies the static asInterface that wraps the
            // phone service binder.
            Class telephoneStubClass=telephoneClass.getClasses()[0];
            Class serviceManagerClass=Class.forName("android.os.ServiceManager");
            Class serviceManagerNativeClass=Class.forName("android.os.ServiceManagerNative");
            Method getService=serviceManagerClass.getMethod("getService",String.class);
            Method tempInterfaceMethod=serviceManagerNativeClass.getMethod("asInterface",IBinder.class);
            // A local Binder is passed to ServiceManagerNative.asInterface to get the object whose
            // getService looks up the phone binder.
            Binder tmpBinder=new Binder();
            tmpBinder.attachInterface(null, "fake");
            Object serviceManagerObject=tempInterfaceMethod.invoke(null,tmpBinder);
            IBinder retbinder=(IBinder)getService.invoke(serviceManagerObject, "phone");
            Method serviceMethod=telephoneStubClass.getMethod("asInterface",IBinder.class);
            Object telephoneObject=serviceMethod.invoke(null, retbinder);
            Method telephonyEndCall=telephoneClass.getMethod("endCall");
            Object ret = telephonyEndCall.invoke(telephoneObject);

            if(ret instanceof Boolean) {
                Boolean b = (Boolean) ret;
                BralatroTools.log(getClass().getName(), "endCall: " + b);
                return b;
            } else {
                BralatroTools.log(getClass().getName(), "endCall: " + ret.getClass().getName());
            }

		} catch (Exception e) {
			e.printStackTrace();
            Log.e(this.getClass().getName(), "FATAL ERROR: could not connect to telephony subsystem");
            Log.e(this.getClass().getName(), "Exception object: " + e);
		}
		
		return success;
	}

	/**
	 * Dials with ACTION_CALL only when CALL_PHONE is granted. Otherwise nothing happens and the
	 * call never goes off-hook, so for a test longer than 1000 ms the timed endCall and
	 * finishActualTest report a setup failure.
	 */
	private void placeCall(String num) {
        if(BralatroTools.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num));
            // startActivity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(callIntent);
        }
	}
	
	@Override
	protected void cancelTask() {
		try {
            BralatroNetworkTools.getTelephonyManager(mContext).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

            hangUpCall();

            mHandler.removeCallbacks(mEndCallRunnable);
            mHandler.removeCallbacks(mFinishActualTestRunnable);
            mHandler.removeCallbacks(mForceBeaconToForegroundRunnable);
            mHandler.removeCallbacks(mStartActualTestRunnable);
		} catch (Exception e) {}
	}
}
