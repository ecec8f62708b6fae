/*
 * Runs a test script, given as XML or loaded from the service settings, one step at a time, and
 * turns the results into events on the EventQueue. start parses the script into an ordered list
 * and calls doNextTask. doNextTask either starts a task object for the step or handles the step
 * inline (Wi-Fi toggles, a WaitUntil alarm). The task callbacks record the result and post
 * doNextTask again on the main looper until the list runs out; restart then repeats the script or
 * stops. A scheduled instance saves its script, step index and result uids in default
 * SharedPreferences so a later start can resume, and it refuses to run while roaming. A partial
 * wake lock is held while steps run, and every listener callback is posted to the main thread.
 */
package com.bralatro.mcc.api.scriptprocessor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.BrowserGroupTest;
import com.bralatro.mcc.api.scriptprocessor.parser.BrowserTest;
import com.bralatro.mcc.api.scriptprocessor.parser.CallTest;
import com.bralatro.mcc.api.scriptprocessor.parser.DownloadTest;
import com.bralatro.mcc.api.scriptprocessor.parser.EmailTest;
import com.bralatro.mcc.api.scriptprocessor.parser.PingTest;
import com.bralatro.mcc.api.scriptprocessor.parser.ScriptProcessorXmlParser;
import com.bralatro.mcc.api.scriptprocessor.parser.SmsTest;
import com.bralatro.mcc.api.scriptprocessor.parser.SpeedTest;
import com.bralatro.mcc.api.scriptprocessor.parser.UploadTest;
import com.bralatro.mcc.api.scriptprocessor.parser.VideoDownloadTest;
import com.bralatro.mcc.api.scriptprocessor.parser.WaitTest;
import com.bralatro.mcc.api.scriptprocessor.parser.WaitUntil;
import com.bralatro.mcc.api.scriptprocessor.parser.WifiOffTest;
import com.bralatro.mcc.api.scriptprocessor.parser.WifiRestoreTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.browsergrouptest.BrowserGroupTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.browsergrouptest.BrowserGroupTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.browsertest.BrowserTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.call.CallTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.emailtest.EmailTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.emailtest.EmailTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.sms.SmsTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.sms.SmsTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.speedtest.SpeedTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.speedtest.SpeedTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VideoDownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VideoDownloadTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.wait.WaitTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.wait.WaitUntilTask;
import com.bralatro.mcc.api.speedtest.SpeedTestManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the TestTaskListener for each task it builds with itself as listener, so all task
 * outcomes come back through the callbacks below and are matched against mCurrentTestTask by
 * identity.
 */
public class ScriptProcessorManager implements TestTaskListener {
    /**
     * The step most recently taken from mCurrentTestList; forceRestart and the progress getters
     * inspect its type.
     */
    private BaseTest mCurrentTest;
    private boolean mIsRunning = false;
    /**
     * Turns on the behaviour only a scheduled script gets: saving and resuming progress, the
     * roaming check, the rule that a WaitUntil step is required, and padding each step out to its
     * declared duration.
     */
    private boolean mIsScheduledScriptProcessorManager = false;
    /**
     * Set only when start loads the script from settings, because no XML was passed; cleared on
     * shutdown or when a start fails.
     */
    private String mCurrentTestXml = null;
    private MccService mService;
    /**
     * Always points one past the running step, because doNextTask post-increments it; code that
     * needs the running step's position subtracts 1.
     */
    private int mCurrentTestIndex = 0;
    private ArrayList<BaseTest> mCurrentTestList;
    /**
     * Set by forceRestart while a non-wait step runs, so that the next doNextTask takes the
     * end-of-script branch instead of starting another step.
     */
    private boolean mForceRestartAfterTaskCompletion = false;
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * When true, restart calls start again after a script finishes; when false it only clears
     * mIsRunning.
     */
    private boolean mAutoRepeat = true;
    private ScriptProcessorManagerListener mListener = null;

    /**
     * Becomes WIFI_STATE_ON only when a WifiOffTest step actually turned Wi-Fi off; a
     * WifiRestoreTest step reads it and resets it to WIFI_STATE_NOCHANGE.
     */
    private int mSavedWifiState;

    private static final int WIFI_STATE_NOCHANGE = 0;
    private static final int WIFI_STATE_ON = 1;

    /**
     * Action of the broadcast fired by the AlarmManager alarm that ends a WaitUntil step; the same
     * action is used to build and cancel that alarm.
     */
    public static final String WAIT_UNTIL_FINISHED_ACTION = "com.bralatro.mcc.api.scriptprocessor.WAIT_UNTIL_FINISHED_ACTION";
    /**
     * Sent as a local broadcast each time doNextTask starts a step that has a task object.
     */
    public static final String TASK_STARTED_ACTION = "com.bralatro.mcc.api.scriptprocessor.TASK_STARTED_ACTION";

    private static final String WAIT_UNTIL_TOKEN_EXTRA = "wait_until_token";
    /**
     * A fresh random token is placed in each WaitUntil alarm intent; the receiver ignores
     * broadcasts whose token differs. The field is volatile because the receiver reads it outside
     * the object's lock.
     */
    private volatile String mWaitUntilToken = null;


    private static final String CURRENT_TEST_SCRIPT_PREF = "scriptprocessor_test_script";
    private static final String CURRENT_TEST_INDEX_PREF = "scriptprocessor_test_index";
    private static final String CURRENT_TEST_RESULT_UIDS = "scriptprocessor_test_result_uids";
    /**
     * Uids of the DataCollection events queued during the current run; when the script ends they
     * are bundled into one group event. A scheduled instance also stores them as a comma-joined
     * string under CURRENT_TEST_RESULT_UIDS.
     */
    private ArrayList<String> mCurrentTestResultUids;

    /**
     * When non-null, the end of a script also queues a quest event carrying this id and the result
     * uids; mQuestDebug adds a debug flag to that event.
     */
    private String mQuestId;
    private boolean mQuestDebug;

