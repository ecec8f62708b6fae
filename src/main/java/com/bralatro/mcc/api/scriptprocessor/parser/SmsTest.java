/*
 * Adds a destination phone number and message text, read from the number and message attributes,
 * to the base test.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

public class SmsTest extends BaseTest {
	private String mMessage;
	private String mPhoneNumber;
	
	public String getMessage() {
		return mMessage;
	}
	
	public void setMessage(String msg) {
		mMessage = msg;
	}
	
	public String getPhoneNumber() {
		return mPhoneNumber;
	}
	
	public void setPhoneNumber(String n) {
		mPhoneNumber = n;
	}
}
