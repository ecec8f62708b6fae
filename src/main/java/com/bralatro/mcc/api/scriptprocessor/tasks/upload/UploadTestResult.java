package com.bralatro.mcc.api.scriptprocessor.tasks.upload;

import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;

import org.json.JSONObject;

/**
 * Result of one upload thread: the same figures as a download, serialised under upload keys.
 */
public class UploadTestResult extends DownloadTestResult {

	public UploadTestResult()
	{
		super();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = null;
		try
		{
			jsonObject = new JSONObject();
			jsonObject.put("type", "upload");
			jsonObject.put("timestamp", getTimestamp());
			jsonObject.put("upload_avg", getAvgSpeed());
			jsonObject.put("upload_max", getMaxSpeed());
			jsonObject.put("upload_duration", getDuration());
			jsonObject.put("upload_url", getUrl());
			jsonObject.put("network_type", getTechnology());
			jsonObject.put("mobile_data_subtype", getTechnology());
			jsonObject.put("timeout", hasTimedOut());
			jsonObject.put("error_code", getErrorCode());
		}
		catch (Exception e)
		{
			jsonObject = null;
		}
		return jsonObject;
	}
}
