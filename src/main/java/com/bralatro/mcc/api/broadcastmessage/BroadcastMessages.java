package com.bralatro.mcc.api.broadcastmessage;

import android.content.Context;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;

/**
 * Process-wide store of broadcast messages and the highest message id seen, persisted as two
 * private files.
 */
public class BroadcastMessages {
	
	private static final String BROADCAST_MESSAGES_HIGHEST_MESSAGE_ID_FILENAME = "highest_broadcast_message_id.ser";

	private static final String BROADCAST_MESSAGES_FILENAME = "broadcast_messages.ser";
	
	private static BroadcastMessages mInstance = null;
		
	// Instances are obtained through getInstance()
	protected BroadcastMessages() {
		// Create a new ArrayList every time a new instance is called
		mBroadcastMessages = new ArrayList<BroadcastMessage>();
	}
	
	/**
	 * Return the current instance, which must be loaded
	 * @param c
	 * @return
	 */
	public static final synchronized BroadcastMessages getInstance(Context c) {
		// Is a new instance required
		if(mInstance == null) {
			mInstance = new BroadcastMessages();
			// The instance is loaded once on first access; later calls with a different Context
			// reuse it without reloading.
			mInstance.load(c);
		}
		return mInstance;
	}
	
	// ****** Public methods for interacting with the data ****** 
	
	/**
	 * Checks the arraylist is empty.
	 * @return
	 */
	public synchronized boolean isEmpty() {
		return mBroadcastMessages.isEmpty();
	}
	
	/**
	 * Finds the size of the array
	 * @return
	 */
	public synchronized int size() {
		return mBroadcastMessages.size();
	}
	
	/**
	 * Clears the data
	 */
	public synchronized void clear() {
		mBroadcastMessages.clear();
		// After clear() the highest id is 0, while load() with no id file gives -1, so callers
		// cannot tell "cleared" from "never saved" by sign alone.
		mHighestBroadcastMessageId = 0;
	}

	/**
	 * Get the broadcast message at the 'index' position
	 * @param index
	 * @return
	 */
	public synchronized BroadcastMessage get(int index) {
		BroadcastMessage message = null;
		try {
			// An out-of-range index returns null instead of throwing.
			message = mBroadcastMessages.get(index);
		} catch (Exception e) {
			
		}
		return message;
	}
	
	/**
	 * Returns the removed message, or null when the index is out of range and nothing was removed.
	 */
	public synchronized BroadcastMessage remove(int index) {
		BroadcastMessage message = null;
		try {
			message = mBroadcastMessages.get(index);
			mBroadcastMessages.remove(index);
		} catch (Exception e) {
			message = null;
		}
		return message;
	}
	
	/**
	 * Add a copy of a broadcast message
	 * @param msg
	 * @return True if added correctly
	 */
	public synchronized boolean add(BroadcastMessage msg) {
		if(msg == null) {
			return false;
		}
		
		// The highest id only ever grows here; removing messages never lowers it, so it keeps
		// marking ids already received.
		if(msg.getId() > mHighestBroadcastMessageId) {
			mHighestBroadcastMessageId = msg.getId();
		}
		
		// A copy is stored so later changes to the caller's object do not alter the stored list.
		mBroadcastMessages.add(new BroadcastMessage(msg));
		
		// Success
		return true;
	}
	
	/**
	 * An out-of-range index is ignored silently.
	 */
	public synchronized void setDisplayed(int index, boolean value) {
		try {
			mBroadcastMessages.get(index).setDisplayed(value);
		} catch (Exception e) {
			
		}
	}

	public synchronized void removeDisplayedMessages() {
		try {
			// The index is stepped back after each removal so the element shifted into slot a is
			// checked too.
			for(int a=0;a<mBroadcastMessages.size();a++) {
				if(mBroadcastMessages.get(a).hasBeenDisplayed()) { 
					mBroadcastMessages.remove(a);
					a--;
				}
			}
		} catch (Exception e) {
			
		}
	}

	public synchronized long getHighestMessageId() {
		return mHighestBroadcastMessageId;
	}
	
	/**
	 * Saves the array and the highest message id to file.
	 * @param c
	 */
	public synchronized void save(Context c) {
		try {			
			// The list and the id are written separately; if the second write fails the files can
			// disagree on the next load.
			FileTools.saveObjectToPrivateFile(c, BROADCAST_MESSAGES_FILENAME, mBroadcastMessages, true);
			FileTools.saveObjectToPrivateFile(c, BROADCAST_MESSAGES_HIGHEST_MESSAGE_ID_FILENAME, mHighestBroadcastMessageId, true);
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}
	
	/**
	 * Loads the array from file.
	 * @param c
	 */
	public synchronized void load(Context c) {
		
		try {
			if(FileTools.privateFileExists(c, BROADCAST_MESSAGES_FILENAME)) {
				Object o = FileTools.loadObjectFromPrivateFile(c, BROADCAST_MESSAGES_FILENAME);
				if (o == null) {
					mBroadcastMessages = new ArrayList<BroadcastMessage>();
				} else {
					// The cast is unchecked, so a list with foreign elements passes here and fails
					// only when an element is read.
					mBroadcastMessages = (ArrayList<BroadcastMessage>) o;
				}
			} else {
				mBroadcastMessages = new ArrayList<BroadcastMessage>();
			}
			
			if(FileTools.privateFileExists(c, BROADCAST_MESSAGES_HIGHEST_MESSAGE_ID_FILENAME)) {
				Object o = FileTools.loadObjectFromPrivateFile(c, BROADCAST_MESSAGES_HIGHEST_MESSAGE_ID_FILENAME);
				if (o == null) {
					mHighestBroadcastMessageId = (long) 0;
				} else {
					mHighestBroadcastMessageId = (Long) o;
				}
			} else {
				// A missing id file yields -1 while a null object yields 0; any id of 0 or more
				// therefore counts as higher than "no file".
				mHighestBroadcastMessageId = (long) -1;
			}
		} catch(ClassCastException e) {
			mBroadcastMessages = new ArrayList<BroadcastMessage>();
			mHighestBroadcastMessageId = (long) 0;
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
			mBroadcastMessages = new ArrayList<BroadcastMessage>();
			mHighestBroadcastMessageId = (long) 0;
		}
	}
	
	private ArrayList<BroadcastMessage> mBroadcastMessages;
	private long mHighestBroadcastMessageId = 0;
}
