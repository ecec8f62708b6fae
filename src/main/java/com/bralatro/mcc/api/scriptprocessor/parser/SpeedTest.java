/*
 * Collects the settings of a combined test with download, upload and ping parts, each with its own
 * duration, timeout and URL, plus one multi-thread flag shared by the download and upload parts.
 * String setters parse their text through the inherited tryParseLong and then call the matching
 * long setter. getDownloadTest, getUploadTest and getPingTest copy the current values into a new
 * object for each part, so later changes here do not reach objects already built. The total
 * timeout and total duration are the sums over the three parts.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

/**
 * This class holds the data relating to a speed test
 */
public class SpeedTest extends BaseTest {

	/**
	 * Every duration and timeout stays zero until set, and each one adds into the totals below.
	 */
	private long mDownloadDuration = 0;
	private long mDownloadTimeout = 0;
	private long mUploadDuration = 0;
	private long mUploadTimeout = 0;
	/**
	 * Zero means no limit is passed on, which leaves the upload test's own default in place.
	 */
	private long mMaxUploadSize = 0; 
	private long mPingDuration = 0;
	private long mPingTimeout = 0;
	
	private boolean mUseMultipleThreads = false;
	
	private String mDownloadUrl;
	private String mUploadUrl;
	private String mPingUrl; 
	
	public DownloadTest getDownloadTest(){
		// The raw stored URL is passed here, not the prefixed one that getDownloadUrl returns.
		DownloadTest result = new DownloadTest();
		result.setDuration(mDownloadDuration);
		result.setTimeout(mDownloadTimeout);
		result.setUrl(mDownloadUrl);
		result.setUseMultipleThreads(mUseMultipleThreads);
		
		return result;
	}
	
	public boolean useMultipleThreads(){
		return mUseMultipleThreads;
	}
	
	public void setUseMultipleThreads(boolean value){
		mUseMultipleThreads = value;
	}
	
	/**
	 * Starts from false, so null or any value other than 1, true, yes or on turns the flag off;
	 * case and surrounding spaces are ignored, so " Yes " gives true and "2" gives false.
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
	
	public String getDownloadUrl(){
		String result = mDownloadUrl;
		if (mDownloadUrl != null){
			if (!mDownloadUrl.toLowerCase().startsWith("http://") &&
				!mDownloadUrl.toLowerCase().startsWith("https://")){
				result = "http://" + mDownloadUrl;
			}
		}
		return result;
	}
	
	public void setDownloadUrl(String url){
		this.mDownloadUrl = url;
	}
	
	public long getDownloadDuration(){
		return mDownloadDuration;
	}
	
	public void setDownloadDuration(long ms) {
		this.mDownloadDuration = ms;
	}
	
	public void setDownloadDuration(String ms) {
		long test = tryParseLong(ms);
		setDownloadDuration(test);
	}
	
	public long getDownloadTimeout(){
		return mDownloadTimeout;
	}
	
	public void setDownloadTimeout(long ms) {
		this.mDownloadTimeout = ms;
	}
	
	public void setDownloadTimeout(String ms) {
		long test = tryParseLong(ms);
		setDownloadTimeout(test);
	}
	
	public UploadTest getUploadTest(){
		UploadTest result = new UploadTest();
		result.setDuration(mUploadDuration);
		result.setTimeout(mUploadTimeout);
		result.setUrl(mUploadUrl);
		result.setUseMultipleThreads(mUseMultipleThreads);
		
		// UploadTest only takes the size as text, so the number is written as decimal; skipping
		// zero keeps UploadTest's own default.
		if (mMaxUploadSize != 0){
			result.setMaxUploadSize(""+mMaxUploadSize);
		}
		
		return result;
	}
	
	public String getUploadUrl(){
		String result = mUploadUrl;
		if (mUploadUrl != null){
			if (!mUploadUrl.toLowerCase().startsWith("http://") &&
				!mUploadUrl.toLowerCase().startsWith("https://")){
				result = "http://" + mUploadUrl;
			}
		}
		return result;
	}
	
	public void setUploadUrl(String url){
		this.mUploadUrl = url;
	}
	
	public long getUploadDuration(){
		return mUploadDuration;
	}
	
	public void setUploadDuration(long ms) {
		this.mUploadDuration = ms;
	}
	
	public void setUploadDuration(String ms) {
		long test = tryParseLong(ms);
		setUploadDuration(test);
	}
	
	public long getUploadTimeout(){
		return mUploadTimeout;
	}
	
	public void setUploadTimeout(long ms) {
		this.mUploadTimeout = ms;
	}
	
	public void setUploadTimeout(String ms) {
		long test = tryParseLong(ms);
		setUploadTimeout(test);
	}
	
	public void setMaxUploadSize(long bytes) {
		this.mMaxUploadSize = bytes;
	}
	
	public long getMaxUploadSize(){
		return mMaxUploadSize;
	}
	
	public PingTest getPingTest(){
		// The ping part gets no multi-thread flag and no size limit.
		PingTest result = new PingTest();
		result.setDuration(mPingDuration);
		result.setTimeout(mPingTimeout);
		result.setUrl(mPingUrl);
		return result;
	}
	
	public String getPingUrl(){
		String result = mPingUrl;
		if (mPingUrl != null){
			if (!mPingUrl.toLowerCase().startsWith("http://") &&
				!mPingUrl.toLowerCase().startsWith("https://")){
				result = "http://" + mPingUrl;
			}
		}
		return result;
	}
	
	public void setPingUrl(String url){
		this.mPingUrl = url;
	}
	
	public long getPingDuration(){
		return mPingDuration;
	}
	
	public void setPingDuration(long ms) {
		this.mPingDuration = ms;
	}
	
	public void setPingDuration(String ms) {
		long test = tryParseLong(ms);
		setPingDuration(test);
	}
	
	public long getPingTimeout(){
		return mPingTimeout;
	}
	
	public void setPingTimeout(long ms) {
		this.mPingTimeout = ms;
	}
	
	public void setPingTimeout(String ms) {
		long test = tryParseLong(ms);
		setPingTimeout(test);
	}
	
	@Override
	public long getTotalTimeout(){
		// Sums the timeouts of the three parts, so 10000, 15000 and 5000 give 30000.
		return mDownloadTimeout + mUploadTimeout + mPingTimeout;
	}
	
	@Override
	public long getTotalDuration(){
		return mDownloadDuration + mUploadDuration + mPingDuration;
	}
	
	@Override
	public String toString() {
		// Only the stored download URL is added to the inherited text.
		return super.toString() + " [download_url=" + mDownloadUrl + "]";
	}
}
