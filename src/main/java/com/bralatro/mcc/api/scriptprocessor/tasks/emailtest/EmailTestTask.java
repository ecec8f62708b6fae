/*
 * Runs one email test. doTask arms a timeout on the main looper and starts an EmailThread that
 * does the network work. Whichever ends first, the thread's report through emailThreadComplete or
 * the timeout through taskTimedOut, checks isCancelled and calls cancel before telling the
 * listener, so the other path then finds the task cancelled and stays silent. cancelTask removes
 * the pending timeout and flags the thread to stop.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.emailtest;

import android.os.Handler;
import android.os.Looper;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.EmailTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;

public class EmailTestTask extends TestTask {

	/**
	 * Null until doTask runs; it is bound to the main looper, so the timeout runnable fires on the
	 * main thread, not on the email thread.
	 */
	public Handler mTimeoutHandler;
	
	public Runnable mTimeoutRunnable = new Runnable() {
		
		@Override
		public void run() {
			taskTimedOut();
		}
    	
    };
	
	private EmailThread mEmailThread;
	
	public EmailTestTask(BaseTest test, TestTaskListener listener) {
		super(test, listener);
	}
	
	/**
	 * The empty catch also absorbs the NullPointerException raised when this runs before doTask
	 * has created the handler.
	 */
	public void killTimeout() {
		try {
			mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
		}
		catch (Exception e){}
	}
	
	/**
	 * Builds a result from the test's settings with error code 5, total time 0, and whatever ping
	 * the thread holds so far, which is -1 while the first reply is still untimed.
	 */
	public void taskTimedOut() {
		if (!isCancelled()) {
			cancel();
			
			String hostName = ((EmailTest) getTest()).getHostName();
			int port = ((EmailTest) getTest()).getPort();
			int emailSize = ((EmailTest) getTest()).getEmailSize();
			String emailAddressFrom = ((EmailTest) getTest()).getEmailAddressFrom();
			String emailAddressTo = ((EmailTest) getTest()).getEmailAddressTo();
			boolean isSecure = ((EmailTest) getTest()).isSecure();
			
			EmailTestResult result = new EmailTestResult();
			result.setHostName(hostName);
			result.setPort(port);
			result.setEmailSize(emailSize);
			result.setIsSecure(isSecure);
			result.setEmailAddressFrom(emailAddressFrom);
			result.setEmailAddressTo(emailAddressTo);
			result.setPingTime(mEmailThread.getPingTime());
			result.setTotalTime(0);
			// 5 = timeout
			result.setErrorCode(5);
			
			getListener().taskTimedOut(this,result);	
		}		
	}
	
	@Override
	protected void doTask() {
		
		mTimeoutHandler = new Handler(Looper.getMainLooper());
		// The timeout is armed before the thread starts, so the listener still gets a timeout
		// result even if the socket connect blocks.
		mTimeoutHandler.postDelayed(mTimeoutRunnable,getTest().getTimeout());
		
		try {
			if (getListener() != null) {
				getListener().taskStarted(this);
			}
			
			mEmailThread = new EmailThread(this);
			mEmailThread.start();
		}
		catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	@Override
	protected void cancelTask() {
		killTimeout();
		
		if (mEmailThread != null) {
			mEmailThread.cancel();
		}
	}
	
	/**
	 * Runs on the EmailThread and is synchronized. A result that arrives after a timeout or cancel
	 * finds isCancelled true and is dropped.
	 */
	public synchronized void emailThreadComplete(EmailThread emailThread, EmailTestResult result) {
		try {
			if (!isCancelled()) {
				cancel();
				
				getListener().taskComplete(this, result);
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}

}
