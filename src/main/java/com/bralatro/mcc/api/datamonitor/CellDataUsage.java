/*
 * Accumulates how long the device stays on one cell, identified by cell ID, LAC, MCC and MNC, and
 * keeps one DataInterfaceUsage per mobile technology name. Each call to refreshCellConnection
 * starts the cell timer if it is idle, works out the current technology name, refreshes that
 * technology's entry and stops every other entry. stopAllDataConnections closes the cell timer and
 * every technology's timers. The whole state can be deep-copied, written as XML, or encoded to and
 * decoded from a byte array in a fixed field order.
 */
package com.bralatro.mcc.api.datamonitor;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroStorable;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

/**
 * Class to hold usage statistics for data per cell
 *  
 */
public class CellDataUsage implements Serializable, BralatroStorable {
	
	private static final long serialVersionUID = -9111020955122141856L;

	/**
	 * Starts with no accumulated time and an empty technology table; mUid keeps its field default
	 * of "".
	 */
	public CellDataUsage(int cellID, int lac, int mcc, int mnc) {
		this.mCellID = cellID;
		this.mLacInfo = lac;
		this.mMCCInfo = mcc;
		this.mMNCInfo = mnc;
		this.mTotalCellTime = 0;
		this.mCellStartTime = 0;
		this.mMobileTechnologyUsage = new Hashtable<String, DataInterfaceUsage >();
	}
	
	/**
	 * Deep copy: each technology entry is cloned through its own copy constructor, so refreshing
	 * the copy leaves the source's entries unchanged.
	 */
	public CellDataUsage(CellDataUsage d) {
		this.mUid = d.mUid;
		this.mCellStartTime = d.mCellStartTime;
		this.mTotalCellTime = d.mTotalCellTime;
	
		this.mCellID = d.mCellID;
		this.mLacInfo = d.mLacInfo;
		this.mMCCInfo = d.mMCCInfo;
		this.mMNCInfo = d.mMNCInfo;
		
		this.mMobileTechnologyUsage = new Hashtable<String, DataInterfaceUsage >();
		
    	DataInterfaceUsage diu;
    	String key;
    	
		Enumeration<String> e = d.mMobileTechnologyUsage.keys();
		while (e.hasMoreElements()) {
			key = new String(e.nextElement());
			diu = d.mMobileTechnologyUsage.get(key);
			this.mMobileTechnologyUsage.put(key, new DataInterfaceUsage(diu));
		}	
	}
	
	/**
	 * Field initializers run before this body, so mUid starts at "" and then takes whatever
	 * fromByteArray decodes before any exception it logs.
	 */
	public CellDataUsage(byte[] data) {
		this.fromByteArray(data);
	}
	
	public synchronized void stopAllDataConnections(long now) {

        // Time is added only when both timestamps are positive and the start comes before now; for
        // example, start 1000 and now 4000 add 3000. Resetting the start to 0 marks the cell as
        // idle, so the next refresh starts a new period.
        if ( now > 0 && mCellStartTime > 0 && mCellStartTime < now ) {
            mTotalCellTime = mTotalCellTime + (now - mCellStartTime);
        }
        mCellStartTime = 0;
        DataInterfaceUsage mu;

        // Every technology entry is stopped with the same timestamp, whichever one was current.
        for(String key : mMobileTechnologyUsage.keySet()){
            mu = mMobileTechnologyUsage.get(key);
            if (mMobileTechnologyUsage != null) {
                mu.stopInterfaceConnection(now);
            }
		}
	}
	
	public synchronized void refreshCellConnection(long now, Context ctx, DataMonitorNetworkInfo mbInfo, DataMonitorNetworkInfo wifiInfo, boolean mobileEnabled) {
		// The name stays "Unknown" when neither the connection subtype nor the telephony network
		// type is a valid index into NETWORK_TYPES.
		String currentNetworkTypeName = "Unknown";
		
		int networkSubtype = 0;
		if(mbInfo != null) {

			networkSubtype = mbInfo.getSubtype();
		}
		
		// A subtype of 0 is not accepted here and falls through to the telephony network type,
		// which does accept index 0.
		if(networkSubtype > 0 && networkSubtype < DataUsage.NETWORK_TYPES.length) {
			currentNetworkTypeName = DataUsage.NETWORK_TYPES[networkSubtype];
		} else {
			// If not connected then work out the current type
			TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(ctx); 
			networkSubtype = BralatroNetworkTools.getNetworkType(ctx, tm);
			if(networkSubtype >= 0 && networkSubtype < DataUsage.NETWORK_TYPES.length) {
				currentNetworkTypeName = DataUsage.NETWORK_TYPES[networkSubtype];
			}
		}

		// The cell timer starts only on the first refresh after construction or after
		// stopAllDataConnections; later refreshes leave it running.
		if(mCellStartTime == 0) {
			mCellStartTime = now;
		}

        // Without mobile network info, no technology entry is created, refreshed or stopped.
        if(mbInfo != null) {
			
			// Does this cells mobile technology type already exist
			boolean foundTechnologyType = false;
			DataInterfaceUsage mu;
			
			// While the technology name has not been found from previous connections, keep searching
			Enumeration<String> e = mMobileTechnologyUsage.keys();
			// Every entry is visited: the one keyed by the current name is refreshed and all the
			// others are stopped, so at most one technology keeps an open period.
			while(e.hasMoreElements()) {
				String key = e.nextElement();
				
				mu = mMobileTechnologyUsage.get(key);
				
				if(mu != null) {
					if(key.equals(currentNetworkTypeName)) {
						mu.refreshMobileConnection(now, ctx, mbInfo, wifiInfo, mobileEnabled);
						foundTechnologyType = true;
					} else {
						// If it doesn't equal the current one, then stop the current one
						mu.stopInterfaceConnection(now);
					}
				}
			}
			
			// If the technology name has still not been found, then create a new one
			if(!foundTechnologyType) {
				// A technology seen for the first time gets its entry created and refreshed in the
				// same call, so its records exist straight away.
				mu = new DataInterfaceUsage(now, currentNetworkTypeName, ctx);
				mu.refreshMobileConnection(now, ctx, mbInfo, wifiInfo, mobileEnabled);
				mMobileTechnologyUsage.put(currentNetworkTypeName, mu);
			}
		}
		
	}
	
