package com.bralatro.mcc.api;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.AlertEvent;
import com.bralatro.mcc.api.types.DataCollection;

import java.util.ArrayList;

public class AlertCollector {
	
	public static final int NO_ALERT = 0;
	public static final int NO_SERVICE_ALERT = 1;
	public static final int EMERGENCY_ONLY_ALERT = 2;
	public static final int ROAMING_ALERT = 3;
	public static final int NO_DATA_ALERT = 4;
	public static final int DROPPED_CALL_ALERT = 5;
	public static final int CALL_ALERT = 6;
	public static final int PROBLEM_CALL_ALERT = 7;

	private MccService mService;
	private ArrayList<AlertEvent> mAlertDelayQueue;
	private AlertCollectorListener mListener;
	
	private AlertEvent mNoServiceAlertEvent = null;
	private AlertEvent mEmergencyAlertEvent = null;
	private AlertEvent mRoamingAlertEvent = null;
	private AlertEvent mNoDataAlertEvent = null;
	
	private long mLastNoServiceAlertTimestamp = 0;
	private long mLastNoDataAlertTimestamp = 0;
	private long mLastEmergencyonlyAlertTimestamp = 0;
	private long mLastRoamingAlertTimestamp = 0;
	
	private AlertEvent mLastNoServiceAlertEvent = null;
	private AlertEvent mLastNoDataAlertEvent = null;
	private AlertEvent mLastEmergencyOnlyAlertEvent = null;
	private AlertEvent mLastRoamingAlertEvent = null;
	
	private Handler mHandler;
	private PowerManager.WakeLock mWakeLock;

	private Runnable mEnqueueDelayedAlertsRunnable = new Runnable() {
		public void run() {
			enqueueDelayedAlerts();
		}
	};
	
	public AlertCollector(MccService service) {
		this.mService = service;
		this.mAlertDelayQueue = new ArrayList<AlertEvent>();
	}
	
	public void setListener(AlertCollectorListener l) {
		mListener = l;
	}
	
	public void reset() {
		mNoServiceAlertEvent = null;
		mEmergencyAlertEvent = null;
		mRoamingAlertEvent = null;
		mNoDataAlertEvent = null;
		mAlertDelayQueue.clear();
	}
	
	public synchronized boolean hasAlertStarted(int alert) {
		try {
			long minDuration = MccServiceSettings.getAutoAlertMinimumDuration(mService);
			switch (alert) {
			case NO_SERVICE_ALERT:
				// A minimum duration of 0 counts any running event as started. Otherwise the event
				// must have run for at least that long.
				if (mNoServiceAlertEvent != null && (minDuration == 0 || mNoServiceAlertEvent.getRunningDuration() >= minDuration)) return true;
				break;
			case NO_DATA_ALERT:
				if (mNoDataAlertEvent != null && (minDuration == 0 || mNoDataAlertEvent.getRunningDuration() >= minDuration)) return true;
				break;
			case ROAMING_ALERT:
				if (mRoamingAlertEvent != null && (minDuration == 0 || mRoamingAlertEvent.getRunningDuration() >= minDuration)) return true;
				break;
			case EMERGENCY_ONLY_ALERT:
				if (mEmergencyAlertEvent != null && (minDuration == 0 || mEmergencyAlertEvent.getRunningDuration() >= minDuration)) return true;
				break;
			case CALL_ALERT:
			case DROPPED_CALL_ALERT:
			case PROBLEM_CALL_ALERT:
			// Call alerts are never tracked here, so these types always report false.
			case NO_ALERT:
			default:
				break;
			}
		}catch(Exception e){}
		
		return false;
	}
	
