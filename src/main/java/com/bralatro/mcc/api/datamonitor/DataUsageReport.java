/*
 * Accumulates device usage over one reporting period: a usage record per service state, battery
 * charging, discharging and full durations with level deltas, and screen-on and GPS-on durations.
 * Callers feed state changes into the refresh methods, which stamp each change with the current
 * time from BralatroTools. A nonzero start time marks an open interval, and closing it adds the
 * elapsed milliseconds to a total. The stop methods close open intervals before the report is
 * rendered as XML by toXmlString or persisted by toByteArray, whose field order fromByteArray must
 * match exactly.
 */
package com.bralatro.mcc.api.datamonitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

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
import java.util.TimeZone;

/**
* Holds usage data per service state, plus battery, screen and GPS metrics.
*/
@SuppressLint("UseValueOf")
public class DataUsageReport implements Serializable, BralatroStorable {

	private static final long serialVersionUID = -9110814703819685491L;
	
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
	
	/**
	* The time when all of this usage info started
	*/
	public long mStartDate = 0;
	/**
	* Used for battery metrics
	*/
	private long mBatteryDischargeStartTime = 0;
	/**
	 * Milliseconds summed over all closed discharging intervals.
	 */
	private long mBatteryDischargeTotalTime = 0;
	/**
	 * Battery level when the current discharging interval opened; 0 means no level is held, so no
	 * delta is added when the interval closes.
	 */
	private long mBatteryDischargeStartLevel = 0;
	/**
	 * Sum of level drops across discharging intervals; an interval where the level rose or stayed
	 * the same adds nothing.
	 */
	private long mBatteryDischargeDelta = 0;
	
	
	/**
	 * Same scheme as the discharging fields, for charging; the delta sums level rises instead of
	 * drops.
	 */
	private long mBatteryChargingStartTime = 0;
	private long mBatteryChargingTotalTime = 0;
	private long mBatteryChargingStartLevel = 0;
	private long mBatteryChargingDelta = 0;
	
	/**
	 * Full-battery interval start and accumulated time; no level delta is kept for this state.
	 */
	private long mBatteryFullStartTime = 0;
	private long mBatteryFullTotalTime = 0;
	
	/**
	 * -1 means no battery reading has arrived yet; the first refreshBatteryState call replaces it,
	 * and toXmlString prints a negative value as 0.
	 */
	private int mBatteryStartLevel = -1;
	
	/**
	* Used for screen on / off metrics
	*/
	private long mScreenOnStartTime = 0;
	/**
	 * Milliseconds summed over closed or checkpointed screen-on intervals.
	 */
	private long mScreenOnTotalTime = 0;
	
	/**
	* Used for GPS on / off metrics
	*/
	private long mGpsOnStartTime = 0;
	/**
	 * Milliseconds summed over closed or checkpointed GPS-on intervals.
	 */
	private long mGpsOnTotalTime = 0;
	
	/**
	* Identifier of the user this report belongs to
	*/
	public String mUid;

	/**
	* Usage for each service state, keyed by the service state.
	*/
	public Hashtable<Integer,ServiceStateUsage> mServiceUsages;

	public long getStartDate() {
		return mStartDate;
	}

	/**
	 * Starts the period at the current time with every total zero, no open interval and no battery
	 * start level.
	 */
	public DataUsageReport() {
		super();
		mServiceUsages = new Hashtable<Integer,ServiceStateUsage>();

		mStartDate = BralatroTools.currentTimeMillis();
		
		mBatteryDischargeStartTime = 0;
		mBatteryDischargeTotalTime = 0;
		mBatteryDischargeStartLevel = 0;
		mBatteryDischargeDelta = 0;

		mBatteryChargingStartTime = 0;
		mBatteryChargingTotalTime = 0;
		mBatteryChargingStartLevel = 0;
		mBatteryChargingDelta = 0;

		mBatteryFullStartTime = 0;
		mBatteryFullTotalTime = 0;
		
		mScreenOnTotalTime = 0;
		mScreenOnStartTime = 0;
		
		mGpsOnTotalTime = 0;
		mGpsOnStartTime = 0;
		
		mBatteryStartLevel = -1;
	}
	
