/*
 * Models a quest with two endpoints, the inherited point A and a second point B, each with its own
 * radius, plus an optional map of circular waypoints keyed by id. It is built either from a JSON
 * object (keys latitude2, longitude2, radius2 and waypoints) or as a copy of another RouteQuest,
 * and the copy clones each waypoint. setStartPoint picks which endpoint is the start and derives
 * the other as the end; getStartPoint and getEndPoint wrap these as Location objects with a radius
 * extra. Along the route, checkWaypoints finds the waypoint whose radius holds a position, and the
 * setWaypoint methods record status and speed test results that getWaypointResults turns into
 * JSON.
 */
package com.bralatro.mcc.api.quest;

import android.location.Location;
import android.os.Bundle;

import com.bralatro.mcc.api.routetracker.RecordedRoute;
import com.bralatro.mcc.api.tools.BralatroLogger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is a Quest that lists multiple points to visit
 *
 */
public class RouteQuest extends Quest implements java.io.Serializable {
	private static final long serialVersionUID = 8267518779353301902L;
	/**
	 * Returned by checkWaypoints when there are no waypoints or none contains the position.
	 */
	public static final int NO_WAYPOINT = -1;
	/**
	 * Keyed by waypoint id; stays null when the quest was built from JSON without a waypoints
	 * array, which checkWaypoints treats as having no waypoints.
	 */
	private HashMap<Integer, RouteQuestWaypoint> mWaypoints = null; // list of waypoints
	private RecordedRoute mRoute = null; // route the user took to complete the quest
	/**
	 * Endpoint B; together with the inherited point A it forms the two ends, either of which can
	 * be the start.
	 */
	private double mLatitudeB = 0;
	private double mLongitudeB = 0;
	private int mRadiusB = 0;
	/**
	 * Set through setStartPoint or setEndPoint and left at 0 until then; the copy constructor
	 * reads them back through getStartPoint and getEndPoint.
	 */
	private double mStartLatitude = 0; // used to determine where on the route the user is
	private double mStartLongitude = 0; // used to determine where on the route the user is
	private double mEndLatitude = 0; // used to determine where on the route the user is
	private double mEndLongitude = 0; // used to determine where on the route the user is

	/**
	 * Copies B, the start and end, and the waypoints, while the recorded route reference is
	 * shared. Each waypoint is cloned, so status changes on the copy do not reach the source. An
	 * exception stops copying and leaves the later fields at their defaults.
	 */
	public RouteQuest(RouteQuest msg) {
		super(msg);
		try {
			mLatitudeB = msg.getLatitudeB();
			mLongitudeB = msg.getLongitudeB();
			mRadiusB = msg.getRadiusB();
			mStartLatitude = msg.getStartPoint().getLatitude();
			mStartLongitude = msg.getStartPoint().getLongitude();
			mEndLatitude = msg.getEndPoint().getLatitude();
			mEndLongitude = msg.getEndPoint().getLongitude();
			mRoute = msg.getCompletedRoute();

			mWaypoints = new HashMap<Integer, RouteQuestWaypoint>();
			HashMap<Integer, RouteQuestWaypoint> waypoints = msg.getWaypoints();
			for (Integer id : waypoints.keySet()) {
				RouteQuestWaypoint waypoint = new RouteQuestWaypoint(waypoints.get(id));
				mWaypoints.put(id, waypoint);
			}
		} catch (Exception ex) {	}
	}

	/**
	 * Missing latitude2, longitude2 or radius2 keys leave B at 0. A waypoint without waypointid
	 * takes its array index as id, and a later entry with the same id replaces the earlier one. An
	 * exception, such as a waypoint lacking radius, ends parsing and keeps the waypoints read so
	 * far.
	 */
	public RouteQuest(JSONObject json) {
		super(json);
		try	{
			if (json.has("latitude2"))	{
				mLatitudeB = json.getDouble("latitude2");
			}
			if (json.has("longitude2"))	{
				mLongitudeB = json.getDouble("longitude2");
			}
			if (json.has("radius2")) {
				mRadiusB = json.getInt("radius2");
			}

			if (json.has("waypoints")) {
				JSONArray waypoints = json.getJSONArray("waypoints");
				mWaypoints = new HashMap<Integer, RouteQuestWaypoint>();
				for (int i=0; i<waypoints.length(); i++) {
					JSONObject waypointObj = waypoints.getJSONObject(i);
					double waypointLat = waypointObj.getDouble("latitude");
					double waypointLon = waypointObj.getDouble("longitude");
					int waypointRadius = waypointObj.getInt("radius");
					int waypointId = i;
					if (waypointObj.has("waypointid")) {
						waypointId = waypointObj.getInt("waypointid");
					}
					RouteQuestWaypoint wp = new RouteQuestWaypoint(waypointId, waypointLat, waypointLon, waypointRadius);
					mWaypoints.put(waypointId, wp);
				}
			}
		} catch (Exception ex) { }
	}