	public synchronized void networkConnectionStateChanged(DataCollection dc) {
		boolean mobileDataAvailable = dc.getBoolean("mobile_data_available");
		String serviceState = (String)dc.getString("service_state");
		String callState = (String)dc.getString("call_state");
		
		boolean isSimReady = BralatroNetworkTools.isSimPresent(mService);
		
		// Without a SIM, only the no-data event is dropped. Events already queued are still
		// reported later.
		if (!isSimReady) {
			BralatroTools.log(getClass().getName(), "networkConnectionStateChanged: SIM not ready");
			mNoDataAlertEvent = null;
			// NOTE: the delay queue is not cleared here
		} else if (serviceState != null) {
		
			if (serviceState != null) {
				try {
					// With telephony off or in airplane mode, the no-data event is discarded
					// without being reported.
					if (serviceState.equals("telephony_off") || inAirplaneMode()) {
						BralatroTools.log(getClass().getName(), "networkConnectionStateChanged: telephony_off");
						mNoDataAlertEvent = null;
						// NOTE: the delay queue is not cleared here
						return;
					}
				}catch(Exception e){}
			}
		
			if (!mobileDataAvailable) {
				// No-data tracking needs service. While out of service or emergency only, the
				// service events cover the outage instead.
				if (serviceState == null
						|| serviceState.equals("out_of_service")
						|| serviceState.equals("emergency_only")) {
					// no service, so no data alert is started
				} else {
					// A no-data event starts only when no service-level event is running and no
					// call is in progress. This keeps one outage from being reported twice.
					if (mNoServiceAlertEvent == null && mEmergencyAlertEvent == null) {
						
						if (callState != null && callState.equals("idle")) {
							if (mNoDataAlertEvent == null) {
								// event type 2: no data
								mNoDataAlertEvent = new AlertEvent(2, dc);
			
								if (mListener != null) mListener.alertEventStarted(mNoDataAlertEvent, NO_DATA_ALERT);
							}
						}
					}
				}
			} else {
				if (mNoDataAlertEvent != null) {
					// The event is queued only when endEvent reports a real end. Events no longer
					// than the minimum duration are dropped without being reported.
					if (mNoDataAlertEvent.endEvent(dc)) {
						long minDuration = MccServiceSettings.getAutoAlertMinimumDuration(mService);
						// A strict greater-than is used here, while hasAlertStarted uses at-least.
						// An event exactly at the minimum counts as started but is not queued.
						if (minDuration == 0 || mNoDataAlertEvent.getDuration() > minDuration) {
							mLastNoDataAlertTimestamp = mNoDataAlertEvent.getStartTime();
							mLastNoDataAlertEvent = new AlertEvent(mNoDataAlertEvent);
							BralatroTools.log(getClass().getName(), "NoDataAlert ended, enqueuing alert in "+MccServiceSettings.ALERT_END_DELAY+" ms");
							
							// A copy is queued because the field is set to null right after.
							mAlertDelayQueue.add(new AlertEvent(mNoDataAlertEvent));
							scheduleEnqueueDelayedAlerts();
						}
						mNoDataAlertEvent = null;
					}
				}
			}
		}
	}
	
