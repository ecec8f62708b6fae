/*
 * Stores the time of day, day of week and date of a wait step as strings and works out how many
 * milliseconds remain until that moment. A time of day in H:M:S form is required. A Y-M-D date
 * then fixes the day outright; otherwise a weekday name picks the next such day, and otherwise the
 * next occurrence of that time is used. getWaitUntilDuration also stores a readable form of the
 * target in mWaitUntilString, which getWaitUntilString reads after recomputing it.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.Calendar;

/**
 * This class holds the data relating to a wait task
 */
public class WaitUntil extends BaseTest{
	
	private String mWaitUntilString;
	private String mTimeOfDayString;
	private String mDayOfWeekString;
	private String mDateString;
	
	public WaitUntil(){
		
	}
	
	/**
	 * Null or empty input stores the marker "Invalid", which getWaitUntilDuration treats the same
	 * as an unset value.
	 */
	public void setTimeOfDay(String timeOfDay){
		try {
			if (timeOfDay == null || timeOfDay.length() == 0){
				mTimeOfDayString = "Invalid";
			} else {
				mTimeOfDayString = timeOfDay;
			}
		} catch (Exception e){
			mTimeOfDayString = "Invalid";
		}
	}
	
	public void setDayOfWeek(String dayOfWeek){
		try {
			if (dayOfWeek == null || dayOfWeek.length() == 0){
				mDayOfWeekString = "Invalid";
			} else {
				mDayOfWeekString = dayOfWeek;
			}
		} catch (Exception e){
			mDayOfWeekString = "Invalid";
		}
	}
	
	public void setDate(String date){
		try {
			if (date == null || date.length() == 0){
				mDateString = "Invalid";
			} else {
				mDateString = date;
			}
		} catch (Exception e){
			mDateString = "Invalid";
		}
	}

	public String getTimeOfDay(){
		return mTimeOfDayString;
	}
	
	public String getDayOfWeek(){
		return mDayOfWeekString;
	}
	
	public String getDate(){
		return mDateString;
	}
	
	
	public String getWaitUntilString(){
		// Called for its side effect of refreshing mWaitUntilString; if no usable time of day is
		// set, the field keeps its earlier value or null.
		getWaitUntilDuration();
		return mWaitUntilString;
	}
	
	public long getWaitUntilDuration(){
		// Stays -1 when no usable time of day is set or when a given date has already passed.
		long waitUntil = -1;

		Calendar cal = Calendar.getInstance();

		// Both names refer to the same Calendar object, so the current time has to be read before
		// any set call changes it.
		Calendar waitUntilCal = cal;

		long currentTimeInMillis = waitUntilCal.getTimeInMillis();

		if (mTimeOfDayString != null && !mTimeOfDayString.equalsIgnoreCase("Invalid")) {

			// We have a time of day
			String splitTimeString[] = mTimeOfDayString.split(":");
			// With fewer than three colon-separated parts nothing is done and -1 is returned; a
			// non-numeric part makes Integer.parseInt throw NumberFormatException out of this
			// method.
			if (splitTimeString != null && splitTimeString.length >= 3) {
				int hours = Integer.parseInt(splitTimeString[0]);
				int minutes = Integer.parseInt(splitTimeString[1]);
				int seconds = Integer.parseInt(splitTimeString[2]);

				waitUntilCal.set(Calendar.HOUR_OF_DAY, hours);
				waitUntilCal.set(Calendar.MINUTE, minutes);
				waitUntilCal.set(Calendar.SECOND, seconds);
				
				int systemDay = -1;

				// A date takes priority over the day of week; a date with fewer than three
				// dash-separated parts falls through to the daily case below, because systemDay
				// stays -1.
				if (mDateString != null && !mDateString.equalsIgnoreCase("Invalid")) {
					/*
					 * We have a date string but we need to check it is the
					 * correct format
					 */

					String splitDateString[] = mDateString.split("-");
					if (splitDateString != null && splitDateString.length >= 3) {
						int year = Integer.parseInt(splitDateString[0]);
						// Calendar months count from 0, so a month field of 3 becomes 2.
						int month = Integer.parseInt(splitDateString[1]) - 1;
						int date = Integer.parseInt(splitDateString[2]);

						// The time of day set above is kept; only the year, month and day change.
						waitUntilCal.set(year, month, date);

						waitUntil = waitUntilCal.getTimeInMillis() - currentTimeInMillis;
						if (waitUntil > 0) {
							mWaitUntilString = BralatroTools.utcToPrettyTimestamp(waitUntilCal.getTimeInMillis());
						} else {
							// We can't wait for a time that has already
						 	// occurred!
							waitUntil = -1;
						}

						return waitUntil;
					}
				} else if (mDayOfWeekString != null && !mDayOfWeekString.equalsIgnoreCase("Invalid")) {

					systemDay = systemDay(mDayOfWeekString);
				}

				if (systemDay > 0) {
					int currentDay = waitUntilCal.get(Calendar.DAY_OF_WEEK); 
					// Number of days forward to the target weekday, from 0 to 6, using Calendar's
					// 1 (Sunday) to 7 (Saturday); a target of Monday (2) seen from Wednesday (4)
					// gives (2 + 7 - 4) % 7 = 5.
					int daysUntilNext = (systemDay + 7 - currentDay) % 7;
					
					
					waitUntilCal.add(Calendar.DAY_OF_WEEK, daysUntilNext);
					waitUntil = waitUntilCal.getTimeInMillis()-currentTimeInMillis;
					// On the target weekday with the time already passed, daysUntilNext is 0 and
					// the difference is negative, so a week is added; a difference of exactly 0 is
					// kept.
					if (waitUntil < 0){
						waitUntilCal.add(Calendar.DAY_OF_WEEK, 7);
					}
					
					waitUntil = waitUntilCal.getTimeInMillis()-currentTimeInMillis;
					mWaitUntilString = BralatroTools.utcToPrettyTimestamp(waitUntilCal.getTimeInMillis());
				} else {
					waitUntil = waitUntilCal.getTimeInMillis()-currentTimeInMillis;
					// A time that has already passed today moves to tomorrow, so 08:00:00 asked at
					// 09:00 gives about 23 hours.
					if (waitUntil <= 0){
						waitUntilCal.add(Calendar.HOUR_OF_DAY, 24);
						waitUntil = waitUntilCal.getTimeInMillis()-currentTimeInMillis;
					}
					mWaitUntilString = BralatroTools.utcToPrettyTimestamp(waitUntilCal.getTimeInMillis());
				}
			}

		}

		return waitUntil;
	}

	/**
	 * Maps an English day name in any case to Calendar's day constant; any other text or null
	 * gives -1, which fails the systemDay > 0 check.
	 */
	private int systemDay(String dayString) {
		int systemDay = -1;

		if (dayString != null) {
			if (dayString.equalsIgnoreCase("sunday")) {
				systemDay = Calendar.SUNDAY;
			} else if (dayString.equalsIgnoreCase("monday")) {
				systemDay = Calendar.MONDAY;
			} else if (dayString.equalsIgnoreCase("tuesday")) {
				systemDay = Calendar.TUESDAY;
			} else if (dayString.equalsIgnoreCase("wednesday")) {
				systemDay = Calendar.WEDNESDAY;
			} else if (dayString.equalsIgnoreCase("thursday")) {
				systemDay = Calendar.THURSDAY;
			} else if (dayString.equalsIgnoreCase("friday")) {
				systemDay = Calendar.FRIDAY;
			} else if (dayString.equalsIgnoreCase("saturday")) {
				systemDay = Calendar.SATURDAY;
			}
		}

		return systemDay;
	}
}