	/**
	* Copies the totals and service usages of another report; running start times are reset.
	*/
	public DataUsageReport(DataUsageReport report) {
		// The copy starts with no open intervals, because every start time and start level is
		// zeroed, but it keeps totals, deltas, uid, start date and battery start level. Each
		// service entry is rebuilt through the ServiceStateUsage copy constructor.
		mServiceUsages = new Hashtable<Integer,ServiceStateUsage>();

		mStartDate = report.mStartDate;
		mUid = report.mUid;
		mBatteryDischargeStartTime = 0;
		mBatteryDischargeTotalTime = report.mBatteryDischargeTotalTime;
		mBatteryDischargeStartLevel = 0;
		mBatteryDischargeDelta = report.mBatteryDischargeDelta;
		
		mBatteryChargingStartTime = 0;
		mBatteryChargingTotalTime = report.mBatteryChargingTotalTime;
		mBatteryChargingStartLevel = 0;
		mBatteryChargingDelta = report.mBatteryChargingDelta;

		mBatteryFullStartTime = 0;
		mBatteryFullTotalTime = report.mBatteryFullTotalTime;
		
		mBatteryStartLevel = report.mBatteryStartLevel;
		
		mScreenOnTotalTime = report.mScreenOnTotalTime;
		
		mScreenOnStartTime = 0;
		
		mGpsOnTotalTime = report.mGpsOnTotalTime;
		
		mGpsOnStartTime = 0;
		
		for(Integer key : report.mServiceUsages.keySet()) {
			ServiceStateUsage usage = (ServiceStateUsage) report.mServiceUsages.get(key);
			mServiceUsages.put(key, new ServiceStateUsage(usage));
		}
	}
	
	/**
	 * The map is created only inside fromByteArray, so if decoding fails before the service count
	 * is read, mServiceUsages stays null.
	 */
	public DataUsageReport(byte[] data) {
		super();
		fromByteArray(data);
	}
	
	/**
	 * Derives cell id and LAC from the GSM location, then makes newState the active service state:
	 * the matching usage is refreshed, every other usage is stopped at the same timestamp, and a
	 * new usage is created if none matched.
	 */
	public void refreshServiceState(Context ctx, int newState, GsmCellLocation gsmLoc, int mcc, int mnc, DataMonitorNetworkInfo mbInfo, DataMonitorNetworkInfo wifiInfo, boolean mobileEnabled) {
		long now = BralatroTools.currentTimeMillis();
		// Both stay 0 when no GSM location is supplied.
		int cid = 0;
		int lac = 0;
		if (gsmLoc != null) {
			cid = gsmLoc.getCid();
			lac = gsmLoc.getLac();

			//Check if on LTE
			TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(ctx);				
			// For networks other than LTE, the cell id is cut to its low 16 bits, so 0x0001ABCD
			// becomes 0xABCD. On LTE the cell id is kept whole and the LAC is zeroed.
			if (BralatroNetworkTools.getNetworkType(ctx, tm) != TelephonyManager.NETWORK_TYPE_LTE) {
				// Not LTE so max cid is 65535
				cid = cid & 0x0000FFFF;
			} else {
				// LTE so there is no LAC
				lac = 0;
			}
		}
		
		// A negative state is ignored entirely, so no usage is stopped or started.
		if (newState >= 0) {
			boolean startedServiceState = false;
			Enumeration<Integer> e = mServiceUsages.keys();
			while(e.hasMoreElements()) {
				Integer key = (Integer) e.nextElement();
				ServiceStateUsage su = (ServiceStateUsage) mServiceUsages.get(key);
				if (su != null) {
					// Matching uses the usage's own state value rather than the map key, although
					// both come from newState when an entry is added here.
					if (su.getServiceState() == newState) {
						su.refreshServiceState(now, ctx, newState, cid, lac, mcc, mnc, mbInfo, wifiInfo, mobileEnabled);
						startedServiceState = true;
					} else {
						su.stopService(now);
					}
				}
			}
			// The new usage is stored under newState, so a later call with the same state finds
			// and refreshes it.
			if (!startedServiceState) {
				// Add a new service state to keep track
				ServiceStateUsage newSu = new ServiceStateUsage(newState);
				newSu.refreshServiceState(now, ctx, newState, cid, lac, mcc, mnc, mbInfo, wifiInfo, mobileEnabled);
				mServiceUsages.put(new Integer(newState),newSu);
			}
			
		}
	}

