/*
 * Tracks battery state over days: each status update goes to the current day's DailyBatteryUsage.
 * When the day of month changes, that day is stored in a table keyed by its start timestamp and a
 * fresh one begins. The table holds at most 30 days and evicts the smallest key first. Rate
 * methods divide accumulated time by accumulated level change across stored days plus the current
 * one. The three start-time fields record when the latest charging, discharging and full periods
 * began.
 */
package com.bralatro.mcc.api.batterymonitor;

import android.os.BatteryManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ListIterator;

public class BatteryMonitor implements Serializable {
	
	private static final long serialVersionUID = 3325930964231594799L;
	private String mTechnology = null;
	/**
	 * Wall-clock milliseconds of the most recent change into each state; 0 until that state is
	 * first seen.
	 */
	private long mLatestChargeStartTime = 0L;
	private long mLatestDischargeStartTime = 0L;
	private long mLatestFullStartTime = 0L;
	/**
	 * -1 matches no BatteryManager status value, so the first update always counts as a change.
	 */
	private int mStatus = -1;
	
	private DailyBatteryUsage mCurrentDailyBatteryUsage;
	/**
	 * Holds finished days only, keyed by each day's start timestamp; the current day joins it only
	 * on rollover.
	 */
	private Hashtable<Long, DailyBatteryUsage> mBatteryDataCollection;
	
	public BatteryMonitor() {
		super();
		long id = System.currentTimeMillis();
		mCurrentDailyBatteryUsage = new DailyBatteryUsage(id);
		
		mBatteryDataCollection = new Hashtable<Long, DailyBatteryUsage>();
	}
	
