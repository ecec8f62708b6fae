/*
 * Receives the progress of a speed test one stage at a time. Download and upload updates carry a
 * SpeedTestStats. Ping updates carry only the average time in ms. testError reports a failure as a
 * plain message.
 */
package com.bralatro.mcc.api.speedtest;

/**
 * Callbacks of a SpeedTestManager run: setup, then each stage (download, upload, ping) with its
 * start, updates and end, then the whole test.
 */
public interface SpeedTestManagerListener {
	public void setupStarted(String url);

	/**
	 * The order of the two ping URLs here differs from the order in
	 * SpeedTestTaskInterface.speedTestSetupFinished, so check each argument when passing values
	 * from one to the other.
	 */
	public void setupFinished(String wifiDownloadUrl, String wifiUploadUrl, String mobileDownloadUrl, String mobileUploadUrl, String mobilePingUrl, String wifiPingUrl);

	public void testError(String error);

	public void downloadTestStarted(String url);

	public void downloadTestUpdate(SpeedTestStats stats);

	public void downloadTestFinished(SpeedTestStats stats);

	public void uploadTestStarted(String url);

	public void uploadTestUpdate(SpeedTestStats stats);

	public void uploadTestFinished(SpeedTestStats stats);

	public void pingTestStarted(String url);

	public void pingTestUpdate(double avgPingTime);

	/**
	 * Average and jitter arrive here as doubles, but speedTestFinished receives them as longs, so
	 * any fraction is gone by the final callback.
	 */
	public void pingTestFinished(double avgPingTime, double jitter, String url);

	public void speedTestFinished(SpeedTestStats downloadStats, SpeedTestStats uploadStats, long avgPing, long jitter, String pingUrl);
}
