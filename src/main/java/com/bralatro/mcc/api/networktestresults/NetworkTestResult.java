/*
 * Holds one network measurement (average and peak download and upload speeds, ping, Wi-Fi state,
 * technology type, signal strength, and browser and video test results as JSON text) and turns it
 * into a nested JSON object. The timestamp is fixed by the constructor, and the setters fill in
 * the other values afterwards. toJson groups the speed and ping values under "speedtest". It
 * parses the stored browser and video strings into JSON arrays.
 */
package com.bralatro.mcc.api.networktestresults;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkTestResult implements Serializable
{
	/**
	 * NetworkTestResults saves these objects with Java serialization, so changing this value stops
	 * older saved files from loading; its load() then starts with an empty table.
	 */
	private static final long serialVersionUID = -176606759002808406L;
	
	private String mUid = null;
	public String getUid() { return mUid; }
	
	/**
	 * Set only by the constructor. NetworkTestResults uses its decimal string as the storage key
	 * and sorts by it.
	 */
	private long mTimestamp = 0;
	public long getTimestamp() { return mTimestamp; }
	
	private long mAvgDownloadSpeed = 0;
	public void setAvgDownloadSpeed( long bps ) { mAvgDownloadSpeed = bps; }
	public long getAvgDownloadSpeed() { return mAvgDownloadSpeed; }
	
	private long mMaxDownloadSpeed = 0;
	public void setMaxDownloadSpeed( long bps ) { mMaxDownloadSpeed = bps; }
	public long getMaxDownloadSpeed() { return mMaxDownloadSpeed; }
	
	private long mAvgUploadSpeed = 0;
	public void setAvgUploadSpeed( long bps ) { mAvgUploadSpeed = bps; }
	public long getAvgUploadSpeed() { return mAvgUploadSpeed; }
	
	private long mMaxUploadSpeed = 0;
	public void setMaxUploadSpeed( long bps ) { mMaxUploadSpeed = bps; }
	public long getMaxUploadSpeed() { return mMaxUploadSpeed; }
	
	private int mPingTime = 0;
	public void setPingTime( int ms ) { mPingTime = ms; }
	public int getPingTime() { return mPingTime; }
	
	private int mPingJitter = 0;
	public void setPingJitter( int ms ) { mPingJitter = ms; }
	public int getPingJitter() { return mPingJitter; }
	
	private boolean mWifiConnected = false;
	public void setWifiConnected( boolean connected ) { mWifiConnected = connected; }
	public boolean isWifiConnected() { return mWifiConnected; }
	
	private int mTechnologyType = 0;
	public void setTechnologyType( int type ) { mTechnologyType = type; }
	public int getTechnologyType() { return mTechnologyType; }
	
	private int mSignalStrength = 0;
	public void setSignalStength( int strength ) { mSignalStrength = strength; }
	public int getSignalStrength() { return mSignalStrength; }
	
	private String mBrowserTestResult = null;
	public void setBrowserTestResult( String result ) { mBrowserTestResult = result; }
	public String getBrowserTestResult() { return mBrowserTestResult; }
	
	private String mVideoTestResult = null;
	public void setVideoTestResult( String result ) { mVideoTestResult = result; }
	public String getVideoTestResult() { return mVideoTestResult; }
	
	public NetworkTestResult( long timestamp )
	{
		mTimestamp = timestamp;
	}
	
	/**
	 * Compact string form of toJson(), with the same keys and the same omissions.
	 */
	public String toJsonString()
	{
		return toJson().toString();
	}
	
	public JSONObject toJson()
	{
		// Values are stored exactly as the setters received them; nothing is converted.
		JSONObject json = new JSONObject();
		try
		{
			// The puts run in order, and one catch covers them all. If the browser string is not a
			// valid JSON array, that constructor throws, and the returned object keeps
			// wifi_connected, technology, signal and speedtest but has neither browsertest nor
			// videotest.
			json.put("wifi_connected", mWifiConnected);
			json.put("technology", mTechnologyType);
			json.put("signal", mSignalStrength);
			
			JSONObject speedtestJson = new JSONObject();
			speedtestJson.put("download_speed", mAvgDownloadSpeed);
			speedtestJson.put("upload_speed", mAvgUploadSpeed);
			speedtestJson.put("download_speed_max", mMaxDownloadSpeed);
			speedtestJson.put("upload_speed_max", mMaxUploadSpeed);
			speedtestJson.put("ping_speed", mPingTime);
			json.put("speedtest",speedtestJson);
			
			// A null result leaves the key out entirely instead of writing a null value.
			if ( mBrowserTestResult != null )
			{
		        JSONArray bt = new JSONArray(mBrowserTestResult);
		        json.put("browsertest", bt);
			}
			
			if ( mVideoTestResult != null )
			{
		        JSONArray vt = new JSONArray(mVideoTestResult);
		        json.put("videotest", vt);
			}
		}
		catch( Exception e ) {}
		
		return json;
	}
}