    /**
     * Registered only while a WaitUntil step is pending; it turns the alarm broadcast into a
     * normal taskComplete for the current WaitUntilTask.
     */
    private BroadcastReceiver mWaitUntilBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Copying the volatile token into a local makes the null check and the comparison see
            // the same value.
            String token = mWaitUntilToken;
            if (token == null || intent == null || !token.equals(intent.getStringExtra(WAIT_UNTIL_TOKEN_EXTRA))) {
                return;
            }
            // Post back to the main thread
            Handler h = new Handler(Looper.getMainLooper());
            // taskComplete receives the WaitUntilTask still held in mCurrentTestTask, so the
            // identity check passes. The null result is added to the result list, but
            // queueTestResult skips nulls, so no event is queued for the wait.
            h.post(new Runnable() {
                @Override
                public void run() {
                    taskComplete(mCurrentTestTask, null);
                }
            });
        }
    };


    /**
     * The flags fix this instance's behaviour for its lifetime. A scheduled instance reloads the
     * uids saved by an earlier run, so a resumed script can still group results queued before a
     * process restart.
     */
    public ScriptProcessorManager(MccService service, boolean autoRepeat, boolean isScheduledScriptProcessorManager) {
        mService = service;
        mAutoRepeat = autoRepeat;
        mIsScheduledScriptProcessorManager = isScheduledScriptProcessorManager;


        mCurrentTestResultUids = new ArrayList<String>();
        if (mIsScheduledScriptProcessorManager) {
            String uidStr = PreferenceManager.getDefaultSharedPreferences(mService).getString(CURRENT_TEST_RESULT_UIDS, "");
            // Needed because splitting an empty string on "," in Java yields one empty element,
            // which would otherwise be added as a bogus uid. For example "a,b" becomes the list
            // [a, b].
            if (uidStr.length() > 0) {
                // Stored uids are comma separated, see testResultUidsToString()
                String[] uids = uidStr.split(",");
                for (String uid : uids) {
                    mCurrentTestResultUids.add(uid);
                }
            }

        }
    }

    /**
     * Listener methods are invoked through runnables posted to the main looper, never directly on
     * the calling thread.
     */
    public void setListener(ScriptProcessorManagerListener listener) {
        mListener = listener;
    }

    /**
     * @return True is ScriptProcessorManager is currently running a test script, false if it is ready to do so.
     */
    public synchronized boolean isRunning() {
        return mIsRunning;
    }

    /**
     * Called on the main thread when a script ends or is forced to end. scriptComplete is reported
     * only if a listener is set and a run was in progress. Repeating goes through start(false,
     * null), which reloads the script from settings rather than reusing XML passed to an earlier
     * start.
     */
    public synchronized void restart() {
        if (mListener != null && mIsRunning) {
            // Post back to the main thread
            Handler h = new Handler(Looper.getMainLooper());
            // The list is captured before start replaces mCurrentTestResults, so the listener gets
            // the finished run's results and not the new run's empty list.
            final ArrayList<TestResult> results = mCurrentTestResults;
            h.post(new Runnable() {
                @Override
                public void run() {
                    mListener.scriptComplete(results);
                }
            });
        }

        if (mAutoRepeat) {
            BralatroTools.log(getClass().getName(), "Script complete, restarting ...");
            start(false, null);
        } else {
            mIsRunning = false;
            BralatroTools.log(getClass().getName(), "Script complete, stopping.");
        }
    }

    /**
     * Starts the testing script provided in XML format to the ScriptProcessorManager. If no script is
     * supplied, the scheduled test script is used.
     *
     * @param xml
     */
    public synchronized void start(boolean firstTime, String xml) {
        // firstTime matters only for a scheduled instance: it allows resuming at the saved step
        // index when the saved script text equals the script now loaded. Any exception resets the
        // state to not running.
        try {
            String xmlScript = xml;
            // A null argument means the scheduled script from settings is used; only in that case
            // is it remembered in mCurrentTestXml.
            if (xmlScript == null) {
                xmlScript = com.bralatro.mcc.api.MccServiceSettings.getScheduledTestScript(mService);
                mCurrentTestXml = xmlScript;
            }

            // While roaming, a scheduled instance does not start. Removing the saved script and
            // index also means a later first-time start will begin from step 0.
            if (mIsScheduledScriptProcessorManager && com.bralatro.mcc.api.MccServiceSettings.isUserRoaming(mService)) {
                BralatroTools.log(getClass().getName(), "User is roaming, not starting background script");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(CURRENT_TEST_SCRIPT_PREF);
                editor.remove(CURRENT_TEST_INDEX_PREF);
                editor.commit();

                mCurrentTestList = null;
                mIsRunning = false;
            } else {

                // A null or empty script goes to the final else branch, which stops the manager
                // and releases the wake lock.
                if (xmlScript != null && xmlScript.length() > 0) {
                    BralatroTools.log(getClass().getName(), "Parsing test script ...");
                    BralatroTools.log(getClass().getName(), xmlScript);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
                    ScriptProcessorXmlParser parser = new ScriptProcessorXmlParser();
                    // A TreeSet keeps the tests in the order defined by BaseTest's comparison, and
                    // any two tests that compare equal collapse into one entry.
                    TreeSet<BaseTest> sortedList = parser.parse(xmlScript);

                    // Check for a wait until
                    boolean testContainsWaitUntil = false;
                    // Only a scan for presence; the position of the WaitUntil step in the list
                    // does not matter here.
                    for (BaseTest t : sortedList) {
                        if (t instanceof WaitUntil) {
                            testContainsWaitUntil = true;
                            break;
                        }
                    }

                    // An empty parse stops the manager and, for a scheduled instance, clears the
                    // saved progress.
                    if (sortedList.size() == 0) {
                        BralatroTools.log(getClass().getName(), "Script contains no tests!");
                        mCurrentTestList = null;
                        mIsRunning = false;

                        if (mIsScheduledScriptProcessorManager) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove(CURRENT_TEST_SCRIPT_PREF);
                            editor.remove(CURRENT_TEST_INDEX_PREF);
                            editor.commit();
                        }

                        return;
                    } else if (mIsScheduledScriptProcessorManager && !testContainsWaitUntil) {
                        BralatroTools.log(getClass().getName(), "Scheduled test script contains no WaitUntil task, aborting!");
                        mCurrentTestList = null;
                        mIsRunning = false;

                        if (mIsScheduledScriptProcessorManager) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove(CURRENT_TEST_SCRIPT_PREF);
                            editor.remove(CURRENT_TEST_INDEX_PREF);
                            editor.commit();
                        }

                        return;
                    } else {
                        // Copied into an ArrayList so doNextTask can reach steps by position
                        // through mCurrentTestIndex.
                        mCurrentTestList = new ArrayList<BaseTest>(sortedList);
                        // A new result list per run; restart has already captured the old one for
                        // the listener.
                        mCurrentTestResults = new ArrayList<TestResult>();

                        mCurrentTestIndex = 0;

                        if (this.mIsScheduledScriptProcessorManager) {
                            // Resumes only when the saved XML matches exactly. For example, with a
                            // saved index of 3 and identical XML, the run starts at the fourth
                            // step; any change to the text restarts from step 0.
                            if (firstTime) {
                                try {
                                    int testIndex = prefs.getInt(CURRENT_TEST_INDEX_PREF, 0);
                                    String testXml = prefs.getString(CURRENT_TEST_SCRIPT_PREF, "");
                                    if (testXml.equals(xmlScript)) {
                                        BralatroTools.log(getClass().getName(), "Jumping to test index " + testIndex);
                                        mCurrentTestIndex = testIndex;
                                    } else {
                                        BralatroTools.log(getClass().getName(), "Test script modified, starting from beginning.");
                                    }
                                } catch (Exception e) {

                                }

                            }

                            // The current script and index are saved before any step runs, so a
                            // later resume compares against this script.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(CURRENT_TEST_SCRIPT_PREF, xmlScript);
                            editor.putInt(CURRENT_TEST_INDEX_PREF, mCurrentTestIndex);
                            editor.commit();
                        }

                        if (mListener != null) {
                            // Post back to the main thread
                            Handler h = new Handler(Looper.getMainLooper());
                            final ArrayList<BaseTest> tests = mCurrentTestList;
                            h.post(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.scriptStarted(tests);
                                }
                            });
                        }

                        // A fresh run clears the uid list. A resumed run, with an index above 0,
                        // keeps the uids restored in the constructor so the final group event
                        // covers the whole script.
                        if (mCurrentTestIndex == 0) {
                            mCurrentTestResultUids = new ArrayList<String>();
                        }

                        // Called while still holding this object's lock; Java locks are reentrant,
                        // so the synchronized doNextTask proceeds at once.
                        doNextTask();
                    }

                } else {
                    // A missing or empty script stops the manager; a scheduled instance also drops
                    // its saved progress.
                    mIsRunning = false;
                    releaseWakeLock();

                    if (mIsScheduledScriptProcessorManager) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove(CURRENT_TEST_SCRIPT_PREF);
                        editor.remove(CURRENT_TEST_INDEX_PREF);
                        editor.commit();
                    }
                }
            }

        } catch (Exception e) {
            // Any failure in parsing or setup resets the run state and releases the wake lock.
            BralatroTools.logException(getClass().getName(), e);
            mCurrentTestList = null;
            mCurrentTestXml = null;
            mIsRunning = false;
            releaseWakeLock();
        }
    }

    /**
     * Shuts down the ScriptProcessorManager, cancelling the current task and any pending wait.
     */
    public synchronized void shutdown() {
        try {
            mIsRunning = false;
            if (mCurrentTestTask != null) {
                mCurrentTestTask.cancel();
            }
            cancelWaitUntilTask();
            mCurrentTestXml = null;
            mCurrentTestList = null;
            releaseWakeLock();
        } catch (Exception e) {

        }
    }

    public String getCurrentTestXml() {
        return mCurrentTestXml;
    }

    /**
     * The running step's task object. It is null for steps handled inline (Wi-Fi, unknown types)
     * and after a WaitUntil with a negative wait. Callbacks from any other task object are treated
     * as unexpected.
     */
    private TestTask mCurrentTestTask;

    /**
     * Has three branches: stop when a scheduled instance is roaming, start the step at
     * mCurrentTestIndex, or end the script when the list is exhausted or a forced restart is
     * pending. Each branch moves on by posting to the main looper rather than recursing.
     */
    public synchronized void doNextTask() {
        try {
            // The flag is cleared and restart is posted. With auto-repeat on, restart calls start,
            // which sees the roaming state again and stops without running any step.
            if (mIsScheduledScriptProcessorManager && com.bralatro.mcc.api.MccServiceSettings.isUserRoaming(mService)) {
                mForceRestartAfterTaskCompletion = false;

                BralatroTools.log(getClass().getName(), "User is roaming, stopping background script");
                // Post back to the main thread
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        releaseWakeLock();
                        restart();
                    }
                });
            } else if (mCurrentTestList != null && mCurrentTestList.size() > mCurrentTestIndex && !mForceRestartAfterTaskCompletion) {
                mIsRunning = true;

                // The post-increment leaves mCurrentTestIndex one past the step now running, so
                // the log line and all callbacks use mCurrentTestIndex - 1.
                mCurrentTest = mCurrentTestList.get(mCurrentTestIndex++);

                BralatroTools.log(getClass().getName(), "Starting " + (mCurrentTestIndex - 1) + ": " + mCurrentTest.toString());

                if (mCurrentTest instanceof WaitTest) {
                    // obtainWakeLock creates a new lock only when none is held, so steps that
                    // follow one another share one lock instead of stacking acquisitions.
                    obtainWakeLock();

                    mCurrentTestTask = new WaitTestTask(mCurrentTest, this);
                    mCurrentTestTask.start();
                } else if (mCurrentTest instanceof WaitUntil) {
                    obtainWakeLock();

                    // Created without a listener: this step completes only when the alarm
                    // broadcast reaches mWaitUntilBroadcastReceiver.
                    mCurrentTestTask = new WaitUntilTask(mCurrentTest);

                    if (mIsScheduledScriptProcessorManager) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
                        SharedPreferences.Editor editor = prefs.edit();
                        // The index saved is that of the WaitUntil step itself, not the next step.
                        // After a process restart, a resumed run therefore recomputes the wait
                        // instead of skipping it.
                        editor.putInt(CURRENT_TEST_INDEX_PREF, mCurrentTestIndex - 1);
                        editor.commit();
                    }

                    // Milliseconds from now until the target time; it is added to elapsedRealtime
                    // below to set the alarm.
                    long timeUntilNextTest = ((WaitUntil) mCurrentTest).getWaitUntilDuration();

                    Log.d(getClass().getName(), ((WaitUntil) mCurrentTest).getWaitUntilString());

                    // A negative wait ends the script through shutdown rather than restart, so
                    // nothing repeats even with auto-repeat on. The saved progress is left in
                    // place.
                    if (timeUntilNextTest < 0) {
                        mCurrentTestTask = null;
                        releaseWakeLock();
                        shutdown();
                        return;
                    } else {
                        BralatroTools.log(getClass().getName(), "Waiting for " + timeUntilNextTest + " ms (" + BralatroTools.ageToDigitString(timeUntilNextTest) + ")");

                        try {
                            // Unregistering first keeps the receiver from being registered twice.
                            // The exception that unregisterReceiver throws for a receiver that is
                            // not registered is ignored.
                            mService.unregisterReceiver(mWaitUntilBroadcastReceiver);
                        } catch (Exception ex) {

                        }

                        mService.registerReceiver(mWaitUntilBroadcastReceiver, new IntentFilter(WAIT_UNTIL_FINISHED_ACTION));

                        AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);

                        Intent intent = new Intent(WAIT_UNTIL_FINISHED_ACTION);
                        mWaitUntilToken = UUID.randomUUID().toString();
                        intent.putExtra(WAIT_UNTIL_TOKEN_EXTRA, mWaitUntilToken);
                        // Request code 0 and the fixed action give every WaitUntil the same
                        // PendingIntent identity, because extras do not count when intents are
                        // matched. FLAG_UPDATE_CURRENT therefore swaps in the new token, and
                        // cancelWaitUntilTask can rebuild the same PendingIntent to cancel it.
                        PendingIntent pi = PendingIntent.getBroadcast(mService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // Clears any alarm still pending from an earlier wait before setting the
                        // new one.
                        am.cancel(pi);

                        // Uses the most precise call the API level offers: from Android M the
                        // alarm may fire during Doze idle, and from KitKat setExact is needed for
                        // exact timing. The elapsed-realtime wakeup clock ignores wall-clock
                        // changes and wakes the device.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeUntilNextTest, pi);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeUntilNextTest, pi);
                        } else {
                            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeUntilNextTest, pi);
                        }

                        // The lock is not needed during the wait, because the wakeup alarm wakes
                        // the device and the receiver resumes the script.
                        releaseWakeLock();
                    }
                } else if (mCurrentTest instanceof DownloadTest) {
                    obtainWakeLock();

                    mCurrentTestTask = new DownloadTestTask(mCurrentTest, this, mService);
                    mCurrentTestTask.start();
                } else if (mCurrentTest instanceof UploadTest) {
                    obtainWakeLock();

                    mCurrentTestTask = new UploadTestTask(mCurrentTest, this, mService);
                    mCurrentTestTask.start();
                } else if (mCurrentTest instanceof PingTest) {
                    obtainWakeLock();

                    mCurrentTestTask = new PingTestTask(mCurrentTest, this);
                    mCurrentTestTask.start();
                } else if (mCurrentTest instanceof SpeedTest) {
                    obtainWakeLock();

                    mCurrentTestTask = new SpeedTestTask(mCurrentTest, this, mService);
                    mCurrentTestTask.start();
                } else if (mCurrentTest instanceof SmsTest) {
                    mCurrentTestTask = new SmsTestTask(mCurrentTest, this, mService);
                    mCurrentTestTask.start();
                } else if (mCurrentTest instanceof VideoDownloadTest) {
                    obtainWakeLock();

                    mCurrentTestTask = new VideoDownloadTestTask(mCurrentTest, this, mService);
                    mCurrentTestTask.start();
                } else if (mCurrentTest instanceof EmailTest) {
                    obtainWakeLock();

                    mCurrentTestTask = new EmailTestTask(mCurrentTest, this);
                    mCurrentTestTask.start();
                } else if (mCurrentTest instanceof WifiOffTest) {
                    obtainWakeLock();

                    // Handled inline with no task object, so the tail of this method schedules the
                    // next step 5 seconds later.
                    mCurrentTestTask = null;

                    // Without both Wi-Fi permissions the step does nothing and the script simply
                    // moves on.
                    if (BralatroTools.checkSelfPermission(mService, android.Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED &&
                            BralatroTools.checkSelfPermission(mService, android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                        WifiManager wm = (WifiManager) mService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        // The state is recorded only when Wi-Fi was on. If it was already off,
                        // mSavedWifiState keeps its previous value and no change is made.
                        if (wm.isWifiEnabled()) {
                            mSavedWifiState = WIFI_STATE_ON;
                            try {
                                BralatroTools.log(getClass().getName(), "Turning WIFI OFF");
                                wm.setWifiEnabled(false);
                            } catch (Exception ex) {

                            }
                        }
                    }

                    releaseWakeLock();
                } else if (mCurrentTest instanceof WifiRestoreTest) {
                    obtainWakeLock();

                    mCurrentTestTask = null;

                    if (BralatroTools.checkSelfPermission(mService, android.Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED &&
                            BralatroTools.checkSelfPermission(mService, android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                        WifiManager wm = (WifiManager) mService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        // The saved state is reset after a restore, so a later restore step turns
                        // Wi-Fi on only after a later off step turned it off.
                        if (!wm.isWifiEnabled() && mSavedWifiState == WIFI_STATE_ON) {
                            try {
                                BralatroTools.log(getClass().getName(), "Restoring WIFI, turning back ON");
                                wm.setWifiEnabled(true);
                            } catch (Exception ex) {

                            }
                        }
                        // Reset only when both permissions are granted, so the next off step
                        // starts from a clean state.
                        mSavedWifiState = WIFI_STATE_NOCHANGE;
                    }

                    releaseWakeLock();
                } else if (mCurrentTest instanceof BrowserGroupTest) {
                    obtainWakeLock();

                    mCurrentTestTask = new BrowserGroupTestTask(mCurrentTest, this, mService);
                    mCurrentTestTask.start();

                } else if (mCurrentTest instanceof CallTest) {
                    obtainWakeLock();

                    mCurrentTestTask = new CallTestTask(mCurrentTest, this, mService);
                    mCurrentTestTask.start();
                } else if (mCurrentTest instanceof BrowserTest) {
                    obtainWakeLock();

                    mCurrentTestTask = new BrowserTestTask(mCurrentTest, this, mService);
                    mCurrentTestTask.start();
                } else {
                    // A step of any other type is skipped: it gets no task and the next step runs
                    // after the same 5-second delay.
                    mCurrentTestTask = null;
                    releaseWakeLock();
                }

                // A WaitUntilTask counts as a started task here, so no follow-up is posted for it;
                // the alarm drives the next step. Steps without a task object schedule doNextTask
                // after 5000 ms.
                if (mCurrentTestTask != null) {
                    BralatroTools.sendLocalBroadcast(mService, new Intent(TASK_STARTED_ACTION));
                } else {
                    Handler h = new Handler(Looper.getMainLooper());
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doNextTask();
                        }
                    }, 5000);
                }

            } else {
                // End of the list or a forced restart. The group event of result uids is queued
                // only when at least one step was dispatched during this run, which set
                // mIsRunning.
                mForceRestartAfterTaskCompletion = false;

                if (this.mIsRunning) {
                    addCurrentTestResultUidsToQueue();
                }

                // Post back to the main thread
                Handler h = new Handler(Looper.getMainLooper());
                // Posted, not called directly, so restart, which may call start and then
                // doNextTask again, runs as a new main-looper message.
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        releaseWakeLock();
                        restart();
                    }
                });
            }
        } catch (Exception e) {
            // Errors stop the run, but the wake lock and the saved progress are left as they were.
            BralatroTools.logException(getClass().getName(), e);

            mIsRunning = false;
        }
    }

    /**
     * Returns the running step's position, or -1 before any step has been dispatched.
     */
    public synchronized int getCurrentTestIndex() {
        return mCurrentTestIndex - 1;
    }

    /**
     * Returns the live list, not a copy; start replaces it and shutdown sets it to null.
     */
    public synchronized ArrayList<BaseTest> getTests() {
        return mCurrentTestList;
    }

    public synchronized TestTask getCurrentTestTask() {
        return mCurrentTestTask;
    }

    public synchronized BaseTest getCurrentTest() {
        return mCurrentTest;
    }

    public synchronized ArrayList<TestResult> getTestResults() {
        return mCurrentTestResults;
    }

    /**
     * Required by TestTaskListener; test points are ignored here.
     */
    @Override
    public void registerTestPoint(String triggerString) {
    }

    @Override
    public void taskStarted(final TestTask task) {
        if (mListener != null) {
            // Post back to the main thread
            Handler h = new Handler(Looper.getMainLooper());
            // The index is captured now, so the posted runnable reports the step that was running
            // when the task started, even if the script has moved on by the time it runs.
            final int index = mCurrentTestIndex - 1;
            h.post(new Runnable() {
                @Override
                public void run() {
                    mListener.taskStarted(index, task);
                }
            });
        }
    }

    @Override
    public void taskComplete(final TestTask task, final TestResult result) {
        // A completion from a task other than mCurrentTestTask only releases the wake lock and is
        // logged; it does not advance the script. The listener below is still told about it.
        if (task != mCurrentTestTask) {
            releaseWakeLock();

            BralatroTools.logError(getClass().getName(), "taskComplete: Unexpected task completion: " + task.getTest().toString());
        } else {
            BralatroTools.log(getClass().getName(), "taskComplete: " + (mCurrentTestIndex - 1) + ": " + task.getTest().toString());
            if (result != null) {
                BralatroTools.log(getClass().getName(), "results: " + (mCurrentTestIndex - 1) + ": " + result.toString());
            }

            // Null results are stored too, so mCurrentTestResults holds one entry per completed
            // step, in completion order.
            mCurrentTestResults.add(result);
            queueTestResult(result);

            // Is there any time left for this test?
            long delay = 0;
            // Pads a scheduled step out to its declared duration. For example, a 60000 ms step
            // that took 45000 ms waits another 15000 ms; a declared duration of 0, or a task that
            // overran, gives no delay.
            long taskDuration = task.getDuration();
            if (task.getTest().getDuration() > 0 && taskDuration < task.getTest().getDuration()) {
                delay = task.getTest().getDuration() - taskDuration;
            }

            // Manually started scripts move to the next step at once, with no padding.
            if (!mIsScheduledScriptProcessorManager)
                delay = 0;

            BralatroTools.log(getClass().getName(), "Starting next task in " + delay + " ms ...");

            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doNextTask();
                }
            }, delay);
        }

        if (mListener != null) {
            // Post back to the main thread
            Handler h = new Handler(Looper.getMainLooper());
            final int index = mCurrentTestIndex - 1;
            h.post(new Runnable() {
                @Override
                public void run() {
                    mListener.taskComplete(index, task, result);
                }
            });
        }
    }

    @Override
    public void taskError(final TestTask task, final Exception e, final TestResult result) {
        // Handled like taskComplete, including the stale-task check and the padding delay, but the
        // listener gets taskError with the exception.
        if (task != mCurrentTestTask) {
            releaseWakeLock();

            BralatroTools.logError(getClass().getName(), "taskError: Unexpected task error: " + task.getTest().toString());
        } else {
            BralatroTools.log(getClass().getName(), "taskError: " + (mCurrentTestIndex - 1) + ": " + task.getTest().toString());

            // The error result is stored and queued like any other result, so failed steps still
            // produce events.
            mCurrentTestResults.add(result);
            queueTestResult(result);

            // Is there any time left for this test?
            long delay = 0;
            long taskDuration = task.getDuration();
            if (task.getTest().getDuration() > 0 && taskDuration < task.getTest().getDuration()) {
                delay = task.getTest().getDuration() - taskDuration;
            }

            if (!mIsScheduledScriptProcessorManager)
                delay = 0;

            BralatroTools.log(getClass().getName(), "Starting next task in " + delay + " ms ...");

            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doNextTask();
                }
            }, delay);
        }

        if (mListener != null) {
            // Post back to the main thread
            Handler h = new Handler(Looper.getMainLooper());
            final int index = mCurrentTestIndex - 1;
            h.post(new Runnable() {
                @Override
                public void run() {
                    mListener.taskError(index, task, e, result);
                }
            });
        }
    }

    @Override
    public void taskTimedOut(final TestTask task, final TestResult result) {
        if (task != mCurrentTestTask) {
            releaseWakeLock();

            BralatroTools.logError(getClass().getName(), "taskTimedOut: Unexpected task timeout: " + task.getTest().toString());
        } else {
            BralatroTools.log(getClass().getName(), "taskTimedOut: " + (mCurrentTestIndex - 1) + ": " + task.getTest().toString());

            // A timed-out step is stored and queued like a completed one, but the next step is
            // posted at once, with no padding.
            mCurrentTestResults.add(result);
            queueTestResult(result);

            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    doNextTask();
                }
            });
        }

        if (mListener != null) {
            // Post back to the main thread
            Handler h = new Handler(Looper.getMainLooper());
            final int index = mCurrentTestIndex - 1;
            h.post(new Runnable() {
                @Override
                public void run() {
                    mListener.taskTimedOut(index, task, result);
                }
            });
        }
    }

    @Override
    public void taskProgressUpdated(final TestTask task, final TestResult result) {
        BralatroTools.log(getClass().getName(), "taskProgressUpdated");
        if (mListener != null) {
            // Post back to the main thread
            Handler h = new Handler(Looper.getMainLooper());
            final int index = mCurrentTestIndex - 1;
            h.post(new Runnable() {
                @Override
                public void run() {
                    mListener.taskProgressUpdated(index, task, result);
                }
            });
        }
    }

    /**
     * Results of the current run, one entry per finished step, possibly null; restart hands this
     * list to scriptComplete.
     */
    private ArrayList<TestResult> mCurrentTestResults;

    /**
     * Turns a result into a snapshot DataCollection from the service, fills in type-specific
     * fields, then adds and saves it on the EventQueue and records its uid. Only SMS, speed,
     * video, email and browser-group results produce events; other result types and null are
     * ignored.
     */
    public synchronized void queueTestResult(TestResult result) {
        if (result != null) {
            try {
                if (result instanceof SmsTestResult) {
                    SmsTestResult smsTestResult = (SmsTestResult) result;

                    long sendTime = smsTestResult.getSendTime();
                    long smscDeliveryTime = smsTestResult.getSmscDeliveryTime();

                    // Every event starts as the service's current state snapshot, so device state
                    // is captured when the result is reported, not when the step started.
                    DataCollection dc = mService.getCurrentStateSnapshot();

                    dc.setEventType(11, 0);
                    dc.putString("json_sms_test_message", smsTestResult.getMessage());
                    dc.putString("json_sms_test_originating_number", smsTestResult.getNumber());
                    // Failure codes 3, 4 and 6 have their own status strings, any other positive
                    // code becomes failed_sent, and zero or less counts as sent.
                    if (smsTestResult.getFailure() > 0) {

                        if (smsTestResult.getFailure() == 3) {
                            dc.putString("json_sms_test_status", "failed_sent_no_service");
                        } else if (smsTestResult.getFailure() == 4) {
                            dc.putString("json_sms_test_status", "failed_sent_radio_off");
                        } else if (smsTestResult.getFailure() == 6) {
                            dc.putString("json_sms_test_status", "failed_test_timed_out");
                        } else {
                            dc.putString("json_sms_test_status", "failed_sent");
                        }
                    } else {

                        // Times are written only when positive, so an unset time is left out of
                        // the event.
                        if (sendTime > 0) {
                            dc.putLong("json_sms_test_send_time", sendTime);
                        }

                        if (smscDeliveryTime > 0) {
                            dc.putLong("json_sms_test_smsc_delivery_time", smscDeliveryTime);
                        }

                        dc.putString("json_sms_test_status", "success_sent");
                    }

                    EventQueue eq = EventQueue.getInstance(mService);
                    eq.add(mService, dc);
                    // The queue is saved after every add, so a queued result is stored even if the
                    // process ends before the script finishes.
                    eq.saveQueue(mService);

                    addTestResultUid(dc.getUid());
                    if (mIsScheduledScriptProcessorManager) {
                        // A scheduled instance saves the uid list after every event so a resumed
                        // run can still group them.
                        saveTestResultUids();
                    }
                } else if (result instanceof SpeedTestResult) {
                    SpeedTestResult speedTestResult = (SpeedTestResult) result;

                    DownloadTestResult dlResult = speedTestResult.getDownloadTestResult();
                    UploadTestResult ulResult = speedTestResult.getUploadTestResult();
                    PingTestResult pingResult = speedTestResult.getPingTestResult();

                    DataCollection dc = mService.getCurrentStateSnapshot();

                    // Download test stuff
                    if (dlResult != null && !dlResult.isError() && !dlResult.hasTimedOut()) {
                        // The int casts drop any fractional part of the measured values.
                        dc.putInt("download_avg", (int) dlResult.getAvgSpeed());
                        dc.putInt("download_max", (int) dlResult.getMaxSpeed());
                        dc.putInt("download_size", (int) dlResult.getSize());
                        dc.putInt("download_duration", (int) dlResult.getDuration());

                        if (dlResult.hasSpeedSamples()) {
                            dc.putString("json_data_download_points", dlResult.getJsonSpeedSamples().toString());
                        }

                        dc.putString("download_error_code", SpeedTestManager.ERROR_CODES[dlResult.getErrorCode()]);

                        // A non-empty technology from the test overwrites the network type fields
                        // taken from the snapshot.
                        if (dlResult.getTechnology() != null && dlResult.getTechnology().length() > 0) {
                            dc.putString("network_type", dlResult.getTechnology());
                            dc.putString("mobile_data_subtype", dlResult.getTechnology());
                        }
                    } else {
                        dc.putInt("download_avg", 0);
                        dc.putInt("download_max", 0);
                        dc.putInt("download_size", 0);
                        dc.putInt("download_duration", 0);

                        if (dlResult != null) {
                            dc.putString("download_error_code", SpeedTestManager.ERROR_CODES[dlResult.getErrorCode()]);
                        } else {
                            dc.putString("download_error_code", SpeedTestManager.ERROR_CODES[2]);
                        }
                    }

                    // Upload test stuff
                    if (ulResult != null && !ulResult.isError() && !ulResult.hasTimedOut()) {
                        dc.putInt("upload_avg", (int) ulResult.getAvgSpeed());
                        dc.putInt("upload_max", (int) ulResult.getMaxSpeed());
                        dc.putInt("upload_size", (int) ulResult.getSize());
                        dc.putInt("upload_duration", (int) ulResult.getDuration());

                        if (ulResult.hasSpeedSamples()) {
                            dc.putString("json_data_upload_points", ulResult.getJsonSpeedSamples().toString());
                        }

                        dc.putString("upload_error_code", SpeedTestManager.ERROR_CODES[ulResult.getErrorCode()]);
                    } else {
                        dc.putInt("upload_avg", 0);
                        dc.putInt("upload_max", 0);
                        dc.putInt("upload_size", 0);
                        dc.putInt("upload_duration", 0);

                        if (ulResult != null) {
                            dc.putString("upload_error_code", SpeedTestManager.ERROR_CODES[ulResult.getErrorCode()]);
                        } else {
                            dc.putString("upload_error_code", SpeedTestManager.ERROR_CODES[2]);
                        }
                    }

                    // Ping test stuff
                    if (pingResult != null && !pingResult.isError() && !pingResult.hasTimedOut()) {
                        dc.putInt("data_ping_time", (int) pingResult.getPingTime());
                        dc.putInt("data_ping_jitter", (int) pingResult.getJitter());
                        dc.putString("ping_error_code", SpeedTestManager.ERROR_CODES[pingResult.getErrorCode()]);
                    } else {
                        dc.putInt("data_ping_time", 0);
                        dc.putInt("data_ping_jitter", 0);

                        if (pingResult != null) {
                            dc.putString("ping_error_code", SpeedTestManager.ERROR_CODES[pingResult.getErrorCode()]);
                        } else {
                            dc.putString("ping_error_code", SpeedTestManager.ERROR_CODES[2]);
                        }
                    }

                    // URLs are recorded whenever the sub-result exists, even when that sub-test
                    // failed.
                    if (ulResult != null) {
                        dc.putString("upload_url", ulResult.getUrl());
                    }

                    if (dlResult != null) {
                        dc.putString("download_url", dlResult.getUrl());
                        dc.putBoolean("download_multithreaded", dlResult.getMultithreaded());
                    }

                    if (pingResult != null) {
                        dc.putString("data_ping_url", pingResult.getUrl());
                    }

                    dc.setEventType(5, 10);

                    EventQueue eq = EventQueue.getInstance(mService);
                    eq.add(mService, dc);
                    eq.saveQueue(mService);

                    addTestResultUid(dc.getUid());

                    if (mIsScheduledScriptProcessorManager) {
                        saveTestResultUids();
                    }
                } else if (result instanceof VideoDownloadTestResult) {
                    VideoDownloadTestResult videoDlResult = (VideoDownloadTestResult) result;

                    DataCollection dc = mService.getCurrentStateSnapshot();

                    dc.setEventType(14, 0);

                    if (videoDlResult != null) {
                        dc.putString("json_video_test_error_code", SpeedTestManager.ERROR_CODES[videoDlResult.getErrorCode()]);
                        dc.putString("json_video_test_url", videoDlResult.getUrl());

                        // An error code of 0 counts as a successful video test and fills every
                        // metric.
                        if (videoDlResult.getErrorCode() == 0) {
                            if (videoDlResult.getTechnology() != null && videoDlResult.getTechnology().length() > 0) {
                                dc.putString("network_type", videoDlResult.getTechnology());
                                dc.putString("mobile_data_subtype", videoDlResult.getTechnology());
                            }

                            dc.putLong("json_video_test_setup_time", videoDlResult.getPingTime());

                            dc.putLong("json_video_test_download_speed_min", videoDlResult.getMinSpeed());
                            dc.putLong("json_video_test_download_speed_max", videoDlResult.getMaxSpeed());
                            dc.putLong("json_video_test_download_speed_avg", videoDlResult.getAvgSpeed());

                            dc.putLong("json_video_test_total_downloaded", videoDlResult.getSize());
                            dc.putLong("json_video_test_total_download_duration", videoDlResult.getDuration());

                            dc.putString("json_video_test_tests", videoDlResult.getTestResultsAsJsonArray().toString());

                            if (videoDlResult.hasSpeedSamples()) {
                                dc.putString("json_video_test_download_points", videoDlResult.getJsonSpeedSamples().toString());
                            }
                        } else {
                            //Set dummy tests  array
                            JSONArray dummyTestResults = new JSONArray();
                            JSONObject result240 = new JSONObject();
                            result240.put("resolution", 240);
                            result240.put("play_time", 0);
                            result240.put("buffer_time", 0);
                            result240.put("rebuffer_count", 0);
                            result240.put("rebuffer_time", 0);
                            dummyTestResults.put(result240);
                            dc.putString("json_video_test_tests", dummyTestResults.toString());
                        }

                        EventQueue eq = EventQueue.getInstance(mService);
                        eq.add(mService, dc);
                        eq.saveQueue(mService);

                        addTestResultUid(dc.getUid());

                        if (mIsScheduledScriptProcessorManager) {
                            saveTestResultUids();
                        }
                    }
                } else if (result instanceof EmailTestResult) {
                    EmailTestResult emailTestResult = (EmailTestResult) result;
                    DataCollection dc = mService.getCurrentStateSnapshot();

                    // Email fields are written the same way for success and failure; the outcome
                    // is told only by json_email_test_error_code.
                    dc.setEventType(12, 0);
                    dc.putString("json_email_test_host_name", emailTestResult.getHostName());
                    dc.putInt("json_email_test_host_port", emailTestResult.getPort());
                    dc.putBoolean("json_email_test_is_secure", emailTestResult.isSecure());
                    dc.putInt("json_email_test_email_size", emailTestResult.getEmailSize());
                    dc.putString("json_email_test_email_from", emailTestResult.getEmailAddressFrom());
                    dc.putString("json_email_test_email_to", emailTestResult.getEmailAddressTo());
                    dc.putLong("json_email_test_ping_time", emailTestResult.getPingTime());
                    dc.putLong("json_email_test_total_send_time", emailTestResult.getTotalTime());
                    dc.putInt("json_email_test_error_code", emailTestResult.getErrorCode());

                    EventQueue eq = EventQueue.getInstance(mService);
                    eq.add(mService, dc);
                    eq.saveQueue(mService);

                    addTestResultUid(dc.getUid());
                    if (mIsScheduledScriptProcessorManager) {
                        saveTestResultUids();
                    }
                } else if (result instanceof BrowserGroupTestResult) {
                    BrowserGroupTestResult browserResult = (BrowserGroupTestResult) result;
                    DataCollection dc = mService.getCurrentStateSnapshot();

                    dc.setEventType(5, 18);
                    // The whole browser group is stored as one JSON array string in a single
                    // event.
                    dc.putString("json_browser_test_results", browserResult.toJsonArray().toString());

                    EventQueue eq = EventQueue.getInstance(mService);
                    eq.add(mService, dc);
                    eq.saveQueue(mService);

                    addTestResultUid(dc.getUid());
                    if (mIsScheduledScriptProcessorManager) {
                        saveTestResultUids();
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns true when the restart is immediate, which happens only while a WaitTest or WaitUntil
     * step is current. Any other step runs to completion, and the flag set here makes the next
     * doNextTask end the script.
     */
    public boolean forceRestart() {
        boolean immediate = false;
        if (mCurrentTest instanceof WaitTest || mCurrentTest instanceof WaitUntil) {
            if (mCurrentTestTask != null) {
                // The wait's task and alarm are both cancelled, so neither can call taskComplete
                // after the restart starts a new run.
                mCurrentTestTask.cancel();
            }

            cancelWaitUntilTask();

            // Post back to the main thread
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    restart();
                }
            });
            immediate = true;
        } else {
            mForceRestartAfterTaskCompletion = true;
        }
        return immediate;
    }

    /**
     * Undoes what a WaitUntil step sets up: it unregisters the receiver and cancels the alarm. The
     * PendingIntent is rebuilt with the same action and request code; the token extra is not
     * needed to match it. Each part ignores its own failure, such as a receiver that was never
     * registered.
     */
    private void cancelWaitUntilTask() {
        try {
            mService.unregisterReceiver(mWaitUntilBroadcastReceiver);
        } catch (Exception ex) {

        }

        try {
            AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(WAIT_UNTIL_FINISHED_ACTION);
            PendingIntent pi = PendingIntent.getBroadcast(mService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(pi);
        } catch (Exception e) {

        }
    }

    @Override
    public MiniTrackerPoint getLatestMiniTrackerPoint() {
        MiniTrackerPoint point = null;
        try {
            point = mService.getDataCollector().getMiniTracker().getLatestPoint();
        } catch (Exception exception) {

        }

        return point;
    }

    /**
     * Does nothing without the WAKE_LOCK permission. A new partial wake lock, which keeps the CPU
     * running while the screen may turn off, is created and acquired only when none is held.
     */
    public synchronized void obtainWakeLock() {
        try {
            if (BralatroTools.checkSelfPermission(mService, android.Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
                if (mWakeLock == null || !mWakeLock.isHeld()) {
                    PowerManager pm = (PowerManager) mService.getSystemService(Context.POWER_SERVICE);
                    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "script_processor");
                    mWakeLock.acquire();

                    BralatroTools.log(getClass().getName(), "Obtaining wake lock ...");
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Drops the reference after releasing, so the next obtainWakeLock creates a new lock. Without
     * the permission this does nothing.
     */
    public synchronized void releaseWakeLock() {
        try {
            if (BralatroTools.checkSelfPermission(mService, android.Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
                if (mWakeLock != null && mWakeLock.isHeld()) {
                    mWakeLock.release();
                    mWakeLock = null;

                    BralatroTools.log(getClass().getName(), "Releasing wake lock ...");
                }
            }
        } catch (Exception ex) {

        } catch (Throwable ex) {

        }
    }

    /**
     * Builds a numbered, 1-based text listing of the loaded script. Steps of types not listed here
     * (download, upload, ping, call, single browser) get no line but still use up a number.
     */
    public String currentTestScriptToString() {
        String sb = "";
        int index = 1;
        try {
            if (mCurrentTestList != null) {
                for (BaseTest t : mCurrentTestList) {

                    if (isRunning() && index == mCurrentTestIndex) {
                        sb += "* ";
                    }

                    if (t instanceof WaitTest) {
                        // Integer division, so a 1500 ms wait is shown as 1 second.
                        sb += "" + (index) + ". Wait for " + (t.getDuration() / 1000) + " seconds\n";
                    } else if (t instanceof WaitUntil) {
                        sb += "" + (index) + ". Wait until " + ((WaitUntil) t).getWaitUntilString() + "\n";
                    } else if (t instanceof SpeedTest) {
                        sb += "" + (index) + ". Speed Test\n";
                    } else if (t instanceof WifiOffTest) {
                        sb += "" + (index) + ". Turn Wi-Fi off\n";
                    } else if (t instanceof WifiRestoreTest) {
                        sb += "" + (index) + ". Restore Wi-Fi\n";
                    } else if (t instanceof BrowserGroupTest) {
                        int sites = (((BrowserGroupTest) t).getNumUrls());
                        if (sites == 1) {
                            sb += "" + (index) + ". Browser Test (" + sites + " url)\n";
                        } else {
                            sb += "" + (index) + ". Browser Test (" + sites + " urls)\n";
                        }
                    } else if (t instanceof VideoDownloadTest) {
                        sb += "" + (index) + ". Video Test\n";
                    } else if (t instanceof EmailTest) {
                        sb += "" + (index) + ". Email Test\n";
                    } else if (t instanceof SmsTest) {
                        String num = ((SmsTest) t).getPhoneNumber();
                        sb += "" + (index) + ". SMS Test (" + num + ")\n";
                    }

                    index++;
                }
            } else {
                sb = "No scheduled tests.";
            }
        } catch (Exception ex) {

        }

        return sb;
    }


    /**
     * Only adds to memory; saveTestResultUids is what persists the list.
     */
    public void addTestResultUid(String uid) {
        mCurrentTestResultUids.add(uid);
    }

    /**
     * Stores the comma-joined uids that the constructor splits back into the list on the next
     * scheduled start.
     */
    public void saveTestResultUids() {
        try {
            String uids = testResultUidsToString();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
            SharedPreferences.Editor e = prefs.edit();
            e.putString(CURRENT_TEST_RESULT_UIDS, uids);
            e.commit();
        } catch (Exception ex) {

        }
    }

    /**
     * Used for the group events, which carry the uids as a JSON array string.
     */
    public String testResultUidsToJsonString() {
        JSONArray arr = new JSONArray();
        for (String testUid : mCurrentTestResultUids) {
            arr.put(testUid);
        }

        return arr.toString();
    }

    /**
     * For example, [a, b, c] becomes "a,b,c", and an empty list becomes an empty string.
     */
    public String testResultUidsToString() {
        String uids = "";
        for (String testUid : mCurrentTestResultUids) {

            if (uids.length() > 0) {
                uids += ("," + testUid);
            } else {
                uids += testUid;
            }
        }

        return uids;
    }

    /**
     * Queues the end-of-script group event that references every result event of the run. Its
     * event type differs between scheduled and manual instances. Nothing is queued when no result
     * was recorded.
     */
    public void addCurrentTestResultUidsToQueue() {
        try {
            if (mCurrentTestResults != null && mCurrentTestResults.size() > 0) {
                DataCollection dc = mService.getCurrentStateSnapshot();

                if (this.mIsScheduledScriptProcessorManager) {
                    dc.setEventType(13, 27);
                } else {
                    dc.setEventType(13, 26);
                }

                dc.putObject("json_test_group_uids", testResultUidsToJsonString());

                EventQueue eq = EventQueue.getInstance(mService);
                eq.add(mService, dc);
                eq.saveQueue(mService);

                // Do quests
                if (mQuestId != null) {
                    dc = mService.getCurrentStateSnapshot();

                    dc.setEventType(15, 29);
                    dc.putObject("json_quest_test_group_uids", testResultUidsToJsonString());
                    dc.putObject("json_quest_test_group_quest_id", mQuestId);
                    if (mQuestDebug) {
                        dc.putBoolean("json_quest_test_group_debug", true);
                    }

                    eq.add(mService, dc);
                    eq.saveQueue(mService);
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Applies to the group events of later script endings; the values stay until set again.
     */
    public void setQuestId(String questId, boolean debug) {
        mQuestId = questId;
        mQuestDebug = debug;
    }

    /**
     * Sums a planned time for each step. BrowserGroupTest steps use their timeout, falling back to
     * the duration when the timeout is 0; all other steps use the duration, falling back to the
     * timeout. For example, duration 0 and timeout 30000 add 30000.
     */
    public synchronized long getTotalScriptTime() {
        long totalTime = 0;

        if (mCurrentTestList != null) {

            for (BaseTest t : mCurrentTestList) {
                long duration = t.getTotalDuration();
                long timeout = t.getTotalTimeout();

                if (t instanceof BrowserGroupTest) {
                    totalTime += (timeout == 0 ? duration : timeout);
                } else {
                    totalTime += (duration == 0 ? timeout : duration);
                }
            }
        }

        return totalTime;
    }

    /**
     * Finished steps count with their planned time, not their measured time, taking the duration
     * first and the timeout when the duration is 0 for every type. The running step adds live
     * progress only for speed and browser-group tasks. The loop returns at the running step, so
     * later steps never count.
     */
    public synchronized long getScriptElapsedTime() {
        long totalElapsed = 0;

        if (mCurrentTestList != null) {
            for (int i = 0; i < mCurrentTestList.size(); i++) {
                if (i < this.mCurrentTestIndex - 1) { //active finished test (other than the active current test)
                    BaseTest t = mCurrentTestList.get(i);

                    long duration = t.getTotalDuration();
                    long totalTimeout = t.getTotalTimeout();

                    totalElapsed += (duration == 0 ? totalTimeout : duration);
                } else if (i == this.mCurrentTestIndex - 1) { // actual current task
                    if (mCurrentTestTask instanceof SpeedTestTask) {
                        totalElapsed += ((SpeedTestTask) mCurrentTestTask).getElapsedProgress();
                    } else if (mCurrentTestTask instanceof BrowserGroupTestTask) {
                        totalElapsed += ((BrowserGroupTestTask) mCurrentTestTask).getElapsedProgress();
                    }
                    return totalElapsed;
                } else { //skip upcoming test elapsed times
                    return totalElapsed;
                }
            }
        }

        return totalElapsed;
    }
}
