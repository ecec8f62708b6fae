package com.bralatro.mcc.api.tools;

import java.net.HttpURLConnection;

/**
 * Utility class used to override the HttpUrlConnection timeout behaviour.
 * Sometimes an attempt to open a HTTP connection will hang, which is not
 * always desired.
 * 
 * This implementation of a thread will sleep for the specified
 * time before disconnecting a HttpUrlConnection, unless it has been
 * cancelled by the caller before its timeout.
 * 
 * This class can be used just like any java thread, with the caller only
 * needing to start it and cancel it once the HTTP connection no longer
 * needs to be interrupted.
 * 
 * Example usage is shown below:
 * 
 * <pre>
 * 	HttpUrlConnection con = (HttpUrlConnection)new URL("http://www.google.com").openConnection();
 * 	HttpInterruptThread timeoutThread = new HttpInterruptThread(con, 20000);
 * 	timeoutThread.start();
 * 
 *  try {
 *  	// This call may hang
 *  	con.connect();
 *  } catch (Exception e) {
 *  	// Thread has interrupted the connection!
 *  }
 * 	
 *  // Thread will now exit without interrupting the connection
 * 	timeoutThread.cancel();
 * </pre>
 * 
 *
 */
public class HttpInterruptThread extends Thread
{	
	private HttpURLConnection mCon = null;
	private int mTimeout = 0;
	private boolean mIsCancelled = false;
	
	public HttpInterruptThread(HttpURLConnection con, int timeout)
	{
		mTimeout = timeout;
		mCon = con;
	}
	
	/**
	 * Cancel TimeoutThread i.e. mark it as done, so no interruption of 
	 * the HttpUrlConnection occurs.
	 */
	public void cancel()
	{
		mIsCancelled = true;
	}
	
	public void run()
	{
		// Any cancel() made before the thread starts is cleared here, so cancel only after
		// start().
		mIsCancelled = false;
		
		// Timeout is in milliseconds. If the sleep is interrupted, or fails on a negative timeout,
		// the exception is ignored and the disconnect check runs at once.
		try { 
			Thread.sleep(mTimeout);
		} catch (Exception e) { }
				
		try
		{
			// Interrupt connection!
			if (mCon != null && !mIsCancelled)
			{
				BralatroTools.log(getClass().getName(), "Stuck HTTPUrlConnection? Killing connection");
				mCon.disconnect();
			}
		} catch (Exception e) { }
	}
}
