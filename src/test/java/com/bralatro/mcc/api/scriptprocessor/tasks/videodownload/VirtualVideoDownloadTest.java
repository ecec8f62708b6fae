package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VirtualVideoDownloadTest {

	@Test
	public void playsAfterStartBufferAndCountsStalls() {
		// 8000 bit/s: one byte is one ms of video.
		VirtualVideoDownload video = new VirtualVideoDownload(240, 8000);
		video.init(0);
		video.start(100);
		video.update(1000, 600);
		video.update(1000, 1100);	// 2000 ms buffered: plays from here
		video.update(500, 4100);	// ran dry at 3100, 500 ms buffered is not enough to resume
		video.finish(5100);

		assertEquals(1100, video.getPlayStartTime());
		assertEquals(1000, video.getMinimumBufferTime());
		assertEquals(1, video.getRebufferCount());
		assertEquals(2000, video.getRebufferingDuration());
	}
}
