/*
 * Keeps pending event reports as JSON text keyed by data collection uid, saves them to a private
 * file, and builds JSON arrays of them ordered by timestamp. getInstance first converts any file
 * in the older serialized-object format into the JSON file, then loads that JSON file, so
 * converted events are picked up on first use. Reports arrive through the add overloads, either as
 * single data collections or as alert events split into start and end reports.
 * toJsonEventQueueString reads them oldest first, and removeUids drops them by uid. With debug
 * mode on and a Context given, each added report is also written to external storage on a
 * background thread.
 */
package com.bralatro.mcc.api.queue;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;
import com.bralatro.mcc.api.types.AlertEvent;
import com.bralatro.mcc.api.types.DataCollection;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class EventQueue{
	private static String EVENT_QUEUE_FILENAME = "event_queue.ser";
	private static String JSON_EVENT_QUEUE_FILENAME = "json_event_queue.ser";

	/**
	 * The limit applies to stored reports, but an alert adding two reports is checked only against
	 * the count before it, so an alert added at 1999 can bring the table to 2001.
	 */
	public final static int QUEUE_SIZE_LIMIT = 2000;
	
	/**
	 * Debug files per event-type directory. The directory is trimmed to this count before each new
	 * file is written, so it can end up holding one more.
	 */
	public static final int MAX_LOG_FILES = 500;
	
	public static final int SEND_MAX_EVENTS = 500;
	
	/**
	 * Maps uid to the report's JSON text, which is what saveQueue writes and
	 * toJsonEventQueueString joins.
	 */
	private Hashtable<String,String> mEvents = new Hashtable<String,String>();
	
	// Singleton
	private static EventQueue mInstance = null;
	public synchronized static EventQueue getInstance(Context c) {
		if (mInstance == null) {
			mInstance = new EventQueue();
			mInstance.convertLegacyEventQueue(c);
			mInstance.loadQueue(c);
		}
		
		return mInstance;
	}
	protected EventQueue() {}
	// END Singleton

	public static String getLegacyEventQueueFilename() {
		return EVENT_QUEUE_FILENAME;
	}
	
	public static String getJsonEventQueueFilename() {
		return JSON_EVENT_QUEUE_FILENAME;
	}

	public synchronized boolean isEmpty() {
		return mEvents.isEmpty();
	}

	public synchronized int size() {
		return mEvents.size();
	}

	public synchronized void clear() {
		mEvents.clear();
	}
	
	public synchronized boolean add(DataCollection dc) {
		// Without a Context no debug file is written.
		return add(null, dc);
	}

	public synchronized boolean add(Context c, DataCollection dc) {
		if (mEvents.size() < QUEUE_SIZE_LIMIT) {
			String uid  = dc.getUid();
			// A repeated uid replaces the earlier report.
			mEvents.put(uid, dc.toJsonString());
			BralatroTools.log(getClass().getName(), "Added event report " + uid + " to the event queue.");
			
			if (MccServiceSettings.DEBUG_MODE_ENABLED && (c != null)) {
				logDataCollection(c, dc);
			}

			return true;
		} else {
			BralatroTools.log(getClass().getName(), "Event queue full!");
			return false;
		}
	}	

	/**
	 * Returns at once, because the file is written on a new thread where failures are only logged.
	 * Without the external storage write permission, only a warning is logged.
	 */
	public void logDataCollection(Context c, DataCollection dc) {
		if (BralatroTools.checkSelfPermission(c, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			BralatroTools.logWarning(getClass().getName(), "Insufficient permissions to write to external storage");
		} else {
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						String type = dc.getString("json_event_type");
						String subtype = "";
						// A missing type becomes "unknown", so files go under MCC/events/<type>.
						// Which subtype key is read depends on the type, and other types get an
						// empty subtype.
						if (type == null) type = "unknown";
						if (type.equals("auto")) subtype = dc.getString("json_auto_event_type");
						else if (type.equals("call")) subtype = dc.getString("json_call_type");
						else if (type.equals("marked")) subtype = dc.getString("json_marked_event_type");
						else if (type.equals("network_change")) subtype = dc.getString("json_network_change_type");
						
						String outputDir = "MCC/events/misc";
						if (type != null) outputDir = "MCC/events/" + type;
						
						int nFiles = SdCardTools.filesInDirectory(outputDir);
						// With 503 files in the directory, the three oldest are deleted, and each
						// returned path is passed to registerFile.
						if (nFiles > MAX_LOG_FILES) {
							int filesToDelete = nFiles - MAX_LOG_FILES;
							for (int i=0; i<filesToDelete; i++) {
								String fn = SdCardTools.deleteOldestFileInDirectory(outputDir);
								SdCardTools.registerFile(c, fn);
							}
						}
						
						// The name is <subtype>_<time_stamp>.json.txt, or just
						// <time_stamp>.json.txt when there is no subtype.
						String jsonFn = subtype + "_" + dc.get("time_stamp") + ".json.txt";
						if (subtype.length() == 0) jsonFn = dc.get("time_stamp") + ".json.txt";
						
						String absoluteFn = SdCardTools.savesBytesToFile(outputDir, jsonFn, dc.toJsonString(true).getBytes());
						SdCardTools.registerFile(c, absoluteFn);
						
					} catch (Exception e) {
						BralatroTools.logException(getClass().getName(), e);
					}
				}
			};
			
			t.start();
		}
	}

	public synchronized boolean add(AlertEvent alert) {
		return add(null, alert);
	}

	public synchronized boolean add(Context c, AlertEvent alert) {
		if (mEvents.size() < QUEUE_SIZE_LIMIT) {
			DataCollection dc1 = alert.getStartDataCollection();
			DataCollection dc2 = alert.getEndDataCollection();
			
			// A call set-up failure stores only the end report. Any other alert stores both start
			// and end reports, each under its own uid.
			if (dc2.getString("json_call_type")!=null && dc2.getString("json_call_type").equals("call_setup_fail")) {
				String uid  = dc2.getUid();
				mEvents.put(uid, dc2.toJsonString());
				BralatroTools.log(getClass().getName(), "Added alert_end event report " + uid + " to the event queue.");

				if (MccServiceSettings.DEBUG_MODE_ENABLED && (c != null)) {
					logDataCollection(c, dc2);
				}
			} else {
				String uid;
	
				uid  = dc1.getUid();
				mEvents.put(uid, dc1.toJsonString());
				BralatroTools.log(getClass().getName(), "Added alert_start event report " + uid + " to the event queue.");
	
				uid  = dc2.getUid();
				mEvents.put(uid, dc2.toJsonString());
				BralatroTools.log(getClass().getName(), "Added alert_end event report " + uid + " to the event queue.");

				if (MccServiceSettings.DEBUG_MODE_ENABLED && (c != null)) {
					logDataCollection(c, dc1);
					logDataCollection(c, dc2);
				}
			}
			return true;
		} else {
			BralatroTools.log(getClass().getName(), "Event queue full!");
			return false;
		}
	}

	public synchronized void saveQueue(Context c) {
		// An empty queue deletes the JSON file rather than writing an empty table.
		if (isEmpty()) {
			FileTools.deletePrivateFile(c, getJsonEventQueueFilename());
		} else {
			try {
				FileTools.saveObjectToPrivateFile(c, getJsonEventQueueFilename(), mEvents, true);
	    	} catch (Exception e) {
	    		BralatroTools.logException(getClass().getName(), e);
	    	}
		}
	}
	
	public static boolean queueExists(Context c) {
		return FileTools.privateFileExists(c, getJsonEventQueueFilename());
	}

	/**
	 * Reads only the JSON file; the older format is handled by convertLegacyEventQueue, which
	 * getInstance runs first.
	 */
	public synchronized void loadQueue(Context c) {
		try {
	    	if (FileTools.privateFileExists(c, getJsonEventQueueFilename())) {
	    		Object o = FileTools.loadObjectFromPrivateFile(c, getJsonEventQueueFilename());
	    		if (o == null) {
		    		mEvents = new Hashtable<String,String>();
	    		} else {
		    		mEvents = (Hashtable<String,String>)o;
	    		}
	    	} else {
	    		mEvents = new Hashtable<String,String>();
	    	}
		} catch (ClassCastException e) {
    		mEvents = new Hashtable<String,String>();
    	} catch (Exception e) {
    		BralatroTools.logException(getClass().getName(), e);
    		mEvents = new Hashtable<String,String>();
    	}
	}

	public synchronized Set<String> uidsSet() {
		return mEvents.keySet();
	}
	
	public synchronized Enumeration<String> uids() {
		return mEvents.keys();
	}

	/**
	 * Uids that are not present are ignored.
	 */
	public synchronized void removeUids(ArrayList<String> uids) {
		Iterator<String> i = uids.iterator();
		while (i.hasNext()) {
			mEvents.remove(i.next());
		}
	}

	/**
	 * Builds a JSON array from up to maxEvents reports, oldest utc_timestamp first; zero or a
	 * negative maxEvents means no limit. Each uid put into the array is also recorded in the
	 * returned object through addUid.
	 */
	public synchronized EventQueueString toJsonEventQueueString(int maxEvents) {
		// Retrieve the uids in timestamped order
		ArrayList<String> sortedUids = new ArrayList<String>();
		ArrayList<Long> sortedTimestamps = new ArrayList<Long>();
		Enumeration<String> e = mEvents.keys();
		while (e.hasMoreElements()) {
			String uid = e.nextElement();
			String json = mEvents.get(uid);
			try {
				// A report whose JSON cannot be parsed or has no utc_timestamp is skipped here and
				// so never appears in any array.
				JSONObject jObject = new JSONObject(json);
				long t = jObject.getLong("utc_timestamp");
				
				boolean addedUid = false;
				// This is an insertion sort: the new entry goes before the first strictly later
				// timestamp, so equal timestamps keep enumeration order. For stored timestamps 30,
				// 10, 20 the list grows as [30], [10, 30], [10, 20, 30].
				for (int i=0; i<sortedTimestamps.size(); i++) {
					if (sortedTimestamps.get(i) > t) {
						sortedTimestamps.add(i, t);
						sortedUids.add(i, uid);
						addedUid = true;
						break;
					}
				}
				
				if (!addedUid) {
					sortedTimestamps.add(t);
					sortedUids.add(uid);
				}
			} catch (Exception ex) {
			}
		}

		EventQueueString eqs = new EventQueueString("text/plain");

		StringBuilder sb = new StringBuilder();
		sb.append('[');
		int eventCount = 0;
		for (int i=0; i<sortedUids.size(); i++) {
			String uid = sortedUids.get(i);
			String json = mEvents.get(uid);
			if (json != null) {
				eqs.addUid(uid);
				if (eventCount > 0) sb.append(',');
				sb.append(json);
				eventCount++;
			}

			// The check follows the append, so with maxEvents 2 the loop stops right after the
			// second report is added.
			if (maxEvents > 0) {
				if (eventCount >= maxEvents) break;
			}
		}
		sb.append(']');
		eqs.setString(sb.toString());	
		return eqs;
	}

	/**
	 * Reads the older file of serialized DataCollection objects, deletes it whether or not it
	 * could be read, and writes their JSON strings to the JSON file. When the older file is empty
	 * or unreadable, nothing is converted and the JSON file is not written.
	 */
	private synchronized void convertLegacyEventQueue(Context c) {
		try {
			Hashtable<String,DataCollection> legacyEvents = new Hashtable<String,DataCollection>();
			Hashtable<String,String> convertedJsonEvents = new Hashtable<String,String>();
			
	    	try {
	    		if (!FileTools.privateFileExists(c, getLegacyEventQueueFilename())) {
	    			return;
	    		}
	    		BralatroTools.log(getClass().getName(), "Converting legacy events to JSON ...");
	    		Object o = FileTools.loadObjectFromPrivateFile(c, getLegacyEventQueueFilename());
	    		if (o == null) {
		    		legacyEvents = new Hashtable<String,DataCollection>();
	    		} else {
		    		legacyEvents = (Hashtable<String,DataCollection>)o;
	    		}
	    	} catch (ClassCastException e) {
	    		legacyEvents = new Hashtable<String,DataCollection>();
	    	} catch (Exception e) {
	    		BralatroTools.logException(getClass().getName(), e);
	    		legacyEvents = new Hashtable<String,DataCollection>();
	    	}

	    	// The older file is deleted before conversion, so a conversion that fails is not tried
	    	// again on the next start.
	    	FileTools.deletePrivateFile(c, getLegacyEventQueueFilename());
	    	
			int numEvents = legacyEvents.size();
			if (numEvents > 0) {
		    	try {
		    		Iterator<String> i = legacyEvents.keySet().iterator();
		    		while (i.hasNext()) {
		    			String uid = i.next();
		    			convertedJsonEvents.put(uid, legacyEvents.get(uid).toJsonString());
		    		}
		    		FileTools.saveObjectToPrivateFile(c, getJsonEventQueueFilename(), convertedJsonEvents, true);
		    		BralatroTools.log(getClass().getName(), "Converted " + convertedJsonEvents.size() + " legacy events to JSON");
		    	} catch (Exception e) {
		    		BralatroTools.logException(getClass().getName(), e);
		    	}
			}
		} catch (Exception e) {
		}
	}
}
