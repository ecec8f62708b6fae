/*
 * Holds the playback metrics and error state that a concrete player monitor fills in, and runs an
 * HTTP connection test on a background thread. Subclasses update buffering totals, rebuffer count
 * and error fields through the setters, and reset() returns them to starting values before a new
 * run. performConnectionTest starts a ConnectionTestThread, which writes the setup time and, on
 * failure, the error fields of the enclosing monitor. It delivers its result to the listener on
 * the main thread through a Handler. Cancelling the returned thread suppresses any callback not
 * yet delivered and disconnects the request.
 */
package com.bralatro.mcc.api.videotest;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class PlayerMonitor
{
	/**
	 * Bytes received during initial buffering, accumulated by subclasses.
	 */
	private long mInitialBufferSize = 0;
	/**
	 * Milliseconds; initial buffering time is included in the total.
	 */
	private long mInitialBufferingTime = 0;
	private long mTotalBufferingTime = 0;
	
	/**
	 * Milliseconds from the start of a connection test to receiving the response status; written
	 * by ConnectionTestThread and not cleared by reset().
	 */
	private long mSetupTime = 0;
	
	/**
	 * Null until reset() sets it to NO_ERROR; error paths overwrite it with a code string.
	 */
	private String mErrorCode = null;
	private String mErrorReason = null;
	
	private String mUrl = null;
	
	private int	mReBufferCount = 0;

    private int mResolution = 0;

	public long getInitialBufferSize()
	{
		return mInitialBufferSize;
	}
	
	public void setInitialBufferSize(long initialBufferSize)
	{
		mInitialBufferSize = initialBufferSize;
	}

	public long getInitialBufferingTime()
	{
		return mInitialBufferingTime;
	}

	public void setInitialBufferingTime(long initialBufferingTime)
	{
		mInitialBufferingTime = initialBufferingTime;
	}

	public long getTotalBufferingTime()
	{
		return mTotalBufferingTime;
	}

	public void setTotalBufferingTime(long totalBufferingTime)
	{
		mTotalBufferingTime = totalBufferingTime;
	}

	public long getSetupTime()
	{
		return mSetupTime;
	}

	public String getErrorCode()
	{
		return mErrorCode;
	}
	
	public void setErrorCode(String s)
	{
		mErrorCode = s;
	}
	
	public String getErrorReason()
	{
		return mErrorReason;
	}
	
	public void setErrorReason(String s)
	{
		mErrorReason = s;
	}
	
	public String getUrl() 
	{
		return mUrl;
	}
	
	public void setUrl(String s)
	{
		mUrl = s;
	}

	public int getRebufferCount() 
	{
		return mReBufferCount;
	}

	public void setRebufferCount(int rebufferCount) 
	{
		mReBufferCount = rebufferCount;
	}

    public void setResolution(int resolution)
    {
        mResolution = resolution;
    }

    public int getResolution()
    {
        return mResolution;
    }
	
	public void reset()
	{
		setInitialBufferingTime(0);
		setInitialBufferSize(0);
		setTotalBufferingTime(0);
		setRebufferCount(0);
		setUrl(null);
		// The code becomes NO_ERROR, not null, while the reason goes back to null.
		setErrorCode("NO_ERROR");
		setErrorReason(null);
        setResolution(0);
	}
	
	protected void logDebug(String className, String message)
	{
		BralatroTools.log(className,message);
	}
	
	protected void logInfo(String className, String message)
	{
		BralatroTools.logInfo(className, message);
	}
	
	protected void logError(String className, String message)
	{
		BralatroTools.logError(className,message);
	}
	
	protected void logException(String className, Exception e)
	{
		BralatroTools.logException(className,e);
	}

    /**
     * Get the URL to be used for connection test.
     */
	public static String getConnectionTestUrl(Context c)
	{
		return null;
	}
	
	/**
	 * The thread is already running when returned, so the caller keeps it only to cancel it.
	 */
	public ConnectionTestThread performConnectionTest(String url, boolean testThroughput, ConnectionTestListener listener)
	{
		ConnectionTestThread t = new ConnectionTestThread(url, testThroughput, listener);
		t.start();
		return t;
	}
	
	public interface ConnectionTestListener
	{
		/**
		 * Values passed as the result argument of onConnectionTestResult.
		 */
		public static final int CONNECTION_SUCCESS = 0;
		public static final int CONNECTION_FAILED = 1;
		
		/**
		 * Bundle keys: setup time as int milliseconds, and bandwidth as long bytes per second,
		 * present only after a throughput test with nonzero elapsed time.
		 */
		public static final String SETUP_TIME_EXTRA = "setup_time";
		public static final String BANDWIDTH_EXTRA = "bandwidth";
		
		public void onConnectionTestResult(int result, Bundle b);
	}

	/**
	 * An inner, non-static class, so it writes the enclosing monitor's setup time and error
	 * fields.
	 */
	public class ConnectionTestThread extends Thread
	{
		public boolean mIsCancelled = false;
		
		public boolean testThroughput = false;
		public String url = null;
		public ConnectionTestListener listener = null;
		
		public HttpURLConnection con = null;
		
		public ConnectionTestThread(String url, boolean testThroughput, ConnectionTestListener listener)
		{
			this.url = url;
			this.testThroughput = testThroughput;
			this.listener = listener;
		}
		
		/**
		 * Sets the flag the posted callbacks check, and disconnects so a blocking connect or read
		 * in run() can end; errors from disconnect are ignored.
		 */
		public void cancel()
		{
			try
			{
				mIsCancelled = true;
				if(con != null)
				{
					con.disconnect();
				}
			}
			catch (Exception e)
			{
				
			}
		}
		
		public void run()
		{
			mIsCancelled = false;
			
			// Reading stops at whichever comes first: end of stream, 5,000 ms, or 3 * 1024 * 1024
			// = 3,145,728 bytes.
			int throughputTestTimeLimt = 5000;
			int throughputTestDataLimit = 3 * 1024 * 1024;

			// Results are posted to the main looper so listeners run on the UI thread rather than
			// this worker.
			final Handler h = new Handler(Looper.getMainLooper());
			final Bundle b = new Bundle();
			
			InputStream is = null;
			
			try
			{
				long startTime = SystemClock.elapsedRealtime();
				
				logDebug(getClass().getName(),"Testing connection to " + url);
					
				// setFollowRedirects is static, so it applies to every HttpURLConnection created
				// in the process afterwards.
				HttpURLConnection.setFollowRedirects(true);
					
				con = (HttpURLConnection) new URL(url).openConnection();
				con.setConnectTimeout(5000);
				con.setReadTimeout(5000);
				// HEAD when only setup time is wanted, so no body is sent; GET when the body is
				// read for throughput.
				con.setRequestMethod(testThroughput ? "GET" : "HEAD");
				
				// getResponseCode connects and waits for the status line, so the setup time covers
				// the connection plus the first response.
				int response = con.getResponseCode();
				String responseMessage = con.getResponseMessage();
					
				mSetupTime = SystemClock.elapsedRealtime() - startTime;
		
				logDebug(getClass().getName(),"Response: " + response + " " + responseMessage + " (" + mSetupTime + " ms)");
				// Stored before the status check, so failure results carry the setup time too.
				b.putInt(ConnectionTestListener.SETUP_TIME_EXTRA, (int) mSetupTime);
				
				// Only 200 counts as success; any other status, including other 2xx codes, is
				// reported as failure.
				if (response == HttpURLConnection.HTTP_OK)
				{
					if (testThroughput && (!mIsCancelled))
					{
						try 
						{
							is = con.getInputStream();
							
							int readBytesResults = 0;
							long bandwidthBytesPerSecond = 0;
							
							byte[] buffer = new byte[8096];
							long dataRead = 0;
							long start = SystemClock.elapsedRealtime();
							long elapsed = 0;
							
							do 
							{
								readBytesResults = (int) is.read(buffer);
								if (readBytesResults != -1)
								{
									dataRead += readBytesResults;
									// Updated only after a successful read, so the final -1 does
									// not extend elapsed.
									elapsed = SystemClock.elapsedRealtime() - start;
								}
							} 
							while ((readBytesResults != -1) && (elapsed < throughputTestTimeLimt) && (dataRead < throughputTestDataLimit));
							
							if (elapsed > 0)
							{
								// E.g. 1,048,576 bytes in 2,000 ms gives 524,288 bytes/s, logged
								// as 8 * 524,288 / 1000 = 4,194 kbps; skipped when elapsed is 0,
								// as with an empty body.
								bandwidthBytesPerSecond = (1000 * dataRead / elapsed);
								
								b.putLong(ConnectionTestListener.BANDWIDTH_EXTRA, bandwidthBytesPerSecond);
								
								logDebug(getClass().getName(),"Bandwidth: " + (8 * bandwidthBytesPerSecond / 1000) + " kbps (" + dataRead + " bytes in " + elapsed + " ms, " + (bandwidthBytesPerSecond) + " bytes/sec)");
							}

							is.close();	
						} 
						catch (Exception e) 
						{
							// A failed read is only logged; the test is still reported as success,
							// possibly without bandwidth.
							logException(getClass().getName(),e);
						}
					}
					
					h.post(new Runnable()
					{
						public void run()
						{
							// Cancellation is checked when the callback runs, so a cancel after
							// posting but before delivery still suppresses it.
							if (listener != null && (!mIsCancelled))
							{
								listener.onConnectionTestResult(ConnectionTestListener.CONNECTION_SUCCESS, b);
							}
						}
					});
				}
				else
				{
					h.post(new Runnable()
					{
						public void run()
						{
							if (listener != null && (!mIsCancelled))
							{
								// Error fields are set on the main thread, and only when the
								// failure is actually delivered.
								mErrorCode = "videostreamv2_network_error";
								mErrorReason = "Network Error";
								listener.onConnectionTestResult(ConnectionTestListener.CONNECTION_FAILED, b);
							}
						}
					});
				}
			}
			catch (Exception e)
			{
				// Any failure before or during the status request, such as a malformed URL or a
				// timeout from the 5,000 ms limits, is reported as failure.
				logException(getClass().getName(),e);
				
				h.post(new Runnable()
				{
					public void run()
					{
						if (listener != null && (!mIsCancelled))
						{
							mErrorCode = "videostreamv2_network_error";
							mErrorReason = "Network Error";
							listener.onConnectionTestResult(ConnectionTestListener.CONNECTION_FAILED, b);
						}
					}
				});
			}
			finally
			{
				if (is != null)
				{
					try 
					{
						is.close();
					} 
					catch (Exception e) 
					{
					}
				}
				
				// Runs on every path, after the stream is closed.
				if (con != null)
				{
					con.disconnect();
				}
			}
		}
	}
}
