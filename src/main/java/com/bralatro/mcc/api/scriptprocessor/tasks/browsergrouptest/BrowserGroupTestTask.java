/*
 * Runs a group's URLs one at a time, each in its own BrowserGroupTestThread, and reports them
 * together as a single BrowserGroupTestResult. doTask creates the result, notifies the listener
 * and starts index 0. startNextBrowserTest posts creation of the thread to the main looper, after
 * the URL's delay if it has one. The thread calls back browserTestComplete, browserTestError or
 * browserTestTimedOut; each records an entry, advances mTestIndex, and then either starts the next
 * URL or hands the result to taskComplete. Cancelling sets a volatile flag, which is checked
 * before each thread is created, and cancels the running thread.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.browsergrouptest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.BrowserGroupTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;

public class BrowserGroupTestTask extends TestTask
{
    private Context mContext;
    private BrowserGroupTestResult mBrowserTestResult;
    private BrowserGroupTestThread mBrowserTestThread;
    private int mTestIndex = 0;
    private long mBrowserThreadStartTime = 0;
    /**
     * Read by the main-looper runnables before each thread is created; volatile so that a write
     * made on another thread is seen there.
     */
    private volatile boolean mCancelled = false;

    public BrowserGroupTestTask(BaseTest test, TestTaskListener listener, Context context)
    {
        super(test, listener);
        mContext = context;
    }

    @Override
    protected void doTask()
    {
        try
        {
            BrowserGroupTest test = (BrowserGroupTest) getTest();

            mBrowserTestResult = new BrowserGroupTestResult();

            // Start the task
            if (getListener() != null)
            {
                getListener().taskStarted(this);
            }

            if (test != null)
            {
                // If the cast test is null, nothing is started, so the listener gets taskStarted
                // but no completion.
                mTestIndex = 0;

                startNextBrowserTest();
            }
        }
        catch (Exception e)
        {
            BralatroTools.logException(getClass().getName(), e);

            // Failures from the cast or from setup reach the listener as taskError with no partial
            // result.
            getListener().taskError(this, e, null);
        }
    }

    /**
     * Reads the URL, label and delay for mTestIndex plus the group-wide timeout; both branches
     * create and start the thread on the main looper, and the delay only postpones that.
     */
    public void startNextBrowserTest()
    {
        try
        {
            BrowserGroupTest test = (BrowserGroupTest) getTest();
            final String url = test.getUrl(mTestIndex);
            final String label = test.getLabel(mTestIndex);
            int delay = test.getDelay(mTestIndex);
            final long timeout = test.getTimeout();

            BralatroTools.log(getClass().getName(), "Testing " + url + " (delay=" + delay + "ms timeout=" + timeout + "ms)");

            final BrowserGroupTestTask task = this;

            if (delay > 0)
            {
                Handler h = new Handler(Looper.getMainLooper());
                h.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mCancelled)
                        {
                            return;
                        }
                        // The start time is taken when the thread is created, not when the delay
                        // was scheduled. With a delay of 2000 ms, those 2000 ms are not counted by
                        // getElapsedProgress for this URL.
                        mBrowserThreadStartTime = SystemClock.elapsedRealtime();
                        mBrowserTestThread = new BrowserGroupTestThread(url, label, mContext, task, timeout);
                        mBrowserTestThread.start();
                    }
                }, delay);
            }
            else
            {
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mCancelled)
                        {
                            return;
                        }
                        mBrowserThreadStartTime = SystemClock.elapsedRealtime();
                        mBrowserTestThread = new BrowserGroupTestThread(url, label, mContext, task, timeout);
                        mBrowserTestThread.start();
                    }
                });
            }
        }
        catch (Exception e)
        {
            getListener().taskError(this, e, null);
        }
    }

    /**
     * Note the argument order: pingTime and pageLoadTime arrive here in that order but are passed
     * to addTestResult as loadTime, then pingTime.
     */
    public void browserTestComplete(String url, String label, long pingTime, long pageLoadTime, long pageSize)
    {
        BrowserGroupTest test = (BrowserGroupTest) getTest();

        mBrowserTestResult.addTestResult(url, label, pageLoadTime, pingTime, pageSize);

        BralatroTools.log(getClass().getName(), "Test Complete " + url + " (ping=" + pingTime + " loadtime=" + pageLoadTime + " size=" + pageSize + ")");

        mTestIndex++;

        // With 3 URLs, the third callback raises mTestIndex to 3, which equals getNumUrls, so the
        // result is reported. This relies on exactly one callback per URL moving the index by one.
        if (mTestIndex == test.getNumUrls())
        {
            getListener().taskComplete(this, mBrowserTestResult);
        }
        else
        {
            startNextBrowserTest();
        }
    }

    /**
     * Same flow as completion, but it records a "NETWORK_ERROR" entry with zeroed measurements.
     */
    public void browserTestError(String url, String label)
    {
        BrowserGroupTest test = (BrowserGroupTest) getTest();

        mBrowserTestResult.addTestResultError(url, label);

        BralatroTools.logWarning(getClass().getName(), "Test Error " + url);

        mTestIndex++;

        if (mTestIndex == test.getNumUrls())
        {
            getListener().taskComplete(this, mBrowserTestResult);
        }
        else
        {
            startNextBrowserTest();
        }
    }

    /**
     * A timeout is recorded with addTestResultError, so in the result it looks the same as a
     * network error.
     */
    public void browserTestTimedOut(String url, String label)
    {
        BrowserGroupTest test = (BrowserGroupTest) getTest();

        mBrowserTestResult.addTestResultError(url, label);

        BralatroTools.logWarning(getClass().getName(), "Test Timeout " + url);

        mTestIndex++;

        if (mTestIndex == test.getNumUrls())
        {
            getListener().taskComplete(this, mBrowserTestResult);
        }
        else
        {
            startNextBrowserTest();
        }
    }

    @Override
    protected void cancelTask()
    {
        // The flag is set first so that a runnable already posted but not yet run returns without
        // creating a new thread; only then is the thread in flight cancelled.
        mCancelled = true;

        if (mBrowserTestThread != null)
        {
            mBrowserTestThread.cancel();
        }
    }

    /**
     * Each finished URL counts as its full timeout, the current one counts the real time since its
     * thread was created, and later ones count zero. Example: timeout 30000, mTestIndex 2, and the
     * current thread started 5000 ms ago gives 30000 + 30000 + 5000 = 65000.
     */
    @Override
    public long getElapsedProgress()
    {
        long elapsed = 0;

        BrowserGroupTest test = (BrowserGroupTest) getTest();

        for (int i = 0; i < test.getNumUrls(); i++)
        {
            if (i == mTestIndex)
            {
                //current
                BralatroTools.logInfo(getClass().getName(), "Test " + i + " current");

                elapsed += SystemClock.elapsedRealtime() - mBrowserThreadStartTime;
            }
            else if (i < mTestIndex)
            {
                //complete
                BralatroTools.logInfo(getClass().getName(), "Test " + i + " complete");

                elapsed += getTest().getTimeout();
            }
        }

        return elapsed;
    }

}
