/*
 * Stores outgoing text message bodies in a private file and sends each to one fixed destination
 * number through the platform SmsManager. The constructor registers a receiver for the sent-result
 * broadcast. sendQueue marks each message as in flight before handing it over. The receiver then
 * removes the message and saves the queue on success, or clears only the in-flight mark on failure
 * so a later sendQueue retries it. getInstance creates the single instance with its receiver and
 * loads saved messages; shutdown unregisters the receiver.
 */
package com.bralatro.mcc.api.queue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class SmsQueue{
	private static String SMS_QUEUE_FILENAME = "sms_queue.ser";

	private static final String SMS_SENT_ACTION = "com.bralatro.mcc.api.queue.SMS_SENT_ACTION";
	
	private BroadcastReceiver mBroadcastReceiver = null;
	
	private Hashtable<String,String> mMessages = new Hashtable<String,String>();
	/**
	 * Uids handed to SmsManager whose result has not arrived yet. They are kept only in memory, so
	 * after a restart every saved message can be sent again.
	 */
	private Hashtable<String,String> mMessagesSending = new Hashtable<String,String>();

	private static String DESTINATION_ADDRESS = "+15555550100";
	
	// Singleton
	private static SmsQueue mInstance = null;
	public synchronized static final SmsQueue getInstance(Context c) {
		if (mInstance == null) {
			mInstance = new SmsQueue(c);
			mInstance.loadQueue(c);
		}
		
		return mInstance;
	}
	protected SmsQueue(final Context c) {
		mBroadcastReceiver = new BroadcastReceiver() {
		      @Override
		      public void onReceive(Context context, Intent intent) {
		    	  try {
					  // On success the message is removed and the file is rewritten through the
					  // Context given to the constructor. Any other result keeps the message in
					  // mMessages and only clears its in-flight mark.
					  if (getResultCode() == Activity.RESULT_OK) {
						  String uid = intent.getStringExtra("uid");
						  if (uid != null) {
							  BralatroTools.log(getClass().getName(), "SMS " + uid + " sent successfully, removing from SMS queue.");
							  mMessages.remove(uid);
							  mMessagesSending.remove(uid);
							  saveQueue(c);
						  }
					  } else {
						  String uid = intent.getStringExtra("uid");
						  BralatroTools.log(getClass().getName(), "SMS " + uid + " send failed, leaving on SMS queue.");
						  mMessagesSending.remove(uid);
					  }
		    	  } catch (Exception e) {
		    	  }
		      }
		};
		// On API 33 and later the receiver is registered as not exported, matching the sent intent
		// being addressed to this package.
		if (Build.VERSION.SDK_INT >= 33) {
			c.registerReceiver(mBroadcastReceiver, new IntentFilter(SMS_SENT_ACTION), Context.RECEIVER_NOT_EXPORTED);
		} else {
			c.registerReceiver(mBroadcastReceiver, new IntentFilter(SMS_SENT_ACTION));
		}
	}
	// END Singleton

	public static String getSmsQueueFilename() {
		return SMS_QUEUE_FILENAME;
	}

	public synchronized boolean isEmpty() {
		return mMessages.isEmpty();
	}

	public synchronized int size() {
		return mMessages.size();
	}

	public synchronized void clear() {
		mMessages.clear();
	}

	public synchronized void add(String messageBody) {
		try {
			// The key is the current time in milliseconds, so a second message added within the
			// same millisecond replaces the first.
			String uid = "" + System.currentTimeMillis();
			mMessages.put(uid, messageBody);
			BralatroTools.log(getClass().getName(), "Added message '" + messageBody + "' (" + uid + ") to SMS queue.");
		} catch (Exception e) {
		}
	}

	public synchronized String getDestinationAddress() {
		return DESTINATION_ADDRESS;
	}
	
	public synchronized void loadQueue(Context c) {
		try {
	    	if (FileTools.privateFileExists(c, getSmsQueueFilename())) {
	    		Object o = FileTools.loadObjectFromPrivateFile(c, getSmsQueueFilename());
	    		if (o == null) {
		    		mMessages = new Hashtable<String,String>();
	    		} else {
		    		mMessages = (Hashtable<String,String>)o;
	    		}
	    	} else {
	    		mMessages = new Hashtable<String,String>();
	    	}
		} catch (ClassCastException e) {
    		mMessages = new Hashtable<String,String>();
    	} catch (Exception e) {
    		BralatroTools.logException(getClass().getName(), e);
    		mMessages = new Hashtable<String,String>();
    	}
	}

	public synchronized void saveQueue(Context c) {
		if (isEmpty()) {
			FileTools.deletePrivateFile(c, getSmsQueueFilename());
		} else {
			try {
				FileTools.saveObjectToPrivateFile(c, getSmsQueueFilename(), mMessages, true);
	    	} catch (Exception e) {
	    		BralatroTools.logException(getClass().getName(), e);
	    	}
		}
	}

	public synchronized void sendQueue(Context c) {
		try {
			SmsManager smsManager = SmsManager.getDefault();
			
			// The keys are copied first so the loop walks a fixed list of uids.
			ArrayList<String> uids = new ArrayList<String>();
			Enumeration<String> e = mMessages.keys();
			while (e.hasMoreElements()) {
				uids.add(e.nextElement());
			}
			
			for (int i=0; i<uids.size(); i++) {
				String uid = uids.get(i);
				String text = mMessages.get(uid);
				
				// Skipping in-flight uids keeps repeated sendQueue calls from sending the same
				// message twice before its result arrives.
				if (!mMessagesSending.containsKey(uid)) {
					mMessagesSending.put(uid, text);
					BralatroTools.logWarning(getClass().getName(), "Sending SMS " + uid + " ...");
					Intent sentIntent = new Intent(SMS_SENT_ACTION);
					sentIntent.setPackage(c.getPackageName());
					sentIntent.putExtra("uid", uid);
					// The pending intents differ only in their extras, so each message gets its own
					// request code; otherwise the system reuses the first one and later results
					// carry an earlier uid.
					try {
						PendingIntent pi = PendingIntent.getBroadcast(c, uid.hashCode(), sentIntent, 0);
						smsManager.sendTextMessage(getDestinationAddress(), null, text, pi, null);
					} catch (RuntimeException ex) {
						// Clearing the mark lets a later call retry this message. Rethrowing ends
						// the loop, so the remaining messages wait for the next call.
						mMessagesSending.remove(uid);
						throw ex;
					}
				} else {
					BralatroTools.logWarning(getClass().getName(), "Already attempting to send message " + uid);
				}
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	/**
	 * Once the receiver is unregistered, sent results that arrive afterwards are no longer
	 * handled, so those messages stay in flight in memory.
	 */
	public void shutdown(Context c) {
		try {
			if (mBroadcastReceiver != null) {
				c.unregisterReceiver(mBroadcastReceiver);
			}
		} catch (Exception e) {
		}
	}
}
