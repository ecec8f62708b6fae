package com.bralatro.mcc.api.scriptprocessor.tasks;

import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;

/**
 * What a TestTask reports to whoever runs it. The exception passed to taskError may be null.
 */
public interface TestTaskListener {
	public void taskStarted(TestTask task);

	public void taskProgressUpdated(TestTask task, TestResult result);

	public void taskComplete(TestTask task, TestResult result);

	public void taskError(TestTask task, Exception e, TestResult result);

	public void taskTimedOut(TestTask task, TestResult result);

	public void registerTestPoint(String triggerString);

	public MiniTrackerPoint getLatestMiniTrackerPoint();
}
