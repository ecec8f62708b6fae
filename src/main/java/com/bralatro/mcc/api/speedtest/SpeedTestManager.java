/*
 * Runs one network speed test: it picks download, upload and ping URLs, runs a SpeedTestTask with
 * them, and passes each phase's progress and results on to a SpeedTestManagerListener. URLs are
 * chosen in one of three ways: from a config fetched by SetupTestTask when settings list no
 * servers, from the nearest listed server when the criterion is "distance_only", or from
 * FindFastestServerTask otherwise. The setup and selection callbacks both end in
 * startActualSpeedTest, so the order is startSpeedTest, then URL selection, then the test task,
 * then speedTestTaskFinished. mIsRunning, the URL fields, mResults and the two stats objects are
 * shared by all of these steps.
 */
package com.bralatro.mcc.api.speedtest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import com.bralatro.mcc.api.DataCollector;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTracker;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.scriptprocessor.parser.SpeedTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.speedtest.SpeedTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.speedtest.SpeedTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.speedtest.SpeedTestTaskListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestTask;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeedTestManager implements 
	FindFastestServerTaskInterface, 
	SpeedTestTaskListener, 
	SpeedTestTaskInterface, 
	TestTaskListener {

    /**
     * Numeric error codes whose values match their positions in ERROR_CODES.
     */
    public static final int NO_ERROR = 0;
    public static final int FILE_NOT_FOUND = 1;
    public static final int NETWORK_ERROR = 2;
    public static final int INTERNAL_ERROR = 3;
    public static final int NETWORK_TIMEOUT = 4;
    public static final int NOT_EXECUTED = 5;

    /**
     * Indexed by the constants above, for example ERROR_CODES[NETWORK_TIMEOUT] gives
     * "NETWORK_TIMEOUT".
     */
    public static final String ERROR_CODES[] = {"NO_ERROR", "FILE_NOT_FOUND", "NETWORK_ERROR", "INTERNAL_ERROR", "NETWORK_TIMEOUT", "NOT_EXECUTED"};

	private SpeedTestManagerListener mListener;
	
	private SetupTestTask mSetupTask;
	
	private FindFastestServerTask mFindFastestServerTask;

    /**
     * Collects the raw download, upload and ping results of the current run, including failed or
     * timed-out ones. It is replaced on each start.
     */
    private SpeedTestResult mResults;
	
	/**
	 * Separate Wi-Fi and mobile URL sets; startActualSpeedTest picks one set based on which
	 * connection is active.
	 */
	private String mMobileDownloadUrl;
	private String mMobileUploadUrl;
	private String mMobilePingUrl;
	private String mWifiDownloadUrl;
	private String mWifiUploadUrl;
    private String mWifiPingUrl;
	
	/**
	 * Public live objects that are updated in place by the progress callbacks and replaced with
	 * new instances on each start.
	 */
	public SpeedTestStats mDownloadStats;
	public SpeedTestStats mUploadStats;
	
	public String mPingUrl;
	public long mPingSpeed;
	public long mPingJitter;
	
	private Context mContext;
	
	/**
	 * When true, any download, upload or ping error or timeout stops the whole run.
	 */
	private boolean mStopOnErrors = true;
	
	private boolean mDoPingFirst = false;
	
	private SpeedTest mTestConfig;
	private SpeedTestTask mSpeedTestTask;
	
	/**
	 * Zero means no limit is passed to the test config.
	 */
	private long mMaxUploadSize = 0l;
	
	/**
	 * Set only once a setup or selection task is launched or the distance path is taken.
	 * startActualSpeedTest checks it, so a stop issued during setup prevents the test from
	 * starting.
	 */
	private boolean mIsRunning = false;

    /**
     * Overwritten by every startSpeedTest call.
     */
    private long mTestTimeout = 15000;

    public int mTaskDelay = 0;
	
	public boolean mOnlyUseSingleThread = false;

	/**
	 * Held weakly so this manager does not keep the collector alive.
	 */
	private WeakReference<DataCollector> mDataCollector;
	
	/**
	 * The stop-on-error flag keeps its default of true. A null dataCollector leaves the lookup to
	 * the MccService check in getDataCollector.
	 */
	public SpeedTestManager(Context context, SpeedTestManagerListener listener, DataCollector dataCollector) {
		mContext = context;
		mListener = listener;

		if (dataCollector != null) {
			mDataCollector = new WeakReference<>(dataCollector);
		}
	}
	
	/**
	 * Reads the stop-on-error flag from service settings; the data collector is later taken from
	 * the service.
	 */
	public SpeedTestManager(MccService context, SpeedTestManagerListener listener) {
		mContext = context;
		mListener = listener;
		mStopOnErrors = MccServiceSettings.getSpeedtestShouldStopOnError(mContext);
	}

	/**
	 * Uses the weak reference if one was given. If that reference has been cleared, this returns
	 * null and does not fall back to the service.
	 */
	private DataCollector getDataCollector() {
		return mDataCollector != null ? mDataCollector.get() : mContext != null && mContext instanceof MccService ? ((MccService)mContext).getDataCollector() : null;
	}

    public void setOnlyUseSingleThread(boolean onlyUseSingleThread) {
        mOnlyUseSingleThread = onlyUseSingleThread;
    }

	public void setMaxUploadSize(long maxUploadSize) {
		this.mMaxUploadSize = maxUploadSize;
	}
	
	public void startSpeedTest(long testTimeout) {
		startSpeedTest(testTimeout, false, 0, null, null, null);
	}
	
	public void startSpeedTest(long testTimeout, boolean doPingFirst, int taskDelay) {
		startSpeedTest(testTimeout, doPingFirst, taskDelay, null, null, null);
	}

    /**
     * Starts the speed test process but makes use of default hosts if available.
     *
     * If MCC doesn't already know about any servers then use the default hosts available in MCC settings.
     *
     * @param testTimeout - Duration of each test; the timeouts are twice this value
     * @param doPingFirst - Should the test do a ping before the download test
     * @param taskDelay - How long should we wait before starting the test?
     * @param defaultDlUrl - The download url to use if no download URL exists in MCC.
     * @param defaultUlUrl - The upload url to use if no upload URL exists in MCC.
     * @param defaultPingUrl  - The ping url to use if no ping URL exists in MCC.
     */
	public void startSpeedTest(long testTimeout, boolean doPingFirst, int taskDelay, String defaultDlUrl, String defaultUlUrl, String defaultPingUrl) {
		// Calls made while a run is in progress are ignored, so settings and results are not reset
		// in the middle of a run.
		if (!isSpeedTestRunning()) {
			mDoPingFirst = doPingFirst;
            mTaskDelay = taskDelay;
            mTestTimeout = testTimeout;

            // Resets results and stats so that values from an earlier run do not leak into the
            // listener callbacks.
            mResults = new SpeedTestResult();
			
			mDownloadStats = new SpeedTestStats();
			mUploadStats = new SpeedTestStats();
			mPingSpeed = 0;
			mPingJitter = 0;

            // Use any defaults provided
            if(defaultDlUrl == null) defaultDlUrl = MccServiceSettings.speedtestDefaultDownloadUrl();
            // The same default URL is used for both Wi-Fi and mobile until server selection
            // overrides it.
            mWifiDownloadUrl = mMobileDownloadUrl = defaultDlUrl;

            if(defaultUlUrl == null) defaultUlUrl = MccServiceSettings.speedtestDefaultUploadUrl();
            mWifiUploadUrl = mMobileUploadUrl = defaultUlUrl;

            if(defaultPingUrl == null) defaultPingUrl = MccServiceSettings.speedtestDefaultPingUrl();
            mWifiPingUrl = mMobilePingUrl = defaultPingUrl;

            double lat = 0.0;
            double lon = 0.0;
            // Without a known location, (0, 0) is passed to the server lookup.
            Location l = BralatroLocationManager.getLastKnownLocation(mContext);
            if (l != null) {
                lat = l.getLatitude();
                lon = l.getLongitude();
            }
			
			JSONArray speedtestServers = MccServiceSettings.getSpeedtestServers(mContext, lat, lon);

			// With no known servers, the configuration is fetched first; speedTestSetupFinished
			// continues the flow.
			if (speedtestServers == null || speedtestServers.length() == 0) {
				String setupUrl = MccServiceSettings.speedtestConfigUrl();
				mSetupTask = new SetupTestTask(this, mContext, setupUrl);
				
				// A newly built AsyncTask is PENDING, so it is executed once and mIsRunning is set
				// before it runs.
				if (mSetupTask.getStatus() == android.os.AsyncTask.Status.PENDING) {
					mIsRunning = true;
					mSetupTask.execute();
				}
				
				if (mListener != null) {
					mListener.setupStarted(setupUrl);
				}
			}
			else {
				String criteria = MccServiceSettings.getSpeedtestServerSelectionCriteria(mContext);
				// Distance-only selection is synchronous, so the test starts straight away and no
				// setupStarted callback is sent.
				if (criteria != null && criteria.equalsIgnoreCase("distance_only")) {
					mIsRunning = true;
					findNearestServer(speedtestServers);
					startActualSpeedTest();
				}
				else {
					// Runs asynchronously and continues in findFastestServerTaskFinished.
					mFindFastestServerTask = new FindFastestServerTask(this, speedtestServers, 5);
					
					if (mFindFastestServerTask.getStatus() == android.os.AsyncTask.Status.PENDING) {
						mIsRunning = true;
						mFindFastestServerTask.execute();
					}
					
					if (mListener != null) {
						// An empty URL tells the listener that no config download is involved.
						mListener.setupStarted("");
					}
				}
			}
		}
	}
	
	/**
	 * Server entries must provide "latitude", "longitude", "download_url", "upload_url" and
	 * "ping_url". Any exception ends selection silently and keeps whatever URLs were already
	 * assigned.
	 */
	private void findNearestServer(JSONArray speedtestServers) {
		try {
			Location l = BralatroLocationManager.getLastKnownLocation(mContext);
			if (l != null) {
				double lat = l.getLatitude();
				double lon = l.getLongitude();
				
				int idx = -1;
				float dist = 0;
				
				for (int i=0;i<speedtestServers.length();i++) {
					JSONObject o = (JSONObject)speedtestServers.get(i);
					double serverLat = o.getDouble("latitude");
					double serverLon = o.getDouble("longitude");
					float[] distArray = new float[1];
					Location.distanceBetween(lat, lon, serverLat, serverLon, distArray);
					// Keeps the closest server by distance in metres. For example, distances of
					// 1200, 800 and 950 select index 1.
					if (i == 0 || distArray[0] < dist) {
						idx = i;
						dist = distArray[0];
					}
				}
				
				JSONObject o = (JSONObject)speedtestServers.get(idx);
				mMobileDownloadUrl = mWifiDownloadUrl = o.getString("download_url");
				mMobileUploadUrl = mWifiUploadUrl = o.getString("upload_url");
				mMobilePingUrl = mWifiPingUrl = o.getString("ping_url");
			}
			else {
				// Without a location, the first listed server is used.
				JSONObject o = (JSONObject)speedtestServers.get(0);
				mMobileDownloadUrl = mWifiDownloadUrl = o.getString("download_url");
				mMobileUploadUrl = mWifiUploadUrl = o.getString("upload_url");
				mMobilePingUrl = mWifiPingUrl = o.getString("ping_url");
			}
		}
		catch (Exception e) {}
	}
	
	@SuppressLint("InlinedApi")
	private void startActualSpeedTest() {
		// Skips the start if stopSpeedTest ran while setup or selection was in flight.
		if (mIsRunning) {
			String downloadUrl = mWifiDownloadUrl;
			String uploadUrl = mWifiUploadUrl;
            String ping2Url = mWifiPingUrl;

			boolean hasWifi = BralatroNetworkTools.isWifiConnected(mContext);
			boolean hasMobile = BralatroNetworkTools.isMobileDataConnected(mContext);

			// Mobile URLs take priority whenever mobile data is connected, even if Wi-Fi is
			// connected too.
			if (hasMobile) {
				downloadUrl = mMobileDownloadUrl;
				uploadUrl = mMobileUploadUrl;
                ping2Url = mMobilePingUrl;
			}
			
			// With neither connection, only a log line is written and no task or listener callback
			// follows.
			if (!hasWifi && !hasMobile) {
				BralatroTools.log(this.getClass().getName(), "No data connections available");
			}
			else {
				mTestConfig = new SpeedTest();
				mTestConfig.setDownloadDuration(mTestTimeout);
				mTestConfig.setUploadDuration(mTestTimeout);
				mTestConfig.setPingDuration(mTestTimeout);

                // Each phase runs for mTestTimeout and gives up at twice that. For example, 15000
                // gives a timeout of 30000.
                mTestConfig.setDownloadTimeout(mTestTimeout * 2);
                mTestConfig.setUploadTimeout(mTestTimeout * 2);
                mTestConfig.setPingTimeout(mTestTimeout * 2);


				mTestConfig.setDownloadUrl(downloadUrl);
				mTestConfig.setUploadUrl(uploadUrl);
				mTestConfig.setPingUrl(ping2Url);

                // Invert only use single thread setting for mTestConfig
                mTestConfig.setUseMultipleThreads(!mOnlyUseSingleThread);

				// Leaves the config's own upload size unchanged when no maximum was set.
				if (mMaxUploadSize != 0) {
					mTestConfig.setMaxUploadSize(mMaxUploadSize);
				}

				// This manager is both the speed-test listener and the generic task listener. All
				// phase callbacks below come from this task.
				mSpeedTestTask = new SpeedTestTask(mTestConfig, this, mContext);
				mSpeedTestTask.setTaskListener(this);
				mSpeedTestTask.setDoPingFirst(mDoPingFirst);
				mSpeedTestTask.setStopOnErrors(mStopOnErrors);
				mSpeedTestTask.setTaskDelay(mTaskDelay);
				mSpeedTestTask.setPostProgressUpdates(true);
				mSpeedTestTask.start();
			}
		}
	}

	public boolean isSpeedTestRunning() {
		return mIsRunning;
	}
	
	public void stopSpeedTest() {
		mIsRunning = false;
		// Only tasks that are actually running are cancelled; a pending task is blocked by
		// mIsRunning being false instead.
		if (mSetupTask != null && mSetupTask.getStatus() == android.os.AsyncTask.Status.RUNNING) {
			mSetupTask.cancel(true);
		}
		if (mFindFastestServerTask != null && mFindFastestServerTask.getStatus() == android.os.AsyncTask.Status.RUNNING) {
			mFindFastestServerTask.cancel(true);
		}
		if (mSpeedTestTask != null) {
			mSpeedTestTask.cancel();
		}
	}

	@Override
	public void speedTestSetupFinished(String wifiDlUrl, String wifiUlUrl, String mobileDlUrl, String mobileUlUrl, String pingUrl, String mobilePing2Url, String wifiPing2Url) {
		// The download and upload URLs are replaced only if all five are non-null; pingUrl serves
		// only as part of that check. Otherwise the defaults or earlier values remain.
		if (wifiDlUrl != null
				&& wifiUlUrl != null
				&& mobileDlUrl != null
				&& mobileUlUrl != null
				&& pingUrl != null) {
			mWifiDownloadUrl = wifiDlUrl;
			mWifiUploadUrl = wifiUlUrl;
			mMobileDownloadUrl = mobileDlUrl;
			mMobileUploadUrl = mobileUlUrl;
		}
        // Ping URLs are replaced only when both are present.
        if (mobilePing2Url != null && wifiPing2Url != null) {
            mMobilePingUrl = mobilePing2Url;
            mWifiPingUrl = wifiPing2Url;
        }

        if(mListener != null) {
			// The mobile ping URL is passed before the Wi-Fi ping URL.
			mListener.setupFinished(
				mWifiDownloadUrl, 
				mWifiUploadUrl, 
				mMobileDownloadUrl, 
				mMobileUploadUrl, 
				mMobilePingUrl, 
				mWifiPingUrl);
		}

		startActualSpeedTest();
	}
	
	/**
	 * One server result applies to both the Wi-Fi and mobile sets. If any URL is null, the current
	 * URLs are kept and the test still starts.
	 */
	@Override
	public void findFastestServerTaskFinished(String downloadUrl, String uploadUrl, String pingUrl) {
		if (downloadUrl != null && uploadUrl != null && pingUrl != null) {
			mWifiDownloadUrl = downloadUrl;
			mWifiUploadUrl = uploadUrl;
			mMobileDownloadUrl = downloadUrl;
			mMobileUploadUrl = uploadUrl;
			mMobilePingUrl = pingUrl;
            mWifiPingUrl = pingUrl;
		}

		if (mListener != null) {
			mListener.setupFinished(
				mWifiDownloadUrl, 
				mWifiUploadUrl,
				mMobileDownloadUrl, 
				mMobileUploadUrl,
				mMobilePingUrl,
				mWifiPingUrl);
		}
		
		startActualSpeedTest();
	}

	/**
	 * Stops the run whatever mStopOnErrors is set to.
	 */
	@Override
	public void testError(String error) {
		stopSpeedTest();
		if (mListener != null) {
			mListener.testError(error);
		}
	}

	@Override
	public void downloadTaskStarted() {
		if (mListener != null) {
			// mTestConfig is set in startActualSpeedTest before the task starts, so it is
			// available when this callback arrives.
			mListener.downloadTestStarted(mTestConfig.getDownloadUrl());
		}
	}

	@Override
	public void downloadTaskProgressUpdated(DownloadTestResult result) {
		// Updates the shared stats in place; speed samples are filled in only on completion.
		if (result != null && result instanceof DownloadTestResult) {
			DownloadTestResult dlResult = (DownloadTestResult)result;

            mDownloadStats.technologyTypeString = dlResult.getTechnology();
		    mDownloadStats.technologyType = dlResult.getTechnologyType();
		    mDownloadStats.speedAvg = dlResult.getAvgSpeed();
		    mDownloadStats.speedMax = dlResult.getMaxSpeed();
		    mDownloadStats.size = dlResult.getSize();
		    mDownloadStats.duration = dlResult.getDuration();
		    mDownloadStats.url = dlResult.getUrl();
		    mDownloadStats.multithreaded = dlResult.getMultithreaded();

		    if (mListener != null) {
			    mListener.downloadTestUpdate(mDownloadStats);
		    }
		}
	}

	@Override
	public void downloadTaskComplete(DownloadTestResult result) {
        // Stores the raw result, then copies its values into the stats passed to the listener.
        mResults.setDownloadTestResult(result);

		mDownloadStats.technologyTypeString = result.getTechnology();
		mDownloadStats.technologyType = result.getTechnologyType();
		mDownloadStats.speedAvg = result.getAvgSpeed();
		mDownloadStats.speedMax = result.getMaxSpeed();
		mDownloadStats.size = result.getSize();
		mDownloadStats.duration = result.getDuration();
		mDownloadStats.url = result.getUrl();
		mDownloadStats.multithreaded = result.getMultithreaded();
		mDownloadStats.speedSamples = result.getJsonSpeedSamples();
		
		if (mListener != null) {
			// The listener gets the live stats object rather than a copy.
			mListener.downloadTestFinished(mDownloadStats);
		}
	}

	@Override
	public void downloadTaskError(Exception e, DownloadTestResult result) {
        mResults.setDownloadTestResult(result);

		// The listener is notified even when the run continues.
		if (mStopOnErrors) {
			stopSpeedTest();
		}
		
		if (mListener != null) {
            String errMsg = "Network Error";
            // Codes from 1 up to one less than the table length pick a description; 0, negatives
            // and values past the end fall back to "Network Error".
            if(result != null && result.getErrorCode() > 0 && result.getErrorCode() < DownloadTestTask.ERROR_DESCRIPTIONS.length) {
                errMsg = DownloadTestTask.ERROR_DESCRIPTIONS[result.getErrorCode()];
            }

            // Listeners implementing the extended interface also receive the raw result.
            if(mListener instanceof SpeedTestManagerListerner2) {
                ((SpeedTestManagerListerner2)mListener).testError(result, errMsg);
            } else {
                mListener.testError(errMsg);
            }
		}
	}

    @Override
    public void downloadTaskTimedOut(DownloadTestResult result) {
        mResults.setDownloadTestResult(result);

        if (mStopOnErrors) {
            stopSpeedTest();
        }

        // A timeout is reported through the same error callbacks with a fixed message.
        if(mListener instanceof SpeedTestManagerListerner2) {
            ((SpeedTestManagerListerner2)mListener).testError(result, "Network Timeout");
        } else if (mListener != null) {
            mListener.testError("Network Timeout");
        }
    }

	@Override
	public void uploadTaskStarted() {
		if (mListener != null) {
			mListener.uploadTestStarted(mTestConfig.getUploadUrl());
		}
	}

	@Override
	public void uploadTaskProgressUpdated(UploadTestResult result) {		
		if (result != null && result instanceof UploadTestResult) {
			UploadTestResult ulResult = (UploadTestResult)result;
						
			mUploadStats.technologyTypeString = ulResult.getTechnology();
			mUploadStats.technologyType = ulResult.getTechnologyType();
			mUploadStats.speedAvg = ulResult.getAvgSpeed();
			mUploadStats.speedMax = ulResult.getMaxSpeed();
			mUploadStats.size = ulResult.getSize();
			mUploadStats.duration = ulResult.getDuration();
			mUploadStats.url = ulResult.getUrl();
            mUploadStats.multithreaded = ulResult.getMultithreaded();
						
			if (mListener != null) {
				mListener.uploadTestUpdate(mUploadStats);
			}		
		}
	}
	
	@Override
	public void uploadTaskComplete(UploadTestResult result) {
		mResults.setUploadTestResult(result);

        mUploadStats.technologyTypeString = result.getTechnology();
		mUploadStats.technologyType = result.getTechnologyType();
		mUploadStats.speedAvg = result.getAvgSpeed();
		mUploadStats.speedMax = result.getMaxSpeed();
		mUploadStats.size = result.getSize();
		mUploadStats.duration = result.getDuration();
		mUploadStats.url = result.getUrl();
		mUploadStats.multithreaded = result.getMultithreaded();
		mUploadStats.speedSamples = result.getJsonSpeedSamples();
		
		if (mListener != null) {
			// Passes a copy, so later changes to mUploadStats do not affect what the listener
			// holds.
			mListener.uploadTestFinished(new SpeedTestStats(mUploadStats));
		}
	}

	@Override
	public void uploadTaskError(Exception e, UploadTestResult result) {
        mResults.setUploadTestResult(result);

        if (mStopOnErrors) {
			stopSpeedTest();
		}
		
		if (mListener != null) {
            String errMsg = "Network Error";
            if(result != null && result.getErrorCode() > 0 && result.getErrorCode() < UploadTestTask.ERROR_DESCRIPTIONS.length) {
                errMsg = DownloadTestTask.ERROR_DESCRIPTIONS[result.getErrorCode()];
            }

            if(mListener instanceof SpeedTestManagerListerner2) {
                ((SpeedTestManagerListerner2)mListener).testError(result, errMsg);
            } else {
                mListener.testError(errMsg);
            }
		}
	}

    @Override
    public void uploadTaskTimedOut(UploadTestResult result) {
        mResults.setUploadTestResult(result);

        if (mStopOnErrors) {
            stopSpeedTest();
        }

        if(mListener instanceof SpeedTestManagerListerner2) {
            ((SpeedTestManagerListerner2)mListener).testError(result, "Network Timeout");
        } else if (mListener != null) {
            mListener.testError("Network Timeout");
        }
    }

	@Override
	public void pingTaskStarted() {
		if (mListener != null) {
			mListener.pingTestStarted(mTestConfig.getPingUrl());
		}
	}

	@Override
	public void pingTaskProgressUpdated(PingTestResult result) {
        // A null result leaves the previous ping values in place.
        if (result != null && result instanceof PingTestResult) {
			PingTestResult pingResult = (PingTestResult)result;			
			mPingSpeed = pingResult.getPingTime();
			mPingJitter = pingResult.getJitter();
			mPingUrl = pingResult.getUrl();
		}
		
		// Called even for a null result, reporting the last known ping time.
		if (mListener != null) {
			mListener.pingTestUpdate(mPingSpeed);
		}	}

	@Override
	public void pingTaskComplete(PingTestResult result) {
        mResults.setPingTestResult(result);

		mPingSpeed = result.getPingTime();
		mPingJitter = result.getJitter();
		mPingUrl = result.getUrl();
	
		if (mListener != null) {
			mListener.pingTestFinished(mPingSpeed, mPingJitter, mPingUrl);
		}
	}

	@Override
	public void pingTaskError(Exception e, PingTestResult result) {
        mResults.setPingTestResult(result);

		if (mStopOnErrors) {
			stopSpeedTest();
		}

        if (mListener instanceof SpeedTestManagerListerner2) {
            ((SpeedTestManagerListerner2)mListener).testError(result, "Network Error");
        } else if (mListener != null) {
        	mListener.testError("Network Error");
        }
	}

    @Override
    public void pingTaskTimedOut(PingTestResult result) {
        mResults.setPingTestResult(result);

        if (mStopOnErrors) {
            stopSpeedTest();
        }

        if(mListener instanceof SpeedTestManagerListerner2) {
            ((SpeedTestManagerListerner2)mListener).testError(result, "Network Timeout");
        } else if (mListener != null) {
            mListener.testError("Network Timeout");
        }
    }

	@Override
	public void speedTestTaskFinished() {
		// Stops first so isSpeedTestRunning is false while the listener handles the final results.
		stopSpeedTest();
		
		if (mListener != null) {
			// Copies the stats so the listener holds a snapshot; the speed sample arrays are still
			// shared.
			mListener.speedTestFinished(
				new SpeedTestStats(mDownloadStats), 
				new SpeedTestStats(mUploadStats), 
				mPingSpeed, 
				mPingJitter, 
				mPingUrl);		
		}	
	}

	/**
	 * Generic task callbacks do nothing here; results are handled by the typed download, upload
	 * and ping callbacks above.
	 */
	@Override
	public void taskStarted(TestTask task) {
	}

	@Override
	public void taskProgressUpdated(TestTask task, TestResult result) {
	}

	@Override
	public void taskComplete(TestTask task, TestResult result) {
	}

	@Override
	public void taskError(TestTask task, Exception e, TestResult result) {
	}

    @Override
    public void taskTimedOut(TestTask task, TestResult result)  {}

	@Override
	public void registerTestPoint(String trigger) {
	}

    @Override
    public MiniTrackerPoint getLatestMiniTrackerPoint() {
	    // Returns null when no collector or mini tracker is available.
	    DataCollector dc = getDataCollector();
	    if (dc != null) {
		    MiniTracker mt = dc.getMiniTracker();
		    if (mt != null) {
			    return mt.getLatestPoint();
		    }
	    }

        return null;
    }
}
