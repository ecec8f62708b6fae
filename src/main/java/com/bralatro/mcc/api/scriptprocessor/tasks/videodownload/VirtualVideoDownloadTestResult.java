package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What one simulated player at one resolution saw during a video test. Times are in ms.
 */
public class VirtualVideoDownloadTestResult
{
	private int mResolution;
	private String mUrl;
	private long mPlayStartTime;
	private long mMinBufferVideoTime;
	private long mMinBufferSize;
	private int mRebufferCount;
	private long mRebufferTime;

	public VirtualVideoDownloadTestResult(int resolution, String url, long playStartTime, long minBufferVideoTime, long minBufferSize, int rebufferCount, long rebufferTime)
	{
		mResolution = resolution;
		mUrl = url;
		mPlayStartTime = playStartTime;
		mMinBufferVideoTime = minBufferVideoTime;
		mMinBufferSize = minBufferSize;
		mRebufferCount = rebufferCount;
		mRebufferTime = rebufferTime;
	}

	/**
	 * Same keys as the all-zero entry ScriptProcessorManager sends for a failed video test. The URL
	 * and the buffer size are held but not sent.
	 */
	public JSONObject toJson() throws JSONException
	{
		JSONObject obj = new JSONObject();
		obj.put("resolution", mResolution);
		obj.put("play_time", mPlayStartTime);
		obj.put("buffer_time", mMinBufferVideoTime);
		obj.put("rebuffer_count", mRebufferCount);
		obj.put("rebuffer_time", mRebufferTime);
		return obj;
	}
}
