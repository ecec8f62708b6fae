package com.bralatro.mcc.api.scriptprocessor.tasks.speedtest;

import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;

/**
 * Stage callbacks of a SpeedTestTask, posted on the main looper.
 */
public interface SpeedTestTaskListener {
	public void downloadTaskStarted();

	public void downloadTaskProgressUpdated(DownloadTestResult result);

	public void downloadTaskComplete(DownloadTestResult result);

	public void downloadTaskError(Exception e, DownloadTestResult result);

	public void downloadTaskTimedOut(DownloadTestResult result);

	public void uploadTaskStarted();

	public void uploadTaskProgressUpdated(UploadTestResult result);

	public void uploadTaskComplete(UploadTestResult result);

	public void uploadTaskError(Exception e, UploadTestResult result);

	public void uploadTaskTimedOut(UploadTestResult result);

	public void pingTaskStarted();

	public void pingTaskProgressUpdated(PingTestResult result);

	public void pingTaskComplete(PingTestResult result);

	public void pingTaskError(Exception e, PingTestResult result);

	public void pingTaskTimedOut(PingTestResult result);

	public void speedTestTaskFinished();
}
