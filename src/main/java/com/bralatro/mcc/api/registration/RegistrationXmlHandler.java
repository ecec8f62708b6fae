package com.bralatro.mcc.api.registration;

import com.bralatro.mcc.api.tools.BralatroTools;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of RegistrationXmlParser: builds the RegistrationResult of a registration response
 * (the answer to the <register> document that RegistrationDetails.toXmlString posts, or to the
 * GET check with &registrationid=).
 *
 * Format (element names matched without regard to case, no namespace):
 *
 *    <?xml version="1.0" encoding="utf-8"?>
 *    <registration>
 *       <registration_id>1234567</registration_id>
 *       <registration_message>Welcome!</registration_message>
 *    </registration>
 *
 * - registration_id: the id the server gave this device; text, trimmed. Missing, empty or "0"
 *   means not registered (RegistrationResult.isRegistered).
 * - registration_message: optional text to show the user once; trimmed, may be empty.
 * - Without a <registration> element there is no result (null), which RegistrationManager treats
 *   as "Error in received registration data". Other elements are ignored.
 */
public class RegistrationXmlHandler extends DefaultHandler {

	private static final String REGISTRATION = "registration";
	private static final String REGISTRATION_ID = "registration_id";
	private static final String REGISTRATION_MESSAGE = "registration_message";

	private RegistrationResult mRegistrationResult = null;
	private StringBuilder mBuilder = new StringBuilder();
	private boolean mInRegistration = false;

	public RegistrationXmlHandler() {
	}

	public RegistrationResult getRegistrationResult() {
		return mRegistrationResult;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		mRegistrationResult = null;
		mBuilder = new StringBuilder();
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		mBuilder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		try {
			if (localName.equalsIgnoreCase(REGISTRATION)) {
				mInRegistration = true;
				mRegistrationResult = new RegistrationResult();
			}
		} catch (Exception e) {
			BralatroTools.logError(getClass().getName(), "<" + localName + "> " + e.toString());
		}
		mBuilder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		try {
			if (localName.equalsIgnoreCase(REGISTRATION)) {
				mInRegistration = false;
			} else if (mInRegistration && localName.equalsIgnoreCase(REGISTRATION_ID)) {
				mRegistrationResult.setRegistrationId(mBuilder.toString().trim());
			} else if (mInRegistration && localName.equalsIgnoreCase(REGISTRATION_MESSAGE)) {
				mRegistrationResult.setRegistrationMessage(mBuilder.toString().trim());
			}
		} catch (Exception e) {
			BralatroTools.logError(getClass().getName(), "<" + localName + "> " + e.toString());
		}
		mBuilder.setLength(0);
	}
}
