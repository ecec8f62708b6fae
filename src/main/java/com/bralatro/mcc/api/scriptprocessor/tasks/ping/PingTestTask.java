/*
 * Runs a time-boxed ping test. doTask arms a main-looper timer for the test duration and starts
 * one PingThread. Each finished ping calls back into pingThreadComplete, which records the sample,
 * rebuilds the result and starts the next thread, so pings run one after another until the timer
 * fires. Failed pings start a fresh thread until MAX_FAILED_PINGS is reached, and then the test
 * ends. durationExpired and pingTestFailed both check isCancelled and call cancel before
 * reporting, which guards against a second report. Progress can also be pushed on a timer.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.ping;

import android.os.Handler;
import android.os.Looper;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.PingTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.util.ArrayList;

public class PingTestTask extends TestTask
{
	public Handler mProgressHandler;
	public Handler mDurationHandler;
	/**
	 * This counts failures over the whole run, not consecutive ones: mFailedPings is reset only in
	 * doTask and never on a successful ping.
	 */
	private static final int MAX_FAILED_PINGS = 5;
	private int mFailedPings = 0;
	private int mPingNumber = 0;
	private PingTestResult mResult;
	private PingThread mPingThread;
	private ArrayList<Long> mPingTimes;
	
	public PingTestTask(BaseTest test, TestTaskListener listener)
	{
		super(test, listener);
	}
	
	public void killProgressUpdates()
	{
		try
		{
			if (mProgressHandler != null)
				mProgressHandler.removeCallbacks(mProgressRunnable);
		}
		catch (Exception e){}
	}
	
	public void killDurationHandler()
	{
		try
		{
			// There is no null check here. If doTask never created the handler, the resulting
			// exception is swallowed.
			mDurationHandler.removeCallbacks(mDurationRunnable);
		}
		catch (Exception e){}
	}
	
	/**
	 * Called when the timer fires or when retries run out. It recomputes the result from every
	 * sample gathered. It reports error code 4 through taskError if no samples exist, and
	 * otherwise completes normally.
	 */
	public void durationExpired()
	{
		try
		{
			if (!isCancelled())
			{
				cancel();
				calculateProgress();
				if (mPingTimes == null || mPingTimes.size() == 0){
					mResult.setErrorCode(4);
					getListener().taskError(this, new IOException(), mResult);
				} else {
					getListener().taskComplete(this, mResult);
				}
			}
		}
		catch (Exception e){}
	}
	
	public void pingTestFailed()
	{
		try
		{
			if (!isCancelled())
			{
				cancel();
				calculateProgress();
				// Error code 2 marks a test that ended after repeated ping failures with no
				// samples.
				mResult.setErrorCode(2);
				getListener().taskError(this, new IOException(), mResult);
			}
		}
		catch (Exception e){}
	}
	
	/**
	 * Replaces mResult with a fresh result on every call. The mean is the integer average of the
	 * samples. Jitter is the population standard deviation, computed as sqrt(n·Σx² − (Σx)²)/n. For
	 * samples 10 and 20: sum = 30, sq_sum = 500, count = 2, variance = 1000 − 900 = 100, sqrt =
	 * 10, and 10/2 gives a jitter of 5 with a ping time of 15.
	 */
	private void calculateProgress()
	{
		try
		{
			String testUrl = ((PingTest)getTest()).getUrl();
			
			long sum = 0;
			long sq_sum = 0;
			int count = 0;
			long n=0;
			int i;
			for (i=0; i<mPingTimes.size(); i++)
			{
				n = mPingTimes.get(i);
				sum += n;
				sq_sum += n*n;
				count++;
			}
			
			mResult = new PingTestResult();
			mResult.setUrl(testUrl);
			
			if (count > 0)
			{
				double variance = (count*sq_sum) - (sum*sum);
				double stddev = (1.0/count)*Math.sqrt(variance);
				
				// If the computed value is negative, Math.sqrt returns NaN, and the jitter is then
				// reported as -1.
				if (Double.isNaN(stddev))
					stddev = -1;
				
				long jitter = (long)stddev;
				
				// The mean and jitter above use every sample, including the highest. Only the
				// result's own copy of the list has its top 5% trimmed.
				mResult.setPingTimes(mPingTimes);
				if (count > 0)
					mResult.setPingTime((long)(sum/count));
				
				mResult.setJitter(jitter);
			}
			else
			{
				// With no samples, the result carries only the URL and the timed-out flag, and its
				// ping time and jitter stay at 0.
				mResult.setTimedOut(true);
			}
		}
		catch (Exception e){}
	}
	
	@Override
	protected void doTask()
	{
		try
		{
			getListener().taskStarted(this);
			
			mFailedPings = 0;
			mDurationHandler = new Handler(Looper.getMainLooper());
			// When the test duration elapses, durationExpired runs on the main thread.
			mDurationHandler.postDelayed(mDurationRunnable, getTest().getDuration());
				
			if (getPostProgressUpdates())
			{
				mProgressHandler = new Handler(Looper.getMainLooper());
				// The first progress post comes after 50 ms. updateProgress then reschedules
				// itself every 200 ms.
				mProgressHandler.postDelayed(mProgressRunnable, 50);
			}
			mPingTimes = new ArrayList<Long>();
			mPingThread = new PingThread(this);
			mPingThread.start();
			
		}
		catch (Exception e)
		{
			if (!isCancelled())
			{
				BralatroTools.logException(getClass().getName(), e);
				PingTestResult result = new PingTestResult();
				// Error code 1 marks a failure while starting the test.
				result.setErrorCode(1);
				getListener().taskError(this, e, result);
			}
		}
	}
	
	@Override
	protected void cancelTask()
	{
		killProgressUpdates();
		// Closing the current thread's socket unblocks any read in progress, and the thread then
		// skips its callback.
		if (mPingThread != null)
			mPingThread.cancel();
	}
	
	/**
	 * Called on the ping thread that just finished. Starting the next thread from here keeps
	 * exactly one ping running at a time.
	 */
	public void pingThreadComplete(PingThread t)
	{
		if (!isCancelled())
		{
			mPingNumber++;
			// mPingNumber is never reset, so only the very first ping of this task object is
			// discarded.
			if (mPingNumber >= 2)
			{
				// the first ping is only a setup ping and is discarded
				mPingTimes.add(t.getPingTime());
				BralatroTools.log(getClass().getName(), "Ping " + mPingNumber + " completed: " + t.getPingTime() + " ms");
			}
			else
			{
				BralatroTools.log(getClass().getName(), "Setup Ping " + mPingNumber + " discarded: " + t.getPingTime() + " ms");	
			}

			calculateProgress();
			getListener().taskProgressUpdated(this, mResult);
			// A new thread is needed for each ping, because a Java Thread cannot be started twice.
			mPingThread = new PingThread(this);
			mPingThread.start();
		}
	}
	
	public Runnable mProgressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
        	updateProgress();
        }
    };
	
    /**
     * The loop reschedules itself only while the task is not cancelled. After cancellation the
     * chain stops on its own, and killProgressUpdates removes any post still pending.
     */
    public synchronized void updateProgress()
	{
    	try
    	{
    		if (!isCancelled())
    		{
    			getListener().taskProgressUpdated(this, mResult);
    			mProgressHandler.postDelayed(mProgressRunnable, 200);
    		}
		}
    	catch (Exception e)
		{
			BralatroTools.logException(getClass().getName(), e);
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
    
    public void pingThreadError(PingThread t)
    {
    	if (!isCancelled())
		{
    		mFailedPings++;
    		// For example, the fifth failure stops the retries.
    		if (mFailedPings < MAX_FAILED_PINGS)
    		{
    			mPingThread = new PingThread(this);
    			mPingThread.start();
    		}
    		else
    		{
    			// Removing the timer prevents it from calling durationExpired later. The branch
    			// then picks error 2 when nothing was measured, or a normal completion with the
    			// samples gathered so far.
    			killDurationHandler();
    			if (mPingTimes == null || mPingTimes.size() == 0)
    				pingTestFailed();
    			else
    				durationExpired();
    		}
		}
    }

}
