package com.bralatro.mcc.api.batterymonitor;

import android.os.BatteryManager;

import java.io.Serializable;
import java.util.Calendar;

/**
 * One day of battery and screen statistics, fed by repeated updateBatteryInfo and updateScreenInfo
 * calls. Every running period works the same way: a start field of 0 means "not in progress", and
 * each update adds the time since the start to a total, then restarts from now.
 */
public class DailyBatteryUsage implements Serializable {
	private static final long serialVersionUID = -2291808069760043838L;
	
	/**
	 * Only getDayOfMonth reads this as a date; it is never changed after construction.
	 */
	private long mStartDate = 0; // The UTC  millisecond time for this day so we know which day this Daily stat relates to  
	
	// Screen ON varialbles
	private int mNumberOfTimesScreenOn = 0; // The number of times that the screen was turned ON during the day
	private long mScreenTurnedOnStartTime = 0; // The time that the screen was last TURNED ON (milliseconds)
	private long mTotalScreenOnTime = 0; // The total time that the screen was ON during the day (in milliseconds)
	
	// Charging
	private long mACChargingStartTime = 0; // The time that AC charging started so that we know how much time has elapsed
	private long mACTotalChargingTime = 0; // Total time that the device was AC charged for
	private long mACChargingStartLevel = 0; // The battery percentage when charging started
	private long mACChargingDelta = 0; // The difference in percentage between start and finish of charge times
	
	private long mUSBChargingStartTime = 0; // The time that USB charging started so that we know how much time has elapsed
	private long mUSBTotalChargingTime = 0; // Total time that the device was USB charged for
	private long mUSBChargingStartLevel = 0; // The battery percentage when charging started
	private long mUSBChargingDelta = 0; // The difference in percentage between start and finish of charge times
	
	private long mDischargingStartTime = 0; // The time (UTC ms) that battery discharging started
	private long mTotalDischargingTime = 0; // Total number of milliseconds that the device was discharging for
	private long mDischargingStartLevel = 0; // The battery level at the time of starting discharging
	private long mDischargingDelta = 0; // The difference in percentage between start and finish of discharge times
	
	private long mFullChargedStartTime = 0; // The time (UTC ms) that battery fully charged
	private long mTotalFullChargedTime = 0; // Total number of milliseconds that the device was fully charged for
	
	private int mCurrentBatteryLevel = 0; // The current percentage of battery level available
	/**
	 * -1 means no updateBatteryInfo call has happened yet.
	 */
	private int mCurrentBatteryState = -1; // The current battery state (charging, discharging etc)
	private int mCurrentPowerSource = -1; // The current power source (AC, USB etc)
	
	private int mCurrentTemperature = 0; // The current temperature of the battery
	
	public static final String MOBILE_FULL = "com.example.MOBILE_FULL";
	public static final String MOBILE_DISCHARGING = "com.example.MOBILE_DISCHARGING";
	public static final String MOBILE_CHARGING = "com.example.MOBILE_CHARGING";
	
	public DailyBatteryUsage(long startDate) {
		mStartDate = startDate;
	}
	
