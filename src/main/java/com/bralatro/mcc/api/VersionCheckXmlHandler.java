/*
 * SAX callbacks that build a VersionCheck from an updatecheck element, copying the trimmed text of
 * its version, link, header, message, yestext and notext children into the matching fields.
 * Character data collects in one shared buffer that endElement reads and then clears, so each
 * child's value is the text that arrived since the previous closing tag. mParentElement marks
 * whether parsing is inside updatecheck. Element names are matched case-insensitively against
 * localName.
 */
package com.bralatro.mcc.api;

import com.bralatro.mcc.api.tools.BralatroTools;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VersionCheckXmlHandler extends DefaultHandler{

	private StringBuilder mBuilder;
	private String mXmlVersion = "";
	private static final String VERSION_CHECK = "updatecheck";
	private static final String VERSION = "version";
	private static final String URL = "link";
	private static final String TITLE = "header";
	private static final String MESSAGE = "message";
	private static final String YES_BUTTON = "yestext";
	private static final String NO_BUTTON = "notext";
	
	private VersionCheck mVersionCheck = null;
	private String mParentElement = "";
	
	public VersionCheck getVersionCheck() {
		return mVersionCheck;
	}

	public String getParsedXmlVersion() {
		return mXmlVersion;
	}

    public void characters(char[] ch, int start, int length) throws SAXException {
    	super.characters(ch, start, length);
    	
    	mBuilder.append(ch, start, length);
    }

    public void endDocument() throws SAXException {
    	super.endDocument();
    }


	public void startDocument() throws SAXException {
		super.startDocument();
		
		// Gives callers a non-null, empty result even when the document has no updatecheck
		// element.
		mVersionCheck = new VersionCheck();
		mBuilder = new StringBuilder();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

	    try {
			if (localName.equalsIgnoreCase(VERSION_CHECK)) {
				mParentElement = localName;
				// Each updatecheck start replaces the object, so when there are several such
				// elements only the last one's fields survive.
				mVersionCheck = new VersionCheck();
			} 
		} catch (Exception e) {
			BralatroTools.logError(getClass().getName(), "<" + localName + "> " + e.toString());
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		try {
			if (mParentElement.equalsIgnoreCase(VERSION_CHECK)) {
		        if (localName.equalsIgnoreCase(TITLE)) {
		        	if (mVersionCheck != null) {
		        		mVersionCheck.setTitle(mBuilder.toString().trim());
		        	}
		        } else if (localName.equalsIgnoreCase(MESSAGE)) {
		        	if (mVersionCheck != null) {
		        		mVersionCheck.setMessage(mBuilder.toString().trim());
		        	}
		        } else if (localName.equalsIgnoreCase(URL)) {
		        	// Header and message are stored even when empty, but this and the remaining
		        	// fields are set only when the buffer is non-empty before trimming. An empty
		        	// element leaves the earlier value (null by default), while whitespace-only
		        	// content still stores an empty string.
		        	if (mVersionCheck != null && mBuilder.length() > 0) {
		        		mVersionCheck.setUrl(mBuilder.toString().trim());
		        	}
		        } else if (localName.equalsIgnoreCase(VERSION)) {
		        	if (mVersionCheck != null && mBuilder.length() > 0) {
		        		mVersionCheck.setVersion(mBuilder.toString().trim());
		        	}
		        } else if (localName.equalsIgnoreCase(YES_BUTTON)) {
		        	if (mVersionCheck != null && mBuilder.length() > 0) {
		        		mVersionCheck.setYesButtonLabel(mBuilder.toString().trim());
		        	}
		        } else if (localName.equalsIgnoreCase(NO_BUTTON)) {
		        	if (mVersionCheck != null && mBuilder.length() > 0) {
		        		mVersionCheck.setNoButtonLabel(mBuilder.toString().trim());
		        	}
		        } else if (localName.equalsIgnoreCase(VERSION_CHECK)) {
					mParentElement = "";
				}  
			}
			// Clearing after every end tag, inside or outside updatecheck, keeps one child's text
			// from leaking into the next child's value.
			mBuilder.setLength(0);
		} catch (Exception e) {
			BralatroTools.logError(getClass().getName(), "</" + localName + "> " + e.toString());
		}
	}

}
