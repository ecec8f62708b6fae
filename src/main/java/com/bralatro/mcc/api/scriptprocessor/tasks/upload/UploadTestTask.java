/*
 * Runs a timed upload speed test on one or four UploadThread workers and reports to a
 * TestTaskListener. doTask posts a timeout on the main looper, starts the upload threads, then
 * starts a SpeedSamplerThread that periodically totals the bytes sent by all threads, and
 * optionally a progress loop. Two measuring modes share the same fields: the default mode adds up
 * per-thread results, while the alternate mode builds the result from per-interval throughput
 * chunks that the sampler keeps sorted. A finishing thread, a failing thread or the timeout
 * cancels the task, and the isCancelled check ahead of each cancel() stops later callbacks from
 * reporting again.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.upload;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.UploadTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Holds the measuring state that is read and written by the sampler thread, the upload threads'
 * callbacks and the main-looper runnables.
 */
public class UploadTestTask extends TestTask {

    public static final int CHUNK_SIZE = 1024;

    /**
     * Sampling period in milliseconds, and also the floor below which an elapsed time is recorded
     * as 0; the constructor replaces this default from settings.
     */
    private long mMinimumSampleDuration = 250;
    /**
     * One JSON string per sample, each with elapsed, size and rate keys, plus tracker point fields
     * when a point exists; startSpeedSampler swaps in a new list, which results receive through
     * setJsonSpeedSamples.
     */
    private ArrayList<String> mSpeedSamples = new ArrayList<String>();
    private UploadThread[] mUploadThreads;
    /**
     * Zero point for elapsed times, taken from SystemClock.elapsedRealtime, so all elapsed values
     * are milliseconds.
     */
    private long mSpeedSamplerStartTime = 0;
    /**
     * Previous sample, whose size and elapsed values are subtracted to get the interval rate; null
     * before the first sample of a run.
     */
    private JSONObject mLastSpeedSample = null;
    private SpeedSamplerThread mSpeedSamplerThread;
    /**
     * Debug CSV text, built row by row in takeAlternateSpeedSample, then completed and saved to a
     * file by stopSpeedSampler.
     */
    private String mSpeedSamplerCsv = "";
    private Context mContext;
    private boolean mUseAlternateSpeedCalculation = MccServiceSettings.USE_ALTERNATE_SPEEDTEST_CALCULATION;
    /**
     * While true, intervals in which no bytes were sent are left out of both chunk lists.
     */
    private boolean mIgnoreEmptySamples = true;
    /**
     * Latest alternate-mode result; rebuilt on every alternate sample and read by updateProgress,
     * uploadThreadComplete and the debug summary.
     */
    private UploadTestResult mTestResult = null;
    /**
     * Chunks kept in ascending speed order, so the windowed averages can be taken by index.
     */
    private ArrayList<TimedDataChunk> mAlternateChunkTimes = null;
    /**
     * The same chunks in arrival order, used only for the debug CSV.
     */
    private ArrayList<TimedDataChunk> mAlternateUnsortedChunkTimes = null;

