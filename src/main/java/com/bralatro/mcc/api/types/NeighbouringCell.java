/*
 * Holds one neighbouring cell's identity and signal, filled either from a CellInfo (GSM, WCDMA or
 * LTE) or from a NeighboringCellInfo. The constructors map the platform's "unknown" markers to 0
 * or -1. toPrintableString and toJsonObject choose a GSM, LTE or UMTS layout from mIs2G and mType,
 * so mType must match the network-type codes those methods compare against.
 */
package com.bralatro.mcc.api.types;

import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;

import org.json.JSONObject;

public class NeighbouringCell implements Serializable {

    private static final long serialVersionUID = 2022724787671294132L;

    /**
     * The GSM layout in the two output methods is chosen by this flag alone, ahead of mType.
     */
    public boolean mIs2G = false;
    public int mCid = 0;
    public int mLac = 0;
    public int mType = 0;
    public int mPsc = 0;
    /**
     * Holds either a 0..31 signal level or a dBm value; the output methods treat 0..31 as a level
     * and convert it with BralatroTools.gsmSignalStrengthToDbm.
     */
    public int mRssi = 0;
    public int mRsrq = 0;
    public int mPci = -1;    // LTE only
    public int mTac = -1;    // LTE only

    public NeighbouringCell() {
    }

    public NeighbouringCell(CellInfo cell) {

    	// Below SDK 18, or for a null or other CellInfo kind, every field keeps its default.
    	if (cell != null && Build.VERSION.SDK_INT >= 18) {
    		
    		if (cell instanceof CellInfoGsm) {
    			
    			mType = 1;
    			mIs2G = true;

    			CellInfoGsm gsmCell = (CellInfoGsm)cell;
    			CellIdentityGsm gsmCellIdentity = gsmCell.getCellIdentity();
    			CellSignalStrengthGsm gsmCellSignal = gsmCell.getCellSignalStrength();

    			mCid = gsmCellIdentity.getCid();
    			mLac = gsmCellIdentity.getLac();
    			mRssi = gsmCellSignal.getDbm();
    		
    		} else if (cell instanceof CellInfoWcdma) {
    			
    			mType = 3;
    			mIs2G = false;

    			CellInfoWcdma umtsCell = (CellInfoWcdma)cell;
    			CellIdentityWcdma umtsCellIdentity = umtsCell.getCellIdentity();
    			CellSignalStrengthWcdma umtsCellSignal = umtsCell.getCellSignalStrength();

    			mPsc = umtsCellIdentity.getPsc();
    			mRssi = umtsCellSignal.getDbm();
    		
    		} else if (cell instanceof CellInfoLte) {
    			
    			// This must equal TelephonyManager.NETWORK_TYPE_LTE, or both output methods would
    			// fall through to the UMTS layout.
    			mType = 13;
    			mIs2G = false;

    			CellInfoLte lteCell = (CellInfoLte)cell;
    			CellIdentityLte lteCellIdentity = lteCell.getCellIdentity();
    			CellSignalStrengthLte lteCellSignal = lteCell.getCellSignalStrength();
    			
    			mCid = lteCellIdentity.getCi();
    			mPci = lteCellIdentity.getPci();
    			mTac = lteCellIdentity.getTac();
    			mRssi = lteCellSignal.getDbm();
                mRsrq = BralatroTools.getIntValueThroughReflection( lteCellSignal, 
                		"mRsrq", // private field name, API dependent
                		-20,     // min possible value
                		0 );	 // max possible value
    		}
    		
            // CellIdentity and CellSignalStrength report Integer.MAX_VALUE for unavailable values;
            // these lines map it back to the defaults, and any negative TAC becomes -1.
            if (mCid == Integer.MAX_VALUE) mCid = 0;
            if (mLac == Integer.MAX_VALUE) mLac = 0;
            if (mPsc == Integer.MAX_VALUE) mPsc = 0;
            if (mRssi == Integer.MAX_VALUE) mRssi = 0;
            if (mPci == Integer.MAX_VALUE) mPci = -1;
            if (mRsrq == Integer.MAX_VALUE) mRsrq = 0;
            if (mTac == Integer.MAX_VALUE) mTac = -1;
            if (mTac < 0) mTac = -1;
    	}
    }
    
