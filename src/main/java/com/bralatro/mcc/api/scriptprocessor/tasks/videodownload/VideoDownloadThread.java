/*
 * Measures how fast one URL downloads over HTTP GET, for a fixed time, on its own thread. The
 * thread records cumulative bytes over time and roughly 100 ms speed samples, and feeds the same
 * bytes to virtual video playback models. run tries up to 5 times to open a stream, then reads
 * CHUNK_SIZE blocks until end of stream or cancellation. After mDuration, a main-looper Handler
 * calls durationExpired. Per-read statistics, durationExpired and the end of run share state under
 * mStatsLock. Each finishing path builds a VideoDownloadTestResult and passes it to the owning
 * task and to the optional listener.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.scriptprocessor.parser.VideoDownloadTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

public class VideoDownloadThread extends Thread {

	/**
	 * Used both as the BufferedInputStream buffer size and as the read buffer, so each read
	 * returns at most 1024 bytes.
	 */
	public static final int CHUNK_SIZE = 1024;
	
	private long mDuration = 0;				//The total duration in ms to run the download test
	private long mTimeout = 0;				//The total duration before considering as timed out
	private String mUrl = null;				//The URL to download

	//********************
	//Managers
	//********************
	
	private VideoDownloadThreadListener mListener = null;
	/**
	 * Null when built with the listener constructor, while mListener is null when built with the
	 * task constructor, so every callback checks both.
	 */
	private VideoDownloadTestTask mTestTask;
	private Context mContext;
	
	//********************
	//Stats
	//********************

	private ArrayList<TimedDataChunk> mChunkTimes = null;
	/**
	 * Samples in arrival order, for setSpeedSamples; mChunkTimes holds the same samples sorted by
	 * ascending speed, for the quartile statistics.
	 */
	private ArrayList<TimedDataChunk> mUnsortedChunkTimes = null;

	/**
	 * Cumulative bytes at millisecond offsets from stream start, appended in time order;
	 * downloadProgressAtTime depends on that order.
	 */
	private ArrayList<DownloadProgress> mDownloadProgress = null;
	private ArrayList<VirtualVideoDownload> mVirtualDownloads = null;

	private HttpURLConnection mUrlConnection = null;
	private BufferedInputStream mInputStream = null;
	private long mSetupTime = 0;
	private long mSpeedAvg = 0;
	private long mSpeedMin = 0;
	private long mSpeedMax = 0;
	private long mTotalDataTransferred = 0;
	private long mTotalDataTransferDuration = 0;
	private int mTechnology = 0;
	private String mTechnologyString = null;
	

	//********************
	//Miscellaneous
	//********************

	private boolean mIsCancelled = false;
	/**
	 * Guards the per-read updates against durationExpired, which runs on the main looper thread
	 * rather than this one.
	 */
	private final Object mStatsLock = new Object();
	private int mThreadNumber = 0;

	private VideoDownloadTestResult mResults = null;
	
	/**
	 * Passed unchanged to setSpeedSamples; the listener constructor sets it to -1.
	 */
	private long mMinimumSampleDuration = 250;
	
	//********************
	//Constructors
	//********************
	
	public VideoDownloadThread(Context c, int duration, String url, VideoDownloadThreadListener listener) {
		mContext = c;
		mThreadNumber = 0;
		mMinimumSampleDuration = -1;
		mListener = listener;
		mVirtualDownloads = new ArrayList<>();
		mDuration = duration;
		// For example, a duration of 30000 gives a timeout of 40000.
		mTimeout = duration + 10000;
		mUrl = url;
	}
	
	public VideoDownloadThread(VideoDownloadTestTask testTask, int threadNum, long minimumSampleDuration) {
		mTestTask = testTask;
		mThreadNumber = threadNum;
		mMinimumSampleDuration = minimumSampleDuration;
		mVirtualDownloads = new ArrayList<>();
		mDuration = testTask.getTest().getDuration();
		mTimeout = testTask.getTest().getTimeout();
		// Construction throws ClassCastException unless the task's test is a VideoDownloadTest.
		mUrl = ((VideoDownloadTest)testTask.getTest()).getUrl();
		mContext = mTestTask.getContext();
	}

	public int getThreadNumber() {
		return mThreadNumber;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	/**
	 * Add downloads before the thread starts: run iterates this ArrayList without locking.
	 */
	public void addVirtualVideoDownload(VirtualVideoDownload vvd) {
		mVirtualDownloads.add(vvd);
	}
	
	public VideoDownloadTestResult getResults() {
		return mResults;
	}
	
	//********************
	//Runnables
	//********************
	
	public Handler mDurationHandler;
	/**
	 * Posted once a stream is open, so setup time does not count toward mDuration.
	 */
	public Runnable mDurationRunnable = new Runnable() {
		
		@Override
		public void run() {
			durationExpired();
		}
	};
	
	/**
	 * Exceptions are swallowed, including the NullPointerException when cancel runs before any
	 * stream has created mDurationHandler.
	 */
	public void killDurationHandler() {
		try{
			mDurationHandler.removeCallbacks(mDurationRunnable);
		}
		catch(Exception e){}
	}
	
	/**
	 * Runs on the main thread under the lock, so it never interleaves with a read update. cancel()
	 * marks the thread cancelled, stops the timer and closes the stream; this method then rebuilds
	 * the result and notifies the task and listener. The read loop sees the flag and stops, and
	 * run skips its own reporting.
	 */
	public void durationExpired() {
		synchronized(mStatsLock) {
		if(!isCancelled()) {
			//Kill the task
			cancel();
			BralatroTools.log(getClass().getName(), "Download Thread " + mThreadNumber + " duration expired");
			
			//Get the total transfer progress
			calculateTransferProgress();
			
            //Finish the virtual downloads
            for(VirtualVideoDownload vvd : mVirtualDownloads) {
                if(!vvd.hasFinished()) {
                    vvd.finish(SystemClock.elapsedRealtime());
                }
            }
			
			//Populate the test result object
			mResults = new VideoDownloadTestResult();
			mResults.setDuration(mTotalDataTransferDuration);
			mResults.setSize(mTotalDataTransferred);
			mResults.setAvgSpeed(mSpeedAvg);
			mResults.setMaxSpeed(mSpeedMax);
			mResults.setMinSpeed(mSpeedMin);
			mResults.setPingTime(mSetupTime);
			mResults.setUrl(mUrl);
			mResults.setTechnologyType(mTechnology);
			mResults.setTechnology(mTechnologyString);
						
			//Now save the chunk information separately
			mResults.setSpeedSamples(mUnsortedChunkTimes,mMinimumSampleDuration);	
			
			//Save the test results for the virtual downloads
			for(VirtualVideoDownload vvd : mVirtualDownloads) {
				// Cumulative bytes at the last progress entry no later than the minimum buffer
				// time, or 0 when no entry qualifies.
				DownloadProgress prog = downloadProgressAtTime(vvd.getMinimumBufferTime());
				long containerSizeAtMinBufferTime = 0;
				if(prog!=null) {
					containerSizeAtMinBufferTime = prog.bytes;
				}
				mResults.addTestResult(vvd.getResolution(), mUrl, vvd.getPlayStartTime(), vvd.getMinimumBufferTime(), containerSizeAtMinBufferTime, vvd.getRebufferCount(), vvd.getRebufferingDuration());
			}
			
			//Notify the task that the video download thread has finished
            if(mTestTask!=null) {
                mTestTask.downloadThreadComplete(this, mResults);
            }
			
			if(mListener!=null) {
				mListener.videoDownloadThreadFinished(this, mUrl, (int)mTotalDataTransferred, mSetupTime, mTotalDataTransferDuration, mChunkTimes, mDownloadProgress);
			}
		}
		}
	}
	
	@Override
	public void run() {
		if(mListener!=null) {
			mListener.videoDownloadThreadStarted(this, mUrl);
		}
		
		// The loop ends once a stream is obtained, on cancellation, or after the fifth attempt.
		int attempts = 0;
		boolean streamObtained = false;
		boolean errorOccurred = false;
		int errorCode = 0;
		
		//Failed attempts are retried, up to 5 in total
		while(!isCancelled() && !streamObtained && attempts<5) {
			
			attempts++;
			
			try {
				// Recreated on each attempt, so samples from a failed attempt are discarded.
				mChunkTimes = new ArrayList<>();
				mUnsortedChunkTimes = new ArrayList<>();
				mDownloadProgress = new ArrayList<>();
				errorOccurred = false;
				errorCode = 0;
				
				// A JVM-wide setting that turns off HTTP keep-alive.
				System.setProperty("http.keepAlive","false");
				
				BralatroTools.log(getClass().getName(), "Starting video download thread " + mThreadNumber + " (attempt " + attempts + ") ...");
				// Taken before connecting, so mSetupTime covers connect plus response headers. A
				// request at 1000 ms with the stream at 1180 ms gives 180 ms.
				long timeOfRequest = SystemClock.elapsedRealtime();
				
				//Initialize the virtual video downloads
                for(VirtualVideoDownload vvd : mVirtualDownloads) {
                    vvd.init(timeOfRequest);
                }
				
				// Start the HTTP connection
				URL downloadUrl = new URL(mUrl);
				mUrlConnection = (HttpURLConnection)downloadUrl.openConnection();
				mUrlConnection.setUseCaches(false);
				mUrlConnection.setDoInput(true);
				mUrlConnection.setDoOutput(false);
				mUrlConnection.setRequestMethod("GET");
				// A connect or read stall longer than 5 s raises SocketTimeoutException, recorded
				// as error code 4.
				mUrlConnection.setReadTimeout(5000);
				mUrlConnection.setConnectTimeout(5000);
				
				// getInputStream sends the request; for error statuses such as 404 it throws
				// FileNotFoundException, recorded as code 1.
				mInputStream  = new BufferedInputStream(mUrlConnection.getInputStream(), CHUNK_SIZE);
				
				// A constructor never yields null, so this branch runs whenever getInputStream
				// returns.
				if(mInputStream!=null) {	
					streamObtained = true;
					long startTime = SystemClock.elapsedRealtime();
					
					// A main-looper Handler, so durationExpired runs on the main thread, not the
					// thread blocked in read.
					mDurationHandler = new Handler(Looper.getMainLooper());
					mDurationHandler.postDelayed(mDurationRunnable, mDuration);
					
					long totalStartTime = startTime;
					byte[] data = new byte[CHUNK_SIZE];
					int dataIn = 0;
					long totalDataIn = 0;
					mTotalDataTransferred = 0;
					mTotalDataTransferDuration = 0;
					// Minimum length in milliseconds of a speed sample window.
					long chunkSizeThresholdForSpeed = 100;
					long currentTime = 0;
					
					mSetupTime = startTime - timeOfRequest;
					
                    //Start the virtual videos
					currentTime = startTime;
                    // Every virtual download starts at the moment the first bytes are available.
                    for(VirtualVideoDownload vvd : mVirtualDownloads) {
                        if(!vvd.hasStarted()) {
							vvd.start(currentTime);
                        }
                    }
					
					if((mListener!=null) && !isCancelled()) {
						mListener.videoDownloadThreadReceivedResponse(this, mUrl, mSetupTime);
					}
					
					//Start the download
					while(!isCancelled() && (dataIn = mInputStream.read(data)) != -1) {
						synchronized(mStatsLock) {
						// Checked again under the lock, because durationExpired may have cancelled
						// while read was blocked.
						if(isCancelled()) {
							break;
						}
						currentTime = SystemClock.elapsedRealtime();
						totalDataIn+=dataIn;
						mTotalDataTransferred+=dataIn;
						// Measured from the start of the current sample window, which is reset
						// below, not from stream start.
						long durationInCurrentChunk = currentTime-startTime;
						// Offset and cumulative bytes are both stored as int.
						mDownloadProgress.add(new DownloadProgress((int) (currentTime - totalStartTime), (int)mTotalDataTransferred));

						//Update all of the virtual video downloads
						for(VirtualVideoDownload vvd : mVirtualDownloads) {
							vvd.update(dataIn, currentTime);
						}
						
						//This is only to get a smoothed speed chunk sample, so capture every 100ms
						if(durationInCurrentChunk>=chunkSizeThresholdForSpeed) {
							if(totalDataIn>0) {
            					TimedDataChunk tmd = new TimedDataChunk(
            							(currentTime - totalStartTime), 
            							durationInCurrentChunk, 
            							totalDataIn,
            							null);
								
		        				mUnsortedChunkTimes.add(tmd);
            					
            					//Keep mChunkTimes sorted by ascending speed
            					if(mChunkTimes.size()>0) {
            						boolean inserted = false;
            						for(int i = 0; i < mChunkTimes.size(); i++) {
            							if(mChunkTimes.get(i).getSpeed() >= tmd.getSpeed()) {
            								mChunkTimes.add(i, tmd);
            								inserted = true;
            								break;
            							}
            						}
            						if(!inserted) {
            							mChunkTimes.add(tmd);
            						}
            					}
            					else {
            						mChunkTimes.add(tmd);
            					}
            					
            					chunkSizeThresholdForSpeed = 100;
							}
	        				totalDataIn = 0;
	        				startTime = SystemClock.elapsedRealtime();
	        				
	        				//Update the data rate on the UI
		    				if((mListener!=null) && !isCancelled()) {
		    					//Calculate the data transferred so far, for the onscreen stats
		    					calculateTransferProgress();
		    					mListener.videoDownloadThreadDownloadProgressUpdated(this, mTotalDataTransferred, (currentTime - totalStartTime));
		    				}
						}

						// Total elapsed time from stream start to the latest read.
						mTotalDataTransferDuration = SystemClock.elapsedRealtime() - totalStartTime;
						}
					}
					
					//Store any stats that are remaining
					synchronized(mStatsLock) {
					// Keeps a final partial window after end of stream. It is dropped when
					// cancelled, when it has no bytes, or when it has zero length.
					if(!isCancelled() && (totalDataIn>0) && ((currentTime - startTime)>0)) {
    					TimedDataChunk tmd = new TimedDataChunk(
    							(currentTime - totalStartTime), 
    							(currentTime - startTime), 
    							totalDataIn,
    							null);
						
						mUnsortedChunkTimes.add(tmd);
    					
    					if(mChunkTimes.isEmpty()) {
    						mChunkTimes.add(tmd);
    					}
    					else {
    						boolean inserted = false;
    						for(int i = 0; i < mChunkTimes.size(); i++) {
    							if(mChunkTimes.get(i).getSpeed() >= tmd.getSpeed()) {
    								mChunkTimes.add(i, tmd);
    								inserted = true;
    								break;
    							}
    						}
    						if(!inserted) {
    							mChunkTimes.add(tmd);
    						}
    					}
					}	
					}
				}
			}
			catch(SocketTimeoutException ste) {
				if(!isCancelled()) {
					BralatroTools.logException(getClass().getName(), ste);
					errorOccurred = true;
					errorCode = 4;
				}
			}
			catch(FileNotFoundException fnfe) {
				if(!isCancelled()) {
					BralatroTools.logException(getClass().getName(), fnfe);
					errorOccurred = true;
					errorCode = 1;
				}
			}
			catch(IOException ioe) {
				if(!isCancelled()) {
					BralatroTools.logException(getClass().getName(), ioe);
					errorOccurred = true;
					errorCode = 2;
				}
			}
			catch(Exception e) {
				if(!isCancelled()) {
					BralatroTools.logException(getClass().getName(), e);
					errorOccurred = true;
					errorCode = 3;
				}
			}
			finally {
				// Runs after every attempt, whether it succeeded or failed.
				try{if(mInputStream!=null) mInputStream.close();}catch(Exception e){}
				try{if(mUrlConnection!=null) mUrlConnection.disconnect();}catch(Exception e){}
			}
		}
		
		// Skipped when another path has already cancelled; cancel() here stops the timer and sets
		// the flag before the result is rebuilt.
		if(!isCancelled()) {
			cancel();
			// Reflects only the last attempt. An exception during reading also ends the loop,
			// because streamObtained is already true, and is reported as an error.
			if(errorOccurred) {
				//Something went wrong!
				mResults = new VideoDownloadTestResult();
				mResults.setErrorCode(errorCode);
				mResults.setUrl(mUrl);
				
				if(mTestTask!=null) {
					mTestTask.downloadThreadError(this, null, mResults);
				}
				
				if(mListener!=null) {
					// The listener receives a new IOException, not the one caught; the error code
					// appears only in mResults.
					mListener.videoDownloadThreadFinishedWithError(this, mUrl, new IOException());
				}
			}
			else {
				//Get the total transfer progress
				calculateTransferProgress();				
				
                //Finish the virtual downloads
                for(VirtualVideoDownload vvd : mVirtualDownloads) {
                    if(!vvd.hasFinished()) {
                        vvd.finish(SystemClock.elapsedRealtime());
                    }
                }
	
				//Populate the test result object
				mResults = new VideoDownloadTestResult();
				mResults.setDuration(mTotalDataTransferDuration);
				mResults.setSize(mTotalDataTransferred);
				mResults.setAvgSpeed(mSpeedAvg);
				mResults.setMaxSpeed(mSpeedMax);
				mResults.setMinSpeed(mSpeedMin);
				mResults.setPingTime(mSetupTime);
				mResults.setUrl(mUrl);
				mResults.setTechnologyType(mTechnology);
                mResults.setTechnology(mTechnologyString);
				
				//Now save the chunk information separately
				mResults.setSpeedSamples(mUnsortedChunkTimes,mMinimumSampleDuration);
		
				//Save the test results for the virtual downloads
				for(VirtualVideoDownload vvd : mVirtualDownloads) {
					DownloadProgress prog = downloadProgressAtTime(vvd.getMinimumBufferTime());
					long containerSizeAtMinBufferTime = 0;
					if(prog!=null) {
						containerSizeAtMinBufferTime = prog.bytes;
					}
					mResults.addTestResult(vvd.getResolution(), mUrl, vvd.getPlayStartTime(), vvd.getMinimumBufferTime(), containerSizeAtMinBufferTime, vvd.getRebufferCount(), vvd.getRebufferingDuration());
				}
				
				if(mTestTask!=null) {
					mTestTask.downloadThreadComplete(this, mResults);
				}
				
				if(mListener!=null) {
					mListener.videoDownloadThreadFinished(this, mUrl, (int)mTotalDataTransferred, mSetupTime, mTotalDataTransferDuration, mChunkTimes, mDownloadProgress);
				}
			}
		}
	}
	
	/**
	 * Works from mChunkTimes sorted ascending. With fewer than 8 samples, avg is the mean and max
	 * is the fastest, while min stays 0. With 8 or more, g = count/4, and min, avg and max average
	 * 2g samples starting at indices 0, g and g+g/2. For count 10, g is 2, so indices 0–3, 2–5 and
	 * 3–6. Any exception, such as a null list before run, leaves the zeroed values.
	 */
	private void calculateTransferProgress() {
		try{
			
			checkTestTechnology();
			
			mSpeedMin = 0;
			mSpeedMax = 0;
			mSpeedAvg = 0;
			
			double avgSpeed = 0;
	    	double minSpeed = 0;
	    	double maxSpeed = 0;
	    	
			int count = mChunkTimes.size();
			
			if(count!=0) {
				if(mChunkTimes.size()<8){
					//If less than 8, average all samples and take the fastest as the maximum
					avgSpeed = 0;
	            	maxSpeed = 0;
	            	
	            	for(int i=0;i<count;i++){
	            		TimedDataChunk currentChunk = mChunkTimes.get(i);
	            		avgSpeed += (double) currentChunk.getSpeed();
	            		if(currentChunk.getSpeed()>maxSpeed){
	            			maxSpeed = currentChunk.getSpeed();
	            		}
	            	}

	            	avgSpeed = (avgSpeed/((double)count));
	            	
	            	mSpeedAvg = (long) avgSpeed;
	            	mSpeedMax = (long) maxSpeed;         	
				}
				else {
	            	//Interquartile
	            	int gotoRange = count/4;
	            	
					minSpeed = 0;
					avgSpeed = 0;
					maxSpeed = 0;
            		for(int i=0;i<gotoRange*2;i++){
	            		TimedDataChunk minChunk = (TimedDataChunk)mChunkTimes.get(i);
	            		TimedDataChunk avgChunk = (TimedDataChunk)mChunkTimes.get(gotoRange+i);
	            		TimedDataChunk maxChunk = (TimedDataChunk)mChunkTimes.get(gotoRange+i+gotoRange/2);
	        	    	
	            		minSpeed += minChunk.getSpeed();
	        	    	avgSpeed += avgChunk.getSpeed();
	            		maxSpeed += maxChunk.getSpeed();
    				}
	            	
	            	//Update our common variables
	            	mSpeedMin = (long) (minSpeed / (gotoRange*2));
					mSpeedAvg = (long) (avgSpeed / (gotoRange*2));
	            	mSpeedMax = (long) (maxSpeed / (gotoRange*2));
				}
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Set only by cancel; the read loop, the error path and the final reporting all check it.
	 */
	public boolean isCancelled() {
		return mIsCancelled;
	}
	
	/**
	 * The flag makes this run once. Closing the stream happens on a separate thread, so the
	 * caller, which may be the main looper thread via durationExpired, does not wait on the
	 * network.
	 */
	public void cancel() {
		try{
			if(!isCancelled()) {
				mIsCancelled = true;
				killDurationHandler();
				
				//Get the total transfer progress
				calculateTransferProgress();
				
	            //Finish the virtual downloads
	            for(VirtualVideoDownload vvd : mVirtualDownloads) {
	                if(!vvd.hasFinished()) {
	                    vvd.finish(SystemClock.elapsedRealtime());
	                }
	            }
				
				//Populate the test result object
				mResults = new VideoDownloadTestResult();
				mResults.setDuration(mTotalDataTransferDuration);
				mResults.setSize(mTotalDataTransferred);
				mResults.setAvgSpeed(mSpeedAvg);
				mResults.setMaxSpeed(mSpeedMax);
				mResults.setMinSpeed(mSpeedMin);
				mResults.setPingTime(mSetupTime);
				mResults.setUrl(mUrl);
				mResults.setTechnologyType(mTechnology);
				mResults.setTechnology(mTechnologyString);
							
				//Now save the chunk information separately
				mResults.setSpeedSamples(mUnsortedChunkTimes,mMinimumSampleDuration);
				
				//Save the test results for the virtual downloads
				for(VirtualVideoDownload vvd : mVirtualDownloads) {
					DownloadProgress prog = downloadProgressAtTime(vvd.getMinimumBufferTime());
					long containerSizeAtMinBufferTime = 0;
					if(prog!=null) {
						containerSizeAtMinBufferTime = prog.bytes;
					}
					mResults.addTestResult(vvd.getResolution(), mUrl, vvd.getPlayStartTime(), vvd.getMinimumBufferTime(), containerSizeAtMinBufferTime, vvd.getRebufferCount(), vvd.getRebufferingDuration());
				}
				
				Thread t = new Thread() {
					@Override
					public void run() {
						try{if(mInputStream!=null) mInputStream.close();}catch(Exception e){}
						try{if(mUrlConnection!=null) mUrlConnection.disconnect();}catch(Exception e){}
					}
				};
				t.start();
				
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Keeps the highest network type code seen. The first known code is stored, and later only a
	 * larger code replaces it. For example, NETWORK_TYPE_LTE (13) seen first is not replaced by
	 * NETWORK_TYPE_UMTS (3).
	 */
	public void checkTestTechnology() {
        try{
			TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mContext);
			
			int mostPreciseTechCode = BralatroNetworkTools.getNetworkType(mContext, tm);
			
			if(mTechnologyString==null) {
				if(mostPreciseTechCode!=TelephonyManager.NETWORK_TYPE_UNKNOWN){
					mTechnology = mostPreciseTechCode;
					mTechnologyString = DataCollectorStrings.getNetworkTypeString(mTechnology);
				}
			}
			else {
				if(mTechnology<mostPreciseTechCode) {
					mTechnology = mostPreciseTechCode;
					mTechnologyString = DataCollectorStrings.getNetworkTypeString(mTechnology);
				}
			}
		}catch(Exception e){
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	/**
	 * Returns the last entry whose time is at or before the given time, stopping at the first
	 * later entry. With entries at 50, 120 and 210 ms, 150 returns the 120 ms entry. Returns null
	 * when the list is null or empty, or when its first entry is later.
	 */
	public DownloadProgress downloadProgressAtTime(long time) {
		DownloadProgress latestProgress = null;
		
		if(mDownloadProgress==null) {
			return latestProgress;
		}
		
		try{
			for(int i = 0; i < mDownloadProgress.size(); i++) {
				DownloadProgress f = mDownloadProgress.get(i);
				if(f.time<=time) {
					latestProgress = f;
					continue;
				}
				if(f.time>time) {
					break;
				}
			}
			return latestProgress;
		}catch(Exception e){}
		return latestProgress;
	}
	
	//*********************
	//Getters
	//*********************
	
	public long getTotalDataTransferred() {
		// Updated after each read on the download thread, and reset at the start of each attempt
		// that obtains a stream.
		return mTotalDataTransferred;
	}
	
	public long getTotalDataTransferTime() {
		return mTotalDataTransferDuration;
	}
	
	/**
	 * Same value as getAvgSpeed.
	 */
	public long getAverageTransferRate() {
		return mSpeedAvg;
	}
	
	public long getSetupTime() {
		return mSetupTime;
	}
	
	public long getMinSpeed() {
		return mSpeedMin;
	}
	
	public long getAvgSpeed() {
		return mSpeedAvg;
	}
	
	public long getMaxSpeed() {
		return mSpeedMax;
	}
	
    /**
     * One progress point: milliseconds since stream start and cumulative bytes received.
     */
    public class DownloadProgress {
    	
    	public int time;
    	public int bytes;
    	
    	public DownloadProgress(int time, int bytes) {
    		this.time = time;
    		this.bytes = bytes;
    	}
    	
    	@Override
    	public String toString() {
    		return time + " : " + bytes;
    	}
    }
}
