/*
 * SAX callbacks that turn a messages element with message children into ReportedProblemMessage
 * objects. startDocument resets the list and text buffer. startElement for message reads the id,
 * eventuid, utcdate, source, type and subtype attributes, plus an optional location, into a new
 * current message. characters collects text, and endElement attaches it and adds the message, but
 * only while inside a messages element. The highest numeric id seen is kept for the caller.
 */
package com.bralatro.mcc.api.reportedproblems;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReportedProblemMessageXmlHandler extends DefaultHandler {
	
	private static final String MESSAGE = "message";
	private static final String MESSAGES = "messages";

	private ArrayList<ReportedProblemMessage> mMessages;
	private ReportedProblemMessage mCurrentMessage;
	private StringBuilder mBuilder;
	/**
	 * Stays 0 when no message carries a positive numeric id.
	 */
	private long mHighestExternalId = 0;
	
	/**
	 * Set to MESSAGES between the opening and closing messages tags; endElement collects messages
	 * only then.
	 */
	private String mGroup = ""; 
	
	public ArrayList<ReportedProblemMessage> getMessages() {
		return mMessages;
	}
	
	public long getHighestExternalId() {
		return mHighestExternalId;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// Text can arrive in several chunks, so it is appended rather than replaced.
		mBuilder.append(ch, start, length);
	}
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		mMessages = new ArrayList<ReportedProblemMessage>();
		mBuilder = new StringBuilder();		
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		try {
			// localName is filled only by a namespace-aware parser, which
			// ReportedProblemMessageXmlParser configures.
			if (localName.equalsIgnoreCase(MESSAGES)) {
				mGroup = MESSAGES;
			} else if (localName.equalsIgnoreCase(MESSAGE)) {
				String msgId = attributes.getValue("id");
				String uid = attributes.getValue("eventuid");
				String date = attributes.getValue("utcdate");
				String sender = attributes.getValue("source");
				String type = attributes.getValue("type");
				String subtype = attributes.getValue("subtype");
				
				long lDate = 0;
				if (date != null) {
					try {
						if (date.length() > 0) {
							// A missing, empty or non-numeric date leaves 0.
							lDate = Long.parseLong(date);
						}
					} catch (Exception e) {
						
					}
				}

				long lExternalId = 0;
				if (msgId != null) {
					try {
						if (msgId.length() > 0) {
							lExternalId = Long.parseLong(msgId);
						}
					} catch (Exception e) {
						
					}
				}
				
				// A missing or non-numeric id parses as 0 and never raises the highest value.
				if (lExternalId > mHighestExternalId) {
					mHighestExternalId = lExternalId;
				}
				
				mCurrentMessage = new ReportedProblemMessage();
				
				mCurrentMessage.setMessageId(lExternalId);
				mCurrentMessage.setEventUid(uid);
				mCurrentMessage.setSender(sender);
				mCurrentMessage.setDate(lDate);
				mCurrentMessage.setType(type);
				mCurrentMessage.setSubtype(subtype);
				
				// lat lon and accuracy values are optional
				
				// May not exist
				String latitude = attributes.getValue("latitude"); 
				String longitude = attributes.getValue("longitude");
				String accuracy = attributes.getValue("accuracy");
				
				// Latitude, longitude and accuracy must all be present; if any fails to parse, no
				// location is set and the coordinates stay 0.
				boolean setLocation = (latitude != null) & (longitude != null);
				if (setLocation) {
					setLocation = (accuracy != null);
				}
				
				if (setLocation) {
					try {
						double latitudeValue = Double.parseDouble(latitude);
						double longitudeValue = Double.parseDouble(longitude);
						int accuracyValue = Integer.parseInt(accuracy);
						mCurrentMessage.setLocation(latitudeValue, longitudeValue, accuracyValue);
					} catch (Exception e) {
						
					}
				}
								
				// Clears text seen before the message tag so it is not part of the body.
				mBuilder.setLength(0);
			}
		} catch (Exception e) {
			BralatroTools.logError(getClass().getName(),"<" + localName + "> " + e.toString());
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		try {
			// A message closed outside a messages element is not collected.
			if (mGroup.equals(MESSAGES)) {
				if (localName.equalsIgnoreCase(MESSAGE)) {
					if (mCurrentMessage != null) {
						mCurrentMessage.setMessage(mBuilder.toString());
						mMessages.add(mCurrentMessage);
					}
				} else {
					if (localName.equalsIgnoreCase(MESSAGES)) {
						mGroup = "";
					}
				}
			}
			// The buffer is cleared after every end tag, so for "a<b/>c" inside a message only "c"
			// remains as the body.
			mBuilder.setLength(0);
		} catch (Exception e) {
			BralatroTools.logError(getClass().getName(),"</" + localName + "> " + e.toString());
		}
	}
	
}