	/**
	 * Acts as a small state machine on the battery status. The reported status opens its own
	 * interval if none is open and closes the other two, adding their time and level change. For
	 * example, discharging at level 80 at t=1000 followed by charging at level 65 at t=5000 adds
	 * 4000 ms to the discharge time and 15 to the discharge delta, then opens charging at 65. Any
	 * other status leaves all state unchanged.
	 */
	public void refreshBatteryState(int currentBatteryLevel, int currentBatteryStatus) {
		long now = BralatroTools.currentTimeMillis();
		if (mBatteryStartLevel == -1) {
			mBatteryStartLevel = currentBatteryLevel;
		}
		
		if (currentBatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
			if (mBatteryChargingStartTime == 0) {
				mBatteryChargingStartTime = now;
				mBatteryChargingStartLevel = currentBatteryLevel;
			}
			
			// An interval is added only when its start is positive and earlier than now, so a
			// clock that did not advance adds nothing.
			if (now > 0 && mBatteryFullStartTime > 0 && mBatteryFullStartTime < now) {
				mBatteryFullTotalTime += now - mBatteryFullStartTime;	               		
			}
			mBatteryFullStartTime = 0;

			if (now > 0 && mBatteryDischargeStartTime > 0 && mBatteryDischargeStartTime < now) {
				mBatteryDischargeTotalTime += now - mBatteryDischargeStartTime;	               		
			}
			mBatteryDischargeStartTime = 0;
			// Only a real drop counts: for example, start 70 and current 72 adds nothing.
			if (mBatteryDischargeStartLevel > 0) {
				if (mBatteryDischargeStartLevel - currentBatteryLevel > 0) {
					mBatteryDischargeDelta += mBatteryDischargeStartLevel - currentBatteryLevel;
				}
			}
			mBatteryDischargeStartLevel = 0;
			
		} else if (currentBatteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING ||
				currentBatteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {

			if (mBatteryDischargeStartTime == 0) {
				mBatteryDischargeStartTime = now;
				mBatteryDischargeStartLevel = currentBatteryLevel;
			}			
			if (now > 0 && mBatteryFullStartTime > 0 && mBatteryFullStartTime < now) {
				mBatteryFullTotalTime += now - mBatteryFullStartTime;	               		
			}
			mBatteryFullStartTime = 0;

			if (now > 0 && mBatteryChargingStartTime > 0 && mBatteryChargingStartTime < now) {
				mBatteryChargingTotalTime += now - mBatteryChargingStartTime;	               		
			}
			mBatteryChargingStartTime = 0;
			if (mBatteryChargingStartLevel > 0) {
				if (currentBatteryLevel - mBatteryChargingStartLevel > 0) {
					mBatteryChargingDelta += currentBatteryLevel - mBatteryChargingStartLevel;
				}
			}
			mBatteryChargingStartLevel = 0;
		} else if (currentBatteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
			if (mBatteryFullStartTime == 0) {
				mBatteryFullStartTime = now;
			}	               	
			if (now > 0 && mBatteryChargingStartTime > 0 && mBatteryChargingStartTime < now) {
				mBatteryChargingTotalTime += now - mBatteryChargingStartTime;	               		
			}
			mBatteryChargingStartTime = 0;
			if (mBatteryChargingStartLevel > 0) {
				if (currentBatteryLevel - mBatteryChargingStartLevel > 0) {
					mBatteryChargingDelta += currentBatteryLevel - mBatteryChargingStartLevel;
				}
			}
			mBatteryChargingStartLevel = 0;
			
			if (now > 0 && mBatteryDischargeStartTime > 0 && mBatteryDischargeStartTime < now) {
				mBatteryDischargeTotalTime += now - mBatteryDischargeStartTime;	               		
			}
			mBatteryDischargeStartTime = 0;
			if (mBatteryDischargeStartLevel > 0) {
				if (mBatteryDischargeStartLevel - currentBatteryLevel > 0) {
					mBatteryDischargeDelta += mBatteryDischargeStartLevel - currentBatteryLevel;
				}
			}
			mBatteryDischargeStartLevel = 0;
		} 
	}

	/**
	 * Turning on while already on adds the elapsed time and restarts the interval at now, so
	 * repeated on events keep the total current without counting time twice. Turning off closes
	 * the interval.
	 */
	public void refreshScreenOn(boolean screenOn) {
		long now = BralatroTools.currentTimeMillis();
		if (screenOn) {
			// The screen is ON
			if (mScreenOnStartTime > 0 && mScreenOnStartTime < now) {
				mScreenOnTotalTime += now - mScreenOnStartTime;
			}
			mScreenOnStartTime = now;
		} else {
			// The screen is OFF
			if (mScreenOnStartTime > 0 && mScreenOnStartTime < now) {
				mScreenOnTotalTime += now - mScreenOnStartTime;
			}
			mScreenOnStartTime = 0;
		}
	}
	
	/**
	 * Adds the open interval to the total but leaves mScreenOnStartTime set, so isScreenOn still
	 * returns true afterwards.
	 */
	public void stopScreenTiming() {
		long now = BralatroTools.currentTimeMillis();
		if (mScreenOnStartTime > 0 && mScreenOnStartTime < now) {
			mScreenOnTotalTime += now - mScreenOnStartTime;
		}
	}
	
	/**
	 * Same checkpoint and restart scheme as refreshScreenOn, applied to GPS time.
	 */
	public void refreshGpsOn(boolean gpsOn) {
		long now = BralatroTools.currentTimeMillis();
		if (gpsOn) {
			// The GPS is ON
			if (mGpsOnStartTime > 0 && mGpsOnStartTime < now) {
				mGpsOnTotalTime += now - mGpsOnStartTime;
			}
			mGpsOnStartTime = now;
		} else {
			// The GPS is OFF
			if (mGpsOnStartTime > 0 && mGpsOnStartTime < now) {
				mGpsOnTotalTime += now - mGpsOnStartTime;
			}
			mGpsOnStartTime = 0;
		}
	}
	
	/**
	 * Adds the open GPS interval but leaves the start time set, so isGpsOn keeps returning true.
	 */
	public void stopGpsTiming() {
		long now = BralatroTools.currentTimeMillis();
		if (mGpsOnStartTime > 0 && mGpsOnStartTime < now) {
			mGpsOnTotalTime += now - mGpsOnStartTime;
		}
	}
	
	/**
	* Closes any running charging, discharging and full timings
	*/
	public void stopBatteryCollection(int currentBatteryLevel) {
		// Unlike refreshBatteryState, this closes all three intervals at once without opening any,
		// with level deltas measured against currentBatteryLevel.
		long now = BralatroTools.currentTimeMillis();

		if (mBatteryChargingStartTime > 0 && mBatteryChargingStartTime < now) {
			mBatteryChargingTotalTime += now - mBatteryChargingStartTime;	               		
		}
		mBatteryChargingStartTime = 0;                	
		if (mBatteryChargingStartLevel > 0) {
			if (currentBatteryLevel - mBatteryChargingStartLevel > 0) {
				mBatteryChargingDelta += currentBatteryLevel - mBatteryChargingStartLevel;
			}
			mBatteryChargingStartLevel = 0;
		}
		
		if (mBatteryDischargeStartTime > 0 && mBatteryDischargeStartTime < now) {
			mBatteryDischargeTotalTime += now - mBatteryDischargeStartTime;	               		
		}
		mBatteryDischargeStartTime = 0;                	
		if (mBatteryDischargeStartLevel > 0) {
			if (mBatteryDischargeStartLevel - currentBatteryLevel > 0) {
				mBatteryDischargeDelta += mBatteryDischargeStartLevel - currentBatteryLevel;
			}
			mBatteryDischargeStartLevel = 0;
		}
		
		if (mBatteryFullStartTime > 0 && mBatteryFullStartTime < now) {
			mBatteryFullTotalTime += now - mBatteryFullStartTime;	               		
		}
		mBatteryFullStartTime = 0;	               	
	}
	
	/**
	* Stops all service usages from logging
	*/
	public void stopAllConnections() {
		// All usages are stopped with one shared timestamp, so their end times agree.
		long now = BralatroTools.currentTimeMillis();

		Enumeration e = mServiceUsages.keys();
		while(e.hasMoreElements()) {
			Integer key = (Integer) e.nextElement();
			ServiceStateUsage su = (ServiceStateUsage) mServiceUsages.get(key);
			if (su != null) {
				su.stopService(now);
			}
		}
	}
	
	/**
	* Translates the usage info to an XML string.
	*/
	public String toXmlString(String uid) {
		// The end date is the time of rendering, and the uid comes from the argument rather than
		// mUid. Negative durations and the -1 start level are written as 0.
		StringBuilder sb = new StringBuilder();
		sb.append("<report>\n");
		sb.append("<start_date>");
		sb.append(mStartDate);
		sb.append("</start_date>\n");
		sb.append("<end_date>");
		sb.append(BralatroTools.currentTimeMillis());
		sb.append("</end_date>\n");

		TimeZone tz = TimeZone.getDefault();
		// Offset of the default zone from UTC in milliseconds at this moment, daylight saving
		// included; for example, UTC+2 gives 7200000.
		int gmtOffset = tz.getOffset(System.currentTimeMillis());
		
		sb.append("<time_offset>");
		sb.append(gmtOffset);
		sb.append("</time_offset>\n");
		
		sb.append("<uid>");
		sb.append(uid);
		sb.append("</uid>\n");
		
		sb.append("<discharging_delta>");
		sb.append(mBatteryDischargeDelta);
		sb.append("</discharging_delta>\n");
		
		sb.append("<discharging_duration>");
		sb.append(mBatteryDischargeTotalTime < 0 ? "0" : mBatteryDischargeTotalTime);
		sb.append("</discharging_duration>\n");

		sb.append("<charging_delta>");
		sb.append(mBatteryChargingDelta);
		sb.append("</charging_delta>\n");

		sb.append("<charging_duration>");
		sb.append(mBatteryChargingTotalTime < 0 ? "0" : mBatteryChargingTotalTime);
		sb.append("</charging_duration>\n");
		

		sb.append("<full_duration>");
		sb.append(mBatteryFullTotalTime < 0 ? "0" : mBatteryFullTotalTime);
		sb.append("</full_duration>\n");

		sb.append("<battery_start_level>");
		sb.append(mBatteryStartLevel < 0 ? "0" : mBatteryStartLevel);
		sb.append("</battery_start_level>\n");

		sb.append("<screen_on_duration>");
		sb.append(mScreenOnTotalTime < 0 ? "0" : mScreenOnTotalTime);
		sb.append("</screen_on_duration>\n");

		sb.append("<gps_on_duration>");
		sb.append(mGpsOnTotalTime < 0 ? "0" : mGpsOnTotalTime);
		sb.append("</gps_on_duration>\n");
		
		sb.append("<services>\n");
		// Each usage renders its own XML fragment, given its map key.
		if (mServiceUsages != null) {
			for(Integer key : mServiceUsages.keySet()) {
				ServiceStateUsage su = (ServiceStateUsage) mServiceUsages.get(key);
				sb.append(su.toXmlString(key));
			}
		}
		sb.append("</services>\n");		
		sb.append("</report>\n");
		return sb.toString();
	}

	public String getUid() {
		return mUid;
	}

	public void setUid(String uid) {
		mUid = uid;
	}
	
	/**
	 * True while a screen-on interval is open, meaning mScreenOnStartTime is nonzero.
	 */
	public boolean isScreenOn() {
		return mScreenOnStartTime > 0;
	}
	
	public boolean isGpsOn() {
		return mGpsOnStartTime > 0;
	}
	
    /**
     * Returns null when no usage has been recorded for that state.
     */
    public ServiceStateUsage getServiceStateUsage(int key) {
    	return mServiceUsages.get(new Integer(key));
    }
    
    /**
     * Returns the live map, so changes made through it alter this report.
     */
    public Hashtable<Integer, ServiceStateUsage> getServiceStateUsages() {
    	return mServiceUsages;
    }

    /**
     * Writes the uid, start date, the ten battery longs, the int start level and the screen longs.
     * Next come an entry count and, for each entry, its key, byte length and bytes. The GPS longs
     * come last. Any exception is logged and null is returned; writeUTF throws on a null uid, so a
     * report without a uid serializes to null.
     */
    @Override
    public byte[] toByteArray() {
        byte[] buf = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(baos);
            
            os.writeUTF(mUid);
            os.writeLong(mStartDate);
            
            os.writeLong(mBatteryDischargeStartTime);
            os.writeLong(mBatteryDischargeTotalTime);
    		os.writeLong(mBatteryDischargeStartLevel);
    		os.writeLong(mBatteryDischargeDelta);

    		os.writeLong(mBatteryChargingStartTime);
    		os.writeLong(mBatteryChargingTotalTime);
    		os.writeLong(mBatteryChargingStartLevel);
    		os.writeLong(mBatteryChargingDelta);

    		os.writeLong(mBatteryFullStartTime);
    		os.writeLong(mBatteryFullTotalTime);
    		
    		os.writeInt(mBatteryStartLevel);
    		
    		os.writeLong(mScreenOnStartTime);
            os.writeLong(mScreenOnTotalTime);
            
            
    		if (mServiceUsages != null) {
	            Set<Integer> set = mServiceUsages.keySet();
	            os.writeInt(set.size());
	            for(Integer k : set) {
	            	os.writeInt(k);
	            	ServiceStateUsage su = mServiceUsages.get(k);
	            	byte[] buffer = su.toByteArray();
	            	os.writeInt(buffer.length);
	            	os.write(buffer);
	            }
    		} else {
    			os.writeInt(0);
    		}

    		// The GPS fields follow the service entries, so fromByteArray must read them only
    		// after reading every entry.
    		os.writeLong(mGpsOnStartTime);
            os.writeLong(mGpsOnTotalTime);

            buf = baos.toByteArray();
        } catch(Exception _e) {
        	BralatroTools.logException(this.getClass().getName(),_e);
        }
        return buf;
    }

