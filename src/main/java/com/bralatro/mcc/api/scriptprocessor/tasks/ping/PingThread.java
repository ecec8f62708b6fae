/*
 * Measures one ping as an HTTP/1.0 GET over a plain socket. The time runs from just after the
 * connection opens to the first byte received. The thread then reads to end of stream, pauses, and
 * reports back through pingThreadComplete or pingThreadError. Each thread is used once. cancel
 * closes the streams from any thread so a blocked read fails, and the cancelled flag limits the
 * thread to a single report.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.ping;

import android.os.SystemClock;

import com.bralatro.mcc.api.scriptprocessor.parser.PingTest;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class PingThread extends Thread
{
	private PingTestTask mTestTask;
	private Socket mSocket = null;
	private OutputStream mOutputStream;
    private InputStream mInputStream;
    private boolean mIsCancelled = false;
    private long mPingTime = 0;
	
	public PingThread(PingTestTask task)
	{
		mTestTask = task;
	}

	@Override
	public void run()
	{
		try
		{
			String host = "";
			String path = "";
			int port = 80;
			
			// If the URL cannot be parsed, the error is swallowed and the empty host, empty path
			// and port 80 stay in place.
			try
			{
				PingTest test = (PingTest)mTestTask.getTest();
				final URL url = new URL(test.getUrl());
				host = url.getHost();
				path = url.getPath();
				port = url.getPort();
				// getPort returns -1 when the URL has no explicit port, so 80 is used whatever the
				// scheme.
				if (port == -1)
					port = 80;
			}
			catch (Exception e){}
				
            mPingTime = -1;
            byte[] buffer = new byte[128];
            // With HTTP/1.0 and no keep-alive, the server closes the connection after its
            // response, which lets the read loop below reach -1.
            String httpMessage = new String("GET " + path + " HTTP/1.0\r\n\r\n");
            byte[] bytesToSend = httpMessage.getBytes();
            int count = 0;
 
            mSocket = new Socket(host, port);
            // A read that blocks for 5 s throws, and the thread reports that as a failed ping.
            mSocket.setSoTimeout(5000);
            
            // The Socket constructor has already connected, so connection setup is not counted in
            // the ping time.
            long pingStart = SystemClock.elapsedRealtime();
            long pingStop = 0;
            
            mOutputStream = mSocket.getOutputStream();
            mInputStream = mSocket.getInputStream();
            
            if (mSocket.isConnected())
            {
            	mOutputStream.write(bytesToSend);
            	mOutputStream.flush();
            	
            	// the ping time is the time to the first received data
            	while ((count = mInputStream.read(buffer)) != -1)
                {
            		if (pingStop == 0)
            			pingStop = SystemClock.elapsedRealtime();
                }
            	
            	// An empty response still yields a time, measured up to the end of the stream.
            	if (pingStop == 0)
        			pingStop = SystemClock.elapsedRealtime();
            	
            	mPingTime = pingStop - pingStart;
            }
            
            // This pause before reporting spaces out consecutive pings.
            Thread.sleep(250);
            
		}
		catch (Exception e)
		{
			if (!isCancelled())
			{
				BralatroTools.logException(getClass().getName(), e);
				// Cancelling first makes the completion call below skip, so a failed ping is
				// reported only once.
				cancel();
				mTestTask.pingThreadError(this);
			}
		}
		finally
		{
			try
			{
				if (mOutputStream != null)mOutputStream.close();
			}catch (Exception e){}
			try
			{
				if (mInputStream != null)mInputStream.close();
			}catch (Exception e){}
			try
			{
				if (mSocket != null)mSocket.close();
			}catch (Exception e){}
		}
		
		if (!isCancelled())
		{
			cancel();
			mTestTask.pingThreadComplete(this);
		}
	}
	
    public boolean isCancelled()
    {
    	return mIsCancelled;
    }
    
    /**
     * May be called from another thread. Closing the socket there is what interrupts a blocked
     * read in run.
     */
    public void cancel()
    {
    	if (!isCancelled())
    	{
    		mIsCancelled = true;
    		try
			{
				if (mOutputStream != null)mOutputStream.close();
			}catch (Exception e){}
			try
			{
				if (mInputStream != null)mInputStream.close();
			}catch (Exception e){}
			try
			{
				if (mSocket != null)mSocket.close();
			}catch (Exception e){}
    	}
    }
    
    public long getPingTime()
    {
    	return mPingTime;
    }
}
