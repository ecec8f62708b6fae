/*
 * Holds the settings every scripted test shares (order, timeout, label, duration) and lets them be
 * set from XML attribute strings. Tests sort by order, so a TreeSet of them iterates in ascending
 * order; subclasses add their own fields and may scale the totals.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

public abstract class BaseTest implements Comparable<BaseTest> {
	private int mOrder;
	private long mTimeout;
	private String mLabel;
	private long mDuration;
	
	public BaseTest() {
		mOrder = 0;
		mTimeout = 0;
		mLabel = null;
		mDuration = 0;
	}
	
	public int getOrder() {
		return mOrder;
	}

	public void setOrder(int order) {
		mOrder = order;
	}
	
	public void setOrder(String order) {
		setOrder(tryParseInt(order));
	}

	public long getTimeout() {
		return mTimeout;
	}
	
	public void setTimeout(long timeout) {
		mTimeout = timeout;
	}
	
	public void setTimeout(String timeout) {
		setTimeout(tryParseLong(timeout));
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String mlabel) {
		this.mLabel = mlabel;
	}
	
	public long getDuration() {
		return mDuration;
	}
	
	public void setDuration(long duration) {
		mDuration = duration;
	}
	
	public void setDuration(String duration) {
		setDuration(tryParseLong(duration));
	}
	
	/**
	 * Returns 0 for null, blank or non-numeric text, since Integer.parseInt throws
	 * NumberFormatException for each, so a missing attribute becomes 0.
	 */
	public int tryParseInt(String aString) {
		int parsedInt=0;
		try {
			parsedInt=Integer.parseInt(aString);
		} 
		catch (NumberFormatException e) {
			parsedInt = 0;
		}
		
		return parsedInt;
	}
	
	public long tryParseLong(String aString) {
		long parsedLong=0;
		try {
			parsedLong=Long.parseLong(aString);
		} 
		catch (NumberFormatException e) {
			parsedLong = 0;
		}
		
		return parsedLong;
	}
	
	/**
	 * Only "true", in any letter case, gives true; "1" or "yes" give false.
	 */
	public boolean tryParseBoolean(String aString) {
		return Boolean.parseBoolean(aString);
	}
	
	@Override
	public String toString() {
		return this.getClass().getName() + " (order=" + mOrder + "  timeout=" + mTimeout + 
				" label=" + mLabel + " duration=" + mDuration + " timeout=" + mTimeout + ")";
	}

	/**
	 * Ascending by order; equal orders compare as 0.
	 */
	@Override
	public int compareTo(BaseTest another) {
		return mOrder-another.mOrder;
	}
	
	public long getTotalDuration()
	{
		return mDuration;
	}
	
	public long getTotalTimeout()
	{
		return mTimeout;
	}
}
