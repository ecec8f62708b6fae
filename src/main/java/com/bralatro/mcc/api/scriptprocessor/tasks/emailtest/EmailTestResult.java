/*
 * Holds the outcome of one email test run: the server, port, message size, secure flag, sender and
 * recipient copied from the test, plus the ping and total times measured as millisecond
 * differences of BralatroTools.currentTimeMillis. EmailThread fills one when it finishes or fails,
 * and EmailTestTask fills one on timeout, both through the setters, and the error code is set
 * through the inherited setErrorCode.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.emailtest;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

import org.json.JSONObject;

public class EmailTestResult extends TestResult {

	private String mHostName;
	private int mPort;
	private int mEmailSize;
	private boolean mIsSecure;
	private String mEmailAddressFrom;
	private String mEmailAddressTo;
	/**
	 * Ping and total times default to 0. EmailThread can leave ping at -1 when no reply was timed,
	 * and a timeout result always carries total time 0.
	 */
	private long mPingTime = 0;
	private long mTotalTime = 0;
	
	/**
	 * Builds a one-line summary for logging; total time is not included, so only the ping appears.
	 */
	@Override
	public String toString() {
		
		StringBuilder str = new StringBuilder();
		
		str.append("HOST = ");
		str.append(mHostName);
		str.append(" (");
		str.append(mPort);
		str.append(")");
		str.append("EmailFrom = ");
		str.append(mEmailAddressFrom);
		str.append(" EmailTo = ");
		str.append(mEmailAddressTo);
		str.append(" size = ");
		str.append(mEmailSize);
		str.append(" secure = ");
		str.append(mIsSecure);
		str.append(" ping = ");
		str.append(mPingTime);
		
		return str.toString();
	}

	@Override
	public JSONObject toJson() {
		return null;
	}

	public String getHostName() {
		return mHostName;
	}

	public void setHostName(String mHostName) {
		this.mHostName = mHostName;
	}

	public int getPort() {
		return mPort;
	}

	public void setPort(int mPort) {
		this.mPort = mPort;
	}

	public int getEmailSize() {
		return mEmailSize;
	}

	public void setEmailSize(int mEmailSize) {
		this.mEmailSize = mEmailSize;
	}

	public boolean isSecure() {
		return mIsSecure;
	}

	public void setIsSecure(boolean mIsSecure) {
		this.mIsSecure = mIsSecure;
	}

	public String getEmailAddressFrom() {
		return mEmailAddressFrom;
	}

	public void setEmailAddressFrom(String mEmailAddressFrom) {
		this.mEmailAddressFrom = mEmailAddressFrom;
	}

	public String getEmailAddressTo() {
		return mEmailAddressTo;
	}

	public void setEmailAddressTo(String mEmailAddressTo) {
		this.mEmailAddressTo = mEmailAddressTo;
	}

	public long getPingTime() {
		return mPingTime;
	}

	public void setPingTime(long mPingTime) {
		this.mPingTime = mPingTime;
	}

	public long getTotalTime() {
		return mTotalTime;
	}

	public void setTotalTime(long mTotalTime) {
		this.mTotalTime = mTotalTime;
	}
	
}
