/*
 * Describes one serving or neighbour cell. The constructor keeps only the identifiers that suit
 * the technology and sets the rest to -1. setSignal keeps either the LTE or the non-LTE quality
 * fields and sets the others to Integer.MIN_VALUE. toXmlString writes an element only for values
 * that pass its range check, so these markers mean "not reported" and are left out of the XML.
 */
package com.bralatro.mcc.api.routetracker;

import java.io.Serializable;

public class RouteCell implements Serializable
{
    private static final long serialVersionUID = 565948373966002307L;
    
    public static final String CELL_TYPE_SERVING = "serving";
    public static final String CELL_TYPE_NEIGHBOUR = "neighbour";
    
    public static final String TECHNOLOGY_GSM = "gsm";
    public static final String TECHNOLOGY_UMTS = "umts";
    public static final String TECHNOLOGY_LTE = "lte";
    public static final String TECHNOLOGY_UNKNOWN = "unknown";
    
    private int mCid = -1;
    private int mLac = -1;
    private int mRnc = -1;
    private int mMcc = -1;
	private int mMnc = -1;
	private int mSignal;
	private int mPsc = -1;
	private String mCellType = "";
	private String mTechnology = "unknown";

	private int mTac = -1;
	private int mPci = -1;
	/**
	 * Until setSignal is called, the quality fields hold 0 rather than Integer.MIN_VALUE, so
	 * toXmlString writes them as 0.
	 */
	private int mLteRsrq;
    private int mLteCqi;
    private int mLteSnr;
    
    // UMTS
    private int mGsmBer;
    private int mGsmEcno;
    
    private int mSignalLevel;
	
	/**
	 * technology is compared ignoring case, so "LTE" and "lte" both take the LTE branch. Any other
	 * value, including gsm and unknown, keeps only cid and lac. A null technology throws
	 * NullPointerException.
	 */
	public RouteCell(String cellType, int cid, int lac, int tac, int rnc, int psc, int pci, int mcc, int mnc, String technology)
	{
		mCellType = cellType;
		mMcc = mcc;
		mMnc = mnc;
		mTechnology = technology;
		
		// Use different IDs based on the technology
		if(technology.equalsIgnoreCase(TECHNOLOGY_LTE))
		{
			mCid = cid;
			mRnc = -1;
			mLac = -1;
			mPsc = -1;
			
			mTac = tac;
			mPci = pci;
		}
		else if(technology.equalsIgnoreCase(TECHNOLOGY_UMTS))
		{
			mCid = cid;
			mRnc = rnc;
			mLac = lac;
			mPsc = psc;
			mTac = -1;
			mPci = -1;
		}
		else
		{
			mCid = cid;
			mLac = lac;
			mRnc = -1;
			mPsc = -1;
			mTac = -1;
			mPci = -1;
		}
	}
	
	public void setSignal(int signal, int signalLevel, int gsmEcno, int gsmBer, int lteRsrq, int lteCqi, int lteSnr)
	{
	    // Common fields for signal
		mSignal = signal;
		mSignalLevel = signalLevel;
		
		// LTE fields
		if(mTechnology.equalsIgnoreCase(TECHNOLOGY_LTE))
		{
		    mLteRsrq = lteRsrq;
            mLteCqi = lteCqi;
            mLteSnr = lteSnr;
            
            mGsmEcno = Integer.MIN_VALUE;
            mGsmBer = Integer.MIN_VALUE;
		}
		// UMTS fields
		else
		{
		    // Every technology other than LTE takes this branch, not only UMTS, so ecno and ber
		    // are stored for gsm and unknown cells too.
		    mLteRsrq = Integer.MIN_VALUE;
            mLteCqi = Integer.MIN_VALUE;
            mLteSnr = Integer.MIN_VALUE;
            
            mGsmEcno = gsmEcno;
            mGsmBer = gsmBer;
		}
	}
	
	public int getSignal()
	{
		return mSignal;
	}
	
	public int getSignalLevel()
	{
		return mSignalLevel;
	}
	
	public String toXmlString()
	{
		StringBuffer sb = new StringBuffer();
	
		sb.append("<cell type=\"" + this.mCellType + "\">");
		sb.append("<technology>" + this.mTechnology + "</technology>");
				
		// cid is skipped when negative, 65535 or Integer.MAX_VALUE. lac is skipped when negative
		// or Integer.MAX_VALUE. mcc must be above 0, while mnc may be 0.
		if(mCid >= 0 && mCid != 65535 && mCid != Integer.MAX_VALUE) sb.append("<cid>" + this.mCid + "</cid>");
		if(mLac >= 0 && mLac != Integer.MAX_VALUE) sb.append("<lac>" + this.mLac + "</lac>");
		if(mRnc >= 0) sb.append("<rnc>" + this.mRnc + "</rnc>");
		if(mMcc > 0) sb.append("<mcc>" + this.mMcc + "</mcc>");
		if(mMnc >= 0) sb.append("<mnc>" + this.mMnc + "</mnc>");
		// Only signals below -1 are written, so 0 and -1 are dropped. For example, -95 gives
		// <signal>-95</signal>.
		if(mSignal < -1) sb.append("<signal>" + this.mSignal + "</signal>");

		// UMTS / LTE
		if(mPsc >= 0) sb.append("<psc>" + this.mPsc + "</psc>");
		// tac must be positive, while psc and pci accept 0.
		if(mTac > 0) sb.append("<tac>" + this.mTac + "</tac>");
		if(mPci >= 0) sb.append("<pci>" + this.mPci + "</pci>");
		if(mLteRsrq != Integer.MIN_VALUE) sb.append("<rsrq>" + this.mLteRsrq + "</rsrq>");
		if(mLteCqi != Integer.MIN_VALUE) sb.append("<cqi>" + this.mLteCqi + "</cqi>");
		if(mLteSnr != Integer.MIN_VALUE) sb.append("<snr>" + this.mLteSnr + "</snr>");
		
		// UMTS
		if(mGsmEcno != Integer.MIN_VALUE) sb.append("<ecno>" + this.mGsmEcno + "</ecno>");
		// BER becomes <rxqual> only when it was set and is non-negative.
		if(mGsmBer != Integer.MIN_VALUE)
		{
		    // the value is reported as received, without conversion
			if(mGsmBer >= 0) sb.append("<rxqual>" + this.mGsmBer + "</rxqual>");
		}
		
		sb.append("</cell>");
		
		return sb.toString();
	}
}
