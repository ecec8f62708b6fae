/*
 * Holds alert events keyed by the uid of their start data collection, saves them to a private
 * file, and hands them on to EventQueue once they are old enough. getInstance builds the single
 * instance and loads the saved table, so alerts saved earlier are back after a restart. Location
 * fixes reach each held alert through locationUpdated. processQueue later moves each alert whose
 * end time is far enough in the past into the event queue and drops it here. Changes reach the
 * file only when saveQueue is called.
 */
package com.bralatro.mcc.api.queue;

import android.content.Context;
import android.location.Location;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.AlertEvent;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class AlertQueue{
	private static String EVENT_QUEUE_FILENAME = "alert_queue.ser";

	/**
	 * Counts distinct uids; add refuses new entries once this many are held.
	 */
	public final static int QUEUE_SIZE_LIMIT = 2000;
	
	private Hashtable<String,AlertEvent> mAlerts = new Hashtable<String,AlertEvent>();
	
	// Singleton
	private static AlertQueue mInstance = null;
	public synchronized static final AlertQueue getInstance(Context c) {
		if (mInstance == null) {
			mInstance = new AlertQueue();
			mInstance.loadQueue(c);
		}
		
		return mInstance;
	}
	protected AlertQueue() {}
	// END Singleton

	public static String getEventQueueFilename() {
		return EVENT_QUEUE_FILENAME;
	}

	public synchronized boolean isEmpty() {
		return mAlerts.isEmpty();
	}

	public synchronized int size() {
		return mAlerts.size();
	}

	public synchronized void clear() {
		mAlerts.clear();
	}

	/**
	 * The limit is checked before storing, so at 2000 entries even an alert whose uid is already
	 * held is refused. Below the limit, a repeated uid replaces the earlier entry without growing
	 * the queue. The table holds a new AlertEvent built from the argument, not the argument
	 * itself.
	 */
	public synchronized boolean add(AlertEvent alert) {
		if (mAlerts.size() < QUEUE_SIZE_LIMIT) {
			try {
				String uid = alert.getStartDataCollection().getUid();
				mAlerts.put(uid, new AlertEvent(alert));
				BralatroTools.log(getClass().getName(), "Added alert event " + uid + " to the alert queue.");
			} catch (Exception e) {
			}
			return true;
		} else {
			BralatroTools.log(getClass().getName(), "Alert queue full!");
			return false;
		}
	}

	public synchronized void saveQueue(Context c) {
		// An empty queue removes the file instead of writing an empty table, so queueExists turns
		// false and a later load starts fresh.
		if (isEmpty()) {
			FileTools.deletePrivateFile(c, getEventQueueFilename());
		} else {
			try {
				FileTools.saveObjectToPrivateFile(c, getEventQueueFilename(), mAlerts, true);
	    	} catch (Exception e) {
	    		BralatroTools.logException(getClass().getName(), e);
	    	}
		}
	}
	
	public static boolean queueExists(Context c) {
		return FileTools.privateFileExists(c, getEventQueueFilename());
	}

	/**
	 * Every failure path ends with an empty table, so the table is never left null. A
	 * ClassCastException is raised only when the stored object is not a Hashtable at all, and it
	 * is dropped without logging.
	 */
	public synchronized void loadQueue(Context c) {
		try {
	    	if (FileTools.privateFileExists(c, getEventQueueFilename())) {
	    		Object o = FileTools.loadObjectFromPrivateFile(c, getEventQueueFilename());
	    		if (o == null) {
	    			mAlerts = new Hashtable<String,AlertEvent>();
	    		} else {
		    		mAlerts = (Hashtable<String,AlertEvent>)o;
	    		}
	    	} else {
	    		mAlerts = new Hashtable<String,AlertEvent>();
	    	}
		} catch (ClassCastException e) {
    		mAlerts = new Hashtable<String,AlertEvent>();
    	} catch (Exception e) {
    		BralatroTools.logException(getClass().getName(), e);
    		mAlerts = new Hashtable<String,AlertEvent>();
    	}
	}

	public synchronized Set<String> uidsSet() {
		// Both this and uids return views backed by the table, so removals made later show through
		// them.
		return mAlerts.keySet();
	}
	
	public synchronized Enumeration<String> uids() {
		return mAlerts.keys();
	}

	public synchronized void removeUids(ArrayList<String> uids) {
		try {
			Iterator<String> i = uids.iterator();
			while (i.hasNext()) {
				mAlerts.remove(i.next());
			}
		} catch (Exception e) {
		}
	}

	public synchronized AlertEvent getAlert(String uid) {
		return mAlerts.get(uid);
	}

	public boolean locationUpdated(Location l) {
		boolean eventQueueUpdated = false;
		
		try {
			Enumeration<String> e = mAlerts.keys();
			int alertsUpdated = 0;
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				AlertEvent ae = mAlerts.get(key);
				// Each alert can count twice, once for its start and once for its end location.
				// The result only reports whether any update happened.
				if (ae.updateStartLocation(l)) {
					alertsUpdated++;
					BralatroTools.log(getClass().getName(), "Updated start location for AlertEvent " + key);
				}
				if (ae.updateEndLocation(l)) {
					alertsUpdated++;
					BralatroTools.log(getClass().getName(), "Updated end location for AlertEvent " + key);
				}
			}
			if (alertsUpdated > 0) {
				eventQueueUpdated = true;
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		
		return eventQueueUpdated;
	}
	
	public boolean processQueue(Context c,EventQueue eq) {
		boolean eventQueueUpdated = false;
		
		try {
			long now = BralatroTools.currentTimeMillis();
			
			Enumeration<String> e = mAlerts.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				AlertEvent ae = mAlerts.get(key);
				
				// An alert moves once its end time is more than twice the location age threshold
				// in the past. With a threshold of T ms, an alert ending at time t moves on the
				// first call after t + 2T. It leaves this queue whatever eq.add returns.
				if ((now - ae.getEndTime()) > (MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD * 2L)) {
					BralatroTools.log(getClass().getName(), "Adding good alert " + key + " to event send queue");
					eq.add(c,ae);
					eventQueueUpdated = true;
					mAlerts.remove(key);
				}
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		
		return eventQueueUpdated;
	}
}
