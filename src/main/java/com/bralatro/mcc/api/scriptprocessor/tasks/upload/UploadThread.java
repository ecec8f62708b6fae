/*
 * Measures upload throughput for one thread of an upload test. It opens a raw TCP socket to the
 * test URL, writes an HTTP POST header, then streams random 1024-byte blocks until the size limit
 * is reached or the thread is cancelled. run() drives the transfer and records a TimedDataChunk
 * about every 100 ms into a time-ordered list and a speed-sorted list; calculateTransferProgress()
 * turns the sorted list into min, average and max speeds. A main-looper Handler calls
 * durationExpired() when the test duration elapses. durationExpired(), cancel() and the end of
 * run() share the mIsCancelled flag, so only the first of durationExpired() and run() to find it
 * unset reports to the owning UploadTestTask.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.scriptprocessor.parser.UploadTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

public class UploadThread extends Thread {
	/**
	 * Bytes of random data written per write call in both the warmup and the main loop; the last
	 * write of the main loop may be shorter.
	 */
	public static final int CHUNK_SIZE = 1024;

	/**
	 * Samples kept in ascending speed order, read by calculateTransferProgress and by the debug
	 * log in cancel().
	 */
	private ArrayList<TimedDataChunk> mChunkTimes = null;
	/**
	 * The same samples in the order they were taken, handed to each full result as its speed
	 * samples.
	 */
	private ArrayList<TimedDataChunk> mUnsortedChunkTimes = null;
	private HttpURLConnection mUrlConnection = null;
    private OutputStream mOutputStream = null;
    private Socket mSocket = null;
	private UploadTestTask mTestTask;
	private long mPingTime = 0;
	private long mSpeedAvg = 0;
	private long mSpeedMax = 0;
	private long mSpeedMin = 0;
	private long mTotalDataTransferred = 0;
	private long mTotalTransferDuration = 0;
	private int mTechnology = 0;
	private String mTechnologyString = null;
	private boolean mIsCancelled =false;
	private int mThreadNumber = 0;
	private UploadTestResult mResults = null;
	/**
	 * Replaced by the constructor argument; caps the warmup time in ms and is passed along with
	 * the samples to setSpeedSamples.
	 */
	private long mMinimumSampleDuration = 250;
	private boolean mPerformWarmup = false;
	
	public UploadThread(UploadTestTask downloadTestTask, int threadNumber, long minimumSampleDuration) {
		super();
		mTestTask = downloadTestTask;
		mThreadNumber = threadNumber;
		mMinimumSampleDuration = minimumSampleDuration;
	}
	
	public void setPerformWarmup(boolean performWarmup) {
		this.mPerformWarmup = performWarmup;
	}
	
	public int getThreadNumber() {
		return mThreadNumber;
	}
	
	public UploadTestResult getResults() {
		return mResults;
	}
	
	/**
	 * Created on the main looper only once a transfer starts, so it is null until then; it posts
	 * mDurationRunnable after the test duration.
	 */
	public Handler mDurationHandler;
	public Runnable mDurationRunnable = new Runnable() {
		public void run() {
			durationExpired();
		}
	};
	
	/**
	 * Called from cancel() so the duration timer cannot fire after the thread has stopped; the
	 * catch covers the null handler of a thread cancelled before its transfer began.
	 */
	public void killDurationHandler() {
		try {
			mDurationHandler.removeCallbacks(mDurationRunnable);
		} catch (Exception e) {}
	}
	
	/**
	 * Runs on the main looper when the test duration elapses. cancel() sets the flag before this
	 * reports, so the end of run() later sees the thread as cancelled and sends no second
	 * callback.
	 */
	public void durationExpired() {
		if (!isCancelled()) {
			this.cancel();
			BralatroTools.log(getClass().getName(),"Upload Thread " + mThreadNumber + " duration expired");

			// cancel() already built a result; this recomputes the speeds, and the result built
			// below adds the speed samples that calculateTransferProgress's own result lacks.
			calculateTransferProgress();
			
			String testUrl = ((UploadTest)mTestTask.getTest()).getUrl();
			
			mResults = new UploadTestResult();
			mResults.setDuration(mTotalTransferDuration);
			mResults.setSize(mTotalDataTransferred);
			mResults.setAvgSpeed(mSpeedAvg);
			mResults.setMaxSpeed(mSpeedMax);
			mResults.setMinSpeed(mSpeedMin);
			mResults.setPingTime(mPingTime);
			mResults.setUrl(testUrl);
			mResults.setTechnologyType(mTechnology);
			mResults.setTechnology(mTechnologyString);
			mResults.setSpeedSamples(mUnsortedChunkTimes,mMinimumSampleDuration);
			mTestTask.uploadThreadComplete(this, mResults);
		}
	}
	
	public void run() {
		// Set when not on Wi-Fi and the reported network type is 1 or 2; it selects the alternate
		// socket buffering below.
		boolean using2G = false;
		
		Context c = mTestTask.getContext();
		
		if (c != null) {
			if (!BralatroNetworkTools.isWifiConnected(c)) {
				TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(c);
				int currentType = BralatroNetworkTools.getNetworkType(c, tm);
				if ((currentType == 2) ||
						(currentType == 1)) {
					using2G = true;
				}
			}
		}
		
		String testUrl = ((UploadTest)mTestTask.getTest()).getUrl();
		
		long uploadTestSize = ((UploadTest)mTestTask.getTest()).getMaxUploadSize();
		
		// A nonzero size from the service settings overrides the test's maximum upload size.
		if (MccServiceSettings.getSpeedtestMaxUpload(c) != 0) {
			uploadTestSize = MccServiceSettings.getSpeedtestMaxUpload(c);
		}
		
		boolean transferStarted = false;
		int attempts = 0;
		boolean errorOccurred = false;
		int errorCode = 0;
		// Retries up to five times, but only until data transfer has started; once the header is
		// sent, any failure ends the loop with an error.
		while (!isCancelled() &&
				!transferStarted &&
				attempts < 5) {
			attempts++;
			// Reset on each attempt so that only the last attempt's failure is reported.
			errorOccurred = false;

			
			try {
                // Fresh lists on each attempt keep samples from a failed attempt out of the
                // results.
                mChunkTimes = new ArrayList<TimedDataChunk>();
                mUnsortedChunkTimes = new ArrayList<TimedDataChunk>();

                System.setProperty("http.keepAlive", "false");

                BralatroTools.log(getClass().getName(), "Starting upload test (attempt " + attempts + ", max " + uploadTestSize + " bytes) ...");

                URL url = new URL(testUrl);
                String hostname = url.getHost();
                String path = url.getPath();
                int port = url.getPort();

                // URL.getPort gives -1 when the URL names no port; port 80 is used then.
                if (port == -1) {
                    port = 80;
                }

				// Ping timing starts before the DNS lookup, so it covers name resolution, the
				// connect and the socket setup up to transferStartTime.
				long pingStartTime = SystemClock.elapsedRealtime();

                InetAddress server = InetAddress.getByName(hostname);
                mSocket = new Socket();
                // connect waits at most 5000 ms; a timeout throws SocketTimeoutException, which is
                // caught below as error code 4.
                mSocket.connect(new InetSocketAddress(server, port), 5000);
                mSocket.setSoTimeout((int) mTestTask.getTest().getTimeout());

				if (using2G) {
					BralatroTools.log(getClass().getName(), "Using alternate buffering settings");
                    mSocket.setSendBufferSize(128000);
                    mSocket.setTcpNoDelay(true);
				} else {
					BralatroTools.log(getClass().getName(), "Using normal buffering settings");
                    // Doubles the platform's send buffer, up to 409600 bytes: a 65536-byte default
                    // becomes 131072, while 262144 would be capped at 409600.
                    int size = Math.min(409600, mSocket.getSendBufferSize() * 2);
                    mSocket.setSendBufferSize(size);
				}

                long contentLength = uploadTestSize;

                mOutputStream = mSocket.getOutputStream();

                // The header ends with a blank line and the body begins with a form-field prefix;
                // only the random bytes written later count toward mTotalDataTransferred.
                StringBuilder sb = new StringBuilder("POST " + path + " HTTP/1.1\r\n");
                sb.append("Host: " + hostname + ":80\r\n");
                sb.append("User-Agent: MyCoverageChecker\r\n");
                sb.append("Content-Length: " + contentLength + "\r\n");
                sb.append("Content-Type: application/x-www-form-urlencoded\r\n\r\n");
                sb.append("data=");
                byte requestBuffer[] = sb.toString().getBytes();
                
                if (mSocket.isConnected()) {
                	// We can transfer data on this socket
                	BralatroTools.log(getClass().getName(), "connected!");
				} else {
					// Not connected: close up and try again
					continue;
				}
				
				// From here on the retry loop will not repeat, even if a later write fails.
				transferStarted = true;
				
				long chunkStartTime;
				long transferStartTime = SystemClock.elapsedRealtime();
				
                // Calculate ping time as the time to open this connection
                mPingTime = transferStartTime - pingStartTime;

                mOutputStream.write(requestBuffer);
                mOutputStream.flush();
				
                // Start a timer to make sure overall duration does not exceed
				// the test's duration
				mDurationHandler = new Handler(Looper.getMainLooper());
				// Posted only after the header is written. When it fires, durationExpired cancels
				// this thread, and the cancelled flag ends the loops below.
				mDurationHandler.postDelayed(mDurationRunnable,mTestTask.getTest().getDuration());
				
				mTotalDataTransferred = 0;
				mTotalTransferDuration = 0;
				long chunkDataTransferred = 0;
				// A sample is cut once at least 100 ms have passed since the last cut, so a slow
				// write can make a chunk longer than that.
				long chunkSampleInterval = 100;
				long chunkTime = 0;
				long currentTime = 0;
				chunkStartTime = transferStartTime;
								
				byte[] outputData = new byte[CHUNK_SIZE];
				Random r = new Random();
				
				// Warmup bytes are not added to mTotalDataTransferred, but the main loop's limit
				// counts them, so the total sent stays within uploadTestSize.
				int warmupBytesSent = 0;
				
				if (mPerformWarmup) {
					BralatroTools.log(getClass().getName(), "Thread " + mThreadNumber + " warmup starting ...");

					long warmupStartTime = SystemClock.elapsedRealtime();

					// Warmup stops after mMinimumSampleDuration ms or about a five-hundredth of
					// the upload size. With 10,000,000 bytes the cap is 20,000, which is reached
					// after 20 writes of 1024 (20,480 bytes) because the check follows each write.
					long warmupMaxBytes = uploadTestSize/500;
					
					while (!isCancelled() && 
							SystemClock.elapsedRealtime() - warmupStartTime < mMinimumSampleDuration) {
						r.nextBytes(outputData);
						mOutputStream.write(outputData);
						mOutputStream.flush();
						warmupBytesSent += outputData.length;
						if (warmupBytesSent >= warmupMaxBytes) {
							break;
						}
					}
					
					BralatroTools.log(getClass().getName(), "Thread " + mThreadNumber + " warmup complete (" + warmupBytesSent + " bytes, " + (SystemClock.elapsedRealtime() - warmupStartTime) + " ms) ...");
				}
				
				while (!isCancelled() &&
						((mTotalDataTransferred + warmupBytesSent) < uploadTestSize)) {
					r.nextBytes(outputData);
					
					int dataOut = 0;
					// Clamps the final write: if 500 bytes remain, only the first 500 bytes of the
					// block are written and counted.
					if (uploadTestSize - (mTotalDataTransferred+warmupBytesSent) < outputData.length) {
						mOutputStream.write(outputData, 0, (int)(uploadTestSize - (mTotalDataTransferred+warmupBytesSent)));
						dataOut = (int)(uploadTestSize - (mTotalDataTransferred+warmupBytesSent));
					} else {
						mOutputStream.write(outputData);
						dataOut = outputData.length;
					}
					
					mOutputStream.flush();
					
					currentTime = SystemClock.elapsedRealtime();
					chunkDataTransferred += dataOut;
					mTotalDataTransferred += dataOut;
					chunkTime = currentTime - chunkStartTime;
					
					// Each cut records the chunk's offset from the transfer start, its duration
					// and its bytes. It also adds the latest tracker point as JSON when the
					// listener has one; a failure there just leaves the JSON null.
					if (chunkTime >= chunkSampleInterval) {
						if (chunkDataTransferred > 0) {
							String servicePointsJsonString = null;
							try {
								MiniTrackerPoint point = mTestTask.getListener().getLatestMiniTrackerPoint();
								if (point != null) {
									servicePointsJsonString = point.toJsonObject().toString();
								}
							} catch (Exception e) {
								
							}
							TimedDataChunk newChunk = new TimedDataChunk(currentTime-transferStartTime, chunkTime, chunkDataTransferred, servicePointsJsonString);
							mUnsortedChunkTimes.add(newChunk);

							// Keep mChunkTimes sorted by ascending speed
							if (!mChunkTimes.isEmpty()) {
								boolean inserted = false;
								// Inserts before the first sample whose speed is equal or higher,
								// which keeps ascending order and places equal speeds ahead of
								// older ones; a new fastest sample is appended.
								for (int i=0; i < mChunkTimes.size(); i++) {
									TimedDataChunk existingChunk = mChunkTimes.get(i);
									if (existingChunk.getSpeed() >= newChunk.getSpeed()) {
										mChunkTimes.add(i,newChunk);
										inserted = true;
										break;
									}
								}
								
								if (!inserted) {
									mChunkTimes.add(newChunk);
								}
							} else {
								mChunkTimes.add(newChunk);
							}
							
							// Refreshes the speeds and the interim result after each sample, so
							// getAverageTransferRate stays current during the transfer.
							calculateTransferProgress();
							chunkSampleInterval = 100;
						}
						chunkDataTransferred = 0;
						// The next chunk's clock restarts after the sample bookkeeping, so the
						// time spent on bookkeeping is not counted in any chunk.
						chunkStartTime = SystemClock.elapsedRealtime();
					}
					
					// Updated after every write, so the duration covers the main loop up to its
					// last write.
					mTotalTransferDuration = SystemClock.elapsedRealtime()-transferStartTime;
				}
				
				// Record any data not yet captured in a chunk
				if (chunkDataTransferred > 0) {
					// The trailing chunk uses the time of the last write and carries no tracker
					// data; it is sorted the same way as in the loop.
					TimedDataChunk newChunk = new TimedDataChunk(currentTime-transferStartTime, currentTime-chunkStartTime, chunkDataTransferred, null);
					mUnsortedChunkTimes.add(newChunk);

					if (!mChunkTimes.isEmpty()) {
						boolean inserted = false;
						for (int i=0; i < mChunkTimes.size(); i++) {
							TimedDataChunk existingChunk = mChunkTimes.get(i);
							if (existingChunk.getSpeed() >= newChunk.getSpeed()) {
								mChunkTimes.add(i,newChunk);
								inserted = true;
								break;
							}
						}
						
						if (!inserted) {
							mChunkTimes.add(newChunk);
						}
					} else {
						mChunkTimes.add(newChunk);
					}
				}	              
			} catch (SocketTimeoutException s) {
				// SocketTimeoutException and FileNotFoundException extend IOException, so they
				// must be caught before it to keep codes 4 and 1. Failures after cancellation are
				// ignored because cancel() closes the socket from another thread, which makes a
				// pending write throw.
				if (!isCancelled()) {
					BralatroTools.logException(getClass().getName(),s);
					errorOccurred = true;
					errorCode = 4;
				}
			} catch (FileNotFoundException fnfe) {
				if (!isCancelled()) {
					BralatroTools.logException(getClass().getName(),fnfe);
					errorOccurred = true;
					errorCode = 1;
				}
			} catch (IOException ioe) {
				if (!isCancelled()) {
					BralatroTools.logException(getClass().getName(),ioe);
					errorOccurred = true;
					errorCode = 2;
				}
			} catch (Exception e) {
				if (!isCancelled()) {
					BralatroTools.logException(getClass().getName(),e);
					errorOccurred = true;
					errorCode = 3;
				}
			} finally {
				// Closes the stream and socket after every attempt, including the not-connected
				// retry.
				try {
					if (mOutputStream!=null) {
                        mOutputStream.close();
					}
				} catch (IOException e) {}

                try {
                    if((mSocket!=null) && !mSocket.isClosed()) {
						mSocket.close();
					}
				} catch (Exception e) {
					BralatroTools.logException(getClass().getName(), e);
				}
			}
		}
		
		// Skipped when the thread is already cancelled, either because durationExpired has already
		// reported or because cancel() came from outside. Otherwise the thread marks itself
		// cancelled and reports either the last error code or the full result.
		if (!isCancelled()) {
			this.cancel();
			
			if (errorOccurred) {
				mResults = new UploadTestResult();
				mResults.setErrorCode(errorCode);
				mResults.setUrl(testUrl);
				mTestTask.uploadThreadError(this,null, mResults);
			} else {
				calculateTransferProgress();
				mResults = new UploadTestResult();
				mResults.setDuration(mTotalTransferDuration);
				mResults.setSize(mTotalDataTransferred);
				mResults.setAvgSpeed(mSpeedAvg);
				mResults.setMaxSpeed(mSpeedMax);
				mResults.setMinSpeed(mSpeedMin);
				mResults.setPingTime(mPingTime);
				mResults.setUrl(testUrl);
				mResults.setTechnologyType(mTechnology);
				mResults.setTechnology(mTechnologyString);
				mResults.setSpeedSamples(mUnsortedChunkTimes, mMinimumSampleDuration);
				mTestTask.uploadThreadComplete(this,mResults);
			}
		}
	}
	
	/**
	 * Derives min, average and max speed from the speed-sorted samples and rebuilds an interim
	 * mResults without speed samples; it also refreshes the network technology. Any exception
	 * leaves the values computed up to that point.
	 */
	private void calculateTransferProgress() {
		try {
			checkTestTechnology();
			
			// All three start at zero. With no samples they stay zero, and with fewer than eight
			// samples the minimum stays zero.
			mSpeedMin = 0;
			mSpeedMax = 0;
			mSpeedAvg = 0;
			
			int sampleCount = mChunkTimes.size();
			if (sampleCount==0) {
				// Transfer not properly started yet. Return zeros
				return;
			}
			
			if (sampleCount < 8) {
				// Few samples: average all of them and take the peak
				long avgTotal = 0;
				long maxTotal = 0;

				for (int n = 0; n < sampleCount; n++) {
					TimedDataChunk chunk = mChunkTimes.get(n);
					avgTotal += chunk.getSpeed();
					if (chunk.getSpeed() > maxTotal) {
						maxTotal = chunk.getSpeed();
					}
				}

				mSpeedAvg = (long) ((double) avgTotal / (double) sampleCount);
				mSpeedMax = maxTotal;
			} else {
				// Average three overlapping windows of the speed-sorted samples for min, avg and max
				int samplesToConsider = sampleCount/4;

				long minTotal = 0;
				long avgTotal = 0;
				long maxTotal = 0;

				// With n samples and q = n/4, min averages sorted entries 0 to 2q-1, avg averages
				// entries q to 3q-1, and max averages entries q+q/2 to 3q+q/2-1. For n = 10 and q
				// = 2, min uses 0-3, avg uses 2-5 and max uses 3-6, all within range since 3.5q
				// stays below n.
				for (int n = 0; n < (samplesToConsider*2); n++) {
					minTotal += mChunkTimes.get(n).getSpeed();
					avgTotal += mChunkTimes.get(samplesToConsider+n).getSpeed();
					maxTotal += mChunkTimes.get(samplesToConsider+n+samplesToConsider/2).getSpeed();
				}

				mSpeedMin = (long) ((double) minTotal / (double) (samplesToConsider*2));
				mSpeedAvg = (long) ((double) avgTotal / (double) (samplesToConsider*2));
				mSpeedMax = (long) ((double) maxTotal / (double) (samplesToConsider*2));
			}

			String testUrl = ((UploadTest)mTestTask.getTest()).getUrl();
			mResults = new UploadTestResult();
			mResults.setDuration(mTotalTransferDuration);
			mResults.setSize(mTotalDataTransferred);
			mResults.setAvgSpeed(mSpeedAvg);
			mResults.setMaxSpeed(mSpeedMax);
			mResults.setMinSpeed(mSpeedMin);
			mResults.setPingTime(mPingTime);
			mResults.setUrl(testUrl);
			mResults.setTechnologyType(mTechnology);
			mResults.setTechnology(mTechnologyString);
		} catch (Exception e) {}
	}
	
	public boolean isCancelled() {
		return mIsCancelled;
	}

	/**
	 * Repeat calls do nothing because of the flag. It stops the timer, computes final speeds and
	 * builds a full result but sends no callback itself; durationExpired and the end of run()
	 * report after calling it.
	 */
	public void cancel() {
		if (!isCancelled()) {
			mIsCancelled = true;
			
			killDurationHandler();
			calculateTransferProgress();
			
			if (MccServiceSettings.DEBUG_MODE_ENABLED) {
				try {
					ArrayList<String> logLines = new ArrayList<String>();
					logLines.add("---- Uploaded Chunks (total=" + mTotalDataTransferred + " bytes duration=" + mTotalTransferDuration + "ms avg=" + mSpeedAvg +" bytes/sec max=" + mSpeedMax + " bytes/sec ----");
					int n =0;
					for(TimedDataChunk chunk : mChunkTimes) {
						logLines.add("Chunk #" + n + " - " + chunk.toString());
						n++;
					}
					BralatroTools.log(getClass().getName(),logLines);
				} catch (Exception e) {}
			}

			String testUrl = ((UploadTest)mTestTask.getTest()).getUrl();
			
			mResults = new UploadTestResult();
			mResults.setDuration(mTotalTransferDuration);
			mResults.setSize(mTotalDataTransferred);
			mResults.setAvgSpeed(mSpeedAvg);
			mResults.setMaxSpeed(mSpeedMax);
			mResults.setMinSpeed(mSpeedMin);
			mResults.setPingTime(mPingTime);
			mResults.setUrl(testUrl);
			mResults.setTechnologyType(mTechnology);
			mResults.setTechnology(mTechnologyString);
			mResults.setSpeedSamples(mUnsortedChunkTimes, mMinimumSampleDuration);
			
			// Closing runs on a helper thread so cancel() does not wait on the socket, including
			// when it is called on the main looper; closing also makes a write blocked in run()
			// throw.
			Thread t = new Thread() {
				public void run() {
					try {
						if (mOutputStream!=null) {
							mOutputStream.close();
						}
					} catch (Exception e) {}

					try {
						if(mUrlConnection!=null) {
							mUrlConnection.disconnect();
						}
					} catch (Exception e) {}

					try {
						if(mSocket!=null) {
							if (!mSocket.isClosed()) { 
								mSocket.close();
							}
						}
					} catch (Exception e) {
						BralatroTools.logException(getClass().getName(),e);
					}
				}
			};
			t.start();
		}
	}
	
	/**
	 * Keeps the first nonzero network type seen and afterwards replaces it only with a numerically
	 * higher one, so results carry the highest value observed during the test.
	 */
	public void checkTestTechnology() {
		try {
			TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mTestTask.getContext());
			int newTechnology = BralatroNetworkTools.getNetworkType(mTestTask.getContext(), tm);
			if (mTechnologyString==null) {
				if (newTechnology != 0) {
					mTechnology = newTechnology;
					mTechnologyString = DataCollectorStrings.getNetworkTypeString(mTechnology);
				}
			} else {
				if (mTechnology < newTechnology) {
					mTechnology = newTechnology;
					mTechnologyString = DataCollectorStrings.getNetworkTypeString(mTechnology);
				}
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(),e);
		}
	}
	
	public String getTechnologyTypeString() {
		return mTechnologyString;
	}
	
	public int getTechnologyType() {
		return mTechnology;
	}
	
	public long getPingTime() {
		return mPingTime;
	}

	public long getTotalDataTransferred() {
		return mTotalDataTransferred;
	}
	
	public long getAverageTransferRate() {
		return mSpeedAvg;
	}
}
