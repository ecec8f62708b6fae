/*
 * Holds the outcome of one page-load test and turns it into JSON: a task fills in the URL,
 * timings, byte count, order and label through the setters, and toJson maps the inherited error
 * code to a name from ERROR_CODES.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.browsertest;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

import org.json.JSONObject;

public class BrowserTestResult extends TestResult {

	public static final int ERROR_NO_ERROR = 0;
	public static final int ERROR_FILE_NOT_FOUND = 1;
	public static final int ERROR_NETWORK_ERROR = 2;
	public static final int ERROR_INTERNAL_ERROR = 3;
	public static final int ERROR_NETWORK_TIMEOUT = 4;
	public static final int ERROR_INVALID_URL = 5;
	public static final int ERROR_TASK_TIMEOUT = 6;

	private String mUrl;
	private long mPingTime;
	private long mTestBytesReceived;
	private long mPageLoadTime;
	private long mOrder;
	private String mLabel;

	/**
	 * Indexed by the ERROR_ constants above, so positions and constants must stay aligned; a new
	 * constant needs its name at the matching index.
	 */
	public static final String[] ERROR_CODES = {
			"NO_ERROR",
			"FILE_NOT_FOUND",
			"NETWORK_ERROR",
			"INTERNAL_ERROR",
			"NETWORK_TIMEOUT",
			"INVALID_URL",
			"TASK TIMEOUT"
	};
	
	/**
	 * The outer catch swallows any JSON failure, so the caller may get an object holding only the
	 * keys put before the failure.
	 */
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		
		try {
			obj.put("url", mUrl);
			obj.put("setup_time", mPingTime);
			obj.put("duration", mPageLoadTime);
			obj.put("data_downloaded", mTestBytesReceived);
			
			if (isError()) {
				obj.put("error", true);
			}
			else {
				obj.put("error", false);
			}
			
			// An error code outside 0 to 6, for example 9 or -1, throws
			// ArrayIndexOutOfBoundsException here and is written as INTERNAL_ERROR instead.
			try {
				obj.put("browser_error_code", ERROR_CODES[this.getErrorCode()]);
			}
			catch (Exception e) {
				obj.put("browser_error_code", ERROR_CODES[ERROR_INTERNAL_ERROR]);
			}
			
		} catch (Exception e) {
		}
		
		return obj;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String mLabel) {
		this.mLabel = mLabel;
	}

	public long getOrder() {
		return mOrder;
	}

	public void setOrder(long mOrder) {
		this.mOrder = mOrder;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}

	public long getPingTime() {
		return mPingTime;
	}

	public void setPingTime(long pingTime) {
		this.mPingTime = pingTime;
	}

	public long getPageLoadTime() {
		return mPageLoadTime;
	}

	public void setPageLoadTime(long duration) {
		this.mPageLoadTime = duration;
	}

	public long getTestBytesReceived() {
		return mTestBytesReceived;
	}

	public void setTestBytesReceived(long mTestBytesReceived) {
		this.mTestBytesReceived = mTestBytesReceived;
	}
	
	@Override
	public String toString() {
		return "[" +
				"url=" 			+ mUrl + 
				" pageLoadTime=" 	+ mPageLoadTime + 
				" size="		+ mTestBytesReceived + 
				" ping="		+ mPingTime +
				"]";
	}

}