	public synchronized void serviceStateChanged(DataCollection dc) {
		
		String serviceState = (String)dc.getString("service_state");
		boolean isRoaming = dc.getBoolean("service_is_roaming");

		boolean isSimReady = BralatroNetworkTools.isSimPresent(mService);
		
		// Unlike the no-data path, losing the SIM here also clears the delay queue, so pending
		// ended events are never reported.
		if (!isSimReady) {
			BralatroTools.log(getClass().getName(), "serviceStateChanged: SIM not ready");
			mRoamingAlertEvent = null;
			mNoServiceAlertEvent = null;
			mEmergencyAlertEvent = null;
			mAlertDelayQueue.clear();
		} else if (serviceState != null) {

			if (serviceState != null) {
				try {
					if (serviceState.equals("telephony_off") || inAirplaneMode()) {
						BralatroTools.log(getClass().getName(), "serviceStateChanged: telephony_off");
						mRoamingAlertEvent = null;
						mNoServiceAlertEvent = null;
						mEmergencyAlertEvent = null;
						mAlertDelayQueue.clear();
						return;
					}
				}catch(Exception e){}
			}
		
			long minDuration = MccServiceSettings.getAutoAlertMinimumDuration(mService);
			if (serviceState.equals("emergency_only")
				|| serviceState.equals("out_of_service")) {

				// Losing service shortly after roaming or no-data began discards those events. A
				// brief change before the drop is not reported as its own alert.
				if (mRoamingAlertEvent != null && mRoamingAlertEvent.getRunningDuration() < MccServiceSettings.ALERT_SERVICE_CHANGE_THRESHOLD) {
					BralatroTools.log(getClass().getName(), "Clearing recent RoamingAlertEvent");
					mRoamingAlertEvent = null;
				}
				
				if (mNoDataAlertEvent != null && mNoDataAlertEvent.getRunningDuration() < MccServiceSettings.ALERT_SERVICE_CHANGE_THRESHOLD) {
					BralatroTools.log(getClass().getName(), "Clearing recent NoDataAlertEvent");
					mNoDataAlertEvent = null;
				}
					
				// Out of service and emergency only exclude each other. Starting one ends the
				// other, and an end can be queued.
				if (serviceState.equals("out_of_service")) {
	
					if (mNoServiceAlertEvent == null) {
						// event type 3: no service
						mNoServiceAlertEvent = new AlertEvent(3, dc);
						
						if (mListener != null) mListener.alertEventStarted(mNoServiceAlertEvent, NO_SERVICE_ALERT);
					}
	
					if (mEmergencyAlertEvent != null) {
						if (mEmergencyAlertEvent.endEvent(dc)) {
							if (minDuration == 0 || mEmergencyAlertEvent.getDuration() > minDuration) {
								mLastEmergencyonlyAlertTimestamp = mEmergencyAlertEvent.getStartTime();
								mLastEmergencyOnlyAlertEvent = new AlertEvent(mEmergencyAlertEvent);
								BralatroTools.log(getClass().getName(), "EmergencyOnlyAlert ended, enqueuing alert in "+MccServiceSettings.ALERT_END_DELAY+" ms");
								
								mAlertDelayQueue.add(new AlertEvent(mEmergencyAlertEvent));
								scheduleEnqueueDelayedAlerts();
							}
							mEmergencyAlertEvent = null;
						}
					}
				} else {
					if (mEmergencyAlertEvent == null) {
						// event type 4: emergency only
						mEmergencyAlertEvent = new AlertEvent(4, dc);
	
						if (mListener != null) mListener.alertEventStarted(mEmergencyAlertEvent, EMERGENCY_ONLY_ALERT);
					}
					
					if (mNoServiceAlertEvent != null) {
						if (mNoServiceAlertEvent.endEvent(dc)) {
							if (minDuration == 0 || mNoServiceAlertEvent.getDuration() > minDuration) {
								mLastNoServiceAlertTimestamp = mNoServiceAlertEvent.getStartTime();
								mLastNoServiceAlertEvent = new AlertEvent(mNoServiceAlertEvent);
								BralatroTools.log(getClass().getName(), "NoServiceAlert ended, enqueuing alert in "+MccServiceSettings.ALERT_END_DELAY+" ms");
								
								mAlertDelayQueue.add(new AlertEvent(mNoServiceAlertEvent));
								scheduleEnqueueDelayedAlerts();
							}
							mNoServiceAlertEvent = null;
						}
					}
				}
					
			} else if (serviceState.equals("in_service")) {
				if (isRoaming) {
					if (mRoamingAlertEvent == null) {
						// event type 8: roaming
						mRoamingAlertEvent = new AlertEvent(8, dc);
						
						if (mListener != null) mListener.alertEventStarted(mRoamingAlertEvent, ROAMING_ALERT);
					}
				} else {
					if (mRoamingAlertEvent != null) {
						if (mRoamingAlertEvent.endEvent(dc)) {
							if (minDuration == 0 || mRoamingAlertEvent.getDuration() > minDuration) {
								mLastRoamingAlertTimestamp = mRoamingAlertEvent.getStartTime();
								mLastRoamingAlertEvent = new AlertEvent(mRoamingAlertEvent);
								BralatroTools.log(getClass().getName(), "RoamingAlert ended, enqueuing alert in "+MccServiceSettings.ALERT_END_DELAY+" ms");
								
								mAlertDelayQueue.add(new AlertEvent(mRoamingAlertEvent));
								scheduleEnqueueDelayedAlerts();
							}
							mRoamingAlertEvent = null;
						}
					}
				}

				// Returning to service ends both the emergency-only and the no-service events,
				// whatever the roaming state.
				if (mEmergencyAlertEvent != null) {
					if (mEmergencyAlertEvent.endEvent(dc)) {
						if (minDuration == 0 || mEmergencyAlertEvent.getDuration() > minDuration) {
							mLastEmergencyonlyAlertTimestamp = mEmergencyAlertEvent.getStartTime();
							mLastEmergencyOnlyAlertEvent = new AlertEvent(mEmergencyAlertEvent);
							BralatroTools.log(getClass().getName(), "EmergencyOnlyAlert ended, enqueuing alert in "+MccServiceSettings.ALERT_END_DELAY+" ms");
							
							mAlertDelayQueue.add(new AlertEvent(mEmergencyAlertEvent));
							scheduleEnqueueDelayedAlerts();
						}
						mEmergencyAlertEvent = null;
					}
				}

				if (mNoServiceAlertEvent != null) {
					if (mNoServiceAlertEvent.endEvent(dc)) {
						if (minDuration == 0 || mNoServiceAlertEvent.getDuration() > minDuration) {
							mLastNoServiceAlertTimestamp = mNoServiceAlertEvent.getStartTime();
							mLastNoServiceAlertEvent = new AlertEvent(mNoServiceAlertEvent);
							BralatroTools.log(getClass().getName(), "NoServiceAlertEvent ended, enqueuing alert in "+MccServiceSettings.ALERT_END_DELAY+" ms");
							
							mAlertDelayQueue.add(new AlertEvent(mNoServiceAlertEvent));
							scheduleEnqueueDelayedAlerts();
						}
						mNoServiceAlertEvent = null;
					}
				}
			}
		}
	}
	
