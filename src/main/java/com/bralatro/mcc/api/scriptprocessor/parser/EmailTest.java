/*
 * Holds mail server settings for an email test: host, port, message size, sender, recipient, a
 * secure flag and login credentials. The XML handler sets the credentials only after the secure
 * flag has read true, so for non-secure tests they stay null.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

import com.bralatro.mcc.api.tools.BralatroTools;

public class EmailTest extends BaseTest {
	private int mPort;
	private String mHostName;
	private int mEmailSize;
	private String mEmailAddressFrom;
	private String mEmailAddressTo;
	private boolean mIsSecure;
	private String mAuthUsername;
	private String mAuthPassword;
	
	public EmailTest() {
		mIsSecure = false;
	}
	
	public String getHostName() {
		return mHostName;
	}

	public void setHostName(String aHostName)
	{
		mHostName = aHostName;
	}

	public int getPort() {
		return mPort;
	}

	public void setPort(String aPort)
	{
		// Text that is not an integer, or absent, gives port 0.
		setPort(tryParseInt(aPort));
	}

	public void setPort(int aPort)
	{
		mPort = aPort;
	}

	public int getEmailSize() {
		return mEmailSize;
	}

	public void setEmailSize(String aEmailSize)
	{
		setEmailSize(tryParseInt(aEmailSize));
	}

	public void setEmailSize(int aEmailSize)
	{
		mEmailSize = aEmailSize;
	}
	
	public String getEmailAddressFrom() {
		return mEmailAddressFrom;
	}
	
	public void setEmailAddressFrom(String email) {
		this.mEmailAddressFrom = email;
	}
	
	public String getEmailAddressTo() {
		return mEmailAddressTo;
	}
	
	public void setEmailAddressTo(String email) {
		this.mEmailAddressTo = email;
	}
	
	public boolean isSecure() {
		return mIsSecure;
	}
	
	/**
	 * Boolean.parseBoolean accepts only "true" in any case; "1", "yes" or null all leave the test
	 * non-secure.
	 */
	public void setIsSecure(String aIsSecure) {
		setIsSecure(tryParseBoolean(aIsSecure));
	}
	
	public void setIsSecure(boolean isSecure) {
		this.mIsSecure = isSecure;
	}
	
	/**
	 * Returns the Base64 form stored by setPassword, not the plain text.
	 */
	public String getPassword() {
		return mAuthPassword;
	}
	
	/**
	 * Stores the password Base64-encoded, the form AUTH LOGIN sends.
	 */
	public void setPassword(String password) {
		this.mAuthPassword = BralatroTools.stringToBase64(password);
	}
	
	public String getUsername() {
		return mAuthUsername;
	}
	
	public void setUsername(String username) {
		this.mAuthUsername = username;
	}
}
