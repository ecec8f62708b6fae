package com.bralatro.mcc.api.scriptprocessor.tasks.wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.ScriptProcessorXmlParser;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaitTestTaskTest {

	private final ArrayList<String> mEvents = new ArrayList<String>();

	private final TestTaskListener mListener = new TestTaskListener() {
		public void taskStarted(TestTask task) { mEvents.add("started"); }
		public void taskProgressUpdated(TestTask task, TestResult result) { mEvents.add("progress"); }
		public void taskComplete(TestTask task, TestResult result) { assertNull(result); mEvents.add("complete"); }
		public void taskError(TestTask task, Exception e, TestResult result) { mEvents.add("error"); }
		public void taskTimedOut(TestTask task, TestResult result) { mEvents.add("timedout"); }
		public void registerTestPoint(String triggerString) { }
		public MiniTrackerPoint getLatestMiniTrackerPoint() { return null; }
	};

	private WaitTestTask startWait() throws Exception {
		BaseTest wait = new ScriptProcessorXmlParser().parse("<tests><test type=\"wait\" duration=\"30000\"/></tests>").first();
		WaitTestTask task = new WaitTestTask(wait, mListener);
		task.start();
		task.join();
		return task;
	}

	@Test
	public void cancelledWaitReportsNothing() throws Exception {
		WaitTestTask task = startWait();
		task.cancel();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
		assertEquals("[started]", mEvents.toString());
	}
}
