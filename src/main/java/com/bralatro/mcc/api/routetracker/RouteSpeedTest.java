/*
 * Holds the figures from one download, upload and ping measurement and writes them as a speedtest
 * XML element. RoutePoint.setSpeedTestStats creates it and calls the three setters. Each setter
 * overwrites its whole group, and toXmlString reads whatever values are set at that moment.
 */
package com.bralatro.mcc.api.routetracker;

import java.io.Serializable;

public class RouteSpeedTest implements Serializable {
    
    private static final long serialVersionUID = 1444994629722866353L;
    
    private long mDownloadMaxSpeed;
    private long mDownloadAvgSpeed;
    private long mDownloadDuration;
    private long mDownloadSize;
    private String mDownloadTechnology;
    
    private long mUploadMaxSpeed;
    private long mUploadAvgSpeed;
    private long mUploadDuration;
    private long mUploadSize;
    private String mUploadTechnology;
    
    private long mPingSpeed;
    private long mPingJitter;
    
    /**
     * Every numeric field starts at 0 and each technology string at null until the matching setter
     * runs. A null technology is printed as the text null by string concatenation.
     */
    public RouteSpeedTest() {
        // nothing to do
    }
    
    public long getDownloadMaxSpeed() {
        return mDownloadMaxSpeed;
    }
    
    public long getDownloadAvgSpeed() {
        return mDownloadAvgSpeed;
    }
    
    public long getUploadMaxSpeed() {
        return mUploadMaxSpeed;
    }
    
    public long getUploadAvgSpeed() {
        return mUploadAvgSpeed;
    }
    
    public long getPingSpeed() {
        return mPingSpeed;
    }

    public long getPingJitter() {
        return mPingJitter;
    }
    
    /**
     * Duration and size have no getters; toXmlString is the only place they are read.
     */
    public void setDownloadStats(long avgDownload, long maxDownload, long duration, long size, String technology) {
        mDownloadAvgSpeed = avgDownload;
        mDownloadMaxSpeed = maxDownload;
        mDownloadDuration = duration;
        mDownloadSize = size;
        mDownloadTechnology = technology;
    }
    
    public void setUploadStats(long avgUpload, long maxUpload, long duration, long size, String technology) {
        mUploadAvgSpeed = avgUpload;
        mUploadMaxSpeed = maxUpload;
        mUploadDuration = duration;
        mUploadSize = size;
        mUploadTechnology = technology;
    }
    
    public void setPingStats(long speed, long jitter) {
        mPingSpeed = speed;
        mPingJitter = jitter;
    }
    
    public String toXmlString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<speedtest>");
        sb.append("<download_avg>"+mDownloadAvgSpeed+"</download_avg>");
        sb.append("<download_max>"+mDownloadMaxSpeed+"</download_max>");
        sb.append("<download_size>"+mDownloadSize+"</download_size>");
        sb.append("<download_duration>"+mDownloadDuration+"</download_duration>");
        sb.append("<download_technology>"+mDownloadTechnology+"</download_technology>");
        sb.append("<upload_avg>"+mUploadAvgSpeed+"</upload_avg>");
        sb.append("<upload_max>"+mUploadMaxSpeed+"</upload_max>");
        sb.append("<upload_size>"+mUploadSize+"</upload_size>");
        sb.append("<upload_duration>"+mUploadDuration+"</upload_duration>");
        sb.append("<upload_technology>"+mUploadTechnology+"</upload_technology>");
        sb.append("<ping>"+mPingSpeed+"</ping>");
        // A negative jitter leaves out the ping_jitter element entirely, while a jitter of 0 is
        // still written. The ping element is always written.
        if (mPingJitter >= 0) {
            sb.append("<ping_jitter>"+mPingJitter+"</ping_jitter>");
        }
        sb.append("</speedtest>");
        return sb.toString();
    }
}
