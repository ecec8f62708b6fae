package com.bralatro.mcc.api.scriptprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadThread;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VideoDownloadTestResult;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Download, upload, ping, speed and video tests of a script, against the targets on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ScriptTransferTest {

	private static final String FILE = ScriptRun.BASE + "random3000x3000.jpg?size=20000";

	private ScriptRun run;

	@After
	public void tearDown() {
		if (run != null) {
			run.stop();
		}
	}

	@Test
	public void downloadReportsTheBytesOfTheFile() throws Exception {
		run = ScriptRun.start("<test type=\"downloadtest\" order=\"1\" url=\"" + FILE + "\" duration=\"10000\"/>");
		run.awaitOutcomes(1);

		assertEquals("complete", run.outcomes.get(0));
		DownloadTestResult r = (DownloadTestResult) run.results.get(0);
		assertEquals(20000, r.getSize());
		assertEquals(0, r.getErrorCode());
		assertEquals("http://" + FILE, r.getUrl());
		assertFalse(r.getMultithreaded());
	}

	@Test
	public void multithreadedDownloadOnWifiRunsFourThreads() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		run = ScriptRun.start("<test type=\"downloadtest\" order=\"1\" url=\"" + FILE + "\" multithreaded=\"yes\" duration=\"10000\"/>");
		run.awaitOutcomes(1);

		DownloadTestResult r = (DownloadTestResult) run.results.get(0);
		assertTrue(r.getMultithreaded());
		// The first thread to finish ends the test; the bytes of all four are summed.
		assertTrue(r.getSize() >= 20000 && r.getSize() <= 80000);
	}

	@Test
	public void uploadSendsTheOperatorsMaximumToTheSink() throws Exception {
		// The operator's maximum upload size replaces the script's own.
		run = ScriptRun.start("<test type=\"uploadtest\" order=\"1\" url=\"" + ScriptRun.BASE + "dataspeed.ashx\" max_size=\"500000\""
				+ " duration=\"10000\"/>", "MccApi/Speedtest/MaxUploadSize", "30000");
		run.awaitOutcomes(1);

		assertEquals("complete", run.outcomes.get(0));
		run.s.await("upload received", () -> !run.s.stub.received("upload").isEmpty());
		assertEquals("30000", run.s.stub.received("upload").get(0));
		// One warm-up chunk goes first and is not measured.
		UploadTestResult r = (UploadTestResult) run.results.get(0);
		assertEquals(30000 - UploadThread.CHUNK_SIZE, r.getSize());
	}

	@Test
	public void pingRepeatsUntilItsDurationAndDropsTheSetupPing() throws Exception {
		run = ScriptRun.start("<test type=\"pingtest\" order=\"1\" url=\"" + ScriptRun.BASE + "latency.txt\" duration=\"5000\"/>");
		run.s.await("three pings", () -> run.progressUpdates >= 3);
		run.s.advance(5000);
		run.awaitOutcomes(1);

		assertEquals("complete", run.outcomes.get(0));
		PingTestResult r = (PingTestResult) run.results.get(0);
		assertTrue(r.getPingTimes().size() >= 2);
		assertEquals(0, r.getErrorCode());
	}

	@Test
	public void speedTestRunsDownloadPingAndUploadAndUploadsOneEvent() throws Exception {
		run = ScriptRun.start("<test type=\"speedtest\" order=\"1\" url_dl=\"" + FILE + "\" duration_dl=\"5000\" timeout_dl=\"20000\""
				+ " url_ping=\"" + ScriptRun.BASE + "latency.txt\" duration_ping=\"3000\" timeout_ping=\"10000\""
				+ " url_ul=\"" + ScriptRun.BASE + "dataspeed.ashx\" duration_ul=\"5000\" timeout_ul=\"20000\"/>",
				"MccApi/Speedtest/MaxUploadSize", "30000");
		// Download first, then pings until the ping duration is over, then the upload.
		run.s.await("pings", () -> run.s.stub.received("pings").size() >= 4);
		run.s.advance(3000);
		run.awaitOutcomes(1);

		JsonObject e = run.uploaded("event_speedtest").getAsJsonObject("event_speedtest");
		assertEquals(20000, e.get("total_downloaded").getAsInt());
		assertEquals(30000 - UploadThread.CHUNK_SIZE, e.get("total_uploaded").getAsInt());
		assertEquals("http://" + FILE, e.get("download_url").getAsString());
	}

	@Test
	public void videoDownloadPlaysTheStreamAtEachResolutionAndUploadsTheResult() throws Exception {
		String video = ScriptRun.BASE + "video/clip.mp4?size=65536";
		run = ScriptRun.start("<test type=\"videotest\" order=\"1\" url=\"" + video + "\" duration=\"10000\"/>");
		run.awaitOutcomes(1);

		assertEquals("complete", run.outcomes.get(0));
		assertEquals(65536, ((VideoDownloadTestResult) run.results.get(0)).getSize());
		JsonObject e = run.uploaded("event_videostreamtest").getAsJsonObject("event_videostreamtest");
		assertEquals(65536, e.get("total_downloaded").getAsInt());
		assertEquals(5, e.getAsJsonArray("tests").size());
	}
}
