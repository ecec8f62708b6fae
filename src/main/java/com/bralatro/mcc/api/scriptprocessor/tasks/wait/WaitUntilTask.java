package com.bralatro.mcc.api.scriptprocessor.tasks.wait;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;

/**
 * Stands for a WaitUntil while ScriptProcessorManager's alarm runs; the manager sets and cancels
 * the alarm and reports the completion, so the task itself is never started and does nothing.
 */
public class WaitUntilTask extends TestTask
{
	public WaitUntilTask(BaseTest test)
	{
		super(test, null);
	}
	
	@Override
	protected void doTask()
	{
	}
	
	@Override
	protected void cancelTask()
	{
	}
}
