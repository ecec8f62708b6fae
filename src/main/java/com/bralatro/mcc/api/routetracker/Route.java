package com.bralatro.mcc.api.routetracker;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Serializable record of one drive test: its timing, tag, signal-filtering state and an ordered
 * list of points that toXmlString emits under a <drivetest> element.
 */
public class Route implements Serializable
{
	public static final int ROUTE_QUEUED = 0;
	public static final int ROUTE_SENT = 1;
	
	private static final long serialVersionUID = -1071509027264738095L;
	
	private String mName;
	private String mUid;
	private long mStartTime;
	private long mEndTime;
	private long mTimeOffset;
	
	private long mPauseTime;
	private long mTotalTimePaused;
	
	/**
	 * -1 until start() or setMaxDuration() gives a limit; stop() and the remaining-time getters
	 * read it as milliseconds.
	 */
	private long mMaxDuration = -1;
		
	// default state is ROUTE_QUEUED
	private int mState = ROUTE_QUEUED;
	
	private int mRouteType = 1;
	
	private RouteUser mUser;
	private RouteHandset mHandset;
	
	private int mNumFloors = 0;
	private boolean mHasBasement = false;
	
	private String mCurrentTag = "default";
	
    private int mCurrentSignal = -1;
    private int mCurrentSignalLevel = -1;
    private long mSignalChangeTimestamp = 0;
    /**
     * -999 on both coordinates means no override; the override is applied only when neither
     * coordinate is -999.
     */
    private double mOverrideLocationLat = -999;
    private double mOverrideLocationLon = -999;
    
    // Signal strength will last a minute after it is received
    public final static int SIGNAL_CAMPING_THRESHOLD = 60000;	
	
    private Vector<RoutePoint> mPoints = new Vector<RoutePoint>();
		
	public Route(Context c, String name, int routeType)
	{
		// Generate unique ID
		String deviceId = BralatroTools.getImei(c);
		if(null==deviceId)
		{
			deviceId = MccServiceSettings.getUniqueInstallationId(c);
		}
		// The ID is the IMEI, or the installation ID when the IMEI is null, joined to the creation
		// time in milliseconds by a dash.
		mUid = deviceId + '-' + BralatroTools.currentTimeMillis();
		
		mName = makeXmlSafe(name);
		mRouteType = routeType;
		mUser = new RouteUser(c);
		mHandset = new RouteHandset();	
	}

	public String getName()
	{
		return mName;
	}
	
	public String getUid()
	{
		return mUid;
	}
	
	public int getNumPoints()
	{
		return mPoints.size();
	}
	
