package com.bralatro.mcc.api.registration;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;

/**
 * This class stores the details that make up a registration for the app on the
 * backend system.<br><br>
 * Some of the details are used to build an ID for the installation of the app, some are simple informational fields. 
 */
public class RegistrationDetails implements Serializable {
	private static final long serialVersionUID = -226972924397573379L;

	private String mOperatorId = "";
	private String mImei = null;
	private String mImsi = null;
	private String mMsisdn = null;
	private int mSimMcc = 0;
	private int mSimMnc = 0;
	private String mSimSerial = null;
	private String mPlatform = "android";
	private String mAppVersion = null;
	private String mDeviceManufacturer = null;
	private String mDeviceModel = null;
	private String mPlatformVersion = "";

	private String mDeviceId = null;
	private String mSubscriberId = null;
	private String mInstallationId = null;
	private long mRegistrationDate = 0;
	private String mRegistrationId = null;
	private String mRegistrationMessage = null;
	private boolean mRegistrationPopupDisplayed = true;

    public RegistrationDetails(Context context) {
    	// Set some defaults
    	mOperatorId = "" + MccServiceSettings.getAppOperator();
    	mAppVersion = MccServiceSettings.getAppVersion(context);
		// App versions longer than 24 characters are cut to the first 24, so a 30-character
		// version keeps only its first 24. toXmlString applies the same limit.
		if (mAppVersion.length() > 24) {
			mAppVersion = mAppVersion.substring(0, 24);
		}
		mPlatform = "android";
		mPlatformVersion = android.os.Build.VERSION.RELEASE;
		mDeviceManufacturer = android.os.Build.MANUFACTURER;
		mDeviceModel = android.os.Build.MODEL;
		mRegistrationPopupDisplayed = true;
		mInstallationId = MccServiceSettings.getUniqueInstallationId(context);
		
		// One try covers every identity lookup. If a step throws, the fields after it keep their
		// defaults: null strings, and 0 for MCC and MNC.
		try {
			TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(context);

			mImei = BralatroTools.getImei(context);
			mMsisdn = MccServiceSettings.getMsisdn(context);
			mImsi = MccServiceSettings.getImsi(context);
			// The first element is taken as the MCC and the second as the MNC.
			int[] mccmnc = BralatroTools.getSimMccMncInt(context);
			mSimMcc = mccmnc[0];
			mSimMnc = mccmnc[1];
			mSimSerial = tm.getSimSerialNumber();
		} catch (Exception e) {
		}

		// Build the Device ID from the IMEI number, only if a valid IMEI was found
		if (mImei != null && mImei.length() > 0 && !mImei.equals("0")) {
			mDeviceId = BralatroTools.md5Hash(mImei);
		}

		// Build the Subscriber ID from either the MSISDN number or the IMSI
		// number, only if either a valid MSISDN number or IMSI was found
		if (mMsisdn != null && mMsisdn.length() > 0 && !mMsisdn.equals("0")) {
			mSubscriberId = BralatroTools.md5Hash(mMsisdn);
		} else if (mImsi != null && mImsi.length() > 0 && !mImsi.equals("0")) {
			mSubscriberId = BralatroTools.md5Hash(mImsi);
		}

		// This runs after the hashes are built, so incognito mode still keeps the Device and
		// Subscriber IDs but drops the raw identifiers.
		if (MccServiceSettings.getIncognitoModeEnabled()) {
			// Remove all identity related information
			mSimSerial = null;
			mImsi = null;
			mMsisdn = null;
			mImei = null;
		}
	}

	/**
	 * Copies every field except mPlatform, which takes its field initializer "android".
	 */
	public RegistrationDetails(RegistrationDetails rd) {
		this.mOperatorId = rd.mOperatorId;
		this.mImei = rd.mImei;
		this.mImsi = rd.mImsi;
		this.mMsisdn = rd.mMsisdn;
		this.mSimMcc = rd.mSimMcc;
		this.mSimMnc = rd.mSimMnc;
		this.mSimSerial = rd.mSimSerial;
		this.mAppVersion = rd.mAppVersion;
		this.mDeviceManufacturer = rd.mDeviceManufacturer;
		this.mDeviceModel = rd.mDeviceModel;
		this.mPlatformVersion = rd.mPlatformVersion;
		this.mDeviceId = rd.mDeviceId;
		this.mSubscriberId = rd.mSubscriberId;
		this.mInstallationId = rd.mInstallationId;
		this.mRegistrationDate = rd.mRegistrationDate;
		this.mRegistrationId = rd.mRegistrationId;
		this.mRegistrationMessage = rd.mRegistrationMessage;
		this.mRegistrationPopupDisplayed = rd.mRegistrationPopupDisplayed;
	}

