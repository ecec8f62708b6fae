/*
 * Holds one circular checkpoint of a route quest together with the progress recorded for it: a
 * status code, the speed test id stored with that status, and raw speed test result JSON.
 * RouteQuest parses or copies waypoints, updates their status as the user reaches them, and
 * gathers toJsonObject output for reporting.
 */
package com.bralatro.mcc.api.quest;

import android.location.Location;

import org.json.JSONObject;

public class RouteQuestWaypoint  implements java.io.Serializable {
	private static final long serialVersionUID = -705139018512374516L;
	/**
	 * hasBeenCompleted treats only STATUS_INCOMPLETE as not done, so busy, testing and error all
	 * count as completed.
	 */
	public static final int STATUS_INCOMPLETE = 0;
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_BUSY = 2;
	public static final int STATUS_TESTING = 3;
	public static final int STATUS_ERROR = 4;
	public int mWaypointId = 0;
	public double mLatitude = 0;
	public double mLongitude = 0;
	public int mRadius = 0;
	private int mStatus = 0;
	private String mSpeedtestUid = null;
	private String mJsonSpeedtestResults = null;

	public RouteQuestWaypoint(int waypointId, double latitude, double longitude, int radius) {
		mWaypointId = waypointId;
		mLatitude = latitude;
		mLongitude = longitude;
		mRadius = radius;
		mStatus = STATUS_INCOMPLETE;
		mSpeedtestUid = null;
	}

	public RouteQuestWaypoint(RouteQuestWaypoint msg) {
		mWaypointId = msg.getId();
		mLatitude = msg.getLatitude();
		mLongitude = msg.getLongitude();
		mRadius = msg.getRadius();
		mStatus = msg.getStatus();
		mSpeedtestUid = msg.getSpeedtestUid();
		mJsonSpeedtestResults = msg.getJsonSpeedtestResults();
	}

	/**
	 * Status and uid are replaced together, so a call without a uid clears the one stored before.
	 */
	public void setStatus(int status, String speedtestUid) {
		mStatus = status;
		mSpeedtestUid = speedtestUid;
	}

	public void setJsonSpeedtestResults(String jsonString) {
		mJsonSpeedtestResults = jsonString;
	}

	public String getJsonSpeedtestResults() {
		return mJsonSpeedtestResults;
	}

	public boolean hasBeenCompleted() {
		if (mStatus==STATUS_INCOMPLETE) {
			return false;
		}
		return true;
	}

	public int getStatus() {
		return mStatus;
	}

	public String getSpeedtestUid() {
		return mSpeedtestUid;
	}

	/**
	 * The radius goes into the accuracy field, which RouteQuest.checkWaypoints uses as the match
	 * distance.
	 */
	public Location getLocation() {
		Location l = null;
		try	{
			l = new Location("gps");
			l.setLatitude(mLatitude);
			l.setLongitude(mLongitude);
			l.setAccuracy(mRadius);
		} catch (Exception ex) { l = null; }
		return l;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public int getRadius() {
		return mRadius;
	}

	public int getId() {
		return mWaypointId;
	}

	/**
	 * Only the success status writes speedtest_uid, and a status outside the five constants yields
	 * just waypointid. The stored result JSON string is never included.
	 */
	public JSONObject toJsonObject() {
		JSONObject obj = new JSONObject();
		try	{
			obj.put("waypointid", mWaypointId);
			switch (mStatus) {
				case STATUS_INCOMPLETE: {
					obj.put("status", "incomplete");
					break;
				}
				case STATUS_SUCCESS: {
					obj.put("status", "success");
					if (mSpeedtestUid!=null) {
						obj.put("speedtest_uid", mSpeedtestUid);
					}
					break;
				}
				case STATUS_BUSY: {
					obj.put("status", "busy");
					break;
				}
				case STATUS_TESTING: {
					obj.put("status", "testing");
					break;
				}
				case STATUS_ERROR: {
					obj.put("status", "error");
					break;
				}
			}
		} catch (Exception ex) { }
		return obj;
	}
}
