/*
 * Holds a list of URLs to visit in turn, each with its own label and delay, kept in three parallel
 * lists that addUrl extends together so one index addresses all three.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

import java.util.ArrayList;

public class BrowserGroupTest extends BaseTest {
	private ArrayList<String> mLabels;
	private ArrayList<String> mUrls;
	private ArrayList<Integer> mDelays;
	
	public BrowserGroupTest() {
		mLabels = new ArrayList<String>();
		mUrls = new ArrayList<String>();
		mDelays = new ArrayList<Integer>();
	}
	
	public void addUrl(String delay, String label, String url) {
		int d = 0;
		try {
			// A missing or non-numeric delay is stored as 0.
			d = Integer.parseInt(delay);
		}
		catch (Exception e) {
			
		}
		
		mDelays.add(d);
		mLabels.add(label);
		mUrls.add(url);
	}
	
	public int getNumUrls() {
		return mUrls.size();
	}
	
	public String getUrl(int id) {
		String s = null;
		try {
			// An out-of-range index is caught and yields null.
			s = mUrls.get(id);
			if (s!=null) {
				if (!s.toLowerCase().startsWith("http://") && !s.toLowerCase().startsWith("https://")) {
					s = "http://" + s;
				}
			}
		}
		catch (Exception e) {
			s = null;
		}
		
		return s;
	}
	
	public String getLabel(int id) {
		String s = null;
		try {
			s = mLabels.get(id);
		}
		catch (Exception e) {}
		
		return s;
	}
	
	public int getDelay(int id) {
		int i = 0;
		try {
			i = mDelays.get(id);
		}
		catch (Exception e) {}
		
		return i;
	}

	@Override
	public long getTotalDuration()
	{
		// Duration and timeout apply per URL, e.g. 3 URLs with duration 5000 give 15000.
		return mUrls.size() * getDuration();
	}
	
	@Override
	public long getTotalTimeout()
	{
		return mUrls.size() * getTimeout();
	}
}
