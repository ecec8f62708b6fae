/*
 * Holds one entry of a report's conversation: text, type and subtype labels, sender, tag, event
 * UID, date, a signed message ID, read and user flags, and optional raw coordinates.
 * ReportedProblem keys and orders these by ID and date, the XML handler fills them from server
 * replies, and toXmlString produces the fragment that the message queue sends.
 */
package com.bralatro.mcc.api.reportedproblems;

import android.location.Location;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;

public class ReportedProblemMessage implements Serializable {
	private static final long serialVersionUID = 9010156937213333901L;

	// Message types - MESSAGE_TYPE_MESSAGE refers to messages from users
	public static final String MESSAGE_TYPE_HEADER = "header";
	/**
	 * MESSAGE_TYPE_MESSAGE is the type ReportedProblem gives to the user's own text.
	 */
	public static final String MESSAGE_TYPE_MESSAGE = "message";
	public static final String MESSAGE_TYPE_BROADCAST = "broadcast";
	public static final String MESSAGE_TYPE_BATTERY = "battery";
	public static final String MESSAGE_TYPE_PHONE_SIGNAL = "phone signal";
	public static final String MESSAGE_TYPE_PLANNED_COVERAGE = "planned coverage";
	public static final String MESSAGE_TYPE_SERVING_SITE = "serving site";
	public static final String MESSAGE_TYPE_SERVICE_AVAILABILITY = "service availability";
    public static final String MESSAGE_TYPE_USERS = "other customer reports";


    // Message subtypes
	public static final String MESSAGE_SUBTYPE_NORMAL = "normal";
	public static final String MESSAGE_SUBTYPE_WARNING = "warning";
	private long mDate = 0;
	private String mMessage = "";
	private String mType = "";
	private String mSubtype = "";
	private String mSender = "";
	private String mTag = "";
	private String mEventUid = "";
	/**
	 * Stays 0 unless set; ReportedProblem gives user messages negative IDs, and parsed messages
	 * take the numeric id attribute.
	 */
	private long mMessageId = 0;
	/**
	 * Every new message starts unread, including parsed replies and user messages.
	 */
	private boolean mUnread = true;
	// mUserMessage describes whether mMessage is a user entered message
	private boolean mUserMessage = false;
	/**
	 * A value of zero in either coordinate is read by getLocation as no location.
	 */
	private double mLatitude = 0;
	private double mLongitude = 0;
	private int mAccuracy = 0;

	public ReportedProblemMessage() {

	}

	public ReportedProblemMessage(String type, String message, long date) {
		mType = type;
		mMessage = message;
		mDate = date;
	}

	public void setIsUserMessage(boolean userMessage) {
		mUserMessage = userMessage;
	}

	public boolean isUserMessage() {
		return mUserMessage;
	}

	public long getDate() {
		return mDate;
	}

	public void setDate(long date) {
		mDate = date;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	public String getSubtype() {
		return mSubtype;
	}

	public void setSubtype(String subtype) {
		mSubtype = subtype;
	}

	public String getSender() {
		return mSender;
	}

	public void setSender(String sender) {
		mSender = sender;
	}

	public String getEventUid() {
		return mEventUid;
	}

	public void setEventUid(String uid) {
		mEventUid = uid;
	}

	public long getMessageId() {
		return mMessageId;
	}

	public void setMessageId(long msgId) {
		mMessageId = msgId;
	}

	public boolean isUnread() {
		return mUnread;
	}

	public void setUnread(boolean unread) {
		mUnread = unread;
	}

	public void setLocation(double lat, double lon, int accuracy) {
		mLatitude = lat;
		mLongitude = lon;
		mAccuracy = accuracy;
	}

	/**
	 * Returns null when either coordinate is exactly 0, so a point on the equator or the prime
	 * meridian also gives null. The provider is always "gps" and no time is set.
	 */
	public Location getLocation() {
		Location l = null;
		if (mLatitude != 0 && mLongitude != 0) {
			l = new Location("gps");
			l.setLatitude(mLatitude);
			l.setLongitude(mLongitude);
			l.setAccuracy(mAccuracy);
		}
		return l;
	}

	public String toString() {
		return mMessage + " Date:" + BralatroTools.utcToTimestamp(mDate) + " EventUID:" + mEventUid + " MessageID:" + mMessageId;
	}

	/**
	 * Returns an empty string for messages not flagged as user messages. Only the body goes
	 * through BralatroTools.makeXmlSafe; the date and event UID are written into the attributes as
	 * they are.
	 */
	public String toXmlString() {
		StringBuffer sb = new StringBuffer();
		// Only messages tagged as a user message are sent
		// as messages to the server
		if (mUserMessage) {
			sb.append("<message utcdate=\"" + mDate + "\" eventuid=\"" + mEventUid + "\">");
			sb.append(BralatroTools.makeXmlSafe(mMessage));
			sb.append("</message>");
		}
		return sb.toString();
	}

	public void setTag(String tag) {
		mTag = tag;
	}

	public String getTag() {
		return mTag;
	}

}
