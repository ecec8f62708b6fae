package com.bralatro.mcc.api.registration;

import android.content.Context;
import android.content.SharedPreferences;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Stores the registration details from the device
 */
public class RegistrationManager {

	public static final int ERROR_NO_REQUIRED_HE_MSISDN = 1001;

	public static final int ERROR_REGISTRATION_ERROR = 1002;

	public static final int ERROR_REGISTRATION_NETWORK_ERROR = 1003;

	public static final int ERROR_HE_NETWORK_ERROR = 1004;

	private static RegistrationManager mInstance = null;

	private RegistrationDetails mRegistrationDetails = null;

	// The hashtable of all RegistrationDetails Objects that have used this app
	// on this phone, indexed by the IMSI number used at the time (if available)
	private Hashtable<String, RegistrationDetails> mRegistrations = null;

	
	/**
	 * Synchronized so only one instance is created. The saved state is loaded once, on first
	 * creation.
	 */
	public static synchronized RegistrationManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new RegistrationManager(context);
			mInstance.load(context);
		}
		return mInstance;
	}

	/**
	 * These are defaults. load() replaces either one when its saved file exists and can be read.
	 */
	protected RegistrationManager(Context context) {
		mRegistrationDetails = new RegistrationDetails(context);
		mRegistrations = new Hashtable<String, RegistrationDetails>();
	}

	/**
	 * The two files load independently. An error is logged and any values not yet loaded keep
	 * their current contents, so a half-loaded state is possible.
	 */
	@SuppressWarnings("unchecked")
	public void load(Context context) {
		try {
			if (FileTools.privateFileExists(context, "registration")) {
				RegistrationDetails rd = (RegistrationDetails) FileTools.loadObjectFromPrivateFile(context,
						"registration");
				if (rd != null) {
					mRegistrationDetails = rd;
					BralatroTools.logInfo(getClass().getName(), "Loaded Registration Details: "
							+ mRegistrationDetails.toString());
				}
			}
			if (FileTools.privateFileExists(context, "registrations")) {
				Hashtable<String, RegistrationDetails> registrations = (Hashtable<String, RegistrationDetails>) FileTools
						.loadObjectFromPrivateFile(context, "registrations");
				if (registrations != null)
					mRegistrations = registrations;
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	/**
	 * Save failures are only logged. The in-memory state stays as it is.
	 */
	private void save(Context context) {
		try {
			FileTools.saveObjectToPrivateFile(context, "registration", mRegistrationDetails, false);
			FileTools.saveObjectToPrivateFile(context, "registrations", mRegistrations, false);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	public boolean isRegistered() {
		String registrationId = mRegistrationDetails.getRegistrationId();
		return (!(registrationId == null || registrationId.length() == 0 || registrationId.equals("0")));
	}

	/**
	 * Checks if this app as been registered on this phone before
	 * 
	 * @param imsi
	 *            The IMSI number used for the check
	 * @return true if the provided IMSI was used to register this app on this
	 *         phone before
	 */
	public boolean hasRegisteredBefore(String imsi) {
		return mRegistrations.containsKey(imsi);
	}

	/*
	 * Returns the RegistrationDetails Object currently in use (i.e. the currently
	 * registered details) for this app
	 */
	public RegistrationDetails getRegistrationDetails() {
		return mRegistrationDetails;
	}

	public RegistrationDetails getRegistrationDetails(String imsi) {
		return mRegistrations.get(imsi);
	}

	/**
	 * Archives the current details under their IMSI, then starts a new, unregistered set and saves
	 * both.
	 */
	public void reset(Context context) {
		try {
			if (mRegistrationDetails != null) {
				// If we've not space to store any more registrations then the oldest in
				// in the list is removed to free up some space
				if (mRegistrations.size() >= 5 && !mRegistrations.containsKey(mRegistrationDetails.getImsi())) {
					String oldEntry = null;
					long date = BralatroTools.currentTimeMillis();
					// Loop through all the existing Registration Objects and find the oldest
					for (String key : mRegistrations.keySet()) {
						RegistrationDetails rd = mRegistrations.get(key);
						// An entry is chosen only if its date is earlier than now. Entries dated
						// now or later are never evicted, so the map can grow past 5.
						if (date > rd.getRegistrationDate()) {
							date = rd.getRegistrationDate();
							oldEntry = rd.getImsi();
						}
					}
					if (oldEntry != null) {
						mRegistrations.remove(oldEntry);
					}
				}

				// Details with no IMSI, for example in incognito mode, are not archived.
				if (mRegistrationDetails.getImsi() != null) {
					// A copy is stored so the archived entry is separate from the object that is
					// replaced below.
					mRegistrations.put(mRegistrationDetails.getImsi(), new RegistrationDetails(mRegistrationDetails));
					BralatroTools.log(getClass().getName(), "RegistrationDetails added to the list");
				}
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}

		try {
			// Runs even if archiving failed. Errors here are ignored completely.
			mRegistrationDetails = new RegistrationDetails(context);
			save(context);
		} catch (Exception e) {
		}
	}

	public void setRegistrationDetails(RegistrationDetails rd) {
		mRegistrationDetails = rd;
	}

	public void popupDisplayed(Context context) {
		mRegistrationDetails.setRegistrationPopupDisplayed(true);
		save(context);
	}

	/**
	 * The check runs only off Wi-Fi, and on Wi-Fi it returns false with no request. An IOException
	 * is logged and rethrown. Any other error is logged and the method returns false.
	 */
	public boolean performHeaderEnrichementCheck(Context context) throws IOException {
		String httpRequestString = "";
		boolean gotMsisdn = false;
		if (!BralatroNetworkTools.isWifiConnected(context)) {
			String httpResponseString;
			try {
				String url = MccServiceSettings.headerEnrichmentCheckUrl();
				httpRequestString = url;
				String returnData = HttpTools.getData(context, url);
				httpResponseString = returnData;
				BralatroTools.log(getClass().getName(), "HE data: " + returnData);
				gotMsisdn = parseHeaderEnrichment(context, returnData);
			} catch (IOException ioe) {
				httpResponseString = ioe.toString();
				MccServiceSettings.logRequest(context, "he_GET_request.txt", httpRequestString, "", httpResponseString);
				throw ioe;
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
				httpResponseString = e.toString();
			}
			MccServiceSettings.logRequest(context, "he_GET_request.txt", httpRequestString, "", httpResponseString);
		}
		return gotMsisdn;
	}

	public RegistrationDetails performRegistrationCheck(Context context) throws IOException, RegistrationException {
		String httpRequestString = "";
		String httpRequestBodyString = "";
		String httpMethod = "GET";
		String httpResponseString;
		try {
			String url = MccServiceSettings.registrationUrl();
			url += "?operatorid=" + MccServiceSettings.getAppOperator();
			url += "&language=" + BralatroTools.getDeviceLanguage();
			url += "&platform=android";

			String data;

			RegistrationDetails regDetails = new RegistrationDetails(context);

			/*
			 * The register call is only performed if we can't find some registration
			 * details in memory for this app or if the device's registration details
			 * have changed since the last registration call.
			 */
			if (!mRegistrationDetails.isRegistered()
					|| (mRegistrationDetails.isRegistered() && !mRegistrationDetails.equalsRegistrationDetails(regDetails))) {
				// Compose the registration details in an XML document format
				String postString = regDetails.toXmlString();
				byte[] postData = postString.getBytes();
				BralatroTools.log(getClass().getName(), postString);
				httpRequestString = url;
				httpRequestBodyString = postString;
				httpMethod = "POST";
				data = HttpTools.postData(context, url, postData, "multipart/form-data", false);
				httpResponseString = data;
			} else {
				url += "&registrationid=" + mRegistrationDetails.getRegistrationId();
				httpRequestString = url;
				httpMethod = "GET";
				data = HttpTools.getData(context, url);
				httpResponseString = data;
			}
			BralatroTools.log(getClass().getName(), "Registration data: " + data);

			// Parse the RegistrationResult XML file and extract the information
			RegistrationXmlParser rxp = new RegistrationXmlParser();
			RegistrationResult rr = rxp.parse(data);

			// If the RegistrationResult Object is null then the parsing of the XML data
			// may failed and it has not been handled. So don't continue and register,
			// however an exception is thrown to let the calling class handle this issue.
			if (rr == null)
				throw new RegistrationException("Error in received registration data");

			// Get the Registration ID from the RegistrationResult Object
			String registrationId = rr.getRegistrationId();

			// Set the Registration ID, date and message in the current RegistrationDetails
			// instance and set the "popup used to display message" flag to false.
			regDetails.setRegistrationId(registrationId);
			regDetails.setRegistrationDate(BralatroTools.currentTimeMillis());
			regDetails.setRegistrationMessage(rr.getRegistrationMessage());
			// The flag is cleared so the caller knows the new registration message has not been
			// shown yet.
			regDetails.setRegistrationPopupDisplayed(false);

			// Now this RegistrationDetails instance will be used as the register
			// instance "of record" for this instance of this app
			mRegistrationDetails = regDetails;

			BralatroTools.log(getClass().getName(), mRegistrationDetails.toString());

			// All details are stored in the device for later use
			save(context);
		} catch (IOException ioe) {
			BralatroTools.logException(getClass().getName(), ioe);
			httpResponseString = ioe.toString();
			MccServiceSettings.logRequest(context, "registration_" + httpMethod + "_request.txt", httpRequestString,
				httpRequestBodyString, httpResponseString);
			throw ioe;
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
			httpResponseString = e.toString();
			MccServiceSettings.logRequest(context, "registration_" + httpMethod + "_request.txt", httpRequestString,
					httpRequestBodyString, httpResponseString);
			throw new RegistrationException("Network error performing registration");
		}
		MccServiceSettings.logRequest(context, "registration_" + httpMethod + "_request.txt", httpRequestString,
				httpRequestBodyString, httpResponseString);
		return mRegistrationDetails;
	}

	/**
	 * Expects semicolon-separated key=value pairs, and the data must start with "MSISDN". Only an
	 * MSISDN sets the return value to true. An IMSI is stored but does not. Any text after a
	 * second "=" in a pair is dropped.
	 */
	private boolean parseHeaderEnrichment(Context context, String data) {
		boolean msisdnReturned = false;
		try {
			if (data != null) {
				if (data.startsWith("MSISDN")) {
					String[] tags = data.split(";");
					if (tags != null) {
						for (int i = 0; i < tags.length; i++) {
							String[] values = tags[i].split("=");
							if (values != null && values.length >= 2) {
								// Values that are empty or "0" are ignored, the same rule used
								// elsewhere.
								if (values[0].equalsIgnoreCase("MSISDN") && values[1].length() > 0 && !values[1].equals("0")) {
									SharedPreferences sharedPreferences = context.getSharedPreferences(
											"com.bralatro.mcc.sdk.SHARED_PREFERNCES", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("msisdn", values[1].trim());
									editor.commit();
									msisdnReturned = true;
								} else if (values[0].equalsIgnoreCase("IMSI") && values[1].length() > 0
										&& !values[1].equals("0")) {
									SharedPreferences sharedPreferences = context.getSharedPreferences(
											"com.bralatro.mcc.sdk.SHARED_PREFERNCES", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("imsi", values[1].trim());
									editor.commit();
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return msisdnReturned;
	}
}
