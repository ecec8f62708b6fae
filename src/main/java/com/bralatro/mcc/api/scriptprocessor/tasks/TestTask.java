/*
 * Runs one test on its own thread: run records the start times and then calls the subclass's
 * doTask, while cancel marks the task cancelled and calls cancelTask once. The test and listener
 * come from the constructor and are only handed back through getters here. An error code is used
 * as an index into ERROR_CODES and ERROR_DESCRIPTIONS to get a short name and a readable text.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks;

import android.os.SystemClock;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Class that defines a task to be run with an associated test e.g. Ping
 */
public abstract class TestTask extends Thread {

	// The standard error codes
	public static final int ERROR_NO_ERROR = 0;
	public static final int ERROR_FILE_NOT_FOUND = 1;
	public static final int ERROR_NETWORK_CONNECTION_ERROR = 2;
	public static final int ERROR_INTERNAL_ERROR = 3;
	public static final int ERROR_SOCKET_TIMEOUT = 4;
	public static final int ERROR_NOT_EXECUTED = 5;

	/**
	 * Entry order must match the ERROR_ constants, because a code is used as the index;
	 * ERROR_SOCKET_TIMEOUT (4) gives NETWORK_TIMEOUT.
	 */
	public static final String[] ERROR_CODES = new String[] {
			"NO_ERROR",         /* 0 */
			"FILE_NOT_FOUND", /* 1 */
			"NETWORK_ERROR",    /* 2 */
			"INTERNAL_ERROR",   /* 3 */
			"NETWORK_TIMEOUT",
			"NOT_EXECUTED" };

	public static final String[] ERROR_DESCRIPTIONS = new String[] {
		"None",    /* 0 */
		"File not found", /* 1 */
		"Network connection error",    /* 2 */
		"Internal error",  /* 3 */
		"Network timeout",  /* 4 */
		"Not Executed" };

	private BaseTest mTest;
	private TestTaskListener mListener;
	private boolean mIsCancelled;
	
	// Task time and date of run
	private long mTaskStartTime = 0;
	private long mTaskUTCStartTime = 0;
	
	// Whether the test posts progress updates
	private boolean mPostProgressUpdates = false;

	/**
	 * Leaves the test and the listener null.
	 */
	public TestTask() {
		super();
	}

	public TestTask(BaseTest test, TestTaskListener listener) {
		mTest = test;
		mListener = listener;
	}

	protected abstract void doTask();

	protected abstract void cancelTask();

	public final BaseTest getTest() {
		return mTest;
	}

	public final TestTaskListener getListener() {
		return mListener;
	}

	@Override
	public final void run() {
		mIsCancelled = false;
		
		// Elapsed realtime counts from boot and is what getDuration measures against; the
		// wall-clock start comes separately from BralatroTools.
		mTaskStartTime = SystemClock.elapsedRealtime();
		mTaskUTCStartTime = BralatroTools.currentTimeMillis();
		
		doTask();
	}

	/**
	 * The check and the flag change happen under one lock, so two concurrent calls cannot both run
	 * cancelTask, and later calls do nothing.
	 */
	public final synchronized void cancel() {
		if (!isCancelled()) {
			mIsCancelled = true;
			cancelTask();
		}
	}

	public final boolean isCancelled() {
		return mIsCancelled;
	}

	public final long getTaskStartTime() {
		return mTaskStartTime;
	}
	
	public final long getTaskUTCStartTime() {
		return mTaskUTCStartTime;
	}
	
	/**
	 * Zero until run has recorded a start time; after that it is the milliseconds since the start,
	 * and it keeps growing after doTask returns.
	 */
	public final long getDuration() {
		long result = 0;
		if (mTaskStartTime > 0) {
			result = SystemClock.elapsedRealtime() - mTaskStartTime;
		}
		return result;
	}
	
	public long getElapsedProgress() {
		// Override this function if the task can talk back to progress.
		return getDuration();
	}
	
	public void setPostProgressUpdates(boolean postProgress) {
		mPostProgressUpdates = postProgress;
	}

	public boolean getPostProgressUpdates() {
		return mPostProgressUpdates;
	}
}
