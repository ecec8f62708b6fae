/*
 * Base for test results, holding an error code, a timeout flag and a timestamp, with a JSON form
 * that carries the type and the timestamp.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks;

import org.json.JSONObject;

/**
 * This class holds the result of a generic test
 */
public abstract class TestResult {
	/**
	 * Starts as ERROR_NO_ERROR, so isError is false until a different code is set.
	 */
	private int mErrorCode = TestTask.ERROR_NO_ERROR;
	private boolean mTimedOut = false;
	private long mTimestamp = 0;

	public TestResult() {
	}

	public void setErrorCode(int code) {
		mErrorCode = code;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public boolean isError() {
		return (mErrorCode != TestTask.ERROR_NO_ERROR);
	}

	public boolean hasTimedOut() {
		return mTimedOut;
	}

	public void setTimedOut(boolean timedOut) {
		this.mTimedOut = timedOut;
	}

	public void setTimestamp(long timestamp) {
		this.mTimestamp = timestamp;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	/**
	 * Returns null instead of throwing if building the object fails.
	 */
	public JSONObject toJson() {
		JSONObject result;
		try {
			result = new JSONObject();

			result.put("type", "testresult");
			result.put("timestamp", this.getTimestamp());

		} catch (Exception e) {
			result = null;
		}
		return result;
	}
}
