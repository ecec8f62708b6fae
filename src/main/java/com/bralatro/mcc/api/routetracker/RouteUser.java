/*
 * Collects a device's MSISDN, IMSI, IMEI and SIM MCC/MNC once at construction and renders them as
 * a <user> XML fragment; it is Serializable, so the public fields are the stored state.
 */
package com.bralatro.mcc.api.routetracker;

import android.content.Context;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;

public class RouteUser implements Serializable {
	private static final long serialVersionUID = 6763505458310808211L;
	
	public String mImei = "";
	public String mImsi = "";
	public String mMsisdn = "";
	public int mSimMcc = 0;
	public int mSimMnc = 0;
	
	/**
	 * Fills the user from stored settings and SIM details; mImei keeps its default empty string
	 * when no IMEI can be read.
	 */
	public RouteUser(Context c) {
		mMsisdn = MccServiceSettings.getMsisdn(c);
		mImsi = MccServiceSettings.getImsi(c);
		// Substitutes "0" so the IMSI is never empty and toXmlString always writes an <imsi>
		// element.
		if (mImsi == null || mImsi.length()==0) mImsi = "0";
        String s = BralatroTools.getImei(c);
        if (s!=null && s.length()>0) {
        	mImei = s;
        }
        int[] mccmnc = BralatroTools.getSimMccMncInt(c);
        mSimMcc = mccmnc[0];
        mSimMnc = mccmnc[1];
	}

	public String toXmlString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<user>");
		
		if (mImei!=null && mImei.length()>0) sb.append("<imei>" + mImei + "</imei>");
		if (mImsi!=null && mImsi.length()>0) sb.append("<imsi>" + mImsi + "</imsi>");
		if (mMsisdn!=null && mMsisdn.length()>0) sb.append("<msisdn>" + mMsisdn + "</msisdn>");
		// Zero is still written; only a negative MCC or MNC leaves its element out, e.g. 262 and
		// -1 give <sim_mcc>262</sim_mcc> alone.
		if (mSimMcc>=0) sb.append("<sim_mcc>" + mSimMcc + "</sim_mcc>");
		if (mSimMnc>=0) sb.append("<sim_mnc>" + mSimMnc + "</sim_mnc>");
		
		sb.append("</user>");
		return sb.toString();
	}
}
