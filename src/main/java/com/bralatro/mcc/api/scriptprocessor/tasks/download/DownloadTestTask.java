/*
 * Measures download throughput for a DownloadTest by running one or four DownloadThread workers
 * alongside a sampler thread that periodically records their byte counts. doTask arms a
 * main-looper timeout, starts the workers and the sampler, and can schedule progress callbacks.
 * The first worker callback to find the task not yet cancelled calls cancel() and reports to the
 * TestTaskListener; later callbacks are meant to find it cancelled and return. Samples are kept as
 * JSON strings and attached to the result. In alternate mode the sampler also builds mTestResult
 * from sorted interval speeds, and progress and completion report that; otherwise they sum the
 * workers' own results.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.download;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.DownloadTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Worker callbacks and updateProgress synchronize on this instance, so a completion, an error and
 * a progress tick never interleave.
 */
public class DownloadTestTask extends TestTask {
    private Context mContext;
    /**
     * Milliseconds; both sample methods record any elapsed time below this as 0. The constructor
     * replaces this value.
     */
    private long mMinimumSampleDuration = 250;

    private SpeedSamplerThread mSpeedSamplerThread;

    /**
     * Sized once in doTask. cancelTask relies on its try block when it runs before doTask has
     * created the array.
     */
    private DownloadThread[] mDownloadThreads;

    /**
     * One JSON string per sample, holding the latest tracker point's fields plus elapsed, size and
     * rate. startSpeedSampler replaces the list, and final results carry it.
     */
    private ArrayList<String> mSpeedSamples = new ArrayList<>();
    private long mSpeedSamplerStartTime = 0;
    /**
     * Previous sample; the current size and elapsed time are diffed against it to get per-interval
     * figures.
     */
    private JSONObject mLastSpeedSample = null;
    /**
     * Debug-only CSV text, filled row by row by takeAlternateSpeedSample and finished and saved by
     * stopSpeedSampler.
     */
    private String mSpeedSamplerCsv = "";

    /**
     * Chooses which sample method the sampler runs and whether progress and completion report
     * mTestResult or sum the workers' results.
     */
    private boolean mUseAlternateSpeedCalculation = MccServiceSettings.USE_ALTERNATE_SPEEDTEST_CALCULATION;
    /**
     * When true, alternate samples that moved zero bytes are left out of both chunk lists, and so
     * out of the quartile averages.
     */
    private boolean mIgnoreEmptySamples = true;
    /**
     * Built only by takeAlternateSpeedSample. It stays null until the first alternate sample, and
     * updateProgress skips reporting until then.
     */
    private DownloadTestResult mTestResult = null;

    private class SpeedSamplerThread extends Thread {
        public boolean isCancelled = false;
        private long mSampleTime = 0;

        public SpeedSamplerThread(long sampleTime) {
            mSampleTime = sampleTime;
        }

        public void run() {
            try {
                isCancelled = false;

                // Values of 10 ms or less cancel before the loop, so the thread exits without
                // taking any sample.
                if (mSampleTime <= 10) {
                    // Invalid sample time
                    this.cancel();
                }

                // The first sample is taken at once, at an elapsed time under the minimum, so it
                // is stored with elapsed 0.
                while (!isCancelled) {
                    if (mUseAlternateSpeedCalculation) {
                        takeAlternateSpeedSample();
                    } else {
                        takeSpeedSample();
                    }
                    // cancel interrupts this sleep; the InterruptedException lands in the empty
                    // catch and ends the thread.
                    Thread.sleep(mSampleTime);
                }
            } catch (Exception ex) {
            }
        }

        public void cancel() {
            isCancelled = true;
            // Interrupting wakes the thread from its sleep at once; the flag alone would only be
            // seen after the full interval.
            this.interrupt();
        }
    };

    public static final int CHUNK_SIZE = 1024;

    /**
     * Main-looper handler, created only when progress updates are requested. updateProgress
     * reposts on it every 200 ms while the task is not cancelled.
     */
    public Handler mProgressHandler;

