/*
 * Parses an XML string into a VersionCheck by running VersionCheckXmlHandler over it with a
 * namespace-aware SAX parser. Malformed XML is logged and rethrown as SAXException, while I/O and
 * parser-configuration errors are logged and the method returns null.
 */
package com.bralatro.mcc.api;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class VersionCheckXmlParser {
	
	public VersionCheck parse(String data) throws SAXException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness makes SAX fill in localName, which the handler matches on; without
		// it localName can be empty.
		spf.setNamespaceAware(true);
		// Do not resolve external entities; ignored where the parser lacks these features
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
		SAXParser sp;
		try {
			sp = spf.newSAXParser();
			VersionCheckXmlHandler vcXmlParser = new VersionCheckXmlHandler();
			// The handler's result is read only after parse returns, once every end tag has been
			// processed.
			sp.parse(new InputSource(new StringReader(data)), vcXmlParser);
			VersionCheck vc = vcXmlParser.getVersionCheck();
			return vc;
		} catch (SAXException pxe) {
			BralatroTools.logException(getClass().getName(), pxe);
			throw pxe;
		} catch (IOException ioe) {
			BralatroTools.logException(getClass().getName(), ioe);
		} catch (ParserConfigurationException pce) {
			BralatroTools.logException(getClass().getName(), pce);
		}
		return null;
	}

}
