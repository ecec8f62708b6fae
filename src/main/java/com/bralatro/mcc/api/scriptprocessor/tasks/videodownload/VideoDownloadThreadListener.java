package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;

import java.util.ArrayList;

/**
 * Callbacks of a VideoDownloadThread run without a test task. They come from the download thread
 * (or the main looper when the duration expires), not posted anywhere.
 */
public interface VideoDownloadThreadListener
{
	public void videoDownloadThreadStarted(VideoDownloadThread thread, String url);

	public void videoDownloadThreadReceivedResponse(VideoDownloadThread thread, String url, long setupTime);

	public void videoDownloadThreadDownloadProgressUpdated(VideoDownloadThread thread, long totalBytes, long elapsedTime);

	public void videoDownloadThreadFinished(VideoDownloadThread thread, String url, int totalBytes, long setupTime, long transferDuration, ArrayList<TimedDataChunk> sortedChunks, ArrayList<VideoDownloadThread.DownloadProgress> progress);

	public void videoDownloadThreadFinishedWithError(VideoDownloadThread thread, String url, Exception e);
}
