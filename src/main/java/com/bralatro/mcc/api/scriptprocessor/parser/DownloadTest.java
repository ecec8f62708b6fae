/*
 * Adds a download URL and a multithread flag to the base test settings.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

public class DownloadTest extends BaseTest {
	private String mUrl;
	private boolean mUseMultipleThreads;
	
	public DownloadTest() {
		mUseMultipleThreads = false;
	}
	
	public boolean useMultipleThreads()
	{
		return mUseMultipleThreads;
	}
	
	public void setUseMultipleThreads(boolean useMultipleThreads)
	{
		mUseMultipleThreads = useMultipleThreads;
	}
	
	/**
	 * Resets to false first; after trim and lower-casing, only "1", "true", "yes" or "on" turn it
	 * on, so " Yes " gives true and null or "2" give false.
	 */
	public void setUseMultipleThreads(String s) {
		mUseMultipleThreads = false;
		if (s!=null) {
			s = s.toLowerCase().trim();
			if (s.equals("1") || s.equals("true") || s.equals("yes") || s.equals("on")) {
				mUseMultipleThreads = true;
			}
		}
	}
	
	public String getUrl() {
		if (mUrl==null) {
			return null;
		}
		else {
			String url = mUrl;
			if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
				url = "http://" + url;
			}
			return url;
		}
	}

	public void setUrl(String aUrl)
	{
		mUrl = aUrl;
	}

	@Override
	public String toString() {
		return super.toString() + " [url=" + mUrl + "]";
	}
}