	/**
	 * Only the start location changes. Events that have ended or been queued are not touched.
	 */
	public synchronized void locationUpdated(Location l) {
		// update the alerts with their new start location
		
		try {
			if (mNoServiceAlertEvent != null) {
				mNoServiceAlertEvent.updateStartLocation(l);
			}
			
			if (mNoDataAlertEvent != null) {
				mNoDataAlertEvent.updateStartLocation(l);
			}
			
			if (mEmergencyAlertEvent != null) {
				mEmergencyAlertEvent.updateStartLocation(l);
			}
			
			if (mRoamingAlertEvent != null) {
				mRoamingAlertEvent.updateStartLocation(l);
			}
		}catch(Exception e){}
	}
	
    @TargetApi(17)
    public boolean inAirplaneMode() {
    	// The true initial value is always overwritten. On failure the result is false, so
    	// airplane mode is never assumed when the setting can't be read.
    	boolean isAeroplaneMode = true;
    	try {
        	// Below API 17 the flag is read from Settings.System, and from Settings.Global after
        	// that.
        	if (android.os.Build.VERSION.SDK_INT < 17) {
        		isAeroplaneMode = Settings.System.getInt(
                    	mService.getContentResolver(),
                    	Settings.System.AIRPLANE_MODE_ON, 0) == 0 ? false : true;
        	} else {
        		isAeroplaneMode = Settings.Global.getInt(
                    	mService.getContentResolver(),
                    	Settings.Global.AIRPLANE_MODE_ON, 0) == 0 ? false : true;
        	}
    	}catch (Exception e) {
    		isAeroplaneMode = false;
    	}
    	
        return isAeroplaneMode;
    }

