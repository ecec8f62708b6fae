/*
 * Stores one sampled point of a recorded route in serializable form: sample time, signal values,
 * service state, trigger mask and its text, location fix with accuracy and source, network
 * technology, Wi-Fi state, speed-test figures and a tag. One constructor fills it from a live
 * RoutePoint, taking the fix from its RouteLocation and the speed-test figures from its
 * RouteSpeedTest. The other copies another RecordedRoutePoint field by field. Both derive the
 * trigger text from the mask with RouteTrackerSetup.triggerToString.
 */
package com.bralatro.mcc.api.routetracker;

import android.location.LocationManager;

import java.io.Serializable;

public class RecordedRoutePoint implements Serializable {
    private static final long serialVersionUID = -7881912043597896329L;
	
	    /**
	     * Each field defaults to zero, false or null and keeps that value when the source has no
	     * location or no speed-test results.
	     */
	    private long mTime = 0;
	    private double mLat = 0.0;
	    private double mLon = 0.0;
	    private boolean mIsGpsLocation = false;
	    private long mLocationTime = 0;
	    private int mLocationAccuracy = 0;
	    private int mSignal = 0;
	    private int mSignalLevel = 0;
	    private String mServiceState = null;
	    private String mTrigger = null;
	    private int mTriggerMask = 0;
	    
	    private int mTechnology = 0;
	    private boolean mWifiConnected = false;

	    private int mSpeedtestDownload = 0;
	    private int mSpeedtestUpload = 0;
	    private int mSpeedtestPing = 0;
	    
	    private String mTag = null;
	    
	    public RecordedRoutePoint(RecordedRoutePoint rrp) {
	        mTime = rrp.getTime();
	        mSignal = rrp.getSignal();
	        mSignalLevel = rrp.getSignalLevel();
	        mServiceState = rrp.getServiceState();
	        mTriggerMask = rrp.getTriggerMask();
	        // The trigger text is rebuilt from the mask rather than copied from the source point.
	        mTrigger = RouteTrackerSetup.triggerToString(mTriggerMask);
	        mLocationTime = rrp.getLocationTime();
	        mLat = rrp.getLatitude();
	        mLon = rrp.getLongitude();
	        mLocationAccuracy = rrp.getAccuracy();
	        mIsGpsLocation = rrp.getIsGpsLocation();  
	        
	        mTechnology = rrp.getTechnology();
	        mWifiConnected = rrp.getWifiConnected();

	        mSpeedtestDownload = rrp.getSpeedtestDownload();
	        mSpeedtestUpload = rrp.getSpeedtestUpload();
	        mSpeedtestPing = rrp.getSpeedtestPing();
	        
	        mTag = rrp.getTag();
	    }
	    
	    public RecordedRoutePoint(RoutePoint p) {
	        mTime = p.getTime();
	        mSignal = p.getSignal();
	        mSignalLevel = p.getSignalLevel();
	        mServiceState = p.getServiceState();
	        mTriggerMask = p.getTrigger();
	        mTrigger = RouteTrackerSetup.triggerToString(mTriggerMask);
	        RouteLocation rl = p.getRouteLocation();
	        // Without a RouteLocation the coordinates stay at 0.0, which hasLocation then reports
	        // as no location.
	        if (rl != null) {
		        mLocationTime = rl.getTime();
		        mLat = rl.getLatitude();
		        mLon = rl.getLongitude();
		        // The cast truncates accuracy to whole units, so 12.9 becomes 12.
		        mLocationAccuracy = (int)rl.getAccuracy();
		        // This is true only when the fix's source equals the GPS provider; any other
		        // source leaves it false.
		        mIsGpsLocation = rl.getSource().equals(LocationManager.GPS_PROVIDER);
	        }
	        
	        mTechnology = p.getTechnologyType();
	        mWifiConnected = p.getWifiConnected();

	        // Speed test trigger
	        if (p.getTrigger() == 32) {
	        	// Results are read only when the whole trigger value equals 32, not when 32 is one
	        	// bit among others, and each figure is cast down to an int.
	        	RouteSpeedTest results = p.getSpeedtestResults();
	        	mSpeedtestDownload = (int)results.getDownloadMaxSpeed();
	        	mSpeedtestUpload = (int)results.getUploadAvgSpeed();
	        	mSpeedtestPing = (int)results.getPingSpeed();
	        }
	        
	        mTag = p.getTag();
	    }

	    /**
	     * A good location needs coordinates and a stored accuracy of at most 100; for example, 100
	     * passes and 101 fails.
	     */
	    public boolean hasGoodLocation() { return hasLocation() && mLocationAccuracy <= 100; }
	    /**
	     * A point counts as located only when both latitude and longitude are non-zero, so either
	     * coordinate being exactly 0 makes it unlocated.
	     */
	    public boolean hasLocation() { return mLat == 0 || mLon == 0 ? false : true; }
	    public boolean isGpsLocation() { return mIsGpsLocation; }
	    public long getLocationTime() { return mLocationTime; }
	    public long getTime() { return mTime; }
	    public double getLatitude() { return mLat; }
	    public double getLongitude() { return mLon; }
	    public int getSignal() { return mSignal; }
	    public int getSignalLevel() { return mSignalLevel; }
	    public String getServiceState() { return mServiceState; }
	    public int getTriggerMask() { return mTriggerMask; }
	    public String getTrigger() { return mTrigger; }
	    public int getSpeedtestDownload() { return mSpeedtestDownload; }
	    public int getSpeedtestUpload() { return mSpeedtestUpload; }
	    public int getSpeedtestPing() { return mSpeedtestPing; }
	    public int getTechnology() { return mTechnology; }
	    public boolean getWifiConnected() { return mWifiConnected; }
	    public String getTag() { return mTag; }
	    public int getAccuracy() { return mLocationAccuracy; }
	    public boolean getIsGpsLocation() { return mIsGpsLocation; }
}
