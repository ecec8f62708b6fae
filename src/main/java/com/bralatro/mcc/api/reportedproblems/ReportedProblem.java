/*
 * Holds one problem report: a set of conversation messages keyed by a signed long ID, plus report
 * state, ticket state, two ratings, a tag, extras and the last known location. Both constructors
 * seed the conversation with the user's own text through addMessage. addMessage strips a leading
 * "#TAG#" prefix, applies the CLOSE and REOPEN effects to ticket state and ratings, and stores the
 * message only if its ID is new. getMessageUids gives the display order, and toString,
 * getUnreadMessages and getLastUserMessageId all walk that ordered list. Location is kept as
 * separate latitude, longitude, accuracy, time and provider fields and rebuilt as a Location on
 * request.
 */
package com.bralatro.mcc.api.reportedproblems;

import android.location.Location;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class ReportedProblem implements Serializable {
	private static final long serialVersionUID = 2664758890014626269L;
	
	/**
	 * Values for mState; this class sets mState only to PROBLEM_QUEUED and otherwise changes it
	 * only through setState.
	 */
	public static final int PROBLEM_QUEUED = 0;
	public static final int PROBLEM_SENT = 1;
	public static final int REPORT_RECEIVED = 2;
	public static final int REPORT_READ = 3;
	public static final int REPORT_RECEIVED_EXTRA = 4;

	/**
	 * Values for mTicketState; addMessage switches between them when a message carries a CLOSE or
	 * REOPEN tag.
	 */
	public static final int REPORT_TICKET_OPEN = 0;
	public static final int REPORT_TICKET_CLOSED = 1;

	private int mState = PROBLEM_QUEUED;
	private long mTimestamp = 0;
	private int mProblemType = 0;
	private String mUid;
	private String mMessage = "";
	
	/**
	 * Keyed by message ID: user messages get negative IDs from addMessage, other messages keep the
	 * ID they arrive with, and a second message with an existing ID is not stored.
	 */
	private Hashtable<Long,ReportedProblemMessage> mReportedProblemMessages;
	
	// Ticket state
	private int mTicketState = REPORT_TICKET_OPEN;
	
	private String mLocationString;
	
	/**
	 * -1 is the value REOPEN restores, so it stands for no rating having been given.
	 */
	private int mRating = -1;
	private int mRating2 = -1;
	
	private String mTag = null;
	private String mExtras = null;
	
	/**
	 * These stay 0 and the provider stays null until setLocation receives a non-null Location.
	 */
	private double mLocationLat;
	private double mLocationLon;
	private float mLocationAccuracy;
	private long mLocationTimeStamp;
	private String mLocationProvider;
	
	/**
	 * With a null dc every field keeps its default, so the seeded message has empty text and
	 * addMessage does not store it.
	 */
	public ReportedProblem(DataCollection dc) {
		if (dc != null) {
			mUid = dc.getUid();
			mMessage = dc.getString("message");
			mProblemType = dc.getInt("event_subtype_id");
			mTimestamp = dc.getLong("time_stamp");			
			Location l = dc.getBestLocation();
			setLocation(l);
		}
		
		mReportedProblemMessages = new Hashtable<Long,ReportedProblemMessage>();
		
		// On the new, empty map addMessage gives this message ID -1, because getLastUserMessageId
		// returns 0 when no negative ID exists.
		ReportedProblemMessage userMessage = new ReportedProblemMessage(ReportedProblemMessage.MESSAGE_TYPE_MESSAGE,mMessage,mTimestamp);
		userMessage.setIsUserMessage(true);
		addMessage(userMessage);
	}
	
	public ReportedProblem(String uid, long timestamp, int problemType, String userMessage, Location location) {
		mUid = uid;
		mTimestamp = timestamp;
		mProblemType = problemType;
		// Reports built here return null from getUserMessage; the user text exists only as the
		// seeded message in the map.
		mMessage = null;
		mState = PROBLEM_QUEUED;

		// Store location information if available
		setLocation(location);

		mReportedProblemMessages = new Hashtable<Long,ReportedProblemMessage>();
		
		ReportedProblemMessage message = new ReportedProblemMessage(ReportedProblemMessage.MESSAGE_TYPE_MESSAGE,userMessage,timestamp);
		message.setIsUserMessage(true);
		addMessage(message);
	}
	
	/**
	 * A null argument leaves the earlier stored values unchanged.
	 */
	public void setLocation(Location l) {
		if (l != null) {
			mLocationLat = l.getLatitude();
			mLocationLon = l.getLongitude();
			mLocationAccuracy = l.getAccuracy();
			mLocationTimeStamp = l.getTime();
			mLocationProvider = l.getProvider();
		}
	}
	
	/**
	 * Builds a new Location on each call from the stored fields, so a report never given a
	 * location returns zero coordinates; if any step throws, null is returned instead.
	 */
	public Location getLocation() {
		Location l = null;
		try {
			l = new Location(mLocationProvider);
			l.setLatitude(mLocationLat);
			l.setLongitude(mLocationLon);
			l.setAccuracy(mLocationAccuracy);
			l.setTime(mLocationTimeStamp);
		} catch (Exception e) {
			l = null;
		}
		return l;
	}
	
	public String getUid() {
		return this.mUid;
	}
	
	public long getTimestamp() {
		return mTimestamp;
	}
	
	public void setTimestamp(long time) {
		mTimestamp = time;
	}
	
	public int getProblemType() {
		return mProblemType;
	}
	
	public void setProblemType(int type) {
		mProblemType = type;
	}
	
	public String getUserMessage() {
		return mMessage;
	}
	
	public int getState() {
		return mState;
	}
	
	public void setState(int newState) {
		mState = newState;
	}
	
	/**
	 * Returns true when the message was stored or when a CLOSE, SPEEDTEST or REOPEN tag was found,
	 * even if nothing is stored. For example, "#CLOSE#" closes the ticket and returns true but
	 * leaves empty text, so the message is not added; "#CLOSE#Thanks" closes the ticket and stores
	 * "Thanks".
	 */
	public boolean addMessage(ReportedProblemMessage msg) {  
		boolean newReport = false;
		if (msg != null) {
			// The map must exist before getLastUserMessageId runs, because getMessageUids returns
			// null for a null map and getLastUserMessageId loops over that result.
			if (mReportedProblemMessages == null) {
				mReportedProblemMessages = new Hashtable<Long,ReportedProblemMessage>();
			}
		
			// User messages get a negative ID, one below the lowest existing ID
			if (msg.isUserMessage()) {
				// Example: with stored IDs -1 and 5, the lowest is -1, so the new user message
				// gets -2. The ID is assigned even if the message is skipped below.
				msg.setMessageId(getLastUserMessageId() - 1);
			}
			
			if (msg.getMessage() != null && msg.getMessage().length() > 0) {
				// Get the tag and remove it from the report message
				String msgText = msg.getMessage();
				
				// Example: "#SPEEDTEST#done" becomes "SPEEDTEST#done", the closing hash is at
				// index 9, the tag is "SPEEDTEST" and the text is "done". With no second '#', only
				// the local copy loses its first character and the message keeps its original
				// text, so a lone "#" leaves empty text and is not stored.
				if (msgText.charAt(0) == '#') {
					// Special tag found
					msgText = msgText.substring(1);
					int closeHash = msgText.indexOf('#');
					if (closeHash >= 0) {
						String tag = msgText.substring(0,closeHash);
						// "##hello" gives an empty tag, so no tag is set and the text becomes
						// "hello".
						if (tag.length() > 0) {
							msg.setTag(tag);
							
							// Check for predefined tags and change settings
							if (tag.equalsIgnoreCase("CLOSE")) {
								// Close ticket - change ticket state to CLOSE
								setTicketState(REPORT_TICKET_CLOSED);
								newReport = true;
								
							} else if (tag.equalsIgnoreCase("SPEEDTEST")) {
								// SPEEDTEST changes no state but still makes the call report true.
								newReport = true;
								
							} else if (tag.equalsIgnoreCase("REOPEN")) {
								// Reopen ticket - change state to OPEN
								setTicketState(REPORT_TICKET_OPEN);
								// clear any ratings the user has given previously
								setRating(-1);
								setRating2(-1);
								newReport = true;
							}
						}
						// The text after the closing hash replaces the message text for any tag,
						// including unrecognised ones, which are still kept as the message tag.
						msgText = msgText.substring(closeHash+1);
						msg.setMessage(msgText);
					}
				}
				
				// The first message stored under an ID wins. A stored message whose latitude and
				// longitude are both non-zero also replaces the report's location.
				if (msgText.length() > 0 && !mReportedProblemMessages.containsKey(msg.getMessageId())) {
					mReportedProblemMessages.put(msg.getMessageId(),msg);
					Location l = msg.getLocation();
					if (l != null) {
						setLocation(l);
					}
					newReport = true;
				}
			}
		}
		return newReport;
	}
	
	/**
	 * Returns null when the ID is not present or the map is null.
	 */
	public ReportedProblemMessage getMessage(long messageUid) {
		ReportedProblemMessage message = null;
		
		try {
			message = (mReportedProblemMessages == null) ? null : mReportedProblemMessages.get(messageUid);
		} catch (Exception e) {	
		}
		
		return message;
	}
	
	// Return ALL messages in the correct order. Keep the message ID of the message for getMessage().
	public ArrayList<Long> getMessageUids() {
		// Returns null when the map is null or sorting throws. Otherwise it returns every key.
		ArrayList<Long> sortedUids = null;
		
		try {
			if (mReportedProblemMessages == null) {
				sortedUids = null;
			} else {
				// Return a list of sorted message numbers
				// Begin by creating a sort key per date and message ID
				Hashtable<Long,String> uids = new Hashtable<Long,String>();
				Enumeration<Long> e = mReportedProblemMessages.keys();
				while (e.hasMoreElements()) {
					Long k = e.nextElement();
					long timestamp = mReportedProblemMessages.get(k).getDate();
					// The sort key is the date and the absolute ID as text, for example
					// "1700000000000-3". The sort below compares the date and the absolute ID as
					// numbers, and the signed ID last.
					uids.put(k,String.valueOf(timestamp)+"-"+String.valueOf(Math.abs(k.longValue())));
				}
				
				// Sort the list and return the uids in this sorted order
				ArrayList<Map.Entry<Long, String>> l = new ArrayList<Map.Entry<Long, String>>(uids.entrySet());
				// Example: an ID 3 dated 900 comes before an ID -1 dated 1000. IDs -2 and 2 with
				// equal dates tie on absolute value, so -2 comes before 2.
				Collections.sort(l, new Comparator<Map.Entry<Long, String>>(){
					public int compare(Map.Entry<Long, String> o1,
							Map.Entry<Long, String> o2) {
						long d1 = mReportedProblemMessages.get(o1.getKey()).getDate();
						long d2 = mReportedProblemMessages.get(o2.getKey()).getDate();
						if (d1 != d2) {
							return d1 < d2 ? -1 : 1;
						}
						long a1 = Math.abs(o1.getKey().longValue());
						long a2 = Math.abs(o2.getKey().longValue());
						if (a1 != a2) {
							return a1 < a2 ? -1 : 1;
						}
						return o1.getKey().compareTo(o2.getKey());
					}					
				});
				
				sortedUids = new ArrayList<Long>();
				for (Map.Entry<Long, String> entry : l) {
					sortedUids.add(entry.getKey());
				}		
			}
		} catch (Exception e) {
			sortedUids = null;
		}
		        
        return sortedUids;
        
	}
	
	/**
	 * User messages are included; the result is true if at least one message was unread before the
	 * call.
	 */
	public boolean setAllMessagesRead() {
		boolean messagesReset = false;
		
		if (mReportedProblemMessages != null) {
			Enumeration<ReportedProblemMessage> e = mReportedProblemMessages.elements();
			while (e.hasMoreElements()) {
				ReportedProblemMessage msg = e.nextElement();
				if (msg.isUnread()) {
					messagesReset = true;
					msg.setUnread(false);
				}
			}
		}
			
		return messagesReset;
		
	}
	
	/**
	 * The index i follows the sorted order from getMessageUids, not the message ID.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("UID: " + mUid + " Date:" + BralatroTools.utcToTimestamp(mTimestamp) + "\n");
		sb.append("Type: " + mProblemType + " State: " + mState + "\n");
		sb.append("Ticket State: " + mTicketState + "\n");
		
		sb.append("-- Operator Messages --\n");
		if (mReportedProblemMessages == null) {
			sb.append("\nNo messages");
		} else {
			ArrayList<Long> uids = getMessageUids();
			int i = 0;
			for (Long k : uids) {
				ReportedProblemMessage msg = mReportedProblemMessages.get(k);
				sb.append("\nMessage: " + i + " ID:" + msg.getMessageId() + " Date:" + msg.getDate() + " Type:" + msg.getType() + " Subtype:" + msg.getSubtype());
				sb.append("\n" + msg.getMessage() + "\n");
				i++;
			}			
		}
		return sb.toString();		
	}
	
	public void setTicketState(int newState) {
		mTicketState = newState;
	}
	
	public int getTicketState() {
		return mTicketState;
	}
	
	public boolean isClosed() {
		return (mTicketState == REPORT_TICKET_CLOSED);
	}
	
	/**
	 * New messages start unread, including the user's own, so user messages are excluded to count
	 * only replies.
	 */
	public int getUnreadMessages() {
		int unreadCount = 0;
		ArrayList<Long> uids = getMessageUids();
		for (Long k : uids) {
			ReportedProblemMessage msg = mReportedProblemMessages.get(k);
			if (msg.isUnread() && !msg.isUserMessage()) {
				unreadCount++;
			}
		}
		return unreadCount;
	}

	/**
	 * Returns the lowest ID, or 0 when no negative ID exists; with IDs -3, -1 and 7 it returns -3.
	 */
	public long getLastUserMessageId() {
		long lowestUserMessageId = 0;
		ArrayList<Long> uids = getMessageUids();
		for (Long k : uids) {
			if (k < lowestUserMessageId) {
				lowestUserMessageId = k;
			}
		}
		return lowestUserMessageId;		
	}
	
	/**
	 * Milliseconds since the ticket timestamp, on the BralatroTools clock.
	 */
	public long getAge() {
		// The result is negative if mTimestamp lies ahead of the BralatroTools clock.
		return (BralatroTools.currentTimeMillis() - mTimestamp);
	}

	public int getRating() {
		return mRating;
	}

	public void setRating(int rating) {
		mRating = rating;
	}
	
	public int getRating2() {
		return mRating2;
	}

	public void setRating2(int rating) {
		mRating2 = rating;
	}

	public void setLocationString(String locationString) {
        mLocationString = locationString;
    }

    public String getLocationString() {
        return mLocationString;
    }

    public void setTag(String tag) {
    	mTag = tag;
    }
    
    public String getTag() {
    	return mTag;
    }
	
    public String getExtras() {
		return mExtras;
	}

	public void setExtras(String extras) {
		this.mExtras = extras;
	}

}