	public int getDayOfMonth() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mStartDate);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Time is added even when isON repeats, because each call closes the open span and starts a
	 * new one. A start time of 0 means the screen was off: turning it on counts once and adds no
	 * time.
	 */
	public void updateScreenInfo(boolean isON) {
		long now = System.currentTimeMillis();
		
		if (isON) {
			if (mScreenTurnedOnStartTime == 0) {
				mNumberOfTimesScreenOn++;
			} else if (now-mScreenTurnedOnStartTime > 0) {
				mTotalScreenOnTime += now-mScreenTurnedOnStartTime;
			}
			
			mScreenTurnedOnStartTime = now;
		} else {
			if (mScreenTurnedOnStartTime > 0 && now-mScreenTurnedOnStartTime > 0) {
				mTotalScreenOnTime += now-mScreenTurnedOnStartTime; // How long was the screen ON for?
			} 
			
			mScreenTurnedOnStartTime = 0;
		}
	}
	
	/**
	 * Each call closes and restarts only the period that matches status, and folds any other open
	 * periods into their totals. A start level of 0 doubles as "not tracking", so a real 0% level
	 * is treated as no start.
	 */
	public void updateBatteryInfo(int status, int level, int usbPlugged, int temperature) {
		mCurrentBatteryLevel = level; // Save value given that we may need it soon enough
		mCurrentBatteryState = status; 
		mCurrentPowerSource = usbPlugged;
		mCurrentTemperature = temperature;
		
		long now = System.currentTimeMillis();
		
		/*
		 * BATTERY_PLUGGED_AC where it is == 1 and 
		 * BATTERY_PLUGGED_USB where it == 2
		 */
		
		if (status == BatteryManager.BATTERY_STATUS_CHARGING) { // Device is charging
			
			// 1 and 2 are the AC and USB values of the plugged extra; any other value updates
			// neither charger.
			if (usbPlugged == 1) {
				
				// if mACChargingStartTime is 0 then this is the first run so update
				// if mACChargingStartTime > 0 then check the time, if < 0 then STORE the more positive value. 
				if (mACChargingStartTime == 0) {
					mACChargingStartTime = now;
				} else {
					// A clock that went backwards adds nothing, but the start time still moves, so
					// later spans are measured from the new time.
					if (now-mACChargingStartTime > 0) {
						mACTotalChargingTime += now-mACChargingStartTime;
					}
					
					mACChargingStartTime = now; // We can still set this even if we don't update our running total for reporting purposes
				}
				
				if (mACChargingStartLevel == 0) {
					mACChargingStartLevel = level;
				} else {
					// Only a rise is added. For example, start 40 and now 47 adds 7, while a drop
					// to 39 adds nothing.
					if (level-mACChargingStartLevel > 0) {
						mACChargingDelta += level-mACChargingStartLevel;
					}
					
					mACChargingStartLevel = level;
				}
				
				// If mUSBChargingStartTime > 0 it means we charged the device using USB and then switched to AC power
				// we need to be sure that we store this usb charge time. Same thing for mUSBChargingStartLevel
				if (mUSBChargingStartTime > 0) {
					if (now-mUSBChargingStartTime > 0) {
						mUSBTotalChargingTime += now-mUSBChargingStartTime;
					}
					mUSBChargingStartTime = 0; // zero it out since we just finished storing the time info
				}
				
				if (mUSBChargingStartLevel > 0) {
					if (level-mUSBChargingStartLevel > 0) {
						mUSBChargingDelta += level-mUSBChargingStartLevel;
					}
					mUSBChargingStartLevel = 0; // Zero it out since we just finished storing the level info
				}
			} else if (usbPlugged == 2) {
				if (mUSBChargingStartTime == 0) {
					mUSBChargingStartTime = now;
				} else {
					if (now-mUSBChargingStartTime > 0) {
						mUSBTotalChargingTime += now-mUSBChargingStartTime;
					}
					
					mUSBChargingStartTime = now;
				}
				
				if (mUSBChargingStartLevel == 0) {
					mUSBChargingStartLevel = level;
				} else {
					if (level-mUSBChargingStartLevel > 0) {
						mUSBChargingDelta+= level-mUSBChargingStartLevel;
					}
					
					mUSBChargingStartLevel = level;
				}
				
				if (mACChargingStartTime > 0) {
					if (now-mACChargingStartTime > 0) {
						mACTotalChargingTime += now-mACChargingStartTime;
					}
					mACChargingStartTime = 0;
				}
				
				if (mACChargingStartLevel > 0) {
					if (level-mACChargingStartLevel > 0) {
						mACChargingDelta += level-mACChargingStartLevel;
					}
					
					mACChargingStartLevel = 0;
				}
			}
			
			// This means that we just started charging, but we were previously discharging
			// since we've started charging then lets zero out the discharging level and time
			 
			if (mDischargingStartTime > 0) {
				if (now-mDischargingStartTime > 0) {
					mTotalDischargingTime += now-mDischargingStartTime;
				}
				
				mDischargingStartTime = 0; // We no longer need to track discharging. Zero out
			}
			
			if (mDischargingStartLevel > 0) { 
				if (mDischargingStartLevel-level > 0) {
					mDischargingDelta += mDischargingStartLevel-level;
				}
				
				mDischargingStartLevel = 0; // Zero out discharge level.
			}
			
			if (mFullChargedStartTime > 0) {
				if (now-mFullChargedStartTime > 0) {
					mTotalFullChargedTime += now-mFullChargedStartTime;
				}
				
				mFullChargedStartTime = 0;
			}
		} else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING
				|| status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {  // Device is discharging or not charging
			
			
			if (mDischargingStartTime == 0) {
				mDischargingStartTime = now;
			} else {
				
				if (now-mDischargingStartTime > 0) {
					mTotalDischargingTime += now-mDischargingStartTime;
				}	
				
				mDischargingStartTime = now;
			}
			
			if (mDischargingStartLevel == 0) {
				mDischargingStartLevel = level;
			} else {
				if (mDischargingStartLevel-level > 0) {
					mDischargingDelta += mDischargingStartLevel-level;
				}
				
				mDischargingStartLevel = level;
			}
			
			if (mACChargingStartTime > 0) {
				if (now-mACChargingStartTime > 0) {
					mACTotalChargingTime += now-mACChargingStartTime;
				}	
				
				mACChargingStartTime = 0;
			}
			
			// Any rise since the last charging update is credited to charging before tracking
			// stops.
			if (mACChargingStartLevel > 0) {
				if (level-mACChargingStartLevel > 0) {
					mACChargingDelta += level-mACChargingStartLevel;
				}
				
				mACChargingStartLevel = 0;
			}
			
			if (mUSBChargingStartTime > 0) {
				if (now-mUSBChargingStartTime > 0) {
					mUSBTotalChargingTime += now-mUSBChargingStartTime;
				}	
				
				mUSBChargingStartTime = 0;
			}
			
			if (mUSBChargingStartLevel > 0) {
				if (level-mUSBChargingStartLevel > 0) {
					mUSBChargingDelta +=level-mUSBChargingStartLevel;
				}
				
				mUSBChargingStartLevel = 0;
			}
			
			if (mFullChargedStartTime > 0) {
				if (now-mFullChargedStartTime > 0) {
					mTotalFullChargedTime += now-mFullChargedStartTime;
				}
				
				mFullChargedStartTime = 0;
			}
		} else if (status == BatteryManager.BATTERY_STATUS_FULL) {
			if (mFullChargedStartTime == 0) {
				mFullChargedStartTime = now;
			} else {
				if (now-mFullChargedStartTime > 0) {
					mTotalFullChargedTime += now-mFullChargedStartTime;
				}
				
				mFullChargedStartTime = now;
			}
			
			if (mACChargingStartTime > 0) {
				if (now-mACChargingStartTime > 0) {
					mACTotalChargingTime += now-mACChargingStartTime;
				}	
				
				mACChargingStartTime = 0;
			}
			
			if (mACChargingStartLevel > 0) {
				if (level-mACChargingStartLevel > 0) {
					mACChargingDelta += level-mACChargingStartLevel;
				}
				
				mACChargingStartLevel = 0;
			}
			
			if (mUSBChargingStartTime > 0) {
				if (now-mUSBChargingStartTime > 0) {
					mUSBTotalChargingTime += now-mUSBChargingStartTime;
				}	
				
				mUSBChargingStartTime = 0;
			}
			
			if (mUSBChargingStartLevel > 0) {
				if (level-mUSBChargingStartLevel > 0) {
					mUSBChargingDelta += level-mUSBChargingStartLevel;
				}
				
				mUSBChargingStartLevel = 0;
			}
			
			if (mDischargingStartTime > 0) {
				if (now-mDischargingStartTime > 0) {
					mTotalDischargingTime += now-mDischargingStartTime;
				}	
				
				mDischargingStartTime = 0;
			}
			
			if (mDischargingStartLevel > 0) {
				if (mDischargingStartLevel-level > 0) {
					mDischargingDelta += mDischargingStartLevel-level; 
				}
				
				mDischargingStartLevel = 0;
			}
		}
		
	}

	/**
	 * Includes the open span up to now; the getTotal methods return only closed spans.
	 */
	public long getElapsedACChargingTime() {
		long total = mACTotalChargingTime;
		
		if (mACChargingStartTime > 0) {
			total += System.currentTimeMillis()-mACChargingStartTime; 
		}
		
		return total;
	}
	
	public long getElapsedUSBChargingTime() {
		long total = mUSBTotalChargingTime;
		
		if (mUSBChargingStartTime > 0) {
			total += System.currentTimeMillis()-mUSBChargingStartTime;
		}	
		
		return total;
	}

	public long getElapsedDischargingTime() {
		long total = mTotalDischargingTime;
		
		if (mDischargingStartTime > 0) {
			total += System.currentTimeMillis()-mDischargingStartTime;
		}	
		
		return total;
	}

	public long getElapsedFullTime() {
		long total = mTotalFullChargedTime;
		
		if (mFullChargedStartTime > 0) {
			total += System.currentTimeMillis()-mFullChargedStartTime;

		}	
		
		return total;
	}
	
	public long getStartDate() {
		return mStartDate;
	}
	
	public long getTotalACChargedTime() {
		long total = mACTotalChargingTime;
		
		return total;
	}
	
	public long getACChargingDelta() {
		return mACChargingDelta;
	}

	public long getTotalUSBChargedTime() {
		long total = mUSBTotalChargingTime;
		
		return total;
	}

	public long getUSBChargingDelta() {
		return mUSBChargingDelta;
	}

	public long getTotalDischargedTime() {
		return mTotalDischargingTime;
	}
	
	public long getDischargingDelta() {
		return mDischargingDelta;
	}
	
	public long getTotalFullTime() {
		return mTotalFullChargedTime;
	}
	
	public int getBatteryLevel() {
		return mCurrentBatteryLevel;
	}
	
	public int getBatteryState() {
		return mCurrentBatteryState;
	}
	
	public int getCurrentPowerSource() {
		return mCurrentPowerSource;
	}
	
	public int getTemperature() {
		return mCurrentTemperature;
	}
	
	public int getNumberOfTimesScreenON() {
		return mNumberOfTimesScreenOn;
	}
	
	public long getTotalTimeScreenON() {
		return mTotalScreenOnTime;
	}
	
	@Override
	public String toString() {
		// Comma-separated order: start date, discharge, AC and USB deltas, then discharge, AC, USB
		// and full times.
		return mStartDate + ", " + mDischargingDelta +  ", " + mACChargingDelta + ", " + mUSBChargingDelta
				+ ", " + mTotalDischargingTime + ", " + mACTotalChargingTime + ", " + mUSBTotalChargingTime
				+ ", " + mTotalFullChargedTime;
	}
}
