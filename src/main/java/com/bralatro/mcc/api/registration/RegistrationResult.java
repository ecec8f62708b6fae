/*
 * Holds the registration ID and message that RegistrationManager copies into the
 * RegistrationDetails it keeps after parsing a registration response.
 */
package com.bralatro.mcc.api.registration;

public class RegistrationResult {
	private String mRegistrationId = null;
	private String mRegistrationMessage = null;

	public void setRegistrationId(String registrationId) {
		this.mRegistrationId = registrationId;
	}

	public String getRegistrationId() {
		return mRegistrationId;
	}

	public void setRegistrationMessage(String registrationMessage) {
		this.mRegistrationMessage = registrationMessage;
	}

	public String getRegistrationMessage() {
		return mRegistrationMessage;
	}

	/**
	 * An ID counts only if it is non-null, non-empty and not "0", so both "" and "0" give false,
	 * the same rule RegistrationDetails.isRegistered uses.
	 */
	public boolean isRegistered() {
		return mRegistrationId != null && mRegistrationId.length() > 0 && !mRegistrationId.equals("0");
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("RegistrationResult: ID:" + mRegistrationId + " message:" + mRegistrationMessage);
		return sb.toString();
	}
}