	/**
	 * A running event's start time comes before the stored one. The stored one is set only when an
	 * ended event passes the minimum duration.
	 */
	public long getLastNoServiceAlertTimestamp() {
		if (mNoServiceAlertEvent != null) {
			return mNoServiceAlertEvent.getStartTime();
		}
		
		return mLastNoServiceAlertTimestamp;
	}
	
	public AlertEvent getLastNoServiceAlertEvent() {
		return mLastNoServiceAlertEvent;
	}
	
	/**
	 * This clears both the timestamp and the saved copy. Getters then return 0 and null unless an
	 * event is running.
	 */
	public void clearLastNoServiceAlertTimestamp() {
		mLastNoServiceAlertTimestamp = 0;
		mLastNoServiceAlertEvent = null;
	}
	
	public long getLastNoDataAlertTimestamp() {
		if (mNoDataAlertEvent != null) {
			return mNoDataAlertEvent.getStartTime();
		}
		
		return mLastNoDataAlertTimestamp;
	}
	
	public AlertEvent getLastNoDataAlertEvent() {
		return mLastNoDataAlertEvent;
	}
	
	public void clearLastNoDataAlertTimestamp() {
		mLastNoDataAlertTimestamp = 0;
		mLastNoDataAlertEvent = null;
	}
	
	public long getLastEmergencyOnlyAlertTimestamp() {
		if (mEmergencyAlertEvent != null) {
			return mEmergencyAlertEvent.getStartTime();
		}
		
		return mLastEmergencyonlyAlertTimestamp;
	}
	
	public AlertEvent getLastEmergencyOnlyAlertEvent() {
		return mLastEmergencyOnlyAlertEvent;
	}
	
	public void clearLastEmergencyOnlyAlertTimestamp() {
		mLastEmergencyonlyAlertTimestamp = 0;
		mLastEmergencyOnlyAlertEvent = null;
	}
	
	public long getLastRoamingAlertTimestamp() {
		if (mRoamingAlertEvent != null) {
			return mRoamingAlertEvent.getStartTime();
		}
		
		return mLastRoamingAlertTimestamp;
	}
	
	public AlertEvent getLastRoamingAlertEvent() {
		return mLastRoamingAlertEvent;
	}
	
	public void clearLastRoamingAlertTimestamp() {
		mLastRoamingAlertTimestamp = 0;
		mLastRoamingAlertEvent = null;
	}
	
	@Deprecated
	public long getLastCallAlertTimestamp() {
		return 0;
	}
	
	@Deprecated
	public void clearLastCallAlertTimestamp() {
	}
	
	@Deprecated
	public long getLastDroppedCallAlertTimestamp() {
		return 0;
	}
	
	@Deprecated
	public void clearLastDroppedCallAlertTimestamp() {
	}
	
	@Deprecated
	public long getLastProblemCallAlertTimestamp() {
		return 0;
	}
	
	@Deprecated
	public void clearLastProblemCallAlertTimestamp() {
	}
	