	public RoutePoint getPoint(int pointNum)
	{
		try
		{
			return mPoints.get(pointNum);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	public Enumeration<RoutePoint> points()
	{
		return mPoints.elements();
	}
	
	public int getRouteType()
	{
		return this.mRouteType;
	}
	
	public void start(long maxDuration)
	{
		// The start time is cleared here and set again by the first addPoint or addSpeedTestPoint
		// call, so the route's clock starts at its first point, not at start().
		mStartTime = 0;
		mEndTime = 0;
		mTotalTimePaused = 0;
		mPauseTime = 0;
		mMaxDuration = maxDuration;
		
		TimeZone tz = TimeZone.getDefault();
		mTimeOffset = tz.getOffset(System.currentTimeMillis());
	}
	
	public void stop()
	{
		// record the stop time
		mEndTime = BralatroTools.currentTimeMillis();
		
		// make sure the end time is not overkill
		if ((mEndTime - mStartTime) > (mMaxDuration + mTotalTimePaused))
			mEndTime = mStartTime + mMaxDuration + mTotalTimePaused;
	}
	
	public synchronized void removePointsWithTagStarting(String tag)
	{
		try
		{
			// Decrementing i after each removal keeps the index on the element that has shifted
			// into the removed slot, so adjacent matches are not skipped.
			for(int i=0; i<mPoints.size(); i++)
			{
				RoutePoint p = mPoints.elementAt(i);
				// This match is case-sensitive, unlike hasPointWithTagStarting. Any exception, for
				// example from a null tag, ends the scan quietly with the earlier removals kept.
				if(p.getTag().startsWith(tag))
				{
					mPoints.removeElementAt(i);
					i--;
				}
			}
		}
		catch (Exception e)
		{
		}

	}
	
	public void setTag(String newTag)
	{
		this.mCurrentTag = makeXmlSafe(newTag);
	}
	
	public String getTag()
	{
		return this.mCurrentTag;
	}
	
	/**
	 * Compares in lower case using Locale.US so that locale-specific case rules do not change the
	 * match. A null tag is caught and gives false.
	 */
	public boolean hasPointWithTagStarting(String tag)
	{
		try
		{
			tag = tag.toLowerCase(Locale.US);
			for(RoutePoint p : mPoints)
			{
				if(p.getTag().toLowerCase(Locale.US).startsWith(tag))
				{
					return true;
				}
			}
			return false;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	// returns the start time of the route in milliseconds since 1970
	public long getStartTime()
	{
		return mStartTime;
	}
	
	// returns the end time of the route in milliseconds since 1970
	public long getEndTime()
	{
		return mEndTime;
	}
	
	// return the max duration in milliseconds of the route
	public long getMaxDuration()
	{
		return mMaxDuration;
	}
	
	// set the max duration if it is changed 
	public void setMaxDuration(long maxDuration)
	{
		mMaxDuration = maxDuration;
	}
	
	// return the time remaining until the route should stop
	public long getTimeRemaining()
	{		
		// if 'stop' was called then no time is remaining as the route has finished 
		if (mEndTime > 0)
			return 0;
		
		// if in a paused state then calculate the remaining time from the pause time
		else if (mPauseTime > 0)
			return mMaxDuration - (mPauseTime - mStartTime) + mTotalTimePaused;
					
		// otherwise just return the time remaining from now 
		else
			return mMaxDuration - (BralatroTools.currentTimeMillis() - mStartTime) + mTotalTimePaused;
	}
	
	public void setState(int newState)
	{
		this.mState = newState;
	}
	
	public int getState()
	{
		return this.mState;
	}
	
	public long getDuration()
	{
		if(mEndTime>mStartTime)
		{
			return mEndTime-mStartTime;	
		}
		else
		{
			return 0;
		}
		
	}
	
	public long getElapsedDuration()
	{
		// Returns 0 until the first point sets the start time. Paused time is subtracted, so the
		// result counts only active time.
		if(mStartTime>0)
		{
			// If current state is 'paused' then the pause start time
			// is used as the end time
			if(mPauseTime>0)
			{
				return mPauseTime-mStartTime-mTotalTimePaused;
			}
			// Otherwise, use current time
			else
			{
				return BralatroTools.currentTimeMillis()-mStartTime-mTotalTimePaused;
			}
		}
		else
		{
			return 0;
		}
	}
	
	public long getRemainingTime()
	{
		if(mStartTime>0)
		{
			// If current state is 'paused' then the pause start time
			// is used as the end time
			if(mPauseTime>0)
			{		
				// Same result as getTimeRemaining apart from ignoring mEndTime. With max 60000,
				// 5000 ms paused and 20000 ms since start, this returns 45000.
				return (mMaxDuration+mTotalTimePaused)-(mPauseTime-mStartTime);
			}
			// Otherwise, use current time
			else
			{
				return (mMaxDuration+mTotalTimePaused)-(BralatroTools.currentTimeMillis()-mStartTime);
			}
		}
		else
		{
			return 0;
		}
	}
	
	public synchronized RoutePoint addPoint(Context c, DataCollection dc, int triggerId, boolean useSignalFiltering)
	{
		long currentTimeMs = BralatroTools.currentTimeMillis();
		
		// update the start time if this is the first point
		if (mStartTime == 0) mStartTime = currentTimeMs;
			
		// Generate RoutePoint
		RoutePoint p = new RoutePoint(this.mCurrentTag, triggerId, dc, currentTimeMs);
		p.refresh(c, dc);
		// Points added after setOverrideLocation inherit the override here; earlier points are
		// updated inside setOverrideLocation.
		if(mOverrideLocationLat != -999 && mOverrideLocationLon != -999)
		{
			p.setLocationOverride(mOverrideLocationLat, mOverrideLocationLon);
		}
		
		BralatroTools.log(getClass().getName(),"Adding Point Time: " + p.getTime() + " Tag:" + p.getTag());
		
	    // Signal filtering keeps a reading only while it is fresh. A reading that has not changed
	    // for more than SIGNAL_CAMPING_THRESHOLD ms with the screen off is reset to -1, and so are
	    // earlier points carrying that same reading.
	    if (useSignalFiltering)
        {
            int signal = dc.getInt("signal_strength", -1);
            int signalLevel = dc.getInt("signal_strength_level", -1);
            
            if (signal != mCurrentSignal)
            {
                // the signal has changed so assume
                //  a) the previous point did/will fail camping
                //  b) this point will succeed
                mCurrentSignal = signal;
                mCurrentSignalLevel = signalLevel;
                mSignalChangeTimestamp = currentTimeMs;
                
                BralatroTools.log(getClass().getName(),"Signal changed @ " + mSignalChangeTimestamp + " (" + mCurrentSignal + " dBm)");
            }
            else
            {
                if (mSignalChangeTimestamp > 0)
                {
                    // maybe need to expire this signal unless it was a good one
                    //  and the screen is still on
                    if ((mCurrentSignal < -1) && 
                        ((currentTimeMs - mSignalChangeTimestamp) > SIGNAL_CAMPING_THRESHOLD) && !p.isScreenOn())
                    {
                        BralatroTools.log(getClass().getName(),"Signal (" + mCurrentSignal + " dBm) expired @ " + currentTimeMs);
                        p.setSignalStrength(-1,-1);
                        
                        // Need to run back and set all the historical ones that have been collected but haven't
                        //  failed camping yet.
                        int i = mPoints.size()-1;
                        // Walks backwards from the newest point. The walk stops at the first point
                        // that already has no signal, or at one that breaks the run of
                        // same-signal, screen-off points.
                        while (i >= 0)
                        {
                            RoutePoint oldPoint = (RoutePoint) (mPoints.elementAt(i));
                            
                            // If points have already failed camping then stop looking for any more to change
                            if (oldPoint.getSignal() >= -1)
                            {
                                break;
                            }
                            
                            if ((oldPoint.getSignal() == mCurrentSignal) && !oldPoint.isScreenOn())
                            {
                                // If this old point need to be changed, lets go!
                                oldPoint.setSignalStrength(-1,-1);
                                i--;
                            }
                            else
                            {
                                // mark the most recent expired point as a camp
                                //  success
                                if ((i+1) <= mPoints.size()-1)
                                {
                                    RoutePoint p2 = (RoutePoint) (mPoints.elementAt(i+1));
                                    p2.setSignalStrength(mCurrentSignal, mCurrentSignalLevel);
                                    
                                }
                                break;
                            }   
                        }
                    }
                }
            }
        }
		
		// Store in vector
		mPoints.addElement(p);
		
		return p;
	}
	
	/**
	 * A speed-test point does not update the signal-filtering state or apply the location
	 * override.
	 */
	public synchronized RoutePoint addSpeedTestPoint
	(
			Context c,
			DataCollection dc,
			long downloadMbpsAvg, 
			long downloadMbpsPeak, 
			long downloadDurationMs, 
			long downloadSizeBytes,
			String downloadType,
			long uploadMbpsAvg, 
			long uploadMbpsPeak,
			long uploadDurationMs, 
			long uploadSizeBytes,
			String uploadType,
			long latencyAvg,
			long jitterMs,
			int triggerId
	)
	{
		long currentTimeMs = BralatroTools.currentTimeMillis();
		
		// update the start time if this is the first point
		if (mStartTime == 0) mStartTime = currentTimeMs;
			
		// Generate RoutePoint
		RoutePoint p = new RoutePoint(this.mCurrentTag, triggerId, dc, currentTimeMs);
		p.refresh(c, dc);
		
		// If on wifi, override the tech to wifi
		if(p.getWifiConnected())
		{
			uploadType = "WIFI";
			downloadType = "WIFI";
		}
		
		// Add Speed test data
		p.setSpeedTestStats(downloadMbpsAvg, downloadMbpsPeak, downloadDurationMs, downloadSizeBytes, downloadType,
				uploadMbpsAvg, uploadMbpsPeak, uploadDurationMs, uploadSizeBytes, uploadType, latencyAvg, jitterMs);
	
		// Store in vector
		mPoints.addElement(p);
		
		return p;
	}
	
	// Return the XML version of this route	
	public String toXmlString(Context c)
	{
		// Get system language	
		Locale myLocale = Locale.getDefault();
        String lang = myLocale.getLanguage();
        // This language value is not written into the XML here; the handset block carries its own
        // copy.
        if (lang == null) lang = "en";
        else if (lang.length() < 2) lang = "en";
		
		// Create the XML header
		StringBuffer sb = new StringBuffer();
		sb.append("<drivetest ");
		sb.append("uid=\"" + this.mUid + "\" ");
		sb.append("name=\"" + this.mName + "\" ");
		sb.append("start_time=\"" + this.mStartTime + "\" ");
		sb.append("end_time=\"" + this.mEndTime + "\" ");
		// time zone offset in milliseconds
		sb.append("time_offset=\"" + this.mTimeOffset + "\" ");
		
		// include the app operator and version
		sb.append("app_operator=\"" + MccServiceSettings.getAppOperator() + "\" "); 
		sb.append("app_version=\"" + MccServiceSettings.getAppVersion(c) + "\" ");
		
		// place the route type as a string and decode it just below
		String routeTypeStr = "";

		// Route types are single-bit flags 1 to 2048, mapped to the same index in
		// ROUTE_TYPE_VALUES. Any other value, including combined flags, gives an empty type
		// attribute.
		switch (this.mRouteType)
		{
			case 1 : routeTypeStr = RouteTrackerSetup.ROUTE_TYPE_VALUES[0]; break;
			case 2 : routeTypeStr = RouteTrackerSetup.ROUTE_TYPE_VALUES[1]; break;
			case 4 : routeTypeStr = RouteTrackerSetup.ROUTE_TYPE_VALUES[2]; break;
			case 8 : routeTypeStr = RouteTrackerSetup.ROUTE_TYPE_VALUES[3]; break;
			case 16 : routeTypeStr = RouteTrackerSetup.ROUTE_TYPE_VALUES[4]; break;
			case 32 : routeTypeStr = RouteTrackerSetup.ROUTE_TYPE_VALUES[5]; break;
			case 64 : routeTypeStr = RouteTrackerSetup.ROUTE_TYPE_VALUES[6]; break;
			case 128 : routeTypeStr = RouteTrackerSetup.ROUTE_TYPE_VALUES[7]; break;
			case 256 : routeTypeStr = RouteTrackerSetup.ROUTE_TYPE_VALUES[8]; break;
			case 512: routeTypeStr = RouteTrackerSetup.ROUTE_TYPE_VALUES[9]; break;
			case 1024: routeTypeStr = RouteTrackerSetup.ROUTE_TYPE_VALUES[10]; break;
			case 2048: routeTypeStr = RouteTrackerSetup.ROUTE_TYPE_VALUES[11]; break;
		}
		
		// place the route type and close the drivetest
		sb.append("type=\"" + routeTypeStr + "\">");

		// Add handset info
		sb.append(mHandset.toXmlString());
		
		// Add user details
		sb.append(mUser.toXmlString());
		
		// Begin points block
		sb.append("<points>");
		
		// Add points
		Enumeration<RoutePoint> e = mPoints.elements();
		while(e.hasMoreElements())
		{
			RoutePoint p = e.nextElement();
			sb.append(p.toXmlString());
		}
		
		// Close points and drivetest blocks
		sb.append("</points>");
		sb.append("</drivetest>");

		return sb.toString();
	}
	
	// Escapes XML characters in a string
	// e.g, '<' becomes '&lt;'
	public static String makeXmlSafe(String s)
	{
		// '&' is replaced first so that the '&' characters introduced by the later replacements
		// are not escaped twice. Null gives null.
		return s==null?null:s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
		
	// Call this if you want to pause the drive test
	public void pauseRoute()
	{
		// Note only record the pause start time if the drive test isn't already paused
		if (mPauseTime == 0)
			mPauseTime = System.currentTimeMillis();
	}
	
	// Call this if you want to resume the drive test
	public void resumeRoute()
	{
		// Note only accumulate the pause duration time if the drive test was actually paused
		if (mPauseTime > 0)
		{
			// Adds the length of this pause to the total, and clearing mPauseTime re-arms
			// pauseRoute().
			mTotalTimePaused += System.currentTimeMillis() - mPauseTime;
			mPauseTime = 0;
		}
	}
		
	public int getNumFloors()
	{
		return mNumFloors;
	}
	
	public boolean hasBasement()
	{
		return mHasBasement;
	}
	
	public void setHasBasement(boolean v)
	{
		mHasBasement = v;
	}
	
	public void setNumFloors(int floors)
	{
		mNumFloors = floors;
	}
	
	public synchronized void setOverrideLocation(double lat, double lon)
	{
		mOverrideLocationLat = lat;
		mOverrideLocationLon = lon;
		
		// Already stored points are rewritten as well, so the whole route reports the overridden
		// position.
		for(int i=0; i<mPoints.size(); i++)
		{
			RoutePoint p = mPoints.elementAt(i);
			p.setLocationOverride(mOverrideLocationLat, mOverrideLocationLon);
		}
	}
	
	public Location getOverrideLocation()
	{
		Location l = null;
		
		// Builds a synthetic GPS fix stamped with the current time and an accuracy of 1 m. Returns
		// null when no override is set.
		if(mOverrideLocationLat != -999 && mOverrideLocationLon != -999)
		{
			l = new Location(LocationManager.GPS_PROVIDER);
			l.setTime(System.currentTimeMillis());
			l.setAccuracy(1.0f);
			l.setAltitude(0.0);
			l.setSpeed(0.0f);
			l.setLatitude(mOverrideLocationLat);
			l.setLongitude(mOverrideLocationLon);
			l.setBearing(0.0f);
		}
		
		return l;
	}
}
