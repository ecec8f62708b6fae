package com.bralatro.mcc.api.registration;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RegistrationXmlParser {
	public RegistrationXmlParser() {
	}

	/**
	 * Parses the given registration XML document.
	 * 
	 * @param data
	 *            The XML document
	 * @return An initialized RegistrationResult object, or null if the data
	 *         could not be read.
	 * @throws SAXException
	 *             If the XML data is malformed
	 */
	public RegistrationResult parse(String data) throws SAXException {
		// Stays null when an IO or configuration error occurs. Malformed XML is rethrown instead.
		RegistrationResult registrationResult = null;

		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		// Switching off external entities is best effort. A parser that rejects these features is
		// still used with its defaults.
		try {
			// Don't resolve external entities
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// Not every parser supports these features
		}
		SAXParser sp;
		try {
			sp = spf.newSAXParser();

			RegistrationXmlHandler handler = new RegistrationXmlHandler();

			InputSource is = new InputSource(new StringReader(data));
			sp.parse(is, handler);

			// Whatever the handler built is returned.
			registrationResult = handler.getRegistrationResult();
		} catch (SAXException e) {
			BralatroTools.logException(getClass().getName(), e);
			throw e;
		} catch (IOException e) {
			BralatroTools.logException(getClass().getName(), e);
		} catch (ParserConfigurationException e) {
			BralatroTools.logException(getClass().getName(), e);
		}

		return registrationResult;
	}
}
