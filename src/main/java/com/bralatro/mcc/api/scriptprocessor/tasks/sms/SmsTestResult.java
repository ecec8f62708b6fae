/*
 * Holds the number, message, failure code, send time and SMSC delivery time of one SMS test.
 * toJson writes only the type and the timestamp, so the other fields are available only through
 * the getters.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.sms;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

import org.json.JSONObject;

public class SmsTestResult extends TestResult
{
	private String mNumber;
	private String mMessage;
	/**
	 * Holds one of SmsTestTask's codes from 0 to 6, where 0 means sent with no error.
	 */
	private int mFailure;
	private long mSendTime;
	private long mSmscDeliveryTime;

	public SmsTestResult(){}
	
	public void setNumber(String number)
	{
		mNumber = number;
	}
	
	public String getNumber()
	{
		return mNumber;
	}
	
	public String getMessage()
	{
		return mMessage;
	}
	
	public void setMessage(String msg)
	{
		mMessage = msg;
	}
	
	public void setFailure(int code)
	{
		mFailure = code;
	}
	
	public int getFailure()
	{
		return mFailure;
	}
	
	public void setSendTime(long time)
	{
		mSendTime = time;
	}
	
	public long getSendTime()
	{
		return mSendTime;
	}
	
	public void setSmscDeliveryTime(long time)
	{
		mSmscDeliveryTime = time;
	}
	
	public long getSmscDeliveryTime()
	{
		return mSmscDeliveryTime;
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = null;
		
		try {
			jsonObject = new JSONObject();
			jsonObject.put("type", "smstest");
			jsonObject.put("timestamp", this.getTimestamp());
			
		} catch (Exception e) {
			// Any failure while building the JSON makes toJson return null.
			jsonObject = null;
		}
		
		return jsonObject;
	}
}