	/**
	 * Running events are ended with the given snapshot and reported at once with the shutdown flag
	 * set to true. Events no longer than the minimum, or not finished, are kept and not reported.
	 */
	public void shutdown(DataCollection dc) {
		try {
			long minDuration = MccServiceSettings.getAutoAlertMinimumDuration(mService);
			
			if (mRoamingAlertEvent != null) {
				mRoamingAlertEvent.endEvent(dc);
				
				if (minDuration == 0 || mRoamingAlertEvent.getDuration() > minDuration) {
					
					// The second null check cannot fail here. The test that matters is hasFinished
					// after endEvent.
					if (mRoamingAlertEvent != null && mRoamingAlertEvent.hasFinished()) {
						if (mListener != null) {
							mListener.alertEventEnded(mRoamingAlertEvent, ROAMING_ALERT, true);
						}
						mRoamingAlertEvent = null;
					}
				}
			}
			
			if (mNoServiceAlertEvent != null) {
				mNoServiceAlertEvent.endEvent(dc);
				
				if (minDuration == 0 || mNoServiceAlertEvent.getDuration() > minDuration) {
					
					if (mNoServiceAlertEvent != null && mNoServiceAlertEvent.hasFinished()) {
						if (mListener != null) {
							mListener.alertEventEnded(mNoServiceAlertEvent, NO_SERVICE_ALERT, true);
						}
						mNoServiceAlertEvent = null;
					}
				}
			}
			
			if (mNoDataAlertEvent != null) {
				mNoDataAlertEvent.endEvent(dc);
				
				if (minDuration == 0 || mNoDataAlertEvent.getDuration() > minDuration) {
					
				if (mNoDataAlertEvent != null && mNoDataAlertEvent.hasFinished()) {
						if (mListener != null) {
							mListener.alertEventEnded(mNoDataAlertEvent, NO_DATA_ALERT, true);
						}
						mNoDataAlertEvent = null;
					}
				}
			}
			
			if (mEmergencyAlertEvent != null) {
				mEmergencyAlertEvent.endEvent(dc);
				
				if (minDuration == 0 || mEmergencyAlertEvent.getDuration() > minDuration) {
					
					if (mEmergencyAlertEvent != null && mEmergencyAlertEvent.hasFinished()) {
						if (mListener != null) {
							mListener.alertEventEnded(mEmergencyAlertEvent, EMERGENCY_ONLY_ALERT, true);
						}
						mEmergencyAlertEvent = null;
					}
				}
			}
			
			// ensure wakelock is released
			if (BralatroTools.checkSelfPermission(mService, android.Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
				// The lock is released only if it is still held. A timed lock that has expired
				// needs no release.
				if (mWakeLock != null && mWakeLock.isHeld()) {
					mWakeLock.release();
					mWakeLock = null;
				}
			}
		
			if (mHandler != null) {
				// This removes pending callbacks, so queued events that are not yet reported are
				// not reported after shutdown.
				mHandler.removeCallbacks(mEnqueueDelayedAlertsRunnable);
				mHandler = null;
			}
		}catch(Exception e){}
	}
	
	private synchronized void scheduleEnqueueDelayedAlerts() {
		
		try {
			long delay = MccServiceSettings.ALERT_END_DELAY;
			if (BralatroTools.checkSelfPermission(mService, android.Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
				// A lock from an earlier schedule is released before a new one is created, so at
				// most one lock is kept in this field.
				if (mWakeLock != null && mWakeLock.isHeld()) {
					mWakeLock.release();
				}
				
				mWakeLock = ((PowerManager) mService.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BralatroAlertCollector");
				// The wake lock lasts 500 ms beyond the delay, and the runnable is posted 250 ms
				// beyond it. For a delay of D ms, the callback runs at D+250 while the lock is
				// held until D+500. Every event queued just before scheduling is then at least D
				// old when checked.
				mWakeLock.acquire(500L + delay);
			}
			
			if (mHandler == null) {
				mHandler = new Handler(Looper.getMainLooper());
			}
			
			// Each ended event posts another callback. Extra runs find nothing due and return.
			mHandler.postDelayed(mEnqueueDelayedAlertsRunnable, MccServiceSettings.ALERT_END_DELAY+250);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
			
			// If scheduling fails, the queue is processed at once. Events that have not yet
			// reached the delay stay queued until a later call.
			enqueueDelayedAlerts();
		}
	}
	
	private synchronized void enqueueDelayedAlerts() {
		try {
			DataCollection dc = null;
			boolean mobileDataAvailable = false;
			String serviceState = "";
			boolean isRoaming = false;
			
			for (int i = 0; i < mAlertDelayQueue.size(); i++) {
				AlertEvent ae = mAlertDelayQueue.get(i);
				long now = BralatroTools.currentTimeMillis();
				long delta = now - ae.getEndTime();
				// An event is handled only once at least ALERT_END_DELAY has passed since it
				// ended; younger entries stay queued for a later run.
				if (delta >= MccServiceSettings.ALERT_END_DELAY) {
					
					boolean isOk = true;
					// If twice the delay or more has passed, the run came late. The event is still
					// reported, but its end point is not moved to the current snapshot.
					if (delta >= MccServiceSettings.ALERT_END_DELAY * 2) {
						isOk = false;
					}
					
					// One state snapshot is taken lazily and shared by every due event in this
					// pass, so all of them are compared against the same moment.
					if (dc == null) {
						dc = mService.getCurrentStateSnapshot();
						mobileDataAvailable = dc.getBoolean("mobile_data_available");
						serviceState = (String)dc.getString("service_state");
						isRoaming = dc.getBoolean("service_is_roaming");
					}
					
					
					boolean aeMobileDataAvailable = ae.getEndDataCollection().getBoolean("mobile_data_available");
					boolean aeIsRoaming = ae.getEndDataCollection().getBoolean("service_is_roaming");
					
					// event types: 2 no data, 3 no service, 8 roaming, 4 emergency only
					if (ae.getType() == 2) {
						
						// The end point moves to the current snapshot only if mobile data
						// availability still matches the state at the event's end. This means the
						// no-data condition did not return during the delay.
						if (isOk && aeMobileDataAvailable == mobileDataAvailable) {
							// everything ok, set the endpoint to the latest one
							ae.endEvent(dc, true);
						}
						
						if (mListener != null) {
							// The listener gets a copy, so later changes to the queued event
							// cannot reach it. The false flag marks a normal, delayed end rather
							// than a shutdown.
							mListener.alertEventEnded(new AlertEvent(ae), NO_DATA_ALERT, false);
						}
						
					} else if (ae.getType() == 3) {
						
						// A no-service event keeps its new end point only if the device now has
						// some service, either full or emergency only.
						if (isOk && (serviceState.equals("in_service") || serviceState.equals("emergency_only"))) {
							// everything ok, set the endpoint to the latest one
							ae.endEvent(dc, true);
						}
						
						if (mListener != null) {
							mListener.alertEventEnded(new AlertEvent(ae), NO_SERVICE_ALERT, false);
						}
						
					} else if (ae.getType() == 8) {
						
						// A roaming event keeps its new end point only if the roaming flag still
						// matches the value recorded at its end.
						if (isOk && aeIsRoaming == isRoaming) {
							// everything ok, set the endpoint to the latest one
							ae.endEvent(dc, true);
						}
						
						if (mListener != null) {
							mListener.alertEventEnded(new AlertEvent(ae), ROAMING_ALERT, false);
						}
						
					} else if (ae.getType() == 4) {
					
						// An emergency-only event keeps its new end point only if the state has
						// left emergency only, in either direction.
						if (isOk && (serviceState.equals("in_service") || serviceState.equals("out_of_service"))) {
							// everything ok, set the endpoint to the latest one
							ae.endEvent(dc, true);
						}
						
						if (mListener != null) {
							mListener.alertEventEnded(new AlertEvent(ae), EMERGENCY_ONLY_ALERT, false);
						}
						
					}
					
					// The post-decrement makes up for the removal, so the element that shifts into
					// slot i is not skipped.
					mAlertDelayQueue.remove(i--);
				}
			}
		}catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	/**
	 * This needs either location permission, together with network state and wake lock.
	 */
	public static boolean hasRequiredPermissions(Context c) {
		return 
				(BralatroTools.checkSelfPermission(c, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || 
				BralatroTools.checkSelfPermission(c, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
				BralatroTools.checkSelfPermission(c, android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED &&
				BralatroTools.checkSelfPermission(c, android.Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED;
	}
}