    public Handler mProgressHandler;
    /**
     * Posted on the main looper; updateProgress reposts it every 200 ms until the task is
     * cancelled.
     */
    public Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    public Handler mTimeoutHandler;
    /**
     * Posted once from doTask, with the test's timeout as its delay.
     */
    public Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            taskTimedOut();
        }
    };

    public UploadTestTask(BaseTest baseTest, TestTaskListener listener, Context context) {
        super(baseTest, listener);
        mContext = context;
        // The settings value applies only in the default mode; alternate mode forces the period
        // back to 250 ms.
        mMinimumSampleDuration = MccServiceSettings.getUploadMinimumSampleDuration(mContext);
        if (mUseAlternateSpeedCalculation) {
            mMinimumSampleDuration = 250;
        }
    }

    /**
     * Removes any pending progress post; the null check covers runs where progress updates were
     * never requested.
     */
    public void killProgressUpdates() {
        try {
            if (mProgressHandler != null) {
                mProgressHandler.removeCallbacks(mProgressRunnable);
            }
        } catch (Exception e) { }
    }

    /**
     * The catch also covers the case where doTask has not yet created mTimeoutHandler.
     */
    public void killTimeout() {
        try {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        } catch (Exception e) { }
    }

    /**
     * Runs on the main looper. The isCancelled check keeps a timeout from reporting after a thread
     * has already ended the test. cancel() comes before the report, so thread callbacks that
     * arrive later find the task cancelled.
     */
    public void taskTimedOut() {
        if (!isCancelled()) {
            cancel();
            String url = ((UploadTest) getTest()).getUrl();
            UploadTestResult result = new UploadTestResult();
            result.setTimedOut(true);
            result.setErrorCode(4);
            result.setUrl(url);
            getListener().taskTimedOut(this, result);
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Starts everything from the calling thread. The timeout is posted before any upload thread
     * starts, so a connection that hangs still ends the task.
     */
    @Override
    protected void doTask() {
        getListener().taskStarted(this);

        mTimeoutHandler = new Handler(Looper.getMainLooper());
        mTimeoutHandler.postDelayed(mTimeoutRunnable, getTest().getTimeout());

        try {
            // Thread count is 4 only in alternate mode, when the test asks for multiple threads
            // and the device is on Wi-Fi or on LTE mobile data; in every other case, including the
            // default mode, it is 1. For example, an alternate-mode multi-thread test on a non-LTE
            // mobile connection runs one thread.
            int threads = 1;
            if (mUseAlternateSpeedCalculation) {
                if (((UploadTest) getTest()).useMultipleThreads()) {
                    if (BralatroNetworkTools.isWifiConnected(mContext)) {
                        threads = 4;
                    } else {
                        int networkType = BralatroNetworkTools.getMobileDataConnectionType(mContext);
                        if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                            threads = 4;
                        }
                    }
                }
            }

            // The array must exist before the sampler starts, because both sampling methods
            // iterate over it; warm-up is requested only in alternate mode.
            mUploadThreads = new UploadThread[threads];
            for (int t = 0; t < mUploadThreads.length; t++) {
                mUploadThreads[t] = new UploadThread(this, t, mMinimumSampleDuration);
                if (mUseAlternateSpeedCalculation) {
                    mUploadThreads[t].setPerformWarmup(true);
                }
                mUploadThreads[t].start();
            }
            // The sampler starts only after all threads are running, so its first totals include
            // each of them.
            startSpeedSampler();
            if (getPostProgressUpdates()) {
                mProgressHandler = new Handler(Looper.getMainLooper());
                // The first progress report comes 50 ms after start; updateProgress then
                // reschedules itself every 200 ms.
                mProgressHandler.postDelayed(mProgressRunnable, 50);
            }
        } catch(Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Stops the timeout and progress posts first, so neither fires into a half-stopped task, then
     * cancels each upload thread. The catch covers mUploadThreads still being null when
     * cancellation comes before doTask has built it. The sampler is stopped last, which also logs
     * the samples and, in debug mode, writes the CSV.
     */
    @Override
    protected void cancelTask() {
        killTimeout();
        killProgressUpdates();

        try {
            for (int t=0; t<mUploadThreads.length; t++) {
                mUploadThreads[t].cancel();
            }
        } catch (Exception e) { }
        stopSpeedSampler();
    }

    /**
     * Synchronized with the thread callbacks, so a progress report cannot interleave with the
     * final result. In alternate mode it forwards the latest sampler result and sends nothing
     * until the first one exists.
     */
    synchronized public void updateProgress() {
        try {
            if (!isCancelled()) {
                if (mUseAlternateSpeedCalculation) {
                    if (mTestResult != null) {
                        getListener().taskProgressUpdated(this, mTestResult);
                    }
                } else {
                    // Default mode sums per-thread speeds and sizes, takes the longest thread
                    // duration, takes technology from the first thread that has results, and
                    // averages ping only over threads that measured one. For example, pings of 40
                    // and 0 ms give 40, not 20.
                    long speedAvg = 0;
                    long speedMax = 0;
                    long speedMin = 0;
                    long size = 0;
                    long duration = 0;
                    String tech = null;
                    long ping = 0;
                    int pingSamples = 0;
                    for (int t = 0; t < mUploadThreads.length; t++) {
                        UploadTestResult threadResults = mUploadThreads[t].getResults();
                        if (threadResults != null) {
                            speedAvg += threadResults.getAvgSpeed();
                            speedMax += threadResults.getMaxSpeed();
                            speedMin += threadResults.getMinSpeed();
                            size += threadResults.getSize();
                            if (tech == null) {
                                tech = threadResults.getTechnology();
                            }
                            if (threadResults.getPingTime() > 0) {
                                ping += threadResults.getPingTime();
                                pingSamples++;
                            }
                            if (threadResults.getDuration() > duration) {
                                duration = threadResults.getDuration();
                            }
                        }
                    }

                    UploadTestResult result = new UploadTestResult();
                    result.setDuration(duration);
                    result.setSize(size);
                    result.setAvgSpeed(speedAvg);
                    result.setMaxSpeed(speedMax);
                    result.setMinSpeed(speedMin);
                    result.setUrl(((UploadTest) getTest()).getUrl());
                    result.setTechnology(tech);
                    if (pingSamples > 0) {
                        result.setPingTime(ping / pingSamples);
                    }
                    getListener().taskProgressUpdated(this, result);
                }

                // Checked again so that no new post is queued once the task has been cancelled in
                // the meantime.
                if (!isCancelled()) {
                    mProgressHandler.postDelayed(mProgressRunnable, 200);
                }
            }
        } catch (Exception e) { BralatroTools.logException(getClass().getName(), e); }
    }

    /**
     * Called by an upload thread when it finishes. The first call cancels the task and reports;
     * later calls find the task cancelled and do nothing, so one finished thread ends the whole
     * test.
     */
    synchronized public void uploadThreadComplete(UploadThread t, UploadTestResult uploadTestResult) {
        try {
            if (!isCancelled()) {
                cancel();
                BralatroTools.log(getClass().getName(), "Upload Thread " + t.getThreadNumber() + " finished, ending upload test");

                if (mUseAlternateSpeedCalculation) {
                    // In alternate mode the reported result is the figure built by the sampler; a
                    // last sample takes in the bytes sent since the previous one.
                    takeAlternateSpeedSample();
                    getListener().taskComplete(this, mTestResult);
                } else {
                    // A single thread's own result is passed on with the sample list attached.
                    if (mUploadThreads.length == 1) {
                        uploadTestResult.setJsonSpeedSamples(mSpeedSamples);
                        getListener().taskComplete(this, uploadTestResult);
                    } else {
                        // With several threads, each one is cancelled and its result is folded in
                        // the same way updateProgress does it, and the result is flagged as
                        // multithreaded. URL and technology come from the finishing thread's
                        // result.
                        long speedAvg = 0;
                        long speedMax = 0;
                        long speedMin = 0;
                        long size = 0;
                        long duration = 0;
                        long ping = 0;
                        int pingSamples = 0;
                        for (int i = 0; i < mUploadThreads.length; i++) {
                            mUploadThreads[i].cancel();
                            UploadTestResult result = mUploadThreads[i].getResults();
                            BralatroTools.log(getClass().getName(), "UploadThread " + i + ": " + result.toString());
                            speedAvg += result.getAvgSpeed();
                            speedMax += result.getMaxSpeed();
                            speedMin += result.getMinSpeed();
                            size += result.getSize();
                            if (result.getPingTime() > 0) {
                                ping += result.getPingTime();
                                pingSamples++;
                            }
                            if (result.getDuration() > duration) {
                                duration = result.getDuration();
                            }
                        }

                        UploadTestResult mtResult = new UploadTestResult();
                        mtResult.setDuration(duration);
                        mtResult.setSize(size);
                        mtResult.setAvgSpeed(speedAvg);
                        mtResult.setMaxSpeed(speedMax);
                        mtResult.setMinSpeed(speedMin);
                        mtResult.setUrl(uploadTestResult.getUrl());
                        mtResult.setTechnologyType(uploadTestResult.getTechnologyType());
                        mtResult.setTechnology(uploadTestResult.getTechnology());
                        mtResult.setJsonSpeedSamples(mSpeedSamples);
                        if (mUploadThreads.length > 1) {
                            mtResult.setMultithreaded(true);
                        }

                        if (pingSamples > 0) {
                            mtResult.setPingTime(ping / pingSamples);
                        }

                        getListener().taskComplete(this, mtResult);
                    }
                }
            }
        } catch (Exception e) { BralatroTools.logException(getClass().getName(), e); }
    }

    /**
     * Follows the same first-caller rule as uploadThreadComplete. With several threads the others
     * are cancelled first; in both cases the listener receives the failing thread's exception and
     * its partial result.
     */
    synchronized public void uploadThreadError(UploadThread t, Exception e, UploadTestResult uploadTestResult) {
        try {
            if (!isCancelled()) {
                cancel();
                BralatroTools.log(getClass().getName(), "Upload Thread " + t.getThreadNumber() + " finished with error, ending upload test");
                if (mUploadThreads.length == 1) {
                    getListener().taskError(this, e, uploadTestResult);
                } else {
                    for (int i = 0; i < mUploadThreads.length; i++) {
                        mUploadThreads[i].cancel();
                    }

                    getListener().taskError(this, e, uploadTestResult);
                }
            }
        } catch (Exception e2) { }
    }

    /**
     * Resets all sample state before a new run and cancels any earlier sampler, so it stops
     * feeding the lists that were just replaced.
     */
    public void startSpeedSampler() {
        mSpeedSamples = new ArrayList<String>();
        mLastSpeedSample = null;
        mTestResult = null;
        mAlternateChunkTimes = new ArrayList<>();
        mAlternateUnsortedChunkTimes = new ArrayList<>();
        mSpeedSamplerCsv = "";

        if (mSpeedSamplerThread != null) {
            mSpeedSamplerThread.cancel();
        }

        if (mUseAlternateSpeedCalculation) {
            // In alternate mode the zero point is set one period ahead and the thread waits one
            // period before its first sample. The first sample therefore sees an elapsed time near
            // 0, which is under the minimum and is recorded as 0.
            mSpeedSamplerStartTime = SystemClock.elapsedRealtime() + mMinimumSampleDuration;
            mSpeedSamplerThread = new SpeedSamplerThread(mMinimumSampleDuration, mMinimumSampleDuration);
            mSpeedSamplerThread.start();
        } else {
            // The default mode samples at once, measuring from now.
            mSpeedSamplerStartTime = SystemClock.elapsedRealtime();
            mSpeedSamplerThread = new SpeedSamplerThread(mMinimumSampleDuration, 0);
            mSpeedSamplerThread.start();
        }
    }

    /**
     * Cancels the sampler and logs each sample, converting its rate from bytes per second to kbps
     * (2,000,000 × 8 / 1000 = 16,000). In debug alternate mode it then appends the chunk tables
     * and a summary and saves the CSV. A sample that fails to parse makes it return before the CSV
     * is written.
     */
    public void stopSpeedSampler() {
        if (mSpeedSamplerThread != null) {
            mSpeedSamplerThread.cancel();
        }

        try {
            for (String sample : mSpeedSamples) {
                JSONObject sampleJson = new JSONObject(sample);
                BralatroTools.logInfo(getClass().getName(), "Sample: " +
                        sampleJson.getLong("elapsed") + " ms   " +
                        sampleJson.getLong("size") + " bytes   " +
                        (sampleJson.getLong("rate") * 8 / 1000) + " kbps");
            }
        } catch (Exception e){
            BralatroTools.logException(getClass().getName(), e);
            return;
        }

        try {
            if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                if (mUseAlternateSpeedCalculation) {

                    if (mAlternateUnsortedChunkTimes != null) {
                        mSpeedSamplerCsv += "\n";
                        mSpeedSamplerCsv += "Unsorted Samples";
                        if (mIgnoreEmptySamples) {
                            mSpeedSamplerCsv += " (zero byte samples removed)";
                        }
                        mSpeedSamplerCsv += "\n";
                        mSpeedSamplerCsv += "Sample Bytes, Sample Elapsed, Sample Rate" + "\n";

                        for (TimedDataChunk timedChunk : mAlternateUnsortedChunkTimes) {
                            mSpeedSamplerCsv += timedChunk.getBytes() + ","
                                    + timedChunk.getDuration() + ","
                                    + timedChunk.getSpeed() + "\n";
                        }
                    }

                    if (mAlternateChunkTimes != null) {
                        mSpeedSamplerCsv += "\n";
                        mSpeedSamplerCsv += "Sorted Samples";
                        if (mIgnoreEmptySamples) {
                            mSpeedSamplerCsv += " (zero byte samples removed)";
                        }
                        mSpeedSamplerCsv += "\n";
                        mSpeedSamplerCsv += "Sample Bytes, Sample Elapsed, Sample Rate" + "\n";

                        // Markers bracket the middle rows: AVG START goes before index bucketSize
                        // and AVG END before index 3 × bucketSize. For example, 10 sorted chunks
                        // give a bucketSize of 2, so the markers sit before rows 2 and 6; with
                        // fewer than 4 chunks both markers land before row 0.
                        int bucketSize = mAlternateChunkTimes.size() / 4;
                        int counter = 0;
                        for (TimedDataChunk timedChunk : mAlternateChunkTimes) {
                            if (counter == bucketSize) {
                                mSpeedSamplerCsv += "AVG START" + "\n";
                            }

                            if (counter == bucketSize * 2 + bucketSize) {
                                mSpeedSamplerCsv += "AVG END" + "\n";
                            }

                            mSpeedSamplerCsv += timedChunk.getBytes() + ","
                                    + timedChunk.getDuration() + ","
                                    + timedChunk.getSpeed() + "\n";

                            counter += 1;
                        }
                    }

                    mSpeedSamplerCsv += "\n\n";
                    // The summary rows expect at least one alternate sample to have set
                    // mTestResult.
                    mSpeedSamplerCsv += "Total Upload," + mTestResult.getSize() + "\n";
                    mSpeedSamplerCsv += "Total Elapsed," + mTestResult.getDuration() + "\n";
                    mSpeedSamplerCsv += "Speed Avg, " + mTestResult.getAvgSpeed() + "\n";
                    mSpeedSamplerCsv += "Speed Max, " + mTestResult.getMaxSpeed() + "\n";

                    if (mTestResult.getDuration() > 0) {
                        // Whole-run rate in bytes per second, computed only when the duration is
                        // above zero.
                        mSpeedSamplerCsv += "Speed (UL/Time)," + (mTestResult.getSize() * 1000 / mTestResult.getDuration()) + "\n\n";
                    }

                    mSpeedSamplerCsv += "Wi-Fi Connected, " + BralatroNetworkTools.isWifiConnected(mContext) + "\n";
                    mSpeedSamplerCsv += "Technology," + mTestResult.getTechnology() + "\n";
                    mSpeedSamplerCsv += "Manufacturer," + Build.MANUFACTURER + "\n";
                    mSpeedSamplerCsv += "Model," + Build.MODEL + "\n";
                    mSpeedSamplerCsv += "Android OS," + Build.VERSION.RELEASE + "\n";
                    mSpeedSamplerCsv += "Time," + BralatroTools.utcToPrettyTimestamp(System.currentTimeMillis()) + "\n";
                    mSpeedSamplerCsv += "IMSI," + BralatroTools.getImsi(mContext) + "\n";
                    mSpeedSamplerCsv += "IMEI," + BralatroTools.getImei(mContext) + "\n";
                    mSpeedSamplerCsv += "URL," + mTestResult.getUrl() + "\n\n";

                    mSpeedSamplerCsv += "App Version," + BralatroTools.getAppName(mContext, "MCC-API") + " " + BralatroTools.getBaseAppVersion(mContext) + " (" + BralatroTools.getBaseAppVersionCode(mContext) + ")\n";
                    mSpeedSamplerCsv += "API Version,1.0.24(170503)\n";

                    // The file name carries the current time in milliseconds, so each run writes
                    // its own file.
                    String fn = SdCardTools.savesBytesToFile("MCC", "speedtest_upload_data_" + System.currentTimeMillis() + ".csv", mSpeedSamplerCsv.getBytes());
                    SdCardTools.registerFile(mContext, fn);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Default-mode sample: totals the bytes across threads, records the elapsed time (0 while
     * under the minimum), and derives the rate from the change since the previous sample. For
     * example, 500,000 more bytes over 250 ms gives 500,000 × 1000 / 250 = 2,000,000 bytes per
     * second. The rate is 0 when there is no previous sample, no time has passed or no new bytes
     * were sent.
     */
    public void takeSpeedSample() {
        try {
            long elapsed = SystemClock.elapsedRealtime();
            long size = 0;

            String csv = "Taking Sample: " + (elapsed - mSpeedSamplerStartTime);
            for (UploadThread thread : mUploadThreads) {
                csv += "," + thread.getTotalDataTransferred();
                size += thread.getTotalDataTransferred();
            }
            csv += "," + size;

            BralatroTools.logInfo(getClass().getName(), csv);

            JSONObject sample = new JSONObject();

            // When a tracker point exists, its fields, with the timestamp set to -1, form the base
            // of the sample.
            MiniTrackerPoint latestPoint = getListener().getLatestMiniTrackerPoint();
            if (latestPoint != null) {
                latestPoint.setTimestamp(-1);
                sample = latestPoint.toJsonObject();
            }

            elapsed = elapsed - mSpeedSamplerStartTime;
            if (elapsed < mMinimumSampleDuration) {
                elapsed = 0;
            }
            sample.put("elapsed", elapsed);
            sample.put("size", size);

            if (mLastSpeedSample != null) {
                long lastSize = mLastSpeedSample.getLong("size");
                long lastElapsed = mLastSpeedSample.getLong("elapsed");
                long deltaTime = elapsed - lastElapsed;
                long deltaData = size - lastSize;

                if (deltaTime > 0 && deltaData > 0) {
                    long rate = deltaData * 1000 / deltaTime;
                    sample.put("rate", rate);
                } else {
                    sample.put("rate", 0);
                }
            } else {
                sample.put("rate", 0);
            }
            // Stored before the sample is appended, so the next sample measures from this one.
            mLastSpeedSample = sample;
            String latestPointJsonString = sample.toString();
            mSpeedSamples.add(latestPointJsonString);
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Alternate-mode sample, run by the sampler thread and once more at completion. It totals
     * bytes and ping across threads, takes technology from the first thread that reports a nonzero
     * type, and computes the interval and whole-run rates. It then appends a debug CSV row,
     * records the JSON sample, files the interval as a chunk and rebuilds mTestResult.
     */
    public void takeAlternateSpeedSample() {
        long minSpeedSamples = mMinimumSampleDuration;

        try {
            long elapsed = SystemClock.elapsedRealtime();

            long deltaTime = 0;
            long deltaBytes = 0;
            long rate = 0;

            long totalBytes = 0;
            long totalElapsed = elapsed - mSpeedSamplerStartTime;
            if (totalElapsed < minSpeedSamples) {
                totalElapsed = 0;
            }
            long totalRate = 0;

            long bestAlternateSpeed = 0;
            long worstAlternateSpeed = 0;
            long avgAlternateSpeed = 0;

            long ping = 0;
            int pingThreads = 0;
            int networkType = 0;
            String networkTypeString = "Unknown";

            // Go through all the threads and calculate total upload bytes
            for (UploadThread thread : mUploadThreads) {
                totalBytes += thread.getTotalDataTransferred();

                if (thread.getPingTime() > 0) {
                    ping += thread.getPingTime();
                    pingThreads++;
                }

                if (networkType == 0) {
                    networkType = thread.getTechnologyType();
                    networkTypeString = thread.getTechnologyTypeString();
                }
            }

            // Without a previous sample, the whole run so far counts as the first interval.
            if (mLastSpeedSample != null) {
                long lastSize = mLastSpeedSample.getLong("size");
                long lastElapsed = mLastSpeedSample.getLong("elapsed");
                deltaTime = totalElapsed - lastElapsed;
                deltaBytes = totalBytes - lastSize;
            } else {
                deltaTime = totalElapsed;
                deltaBytes = totalBytes;
            }

            // Rates are in bytes per second, and both guards keep a zero or negative interval from
            // being divided by. For example, 3,000,000 bytes over a total of 1500 ms gives a
            // totalRate of 2,000,000.
            if (deltaBytes > 0 && deltaTime > 0) {
                rate = deltaBytes * 1000 / deltaTime;
            }

            if (totalBytes > 0 && totalElapsed > 0) {
                totalRate = totalBytes * 1000 / totalElapsed;
            }

            String csv = "";
            if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                csv = csv + totalElapsed;
                for (UploadThread thread : mUploadThreads) {
                    csv += "," + thread.getTotalDataTransferred();
                }
                csv += "," + totalBytes
                        + "," + deltaTime
                        + "," + deltaBytes
                        + "," + rate
                        + "\n";

                // The header row is added only while the CSV is still empty, so it appears once
                // per run.
                if (mSpeedSamplerCsv.length() == 0) {
                    String headings = "Total Elapsed";
                    for (int i = 0; i< mUploadThreads.length; i++) {
                        headings += ",Thread " + i + " UL";
                    }
                    headings += ",Total UL,Sample Elapsed,Sample UL,Sample Rate" + "\n";
                    mSpeedSamplerCsv += headings;
                }
                mSpeedSamplerCsv += csv;
            }


            // Track latest point
            MiniTrackerPoint latestPoint = getListener().getLatestMiniTrackerPoint();
            JSONObject sample = new JSONObject();
            String latestPointJsonString = "";
            // Both branches store the same elapsed, size and rate keys; a tracker point only adds
            // its own fields.
            if (latestPoint != null) {
                latestPoint.setTimestamp(-1);
                sample = latestPoint.toJsonObject();
                sample.put("elapsed", totalElapsed);
                sample.put("size", totalBytes);
                sample.put("rate", rate);
                mLastSpeedSample = sample;
                latestPointJsonString = sample.toString();
            } else {
                sample = new JSONObject();
                sample.put("elapsed", totalElapsed);
                sample.put("size", totalBytes);
                sample.put("rate", rate);
                mLastSpeedSample = sample;
                latestPointJsonString = sample.toString();
            }

            mSpeedSamples.add(latestPointJsonString);


            // Perform our chunk calculations
            if (mUseAlternateSpeedCalculation) {
                TimedDataChunk chunk = new TimedDataChunk(totalElapsed, deltaTime, deltaBytes, null);

                // Zero-byte intervals are skipped while mIgnoreEmptySamples is set.
                if (!mIgnoreEmptySamples || deltaBytes > 0) {
                    mAlternateUnsortedChunkTimes.add(chunk);

                    // The chunk goes in before the first chunk whose speed is at least its own, or
                    // at the end otherwise, which keeps the list ascending. For example, speeds
                    // 10, 20, 30 plus a new 20 become 10, 20 (new), 20, 30.
                    if (!mAlternateChunkTimes.isEmpty()) {
                        boolean added = false;
                        for (int i = 0; i < mAlternateChunkTimes.size(); i++) {
                            if (mAlternateChunkTimes.get(i).getSpeed() >= chunk.getSpeed()) {
                                mAlternateChunkTimes.add(i, chunk);
                                added = true;
                                break;
                            }
                        }
                        if (!added) {
                            mAlternateChunkTimes.add(chunk);
                        }
                    } else {
                        mAlternateChunkTimes.add(chunk);
                    }
                }

                int size = mAlternateChunkTimes.size();

                // With 8 or more chunks, three averages of 2b chunks each are taken from
                // overlapping windows of the sorted list, where b is size/4: indices 0 to 2b-1, b
                // to 3b-1, and b+b/2 to 3b+b/2-1. For 8 chunks b is 2, so the windows are 0–3, 2–5
                // and 3–6, each summed and divided by 4. Every index stays below size because b/2
                // is less than b.
                if (size >= 8) {
                    int bucketSize = size / 4;
                    long bestSpeed = 0;
                    long worstSpeed = 0;
                    long avgSpeed = 0;

                    for (int i = 0; i < bucketSize *2; i++) {
                        worstSpeed += mAlternateChunkTimes.get(i).getSpeed();
                        bestSpeed += mAlternateChunkTimes.get(bucketSize + i).getSpeed();
                        avgSpeed += mAlternateChunkTimes.get(bucketSize + i + (bucketSize/2)).getSpeed();
                    }

                    bestAlternateSpeed = (long) ((double)bestSpeed / (bucketSize * 2));
                    avgAlternateSpeed = (long) ((double)avgSpeed / (bucketSize * 2));
                    worstAlternateSpeed = (long) ((double)worstSpeed / (bucketSize * 2));
                } else {
                    // With fewer than 8 chunks, all three figures fall back to the whole-run rate.
                    bestAlternateSpeed = totalRate;
                    avgAlternateSpeed = totalRate;
                    worstAlternateSpeed = totalRate;
                }

                // A new result object is made each time, so an object already handed to a listener
                // is not changed by later samples.
                mTestResult = new UploadTestResult();
                mTestResult.setDuration(totalElapsed);
                mTestResult.setSize(totalBytes);
                mTestResult.setAvgSpeed(bestAlternateSpeed);
                mTestResult.setMaxSpeed(avgAlternateSpeed);
                mTestResult.setMinSpeed(worstAlternateSpeed);
                mTestResult.setUrl(((UploadTest) getTest()).getUrl());
                mTestResult.setTechnologyType(networkType);
                mTestResult.setTechnology(networkTypeString);
                mTestResult.setJsonSpeedSamples(mSpeedSamples);

                if (mUploadThreads.length > 1) {
                    mTestResult.setMultithreaded(true);
                }
                if (pingThreads > 0) {
                    mTestResult.setPingTime(ping / pingThreads);
                }
            }
        } catch (Exception e) { BralatroTools.logException(getClass().getName(), e); }
    }

    /**
     * Takes a sample every mSampleTime milliseconds, after an optional startup delay, until it is
     * cancelled.
     */
    private class SpeedSamplerThread extends Thread {
        /**
         * Loop flag; cancel sets it and interrupts any sleep, so the loop ends without waiting out
         * the period.
         */
        public boolean isCancelled = false;
        private long mSampleTime = 0;
        private long mStartupDelay = 0;

        public SpeedSamplerThread(long sampleTime, long startupDelay) {
            mSampleTime = sampleTime;
            mStartupDelay = startupDelay;
        }

        public void run() {
            try {
                isCancelled = false;

                // A period of 10 ms or less cancels the thread before its loop, so no samples are
                // taken.
                if (mSampleTime <= 10) {
                    cancel();
                }

                if (mStartupDelay > 0) {
                    try { Thread.sleep(mStartupDelay); } catch (Exception e) { }
                }

                // The sleep comes after each sample, so in the default mode the first sample is
                // taken immediately. An interrupt during the sleep ends the loop through the
                // catch.
                while (!isCancelled) {
                    if (mUseAlternateSpeedCalculation) {
                        takeAlternateSpeedSample();
                    } else {
                        takeSpeedSample();
                    }
                    Thread.sleep(mSampleTime);
                }
            } catch (Exception e) { }
        }

        public void cancel() {
            isCancelled = true;
            interrupt();
        }
    }
}
