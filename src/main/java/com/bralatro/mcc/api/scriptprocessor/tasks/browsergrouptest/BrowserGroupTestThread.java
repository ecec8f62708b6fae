/*
 * Loads one URL in a WebView and reports the outcome to its BrowserGroupTestTask. run() schedules
 * a timeout and posts WebView creation, cache clearing and loading to the main looper; the
 * WebViewClient callbacks then do the measuring. Ping is the time from test start to the first
 * onPageStarted, load time is from there to onPageFinished, and size is the change in this app's
 * received bytes. Each reporting path calls cancel() first, which sets the flag the callbacks
 * check and removes the pending timeout, so later callbacks for the same load do not report again.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.browsergrouptest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.BralatroTrafficStats;

public class BrowserGroupTestThread extends Thread
{
    /**
     * Set by cancel(); every WebViewClient callback checks it before doing any work.
     */
    private boolean mIsCancelled = false;
    private WebView mWebView;
    private Context mContext;
    private BrowserGroupTestTask mTask;
    private String mUrl;
    private long mTimeout;
    private String mLabel;

    /**
     * Zero means not yet recorded; onPageFinished uses a zero mPageStartedTime to tell that
     * onPageStarted never ran.
     */
    private long mTestStartTime = 0l, mPageStartedTime = 0l, endTime;
    /**
     * -1 means the starting byte count was never read, which onPageFinished treats as failure.
     */
    private long bytesStart = -1l, bytesEnd;

    /**
     * Created on the main looper in run(); if killTimeout runs before that, the null handler
     * throws and the exception is swallowed.
     */
    public Handler mTimeoutHandler;
    public Runnable mTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            taskTimedOut();
        }
    };

    public BrowserGroupTestThread(String url, String label, Context context, BrowserGroupTestTask task, long timeout)
    {
        mUrl = url;
        mTask = task;
        mContext = context;
        mTimeout = timeout;
        mLabel = label;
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
     * Runs on the main looper mTimeout ms after run() unless it was removed first; it stops
     * loading and reports a timeout.
     */
    public void taskTimedOut()
    {
        cancel();
        mTask.browserTestTimedOut(mUrl, mLabel);
    }

    private WebViewClient mWebViewClient = new WebViewClient()
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);

            if (!isCancelled())
            {
                // Only the first onPageStarted counts, so a later page start in the same load,
                // such as a redirect, does not reset the start time or the byte baseline.
                if (mPageStartedTime == 0)
                {
                    mPageStartedTime = SystemClock.elapsedRealtime();

                    long[] dataUsage = BralatroTrafficStats.getUidRxTxBytes(android.os.Process.myUid());
                    // Element 0 of the returned array is taken as the received-byte count for this
                    // app's uid.
                    bytesStart = dataUsage[0];
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            try
            {
                if (!isCancelled())
                {
                    // Cancelling before reporting makes a later onReceivedError ignore this load
                    // and removes the pending timeout.
                    cancel();

                    endTime = SystemClock.elapsedRealtime();

                    long[] dataUsage = BralatroTrafficStats.getUidRxTxBytes(android.os.Process.myUid());
                    bytesEnd = dataUsage[0];

                    // Example: test start 1000, page started 1300, finished 2500 gives ping 300
                    // and load time 1200.
                    long timeLoading = endTime - mPageStartedTime;
                    long bytesReceived = bytesEnd - bytesStart;
                    long ping = mPageStartedTime - mTestStartTime;

                    // The values are computed before this check; if the start was never recorded
                    // they are meaningless, and an error is reported instead.
                    if (mPageStartedTime != 0l && bytesStart != -1l)
                    {
                        // Success
                        mTask.browserTestComplete(mUrl, mLabel, ping, timeLoading, bytesReceived);
                    }
                    else
                    {
                        // Fail
                        mTask.browserTestError(mUrl, mLabel);
                    }
                }
            }
            catch (Exception e)
            {
                mTask.browserTestError(mUrl, mLabel);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // The cancelled flag stops an onPageFinished that follows this error from reporting a
            // second time.
            if (!isCancelled())
            {
                cancel();
                mTask.browserTestError(mUrl, mLabel);
            }
        }
    };

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void run()
    {
        try
        {
            // Set cancelled flag to false
            mIsCancelled = false;

            // The timeout is counted from when run() executes on this thread, slightly before the
            // WebView is set up on the main looper.
            mTimeoutHandler = new Handler(Looper.getMainLooper());
            mTimeoutHandler.postDelayed(mTimeoutRunnable, mTimeout);

            Handler h = new Handler(Looper.getMainLooper());
            // The WebView is created and used on the main looper, so all setup is posted there;
            // this thread ends right after posting.
            h.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Taken before WebView creation and cache clearing, so ping also includes
                        // that setup time.
                        mTestStartTime = SystemClock.elapsedRealtime();

                        mWebView = new WebView(mContext);

                        mWebView.stopLoading();
                        mWebView.clearHistory();
                        mWebView.clearFormData();
                        mWebView.getSettings().setJavaScriptEnabled(true);
                        mWebView.setWebViewClient(mWebViewClient);

                        // Clear Cache
                        if (Build.VERSION.SDK_INT <= 18)
                        {
                            mWebView.clearCache(false);
                        }
                        else
                        {
                            mWebView.clearCache(true);
                        }

                        try
                        {
                            mContext.deleteDatabase("webview.db");
                            mContext.deleteDatabase("webviewCache.db");
                        }
                        catch (Exception e)
                        {

                        }

                        // Exceptions during setup are swallowed here, so after such a failure only
                        // the timeout ends the test.
                        mWebView.loadUrl(mUrl);
                    }
                    catch (Exception e)
                    {

                    }
                }
            });
        }
        catch (Exception e)
        {
            BralatroTools.logException(getClass().getName(), e);

            mTask.browserTestError(mUrl, mLabel);
        }
    }

    /**
     * Can be called from any thread; stopLoading is posted to the main looper, and if the WebView
     * does not exist yet, the resulting exception is swallowed.
     */
    public void cancel()
    {
        // Cancel flag
        mIsCancelled = true;

        // Stop timeout checks
        killTimeout();

        // Stop web page loading
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    mWebView.stopLoading();
                } catch (Exception e) {

                }
            }
        });
    }

    public boolean isCancelled()
    {
        return mIsCancelled;
    }

}
