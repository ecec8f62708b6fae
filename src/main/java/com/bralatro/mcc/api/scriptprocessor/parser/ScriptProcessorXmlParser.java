package com.bralatro.mcc.api.scriptprocessor.parser;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.io.StringReader;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * ScriptProcessorXmlParser parses a test script XML file and creates the appropriate Test objects.
 * 
 */
public class ScriptProcessorXmlParser {

	public ScriptProcessorXmlParser() {
	}
	
	/**
	 * Parse the provided data string which should be the content for an XML file.
	 */
	public TreeSet<BaseTest> parse(String data) throws SAXException {
		TreeSet<BaseTest> testList = null;
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			// Disabling external entities stops the script from pulling in outside files or URLs;
			// parsers without these features go on without them.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e) {
			// The parser does not support these features
		}
		try {
			SAXParser parser = factory.newSAXParser();
			ScriptProcessorXmlHandler handler = new ScriptProcessorXmlHandler();
			
			// The handler's list is taken only after a full parse, and is sorted by order.
			InputSource is = new InputSource(new StringReader(data));
			parser.parse(is, handler);
			
			testList = handler.getTestList();

		} 
		catch (SAXException e) {
			BralatroTools.logException(getClass().getName(), e);
			throw e;			
		}
		catch (IOException ioe) {
			BralatroTools.logException(getClass().getName(), ioe);
		}
		catch (ParserConfigurationException pce) {
			BralatroTools.logException(getClass().getName(), pce);
		}   
		
		return testList;
	}
}
