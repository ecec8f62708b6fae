/*
 * Holds one compact sample of cell identity, signal, service, call and mobile-data state, plus
 * optional call quality figures. A point is built either from a DataCollection, stamped with the
 * current time, or from JSON that uses the keys toJsonObject writes. Text states are stored as
 * byte codes and mapped back to strings for JSON and XML output. matchesPoint is the equality test
 * MiniTracker uses to skip unchanged samples.
 */
package com.bralatro.mcc.api.minitracker;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import org.json.JSONObject;

public class MiniTrackerPoint {

	/**
	 * These byte codes are the values compared in matchesPoint and turned back into strings by
	 * toJsonObject and toXmlString.
	 */
	public static final byte DATA_STATE_UNAVAILABLE			= 0;
	public static final byte DATA_STATE_DISCONNECTED		= 1;
	public static final byte DATA_STATE_DISCONNECTED_AVAILABLE = 2;
	public static final byte DATA_STATE_CONNECTED		= 3;
	
	public static final byte SERVICE_STATE_UNKNOWN			= 0;
	public static final byte SERVICE_STATE_IN_SERVICE		= 1;
	public static final byte SERVICE_STATE_EMERGENCY_ONLY	= 2;
	public static final byte SERVICE_STATE_OUT_OF_SERVICE	= 3;
	public static final byte SERVICE_STATE_TELEPHONY_OFF	= 4;
	
	public static final byte CALL_STATE_IDLE				= 0;
	public static final byte CALL_STATE_OFF_HOOK			= 1;
	public static final byte CALL_STATE_RINGING				= 2;
	
	/**
	 * Technology codes equal the generation number; there is no code 1.
	 */
	public static final byte TECH_UNKNOWN					= 0;
	public static final byte TECH_2G						= 2;
	public static final byte TECH_3G						= 3;
	public static final byte TECH_4G						= 4;
	
	/**
	 * Unset values use sentinels: 0 for time, -1 for the cell and signal fields, ping and jitter.
	 */
	private long mTimestamp 			= 0;
	private int mCellId					= -1;
	private int mCellLac				= -1;
	private short mCellMcc				= -1;
	private short mCellMnc				= -1;
	/**
	 * Decides whether mCellLac is written as tac (4G) or as lac.
	 */
	private byte mCellTechnology		= TECH_UNKNOWN;
	private short mSignalStrength		= -1;
	private byte mServiceState			= SERVICE_STATE_UNKNOWN;
	private byte mCallState				= CALL_STATE_IDLE;
	private byte mDataState				= DATA_STATE_UNAVAILABLE;
	/**
	 * Double.MIN_VALUE is the smallest positive double, not the most negative one. Here it marks
	 * that no MOS is set, and both output methods leave the score out while it holds.
	 */
	private double mCallMos				= Double.MIN_VALUE;
	private int mCallPing				= -1;
	private int mCallPingJitter			= -1;
	