    public Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };
    /**
     * Created in doTask; killTimeout relies on its catch when this is still null.
     */
    public Handler mTimeoutHandler;

    public Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
          taskTimedOut();
        }
    };

    public void killProgressUpdates() {
        try {
            if (mProgressHandler != null) {
                mProgressHandler.removeCallbacks(mProgressRunnable);
            }
        } catch (Exception ex) {
        }
    }

    public void killTimeout() {
        try {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        } catch (Exception ex) {
        }
    }

    /**
     * Runs on the main looper after the test's timeout unless killTimeout removed it. It cancels
     * first, so worker callbacks arriving later find the task cancelled. It then reports a result
     * carrying only the timed-out flag, error code 4 and the URL.
     */
    public void taskTimedOut() {
        if (!this.isCancelled()) {
            this.cancel();
            String url = ((DownloadTest) getTest()).getUrl();
            DownloadTestResult bmr = new DownloadTestResult();
            bmr.setTimedOut(true);
            bmr.setErrorCode(4);
            bmr.setUrl(url);
            getListener().taskTimedOut(this, bmr);
        }
    }

    public Context getContext() {
        return this.mContext;
    }

    public DownloadTestTask(BaseTest t, TestTaskListener l, Context c) {
        super(t, l);
        this.mContext = c;
        // The settings value is kept only in normal mode; alternate mode fixes the sampling
        // interval at 250 ms.
        mMinimumSampleDuration = MccServiceSettings.getDownloadMinimumSampleDuration(mContext);

        if (mUseAlternateSpeedCalculation) {
            mMinimumSampleDuration = 250;
        }
    }

    @Override
    protected void doTask() {
        this.getListener().taskStarted(this);

        // The timeout is armed before any worker starts, so the timeout clock includes thread
        // startup.
        mTimeoutHandler = new Handler(Looper.getMainLooper());
        mTimeoutHandler.postDelayed(mTimeoutRunnable, getTest().getTimeout());

        try {
            // Four workers run only when the test asks for multiple threads and the device is on
            // Wi-Fi or LTE mobile data; on any other network a multi-thread test keeps one worker.
            int numberOfThreads = 1;
            if (((DownloadTest) getTest()).useMultipleThreads()) {
                if (BralatroNetworkTools.isWifiConnected(mContext)) {
                    numberOfThreads = 4;
                } else if (BralatroNetworkTools.getMobileDataConnectionType(mContext) == TelephonyManager.NETWORK_TYPE_LTE) {
                    numberOfThreads = 4;
                }
            }

            mDownloadThreads = new DownloadThread[numberOfThreads];
            for (int i = 0; i < mDownloadThreads.length; i++) {
                // Each worker gets this task for callbacks, its index for logging, and the minimum
                // sample duration.
                mDownloadThreads[i] = new DownloadThread(this, i, mMinimumSampleDuration);
                mDownloadThreads[i].start();
            }

            // The sampler starts after the workers exist, because each sample iterates
            // mDownloadThreads.
            startSpeedSampler();

            // Check if we should be posting progress intents
            if (this.getPostProgressUpdates()) {
                mProgressHandler = new Handler(Looper.getMainLooper());
                // First progress tick comes after 50 ms; updateProgress schedules the later ticks.
                mProgressHandler.postDelayed(mProgressRunnable, 50);
            }
        } catch (Exception ex) {
            BralatroTools.logException(getClass().getName(), ex);
        }
    }

    @Override
    protected void cancelTask() {
        // Pending timeout and progress callbacks are removed first, so neither runs against a
        // cancelled task.
        killTimeout();
        killProgressUpdates();
        try {
            // Throws on null when cancelled before doTask built the array; the catch lets
            // stopSpeedSampler still run.
            for (int i = 0; i < mDownloadThreads.length; i++) {
                mDownloadThreads[i].cancel();
            }
        } catch (Exception ex) {
        }

        stopSpeedSampler();
    }

    /**
     * Normal mode builds an aggregate from each worker's current results. Speeds and sizes are
     * summed, duration is the longest, ping is averaged over workers reporting a positive ping,
     * and technology comes from the first worker with results. For example, two workers averaging
     * 3000 and 5000 bytes/s give 8000. Alternate mode forwards mTestResult instead.
     */
    public synchronized void updateProgress() {
        try {
            if (!isCancelled()) {
                if (mUseAlternateSpeedCalculation) {
                    if (mTestResult != null) {
                        getListener().taskProgressUpdated(this, mTestResult);
                    }
                } else {
                    DownloadTestResult result;
                    long duration = 0;
                    long size = 0;
                    long avgSpeed = 0;
                    long maxSpeed = 0;
                    long minSpeed = 0;
                    long ping = 0;
                    int pingSamples = 0;
                    String technology = null;
                    for (int i = 0; i < mDownloadThreads.length; i++) {
                        result = mDownloadThreads[i].getResults();
                        if (result != null) {
                            avgSpeed += result.getAvgSpeed();
                            maxSpeed += result.getMaxSpeed();
                            minSpeed += result.getMinSpeed();
                            size += result.getSize();
                            if (technology == null) {
                                technology = result.getTechnology();
                            }

                            if (result.getPingTime() > 0) {
                                ping += result.getPingTime();
                                pingSamples++;
                            }

                            if (result.getDuration() > duration) {
                                duration = result.getDuration();
                            }
                        }
                    }

                    DownloadTestResult intermediateResult = new DownloadTestResult();
                    intermediateResult.setDuration(duration);
                    intermediateResult.setSize(size);
                    intermediateResult.setAvgSpeed(avgSpeed);
                    intermediateResult.setMaxSpeed(maxSpeed);
                    intermediateResult.setMinSpeed(minSpeed);
                    intermediateResult.setUrl(((DownloadTest) getTest()).getUrl());
                    intermediateResult.setTechnology(technology);
                    if (pingSamples > 0) {
                        intermediateResult.setPingTime(ping / (long) pingSamples);
                    }

                    getListener().taskProgressUpdated(this, intermediateResult);
                }

                if (!isCancelled()) {
                    // The reschedule is skipped once the task is cancelled, which ends the 200 ms
                    // progress loop.
                    mProgressHandler.postDelayed(mProgressRunnable, 200);
                }
            }
        } catch (Exception ex) {
            BralatroTools.logException(getClass().getName(), ex);
        }
    }

    /**
     * Only a callback that finds the task not cancelled acts, and it cancels the task first. With
     * one worker, that worker's own result is reported with the sample list attached. With
     * several, every worker is cancelled and their results are combined as in updateProgress,
     * while URL and technology come from the finishing worker's result.
     */
    public synchronized void downloadThreadComplete(DownloadThread t, DownloadTestResult result) {
        try {
            if (!isCancelled()) {
                cancel();
                BralatroTools.log(getClass().getName(), "Download Thread " + t.getThreadNumber() + " finished, ending download test");
                if (mUseAlternateSpeedCalculation) {
                    // In alternate mode the reported result is the one built by the sampler; a
                    // last sample takes in the bytes moved since the previous one.
                    takeAlternateSpeedSample();
                    this.getListener().taskComplete(this, mTestResult);
                } else {
                    if (mDownloadThreads.length == 1) {
                        result.setJsonSpeedSamples(mSpeedSamples);
                        this.getListener().taskComplete(this, result);
                    } else {
                        long duration = 0;
                        long size = 0;
                        long avgSpeed = 0;
                        long maxSpeed = 0;
                        long minSpeed = 0;
                        long ping = 0;
                        int pingSamples = 0;
                        for (int i = 0; i < mDownloadThreads.length; i++) {
                            mDownloadThreads[i].cancel();
                            // As in updateProgress, a thread without results is skipped.
                            DownloadTestResult tr = mDownloadThreads[i].getResults();
                            if (tr == null) {
                                continue;
                            }
                            BralatroTools.log(getClass().getName(), "DownloadThread " + i + ": " + tr.toString());
                            avgSpeed += tr.getAvgSpeed();
                            maxSpeed += tr.getMaxSpeed();
                            minSpeed += tr.getMinSpeed();
                            size += tr.getSize();
                            if (tr.getPingTime() > 0) {
                                ping += tr.getPingTime();
                                pingSamples++;
                            }

                            if (tr.getDuration() > duration) {
                                duration = tr.getDuration();
                            }
                        }

                        DownloadTestResult finalResult = new DownloadTestResult();
                        finalResult.setDuration(duration);
                        finalResult.setSize(size);
                        finalResult.setAvgSpeed(avgSpeed);
                        finalResult.setMaxSpeed(maxSpeed);
                        finalResult.setMinSpeed(minSpeed);
                        finalResult.setUrl(result.getUrl());
                        finalResult.setTechnologyType(result.getTechnologyType());
                        finalResult.setTechnology(result.getTechnology());
                        finalResult.setJsonSpeedSamples(mSpeedSamples);

                        if (mDownloadThreads.length > 1) {
                            finalResult.setMultithreaded(true);
                        }

                        if (pingSamples > 0) {
                            finalResult.setPingTime(ping / (long) pingSamples);
                        }
                        this.getListener().taskComplete(this, finalResult);
                    }
                }
            }
        } catch (Exception ex) {
            BralatroTools.logException(getClass().getName(), ex);
        }
    }

    /**
     * As with completion, only the first callback that finds the task not cancelled acts. With
     * several workers the rest are cancelled first. The listener receives the failing worker's own
     * result, not a combined one.
     */
    public synchronized void downloadThreadError(DownloadThread t, Exception ex, DownloadTestResult tresult) {
        try {
            if (!isCancelled()) {
                cancel();
                BralatroTools.log(getClass().getName(), "Download Thread " + t.getThreadNumber() + " finished with error, ending download test");
                if (mDownloadThreads.length == 1) {
                    this.getListener().taskError(this, ex, tresult);
                } else {
                    for (int i = 0; i < mDownloadThreads.length; i++) {
                        mDownloadThreads[i].cancel();
                    }
                    this.getListener().taskError(this, ex, tresult);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resets all per-run sample state and cancels any earlier sampler before starting a new one,
     * so an earlier run's samples never mix in. The start time set here is the zero point for
     * every elapsed value.
     */
    public void startSpeedSampler() {
        mSpeedSamples = new ArrayList<>();
        mSpeedSamplerStartTime = SystemClock.elapsedRealtime();
        mLastSpeedSample = null;
        mTestResult = null;
        mAlternateChunkTimes = new ArrayList<>();
        mAlternateUnsortedChunkTimes = new ArrayList<>();
        mSpeedSamplerCsv = "";

        if (mSpeedSamplerThread != null) {
            mSpeedSamplerThread.cancel();
        }

        mSpeedSamplerThread = new SpeedSamplerThread(mMinimumSampleDuration);
        mSpeedSamplerThread.start();
    }

    /**
     * Outside debug mode this only cancels the sampler. In debug mode it logs every sample and, in
     * alternate mode, writes the CSV to a file. A failure while logging returns before the file is
     * written.
     */
    public void stopSpeedSampler() {
        if (mSpeedSamplerThread != null) {
            mSpeedSamplerThread.cancel();
        }

        try {
            if (!MccServiceSettings.DEBUG_MODE_ENABLED) {
                // Don't log debugging info
                return;
            }

            for (int i = 0; i < mSpeedSamples.size(); i++) {
                String str = mSpeedSamples.get(i);
                JSONObject o = new JSONObject(str);
                // Rate is bytes per second, and times 8 divided by 1000 gives kbps, so 200000 B/s
                // logs as 1600 kbps.
                BralatroTools.logInfo(getClass().getName(), "Sample: " + o.getLong("elapsed") + " ms   "
                        + o.getLong("size") + " bytes   "
                        + ((o.getLong("rate") * 8) / 1000) + " kbps");
            }
        } catch (Exception ex) {
            BralatroTools.logException(getClass().getName(), ex);
            return;
        }

        try {
            if (mUseAlternateSpeedCalculation) {
                if (mAlternateUnsortedChunkTimes != null) {
                    mSpeedSamplerCsv += "\n";
                    mSpeedSamplerCsv += "Unsorted Samples";
                    if (mIgnoreEmptySamples) {
                        mSpeedSamplerCsv += " (zero byte samples removed)";
                    }
                    mSpeedSamplerCsv += "\n";
                    mSpeedSamplerCsv += "Sample Bytes, Sample Elapsed, Sample Rate\n";
                    for (TimedDataChunk c : mAlternateUnsortedChunkTimes) {
                        mSpeedSamplerCsv += c.getBytes() + "," + c.getDuration() + "," + c.getSpeed() + "\n";
                    }
                }

                if (mAlternateChunkTimes != null) {
                    mSpeedSamplerCsv += "\n";
                    mSpeedSamplerCsv += "Sorted Samples";
                    if (mIgnoreEmptySamples) {
                        mSpeedSamplerCsv += " (zero byte samples removed)";
                    }
                    mSpeedSamplerCsv += "\n";
                    mSpeedSamplerCsv += "Sample Bytes, Sample Elapsed, Sample Rate\n";
                    // The markers bracket the middle half of the sorted list, the same window
                    // averaged into the average speed. With 10 chunks size is 2, so AVG START
                    // precedes index 2 and AVG END precedes index 6.
                    int size = mAlternateChunkTimes.size() / 4;
                    int counter = 0;
                    for (TimedDataChunk c : mAlternateChunkTimes) {
                        if (counter == size) {
                            mSpeedSamplerCsv += "AVG START\n";
                        }

                        if (counter == (size + (size * 2))) {
                            mSpeedSamplerCsv += "AVG END\n";
                        }

                        mSpeedSamplerCsv += c.getBytes() + "," + c.getDuration() + "," + c.getSpeed() + "\n";
                        counter++;
                    }
                }

                mSpeedSamplerCsv += "\n\n";

                // Throws when mTestResult is null, meaning no alternate sample was taken; the
                // empty catch then skips writing the file.
                mSpeedSamplerCsv += "Total Download," + mTestResult.getSize() + "\n";
                mSpeedSamplerCsv += "Total Elapsed," + mTestResult.getDuration() + "\n";
                mSpeedSamplerCsv += "Speed Avg, " + mTestResult.getAvgSpeed() + "\n";
                mSpeedSamplerCsv += "Speed Max, " + mTestResult.getMaxSpeed() + "\n";
                if (mTestResult.getDuration() > 0) {
                    // Overall rate in bytes per second: 2000000 bytes over 8000 ms gives 250000.
                    mSpeedSamplerCsv += "Speed (DL/Time)," + (mTestResult.getSize() * 1000) / mTestResult.getDuration() + "\n\n";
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

                mSpeedSamplerCsv += "App Version," + BralatroTools.getAppName(mContext, "MCC-API") + " "
                        + BralatroTools.getBaseAppVersion(mContext)
                        + " (" + BralatroTools.getBaseAppVersionCode(mContext) + ")\n";
                mSpeedSamplerCsv += "API Version,1.0.24 (170503)\n";

                // The timestamped name gives each run its own file, and registerFile is passed the
                // returned path.
                String path = SdCardTools.savesBytesToFile("MCC", "speedtest_download_data_" + System.currentTimeMillis() + ".csv", mSpeedSamplerCsv.getBytes());
                SdCardTools.registerFile(mContext, path);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Normal-mode sample: sums the transferred bytes of every worker and records the total with
     * the elapsed time and the rate since the previous sample. Going from 100000 bytes at 500 ms
     * to 150000 at 750 ms gives 50000*1000/250 = 200000 bytes/s. The first sample, or an interval
     * with no time or data gained, records rate 0.
     */
    public void takeSpeedSample() {
        try {
            long currentTime = SystemClock.elapsedRealtime();
            String str = "Taking Sample: " + (currentTime - mSpeedSamplerStartTime);
            long totalDataTransferred = 0;
            for (DownloadThread t : mDownloadThreads) {
                str += "," + t.getTotalDataTransferred();
                totalDataTransferred += t.getTotalDataTransferred();
            }
            str += "," + totalDataTransferred;
            BralatroTools.logInfo(getClass().getName(), str);

            JSONObject o = new JSONObject();
            // Each sample starts from the latest tracker point's JSON so it carries those fields;
            // the point's timestamp is set to -1 before it is serialized.
            MiniTrackerPoint servicePoint = this.getListener().getLatestMiniTrackerPoint();
            if (servicePoint != null) {
                servicePoint.setTimestamp(-1);
                o = servicePoint.toJsonObject();
            }

            long duration = currentTime - mSpeedSamplerStartTime;
            // Because elapsed is clamped to 0, the next sample's time difference is measured from
            // the sampler's start.
            if (duration < mMinimumSampleDuration) {
                duration = 0;
            }
            o.put("elapsed", duration);
            o.put("size", totalDataTransferred);
            if (mLastSpeedSample != null) {
                long lastVolume = mLastSpeedSample.getLong("size");
                long lastTime = mLastSpeedSample.getLong("elapsed");

                long timeDiff = duration - lastTime;
                long dataDiff = totalDataTransferred - lastVolume;
                if (timeDiff > 0 && dataDiff > 0) {
                    long rate = (dataDiff * 1000) / timeDiff;
                    o.put("rate", rate);
                } else {
                    o.put("rate", 0);
                }
            } else {
                o.put("rate", 0);
            }

            mLastSpeedSample = o;

            String servicePointJsonToString = o.toString();
            mSpeedSamples.add(servicePointJsonToString);
        } catch (Exception ex) {
            BralatroTools.logException(getClass().getName(), ex);
        }
    }

    /**
     * Kept in ascending order of getSpeed, and the quartile windows below index into that order.
     * The unsorted list keeps arrival order and feeds only the CSV.
     */
    private ArrayList<TimedDataChunk> mAlternateChunkTimes = null;
    private ArrayList<TimedDataChunk> mAlternateUnsortedChunkTimes = null;

    /**
     * Alternate-mode sample. It computes the bytes and time since the previous sample and the
     * whole-run average, then rebuilds mTestResult from quartile windows over every interval speed
     * kept so far. It also adds a debug CSV row and a JSON sample as takeSpeedSample does.
     */
    public void takeAlternateSpeedSample() {
        try {
            long currentTime = SystemClock.elapsedRealtime();
            long totalDataTransferred = 0;
            long duration = currentTime - mSpeedSamplerStartTime;
            if (duration < mMinimumSampleDuration) {
                duration = 0;
            }

            long avgSpeed = 0;
            long sampleDuration = duration;
            long sampleSize = totalDataTransferred;
            long sampleSpeed = 0;
            long ping = 0;
            int techType = 0;
            int pingSamples = 0;
            String technology = "Unknown";
            for (DownloadThread t : mDownloadThreads) {
                totalDataTransferred += t.getTotalDataTransferred();

                if (t.getPingTime() > 0) {
                    ping += t.getPingTime();
                    pingSamples++;
                }

                // Technology comes from the first worker reporting a nonzero type; if none does,
                // type 0 and "Unknown" are kept.
                if (techType == 0) {
                    techType = t.getTechnologyType();
                    technology = t.getTechnologyTypeString();
                }
            }

            if (mLastSpeedSample != null) {
                long lastVolume = mLastSpeedSample.getLong("size");
                long lastTime = mLastSpeedSample.getLong("elapsed");

                sampleDuration = duration - lastTime;
                sampleSize = totalDataTransferred - lastVolume;
            }

            if (sampleSize > 0 && sampleDuration > 0) {
                sampleSpeed = (sampleSize * 1000) / sampleDuration;
            }

            // Whole-run average; it serves as minimum, average and maximum until at least 8 chunks
            // exist.
            if (totalDataTransferred > 0 && duration > 0) {
                avgSpeed = (totalDataTransferred * 1000) / duration;
            }

            String csv = "";

            if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                csv += duration;
                for (DownloadThread t : mDownloadThreads) {
                    csv += "," + t.getTotalDataTransferred();
                }
                csv += "," + totalDataTransferred + "," + sampleDuration + "," + sampleSize + "," + sampleSpeed + "\n";

                // The header is written once, before the first debug row, with one column per
                // worker.
                if (mSpeedSamplerCsv.length() == 0) {
                    String csvHeader = "Total Elapsed";
                    for (int i = 0; i < mDownloadThreads.length; i++) {
                        csvHeader += ",Thread " + i + " DL";
                    }
                    csvHeader += ",Total DL,Sample Elapsed,Sample DL,Sample Rate\n";
                    mSpeedSamplerCsv += csvHeader;
                }
                mSpeedSamplerCsv += csv;
            }

            MiniTrackerPoint mtp = this.getListener().getLatestMiniTrackerPoint();
            String servicePointJsonToString;
            JSONObject o;
            if (mtp != null) {
                mtp.setTimestamp(-1);
                o = mtp.toJsonObject();

            } else {
                o = new JSONObject();
            }
            o.put("elapsed", duration);
            o.put("size", totalDataTransferred);
            o.put("rate", sampleSpeed);
            mLastSpeedSample = o;
            servicePointJsonToString = o.toString();
            mSpeedSamples.add(servicePointJsonToString);

            if (mUseAlternateSpeedCalculation) {
                TimedDataChunk newChunk = new TimedDataChunk(duration, sampleDuration, sampleSize, null);
                // With empty samples ignored, an interval that moved no bytes is dropped from both
                // chunk lists but still stored in mSpeedSamples.
                if (!mIgnoreEmptySamples || sampleSize > 0) {
                    mAlternateUnsortedChunkTimes.add(newChunk);

                    if (!mAlternateChunkTimes.isEmpty()) {
                        boolean addAtEndOfList = true;
                        // Inserts before the first chunk whose speed is greater or equal, which
                        // keeps the list ascending and places a new chunk ahead of existing equal
                        // speeds.
                        for (int i = 0; i < mAlternateChunkTimes.size(); i++) {
                            if (mAlternateChunkTimes.get(i).getSpeed() >= newChunk.getSpeed()) {
                                mAlternateChunkTimes.add(i, newChunk);
                                addAtEndOfList = false;
                                break;
                            }
                        }

                        if (addAtEndOfList) {
                            mAlternateChunkTimes.add(newChunk);
                        }
                    } else {
                        mAlternateChunkTimes.add(newChunk);
                    }
                }

                int numSamples = mAlternateChunkTimes.size();
                long averageSpeed = avgSpeed;
                long minimumSpeed = avgSpeed;
                long maximumSpeed = avgSpeed;

                // With n chunks and offset n/4, each figure averages 2*offset consecutive sorted
                // speeds: minimum from index 0, average from offset, maximum from offset plus
                // offset/2. For 10 chunks offset is 2, so minimum uses indices 0-3, average 2-5
                // and maximum 3-6. The highest index read stays below n because n is at least
                // 4*offset.
                if (numSamples >= 8) {
                    int offset = (int)(numSamples / 4);
                    long minimum = 0;
                    long average = 0;
                    long maximum = 0;
                    for (int i = 0; i < offset * 2; i++) {
                        minimum += mAlternateChunkTimes.get(i).getSpeed();
                        average += mAlternateChunkTimes.get(i + offset).getSpeed();
                        maximum += mAlternateChunkTimes.get(i + offset + (offset/2)).getSpeed();
                    }
                    minimumSpeed = (long)(minimum / (double)(offset*2));
                    averageSpeed = (long)(average / (double)(offset*2));
                    maximumSpeed = (long)(maximum / (double)(offset*2));
                }

                // A new result is built on every sample, so progress and completion report the
                // figures from the latest sample.
                mTestResult = new DownloadTestResult();
                mTestResult.setDuration(duration);
                mTestResult.setSize(totalDataTransferred);
                mTestResult.setAvgSpeed(averageSpeed);
                mTestResult.setMaxSpeed(maximumSpeed);
                mTestResult.setMinSpeed(minimumSpeed);
                mTestResult.setUrl(((DownloadTest) getTest()).getUrl());
                mTestResult.setTechnologyType(techType);
                mTestResult.setTechnology(technology);
                mTestResult.setJsonSpeedSamples(mSpeedSamples);

                if (mDownloadThreads.length > 1) {
                    mTestResult.setMultithreaded(true);
                }

                if (pingSamples > 0) {
                    // Integer average over the workers that reported a positive ping.
                    mTestResult.setPingTime(ping / pingSamples);
                }
            }
        } catch (Exception ex) {
            BralatroTools.logException(getClass().getName(), ex);
        }
    }
}
