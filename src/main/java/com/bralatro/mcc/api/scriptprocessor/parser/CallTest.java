/*
 * Adds the phone number from the number attribute to the base test.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

public class CallTest extends BaseTest {
	private String mNumber;
	
	public String getNumber() {
		return mNumber;
	}
	
	public void setNumber(String n) {
		mNumber = n;
	}
}
