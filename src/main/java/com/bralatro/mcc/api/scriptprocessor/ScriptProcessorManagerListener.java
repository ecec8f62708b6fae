package com.bralatro.mcc.api.scriptprocessor;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;

import java.util.ArrayList;

/**
 * Progress of a running script, called on the main looper. index is the test's position in the
 * sorted script.
 */
public interface ScriptProcessorManagerListener {
    public void scriptStarted(ArrayList<BaseTest> tests);

    public void scriptComplete(ArrayList<TestResult> results);

    public void taskStarted(int index, TestTask task);

    public void taskComplete(int index, TestTask task, TestResult result);

    public void taskError(int index, TestTask task, Exception e, TestResult result);

    public void taskTimedOut(int index, TestTask task, TestResult result);

    public void taskProgressUpdated(int index, TestTask task, TestResult result);
}