	/**
	 * All parsing shares one catch, so an exception at any field leaves that field and all later
	 * ones at their defaults.
	 */
	public MiniTrackerPoint(DataCollection dc) {
		try {
			mTimestamp = BralatroTools.currentTimeMillis();
			mSignalStrength = (short) dc.getInt("signal_strength");
			mCellId = dc.getCid();
			mCellLac = dc.getLac();
			mCellMnc = (short) dc.getNetworkMnc();
			mCellMcc = (short) dc.getNetworkMcc();
			
			String cellType = dc.getString("cell_location_type", "unknown");
		   	if (cellType.equals("lte")) {
		   		mCellTechnology = TECH_4G;
		   		// For LTE cells the tracking area code goes into the LAC field, and the technology
		   		// code records which one it is.
		   		mCellLac = dc.getTac();
			} else if (cellType.equals("gsm")) {
				mCellTechnology = TECH_2G;
			} else if (cellType.equals("umts")) {
				mCellTechnology = TECH_3G;
			}
		   	else {
				mCellTechnology = TECH_UNKNOWN;
			}
			
			// Strings that are not recognised leave the default SERVICE_STATE_UNKNOWN;
			// unrecognised call states likewise keep CALL_STATE_IDLE.
			String serviceState = dc.getString("service_state");
			if (serviceState == null) {
				mServiceState = SERVICE_STATE_UNKNOWN;
			}
			else if (serviceState.equals("in_service")) {
				mServiceState = SERVICE_STATE_IN_SERVICE;
			}
			else if (serviceState.equals("out_of_service")) {
				mServiceState = SERVICE_STATE_OUT_OF_SERVICE;
			}
			else if (serviceState.equals("emergency_only")) {
				mServiceState = SERVICE_STATE_EMERGENCY_ONLY;
			}
			else if (serviceState.equals("telephony_off")) {
				mServiceState = SERVICE_STATE_TELEPHONY_OFF;
			}
			
			String callState = dc.getString("call_state");
			if (callState == null) {
				mCallState = CALL_STATE_IDLE;
			}
			else if (callState.equals("idle")) {
				mCallState = CALL_STATE_IDLE;
			}
			else if (callState.equals("off_hook")) {
				mCallState = CALL_STATE_OFF_HOOK;
			}
			else if (callState.equals("ringing")) {
				mCallState = CALL_STATE_RINGING;
			}
			
			// Read with a null default, so a missing key maps to DATA_STATE_UNAVAILABLE, the same
			// as any unrecognised value.
			String mobileDataState = dc.getString("json_mobile_data_state", null);
			if (mobileDataState == null) {
				mDataState = DATA_STATE_UNAVAILABLE;
			}
			else if (mobileDataState.equals("connected")) {
				mDataState = DATA_STATE_CONNECTED;
			}
			else if (mobileDataState.equals("disconnected_available")) {
				mDataState = DATA_STATE_DISCONNECTED_AVAILABLE;
			}
			else if (mobileDataState.equals("disconnected")) {
				mDataState = DATA_STATE_DISCONNECTED;
			}
			else {
				mDataState = DATA_STATE_UNAVAILABLE;
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Malformed JSON leaves every field at its default, including a timestamp of 0.
	 */
	public MiniTrackerPoint(String jsonString) {
		try {
			init(new JSONObject(jsonString));
		}
		catch (Exception e) {}
	}

	public MiniTrackerPoint(JSONObject jsonObject) {
		init(jsonObject);
	}

	/**
	 * Either lac or tac fills mCellLac, and mos_score, ping and jitter are optional. A missing
	 * required key such as time, cid or service_state throws, and the catch leaves the remaining
	 * fields at their defaults. An unrecognised technology string keeps TECH_UNKNOWN.
	 */
	private void init(JSONObject jsonObject) {
		try {
			if (null != jsonObject) {
				mTimestamp = jsonObject.getLong("time");
				mCellId = jsonObject.getInt("cid");
				if (jsonObject.has("lac")) {
					mCellLac = jsonObject.getInt("lac");
				}
				else if (jsonObject.has("tac")) {
					mCellLac = jsonObject.getInt("tac");
				}
				mCellMcc = (short) jsonObject.getInt("mcc");
				mCellMnc = (short) jsonObject.getInt("mnc");
				mSignalStrength = (short) jsonObject.getInt("signal");
				String tech = jsonObject.getString("technology");
				if (tech.equals("gsm")) {
					mCellTechnology = TECH_2G;
				}
				else if (tech.equals("umts")) {
					mCellTechnology = TECH_3G;
				}
				else if (tech.equals("lte")) {
					mCellTechnology = TECH_4G;
				}
				
				// Parse state information.	
				String sstate = jsonObject.getString("service_state");
				if (sstate.equals("in_service")) {
					mServiceState = SERVICE_STATE_IN_SERVICE;
				}
				else if (sstate.equals("emergency_only")) {
					mServiceState = SERVICE_STATE_EMERGENCY_ONLY;
				}
				else if (sstate.equals("out_of_service")) {
					mServiceState = SERVICE_STATE_OUT_OF_SERVICE;
				}
				else if (sstate.equals("telephony_off")) {
					mServiceState = SERVICE_STATE_TELEPHONY_OFF;
				}
				else {
					mServiceState = SERVICE_STATE_UNKNOWN;
				}
				
				String cstate = jsonObject.getString("call_state");
				if (cstate.equals("idle")) {
					mCallState = CALL_STATE_IDLE;
				}
				else if (cstate.equals("off_hook")) {
					mCallState = CALL_STATE_OFF_HOOK;
				}
				else if (cstate.equals("ringing")) {
					mCallState = CALL_STATE_RINGING;
				}
				
				String dstate = jsonObject.getString("mobile_data_state");
				if (dstate.equals("connected")) {
					mDataState = DATA_STATE_CONNECTED;
				}
				else if (dstate.equals("disconnected_available")) {
					mDataState = DATA_STATE_DISCONNECTED_AVAILABLE;
				}
				else if (dstate.equals("disconnected")) {
					mDataState = DATA_STATE_DISCONNECTED;
				}
				else {
					mDataState = DATA_STATE_UNAVAILABLE;
				}
				
				// Parse any call stats that exist.	
				if (jsonObject.has("mos_score")) mCallMos = jsonObject.getDouble("mos_score");
				if (jsonObject.has("ping")) mCallPing = jsonObject.getInt("ping");
				if (jsonObject.has("jitter")) mCallPingJitter = jsonObject.getInt("jitter");
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Equal timestamps count as a match on their own. Otherwise cell id, LAC/TAC, signal, the
	 * service, call and data states and all three call stats must be equal; technology, MCC and
	 * MNC are not compared. Example: the same cell and states with signal -85 versus -87 do not
	 * match, so MiniTracker stores the new sample. p must not be null.
	 */
	public boolean matchesPoint(MiniTrackerPoint p) {
		if (p.getTimestamp() == this.mTimestamp) return true;
		if (mCellId == p.getCellId()) {
		if (mCellLac == p.getCellLac()) {
		if (mSignalStrength == p.getSignalStrength()) {
		if (mServiceState == p.getServiceState()) {
		if (mCallState == p.getCallState()) {
		if (mDataState == p.getDataState()) {
		// This is a plain double comparison, so a NaN MOS never equals another, and a point
		// holding one matches only on equal timestamps.
		if (mCallMos == p.getCallMos()) {
		if (mCallPing == p.getCallPing()) {
		if (mCallPingJitter == p.getCallPingJitter()) return true;
		}}}}}}}}
		return false;
	}

	/**
	 * Replaces any earlier stats. Output later leaves out a ping of 0 or below and a jitter below
	 * 0.
	 */
	public void setCallStats(double mos, int ping, int jitter) {
		mCallMos = mos;
		mCallPing = ping;
		mCallPingJitter = jitter;		
	}
		
	public int getSignalStrength() {
		return mSignalStrength;
	}

	public int getCellId() {
		return mCellId;
	}

	public int getCellLac() {
		return mCellLac;
	}

	public int getServiceState() {
		return mServiceState;
	}

	public void setTimestamp(long time) {
		mTimestamp = time;
	}
	
	public long getTimestamp() {
		return mTimestamp;
	}

	public int getCallState() {
		return mCallState;
	}
	
	public int getDataState() {
		return mDataState;
	}

	public double getCallMos() {
		return mCallMos;
	}

	public int getCallPing() {
		return mCallPing;
	}

	public int getCallPingJitter() {
		return mCallPingJitter;
	}

	/**
	 * Builds the JSON form that init reads back. time, ping, jitter and mos_score are left out
	 * while they hold sentinel values. Unknown technology and call codes are written as unknown,
	 * but an unmatched data-state code writes no key. Errors are logged and the partial object is
	 * returned.
	 */
	public JSONObject toJsonObject() {
		JSONObject o = new JSONObject();
		try {
			o.put("cid", mCellId);
			
			if (mCellTechnology == TECH_4G) {
				o.put("tac", mCellLac);
			}
			else {
				o.put("lac", mCellLac);
			}
			if (mTimestamp >= 0) o.put("time", mTimestamp);
			o.put("mcc", mCellMcc);
			o.put("mnc", mCellMnc);
			o.put("signal", mSignalStrength);
			
			if (mCellTechnology == TECH_2G) {
				o.put("technology", "gsm");
			}
			else if (mCellTechnology == TECH_3G) {
				o.put("technology", "umts");
			}
			else if (mCellTechnology == TECH_4G) {
				o.put("technology", "lte");
			}
			else {
				o.put("technology", "unknown");
			}
			
			if (mServiceState == SERVICE_STATE_IN_SERVICE) {
				o.put("service_state", "in_service");
			}
			else if (mServiceState == SERVICE_STATE_EMERGENCY_ONLY) {
				o.put("service_state", "emergency_only");
			}
			else if (mServiceState == SERVICE_STATE_OUT_OF_SERVICE) {
				o.put("service_state", "out_of_service");
			}
			else if (mServiceState == SERVICE_STATE_TELEPHONY_OFF) {
				o.put("service_state", "telephony_off");
			}
			else if (mServiceState == SERVICE_STATE_UNKNOWN){
				o.put("service_state", "unknown");
			}
			
			if (mCallState == CALL_STATE_IDLE) {
				o.put("call_state", "idle");
			}
			else if (mCallState == CALL_STATE_OFF_HOOK) {
				o.put("call_state", "off_hook");
			}
			else if (mCallState == CALL_STATE_RINGING) {
				o.put("call_state", "ringing");
			}
			else {
				o.put("call_state", "unknown");
			}
			
			if (mDataState == DATA_STATE_UNAVAILABLE) {
				o.put("mobile_data_state", "unavailable");
			}
			else if (mDataState == DATA_STATE_CONNECTED) {
				o.put("mobile_data_state", "connected");
			}
			else if (mDataState == DATA_STATE_DISCONNECTED) {
				o.put("mobile_data_state", "disconnected");
			}
			else if (mDataState == DATA_STATE_DISCONNECTED_AVAILABLE) {
				o.put("mobile_data_state", "disconnected_available");
			}
			
			// NaN and infinite MOS values are skipped as well, because JSONObject.put rejects
			// them.
			if (mCallMos != Double.MIN_VALUE && !Double.isInfinite(mCallMos) && !Double.isNaN(mCallMos)) {
				o.put("mos_score", mCallMos);
			}
			if (mCallPing > 0) o.put("ping", mCallPing);
			if (mCallPingJitter >= 0) o.put("jitter", mCallPingJitter);
			
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		return o;
	}
	
	/**
	 * Writes the same fields as toJsonObject as flat XML elements, wrapped in point tags when
	 * asked. Unlike the JSON form, time is always written, and the MOS check excludes only the
	 * MIN_VALUE sentinel. Values are appended as they are, with no escaping.
	 */
	public String toXmlString(boolean includeEnclosingPointTags) {
		StringBuffer sb = new StringBuffer();
		try {
			if (includeEnclosingPointTags) sb.append("<point>");
			sb.append("<time>" + mTimestamp + "</time>");
			
			sb.append("<cid>" + mCellId + "</cid>");
			sb.append("<mcc>" + mCellMcc + "</mcc>");
			sb.append("<mnc>" + mCellMnc + "</mnc>");
			sb.append("<signal>" + mSignalStrength + "</signal>");
			
			if (mCellTechnology == TECH_4G) {
				sb.append("<tac>" + mCellLac + "</tac>");
			}
			else {
				sb.append("<lac>" + mCellLac + "</lac>");
			}
			
			if (mCellTechnology == TECH_2G) {
				sb.append("<technology>gsm</technology>");
			}
			else if (mCellTechnology == TECH_3G) {
				sb.append("<technology>umts</technology>");
			}
			else if (mCellTechnology == TECH_4G) {
				sb.append("<technology>lte</technology>");
			}
			else {
				sb.append("<technology>unknown</technology>");
			}
			
			if (mServiceState == SERVICE_STATE_IN_SERVICE) {
				sb.append("<service_state>in_service</service_state>");
			}
			else if (mServiceState == SERVICE_STATE_EMERGENCY_ONLY) {
				sb.append("<service_state>emergency_only</service_state>");
			}
			else if (mServiceState == SERVICE_STATE_OUT_OF_SERVICE) {
				sb.append("<service_state>out_of_service</service_state>");
			}
			else if (mServiceState == SERVICE_STATE_TELEPHONY_OFF) {
				sb.append("<service_state>telephony_off</service_state>");
			}
			else if (mServiceState == SERVICE_STATE_UNKNOWN){
				sb.append("<service_state>unknown</service_state>");
			}
			
			if (mCallState == CALL_STATE_IDLE) {
				sb.append("<call_state>idle</call_state>");
			}
			else if (mCallState == CALL_STATE_OFF_HOOK) {
				sb.append("<call_state>off_hook</call_state>");
			}
			else if (mCallState == CALL_STATE_RINGING) {
				sb.append("<call_state>ringing</call_state>");
			}
			else {
				sb.append("<call_state>unknown</call_state>");
			}
			
			if (mDataState == DATA_STATE_UNAVAILABLE) {
				sb.append("<mobile_data_state>unavailable</mobile_data_state>");
			}
			else if (mDataState == DATA_STATE_CONNECTED) {
				sb.append("<mobile_data_state>connected</mobile_data_state>");
			}
			else if (mDataState == DATA_STATE_DISCONNECTED) {
				sb.append("<mobile_data_state>disconnected</mobile_data_state>");
			}
			else if (mDataState == DATA_STATE_DISCONNECTED_AVAILABLE) {
				sb.append("<mobile_data_state>disconnected_available</mobile_data_state>");
			}
			
			if (mCallMos != Double.MIN_VALUE) sb.append("<mos_score>" + mCallMos + "</mos_score>");
			if (mCallPing > 0) sb.append("<ping>" + mCallPing + "</ping>");
			if (mCallPingJitter >= 0) sb.append("<jitter>" + mCallPingJitter + "</jitter>");

			if (includeEnclosingPointTags) sb.append("</point>");
		}
		catch (Exception e) {  }
		return sb.toString();
	}
}
