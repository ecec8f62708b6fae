package com.bralatro.mcc.api.scriptprocessor.parser;

import android.util.Log;

import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ScriptProcessorXmlHandler implements a DefaultHandler for an XML document.
 * It's responsible for building the list of tests from a parsed XML file.
 * 
 */
public class ScriptProcessorXmlHandler extends DefaultHandler {
	/**
	 * The list of Tests parsed
	 */
	private TreeSet<BaseTest> mTestList; 

	/**
	 * Schema Tag: Test Element
	 */
	public static final String TEST = "test";
	
	/**
	 * Schema Tag: Filename Attribute
	 */
	public static final String FILENAME = "filename";
	
	/**
	 * Schema Tag: Type Attribute
	 */
	public static final String TYPE = "type";
	
	/**
	 * Schema Tag: Directory Attribute
	 */
	public static final String DIRECTORY = "directory";
	
	/**
	 * Schema Tag: Url Attribute
	 */
	public static final String URL = "url";
	public static final String PING_URL = "url_ping";
	public static final String UPLOAD_URL = "url_ul";
	public static final String DOWNLOAD_URL = "url_dl";
	
	/**
	 * The test label.
	 */
	public static final String LABEL = "label";

	/**
	 * The duration for which a test should run
	 */
	public static final String DURATION = "duration";
	public static final String PING_DURATION = "duration_ping";
	public static final String UPLOAD_DURATION = "duration_ul";
	public static final String DOWNLOAD_DURATION = "duration_dl";
	public static final String REFRESH_LOCATION = "refresh_location";
	
	public static final String BITRATE = "bitrate";
	public static final String RESOLUTION = "resolution";
		
	/**
	 * The order in which the tests are run.
	 */
	public static final String ORDER = "order";
	
	/**
	 * The timeout duration for which a test should fail if it doesn't complete
	 */
	public static final String TIMEOUT = "timeout";
	public static final String PING_TIMEOUT = "timeout_ping";
	public static final String UPLOAD_TIMEOUT = "timeout_ul";
	public static final String DOWNLOAD_TIMEOUT = "timeout_dl";
	
	/**
	 * The duration to wait between multiple URL entries
	 */
	public static final String DELAY = "delay";
	public static final String ACTIVE_CONNECTION = "active_connection";
	
	public static final String MESSAGE = "message";
	public static final String PHONE_NUMBER = "number";
	
	/**
	 * Scheduled tests
	 */
	public static final String SCHEDULED_TESTS = "scheduled_tests";
	
	/**
	 * Waituntil test attributes
	 */
	public static final String WAIT_UNTIL_TIME = "waituntil_time";
	public static final String WAIT_UNTIL_DATE = "waituntil_date";
	public static final String WAIT_UNTIL_WEEKDAY = "waituntil_weekday";

	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	
	public static final String MAX_SIZE = "max_size";
	
	public static final String SERVER = "server";
	public static final String MULTITHREADED = "multithreaded";
	
	public static final String DOWNLOAD_MULTITHREAD = "downloadmultithread";
		
	/**
	 * Use this locally to store the data for a single test while parsing.<br>
	 * It should be put into the test list once parsing of a single test has completed.
	 */
	private BaseTest mTest;

	/**
	 * Get the list of parsed tests.
	 * 
	 * @return The parsed tests, sorted by order.
	 */
	public TreeSet<BaseTest> getTestList() {
		return mTestList;
	}
	
