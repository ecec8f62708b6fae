/*
 * Callback through which a search for the fastest server hands back the download, upload and ping
 * URLs it picked.
 */
package com.bralatro.mcc.api.speedtest;

/**
 * Parent of a FindFastestServerTask; the URLs are null when no server answered.
 */
public interface FindFastestServerTaskInterface {
	public void findFastestServerTaskFinished(String downloadUrl, String uploadUrl, String pingUrl);
}