	public DataInterfaceUsage getMobileTechnolgyUsage(String dataInterface) {
		DataInterfaceUsage diu = null;
		diu = mMobileTechnologyUsage.get(dataInterface);
		
		return diu;
	}

	/**
	 * Returns the live table rather than a copy; changes made through it alter this object.
	 */
	public Hashtable<String, DataInterfaceUsage > getMobileTechnolgyUsages() {
		return mMobileTechnologyUsage;
	}

	public synchronized String getUid() {
		return mUid;
	}

	public synchronized void setUid(String id) {
		mUid = id;
	}
	
	/**
	 * The connection_time element holds only mTotalCellTime, so a period that is still open adds
	 * nothing until the cell is stopped.
	 */
	public String toXmlString(int serviceState) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("<cell");
		sb.append(" cid=\"" + mCellID + "\"");
		sb.append(" lac=\"" + mLacInfo + "\"");
		sb.append(" mcc=\"" + mMCCInfo + "\"");
		sb.append(" mnc=\"" + mMNCInfo + "\"");
		sb.append(">\n");
		sb.append("<connection_time>" + mTotalCellTime + "</connection_time>\n");
		
		sb.append("<technologies>\n");
		
		// Output for the mobile interface 
		if(mMobileTechnologyUsage != null) {
			DataInterfaceUsage du;
            String key;
			Enumeration<String> keys = mMobileTechnologyUsage.keys();
			while(keys.hasMoreElements()) {
				key = keys.nextElement();
				
				du = mMobileTechnologyUsage.get(key);
				sb.append(du.toXmlString(serviceState));
			}
		}
		
		sb.append("</technologies>\n");
		sb.append("</cell>\n");

		return sb.toString();
	}

	@Override
	public byte[] toByteArray() {
		byte[] bs = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(baos);
			// Byte layout: UTF uid, start and total as longs, then the four ids as ints, then an
			// entry count, and for each entry a UTF key, an int length and that many bytes.
			// fromByteArray reads the fields back in exactly this order.
			os.writeUTF(mUid);
			os.writeLong(mCellStartTime);
			os.writeLong(mTotalCellTime);
			os.writeInt(mCellID);
			os.writeInt(mLacInfo);
			os.writeInt(mMCCInfo);
			os.writeInt(mMNCInfo);
			
			byte[] buffer;
			
			if(mMobileTechnologyUsage != null) {
				Set<String> keys = mMobileTechnologyUsage.keySet();
				os.writeInt(keys.size());
				for(String k : keys) {
					os.writeUTF(k);
					buffer = mMobileTechnologyUsage.get(k).toByteArray();
					os.writeInt(buffer.length);
					os.write(buffer);
				}
			} else {
				// A null table is written as a count of 0, so decoding gives an empty table.
				os.writeInt(0);
			}
			bs = baos.toByteArray();
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		return bs;
	}

	@Override
	public void fromByteArray(byte[] data) {
		try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream is = new DataInputStream(bais);
			mUid = is.readUTF();
			mCellStartTime = is.readLong();
			mTotalCellTime = is.readLong();
			mCellID = is.readInt();
			mLacInfo = is.readInt();
			mMCCInfo = is.readInt();
			mMNCInfo = is.readInt();

			// The entry count controls the loop; each length-prefixed block is decoded into a new
			// DataInterfaceUsage.
			int techUsages = is.readInt();
			mMobileTechnologyUsage = new Hashtable<String, DataInterfaceUsage>();
			byte[] buffer;
			String key;
			for(int i=0; i<techUsages; i++) {
				key = is.readUTF();
				int bufSize = is.readInt();
				buffer = new byte[bufSize];
				is.read(buffer);
				mMobileTechnologyUsage.put(key, new DataInterfaceUsage(buffer));
			}
			
			
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	public int mCellID;
	public int mLacInfo;
	public int mMCCInfo;
	public int mMNCInfo;
	
	// Keep track of how long the phone was connected to this
	// cell, total
	public long mTotalCellTime;
	
	// Timing of the cell connection
	public long mCellStartTime;
	
	// Each mobile technology type has its own entry here, keyed by its name
	public Hashtable<String, DataInterfaceUsage > mMobileTechnologyUsage;
	
	// Unique ID for the connection
	public String mUid = "";
	
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
}
