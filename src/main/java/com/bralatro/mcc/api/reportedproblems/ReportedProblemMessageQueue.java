/*
 * Keeps one process-wide queue of outgoing messages as ready-made XML fragments, keyed by event
 * UID and date, and persists it to a private file. getInstance creates the queue once and loads
 * the file. add serialises and stores a message unless the limit is reached. getMessagesXml wraps
 * up to SEND_MAX_ROUTES fragments in a messages element and records their keys, so the caller can
 * pass them to removeUids after sending and then call save. Most methods lock the instance;
 * getMessagesXml does not.
 */
package com.bralatro.mcc.api.reportedproblems;

import android.content.Context;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

public class ReportedProblemMessageQueue {
	
 	private static String MESSAGE_QUEUE_FILENAME = "message_queue.ser";
 	/**
 	 * add logs and drops messages once this many are queued.
 	 */
 	public static final int QUEUE_SIZE_LIMIT = 1000;
	private static ReportedProblemMessageQueue mInstance;
	private Hashtable<String,String> mMessages;// Key: uid
	
	// Maximum number of messages that are sent to the server in one go
	public static final int SEND_MAX_ROUTES = 100;
	
	/**
	 * Only the Context of the first call is used to load the file.
	 */
	public static synchronized ReportedProblemMessageQueue getInstance(Context c) {
		if (mInstance == null) {
			mInstance = new ReportedProblemMessageQueue();
			mInstance.load(c);
		}
		return mInstance;
	}
	
	protected ReportedProblemMessageQueue() {
		mMessages = new Hashtable<String,String>();
	}
	
	public static String getQueueFilename() {
		return MESSAGE_QUEUE_FILENAME;
	}

	public synchronized boolean isEmpty() {
		return (mMessages.isEmpty());
	}

	public synchronized int size() {
		return mMessages.size();
	}

	public synchronized void clear() {
		mMessages.clear();
	}

	/**
	 * Example: event UID "abc" with date 1700 gives key "abc-1700", and a second message with the
	 * same pair overwrites the first. The XML is returned even when the queue is full and nothing
	 * is stored; null means serialisation threw. A message not flagged as a user message stores an
	 * empty string.
	 */
	public synchronized String add(Context c, ReportedProblemMessage m) {
		String value = null;
		
		try {
			value = m.toXmlString();
			if (mMessages.size() < QUEUE_SIZE_LIMIT) {
				String uid = m.getEventUid() + "-" + m.getDate();
				mMessages.put(uid, value);
				BralatroTools.log(getClass().getName(),"Added message " + uid + " to the message queue.");
			} else {
            	BralatroTools.log(getClass().getName(),"Event queue full!");
            }
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(),e);
			value = null;
		}
		return value;
	}

	/**
	 * Failures to write are only logged.
	 */
	public synchronized void save(Context c) {
		// An empty queue removes the saved file
		if (isEmpty()) {
			FileTools.deletePrivateFile(c, getQueueFilename());
		} else {
			try {
				FileTools.saveObjectToPrivateFile(c,getQueueFilename(),mMessages,true);
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(),e);
			}
		}
	}

	public static boolean queueExists(Context c) {
		return FileTools.privateFileExists(c, getQueueFilename());
	}

	/**
	 * Replaces the whole map, so entries added but not saved are lost. A missing file, a null
	 * object, a wrong type or any failure leaves an empty queue.
	 */
	public synchronized void load(Context c) {
		try {
			if (FileTools.privateFileExists(c, getQueueFilename())) {

				Object o = FileTools.loadObjectFromPrivateFile(c, getQueueFilename());
				if (o == null) {
					mMessages = new Hashtable<String,String>();
				} else {
					// Generic types are erased at runtime, so this cast fails only when the object
					// is not a Hashtable.
					mMessages = (java.util.Hashtable<String, String>) o;
				}
			} else {
				// The data file doesn't exist so set to be a blank queue
				mMessages = new Hashtable<String,String>();
			}
		} catch (ClassCastException e) {
			mMessages = new Hashtable<String,String>();
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(),e);
			mMessages = new Hashtable<String,String>();
		}
	}
	
	/**
	 * Hashtable.keySet returns a view backed by the map, so later adds and removals show in it.
	 */
	public synchronized Set<String> uidsSet() {
		return mMessages.keySet();
	}

	public synchronized Enumeration<String> uids() {
		return mMessages.keys();
	}
	
	public synchronized void removeUids(ArrayList<String> uids) {
		for (String uid : uids) {
			mMessages.remove(uid);
		}
	}
	
	public synchronized String getMessageXml(String uid) {
		return mMessages.get(uid);
	}
	
	/**
	 * Retrieves a list of XML messages that can be sent to the server
	 * @return
	 * A ReportedProblemMessageQueueString, call getString() to get the XML
	 * and call getUids() to get a list of message UIDs 
	 */
	public ReportedProblemMessageQueueString getMessagesXml() {
		ReportedProblemMessageQueueString queueString = new ReportedProblemMessageQueueString("text/xml");
		StringBuffer sb = new StringBuffer();
		sb.append("<messages>");
		
		// Only send up to SEND_MAX_ROUTES messages in one go
		int count = 0;
		String k;
		// Entries come in Hashtable enumeration order, not by date.
		Enumeration<String> e = mMessages.keys();
		while (e.hasMoreElements()) {
			k = e.nextElement();
			sb.append(mMessages.get(k));
			queueString.addUid(k);
			count++;
			// Example: with 250 queued, one call takes 100 keys; three send, remove and save
			// rounds clear the queue.
			if (count == SEND_MAX_ROUTES) {
				break;
			}
		}
		
		sb.append("</messages>");
		queueString.setString(sb.toString());
		
		return queueString;
	}
	
}
