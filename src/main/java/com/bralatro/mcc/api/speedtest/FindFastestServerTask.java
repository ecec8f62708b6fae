/*
 * Finds the server with the lowest average ping in a JSON array of server entries, measuring on a
 * background thread and giving the chosen ping, download and upload URLs to the parent at most
 * once. doInBackground first loads entry 0's URLs as the default. It then times up to MAX_PINGS
 * HTTP requests per server within PING_TEST_DURATION and replaces the URLs whenever a lower
 * average appears. A main-looper timer started before the loop can end the search early. The timer
 * and onPostExecute both check and set mServerSelected, so only the first of them calls
 * findFastestServerTaskFinished, with whatever URLs are set at that moment.
 */
package com.bralatro.mcc.api.speedtest;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindFastestServerTask extends AsyncTask<Void, Void, Void> {

	private FindFastestServerTaskInterface mParent = null;
	private String mDownloadUrl = null;
	private String mUploadUrl = null;
	private String mPingUrl = null;

	private JSONArray mServers = null;
	private int mMaxServers = 0;

    /**
     * Read and set only on the main thread, by taskTimedOut and onPostExecute, so the parent
     * callback runs at most once.
     */
    private boolean mServerSelected = false;

    private static final long PING_TEST_DURATION = 2 * 1000; // 2 seconds
    private static final long TASK_TIMEOUT = 5 * 1000; // 5 seconds
    private static final int MAX_PINGS = 3;

    public Handler mTimeoutHandler;

    /**
     * The catch absorbs the NullPointerException when mTimeoutHandler was never created, as
     * happens with a single-server list.
     */
    public void killTimeout()
    {
        try
        {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        }
        catch (Exception e)
        {
        }
    }

    public Runnable mTimeoutRunnable = new Runnable()
    {
        @Override
        public void run() {
            taskTimedOut();
        }
    };

    /**
     * cancel(false) makes the ping loops stop at their next isCancelled check, and onCancelled
     * then runs instead of onPostExecute. The parent gets the best URLs found so far, or entry 0's
     * if no server has been measured yet.
     */
    public void taskTimedOut()
    {
        if (!isCancelled() && !mServerSelected) {
            mServerSelected = true;
            cancel(false);
            BralatroTools.log(FindFastestServerTask.this.getClass().getName(), "Timedout, fastest Server: "+mDownloadUrl);
            mParent.findFastestServerTaskFinished(mDownloadUrl, mUploadUrl, mPingUrl);
        }
    }
	
	public FindFastestServerTask(FindFastestServerTaskInterface parent, JSONArray servers, int maxServers) {
		mParent = parent;
		mServers = servers;
		mMaxServers = maxServers;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
            mServerSelected = false;

            int fastestServer = -1;
			long fastestServerPingTime = -1;
			
			// Entry 0 is the fallback result if every ping fails. An empty array throws here, the
			// outer catch takes it, and the URLs stay null.
			JSONObject serverObj = mServers.getJSONObject(0);
			mPingUrl = serverObj.optString("ping_url");
			mDownloadUrl = serverObj.optString("download_url");
			mUploadUrl = serverObj.optString("upload_url");
			
			if (mServers.length()==1) {
				// save time - don't ping the only server given
				return null;
			}

            mTimeoutHandler = new Handler(Looper.getMainLooper());
            mTimeoutHandler.postDelayed(mTimeoutRunnable, TASK_TIMEOUT);
			
			// Bounded by mMaxServers, not by the array length. An index past the end throws inside
			// the inner try, and the loop goes on to the next index.
			for (int server = 0; server < mMaxServers && !isCancelled(); server ++) {
                try {
                    serverObj = mServers.getJSONObject(server);
                    String pingServer = serverObj.optString("ping_url");
                    // optString gives an empty string for a missing key, so the length test is
                    // what selects the download URL as the fallback.
                    if (pingServer == null || pingServer.length() == 0) {
                        pingServer = serverObj.optString("download_url");
                    }

                    ArrayList<Long> pings = new ArrayList<Long>();

                    long pingsStartTime = SystemClock.elapsedRealtime();

                    // Failed pings (-1) are not counted, so an unreachable server is retried until
                    // the 2-second window closes. A ping started just before the deadline can
                    // still run past it.
                    while (!isCancelled() &&
                            SystemClock.elapsedRealtime() - pingsStartTime < PING_TEST_DURATION &&
                            pings.size() < MAX_PINGS) {
                        long pingTime = pingServer(pingServer);
                        if (pingTime != -1) {
                            BralatroTools.log(getClass().getName(), pingServer + " (" + pingTime + " ms)");
                            pings.add(pingTime);
                        }
                    }

                    long rtTime = -1;

                    // Integer average, e.g. pings of 40, 55 and 62 ms give 157 / 3 = 52 ms. A
                    // server with no successful ping keeps -1 and is never chosen.
                    if (pings.size() > 0) {
                        rtTime = 0;
                        for (int i = 0; i < pings.size(); i++) {
                            rtTime += pings.get(i);
                        }
                        rtTime /= pings.size();
                    }

                    // Strict less-than, so on a tie the earlier server wins.
                    if (rtTime != -1 && (fastestServer == -1 || (rtTime < fastestServerPingTime))) {
                        fastestServer = server;
                        fastestServerPingTime = rtTime;
                        mPingUrl = serverObj.optString("ping_url");
                        mDownloadUrl = serverObj.optString("download_url");
                        mUploadUrl = serverObj.optString("upload_url");
                    }
                } catch (Exception e) {
                }
			}
		} catch (Exception e) {
        }
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Skips the callback if the timeout already reported or the task was cancelled.
		if (!isCancelled() && !mServerSelected) {
            mServerSelected = true;
            killTimeout();
			BralatroTools.log(FindFastestServerTask.this.getClass().getName(), "Fastest Server: "+mDownloadUrl);
			mParent.findFastestServerTaskFinished(mDownloadUrl, mUploadUrl, mPingUrl);
		}
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

    @Override
    protected void onCancelled() {
        super.onCancelled();
        killTimeout();
    }

    // Sends a plain HTTP GET on port 80 and returns the time until the first response data, or -1 on failure
    private long pingServer(String pingUrl) {
		OutputStream os = null;
		InputStream is = null;
		Socket sock = null;
		
		long rtTime = -1;
		
		try {
			long start = 0;
			long finished = 0;
			
			String host = "";
			String path = "";
			
			try {
				URL url = new URL(pingUrl);
				host = url.getHost();
				path = url.getPath();
			} catch (Exception e) {}
			
			byte first[] = new byte[128];
			byte header[] = new String("GET "+path+" HTTP/1.0\r\n\r\n").getBytes();
			
			sock = new Socket();
			// The connect timeout reuses PING_TEST_DURATION (2000 ms). The 1000 ms read timeout
			// makes a stalled read throw, which yields -1.
			sock.connect(new InetSocketAddress(host, 80), (int) PING_TEST_DURATION);
            sock.setSoTimeout(1000);
			
			// Taken after connect, so connection setup is not part of the measured time.
			start = SystemClock.elapsedRealtime();
			long now = 0;
			
			os = sock.getOutputStream();
			is = sock.getInputStream();

			if (sock.isConnected())
			{    
				os.write(header);
				os.flush();
				// Drains the response until the server closes the connection, but records only the
				// time of the first chunk.
				while( is.read(first) != -1)
				{
					if(now == 0) now = SystemClock.elapsedRealtime();
				}
				// An empty response uses the end-of-stream time instead.
				if(now == 0) now = SystemClock.elapsedRealtime();
	            
				finished = now;
	        
				// E.g. start 1000 and first data at 1045 give 45 ms.
				rtTime = finished - start;
			}
		} catch (Exception e) {
		} finally {
			if (os!=null) {
				try {os.close();} catch (Exception e) {}
			}
			if (is!=null) {
				try {is.close();} catch (Exception e) {}
			}
			if (sock!=null) {
				try {sock.close();} catch (Exception e) {}
			}
		}
        return rtTime;
	}
}
