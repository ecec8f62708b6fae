/*
 * Holds an upload test's URL, size limit and multi-thread flag; the size limit starts at 16 MB and
 * can only be set from text.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

/**
 * This class holds the data relating to an upload test
 */
public class UploadTest extends BaseTest {

	private String mUrl;
	/**
	 * 16 * 1024 * 1024 = 16777216 bytes.
	 */
	private long mMaxUploadSize = 16 * 1024 * 1024; // 16MB as default
	private boolean mUseMultipleThreads = false;
	
	public String getUrl(){
		String result = mUrl;
		if (mUrl != null){
			if (!mUrl.toLowerCase().startsWith("http://") &&
				!mUrl.toLowerCase().startsWith("https://")){
				result = "http://" + mUrl;
			}
		}
		return result;
	}
	
	public void setUrl(String url) {
		this.mUrl = url;
	}
	
	/**
	 * Null leaves the current limit unchanged, while text that Long.parseLong rejects, such as
	 * "16MB", resets it to 16777216.
	 */
	public void setMaxUploadSize(String bytes) {
		if (bytes != null){
			try {
				mMaxUploadSize = Long.parseLong(bytes);
			} catch (Exception e){
				mMaxUploadSize = 16 * 1024 * 1024; // 16MB as default
			}
		}
	}
	
	public long getMaxUploadSize(){
		return mMaxUploadSize;
	}
	
	public boolean useMultipleThreads(){
		return mUseMultipleThreads;
	}
	
	public void setUseMultipleThreads(boolean value){
		mUseMultipleThreads = value;
	}
	
	/**
	 * Null and anything other than 1, true, yes or on, after lower-casing and trimming, give
	 * false.
	 */
	public void setUseMultipleThreads(String value){
		mUseMultipleThreads = false;
		
		if (value != null){
			String valueTidy = value.toLowerCase().trim();
			if (valueTidy.equals("1") ||
					valueTidy.equals("true") ||
					valueTidy.equals("yes") ||
					valueTidy.equals("on")){
				mUseMultipleThreads = true;
			}
		}
	}
}
