/*
 * Holds the per-resolution results of a video download test on top of the common download result
 * fields. addTestResult appends one record per resolution to a list. That list is serialized
 * separately through getTestResultsAsJsonArray, because toJson writes only the test type and
 * timestamp.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoDownloadTestResult extends DownloadTestResult
{
	private ArrayList<VirtualVideoDownloadTestResult> mResults;
	
	public VideoDownloadTestResult()
	{
		super();
		
		mResults = new ArrayList<VirtualVideoDownloadTestResult>();
	}
	
	public void addTestResult(int resolution, String url, long playStartTime, long minBufferVideoTime, long minBufferSize, int rebufferCount, long rebufferTime)
	{
		mResults.add(new VirtualVideoDownloadTestResult(resolution, url, playStartTime, minBufferVideoTime, minBufferSize, rebufferCount, rebufferTime));
	}
	
	/**
	 * Returns the live list rather than a copy, so changes made by a caller change this result.
	 */
	public ArrayList<VirtualVideoDownloadTestResult> getTestResults()
	{
		return mResults;
	}
	
	public JSONArray getTestResultsAsJsonArray()
	{
		JSONArray results = new JSONArray();
		try
		{
			// Each record's JSON is added in list order; an exception stops the loop, and the
			// array returned holds only the entries added before it.
			for (int i=0; i < mResults.size(); i++)
			{
				results.put(mResults.get(i).toJson());
			}
		}
		catch (Exception e) {}
		
		return results;
	}

	/**
	 * The per-resolution list is not included here; if building the object throws, the method
	 * returns null instead of a partial object.
	 */
	@Override
	public JSONObject toJson()
	{
		JSONObject returnObject = null;
		try
		{
			returnObject = new JSONObject();
			returnObject.put("type", "videotest");
			returnObject.put("timestamp", this.getTimestamp());
		}
		catch (Exception e)
		{
			returnObject = null;
		}
		
		return returnObject;
	}
}
