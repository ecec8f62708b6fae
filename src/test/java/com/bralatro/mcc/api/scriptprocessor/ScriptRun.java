package com.bralatro.mcc.api.scriptprocessor;

import com.bralatro.mcc.api.ServiceTestSupport;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import stubs.collect.ScriptTargets;

/**
 * Runs a test script the way the SDK gets one: the collection stand-in serves it as the TestScript setting, MccService
 * starts, registers and fetches its settings, and its scheduled ScriptProcessorManager runs the script. Records what
 * the manager tells its listener (as a host's screen would see it).
 */
final class ScriptRun implements ScriptProcessorManagerListener {

	/** Where the script targets are: the collection stand-in's prefix on this machine. */
	static final String BASE = "localhost:" + ServiceTestSupport.PORT + "/MCCCollect/";

	final ServiceTestSupport s;
	final ScriptProcessorManager manager;
	/** "complete", "error" or "timedout" per finished test, with its result. */
	final List<String> outcomes = new ArrayList<String>();
	final List<TestResult> results = new ArrayList<TestResult>();
	/** The index each finished test was reported at, and the results the listener got for each finished pass. */
	final List<Integer> indices = new ArrayList<Integer>();
	final List<List<TestResult>> passes = new ArrayList<List<TestResult>>();
	volatile int progressUpdates;
	int started;

	private ScriptRun(String tests, String... settings) throws Exception {
		s = ServiceTestSupport.start();
		ScriptTargets.addTo(s.stub);
		for (int i = 0; i < settings.length; i += 2) {
			s.stub.setting(settings[i], settings[i + 1]);
		}
		// A scheduled script runs only with a wait-until in it: one two minutes from now closes each script.
		s.stub.setting("MccApi/TestScript", "<scheduled_tests>" + tests
				+ "<test type=\"waituntil\" order=\"99\" waituntil_time=\"" + inTwoMinutes() + "\"/></scheduled_tests>");
		s.startService();
		s.register();
		manager = s.service.getScheduledTestManager();
		manager.setListener(this);
		s.service.refreshSettings();
		s.await("script start", () -> manager.getTests() != null);
	}

	/**
	 * Waits until the first task has started and its thread has run through (a wait or call task's thread ends once it
	 * has set its timers), so that simulated time passes after the timers are set.
	 */
	ScriptRun firstTaskStarted() {
		s.await("first test started", () -> started > 0 && !manager.getCurrentTestTask().isAlive());
		return this;
	}

	/** Starts the service with a script of the given test elements (orders below 99) and further settings (key, value). */
	static ScriptRun start(String tests, String... settings) throws Exception {
		return new ScriptRun(tests, settings);
	}

	static String inTwoMinutes() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, 2);
		return String.format(Locale.US, "%02d:%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	/** Waits (real time, idling) until n tests have ended. */
	void awaitOutcomes(int n) {
		s.await(n + " test outcomes", () -> outcomes.size() >= n);
	}

	/** The index of the running test (-1 before the first). */
	int current() {
		return manager.getCurrentTestIndex();
	}

	/** Sends the queued events to the stand-in and returns the first uploaded event that has the key ("event_smstest"). */
	JsonObject uploaded(final String key) {
		s.service.sendData();
		s.await(key + " uploaded", () -> of(key) != null);
		return of(key);
	}

	private JsonObject of(String key) {
		for (JsonObject e : s.stub.events()) {
			if (e.has(key)) {
				return e;
			}
		}
		return null;
	}

	void stop() {
		manager.shutdown();
		s.stop();
	}

	public void scriptStarted(ArrayList<BaseTest> tests) {
	}

	public void scriptComplete(ArrayList<TestResult> results) {
		passes.add(results);
	}

	public void taskStarted(int index, TestTask task) {
		started++;
	}

	public void taskComplete(int index, TestTask task, TestResult result) {
		outcomes.add("complete");
		indices.add(index);
		results.add(result);
	}

	public void taskError(int index, TestTask task, Exception e, TestResult result) {
		outcomes.add("error");
		indices.add(index);
		results.add(result);
	}

	public void taskTimedOut(int index, TestTask task, TestResult result) {
		outcomes.add("timedout");
		indices.add(index);
		results.add(result);
	}

	public void taskProgressUpdated(int index, TestTask task, TestResult result) {
		progressUpdates++;
	}
}
