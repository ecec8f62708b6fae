package com.bralatro.mcc.api.remotesettings;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SettingsXmlParser
{
	/**
	 * Utility method to parse the XML data response block coming back
	 * from a settings request
	 * 
	 * @param data
	 * 		Raw string of XML settings data, as received from server
	 * @return
	 * 		A hash table of all parsed settings
	 * 
	 * @throws SAXException
	 */
	public Hashtable<String, Setting> parse(String data)
			throws SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		
		// Disable external entity resolution where the parser supports it
		try
		{
			// Each feature is set separately where supported; a parser that rejects one still
			// parses, with the default entity handling.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
		}
		
        SAXParser parser;
        
		try
		{
			parser = factory.newSAXParser();
			
			SettingsXmlHandler handler = new SettingsXmlHandler();
			// Parsing a string means an IOException can only come from the parser itself; that
			// case and a configuration error return null, while a SAXException is passed on.
			parser.parse(new InputSource(new StringReader(data)), handler);
			
			// Callers get null rather than an empty table on these failures, so they must check
			// for it.
			return handler.getSettings();
		}
		catch (SAXException e)
		{
			BralatroTools.logException(this.getClass().getName(), e);
			throw e;
		}
		catch (IOException ioe)
		{
			BralatroTools.logException(this.getClass().getName(), ioe);
		}
		catch (ParserConfigurationException pce)
		{
			BralatroTools.logException(this.getClass().getName(), pce);
		}
		
		return null;
	}
}
