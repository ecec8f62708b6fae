/*
 * Gathers the download, upload and ping sub-results of one speed test run and turns them into a
 * single JSON object. The setters fill the three slots one at a time, and toJson nests each
 * sub-result's own JSON under a fixed key.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.speedtest;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;

import org.json.JSONObject;

public class SpeedTestResult extends TestResult {

	private DownloadTestResult mDownloadTestResult;
	private UploadTestResult mUploadTestResult;
	private PingTestResult mPingTestResult;
	
	public SpeedTestResult() {
		super();
	}
	
	public void setDownloadTestResult(DownloadTestResult downloadTestResult) {
		mDownloadTestResult = downloadTestResult;
	}
	
	public void setUploadTestResult(UploadTestResult uploadTestResult) {
		mUploadTestResult = uploadTestResult;
	}
	
	public void setPingTestResult(PingTestResult pingTestResult) {
		mPingTestResult = pingTestResult;
	}
	
	public DownloadTestResult getDownloadTestResult() {
		return mDownloadTestResult;
	}
	
	public UploadTestResult getUploadTestResult() {
		return mUploadTestResult;
	}
	
	public PingTestResult getPingTestResult() {
		return mPingTestResult;
	}
	
	/**
	 * Each sub-result's toJson() is called directly, so if any of the three slots was never set,
	 * the NullPointerException is caught and the method returns null instead of a partial object.
	 */
	@Override
	public JSONObject toJson() {

		JSONObject json = null;
		try {
			json = new JSONObject();
			
			json.put("type", "speedtest");
			json.put("timestamp", getTimestamp());
			
			json.put("download_test_result", mDownloadTestResult.toJson());
			json.put("upload_test_result", mUploadTestResult.toJson());
			json.put("ping_test_result", mPingTestResult.toJson());
		} catch (Exception e) {
			json = null;
		}
		return json;
	}
}
