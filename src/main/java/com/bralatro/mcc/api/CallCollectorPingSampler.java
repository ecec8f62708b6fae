/*
 * Runs on its own thread and repeatedly measures round-trip latency to one host, turning each
 * batch of measurements into a voice-quality (MOS) score for a listener. run() uses only the ICMP
 * path: it starts the system ping command, reads "time=" values from its output into
 * CallPingSample entries, and then calculateProgress() derives average latency and jitter, passes
 * them to calculateMos and notifies the listener. performHttpPingSample() is a second path that
 * times TCP connects to port 80 instead. Both loops share the isRunning flag, mPingTimes and the
 * socket, stream and process fields with cancel(), which clears the flag, interrupts any sleep and
 * closes whatever is open.
 */
package com.bralatro.mcc.api;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

/**
 * Performs one or more ping samples at regular intervals and notifies the listener
 * every time a new sample is taken.
 */
public class CallCollectorPingSampler extends Thread {
    /**
     * Payload size in bytes, passed to ping as its -s option.
     */
    private static final int PING_PACKET_SIZE = 32;

    private Context mContext;
    /**
     * The socket, streams and process are kept in fields so that cancel(), called from another
     * thread, can close them and unblock a pending connect or read.
     */
    private Socket mSocket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private Process mPingProcess;

    private CallCollectorListener mListener;
    /**
     * Set by the sampling loop when it starts and cleared by cancel(); the loops check it before
     * each sample and before reporting a result.
     */
    private boolean isRunning = false;

    private long mPingInterval = 0; // Interval between ping samples in ms
    private long mStartDelay = 0; // Delay before starting the ping sample in ms
    private long mMaxDuration = 0; // Maximum amount of time to spend pinging
    private long mMaxSampleDuration = 0; // Maximum time to wait for a single ping sample to complete
    private long mMaxPings = 0; // Maximum number of pings to perform per sample
    private long mInterPingDelay = 0; // Delay between each ping and the next

    /**
     * Replaced with a new list at the start of every sample, so calculateProgress() only sees the
     * results of the sample that just finished.
     */
    private ArrayList<CallPingSample> mPingTimes = new ArrayList<>();
    private String mHost;
    private String mPath;

    public CallCollectorPingSampler(
            Context c,
            long startDelay,
            long interval,
            String pingUrl,
            long interPingDelay,
            long maxPings,
            long maxSampleDuration,
            long maxDuration) {
        mSocket = null;
        mStartDelay = startDelay;
        mPingInterval = interval;
        mMaxSampleDuration = maxSampleDuration;
        mMaxDuration = maxDuration;
        mInterPingDelay = interPingDelay;
        mMaxPings = maxPings;
        mContext = c;

        // Only the host is needed for pinging; if the URL cannot be parsed, the exception is
        // swallowed and mHost stays null.
        try {
            URL url = new URL(pingUrl);
            mHost = url.getHost();
            mPath = url.getPath();
        } catch (Exception e) {

        }
    }

    public void setListener(CallCollectorListener listener) {
        this.mListener = listener;
    }

