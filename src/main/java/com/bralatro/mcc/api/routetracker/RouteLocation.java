/*
 * Captures one Android location fix as a serializable value and renders it as a location XML
 * element. The constructor copies the fix and the two provider-enabled flags once, and the getters
 * and toXmlString only read those copies afterwards.
 */
package com.bralatro.mcc.api.routetracker;

import android.location.Location;
import android.location.LocationManager;

import java.io.Serializable;

public class RouteLocation implements Serializable {
    
    public static final String LOCATION_SOURCE_GPS = "gps";
    public static final String LOCATION_SOURCE_NETWORK = "network";
    
    private static final long serialVersionUID = 4930691729812472886L;
    
    /**
     * Field defaults matter only until construction, because the single constructor assigns every
     * one of these fields.
     */
    private String mSource = LOCATION_SOURCE_GPS;
    private double mLat = 0;
    private double mLon = 0;
    private long mTime = 0;
    private long mAccuracy = 0;
    private double mSpeed = 0;
    private long mBearing = 0;
    private long mAltitude = 0;
    private boolean mGpsEnabled = false;
    private boolean mNetworkEnabled = false;
    
    public RouteLocation(Location loc, boolean gpsEnabled, boolean networkEnabled) {
        
        // Only the gps provider maps to gps; any other provider name is recorded as network.
        if (loc.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
            mSource = RouteLocation.LOCATION_SOURCE_GPS;
        } else {
            mSource = RouteLocation.LOCATION_SOURCE_NETWORK;
        }
        
        mLat = loc.getLatitude();
        mLon = loc.getLongitude();
        mTime = loc.getTime();
        // Accuracy, bearing and altitude are truncated to whole numbers, so an accuracy of 4.7
        // becomes 4. Speed, bearing or altitude that the fix lacks are stored as 0.
        mAccuracy = (long)loc.getAccuracy();
        mSpeed = loc.hasSpeed() ? loc.getSpeed() : 0;
        mBearing = loc.hasBearing() ? (long)loc.getBearing() : 0;
        mAltitude = loc.hasAltitude() ? (long)loc.getAltitude() : 0;
        mGpsEnabled = gpsEnabled;
        mNetworkEnabled = networkEnabled;
    }
    
    public long getTime() {
        return mTime;
    }
    
    public double getLatitude() {
        return mLat;
    }
    
    public double getLongitude() {
        return mLon;
    }
    
    public String getSource() {
        return mSource;
    }
    
    public long getAccuracy() {
        return mAccuracy;
    }
    
    public String toXmlString()
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append("<location>");
        
        sb.append("<source>"+mSource+"</source>");
        sb.append("<lat>"+mLat+"</lat>");
        sb.append("<lon>"+mLon+"</lon>");
        sb.append("<time>"+mTime+"</time>");
        sb.append("<accuracy>"+mAccuracy+"</accuracy>");
        
        // Bearing, speed and altitude are written only for gps-sourced points, so network points
        // leave those elements out even if the fix carried them.
        if (mSource.equals(RouteLocation.LOCATION_SOURCE_GPS)) {
            sb.append("<bearing>"+mBearing+"</bearing>");
            sb.append("<speed>"+mSpeed+"</speed>");
            sb.append("<altitude>"+mAltitude+"</altitude>");
        }
        
        sb.append("<gps_enabled>"+mGpsEnabled+"</gps_enabled>");
        sb.append("<network_enabled>"+mNetworkEnabled+"</network_enabled>");
        
        sb.append("</location>");
        
        return sb.toString();
    }
}
