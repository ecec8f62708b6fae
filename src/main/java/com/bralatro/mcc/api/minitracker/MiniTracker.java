/*
 * Keeps a bounded, time-ordered list of radio and call state samples read from a DataCollector,
 * and adds a sample only when it differs from the last one added. start runs takePoint on a
 * main-looper Handler, and each run posts the next, so sampling repeats every tracking interval
 * until stop removes the pending runnable. takeMiniTrackerSnapshot stores an alert event in a
 * table keyed by its start uid, either at once or after a delay. queueMiniTrackerSnapshot then
 * slices the sample list from the event's start, trims and analyses call samples, attaches the
 * result to the event and hands the event to the EventQueue. Every method that reads or changes
 * the list or the table is synchronized on the instance, so Handler callbacks and caller threads
 * take turns.
 */
package com.bralatro.mcc.api.minitracker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.bralatro.mcc.api.DataCollector;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.AlertEvent;
import com.bralatro.mcc.api.types.DataCollection;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MiniTracker {

	/**
	 * Cap on stored samples. When the cap is reached, the oldest sample (index 0) is dropped
	 * before each add, so the list keeps at most the 2000 newest.
	 */
	private static final int MAX_POINTS = 2000;
	
	/**
	 * Action of the local broadcast that takePoint sends after recording a new sample;
	 * takeCallScoresPoint does not send it.
	 */
	public static final String MINI_TRACKER_UPDATED_ACTION = "com.bralatro.mcc.api.minitracker.MINI_TRACKER_UPDATED_ACTION";
	
	private boolean mTracking					= false;
	/**
	 * Milliseconds between scheduled samples. start and setTrackingInterval ignore values below
	 * 5000, so the default is also the smallest accepted interval.
	 */
	private int mTrackingInterval				= 5000;
	private ArrayList<MiniTrackerPoint> mPoints;
	/**
	 * Baseline for change detection; it stays null until the first sample is recorded.
	 */
	private MiniTrackerPoint  mLastPointAdded 	= null;
	private DataCollector mDataCollector		= null;
	private Context mContext					= null;
	/**
	 * Alert events waiting for a snapshot, keyed by start uid. A second event with the same uid
	 * replaces the first, and entries leave once queued to the EventQueue.
	 */
	private Hashtable<String,AlertEvent> mAlertEventQueue;
	/**
	 * Bound to the main looper, so mTakePointRunnable and the delayed snapshots run on the main
	 * thread.
	 */
	private Handler mHandler = null;
	
	public MiniTracker(Context c, DataCollector dc) {
		mDataCollector = dc;
		mContext = c;
		mPoints = new ArrayList<MiniTrackerPoint>();
		mAlertEventQueue = new Hashtable<String,AlertEvent>();
		mHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Does nothing while tracking is already on, so repeated calls cannot start parallel chains.
	 * An interval below 5000 keeps the current value instead of failing. The takePoint(true) call
	 * records a sample at once and posts the next one.
	 */
	public synchronized void start(int interval) {
		if (!mTracking) {
			// Update our tracking interval if the new one is greater than or equal to 5 seconds.
			if (interval >= 5000) {
				mTrackingInterval = interval;
			}            
			mTracking = true;
			takePoint(true);
		}
    }
    
	/**
	 * A runnable that is already posted keeps its old delay; the new value applies from the next
	 * scheduling.
	 */
	public synchronized void setTrackingInterval(int interval)  {
        // Update our tracking interval if the new one is greater than or equal to 5 seconds.
        if (interval >= 5000) {
            mTrackingInterval = interval;
        }
	}
    
    public synchronized void stop() {
    	// Pending runnables are removed so that a later start begins a single new chain.
    	mTracking = false;
    	mHandler.removeCallbacks(mTakePointRunnable);
    }

	/**
	 * Builds a sample from the collector's current state and appends it if it is the first sample
	 * or does not match mLastPointAdded; a matching sample is dropped with no broadcast. With
	 * scheduleNextPoint false this takes a one-off sample and leaves the chain alone.
	 */
	public synchronized void takePoint(boolean scheduleNextPoint) {
    	try {
			DataCollection dc = mDataCollector.getCurrentState();
			if (null == mLastPointAdded) {
				mLastPointAdded = new MiniTrackerPoint(dc);
				if (mPoints.size() >= MAX_POINTS) mPoints.remove(0);
				BralatroTools.logInfo(getClass().getName(), "Added minitracker point: " + mLastPointAdded.toJsonObject().toString());
				mPoints.add(mLastPointAdded);
				sendUpdateBroadcast();
			}
			else {
				MiniTrackerPoint p = new MiniTrackerPoint(dc);
				// Only add the point if it is different to the last one added.
				if (!p.matchesPoint(mLastPointAdded)) {
					mLastPointAdded = p;
					if (mPoints.size() >= MAX_POINTS) mPoints.remove(0);
					BralatroTools.logInfo(getClass().getName(), "Added minitracker point: " + mLastPointAdded.toJsonObject().toString());
					mPoints.add(mLastPointAdded);
					sendUpdateBroadcast();
				}
			}
			
			if (scheduleNextPoint) {
				if (mTracking) {
					// Schedule the next point to be taken.
					mHandler.postDelayed(mTakePointRunnable, mTrackingInterval);
				}
			}
    	} catch (Exception e) {
    		// The catch path also reschedules, so one failure of getCurrentState or of point
    		// building does not end periodic tracking.
    		if (scheduleNextPoint && mTracking) mHandler.postDelayed(mTakePointRunnable, mTrackingInterval);
    	}
    }
	
    /**
     * Uses the same change check as takePoint, but the sample carries MOS, ping and jitter.
     * Because matchesPoint compares these, new stats are stored even when the radio state is
     * unchanged. No broadcast is sent, nothing is scheduled, and exceptions are swallowed.
     */
    public synchronized void takeCallScoresPoint(double mos, int ping, int jitter) {
    	try {
	    	DataCollection dc = mDataCollector.getCurrentState();
	    	if (null == mLastPointAdded) {
				mLastPointAdded = new MiniTrackerPoint(dc);
				mLastPointAdded.setCallStats(mos, ping, jitter);
				if (mPoints.size() >= MAX_POINTS) mPoints.remove(0);
				BralatroTools.logInfo(getClass().getName(), "Added minitracker call point: " + mLastPointAdded.toJsonObject().toString());
				mPoints.add(mLastPointAdded);
			}
			else {
				MiniTrackerPoint p = new MiniTrackerPoint(dc);
				p.setCallStats(mos, ping, jitter);
				// Only add the point if it is different to the last one added.
				if (!p.matchesPoint(mLastPointAdded)) {
					mLastPointAdded = p;
					if (mPoints.size() >= MAX_POINTS) mPoints.remove(0);
					BralatroTools.logInfo(getClass().getName(), "Added minitracker call point: " + mLastPointAdded.toJsonObject().toString());
					mPoints.add(mLastPointAdded);
				}
			}
    	} catch (Exception e) {  }
    }
    
    /**
     * Returns samples from startTime onward, preceded by the last sample before startTime so that
     * the state in force at startTime is included. Example: timestamps 100, 200, 300 with
     * startTime 250 give 200 and 300; startTime 50 gives all three and no leading sample. Any
     * exception returns what has been built so far.
     */
    public synchronized JSONArray toJsonArray(long startTime) {
    	int firstPointIndex = -1;
    	JSONArray arr = new JSONArray();
        JSONObject firstPointJson = null;
        try {
        	// First find the last point before the start time .. 
			for (int i=0; i<mPoints.size(); i++) {
				MiniTrackerPoint p = mPoints.get(i);
				if (p.getTimestamp() >= startTime) {
					break;
				} else {
					firstPointIndex = i;
					firstPointJson = p.toJsonObject();
				}
			}
			
			if (firstPointJson != null) arr.put(firstPointJson);
			
			// Then copy everything on from there onwards.
			for (int i=(firstPointIndex+1); i<mPoints.size(); i++) {
				MiniTrackerPoint p = mPoints.get(i);
				
				if (p.getTimestamp() >= startTime) {
					arr.put(p.toJsonObject());
				}
			}
        } catch (Exception e) {};
        return arr;
    }
	
	/**
	 * Each run posts the next through takePoint(true), which checks mTracking first.
	 */
	private Runnable mTakePointRunnable = new Runnable() {
		public void run() {
			takePoint(true);
		};
	};

    public void sendUpdateBroadcast() {
    	Intent i = new Intent(MINI_TRACKER_UPDATED_ACTION);
		BralatroTools.sendLocalBroadcast(mContext, i);
    }
    
    /**
     * Offers the location to every pending alert event as both a start and an end location.
     * Returns true if at least one update reports a change; an exception is logged and the method
     * returns false.
     */
    public synchronized boolean locationUpdated(Location l) {
    	try {
    		int alertsUpdated = 0;
    		Enumeration<String> e = mAlertEventQueue.keys();
    		while (e.hasMoreElements()) {
    			String key = e.nextElement();
    			AlertEvent ae = mAlertEventQueue.get(key);
    			if (ae.updateStartLocation(l)) {
    				alertsUpdated++;
    				BralatroTools.log(getClass().getName(), "Updated start location for AlertEvent " + key);
    			}
    			if (ae.updateEndLocation(l)) {
    				alertsUpdated++;
    				BralatroTools.log(getClass().getName(), "Updated end location for AlertEvent " + key);
    			}
    		}
    		
    		if (alertsUpdated > 0) return true;
    	} catch (Exception e) { 
    		BralatroTools.logException(getClass().getName(), e);
    	}
    	
    	return false;
    }

    /**
     * startPadding is subtracted from startTime when the snapshot is sliced, so samples just
     * before the event are included. With delayUntilEnd 0 the snapshot is taken at once; otherwise
     * a main-looper runnable takes it after delayUntilEnd ms, using the captured final parameters.
     */
    public synchronized void takeMiniTrackerSnapshot(AlertEvent alertEvent, final long startTime, final long startPadding, final int delayUntilEnd) {
    	try {
    		final String uid = alertEvent.getStartUid();
    		mAlertEventQueue.put(uid, alertEvent);
    		
    		if (delayUntilEnd == 0) {
    			queueMiniTrackerSnapshot(uid, startTime, startPadding);
    		}
    		else {
    			// Without the permission, the delayed snapshot is still posted, just without a
    			// wake lock.
    			if (BralatroTools.checkSelfPermission(mContext, "android.permission.WAKE_LOCK") == PackageManager.PERMISSION_GRANTED) {

    				// Acquire a wakelock so that the delayed snapshot still runs if the
    				// device goes to sleep. It is held for the delay plus an additional
    				// 5 seconds, after which it times out.
    				try {
    					PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
    					PowerManager.WakeLock mMiniTrackerWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MiniTracker");
    					// The timed form of acquire releases itself. Example: delayUntilEnd 10000
    					// holds the lock for at most 15000 ms, so no reference to it needs
    					// keeping.
    					mMiniTrackerWakelock.acquire(delayUntilEnd+5000);
    				} catch (Exception e) { }
    			}
    			
    			// Configure a timer to delay taking the snapshot 
    	        Handler h = new Handler(Looper.getMainLooper());
    	        h.postDelayed(new Runnable() { 
    	        	@Override
    	        	public void run() { queueMiniTrackerSnapshot(uid, startTime, startPadding); } 
    	        }, delayUntilEnd);
    		}
    	} catch (Exception e) {}
    }
    
    /**
     * For call events this attaches the sample list from startTime-startPadding, cut before any
     * later call, and may add an LTE return time. Every event type then goes to the EventQueue,
     * which is saved, and leaves the pending table. If the uid is absent or an earlier step
     * throws, the removal does not happen.
     */
    private synchronized void queueMiniTrackerSnapshot(String alertUid, long startTime, long startPadding) {
    	try {
    		BralatroTools.log(getClass().getName(), "Taking service state snapshot ... (from " + startTime + " for " + alertUid + ")");
    		AlertEvent ae = mAlertEventQueue.get(alertUid);
    		
    		String eventType = ae.getStartDataCollection().getString("json_event_type");
    		int csfb = ae.getStartDataCollection().getInt("json_call_csfb_time", 0);
    		
    		if (eventType.equals("call")) {
    			JSONArray points = toJsonArray(startTime-startPadding);
    			long lteReturnTime = 0;
        		boolean callStartedOnLte = false;
        		boolean callEndedOnLte = false;
        		int cutoff = -1;
        		
        		try {
	        		long callEndTime = 0;
		        	int offhookIdleSequence = 0;
		        	
		        	// offhookIdleSequence is a small state machine. At 0 it waits for an off_hook
		        	// sample within 1000 ms of startTime, the call start. At 1 it waits for the
		        	// next idle sample, the call end, and records its time. At 2 the first later
		        	// off_hook or ringing sample marks cutoff, the start of another call.
		        	for (int i=0; i<points.length(); i++) {
		        		final JSONObject point = points.optJSONObject(i);
		        		long pointTime = point.getLong("time");
		        		String callState = point.getString("call_state");
		        		String technology = point.getString("technology");
		        		        		
		        		if (callState.equals("off_hook")) {
		        			if (offhookIdleSequence == 0) {
		        				// Example: with startTime 10000, an off_hook at 9200 or 10800 is
		        				// accepted, but one at 11000 is not.
		        				if (Math.abs(pointTime-startTime) < 1000) {
		        					offhookIdleSequence = 1;
		        					callStartedOnLte = technology.equals("lte");
		        					BralatroTools.log(getClass().getName(), "Found call start: LTE=" + callStartedOnLte);
		        				}
		        				else {
		        					BralatroTools.log(getClass().getName(), "Invalid call start " + pointTime + " != " + startTime);
		        				}
		        			}
		        			else {
		        				if (offhookIdleSequence >= 2 && cutoff == -1) cutoff = i;
		        			}
		        		}
		        		else if (callState.equals("ringing")) {
		        			if (offhookIdleSequence >= 2 && cutoff == -1) cutoff = i;
		        		}
		        		else if (callState.equals("idle")) {
		        			if (offhookIdleSequence == 1) {
		        				offhookIdleSequence = 2;
		        				callEndTime = pointTime;
		        				callEndedOnLte = technology.equals("lte");
		        			}
		        		}
		        		
		        		// The LTE return time is the gap from the call-end sample to the first
		        		// later LTE sample. Example: idle on umts at 50000 and first lte at 53500
		        		// gives 3500. It is not measured when the call already ended on LTE.
		        		if (!callEndedOnLte && technology.equals("lte")) {
		        			if (callEndTime > 0 && lteReturnTime == 0) {
		        				lteReturnTime = (pointTime - callEndTime);
		        				BralatroTools.log(getClass().getName(), "Calculated LTE Return Time: " + lteReturnTime);
		        			}
		        		}
		        	}
		        	
		        	// Keeps only the samples before cutoff, so the next call's samples are not
		        	// attached to this event.
		        	if (cutoff > -1) {
		        		JSONArray tmp = new JSONArray();
		        		for (int i=0;i<cutoff; i++) {
		        			tmp.put(points.get(i));
		        		}
		        		points = tmp;
		        	}
        		} catch (Exception e) {}
        		
	        	// If parsing above threw before the trim, this stores the untrimmed list.
	        	ae.getEndDataCollection().putString("json_call_service_tracker_points", points.toString(), false);
	        	
	        	boolean wifiCall = ae.getStartDataCollection().getBoolean("json_is_wifi_call", false);
	        	// The return time is written to both collections only for non-Wi-Fi calls with a
	        	// measured value, and only when the call started off LTE or csfb is positive.
	        	if (!wifiCall && lteReturnTime > 0 && (!callStartedOnLte || csfb > 0)) {
	        		BralatroTools.log(getClass().getName(), "Setting LTE Return Time: " + lteReturnTime);
	        		ae.getStartDataCollection().putLong("json_call_lte_return_time", lteReturnTime, false);
	        		ae.getEndDataCollection().putLong("json_call_lte_return_time", lteReturnTime, false);
	        	}
    		}
    		
    		EventQueue eq = EventQueue.getInstance(mContext);
    		eq.add(mContext, ae);
    		eq.saveQueue(mContext);
    		mAlertEventQueue.remove(alertUid);
    	} catch (Exception e) {}
    }
    
    /**
     * Returns the newest sample, or null when none has been taken.
     */
    public synchronized MiniTrackerPoint getLatestPoint() {
    	try {
    		if (mPoints.size() > 0) {
    			return mPoints.get(mPoints.size()-1);
    		}
    	} catch (Exception e) {}
    	return null;
    }
}
