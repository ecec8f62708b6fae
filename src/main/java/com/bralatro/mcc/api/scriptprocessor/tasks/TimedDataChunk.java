/*
 * Records one measured slice of a transfer, with its timestamp, duration and byte count, and works
 * out a speed in bytes per second when it is built. The running total is set separately and
 * appears only in the CSV line, whose columns follow csvHeaderString.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;

/**
 * A data chunk just holds a timestamp and number of bytes transferred in a small
 * duration of time.
 * 
 * Think of this as a wrapper class for these values
 */
public final class TimedDataChunk implements Serializable{

	private static final long serialVersionUID = -8799223177300914785L;
	
	private long mDuration = 0;
	private long mBytes = 0;
	private long mSpeed = 0;
	private long mTimestamp = 0;

	private long mTotalBytes = 0;
	
	private String mServicePointJsonString = null;
	
	public TimedDataChunk(long timestamp, long duration, long bytes, String servicePoint){
		mTimestamp = timestamp;
		mDuration = duration;
		mBytes = bytes;
		if (duration > 0){
			// Multiplying by 1000 turns bytes per millisecond into bytes per second, so 50000
			// bytes in 200 ms gives 250000; a zero or negative duration gives a speed of 0 instead
			// of a division.
			mSpeed = (long) (bytes * 1000.0 / duration);
		} else {
			mSpeed = 0;
		}
		
		mServicePointJsonString = servicePoint;
		
	}
	
	/**
	 * Copies the measured fields and the service point; the total starts at 0 here and needs
	 * setTotalBytes.
	 */
	public TimedDataChunk(TimedDataChunk dataChunk){
		mTimestamp = dataChunk.getTimestamp();
		mDuration = dataChunk.getDuration();
		mSpeed = dataChunk.getSpeed();
		mBytes = dataChunk.getBytes();
		mServicePointJsonString = dataChunk.getServicePointJsonString();
	}
	
	public void setTotalBytes(long bytes){
		mTotalBytes = bytes;
	}
	
	public final long getTimestamp(){
		return mTimestamp;
	}
	
	public final long getDuration(){
		return mDuration;
	}
	
	public final long getBytes(){
		return mBytes;
	}
	
	public final long getSpeed(){
		return mSpeed;
	}
	
	@Override
	public final String toString(){
		String result = "";
		
		// Multiplying the speed by 8 and dividing by 1000 gives kilobits per second, so 250000
		// bytes/s shows as 2000 kbps; the integer division happens before rounding.
		result += ((mBytes) + " bytes" + " in " + mDuration + " ms" + " - " + BralatroTools.round((long)(mSpeed * 8L / 1000L), 2) + " kbps");
		
		return result;
	}
	
	public final String toCsvString(){
		String result = "";
		
		// Fields are written in the order of csvHeaderString: timestamp, total, size, duration,
		// speed and kbps.
		result += (mTimestamp + "," + mTotalBytes + "," + mBytes + "," + mDuration + "," + mSpeed + "," + BralatroTools.round((long)(mSpeed * 8L / 1000L), 2));

		return result;
	}
	
	public final String getServicePointJsonString(){
		return mServicePointJsonString;
	}
	
	public final static String csvHeaderString(){
		String result = "Timestamp,Total Size,Size,Duration,Speed,Kbps";
		return result;
	}
}