	/**
	 * Checks whether this and another RegistrationDetails Object are equal
	 * 
	 * @param other
	 *            The other RegistrationDetails Object
	 * @return Whether are not the two objects are equal
	 */
	public boolean equalsRegistrationDetails(RegistrationDetails other) {
		// The registration ID, date, message, popup flag, platform, model and manufacturer are
		// left out. A change to only those fields still counts as equal and does not trigger a new
		// registration POST.
		if (eq(mImei, other.getImei()) && eq(mImsi, other.getImsi()) && eq(mMsisdn, other.getMsisdn())
				&& eq(mSimSerial, other.getSimSerial()) && eq(mAppVersion, other.getAppVersion())
				&& eq(mDeviceId, other.getDeviceId()) && eq(mSubscriberId, other.getSubscriberId())
				&& eq(mInstallationId, other.getInstallationId()) && eq(mPlatformVersion, other.getPlatformVersion())
				&& mSimMcc == other.getSimMcc() && mSimMnc == other.getSimMnc() && eq(mOperatorId, other.getOperatorId()))
			return true;
		else
			return false;
	}

	/**
	 * A null-safe comparison: two nulls are equal, and a single null is never equal to a value.
	 */
	private final boolean eq(Object o, Object p) {
		if (o == null && p == null)
			return true;
		else if (o == null && p != null)
			return false;
		else if (o != null && p == null)
			return false;
		else
			return o.equals(p);
	}

	/**
	 * Sets the Registration Id. This will normally be set after a registration
	 * check
	 * 
	 * @param registrationId
	 *            Registration Id
	 */
	public void setRegistrationId(String registrationId) {
		this.mRegistrationId = registrationId;
	}

	/**
	 * Returns the Registration ID assigned to this registration. Will be null in
	 * the case of no registration.
	 * 
	 * @return The Registration ID
	 */
	public String getRegistrationId() {
		return mRegistrationId;
	}

	/**
	 * Returns the Operator ID used to register
	 * 
	 * @return The Operator ID used to register
	 */
	public String getOperatorId() {
		return mOperatorId;
	}

	/**
	 * Returns the IMEI of the device used to register
	 * 
	 * @return The IMEI that was used to register
	 */
	public String getImei() {
		return mImei;
	}

	/**
	 * Returns the IMSI of the device used to register
	 * 
	 * @return The IMSI that was used to register
	 */
	public String getImsi() {
		return mImsi;
	}

	/**
	 * Returns the MSISDN of the device used to register
	 * 
	 * @return The MSISDN that was used to register
	 */
	public String getMsisdn() {
		return mMsisdn;
	}

	/**
	 * Returns the SIM MCC of the device used to register
	 * 
	 * @return The SIM MCC that was used to register
	 */
	public int getSimMcc() {
		return mSimMcc;
	}

	/**
	 * Returns the SIM MNC of the device used to register
	 * 
	 * @return The SIM MNC that was used to register
	 */
	public int getSimMnc() {
		return mSimMnc;
	}

	/**
	 * Returns the SIM Serial the device used to register
	 * 
	 * @return The SIM Serial that was used to register
	 */
	public String getSimSerial() {
		return mSimSerial;
	}

	/**
	 * Returns the platform this app is running on, e.g. "android" is returned if
	 * this app is running on an Android platform
	 * 
	 * @return The platform that was detected
	 */
	public String getPlatform() {
		return mPlatform;
	}

	/*
	 * Returns the version of the app
	 */
	public String getAppVersion() {
		return mAppVersion;
	}

	public String getDeviceManufacturer() {
		return mDeviceManufacturer;
	}

	public String getDeviceModel() {
		return mDeviceModel;
	}

	/*
	 * Returns the Device ID which is a unique identifier that identifies the
	 * device without revealing IMEI number
	 */
	public String getDeviceId() {
		return mDeviceId;
	}

	/*
	 * Returns the Subscriber ID which is a unique identifier that identifies the
	 * subscriber without revealing MSISDN or IMSI numbers
	 */
	public String getSubscriberId() {
		return mSubscriberId;
	}

	/*
	 * Returns the Installation ID which is a unique identifier that identifies
	 * this particular installation of this app
	 */
	public String getInstallationId() {
		return mInstallationId;
	}

	public long getRegistrationDate() {
		return mRegistrationDate;
	}

	public void setRegistrationDate(long mRegistrationDate) {
		this.mRegistrationDate = mRegistrationDate;
	}

	public String getPlatformVersion() {
		return mPlatformVersion;
	}

	public String getRegistrationMessage() {
		return mRegistrationMessage;
	}

