/*
 * Tracks time spent on one mobile technology and keeps usage records keyed by network type in
 * mDataUsages, plus a separate mNoDataUsage record for periods when mobile data is unavailable.
 * refreshMobileConnection takes a timestamp and the current mobile and wifi info; it creates
 * records as they are first needed and opens or closes their disabled, availability and connection
 * periods. stopInterfaceConnection closes the technology timer and every record's periods.
 * CellDataUsage nests this class's deep copy, XML output and byte encoding inside its own.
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

public class DataInterfaceUsage implements Serializable, BralatroStorable {

	private static final long serialVersionUID = -7738840001416029881L;

	public DataInterfaceUsage(byte[] data) {
		fromByteArray(data);
	}

	/**
	 * Deep copy: the no-data record and each keyed record are cloned through DataUsage's copy
	 * constructor.
	 */
	public DataInterfaceUsage(DataInterfaceUsage d) {
		this.mCurrentMobileConnectionType = d.mCurrentMobileConnectionType;
		
		this.mStartTechnologyTime = d.mStartTechnologyTime;
		this.mTotalTechnologyTime = d.mTotalTechnologyTime;
		
		this.mNoDataUsage = new DataUsage(d.mNoDataUsage);
		
		this.mDataUsages = new Hashtable<Integer, DataUsage>();
		
		Enumeration<Integer> e = d.mDataUsages.keys();
		while(e.hasMoreElements()) {
			Integer key = e.nextElement();
			DataUsage usages = d.mDataUsages.get(key);
			this.mDataUsages.put(key, new DataUsage(usages));
		}
		
	}
	
	/**
	 * Total time starts at 0, and the keyed records table stays empty until the first refresh.
	 */
	public DataInterfaceUsage(long now, String subName, Context ctx) {
		// Initialize the starting time
		mCurrentMobileConnectionType = subName;
		mStartTechnologyTime = now;
		mNoDataUsage = new DataUsage(DataUsage.NETWORK_NO_DATA, mCurrentMobileConnectionType);
		mDataUsages = new Hashtable<Integer, DataUsage>();
	}
		
	public synchronized void refreshMobileConnection(long now, Context ctx, DataMonitorNetworkInfo mbInfo, DataMonitorNetworkInfo wifiInfo, boolean mobileEnabled) {

        // Restarts the technology timer after stopInterfaceConnection has reset it to 0.
        if(mStartTechnologyTime == 0) {
			mStartTechnologyTime = now;
		}
		
		if(mbInfo != null) {
			// The mobile record is created once, on the first refresh that has mobile info. Its
			// label is chosen the same way as in CellDataUsage, but the default here is "UNKNOWN".
			DataUsage mobileUsage = mDataUsages.get(DataUsage.NETWORK_TYPE_MOBILE);
			if(mobileUsage == null) {
				String currentNetworkTypeName = "UNKNOWN";
				int networkSubtype = mbInfo.getSubtype();
				if(networkSubtype > 0 && networkSubtype < DataUsage.NETWORK_TYPES.length) {
					currentNetworkTypeName = DataUsage.NETWORK_TYPES[networkSubtype];
				} else {
					TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(ctx); 
					int networkSubtype2 = BralatroNetworkTools.getNetworkType(ctx, tm);
					if(networkSubtype2 >= 0 && networkSubtype2 < DataUsage.NETWORK_TYPES.length) {
						currentNetworkTypeName = DataUsage.NETWORK_TYPES[networkSubtype2];
					}
				}
				mobileUsage = new DataUsage(DataUsage.NETWORK_TYPE_MOBILE, currentNetworkTypeName);
				mDataUsages.put(DataUsage.NETWORK_TYPE_MOBILE, mobileUsage);
			}
			
			// The disabled period follows the mobile data setting alone, whatever the network's
			// availability.
			if(mobileEnabled == false) {
				mobileUsage.disabledStart(now);
			} else {
				mobileUsage.disabledStop(now);
			}

			// A connection period can open only while the network is available; loss of
			// availability closes both periods.
			if(mbInfo.isAvailable()) {
				mobileUsage.availabilityStart(now);
				
				if(mbInfo.isConnected()) {
					mobileUsage.connectionStart(now, ctx, DataUsage.NETWORK_TYPE_MOBILE);
				} else {
					mobileUsage.connectionStop(now, DataUsage.NETWORK_TYPE_MOBILE);
				}
				
			} else {
				mobileUsage.availabilityStop(now);
				mobileUsage.connectionStop(now, DataUsage.NETWORK_TYPE_MOBILE);
			}

		} else {
			// Without mobile info, an existing mobile record has its periods closed, but no record
			// is created.
			DataUsage mobileUsage = mDataUsages.get(DataUsage.NETWORK_TYPE_MOBILE);
			if(mobileUsage != null) {
				mobileUsage.availabilityStop(now);
				mobileUsage.connectionStop(now, DataUsage.NETWORK_TYPE_MOBILE);
			}
		}
		
		if(wifiInfo != null) {
			DataUsage wifiUsage = mDataUsages.get(DataUsage.NETWORK_TYPE_WIFI);
			if(wifiUsage == null) { 
				wifiUsage = new DataUsage(DataUsage.NETWORK_TYPE_WIFI, "WIFI");
				mDataUsages.put(DataUsage.NETWORK_TYPE_WIFI, wifiUsage);
			}
					
            // Wifi availability follows the device's wifi-enabled setting from
            // BralatroNetworkTools; wifiInfo decides only whether a connection period is open.
            if(BralatroNetworkTools.isWifiEnabled(ctx)) {
				wifiUsage.availabilityStart(now);
				
				if(wifiInfo.isConnected()) {
					wifiUsage.connectionStart(now, ctx, DataUsage.NETWORK_TYPE_WIFI);
				} else {
					wifiUsage.connectionStop(now, DataUsage.NETWORK_TYPE_WIFI);
				}
				
			} else {
				wifiUsage.availabilityStop(now);
				wifiUsage.connectionStop(now, DataUsage.NETWORK_TYPE_WIFI);
			}
		} else {
			DataUsage wifiUsage = mDataUsages.get(DataUsage.NETWORK_TYPE_WIFI);
			if(wifiUsage != null) {
				wifiUsage.availabilityStop(now);
				wifiUsage.connectionStop(now, DataUsage.NETWORK_TYPE_WIFI);
			}
		}
		
		// The no-data period is open exactly while the mobile info reports the network as
		// unavailable; with null mobile info it is left as it was.
		if(mbInfo != null) {
			if(mbInfo.isAvailable()) {
				mNoDataUsage.connectionStop(now, DataUsage.NETWORK_NO_DATA);
			} else {
				mNoDataUsage.connectionStart(now, ctx, DataUsage.NETWORK_NO_DATA);
			}
		}
	}
	
	public synchronized void stopInterfaceConnection(long now) {

		// Same guard as for the cell: start 2000 and now 5000 add 3000. A non-positive now adds
		// nothing, but the start is still reset to 0.
		if(now > 0) {
			if( mStartTechnologyTime > 0  & mStartTechnologyTime < now ) {
				mTotalTechnologyTime = mTotalTechnologyTime + (now - mStartTechnologyTime);
			}
		}
		mStartTechnologyTime = 0;

		DataUsage du;
		for (Integer key : mDataUsages.keySet()) {
			du = mDataUsages.get(key);
			if(du != null) {
				du.availabilityStop(now);
				// Each record closes its connection with its own type from getTypeMobile, so the
				// mobile and wifi records are each closed under their own type.
				du.connectionStop(now, du.getTypeMobile());
				du.disabledStop(now);
			}
		}

		mNoDataUsage.connectionStop(now, DataUsage.NETWORK_NO_DATA);
	}
	
	/**
	 * Each of these totals returns 0 when the matching record has not been created yet.
	 */
	public long getWiFiTotalDownload() {
		long total = 0;
		DataUsage du = mDataUsages.get(DataUsage.NETWORK_TYPE_WIFI);
		if(du!=null) {
			total = total + du.getTotalDownload();
		}
		return total;
	}
	
	public long getWiFiTotalUpload() {
		long total = 0;
		DataUsage du = mDataUsages.get(DataUsage.NETWORK_TYPE_WIFI);
		if(du!=null) {
			total = total + du.getTotalUpload();
		}
		return total;
	}
	
	public long getMobileTotalDownload() {
		long total = 0;
		DataUsage du = mDataUsages.get(DataUsage.NETWORK_TYPE_MOBILE);
		if(du!=null) {
			total = total + du.getTotalDownload();
		}
		return total;
	}
	
	public long getMobileTotalUpload() {
		long total = 0;
		DataUsage du = mDataUsages.get(DataUsage.NETWORK_TYPE_MOBILE);
		if(du!=null) {
			total = total + du.getTotalUpload();
		}
		return total;
	}
	
	public Hashtable<Integer, DataUsage> getDataUsages() {
		return mDataUsages;
	}

	public DataUsage getNoDataUsage() {
		return mNoDataUsage;
	}

	public String toXmlString(int serviceState) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("<technology type=\"" + mCurrentMobileConnectionType + "\">\n");
		sb.append("<connection_time>" + mTotalTechnologyTime + "</connection_time>\n");

		long totalNoDataDuration = 0;
		if(getNoDataUsage() != null) {
			// Adds the closed total to any open period's elapsed time; for example, a total of
			// 4000 plus 1500 still open gives 5500.
			totalNoDataDuration = totalNoDataDuration + getNoDataUsage().getTotalConnectionTime() + getNoDataUsage().getCurrentElapsedTime();
		}
		sb.append("<no_data_time>" + Long.toString(totalNoDataDuration) + "</no_data_time>\n");
		
		sb.append("<data_connections>\n");
		// With serviceState 0 every keyed record is written, and with 1 every record except the
		// mobile and no-data keys; any other value leaves data_connections empty.
		if(serviceState == 0) {
			DataUsage du;
			if(mDataUsages != null) {
				for(Integer key : mDataUsages.keySet()){
					du = mDataUsages.get(key);
					sb.append(du.toXmlString(serviceState));
				}
			}
		}
		// With service state 1, leave out the mobile and no-data entries
		if(serviceState == 1) {
			DataUsage du;
			if(mDataUsages != null) {
				for(Integer key : mDataUsages.keySet()){
					if (key != DataUsage.NETWORK_TYPE_MOBILE && key != DataUsage.NETWORK_NO_DATA) {
						du = mDataUsages.get(key);
						sb.append(du.toXmlString(serviceState));
					}
				}
			}
		}
		sb.append("</data_connections>\n");
		
		sb.append("</technology>\n");

		return sb.toString();
	}

	public String getMobileConnectionType() {
		return mCurrentMobileConnectionType;
	}

	@Override
	public byte[] toByteArray() {
		byte[] bs = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(baos);
			// Byte layout: UTF type name, start and total as longs, a length-prefixed no-data
			// block (length 0 when null), then a count and, for each entry, an int key, an int
			// length and that many bytes.
			os.writeUTF(mCurrentMobileConnectionType);
			os.writeLong(mStartTechnologyTime);
			os.writeLong(mTotalTechnologyTime);
			
			byte[] buffer;
			
			if (mNoDataUsage != null) {
				buffer = mNoDataUsage.toByteArray();
				os.writeInt(buffer.length);
				os.write(buffer);
			} else {
				os.writeInt(0);
			}
			
			if(mDataUsages != null) {
				Set<Integer> keys = mDataUsages.keySet();
				os.writeInt(keys.size());
				for(Integer k : keys) {
					os.writeInt(k);
					buffer = mDataUsages.get(k).toByteArray();
					os.writeInt(buffer.length);
					os.write(buffer);
				}
			} else {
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
			mCurrentMobileConnectionType = is.readUTF();
			mStartTechnologyTime = is.readLong();
			mTotalTechnologyTime = is.readLong();
			
            byte[] buffer;
            int size = is.readInt();
            // A length of 0 means no block was written, so a fresh no-data record is built under
            // the decoded type name.
            if(size > 0) {
	            buffer = new byte[size];
	            is.read(buffer);
	            mNoDataUsage = new DataUsage(buffer);
            } else {
            	mNoDataUsage = new DataUsage(DataUsage.NETWORK_NO_DATA, mCurrentMobileConnectionType);
            }
            
            int dataUsages = is.readInt();
            mDataUsages = new Hashtable<Integer, DataUsage>();
            Integer key;
            for(int i=0; i<dataUsages; i++) {
            	// The int key is autoboxed to Integer, which matches how toByteArray wrote the
            	// keys.
            	key = is.readInt();
            	int bufSize = is.readInt();
                buffer = new byte[bufSize];
                is.read(buffer);
                mDataUsages.put(key, new DataUsage(buffer));
            }
            
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	public String mCurrentMobileConnectionType;
	public long mStartTechnologyTime;
	public long mTotalTechnologyTime;
	public Hashtable<Integer, DataUsage> mDataUsages;
	public DataUsage mNoDataUsage;
}