	/**
	 * The quest is available when the position lies within either endpoint's radius, and a
	 * positive radiusOverride replaces both radii. Example: 120 m from A with radius 100 and no
	 * override fails A, so B is then tested against mRadiusB.
	 */
	@Override
	public boolean isAvailable(double latitude, double longitude, int radiusOverride) {
		float[] resultsA = new float[1];
		Location.distanceBetween(latitude, longitude, getLatitude(), getLongitude(), resultsA);
		float distanceMetresA = resultsA[0];

		float[] resultsB = new float[1];
		Location.distanceBetween(latitude, longitude, mLatitudeB, mLongitudeB, resultsB);
		float distanceMetresB = resultsB[0];

		if (distanceMetresA != Float.NaN && distanceMetresA <= (radiusOverride > 0 ? radiusOverride : getRadius())) {
			return true;
		}
		else if (distanceMetresB != Float.NaN && distanceMetresB <= (radiusOverride > 0 ? radiusOverride : mRadiusB)) {
			return true;
		}
		return false;
	}

	public void setCompletedRoute(RecordedRoute route) {
		mRoute = route;
	}

	public RecordedRoute getCompletedRoute() {
		return mRoute;
	}

	public double getLatitudeB() {
		return mLatitudeB;
	}

	public double getLongitudeB() {
		return mLongitudeB;
	}

	public int getRadiusB() {
		return mRadiusB;
	}

	/**
	 * Builds a fresh Location for B on each call, with accuracy 1 and the current time; unlike
	 * getStartPoint, it attaches no radius extra.
	 */
	public Location getLocationB() {
		Location l = null;
		try	{
			l = new Location("gps");
			l.setLatitude(mLatitudeB);
			l.setLongitude(mLongitudeB);
			l.setAccuracy(1);
			l.setTime(System.currentTimeMillis());
			l.setAltitude(0);
			l.setBearing(0);
			l.setSpeed(0);
		} catch (Exception ex) { l = null; }
		return l;
	}

	/**
	 * Each end coordinate is the one the start is not, decided separately by exact double
	 * equality. A start equal to A gives end B, and any other start gives end A. A start sharing
	 * only A's latitude gives an end with B's latitude and A's longitude.
	 */
	public void setStartPoint(double latitude, double longitude) {
		mStartLatitude = latitude;
		mStartLongitude = longitude;
		mEndLatitude = (mStartLatitude==getLatitude()) ? getLatitudeB() : getLatitude();
		mEndLongitude = (mStartLongitude==getLongitude()) ? getLongitudeB() : getLongitude();
	}

	/**
	 * The radius extra is A's radius only when the start equals A exactly, so B or any other start
	 * reports B's radius. An exception is logged and yields null.
	 */
	public Location getStartPoint() {
		Location l = null;
		try	{
			l = new Location("gps");
			l.setLatitude(mStartLatitude);
			l.setLongitude(mStartLongitude);
			l.setAccuracy(1);
			l.setTime(System.currentTimeMillis());
			l.setAltitude(0);
			l.setBearing(0);
			l.setSpeed(0);
			Bundle b = new Bundle();
			if (mStartLatitude==getLatitude() && mStartLongitude==getLongitude()) {
				b.putInt("radius", (int)getRadius());
			} else {
				b.putInt("radius", (int)getRadiusB());
			}
			l.setExtras(b);
		}catch (Exception ex) { BralatroLogger.getInstance().logException(getClass().getName(), ex); l = null; }
		return l;
	}

	public void setEndPoint(double latitude, double longitude) {
		mEndLatitude = latitude;
		mEndLongitude = longitude;
	}

	/**
	 * The radius is chosen by the same exact match against A as in getStartPoint.
	 */
	public Location getEndPoint() {
		Location l = null;
		try	{
			l = new Location("gps");
			l.setLatitude(mEndLatitude);
			l.setLongitude(mEndLongitude);
			l.setAccuracy(1);
			l.setTime(System.currentTimeMillis());
			l.setAltitude(0);
			l.setBearing(0);
			l.setSpeed(0);
			Bundle b = new Bundle();
			if (mEndLatitude==getLatitude() && mEndLongitude==getLongitude()) {
				b.putInt("radius", (int)getRadius());
			} else {
				b.putInt("radius", (int)getRadiusB());
			}
			l.setExtras(b);		
		}catch (Exception ex) { BralatroLogger.getInstance().logException(getClass().getName(), ex); l = null; }
		return l;
	}

