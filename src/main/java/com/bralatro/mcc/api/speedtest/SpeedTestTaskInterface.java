/*
 * Callback through which a setup task reports the download, upload and ping URLs it read for wifi
 * and mobile, or reports an error message.
 */
package com.bralatro.mcc.api.speedtest;

/**
 * Parent of a SetupTestTask; URLs the setup could not read are null.
 */
public interface SpeedTestTaskInterface {
	public void speedTestSetupFinished(String wifiDownloadUrl, String wifiUploadUrl, String mobileDownloadUrl, String mobileUploadUrl, String pingUrl, String mobilePing2Url, String wifiPing2Url);

	public void testError(String error);
}
