package com.bralatro.mcc.api.scriptprocessor.tasks.wait;

import android.os.Handler;
import android.os.Looper;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Waits for the test's duration on the main looper, then completes with no result.
 */
public class WaitTestTask extends TestTask
{
	public Handler mDurationHandler;
	
	public WaitTestTask(BaseTest test, TestTaskListener listener)
	{
		super(test, listener);
	}
	
	public void killDurationHandler()
	{
		try
		{
			mDurationHandler.removeCallbacks(mDurationRunnable);
		}
		catch (Exception e){}
	}
	
	/**
	 * cancel() first so a second call does nothing. A wait has nothing to report, so the result
	 * is null.
	 */
	public void durationExpired()
	{
		if (!isCancelled())
		{
			cancel();
			getListener().taskComplete(this, null);
		}
	}
	
	public Runnable mDurationRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			durationExpired();
		}
	};
	
	@Override
	protected void doTask()
	{
		try
		{
			getListener().taskStarted(this);
			
			mDurationHandler = new Handler(Looper.getMainLooper());
			mDurationHandler.postDelayed(mDurationRunnable, getTest().getDuration());
		}
		catch (Exception e)
		{
			if (!isCancelled())
			{
				BralatroTools.logException(getClass().getName(), e);
				cancel();
				getListener().taskError(this, e, null);
			}
		}
	}
	
	@Override
	protected void cancelTask()
	{
		killDurationHandler();
	}
}
