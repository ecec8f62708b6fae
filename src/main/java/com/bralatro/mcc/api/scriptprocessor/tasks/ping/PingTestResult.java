/*
 * Holds the outcome of one ping test: average ping time, jitter, target URL, duration and the
 * sample list, and turns the summary into JSON. setPingTimes keeps its own copy of the samples
 * with the highest 5% removed. toJson writes time, jitter, URL, timeout flag and error code, but
 * not the samples or the duration.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.ping;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

import java.util.ArrayList;

import org.json.JSONObject;

public class PingTestResult extends TestResult
{
	private long mDuration = 0;
	private long mPingTime = 0;
	private long mPingJitter = 0;
	private String mUrl;
	private ArrayList<Long> mPingTimes;

	public void setPingTimes(ArrayList<Long> times)
	{
		mPingTimes = new ArrayList<Long>();
		mPingTimes.addAll(times);
		
		// Drop the highest 5% of the ping times
		int x = (mPingTimes.size() * 5) / 100;
		int index = -1;
		long value = Integer.MIN_VALUE;
		// x is fixed before any removal, so the list shrinking does not change the count. For
		// example, 40 samples give x = 2, while 19 samples give x = 0 and nothing is dropped. Each
		// pass scans for the largest remaining value. Because the comparison is strict, ties keep
		// the first occurrence.
		for (int i=0; i<x; i++)
		{
			for (int j=0; j<mPingTimes.size(); j++)
			{
				Long e = mPingTimes.get(j);
				if (e > value)
				{
					value = e;
					index = j;
				}
			}
			// The int index makes this remove by position, not by matching a Long value.
			mPingTimes.remove(index);
			// Resetting the sentinel values makes the next pass search the shortened list from
			// scratch.
			index = -1;
			value = Integer.MIN_VALUE;
		}
	}
	
	public void setJitter(long jitter)
	{
		mPingJitter = jitter;
	}
	
	public long getJitter()
	{
		return mPingJitter;
	}
	
	public ArrayList<Long> getPingTimes()
	{
		return mPingTimes;
	}
	
	public void setPingTime(long time)
	{
		mPingTime = time;
	}
	
	public long getPingTime()
	{
		return mPingTime;
	}
	
	public void setUrl(String url)
	{
		mUrl = url;
	}
	
	public String getUrl()
	{
		return mUrl;
	}
	
	public void setDuration(long duration)
	{
		mDuration = duration;
	}
	
	public long getDuration()
	{
		return mDuration;
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = null;
		
		try {
			jsonObject = new JSONObject();
			jsonObject.put("type", "ping");
			jsonObject.put("timestamp", this.getTimestamp());
			
			jsonObject.put("data_ping_time", this.getPingTime());
			jsonObject.put("data_ping_jitter", this.getJitter());
			jsonObject.put("data_ping_url", this.getUrl());
			jsonObject.put("timeout", this.hasTimedOut());
			jsonObject.put("error_code", this.getErrorCode());
			
		} catch (Exception e) {
			// Any failure while building the JSON makes toJson return null, so callers must handle
			// null.
			jsonObject = null;
		}
		
		return jsonObject;
	}
}
