/*
 * Holds a serializable snapshot of one recorded route: its uid, name, start and end times, point
 * count, state, type, floors and basement flag, an optional override coordinate and a Vector of
 * RecordedRoutePoint copies. It is built either from a live Route or by deep-copying another
 * RecordedRoute, with each point going through the matching RecordedRoutePoint constructor. The
 * override coordinate is kept as two doubles, and getOverrideLocation rebuilds a Location from
 * them on demand.
 */
package com.bralatro.mcc.api.routetracker;

import android.location.Location;
import android.location.LocationManager;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class RecordedRoute implements Serializable {
    private static final long serialVersionUID = -8324488543478173280L;
	
	private String mRouteUid;
    private String mName;
    private long mStartDate;
    private long mEndDate;
    private long mPoints;
    private int mState;
    private int mType;
    private boolean mHasBasement;
    private int mFloors;
    /**
     * A value of -999 means no override is set; getOverrideLocation returns null unless both
     * fields differ from it.
     */
    private double mOverrideLocationLat = -999;
    private double mOverrideLocationLon = -999;

    private Vector<RecordedRoutePoint> mRecordedPoints;
    
    /**
     * Neither constructor copies this flag, so each new instance starts as false, even a copy of a
     * draft, until setIsDraft is called.
     */
    private boolean mIsDraft = false;
    
    public RecordedRoute(RecordedRoute rr) {
    	mRouteUid = rr.getRouteUid();
        mName = rr.getName();
        mStartDate = rr.getStartTime();
        // The end time is rebuilt as start plus duration, which gives back the source's end time;
        // for example, start 1000 and duration 60000 give 61000.
        mEndDate = mStartDate + rr.getDuration();
        mPoints = rr.getNumPoints();
        mState = rr.getState();
        mType = rr.getType();
        mHasBasement = rr.hasBasement();
        mFloors = rr.getNumFloors();
        // The override is copied only when the source has both coordinates set; otherwise both
        // fields stay at -999.
        Location l = rr.getOverrideLocation();
		if (l != null) {
			mOverrideLocationLat = l.getLatitude();
			mOverrideLocationLon = l.getLongitude();
        }

        mRecordedPoints = new Vector<RecordedRoutePoint>();
        for(Enumeration<RecordedRoutePoint> e = rr.points(); e.hasMoreElements(); ) {
        	// Each point is copied through the RecordedRoutePoint copy constructor, so the new
        	// route shares no point objects with its source.
        	mRecordedPoints.addElement(new RecordedRoutePoint(e.nextElement()));
        }
    }
    
    public RecordedRoute(Route r) {
        mRouteUid = r.getUid();
        mName = r.getName();
        mStartDate = r.getStartTime();
        mEndDate = r.getEndTime();
        mPoints = r.getNumPoints();
        // A route taken from a live Route always starts in state 0, and only setState changes it
        // later.
        mState = 0;
        mType = r.getRouteType();
        mHasBasement = r.hasBasement();
        mFloors = r.getNumFloors();
        Location l = r.getOverrideLocation();
		if (l != null) {
			mOverrideLocationLat = l.getLatitude();
			mOverrideLocationLon = l.getLongitude();
        }
        mRecordedPoints = new Vector<RecordedRoutePoint>();
        
        for(Enumeration<RoutePoint> e = r.points(); e.hasMoreElements(); ) {
        	mRecordedPoints.addElement(new RecordedRoutePoint(e.nextElement()));
        }
    }

    public String getName() { return mName; }
    public long getNumPoints() { return mPoints; }
    public long getStartTime() { return mStartDate; }
    public long getDuration() { return mEndDate - mStartDate; }
    public String getRouteUid() { return mRouteUid; }
    public int getState() { return mState; }
    public void setState(int newState) { mState = newState; }
    public int getType() { return mType; }
    /**
     * The enumeration walks the stored Vector itself, so callers get the stored point objects
     * rather than copies.
     */
    public Enumeration<RecordedRoutePoint> points() { return mRecordedPoints.elements(); }
    
    public boolean isDraft() { return mIsDraft; }
    public void setIsDraft(boolean v) { mIsDraft = v; }
    
	public int getNumFloors() { return mFloors; }
	public void setNumFloors(int floors) { mFloors = floors; }
	public boolean hasBasement() { return mHasBasement; }
	public void setHasBasement(boolean hasBasement) { mHasBasement = hasBasement; }	

	/**
	 * Overrides the location of this Route
	 * 
	 * @param lat Latitude
	 * @param lon Longitude
	 */
	public void setOverrideLocation(double lat, double lon) {
		mOverrideLocationLat = lat;
		mOverrideLocationLon = lon;
	}
	
	/**
	 * Returns the Override location for this route, if any
	 * 
	 * @return Override location or NULL
	 */
	public Location getOverrideLocation() {
		Location l = null;
		if (mOverrideLocationLat != -999 && mOverrideLocationLon != -999) {
			// A new Location is built on every call and stamped with the current time and fixed
			// accuracy, altitude, speed and bearing, so only its latitude and longitude come from
			// this route.
			l = new Location(LocationManager.GPS_PROVIDER);
			l.setTime(System.currentTimeMillis());
			l.setAccuracy(1f);
			l.setAltitude(0d);
			l.setSpeed(0f);
			l.setLatitude(mOverrideLocationLat);
			l.setLongitude(mOverrideLocationLon);
			l.setBearing(0f);
		}
		return l;
	}	
}
