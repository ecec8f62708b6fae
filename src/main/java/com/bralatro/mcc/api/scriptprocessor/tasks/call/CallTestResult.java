/*
 * Holds the outcome of one call test and serializes it for reporting; toJson writes the fields and
 * the inherited error flag under fixed keys.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.call;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

import org.json.JSONObject;

public class CallTestResult extends TestResult {
	private String mNumber;
	/**
	 * A value of -1 in mDuration or mCircuitSwitchFallbackTime marks a value never set, and toJson
	 * writes it as -1 rather than omitting it.
	 */
	private long mDuration = -1;
	private long mCircuitSwitchFallbackTime = -1;
	private int mFailure = 0;
	private String mFailureType = null;
	private String mServiceTrackerPointsJsonString = null;

	public CallTestResult() {
	}

	public void setNumber(String number) {
		mNumber = number;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setFailure(int failure) {
		mFailure = failure;
	}

	/**
	 * Success depends only on mFailure being 0 and ignores the inherited error code, so a result
	 * can be both an error and a successful call.
	 */
	public boolean isSuccessfulCall() {
		if (mFailure == 0) {
			return true;
		} else {
			return false;
		}
	}

	public int getFailure() {
		return mFailure;
	}

	public void setFailureType(String type) {
		mFailureType = type;
	}

	public String getFailureType() {
		return mFailureType;
	}

	public void setCircuitSwitchFallbackTime(long time) {
		mCircuitSwitchFallbackTime = time;
	}

	public long getCircuitSwitchFallbackTime() {
		return mCircuitSwitchFallbackTime;
	}

	/**
	 * Kept as a raw string and only returned by getServiceTrackerPoints; toJson does not include
	 * it.
	 */
	public void setServiceTrackerPoints(String jsonString) {
		mServiceTrackerPointsJsonString = jsonString;
	}

	public String getServiceTrackerPoints() {
		return mServiceTrackerPointsJsonString;
	}

	public JSONObject toJson() {
		JSONObject obj = new JSONObject();

		// JSON failures are swallowed, so a partly filled object can be returned; number and
		// failure_type are left out when null.
		try {
			obj.put("type", "calltest");

			if (mNumber != null) {
				obj.put("number", mNumber);
			}
			obj.put("duration", mDuration);
			if (isError()) {
				obj.put("error", true);
			} else {
				obj.put("error", false);
			}
			obj.put("call_successful", isSuccessfulCall());
			obj.put("failure", mFailure);

			if (mFailureType != null) {
				obj.put("failure_type", mFailureType);
			}

			obj.put("csfb_time", mCircuitSwitchFallbackTime);
		} catch (Exception e) {

		}

		return obj;
	}
	
	public String toString() {
		return "Number:" + mNumber +
				" Duration:" + mDuration +
				" ErrorCode:" + getErrorCode() +
				" Failure:" + mFailure + 
				" FailureType:" + mFailureType;
	}
	
}
