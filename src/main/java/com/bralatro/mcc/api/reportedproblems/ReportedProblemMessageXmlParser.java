/*
 * Parses an XML string with ReportedProblemMessageXmlHandler and returns the messages it
 * collected. SAX errors are logged and rethrown, while I/O and parser configuration errors are
 * logged and give null.
 */
package com.bralatro.mcc.api.reportedproblems;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ReportedProblemMessageXmlParser {
	
	public ReportedProblemMessageXmlParser() {
	
	}
	
	public ArrayList<ReportedProblemMessage> parse(String data) throws SAXException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Needed so the handler receives localName, which it compares against element names.
		spf.setNamespaceAware(true);
		// Do not resolve external entities; ignored where the parser doesn't support it
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
		try {	
			// A new parser and handler are made on every call, so no state carries over between
			// parses.
			SAXParser sp = spf.newSAXParser();
			ReportedProblemMessageXmlHandler handler = new ReportedProblemMessageXmlHandler();
			InputSource inSource = new InputSource(new StringReader(data));  
			sp.parse(inSource, handler);
			return handler.getMessages();
			
		} catch (SAXException e) {
			BralatroTools.logException(getClass().getName(),e);
			throw e;
		} catch (IOException ioe) {
			BralatroTools.logException(getClass().getName(),ioe);		
		} catch (ParserConfigurationException pce) {
			BralatroTools.logException(getClass().getName(),pce);		
		}		
		// Null means an I/O or configuration failure; a valid document without message elements
		// gives an empty list instead.
		return null;
	}
	
}
