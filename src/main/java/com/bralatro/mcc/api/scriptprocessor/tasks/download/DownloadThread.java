/*
 * Measures one HTTP download on its own thread. The run method opens a GET to the test URL, reads
 * it in 1024-byte blocks, and cuts the stream into chunks of about 100 ms, stored in an
 * arrival-order list and a speed-sorted list. calculateTransferProgress turns the sorted list into
 * min, average and max speeds and rebuilds mResults. The download ends either when the stream runs
 * out or when a main-looper timer fires durationExpired; each path checks the cancelled flag,
 * cancels, then reports to the DownloadTestTask. mChunkLock guards the lists and figures shared
 * between the download thread and the timer.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.download;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.scriptprocessor.parser.DownloadTest;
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

public class DownloadThread extends Thread {

    /**
     * Size of each read and of the stream buffer, so one read returns at most this many bytes.
     */
    public static final int CHUNK_SIZE = 1024;

    private DownloadTestTask mTestTask;
    /**
     * Created in run on the main looper once the response stream is open, and null before that
     * point; killDurationHandler tolerates the null.
     */
    public Handler mDurationHandler;

    /**
     * Chunks in ascending speed order, read by calculateTransferProgress. Rebuilt at the start of
     * each attempt.
     */
    private ArrayList<TimedDataChunk> mChunkTimes = null;
    /**
     * The same chunks in arrival order. Used for the condensed speed samples and the raw debug
     * log.
     */
    private ArrayList<TimedDataChunk> mUnsortedChunkTimes = null;
    private HttpURLConnection mUrlConnection = null;
    private BufferedInputStream mInputStream = null;

    /**
     * Milliseconds from just before getInputStream until it returns, so it covers connecting and
     * waiting for the response to start.
     */
    private long mPingTime = 0;
    private long mSpeedAvg = 0;
    private long mSpeedMax = 0;
    private long mSpeedMin = 0;
    private long mTotalDataTransferred = 0;
    private long mTotalTransferDuration = 0;

    private int mTechnology = 0;
    private String mTechnologyString = null;

    /**
     * Set once by cancel and never cleared. The read loop, the retry loop and both reporting paths
     * stop on it.
     */
    private boolean mIsCancelled = false;

    private int mThreadNumber = 0;

    private DownloadTestResult mResults = null;

    // Guards the chunk lists and the figures derived from them across threads
    private final Object mChunkLock = new Object();

    /**
     * Passed to setSpeedSamples. With 250 ms, for example, about three 100 ms chunks merge into
     * one reported sample.
     */
    private long mMinimumSampleDuration = 250; // default 250ms;

    public DownloadThread(DownloadTestTask testTask, int threadNumber, long minSampleDuration)
    {
        mTestTask = testTask;
        mThreadNumber = threadNumber;
        mMinimumSampleDuration = minSampleDuration;
    }

    public int getThreadNumber()
    {
        return mThreadNumber;
    }

    public DownloadTestResult getResults()
    {
        return mResults;
    }

    /**
     * Posted in run with the test duration as its delay. The time limit therefore counts from when
     * the response stream opened, not from thread start.
     */
    public Runnable mDurationRunnable = new Runnable() {
        @Override
        public void run() {
            durationExpired();
        }
    };

    public void killDurationHandler()
    {
        try
        {
            // If run has not created the handler yet, the resulting exception is caught and
            // ignored, so cancel can be called at any moment.
            mDurationHandler.removeCallbacks(mDurationRunnable);
        }
        catch (Exception e)
        {

        }
    }

    public void durationExpired()
    {

        // Checked before taking the lock. cancel checks again inside the lock, so it does nothing
        // if the thread is already cancelled.
        if (isCancelled() == false)
        {
            DownloadTestResult results;
            synchronized (mChunkLock)
            {
            // Setting the cancelled flag here makes run skip its own final report, because that
            // report is only sent when the thread is not cancelled.
            cancel();

            BralatroTools.log(this.getClass().getName(), "Download Thread " + mThreadNumber + " duration expired");

            calculateTransferProgress();
            String testUrl = ((DownloadTest) mTestTask.getTest()).getUrl();
            mResults = new DownloadTestResult();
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
            results = mResults;
            }

            // Report completion to the test task
            mTestTask.downloadThreadComplete(this, results);
        }
    }

    @Override
    public void run() {

        String testUrl = ((DownloadTest)mTestTask.getTest()).getUrl();
        boolean complete = false;
        boolean error = false;
        int errorCode = 0;

        int attempts = 0;
        final int MAX_ATTEMPTS = 5;

        // Retries happen only while no stream has opened, because complete becomes true as soon as
        // getInputStream returns. A failure during the read loop therefore ends the loop and is
        // reported as an error with no further attempt. There are at most five attempts, and only
        // the last attempt's error code is kept.
        while (!isCancelled() && !complete && attempts < MAX_ATTEMPTS)
        {
            attempts++;
            error = false;

            try
            {
                errorCode = 0;

                // Fresh lists for each attempt, so chunks from a failed attempt are not mixed into
                // the next one.
                synchronized (mChunkLock)
                {
                // Create list for our chunk times
                mChunkTimes = new ArrayList<TimedDataChunk>();

                // Create list for unsorted chunk times
                mUnsortedChunkTimes = new ArrayList<TimedDataChunk>();
                }

                // This is a JVM-wide system property, so it also applies to other HTTP connections
                // the process opens afterwards.
                System.setProperty("http.keepAlive", "false");

                BralatroTools.log(this.getClass().getName(), "Starting download thread "+mThreadNumber+" (attempt "+attempts+") ...");
                URL url = new URL(testUrl);
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);
                urlConnection.setRequestMethod("GET");
                // The test timeout becomes the read timeout, cast to int, while connecting always
                // gets 5000 ms.
                int timeout = (int)mTestTask.getTest().getTimeout();
                urlConnection.setReadTimeout(timeout);
                urlConnection.setConnectTimeout(5000);

                // Kept in a field so that cancel and the finally block can disconnect it from
                // outside this method's local scope.
                mUrlConnection = urlConnection;

                long pingStartTime = SystemClock.elapsedRealtime();

                mInputStream = new BufferedInputStream(urlConnection.getInputStream(), CHUNK_SIZE);
                if (mInputStream != null)
                {
                    complete = true;

                    long startTime = SystemClock.elapsedRealtime();
                    mPingTime = startTime - pingStartTime;

                    mDurationHandler = new Handler(Looper.getMainLooper());
                    // The timer starts only once data can be read, so connection time does not
                    // count against the test duration.
                    mDurationHandler.postDelayed(mDurationRunnable, mTestTask.getTest().getDuration());

                    byte data[] = new byte[CHUNK_SIZE];
                    mTotalDataTransferred = 0;
                    mTotalTransferDuration = 0;

                    int i = 0;

                    long chunkStartTime = startTime;
                    long chunkTransferred = 0;

                    long endTime = 0;
                    long elapsedTime = 0;

                    // A chunk closes at the first read that ends 100 ms or more after the chunk
                    // began. Chunk lengths therefore vary and can exceed 100 ms when a read
                    // blocks.
                    long CHUNK_TIMER = 100; // 100ms

                    // The flag is checked only between reads. A read already blocked returns only
                    // when data arrives, the read timeout expires, or cancel closes the stream.
                    while (!isCancelled() && ((i=mInputStream.read(data))!=-1))
                    {
                        endTime = SystemClock.elapsedRealtime();

                        chunkTransferred += i;
                        mTotalDataTransferred += i;
                        elapsedTime = endTime - chunkStartTime;

                        if (elapsedTime >= CHUNK_TIMER)
                        {
                            if (chunkTransferred > 0)
                            {

                                String servicePoint = null;
                                try
                                {
                                    // The service point is best effort: any failure while fetching
                                    // it leaves it null.
                                    MiniTrackerPoint point = mTestTask.getListener().getLatestMiniTrackerPoint();
                                    if (point != null)
                                    {
                                        servicePoint = point.toJsonObject().toString();
                                    }
                                }
                                catch (Exception e)
                                {
                                }

                                synchronized (mChunkLock)
                                {
                                // The chunk's time is its end relative to the download start, and
                                // its length is elapsedTime. Example: with startTime 5000, a chunk
                                // from 5200 to 5310 holding 40000 bytes is stored with time 310,
                                // duration 110 and 40000 bytes, and setTotalBytes records the
                                // running total at that point.
                                TimedDataChunk timedDataChunk = new TimedDataChunk(endTime - startTime, elapsedTime, chunkTransferred, servicePoint);
                                timedDataChunk.setTotalBytes(mTotalDataTransferred);
                                // Add to unsorted list
                                mUnsortedChunkTimes.add(timedDataChunk);

                                // Add to sorted list (ascending by speed)
                                if (!mChunkTimes.isEmpty())
                                {
                                    // Inserts before the first chunk whose speed is equal or
                                    // higher, which keeps the list ascending, with the newest
                                    // chunk first among equal speeds. Example: speeds 10, 20, 30
                                    // plus a new 20 give 10, new 20, 20, 30.
                                    boolean added = false;
                                    for (int j = 0; j < mChunkTimes.size(); j++)
                                    {
                                        TimedDataChunk comparisonChunk = mChunkTimes.get(j);
                                        if (comparisonChunk.getSpeed() >= timedDataChunk.getSpeed())
                                        {
                                            mChunkTimes.add(j, timedDataChunk);
                                            added = true;
                                            break;
                                        }
                                    }

                                    if (added == false)
                                    {
                                        mChunkTimes.add(timedDataChunk);
                                    }
                                }
                                else
                                {
                                    mChunkTimes.add(timedDataChunk);
                                }

                                // Recomputed after every chunk, so getAverageTransferRate and
                                // getResults reflect progress while the download is still running.
                                calculateTransferProgress();
                                }
                            }

                            chunkTransferred = 0;
                            // The next chunk starts from the clock reading taken after this
                            // bookkeeping, so time spent on the service point and sorting counts
                            // in neither chunk.
                            chunkStartTime = SystemClock.elapsedRealtime();
                        }

                        mTotalTransferDuration = SystemClock.elapsedRealtime() - startTime;
                    }

                    // Last sample
                    if (chunkTransferred > 0)
                    {
                        // Bytes from the final partial window are kept only if that window has a
                        // measurable length, measured to the last read. They carry no service
                        // point.
                        if ((endTime-chunkStartTime) > 0)
                        {
                            synchronized (mChunkLock)
                            {
                            TimedDataChunk timedDataChunk = new TimedDataChunk(endTime - startTime, endTime-chunkStartTime, chunkTransferred, null);
                            timedDataChunk.setTotalBytes(mTotalDataTransferred);
                            // Add to list
                            mUnsortedChunkTimes.add(timedDataChunk);

                            // Add to sorted list (ascending by speed)
                            if (!mChunkTimes.isEmpty())
                            {
                                boolean added = false;
                                for (int j = 0; j < mChunkTimes.size(); j++)
                                {
                                    TimedDataChunk comparisonChunk = mChunkTimes.get(j);
                                    if (comparisonChunk.getSpeed() >= timedDataChunk.getSpeed())
                                    {
                                        mChunkTimes.add(j, timedDataChunk);
                                        added = true;
                                        break;
                                    }
                                }

                                if (added == false)
                                {
                                    mChunkTimes.add(timedDataChunk);
                                }
                            }
                            else
                            {
                                mChunkTimes.add(timedDataChunk);
                            }
                            }
                        }
                    }

                    calculateTransferProgress();
                }
            }
            catch (SocketTimeoutException ste)
            {
                // Failures after cancellation are expected, because cancel closes the stream under
                // the read. They are neither logged nor treated as errors.
                if (!isCancelled())
                {
                    BralatroTools.logException(this.getClass().getName(), ste);
                    error = true;
                    errorCode = 4;
                }
            }
            catch (FileNotFoundException fnfe)
            {
                if (!isCancelled())
                {
                    // HttpURLConnection throws this from getInputStream for statuses such as 404.
                    // The case gets code 1.
                    BralatroTools.logException(this.getClass().getName(), fnfe);
                    error = true;
                    errorCode = 1;
                }
            }
            catch (IOException ioe)
            {
                // SocketTimeoutException and FileNotFoundException are subclasses of IOException,
                // so their clauses must come before this one to keep codes 4 and 1.
                if (!isCancelled())
                {
                    BralatroTools.logException(this.getClass().getName(), ioe);
                    error = true;
                    errorCode = 2;
                }
            }
            catch(Exception e)
            {
                if (!isCancelled())
                {
                    BralatroTools.logException(this.getClass().getName(), e);
                    error = true;
                    errorCode = 3;
                }
            }
            finally
            {
                try
                {
                    // Runs after every attempt, so a failed attempt's connection is released
                    // before the next retry. cancel may close the same objects again.
                    if (mInputStream != null) mInputStream.close();
                } catch(Exception e2) {}

                try
                {
                    if (mUrlConnection != null) mUrlConnection.disconnect();
                } catch(Exception e2) {}
            }
        }

        // Report completion or error to the test task
        if (!isCancelled())
        {
            // Setting the flag first means a later durationExpired does nothing. This call also
            // stops the timer.
            cancel();

            if (error)
            {
                // An error result carries only the code and the URL; figures gathered before a
                // failure in mid-download are not included.
                mResults = new DownloadTestResult();
                mResults.setErrorCode(errorCode);
                mResults.setUrl(testUrl);
                mTestTask.downloadThreadError(this, null, mResults);
            }
            else
            {
                calculateTransferProgress();
                mResults = new DownloadTestResult();
                mResults.setDuration(mTotalTransferDuration);
                mResults.setSize(mTotalDataTransferred);
                mResults.setAvgSpeed(mSpeedAvg);
                mResults.setMaxSpeed(mSpeedMax);
                mResults.setMinSpeed(mSpeedMin);
                mResults.setPingTime(mPingTime);
                mResults.setUrl(testUrl);
                mResults.setTechnologyType(mTechnology);
                mResults.setTechnology(mTechnologyString);
                // Only this path, cancel and durationExpired attach the condensed arrival-order
                // samples to a result.
                mResults.setSpeedSamples(mUnsortedChunkTimes, mMinimumSampleDuration);
                mTestTask.downloadThreadComplete(this, mResults);
            }
        }
    }

    private void calculateTransferProgress()
    {
        synchronized (mChunkLock)
        {
        try
        {
            // The technology is checked again on each recompute, so it can change while the
            // download runs.
            checkTestTechnology();

            mSpeedMin = 0;
            mSpeedMax = 0;
            mSpeedAvg = 0;

            // Before run creates the lists, this throws. The empty catch below swallows it,
            // leaving all three speeds at 0.
            int chunkCount = mChunkTimes.size();

            if (chunkCount != 0)
            {
                long minSpeed = 0L, totalSpeed = 0L, maxSpeed = 0L;

                // With fewer than eight chunks no minimum is computed: mSpeedMin stays 0, the
                // average covers every chunk, and the max is the single fastest chunk.
                if (chunkCount < 8)
                {
                    // Too few samples: average all of them and take the peak
                    for (int loop=0; loop<chunkCount; loop++)
                    {
                        TimedDataChunk chunk = mChunkTimes.get(loop);

                        totalSpeed += chunk.getSpeed();
                        if (chunk.getSpeed() > maxSpeed)
                        {
                            maxSpeed = chunk.getSpeed();
                        }
                    }

                    mSpeedAvg = (long)((double)totalSpeed/(double)chunkCount);
                    mSpeedMax = maxSpeed;
                }
                else
                {
                    // Average three overlapping windows, each half of the speed-sorted list, for min, avg and max

                    // Get 25% chunk size
                    int chunkSize = chunkCount/4;

                    // Each window spans 2*chunkSize entries of the sorted list. Example with 10
                    // chunks: chunkSize is 2, so min averages indices 0–3, avg averages 2–5, and
                    // max averages 3–6. The highest index reached is 3*chunkSize + chunkSize/2 -
                    // 1, which stays inside the list.
                    for (int loop = 0; loop < (chunkSize*2); loop++)
                    {
                        minSpeed += mChunkTimes.get(loop).getSpeed();
                        totalSpeed += mChunkTimes.get(chunkSize+loop).getSpeed();
                        maxSpeed += mChunkTimes.get(chunkSize+loop+(chunkSize/2)).getSpeed();
                    }

                    mSpeedMin = (long)((double)minSpeed/(double)(chunkSize*2));
                    mSpeedAvg = (long)((double)totalSpeed/(double)(chunkSize*2));
                    mSpeedMax = (long)((double)maxSpeed/(double)(chunkSize*2));
                }

                String testUrl = ((DownloadTest)mTestTask.getTest()).getUrl();
                // The result rebuilt here has no speed samples.
                mResults = new DownloadTestResult();
                mResults.setDuration(mTotalTransferDuration);
                mResults.setSize(mTotalDataTransferred);
                mResults.setAvgSpeed(mSpeedAvg);
                mResults.setMaxSpeed(mSpeedMax);
                mResults.setMinSpeed(mSpeedMin);
                mResults.setPingTime(mPingTime);
                mResults.setUrl(testUrl);
                mResults.setTechnologyType(mTechnology);
                mResults.setTechnology(mTechnologyString);
            }
        }
        catch (Exception e)
        {

        }
        }
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    public void cancel()
    {
        synchronized (mChunkLock)
        {
        // Only the first call does anything. Java monitors are reentrant, so callers already
        // holding mChunkLock, such as durationExpired, can call this and calculateTransferProgress
        // without blocking.
        if (!isCancelled())
        {
            mIsCancelled = true;

            killDurationHandler();

            calculateTransferProgress();

            if (MccServiceSettings.DEBUG_MODE_ENABLED)
            {
                try
                {
                    ArrayList<String> messages = new ArrayList<String>();

                    // Log all raw chunks in csv format
                    messages.add("---- Raw Downloaded Chunks (total=" + mTotalDataTransferred + " bytes duration=" + mTotalTransferDuration + "ms avg=" + mSpeedAvg + " bytes/sec max=" + mSpeedMax + " bytes/sec ----");
                    // Dumps both lists when debug mode is on: raw chunks in arrival order as CSV,
                    // then the speed-sorted chunks. Any failure while logging is ignored.
                    messages.add(TimedDataChunk.csvHeaderString());
                    int i = 0;
                    for (TimedDataChunk timedDataChunk : mUnsortedChunkTimes) {
                        messages.add("" + i + "," + timedDataChunk.toCsvString());
                        i++;
                    }

                    messages.add("---- Downloaded Chunks (total=" + mTotalDataTransferred + " bytes duration=" + mTotalTransferDuration + "ms avg=" + mSpeedAvg + " bytes/sec max=" + mSpeedMax + " bytes/sec ----");
                    i = 0;
                    for (TimedDataChunk timedDataChunk : mChunkTimes) {
                        messages.add("Chunk #" + i + " - " + timedDataChunk.toString());
                        i++;
                    }

                    BralatroTools.log(this.getClass().getName(), messages);
                }
                catch (Exception e)
                {

                }
            }

            String testUrl = ((DownloadTest)mTestTask.getTest()).getUrl();
            mResults = new DownloadTestResult();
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

            // Close streams on a separate thread
            Thread t = new Thread()
            {
                public void run()
                {
                    try
                    {
                        if (mInputStream != null) mInputStream.close();
                    } catch (Exception e2) {}

                    try
                    {
                        if (mUrlConnection != null) mUrlConnection.disconnect();
                    } catch (Exception e2) {}
                }
            };
            t.start();
        }
        }
    }


    public void checkTestTechnology()
    {
        try
        {
            TelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mTestTask.getContext());
            int networkType = BralatroNetworkTools.getNetworkType(mTestTask.getContext(), telephonyManager);

            // The first non-zero network type is recorded. After that the value is replaced only
            // by a numerically larger type code, so it never drops to a lower code; for example,
            // codes 3, then 13, then 3 leave 13.
            if (mTechnologyString == null)
            {
                if (networkType != 0)
                {
                    mTechnology = networkType;
                    mTechnologyString = DataCollectorStrings.getNetworkTypeString(networkType);
                }
            }
            else
            {
                if (mTechnology < networkType)
                {
                    mTechnology = networkType;
                    mTechnologyString = DataCollectorStrings.getNetworkTypeString(networkType);
                }
            }
        }
        catch (Exception e)
        {
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    public String getTechnologyTypeString()
    {
        return mTechnologyString;
    }

    public int getTechnologyType()
    {
        return mTechnology;
    }

    public long getPingTime()
    {
        return mPingTime;
    }

    public long getTotalDataTransferred()
    {
        return mTotalDataTransferred;
    }

    /**
     * Returns the figure from the latest recompute, which is 0 before the first chunk is recorded.
     */
    public long getAverageTransferRate()
    {
        return mSpeedAvg;
    }
}