    /**
     * The flag is cleared first so that the loops do not report or start another sample once a
     * sleep or blocked call is broken by the interrupt and closes below.
     */
    public void cancel() {
        isRunning = false;
        interrupt();

        try {
            if (mOutputStream != null) {
                mOutputStream.close();
            }
        } catch (Exception e) {}
        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
        } catch (Exception e) {}
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (Exception e) {}
        try {
            if (mPingProcess != null) {
                mPingProcess.destroy();
            }
        } catch (Exception e) {}
    }

    @Override
    public void run() {
        performIcmpPingSample();
    }

    /**
     * The start delay is applied once, then each iteration runs one ping command as a sample,
     * reports it and sleeps mPingInterval; mMaxDuration is only checked between samples, so the
     * last sample can run past it.
     */
    public void performIcmpPingSample() {
        try {
            long ts = SystemClock.elapsedRealtime();

            isRunning = true;
            boolean hasPerformedStartDelay = false;
            // Declared outside the loop, so only the first two replies of the whole run are
            // discarded as setup pings, not the first two of each sample.
            int setupPingCounter = 0;
            // mMaxDuration is measured from ts, the start of the whole run.
            while (isRunning && (SystemClock.elapsedRealtime() - ts < mMaxDuration)) {
                if (!hasPerformedStartDelay) {
                    hasPerformedStartDelay = true;
                    try {
                        Thread.sleep(mStartDelay);
                    } catch (Exception e) {

                    }
                }

                int successfulPingCounter = 0;

                mPingTimes = new ArrayList<>();

                int networkType = BralatroNetworkTools.getMobileDataConnectionType(mContext);
                // On GPRS, EDGE or an unknown mobile type without WiFi, no ping runs, the list
                // stays empty and calculateProgress() reports nothing for that round.
                boolean is2GNetconWithWifiDisabled = (networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_EDGE || networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN);
                if (BralatroNetworkTools.isWifiConnected(mContext) || !is2GNetconWithWifiDisabled) {
                    // With mInterPingDelay 1000, mMaxPings 10 and mMaxSampleDuration 10000, this
                    // runs "ping -i 1.0 -c 10 -w 10.0 -s 32 <host>"; the ms values are turned into
                    // seconds because ping takes seconds.
                    mPingProcess = Runtime.getRuntime().exec("ping -i " + ((double)mInterPingDelay/1000) + " -c " + mMaxPings + " -w " + ((double)mMaxSampleDuration/1000) + " -s " + PING_PACKET_SIZE + " " + mHost);
                    if (mPingProcess != null) {
                        BufferedReader stdInput = new BufferedReader(new InputStreamReader(mPingProcess.getInputStream()));
                        String str = null;

                        // The sample times of this run are measured from the start of the ping process
                        long sampleStart = SystemClock.elapsedRealtime();
                        // readLine() blocks until ping prints a line and returns null once its
                        // output ends; destroying the process in cancel() ends this loop early.
                        while ((str = stdInput.readLine()) != null) {
                            try {
                                long finishTime = SystemClock.elapsedRealtime();

                                // Lines without "time=", such as the header and the summary, are
                                // skipped; for "... time=23.4 ms" the text between "time=" and
                                // "ms" is "23.4", which is truncated to 23.
                                int indexOfTimedivisor = str.indexOf("time=");
                                if (indexOfTimedivisor != -1) {
                                    String tmpStr = str.substring(indexOfTimedivisor + 5);
                                    int indexMs = tmpStr.indexOf("ms");
                                    if (indexMs > -1) {
                                        String timeStr = tmpStr.substring(0, indexMs).trim();
                                        int pingTime = (int) Double.parseDouble(timeStr.trim());

                                        if (setupPingCounter < 2) {
                                            setupPingCounter++;
                                            BralatroTools.log(getClass().getName(), "MOS Ignoring setup ICMP ping: " + pingTime + " ms");
                                        } else {
                                            BralatroTools.log(getClass().getName(), "MOS ICMP Ping performed: " + pingTime + " ms");
                                            // The elapsed value is the time from starting the ping
                                            // process to reading this reply line.
                                            mPingTimes.add(new CallPingSample((int) (finishTime - sampleStart), pingTime));
                                            successfulPingCounter++;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                // A cancelled run neither reports its partial sample nor sleeps.
                if (isRunning) {
                    calculateProgress();

                    try {
                        BralatroTools.log(getClass().getName(), "MOS ICMP Ping sample finished: sleeping");
                        Thread.sleep(mPingInterval);
                    } catch (Exception e) {

                    }
                }
            }

        } catch (Exception e) {

        } finally {
            // Makes sure the last ping process is ended, including when the loop leaves through an
            // exception.
            try {
                if (mPingProcess != null) {
                    mPingProcess.destroy();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Times TCP connects to port 80 on the host with a 5 second connect timeout; the first two
     * attempts of each sample, successful or not, are discarded as setup.
     */
    public void performHttpPingSample() {
        try {
            long ts = SystemClock.elapsedRealtime();

            isRunning = true;
            boolean hasPerformedStartDelay = false;
            while (isRunning && (SystemClock.elapsedRealtime() - ts < mMaxDuration)) {
                if (!hasPerformedStartDelay) {
                    hasPerformedStartDelay = true;
                    try {
                        Thread.sleep(mStartDelay);
                    } catch (Exception e) {

                    }
                }

                boolean continueLoop = true;
                int successfulPingCounter = 0;
                int setupPingCounter = 0;

                mPingTimes = new ArrayList<>();

                int networkType = BralatroNetworkTools.getMobileDataConnectionType(mContext);
                boolean is2GNetconWithWifiDisabled = (networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_EDGE || networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN);
                if (BralatroNetworkTools.isWifiConnected(mContext) || !is2GNetconWithWifiDisabled) {
                    long sampleStartTime = SystemClock.elapsedRealtime();
                    while (continueLoop && isRunning) {
                        try {
                            mSocket = new Socket();
                            long startProcessTime = SystemClock.elapsedRealtime();
                            mSocket.connect(new InetSocketAddress(mHost, 80), 5000);

                            long finishTime = SystemClock.elapsedRealtime();
                            int pingTime = (int) (finishTime - startProcessTime);

                            if (setupPingCounter < 2) {
                                setupPingCounter++;
                                BralatroTools.log(getClass().getName(), "MOS Ignoring setup ping: " + pingTime + " ms");
                            } else {
                                BralatroTools.log(getClass().getName(), "MOS Ping performed: " + pingTime + " ms");
                                // Unlike the ICMP path, elapsed is measured from the start of the
                                // whole run, not from the start of the sample.
                                mPingTimes.add(new CallPingSample((int) (finishTime - ts), pingTime));
                                successfulPingCounter++;
                            }
                        } catch (Exception e) {
                            if (setupPingCounter < 2) {
                                setupPingCounter++;
                                BralatroTools.log(getClass().getName(), "MOS Ignored setup ping: " + e.toString());
                            } else {
                                BralatroTools.log(getClass().getName(), "MOS Ping performed: " + e.toString());
                                // A failed connect is recorded with pingTime -1, which
                                // calculateProgress() counts as loss, and it still counts toward
                                // mMaxPings.
                                mPingTimes.add(new CallPingSample((int) (SystemClock.elapsedRealtime() - ts), -1));
                                successfulPingCounter++;
                            }
                        } finally {
                            try {
                                if (mSocket != null) {
                                    mSocket.close();
                                }
                            } catch (Exception e) {}
                        }

                        // The sample ends when mMaxPings results are recorded or
                        // mMaxSampleDuration has passed; an interrupt during this sleep is not
                        // caught here, so it leaves the whole method through the outer catch.
                        if ((successfulPingCounter != mMaxPings) && SystemClock.elapsedRealtime() - sampleStartTime <= mMaxSampleDuration) {
                            Thread.sleep(mInterPingDelay);
                        } else {
                            continueLoop = false;
                        }
                    }
                }

                if (isRunning) {
                    calculateProgress();

                    try {
                        BralatroTools.log(getClass().getName(), "MOS Ping sample finished: sleeping");
                        Thread.sleep(mPingInterval);
                    } catch (Exception e) {

                    }
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * Example: samples 20, 30, -1 and 25 give valid pings 20, 30 and 25, differences 10 and 5,
     * jitter 15 / 2 = 7 (integer division), average 75 / 3 = 25 and loss 1.
     */
    private void calculateProgress() {
        // Jitter between two pings is defined as difference between both times
        // (without any sign) Avg. Jitter is sum(differences) / amount(differences)
        long jitter = 0;

        // Mean Latency of the ping: sum(ping_times) / amount(ping_times)
        long avgPing = 0;

        // sum(ping_times) and amount(ping_times) for jitter avg. Calculation
        long sumPingTimes = 0;
        long realAmountPingTimes = 0;

        // Sentinel meaning no valid ping has been seen yet, so the first valid ping adds no
        // difference.
        long previousPing = Long.MAX_VALUE;
        long loss = 0;
        long sumDifferencesBetweenPings = 0;

        for (int i = 0; i < mPingTimes.size(); i++) {
            CallPingSample callPingSample = mPingTimes.get(i);
            if (callPingSample != null) {
                long ping = callPingSample.pingTime;
                // Only positive times count as valid; a failure (-1) and a reply truncated to 0 ms
                // both count as loss and are left out of the jitter chain.
                if (ping > 0) {
                    if (previousPing != Long.MAX_VALUE) {
                        sumDifferencesBetweenPings += Math.abs(ping - previousPing);
                    }
                    previousPing = ping;
                    sumPingTimes += ping;
                    realAmountPingTimes++;
                } else {
                    loss++;
                }
            }
        }

        // A sample with no valid ping produces no log entry and no listener call.
        if (realAmountPingTimes > 0) {
            // Avg jitter and avg ping are calculated if and only if we could deliver at least one
            // correct echo time
            if (realAmountPingTimes > 1) {
                jitter = sumDifferencesBetweenPings / (realAmountPingTimes - 1);
            }
            avgPing = sumPingTimes / realAmountPingTimes;

            double mos = calculateMos(avgPing, jitter, 0);

            BralatroTools.log(getClass().getName(), "Avg. Ping " + avgPing + " ms, Jitter " + jitter + " ms, MOS " + mos);

            if (mListener != null) {
                mListener.callEventMosScoreCalculated(mos, (int)avgPing, (int)jitter);
            }
        }
    }

    /**
     * Effective latency is ping plus twice the jitter plus 10 ms; R falls by 1 per 40 ms below 160
     * ms and by 1 per 10 ms from there, and each loss unit takes 2.5. Example: ping 25 and jitter
     * 7 give latency 49, R = 93.2 - 1.225 = 91.975 and MOS about 1 + 3.219 + 0.165 = 4.38.
     */
    private double calculateMos(long ping, long jitter, long packetLoss) {
        double latency = ping + 2 * jitter + 10;
        double r = 0;
        if (latency < 160){
            r = 93.2 - (latency / (double)40);
        } else {
            r = 93.2 - ((latency - (double)120)/(double)10);
        }
        r -= (packetLoss*2.5);

        // R is floored at 0, which makes the lowest MOS 1.
        if(r < 0) {
            r = 0;
        }

        // mos
        double mos = (double) 1 + (((double) 0.035) * r)
                + ((double) 0.000007 * r * (r-60) * (100-r));

        return mos;
    }

    /**
     * One measurement: elapsed is ms since that path's reference start, and pingTime is the round
     * trip in ms, or -1 for a failed attempt; toString() gives "elapsed,pingTime".
     */
    private class CallPingSample {
        public int pingTime = 0;
        public int elapsed = 0;

        public CallPingSample(int elapsedTime, int pingDuration) {
            this.elapsed = elapsedTime;
            this.pingTime = pingDuration;
        }

        @Override
        public String toString() {
            return elapsed + "," + pingTime;
        }
    }
}