    /**
     * Reads the fields back in the order toByteArray wrote them. On an exception the failure is
     * logged, fields read before the failure keep their new values, and the rest keep their old
     * ones.
     */
    @Override
    public void fromByteArray(byte[] inData) {
        ByteArrayInputStream bais = null;
        DataInputStream is = null;
        try{
            bais = new ByteArrayInputStream(inData);
            is = new DataInputStream(bais);

            mUid = is.readUTF();
            mStartDate = is.readLong();
            
            mBatteryDischargeStartTime = is.readLong();
            mBatteryDischargeTotalTime = is.readLong();
    		mBatteryDischargeStartLevel = is.readLong();
    		mBatteryDischargeDelta = is.readLong();

    		mBatteryChargingStartTime = is.readLong();
    		mBatteryChargingTotalTime = is.readLong();
    		mBatteryChargingStartLevel = is.readLong();
    		mBatteryChargingDelta = is.readLong();

    		mBatteryFullStartTime = is.readLong();
    		mBatteryFullTotalTime = is.readLong();
    		
    		mBatteryStartLevel = is.readInt();

    		mScreenOnStartTime = is.readLong();
            mScreenOnTotalTime = is.readLong();
            
    		int serviceUsages = is.readInt();
    		// A fresh map replaces any existing one, so entries are never merged with earlier
    		// contents.
    		mServiceUsages = new Hashtable<Integer, ServiceStateUsage>();
    		for(int i=0;i<serviceUsages;i++) {
                Integer key = is.readInt();
                // Each entry carries a length prefix, and its bytes are decoded by the
                // ServiceStateUsage byte-array constructor.
                int bufSize = is.readInt();
                byte[] buffer = new byte[bufSize];
                is.read(buffer);
                ServiceStateUsage su = new ServiceStateUsage(buffer);
                mServiceUsages.put(key, su);
    		}
    		
    		mGpsOnStartTime = is.readLong();
            mGpsOnTotalTime = is.readLong();

        } catch(Exception _e) {
        	BralatroTools.logException(this.getClass().getName(),_e);
        }
    }
}