	/**
	 * Returns true only when this update crossed into a new day of month. In that case the update
	 * is applied to the outgoing day before it is stored, and again to the new day, so both end on
	 * the same reading.
	 */
	public boolean updateBatteryInfo(int status, int level, int source, int temperature, String technology) {
		boolean monitorReset = false;
		
		Calendar c = Calendar.getInstance();
		
		mTechnology = technology;
		
		// Treat charging at level 100 as full
		if ((status == BatteryManager.BATTERY_STATUS_CHARGING) && (level == 100)) {
			status = BatteryManager.BATTERY_STATUS_FULL;
		}
		
		// Start times move only on a status change, so repeated updates with the same status keep
		// the original start. Statuses other than these three update mStatus but set no timestamp.
		if (mStatus != status) {
			mStatus = status;
			if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
				mLatestChargeStartTime = System.currentTimeMillis();
			} else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
				mLatestDischargeStartTime = System.currentTimeMillis();
			} else if (status == BatteryManager.BATTERY_STATUS_FULL) {
				mLatestFullStartTime = System.currentTimeMillis();
			}
		}

		// Eviction runs before a possible insert, so the table goes from 30 to 29 and back to 30
		// at most. When the table is full, the oldest day is dropped even on updates that add
		// nothing.
		if(mBatteryDataCollection.size() == 30) {
			removeOldestBatteryDataCollection();
		}

		int datenow = c.get(Calendar.DAY_OF_MONTH);
		if(datenow != mCurrentDailyBatteryUsage.getDayOfMonth()) {
			monitorReset = true;
			// update the previous day with the latest state before storing it
			mCurrentDailyBatteryUsage.updateBatteryInfo(status, level, source, temperature);
			mBatteryDataCollection.put(mCurrentDailyBatteryUsage.getStartDate(), mCurrentDailyBatteryUsage);
			resetBatteryInfo();	
		} 
		
		// updating current batterystatus
		mCurrentDailyBatteryUsage.updateBatteryInfo(status, level, source, temperature);
		
		return monitorReset;
	}

	public void updateScreenState(boolean isON) {
		mCurrentDailyBatteryUsage.updateScreenInfo(isON);
	}

	public DailyBatteryUsage getCurrentDailyBatteryUsage() {
		return mCurrentDailyBatteryUsage;
	}

	public Hashtable<Long, DailyBatteryUsage> getBatteryDataCollection() {
		return mBatteryDataCollection;
	}
	
	@SuppressWarnings("unchecked")
	private ArrayList<Long> getSortedKeys() {
		ArrayList al = new ArrayList(mBatteryDataCollection.keySet());
		Collections.sort(al);
		return al;
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public String printDataCollection() {
		ListIterator li = getSortedKeys().listIterator();
		String s = "DateTimestamp | DischargeDelta | ChargeDelta(AC) | ChargeDelta(USB) | TotalDischargeTime | TotalChargeTime(AC) | TotalChargeTime(USB) | TotalFullTime |\tTemperature | TechnologyNumberOfTimesON | TotalScreenONTime\n\n";
		while (li.hasNext()) {
			DailyBatteryUsage dailyBatteryUsage = mBatteryDataCollection.get(li.next());
			s += dailyBatteryUsage.getStartDate() + " \t " + dailyBatteryUsage.getDischargingDelta() + " \t " + dailyBatteryUsage.getACChargingDelta() + " \t " +
			dailyBatteryUsage.getUSBChargingDelta() + " \t " + dailyBatteryUsage.getTotalDischargedTime() + " \t " + dailyBatteryUsage.getTotalACChargedTime() + " \t " +
			dailyBatteryUsage.getTotalUSBChargedTime() + " \t " + dailyBatteryUsage.getTotalFullTime() + "\t " + dailyBatteryUsage.getTemperature() + "\t " +
			dailyBatteryUsage.getNumberOfTimesScreenON() + "\t " + dailyBatteryUsage.getTotalTimeScreenON() + "\t " + mTechnology + "\n";
		}
		return s;
	}

	/**
	 * Adds every stored day's AC charge delta to the current day's, without any filtering.
	 */
	public int getACTotalChargeDelta() {
		Enumeration<Long> e = mBatteryDataCollection.keys();
		int tcd = 0;
		while(e.hasMoreElements()) {
			DailyBatteryUsage dailyBatteryUsage = mBatteryDataCollection.get(e.nextElement());
			tcd += dailyBatteryUsage.getACChargingDelta();
		}
		tcd += mCurrentDailyBatteryUsage.getACChargingDelta();
		return tcd;
	}

	/**
	 * Stored days count only if both their AC time and delta are positive, but the current day's
	 * values are always added. The quotient is a long division done before the float cast, so time
	 * 10 over delta 4 gives 2.0. With no positive delta the rate stays 0.
	 */
	public float getACChargeRateOfMonth() {
		Enumeration<Long> e = mBatteryDataCollection.keys();
		long avgTotalACChargeTime = 0L;
		long avgACChargeDelta = 0L;
		float rate = 0.0f;
		while(e.hasMoreElements()) {
			DailyBatteryUsage dailyBatteryUsage = mBatteryDataCollection.get(e.nextElement());
			long dACChargeTime = dailyBatteryUsage.getTotalACChargedTime();
			long dACChargeDelta = dailyBatteryUsage.getACChargingDelta();
			if(dACChargeTime > 0 && dACChargeDelta > 0) {
				avgTotalACChargeTime += dACChargeTime;
				avgACChargeDelta += dACChargeDelta;
			}
		}
		avgTotalACChargeTime += mCurrentDailyBatteryUsage.getTotalACChargedTime();
		avgACChargeDelta += mCurrentDailyBatteryUsage.getACChargingDelta();
		if (avgACChargeDelta > 0L) {
			rate = (float) (avgTotalACChargeTime/avgACChargeDelta);
		}
		return rate;
	}
	
	/**
	 * Same calculation as getACChargeRateOfMonth, applied to USB charging time and delta.
	 */
	public float getUSBChargeRateOfMonth() {
		Enumeration<Long> e = mBatteryDataCollection.keys();
		long avgTotalUSBChargeTime = 0L;
		long avgUSBChargeDelta = 0L;
		float rate = 0.0f;
		while(e.hasMoreElements()) {
			DailyBatteryUsage dailyBatteryUsage = mBatteryDataCollection.get(e.nextElement());
			long dUSBChargeTime = dailyBatteryUsage.getTotalUSBChargedTime();
			long dUSBChargeDelta = dailyBatteryUsage.getUSBChargingDelta();
			if(dUSBChargeTime > 0 && dUSBChargeDelta > 0) {
				avgTotalUSBChargeTime += dUSBChargeTime;
				avgUSBChargeDelta += dUSBChargeDelta;
			}
		}
		avgTotalUSBChargeTime += mCurrentDailyBatteryUsage.getTotalUSBChargedTime();
		avgUSBChargeDelta += mCurrentDailyBatteryUsage.getUSBChargingDelta();
		if (avgUSBChargeDelta > 0L) {
			rate = (float) (avgTotalUSBChargeTime/avgUSBChargeDelta);
		}
		return rate;
	}
	
	/**
	 * Uses the newest stored day, not the current one. Returns 0 when nothing is stored yet or
	 * when that day's discharge delta is not positive.
	 */
	public float getDischargeRateOfLastDay() {
		ArrayList<Long> al = getSortedKeys();
		float rate = 0.0f;
		if(al.size() > 0) {
			DailyBatteryUsage dailyBatteryUsage = mBatteryDataCollection.get(al.get(al.size()-1));
			long dischargeDelta = dailyBatteryUsage.getDischargingDelta();
			long totalDischargeTime = dailyBatteryUsage.getTotalDischargedTime();
			if (dischargeDelta > 0L) {
				rate = (float) (totalDischargeTime/dischargeDelta);
			}
		}
		return rate;
	}

	/**
	 * Same filtering and long division as the AC rate, over discharge time and delta.
	 */
	public float getDischargeRateOfMonth() {
		Enumeration<Long> e = mBatteryDataCollection.keys();
		long avgTotalDischargeTime = 0L;
		long avgDischargeDelta = 0L;
		float rate = 0.0f;
		while(e.hasMoreElements()) {
			DailyBatteryUsage dailyBatteryUsage = mBatteryDataCollection.get(e.nextElement());
			long dDischargeTime = dailyBatteryUsage.getTotalDischargedTime();
			long dDischargeDelta = dailyBatteryUsage.getDischargingDelta();
			if(dDischargeTime > 0 && dDischargeDelta > 0) {
				avgTotalDischargeTime += dDischargeTime;
				avgDischargeDelta += dDischargeDelta;
			}
		}
		avgTotalDischargeTime += mCurrentDailyBatteryUsage.getTotalDischargedTime();
		avgDischargeDelta += mCurrentDailyBatteryUsage.getDischargingDelta();
		if (avgDischargeDelta > 0L) {
			rate = (float) (avgTotalDischargeTime/avgDischargeDelta);
		}
		return rate;
	}
	
	public int getOverallCollectedDataSize() {
		return mBatteryDataCollection.size();
	}
	
	/**
	 * The new day's start time becomes its key when the day is later stored.
	 */
	private void resetBatteryInfo() {
		long id = System.currentTimeMillis();
		mCurrentDailyBatteryUsage = new DailyBatteryUsage(id);
	}

	private void removeOldestBatteryDataCollection() {
		ArrayList<Long> sorted = getSortedKeys();
		mBatteryDataCollection.remove(sorted.get(0));
	}

	public String getTechnology() {
		return mTechnology;
	}


    public long getLastChargeStartTime() {
        return mLatestChargeStartTime;
    }
    
    public long getLastDischargeStartTime() {
        return mLatestDischargeStartTime;
    }


    public long getLastFullStartTime() {
        return mLatestFullStartTime;
    }
}
