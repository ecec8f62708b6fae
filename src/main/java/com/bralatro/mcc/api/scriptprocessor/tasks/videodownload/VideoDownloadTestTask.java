/*
 * Runs a video download test and records periodic throughput samples while it runs. doTask reports
 * the start to the listener, schedules a timeout on the main looper and starts one download thread
 * holding five virtual downloads. It then starts a sampler thread that sums the bytes of all
 * threads into JSON samples. Completion, error and timeout each check isCancelled() and call
 * cancel() before reporting, so that a path finding the task already cancelled does not report
 * again. cancelTask removes the timeout, cancels the threads and stops the sampler, which logs the
 * collected samples.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.VideoDownloadTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class VideoDownloadTestTask extends TestTask 
{
	public static final int CHUNK_SIZE = 1024;

	private VideoDownloadThread[] mDownloadThreads;
	
	private SpeedSamplerThread mSpeedSamplerThread;
	/**
	 * The default of 250 ms is replaced in the constructor by the settings value; it also serves
	 * as the sampler period and as the threshold below which a sample's elapsed time is 0.
	 */
	private long mMinimumSampleDuration=250;

	/**
	 * Stores one JSON string per sample, in the order taken; startSpeedSampler replaces the list.
	 */
	private ArrayList<String> mSpeedSamples = new ArrayList<String>();
	
	private long mSpeedSamplerStartTime = 0;
	/**
	 * Holds the previous sample, whose size and elapsed time are the baseline for the next rate.
	 */
	private JSONObject mLastSpeedSample = null;

	public Handler mTimeoutHandler;
	public Runnable mTimeoutRunnable = new Runnable() 
	{
		public void run() 
		{
			taskTimedOut();
		}
	};
	
	private VirtualVideoDownload mVideo240;
	private VirtualVideoDownload mVideo360;
	private VirtualVideoDownload mVideo480;
	private VirtualVideoDownload mVideo720;
	private VirtualVideoDownload mVideo1080;

	private Context mContext;
	
	public VideoDownloadTestTask(BaseTest test, TestTaskListener listener, Context context)
	{
		super(test,listener);
		mContext = context;
		
		// These are created once per task, and each one is added to every download thread in
		// doTask.
		mVideo240 = new VirtualVideoDownload(240, 528000);
		mVideo360 = new VirtualVideoDownload(360, 878000);
		mVideo480 = new VirtualVideoDownload(480, 1128000);
		mVideo720 = new VirtualVideoDownload(720, 2628000);
		mVideo1080 = new VirtualVideoDownload(1080, 4628000);

		mMinimumSampleDuration = MccServiceSettings.getDownloadMinimumSampleDuration(mContext);
	}

	
	
	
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
	
	/**
	 * Runs on the main thread once getTest().getTimeout() has passed; it reports a fresh result
	 * carrying only the timed-out flag, error code 4 and the test URL, with no speed samples.
	 */
	public void taskTimedOut()
	{
		if (isCancelled()==false)
		{
			cancel();
			String fileUrl = ((VideoDownloadTest)getTest()).getUrl();
			
			VideoDownloadTestResult result = new VideoDownloadTestResult();
			result.setTimedOut(true);
			result.setErrorCode(4);
			result.setUrl(fileUrl);
			getListener().taskTimedOut(this,  result);
		}
	}
	
	public Context getContext()
	{
		return mContext;
	}

	@Override
	protected void doTask() 
	{
		getListener().taskStarted(this);

		// The main looper runs the timeout on the main thread, whichever thread called doTask.
		mTimeoutHandler = new Handler(Looper.getMainLooper());
		mTimeoutHandler.postDelayed(mTimeoutRunnable, this.getTest().getTimeout());
		
		// With a single thread, the completion and error handlers always take their single-thread
		// branch.
		mDownloadThreads = new VideoDownloadThread[1];
		try
		{
			for (int i = 0; i < mDownloadThreads.length; i++) 
			{
				mDownloadThreads[i] = new VideoDownloadThread(this, i, mMinimumSampleDuration);
				mDownloadThreads[i].addVirtualVideoDownload(mVideo240);
				mDownloadThreads[i].addVirtualVideoDownload(mVideo360);
				mDownloadThreads[i].addVirtualVideoDownload(mVideo480);
				mDownloadThreads[i].addVirtualVideoDownload(mVideo720);
				mDownloadThreads[i].addVirtualVideoDownload(mVideo1080);
				mDownloadThreads[i].start();
			}

			// The sampler starts only after every slot is filled, because takeSpeedSample iterates
			// mDownloadThreads and a null slot would throw.
			startSpeedSampler();
		}
		catch (Exception e)
		{
			BralatroTools.logException(this.getClass().getName(),e);
		}
	}

	@Override
	protected void cancelTask() 
	{
		// The timeout is removed first, so that it cannot fire and report after cancellation.
		killTimeout();
		try
		{
			for (int i = 0; i < mDownloadThreads.length; i++)
			{
				mDownloadThreads[i].cancel();
			}
		}
		catch (Exception e) {}
		stopSpeedSampler();
	}

	/**
	 * Synchronized together with downloadThreadError, so that only the first finishing thread gets
	 * past the isCancelled check and reports.
	 */
	public synchronized void downloadThreadComplete(VideoDownloadThread t, VideoDownloadTestResult results)
	{
		try
		{
			if (isCancelled() == false) 
			{
				cancel();
				
				BralatroTools.log(this.getClass().getName(),"Video download thread "+t.getThreadNumber()+" finished, ending download test");
				
				if (mDownloadThreads.length == 1) 
				{
					// The finishing thread's own results are passed on, with the sampler's JSON
					// samples attached.
					results.setJsonSpeedSamples(mSpeedSamples);
					getListener().taskComplete(this, results);
				} 
				else 
				{
					// Speeds and sizes are summed across threads, and the duration is the longest
					// one; for example, durations of 3000 and 5000 with sizes 1000 and 2000 give a
					// duration of 5000 and a size of 3000.
					long totalBytesDl = 0;
					long totalAvgSpeed = 0;
					long totalMaxSpeed = 0;
					long totalTime = 0;
					for (int i=0; i<mDownloadThreads.length; i++)
					{
						mDownloadThreads[i].cancel();
						VideoDownloadTestResult threadResults = mDownloadThreads[i].getResults();
						BralatroTools.log(this.getClass().getName(),"VideoDownloadThread "+i+": "+threadResults.toString());
						totalAvgSpeed += threadResults.getAvgSpeed();
						totalMaxSpeed += threadResults.getMaxSpeed();
						totalBytesDl += threadResults.getSize();
						if (threadResults.getDuration() > totalTime)
						{
							totalTime = threadResults.getDuration();
						}
					}
					
					VideoDownloadTestResult aggregatedResults = new VideoDownloadTestResult();
					aggregatedResults.setDuration(totalTime);
					aggregatedResults.setSize(totalBytesDl);
					aggregatedResults.setAvgSpeed(totalAvgSpeed);
					aggregatedResults.setMaxSpeed(totalMaxSpeed);
					// The URL and technology come from the thread that finished first.
					aggregatedResults.setUrl(results.getUrl());
					aggregatedResults.setTechnology(results.getTechnology());
					aggregatedResults.setJsonSpeedSamples(mSpeedSamples);
					
					getListener().taskComplete(this, aggregatedResults);
				}
			}
		}
		catch (Exception e) {}
	}

	/**
	 * The failing thread's results are reported as they are, without speed samples.
	 */
	public synchronized void downloadThreadError(VideoDownloadThread t, Exception e,VideoDownloadTestResult results) 
	{
		try
		{
			if (this.isCancelled() == false) 
			{
				cancel();

				BralatroTools.log(this.getClass().getName(),"VideoDownload Thread "+t.getThreadNumber()+" finished with error, ending download test");
					
				if (mDownloadThreads.length == 1) 
				{
					getListener().taskError(this, e, results);
				} 
				else 
				{
					for (int i = 0; i < mDownloadThreads.length; i++) 
					{
						mDownloadThreads[i].cancel();
					}
					getListener().taskError(this, e, results);
				}
			}
		}
		catch (Exception e2)
		{
		}
	}

	
	/*
	 * Speed Sampler Thread
	 */
	private class SpeedSamplerThread extends Thread 
	{
		/**
		 * cancel() sets this flag and interrupts the sleep; the InterruptedException ends run.
		 */
		public boolean isCancelled = false;
		private long mSampleTime = 0;
		
		public SpeedSamplerThread(long sampleTime)
		{
			mSampleTime = sampleTime;
		}
		public void run() 
		{
			try 
			{
				isCancelled = false;
				
				// A period of 10 ms or less cancels before the loop, so no samples are ever taken.
				if (mSampleTime <= 10)
				{
					cancel();
				}
				
				while (isCancelled==false)
				{
				 	takeSpeedSample(); 
					// The sleep comes after each sample, so the first sample is taken at once,
					// with elapsed clamped to 0.
					Thread.sleep(mSampleTime);
				}
			} 
			catch (Exception e) {}
		}

		public void cancel() 
		{
			isCancelled = true;
			interrupt();
		}
	}

	/*
	 * Very simple speed sampling method. We append JSON data to a string array for later output. 
	 */
	public void startSpeedSampler()
	{
		// The list, start time and baseline are reset, and any earlier sampler is cancelled, so
		// that a restart does not mix in older samples.
		mSpeedSamples = new ArrayList<String>();
		mSpeedSamplerStartTime = SystemClock.elapsedRealtime();
		mLastSpeedSample = null;
		
		if (mSpeedSamplerThread!=null)
		{
			mSpeedSamplerThread.cancel();
		}
		mSpeedSamplerThread = new SpeedSamplerThread(mMinimumSampleDuration);
		mSpeedSamplerThread.start();
	}
	
	public void stopSpeedSampler()
	{
		if (mSpeedSamplerThread!=null)
		{
			mSpeedSamplerThread.cancel();
		}
		
		try
		{
			Iterator<String> iterator = mSpeedSamples.iterator();
			while (iterator.hasNext())
			{
				String sample = iterator.next();
				JSONObject o = new JSONObject(sample);
				// The rate is per second, and ×8/1000 turns it into kbps; for example, a rate of
				// 125000 logs as 1000 kbps.
				BralatroTools.logInfo(this.getClass().getName(), "Sample: "+o.getLong("elapsed")+" ms   "+o.getLong("size")+" bytes   "+((o.getLong("rate")*8)/1000)+" kbps");
			}
		}
		catch (Exception e)
		{
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}
	
	public void takeSpeedSample()
	{
		try
		{	
			long currentTime = SystemClock.elapsedRealtime();
			
			long totalDownload = 0;
			// This is the cumulative total across all threads, not a per-interval amount.
			for (VideoDownloadThread thread : mDownloadThreads)
			{
				totalDownload += thread.getTotalDataTransferred();
			}
			
			JSONObject o = new JSONObject();
			
			// Append MCC service helper data if present
			MiniTrackerPoint servicePoint = getListener().getLatestMiniTrackerPoint();
			if (servicePoint!=null)
			{
				// When a tracker point exists, its JSON (with the timestamp set to -1) becomes the
				// base object, and the sample fields are added to it.
				servicePoint.setTimestamp(-1);
				o = servicePoint.toJsonObject();
			}

			// Calculate values
			long elapsed = currentTime - mSpeedSamplerStartTime;
			// A sample taken before one period has passed records elapsed 0; for example, 3 ms
			// after start gives 0.
			if (elapsed < mMinimumSampleDuration)
			{
				elapsed = 0;
			}
			
			o.put("elapsed", elapsed);
			o.put("size", totalDownload);
			

			if (mLastSpeedSample != null)
			{				
				long previousTotal = mLastSpeedSample.getLong("size");
				long previousTime = mLastSpeedSample.getLong("elapsed");
							
				long timeDifference = elapsed - previousTime;
				long sizeDifference = totalDownload - previousTotal;
				
				// A rate is written only when both differences are positive, otherwise 0; for
				// example, 100000 bytes at 250 ms followed by 150000 bytes at 500 ms gives
				// 50000*1000/250 = 200000.
				if (timeDifference > 0 && sizeDifference > 0)
				{
					long currentDownloadRate = (sizeDifference*1000)/(timeDifference);
					o.put("rate", currentDownloadRate);
				}
				else
				{
					o.put("rate", 0);
				}
			}
			else
			{
				o.put("rate", 0);
			}
			
			// Even a zero-rate sample becomes the baseline, so the next difference is measured
			// from it.
			mLastSpeedSample = o;
			
			String servicePointJsonToString = o.toString();
			mSpeedSamples.add(servicePointJsonToString);
			
		}
		catch (Exception e)
		{
			// A failing sample is logged and skipped, and the sampler thread keeps its loop going.
			BralatroTools.logException(this.getClass().getName(),e);
		}

	}
}