	/**
	 * Returns whichever endpoint is closer to userLocation, with ties going to A, and puts that
	 * endpoint's radius in the extras.
	 */
	public Location nearestRoutePoint(Location userLocation) {
		Location l = new Location("gps");
		float[] resultsA = new float[1];
		Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), getLatitude(), getLongitude(), resultsA);
		float distanceMetresA = resultsA[0];

		float[] resultsB = new float[1];
		Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), getLatitudeB(), getLongitudeB(), resultsB);
		float distanceMetresB = resultsB[0];	
				
		Bundle b = new Bundle();
		if (distanceMetresA <= distanceMetresB ) {
			l.setLatitude(getLatitude());
			l.setLongitude(getLongitude());
			b.putInt("radius", (int)getRadius());
		} else {
			l.setLatitude(getLatitudeB());
			l.setLongitude(getLongitudeB());
			b.putInt("radius", (int)getRadiusB());
		}
		l.setAccuracy(1);
		l.setTime(System.currentTimeMillis());
		l.setAltitude(0);
		l.setBearing(0);
		l.setSpeed(0);
		l.setExtras(b);
		return l;
	}

	public String toString() {
		String s = super.toString();
		s += " LATB:" + mLatitudeB + 
				" LONB: " + mLongitudeB +
				" RADIUSB:" + mRadiusB;
		return s;
	}

	/**
	 * Returns the live map, so the caller's changes affect this quest; it is null when no
	 * waypoints were parsed.
	 */
	public HashMap<Integer, RouteQuestWaypoint> getWaypoints() {
		return mWaypoints;
	}

	/**
	 * Returns null for an unknown id or when there is no map.
	 */
	public RouteQuestWaypoint getWaypoint(int waypointId) {
		RouteQuestWaypoint rtn = null;
		try	{
			rtn = mWaypoints.get(waypointId);
		} catch (Exception ex) { }
		return rtn;
	}

	public void setWaypointStatus(int waypointId, int status) {
		setWaypointStatus(waypointId, status, null);
	}

	/**
	 * An unknown id or a missing map makes the update do nothing, through the catch.
	 */
	public void setWaypointStatus(int waypointId, int status, String speedtestUid) {
		try	{
			RouteQuestWaypoint wp = mWaypoints.get(waypointId);
			wp.setStatus(status, speedtestUid);
		} catch (Exception ex) { }
	}

	public void setWaypointJsonSpeedtestResults(int waypointId, String jsonString) {
		try	{
			RouteQuestWaypoint wp = mWaypoints.get(waypointId);
			wp.setJsonSpeedtestResults(jsonString);
		} catch (Exception ex) { }
	}

	public String getWaypointJsonSpeedtestResults(int waypointId) {
		String rtn = null;
		try	{
			RouteQuestWaypoint wp = mWaypoints.get(waypointId);
			rtn = wp.getJsonSpeedtestResults();
		} catch (Exception ex) { }
		return rtn;
	}

	/**
	 * Wraps the coordinates in a Location so the overload below can use distanceTo.
	 */
	public int checkWaypoints(double latitude, double longitude) {
		int rtn = NO_WAYPOINT;
		try	{
			Location l = new Location("gps");
			l.setLatitude(latitude);
			l.setLongitude(longitude);
			rtn = checkWaypoints(l);
		} catch (Exception ex) { }
		return rtn;
	}

	/**
	 * Each waypoint Location carries its radius as accuracy, so a hit means strictly inside that
	 * radius, and radius 0 never matches. The first hit in HashMap iteration order wins, so with
	 * overlapping waypoints the returned id does not follow insertion order.
	 */
	public int checkWaypoints(Location l) {
		try	{
			if (mWaypoints==null || mWaypoints.size() <= 0) {
				return NO_WAYPOINT;
			}
			for (Integer waypointId : mWaypoints.keySet()) {
				RouteQuestWaypoint wp = mWaypoints.get(waypointId);
				Location wpLocation = wp.getLocation();
				float distanceMetres = wpLocation.distanceTo(l);
				// Test if near the waypoint.
				if (distanceMetres < wpLocation.getAccuracy()) {
					//Found a waypoint close to the user.
					return waypointId.intValue();
				}
			}
		} catch (Exception ex) { }
		return NO_WAYPOINT;
	}

	/**
	 * Produces one object per waypoint in map iteration order, and an empty array when there is no
	 * map.
	 */
	public JSONArray getWaypointResults() {
		JSONArray arr = new JSONArray();
		try	{
			for (Integer waypointId : mWaypoints.keySet()) {
				RouteQuestWaypoint wp = mWaypoints.get(waypointId);
				arr.put(wp.toJsonObject());
			}
		} catch (Exception ex) { }
		return arr;
	}


}