	public void setRegistrationMessage(String registrationMessage) {
		this.mRegistrationMessage = registrationMessage;
	}

	public boolean isRegistered() {
		// An empty ID or "0" counts as not registered, as well as null.
		return mRegistrationId != null && mRegistrationId.length() > 0 && !mRegistrationId.equals("0");
	}

	public void setRegistrationPopupDisplayed(boolean registrationPopupDisplayed) {
		this.mRegistrationPopupDisplayed = registrationPopupDisplayed;
	}

	public boolean hasRegistrationPopupBeenDisplayed() {
		return mRegistrationPopupDisplayed;
	}

	public String toXmlString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<register>");
		sb.append("<app_type>" + MccServiceSettings.getAppType() + "</app_type>");
		sb.append("<operator_id>" + mOperatorId + "</operator_id>");
		// Identity elements use the same rule as the ID hashing: null, empty or "0" are left out
		// of the document.
		if (mImei != null && mImei.length() > 0 && !mImei.equals("0")) {
			sb.append("<imei>" + mImei + "</imei>");
		}
		if (mImsi != null && mImsi.length() > 0 && !mImsi.equals("0")) {
			sb.append("<imsi>" + mImsi + "</imsi>");
		}
		if (mMsisdn != null && mMsisdn.length() > 0 && !mMsisdn.equals("0")) {
			sb.append("<msisdn>" + makeXmlSafe(mMsisdn) + "</msisdn>");
		}
		sb.append("<platform>" + mPlatform + "</platform>");
		sb.append("<os_version>" + makeXmlSafe(mPlatformVersion) + "</os_version>");
		// Copies from before the constructor truncated the version can still reach here, so the
		// 24-character cut is applied again.
		String ver = mAppVersion;
		if (ver.length() > 24) {
			ver = ver.substring(0, 24);
		}
		sb.append("<app_version>" + makeXmlSafe(ver) + "</app_version>");
		sb.append("<handset_model>" + makeXmlSafe(mDeviceModel) + "</handset_model>");
		sb.append("<handset_manufacturer>" + makeXmlSafe(mDeviceManufacturer) + "</handset_manufacturer>");
		// MCC and MNC default to 0, so these elements are written unless a negative value was
		// stored.
		if (mSimMcc >= 0) {
			sb.append("<sim_mcc>" + mSimMcc + "</sim_mcc>");
		}
		if (mSimMnc >= 0) {
			sb.append("<sim_mnc>" + mSimMnc + "</sim_mnc>");
		}
		if (mSimSerial != null && mSimSerial.length() > 0 && !mSimSerial.equals("0")) {
			sb.append("<sim_serial>" + makeXmlSafe(mSimSerial) + "</sim_serial>");
		}
		// The hashed IDs are written only when they were built. Incognito mode clears the raw
		// values but keeps these.
		if (mSubscriberId != null) {
			sb.append("<subscriber_id>" + mSubscriberId + "</subscriber_id>");
		}
		if (mDeviceId != null) {
			sb.append("<device_id>" + mDeviceId + "</device_id>");
		}
		if (mInstallationId != null) {
			sb.append("<installation_id>" + mInstallationId + "</installation_id>");
		}
		sb.append("</register>");
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("-- RegistrationDetails ------------------------");
		sb.append("\nOperator ID: " + mOperatorId);
		sb.append("\nApp Type: " + MccServiceSettings.getAppType());
		sb.append("\nIMSI: " + mImsi);
		sb.append("\nIMEI: " + mImei);
		sb.append("\nMSISDN: " + mMsisdn);
		sb.append("\nPlatform: " + mPlatform);
		sb.append("\nOS Version: " + mPlatformVersion);
		sb.append("\nApp Version: " + mAppVersion);
		sb.append("\nHandset Model: " + mDeviceModel);
		sb.append("\nHandset Manufacturer: " + mDeviceManufacturer);
		sb.append("\nSIM MCC/MNC: " + mSimMcc + "/" + mSimMnc);
		sb.append("\nSIM Serial: " + mSimSerial);
		sb.append("\n-- IDs -----------------------------------------");
		sb.append("\nSubscriber ID: " + mSubscriberId);
		sb.append("\nDevice ID: " + mDeviceId);
		sb.append("\nInstallation ID: " + mInstallationId);
		sb.append("\nRegistration ID: " + mRegistrationId);
		sb.append("\nRegistration Message: " + mRegistrationMessage);
		return sb.toString();
	}

	/**
	 * "&" must be replaced first. Otherwise the "&" in the entities added later would be escaped a
	 * second time.
	 */
	public static String makeXmlSafe(String data) {
		if (data == null)
			return null;
		return data.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'",
				"&apos;");
	}
}