    /**
     * Only EDGE and GPRS are treated as 2G and keep cid and lac. Every other network type records
     * only the PSC and the signal value.
     */
    public NeighbouringCell(NeighboringCellInfo cell) {

        if (cell != null) {

            mType = cell.getNetworkType();

            if (mType == TelephonyManager.NETWORK_TYPE_EDGE || mType == TelephonyManager.NETWORK_TYPE_GPRS) {
                mIs2G = true;
                mCid = cell.getCid();
                mLac = cell.getLac();
                mRssi = cell.getRssi();
            } else {
                mPsc = cell.getPsc();
                mRssi = cell.getRssi();
            }

            // The LAC and PSC are also compared against UNKNOWN_CID, and an RSSI of -1 becomes 0.
            if (mCid == NeighboringCellInfo.UNKNOWN_CID) mCid = 0;
            if (mLac == NeighboringCellInfo.UNKNOWN_CID) mLac = 0;
            if (mPsc == NeighboringCellInfo.UNKNOWN_CID) mPsc = 0;
            if (mRssi == -1) mRssi = 0;
        }
    }

    public NeighbouringCell( NeighbouringCell c ) {
        mType = c.mType;
        mIs2G = c.mIs2G;
        mCid = c.mCid;
        mLac = c.mLac;
        mPsc = c.mPsc;
        mRssi = c.mRssi;
        mPci = c.mPci;
        mRsrq = c.mRsrq;
        mTac = c.mTac;
    }

    @Override
	public String toString() {
        return toPrintableString();
    }

    public String toPrintableString() {

        String result = "";

        if (mIs2G) {

            result += "tech=GSM";
            if (mCid != 0) result += ",cid="+mCid+",lac="+mLac;
            // 0..31 is treated as a signal level and printed in dBm; anything else is printed as
            // stored.
            if (mRssi >= 0 && mRssi <= 31) result += ",rssi="+BralatroTools.gsmSignalStrengthToDbm(mRssi);
            else result += ",rssi="+mRssi;

        } else if (mType == TelephonyManager.NETWORK_TYPE_LTE) {

            result += "tech=LTE";
            if (mPci >= 0) result += ",pci="+mPci;
            if (mTac >= 0) result += ",tac="+mTac;
            if (mRsrq != 0) result += ",rsrq="+mRsrq;
            // For LTE, mRssi holds the dBm value, shown here as rsrp and only when negative.
            if (mRssi < 0) result += ",rsrp="+mRssi;
            
        } else {

            result += "tech=UMTS";
            if (mPsc != 0) result += ",psc="+mPsc;

            if (mRssi >= 0 && mRssi <= 31) result += ",rscp="+BralatroTools.gsmSignalStrengthToDbm(mRssi);
            else result += ",rscp="+mRssi;

        }

        return result;
    }

    /**
     * A signal is written only if it is a 0..31 level (converted) or a dBm value from -200 to -30.
     * Example: 15 is converted, -85 is written as is, and -10 is left out. A JSON exception is
     * swallowed, so the object may be partly filled.
     */
    public JSONObject toJsonObject() {

        JSONObject obj = new JSONObject();

        try {
            if (mIs2G) {

                obj.put("technology", "gsm");

                if (mCid != 0) obj.put("cid",mCid);
                if (mLac != 0) obj.put("lac", mLac);

                if (mRssi >= 0 && mRssi <= 31) obj.put("signal", BralatroTools.gsmSignalStrengthToDbm(mRssi));
                else if (mRssi <= -30 && mRssi >= -200) obj.put("signal", mRssi);

            } else if (mType == TelephonyManager.NETWORK_TYPE_LTE) {

                obj.put("technology", "lte");

                // Unlike the printable form, the LTE JSON carries no tac.
                if (mPci >= 0) obj.put("pci",  mPci);

                if (mRssi <= -30 && mRssi >= -200) obj.put("signal", mRssi);
                if (mRsrq != 0) obj.put("rsrq", mRsrq);
                
            } else {

                obj.put("technology", "umts");

                if (mPsc != 0) obj.put("psc",  mPsc);

                if (mRssi >= 0 && mRssi <= 31) obj.put("signal", BralatroTools.gsmSignalStrengthToDbm(mRssi));
                else if (mRssi <= -30 && mRssi >= -200) obj.put("signal", mRssi);

            }
        } catch ( Exception e ) {
            // ignore
        }

        return obj;
    }

}