	/**
	 * Called at the end of the document.
	 */
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	
	/**
	 * Called at the beginning of the document, so we can do setup here.
	 */
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		mTestList = new TreeSet<BaseTest>();
	}
	
	/**
	 * Called whenever a starting element tag is found.
	 */
	@Override
	public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		try {
			// Element and attribute names are matched ignoring case. Resetting mTest means an
			// unknown or missing type leaves no current test, so later url elements are ignored.
			if (localName.equalsIgnoreCase(TEST)) {
				mTest = null;
				
				String type = getAttributeValue(attributes, TYPE);
				if (type != null) {
					if (type.equalsIgnoreCase("wait")) {
						mTest = new WaitTest();
						((WaitTest)mTest).setRefreshLocation(getAttributeValue(attributes, REFRESH_LOCATION));
					}
					else if (type.equalsIgnoreCase("downloadtest")) {
						mTest = new DownloadTest();
						((DownloadTest)mTest).setUrl(getAttributeValue(attributes, URL));
						((DownloadTest)mTest).setUseMultipleThreads(getAttributeValue(attributes, MULTITHREADED));
					}
					else if (type.equalsIgnoreCase("uploadtest")) {
						mTest = new UploadTest();
						((UploadTest)mTest).setUrl(getAttributeValue(attributes, URL));
						((UploadTest)mTest).setMaxUploadSize(getAttributeValue(attributes, MAX_SIZE));
					}
					else if (type.equalsIgnoreCase("pingtest")) {
						mTest = new PingTest();
						((PingTest)mTest).setUrl(getAttributeValue(attributes, URL));
					}
					else if (type.equalsIgnoreCase("waituntil")) {
						mTest = new WaitUntil();
						((WaitUntil)mTest).setTimeOfDay(getAttributeValue(attributes, WAIT_UNTIL_TIME));
						((WaitUntil)mTest).setDayOfWeek(getAttributeValue(attributes, WAIT_UNTIL_WEEKDAY));
						((WaitUntil)mTest).setDate(getAttributeValue(attributes, WAIT_UNTIL_DATE));
					}
					else if (type.equalsIgnoreCase("speedtest")) {
						mTest = new SpeedTest();
						((SpeedTest)mTest).setDownloadUrl(getAttributeValue(attributes, DOWNLOAD_URL));
						((SpeedTest)mTest).setDownloadDuration(getAttributeValue(attributes, DOWNLOAD_DURATION));
						((SpeedTest)mTest).setDownloadTimeout(getAttributeValue(attributes, DOWNLOAD_TIMEOUT));
						((SpeedTest)mTest).setUseMultipleThreads(getAttributeValue(attributes, DOWNLOAD_MULTITHREAD));
						
						((SpeedTest)mTest).setUploadUrl(getAttributeValue(attributes, UPLOAD_URL));
						((SpeedTest)mTest).setUploadDuration(getAttributeValue(attributes, UPLOAD_DURATION));
						((SpeedTest)mTest).setUploadTimeout(getAttributeValue(attributes, UPLOAD_TIMEOUT));
						
						((SpeedTest)mTest).setPingUrl(getAttributeValue(attributes, PING_URL));
						((SpeedTest)mTest).setPingDuration(getAttributeValue(attributes, PING_DURATION));
						((SpeedTest)mTest).setPingTimeout(getAttributeValue(attributes, PING_TIMEOUT));
					}
					else if (type.equalsIgnoreCase("smstest")) {
						mTest = new SmsTest();
						((SmsTest)mTest).setPhoneNumber(getAttributeValue(attributes, PHONE_NUMBER));
						((SmsTest)mTest).setMessage(getAttributeValue(attributes, MESSAGE));
					}
					else if (type.equalsIgnoreCase("videotest")) {
						mTest = new VideoDownloadTest();
						((VideoDownloadTest)mTest).setUrl(getAttributeValue(attributes, URL));
						((VideoDownloadTest)mTest).setBitrate(getAttributeValue(attributes, BITRATE));
						((VideoDownloadTest)mTest).setResolution(getAttributeValue(attributes, RESOLUTION));
					}
					else if (type.equalsIgnoreCase("emailtest")) {
						mTest = new EmailTest();
						((EmailTest)mTest).setHostName(getAttributeValue(attributes, "host"));
						((EmailTest)mTest).setPort(getAttributeValue(attributes, "port"));
						((EmailTest)mTest).setEmailSize(getAttributeValue(attributes, "size"));
						((EmailTest)mTest).setEmailAddressFrom(getAttributeValue(attributes, "email_from"));
						((EmailTest)mTest).setEmailAddressTo(getAttributeValue(attributes, "email_to"));
						((EmailTest)mTest).setIsSecure(getAttributeValue(attributes, "secure"));
						// Credentials are read only when secure is true; otherwise they stay null
						// even if present.
						if (((EmailTest)mTest).isSecure()) {
							((EmailTest)mTest).setPassword(getAttributeValue(attributes, PASSWORD));
							((EmailTest)mTest).setUsername(getAttributeValue(attributes, USERNAME));
						}
					}
					else if (type.equalsIgnoreCase("wifi_turnoff")) {
						mTest = new WifiOffTest();
					}
					else if (type.equalsIgnoreCase("wifi_restore")) {
						mTest = new WifiRestoreTest();
					}
					else if (type.equalsIgnoreCase("browsertest")) {
						// Its URLs come from child url elements, so none are set here.
						mTest = new BrowserGroupTest();
					}
					else if (type.equalsIgnoreCase("httptest")) {
						mTest = new BrowserTest();
						((BrowserTest)mTest).setUrl(getAttributeValue(attributes, URL));
					}
					else if (type.equalsIgnoreCase("calltest")) {
						mTest = new CallTest();
						((CallTest)mTest).setNumber(getAttributeValue(attributes, PHONE_NUMBER));
					}
				}
				
				if (mTest!=null) {
					mTest.setDuration(getAttributeValue(attributes, DURATION));
					mTest.setLabel(getAttributeValue(attributes, LABEL));
					mTest.setOrder(getAttributeValue(attributes, ORDER));
					mTest.setTimeout(getAttributeValue(attributes, TIMEOUT));
					
					// Keeps the timeout above the duration: a duration of 30000 with no timeout
					// becomes 40000.
					if (mTest.getTimeout() < mTest.getDuration()) {
						mTest.setTimeout(mTest.getDuration() + 10000);
					}

					// Browser groups are added once all their URL entries have been read
					if (!(mTest instanceof BrowserGroupTest)) {
						mTestList.add(mTest);
					}
				}

			}
			else if (localName.equalsIgnoreCase(URL)) {
				// Child url elements count only inside a browser group; the group's own url
				// attribute is not read.
				if (mTest!=null && mTest instanceof BrowserGroupTest) {
					((BrowserGroupTest)mTest).addUrl(attributes.getValue(DELAY), attributes.getValue(LABEL), attributes.getValue(URL));
				}
			}
		} 
		catch (Exception e) {
			// Errors are logged and parsing continues, so one bad test element does not stop the
			// rest.
			Log.e(this.getClass() + "Parsing Error", e.toString());
		}
	}
	
	/**
	 * Called whenever an ending element tag is found.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		
		try {
			if (localName.equalsIgnoreCase(TEST)) {
				// Adding at the end lets all URL children be read first. Because it is added after
				// its children, an equal order still makes the TreeSet drop it.
				if (mTest!=null && mTest instanceof BrowserGroupTest) {
					mTestList.add(mTest);
				}
			}
		} 
		catch (Exception e) {
	        Log.e(this.getClass() + "Parsing Error", e.toString());
		}
	}
	
	/**
	 * Helper method to get the value of a specific attribute from the attributes list.
	 * @param xa The attributes list
	 * @param name The attribute name (case-insensitive)
	 * @return The attribute value, if found. Null otherwise.
	 */
	public String getAttributeValue(Attributes xa, String name) {
		// Matches on qualified name ignoring case, returning the first match, or null if there is
		// none.
		String val = null;
		
		try {
			for (int i=0; i<xa.getLength(); i++) {
				String qName = xa.getQName(i);
				if (qName!=null) {
					if (qName.equalsIgnoreCase(name)) {
						val = xa.getValue(i);
						break;
					}
				}
			}
		}
		catch (Exception e) {
			val = null;
		}
		
		return val;
	}
}
