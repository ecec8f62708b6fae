/*
 * Records a route as a series of device-state points while the owning service runs. Points are
 * driven by alarms, service broadcasts, speed-test callbacks and location updates. startRecording
 * creates a Route and adds a first point. It then registers one receiver for the service's local
 * broadcasts and for three package-only alarm actions, schedules one-shot alarms that this
 * receiver reschedules, and takes a wake lock. pauseRecording and resumeRecording cancel and
 * restore those alarms, and stopRecording tears everything down, queuing the route for upload when
 * it stopped automatically. A bitmask in the current RouteTrackerSetup decides which events add
 * points and whether speed tests run, and speed-test stage results wait in fields until the final
 * callback writes them into a point.
 */
package com.bralatro.mcc.api.routetracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;
import com.bralatro.mcc.api.speedtest.SpeedTestManager;
import com.bralatro.mcc.api.speedtest.SpeedTestManagerListerner2;
import com.bralatro.mcc.api.speedtest.SpeedTestStats;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroLocationManagerListener;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import org.json.JSONArray;

/**
 * Acts as its own speed-test and location listener, so results from SpeedTestManager and
 * BralatroLocationManager arrive through the callbacks below. They only become route points while
 * a route is recording and not paused.
 */
public class RouteTrackerManager implements SpeedTestManagerListerner2, BralatroLocationManagerListener {
	
	/**
	 * Action of the global broadcast carrying notification updates; sent only when
	 * mDisplayNotifications is true, with one of the EXTRA_ROUTE_* extras below.
	 */
	public final static String ROUTE_REFRESH_NOTIFICATION = "com.bralatro.mcc.api.routetracker.REFRESH_NOTIFICATION";
	
	public final static String EXTRA_ROUTE_PAUSED = "route_paused";
	public final static String EXTRA_ROUTE_FINISHED = "route_finished";
	public final static String EXTRA_ROUTE_REMAINING = "route_remaining";

	// UID of the route that actioned the broadcast
	public static final String ROUTE_UID_EXTRA = "route_uid";
	// An extra carrying the reason the route stopped
	public static final String ROUTE_STOP_REASON_EXTRA = "route_stop_reason";
	
	/**
	 * Local broadcast sent when the end-of-route alarm pauses the route, and when any automatic
	 * stop ends it; only the stop path adds ROUTE_STOP_REASON_EXTRA.
	 */
	public static final String ROUTE_FINISHED_AUTOMATICALLY_ACTION = "com.bralatro.mcc.api.routetracker.ROUTE_FINISHED_AUTOMATICALLY";

	// Constants for sending broadcasts with route point updates in them
	public static final String ROUTE_POINT_RECORDED_ACTION = "com.bralatro.mcc.api.routetracker.ROUTE_POINT_ADDED";
	/**
	 * Key under which takeSnapshot, testError and speedTestFinished attach the RoutePoint they
	 * just added.
	 */
	public static final String ROUTE_POINT_EXTRA = "point";

	// A constant for scheduling interval points
	private static final String TAKE_STATE_SNAPSHOT_ACTION = "com.bralatro.mcc.api.routetracker.TAKE_STATE_SNAPSHOT";
	/**
	 * Created on first use and then reused; AlarmManager.cancel needs a matching PendingIntent to
	 * remove the queued alarm. Request code 0 is shared with the other two PendingIntents, which
	 * stay distinct because their Intent actions differ.
	 */
	private PendingIntent mTakeSnapshotPendingIntent = null;
	
	// A constant for scheduling end route
	private static final String END_ROUTE_ACTION = "com.bralatro.mcc.api.routetracker.END_ROUTE";
	private PendingIntent mEndRoutePendingIntent = null;		

	// A constant for scheduling speed tests
	private static final String START_SPEEDTEST_ACTION = "com.bralatro.mcc.api.routetracker.START_SPEEDTEST";
	private PendingIntent mSpeedTestPendingIntent = null;

	/**
	 * Set only when speed tests are also added as marked events; it carries the UID of the
	 * DataCollection queued by prepareSpeedtestReport.
	 */
	public static final String ROUTE_SPEEDTEST_UID_EXTRA = "speedtest_uid";
	public static final String ROUTE_SPEEDTEST_PING_SPEED_EXTRA = "ping_speed";
	public static final String ROUTE_SPEEDTEST_PING_JITTER_EXTRA = "ping_jitter";
	public static final String ROUTE_SPEEDTEST_DL_SPEED_EXTRA = "download_speed";
	public static final String ROUTE_SPEEDTEST_UL_SPEED_EXTRA = "upload_speed";
	
	public static final String ROUTE_SPEEDTEST_PING_ERROR_CODE_EXTRA = "ping_error_code";
	public static final String ROUTE_SPEEDTEST_DL_ERROR_CODE_EXTRA = "dl_error_code";
	public static final String ROUTE_SPEEDTEST_UL_ERROR_CODE_EXTRA = "ul_error_code";
	

	/**
	 * The *_STARTED actions come from the stage start callbacks and the stage *_FINISHED actions
	 * carry that stage's result extras. ROUTE_SPEEDTEST_FINISHED is sent both after an error and
	 * after the full test.
	 */
	public static final String ROUTE_SPEEDTEST_DL_FINISHED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_DL_FINISHED";
	public static final String ROUTE_SPEEDTEST_PING_FINISHED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_PING_FINISHED";
	public static final String ROUTE_SPEEDTEST_UL_FINISHED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_UL_FINISHED";
	public static final String ROUTE_SPEEDTEST_FINISHED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_FINISHED";
	
	public static final String ROUTE_SPEEDTEST_DL_STARTED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_DL_STARTED";
	public static final String ROUTE_SPEEDTEST_PING_STARTED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_PING_STARTED";
	public static final String ROUTE_SPEEDTEST_UL_STARTED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_UL_STARTED";
	public static final String ROUTE_SPEEDTEST_STARTED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_STARTED";

	// Constants for route stop reasons used in arguments
	public final static int ROUTE_STOP_REASON_MANUAL = -1;
	/**
	 * Values stored in mRouteStoppageReason and sent as ROUTE_STOP_REASON_EXTRA. MANUAL (-1) is
	 * also the value reset at each start, because manual stops never overwrite the reason.
	 */
	public final static int ROUTE_STOP_REASON_TIMEOUT = 0;
	public static final int ROUTE_STOP_REASON_LOW_BATTERY = 1;
	public static final int ROUTE_STOP_REASON_SCREEN_OFF = 2;
	public static final int ROUTE_STOP_REASON_BACKGROUND_COLLECTION_DISABLED = 3;
	
	private MccService mService;

	private SpeedTestManager mSpeedTestManager;

	/**
	 * Sentinel duration: when the route's duration equals it, no end-of-route alarm is set. It is
	 * Integer.MAX_VALUE widened to long, so compare with this constant rather than with
	 * Long.MAX_VALUE.
	 */
	public final static long ROUTE_DURATION_FOREVER = Integer.MAX_VALUE;

	// Battery percentage where we stop the automated test
	public final static int ROUTE_STOP_BATTERY_THRESHOLD = 10;
	
	/**
	 * Kept after stopRecording so the elapsed duration stays readable, but getRoute hides it once
	 * mIsRecording is false.
	 */
	private Route mRoute = null;

	/**
	 * Together with mIsPaused this gives three states: idle (false), recording (true, not paused)
	 * and paused (both true). Every snapshot path checks for recording and not paused.
	 */
	private boolean mIsRecording = false;
	private boolean mIsPaused = false;

	/**
	 * Chooses what the END_ROUTE alarm does: pause the route (true) or stop it with the timeout
	 * reason (false).
	 */
	private boolean mPauseAtRouteEnd = false;
	
	/**
	 * When true, each speed-test result is also queued as a separate DataCollection event by
	 * prepareSpeedtestReport.
	 */
	private boolean mAddSpeedtestsAsMarkedEvents = false;
	
	/**
	 * Only automatic stops write this; it is read through getRouteStoppageReason.
	 */
	private int mRouteStoppageReason = -1;

	/* Stores the settings of the current route. */
	private RouteTrackerSetup mCurrentSetup = null;
			
	/**
	 * Held from startRecording until stopRecording. It is released there, and before a new lock is
	 * created, so this class keeps at most one lock held.
	 */
	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * Per-stage error codes. startSpeedTest resets them to entry 5 of
	 * SpeedTestManager.ERROR_CODES, each stage start sets entry 0, and testError overwrites them
	 * with the result's own code.
	 */
	private String mDownloadErrorCode = SpeedTestManager.ERROR_CODES[5];
	private String mUploadErrorCode = SpeedTestManager.ERROR_CODES[5];
	private String mPingErrorCode = SpeedTestManager.ERROR_CODES[5];

	/**
	 * Stage results kept between the stage-finished callbacks and speedTestFinished or
	 * prepareSpeedtestReport. startSpeedTest zeroes the speeds, sizes and durations, so a stage
	 * that never reports gives zeros rather than the previous test's values.
	 */
	private long mDownloadSpeedAvgFinal = 0, mDownloadSpeedMaxFinal = 0, mDownloadSize = 0, mDownloadDuration = 0;
	private int mDownloadNetworkType = 0;
	private long mUploadSpeedAvgFinal = 0, mUploadSpeedMaxFinal = 0, mUploadSize = 0, mUploadDuration = 0;
	private int mUploadNetworkType = 0;

	private long mPingSpeedFinal = 0, mPingJitter = 0;
	
	private boolean mDownloadMultithreaded = false;
		
	/**
	 * Speed samples taken from SpeedTestStats; serialised to strings only in the report.
	 */
	private JSONArray mDownloadSamplePoints = null, mUploadSamplePoints = null;
	private String mPingUrl, mDownloadUrl, mUploadUrl;
	
	/**
	 * Passed through to every Route.addPoint call.
	 */
	private boolean mPerformSignalFiltering = true;
		
	/**
	 * Gates every ROUTE_REFRESH_NOTIFICATION broadcast.
	 */
	private boolean mDisplayNotifications = false;
	
	/**
	 * Non-null only between the matching start and stop calls; stopRecording clears both.
	 */
	private RouteBatteryMonitor mRouteBatteryMonitor = null;
	private RouteScreenMonitor mRouteScreenMonitor = null;
	
	/**
	 * Single location manager reused across routes. startLocationRefresh and stopLocationRefresh
	 * drive it, and fixes arrive in locationManagerLocationUpdated.
	 */
	private BralatroLocationManager mRouteTrackerLocationManager = null;
	
	/**
	 * Creates the speed-test and location managers once, with this object as their listener. No
	 * route, receiver or alarm exists until startRecording.
	 */
	public RouteTrackerManager(MccService svc) {
		mService = svc;
		mRoute = null;
		
		mSpeedTestManager = new SpeedTestManager(mService, this);
		
		mRouteTrackerLocationManager = new BralatroLocationManager(mService);
		mRouteTrackerLocationManager.setListener(this);
	}
	
	/**
	 * Returns null when idle, even though mRoute still holds the last route.
	 */
	public Route getRoute() {
		if (mIsRecording) {
			return mRoute;
		} else {
			return null;
		}
	}
	
	public boolean isRecording() {
		return mIsRecording;
	}
	
	public boolean isPaused() {
		return mIsPaused;
	}
	
	public int getRouteStoppageReason() {
		return mRouteStoppageReason;
	}
	
	/**
	 * Unlike getRoute, still reports the last route after it stops; it returns 0 only before any
	 * route exists.
	 */
	public long getRouteElapsedDuration() {
		if (mRoute != null) {
			return mRoute.getElapsedDuration();
		} else {
			return 0;
		}
	}
	
	/**
	 * A changed tag (compared ignoring case) cancels any pending speed-test alarm. If bit 0x20 of
	 * the setup triggers is set, it then schedules a test 5 seconds out. An unchanged tag is still
	 * written, so a case-only difference updates the stored tag without rescheduling.
	 * mCurrentSetup must be set whenever a route exists.
	 */
	public void setTag(String newTag){
		if (mRoute != null){
			if (!(newTag.equalsIgnoreCase(mRoute.getTag()))){
				mRoute.setTag(newTag);
				// Schedule a speed test
				AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
				if (mSpeedTestPendingIntent == null) {
					mSpeedTestPendingIntent = PendingIntent.getBroadcast(mService, 0, createAlarmIntent(START_SPEEDTEST_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
				} else {
					am.cancel(mSpeedTestPendingIntent);
				}
				if ((mCurrentSetup.snapshotTriggers & 0x20) != 0) {
					BralatroTools.log(getClass().getName(), "Scheduling automated speed test");					
					// First speed test occurs sooner than normal
					long firstSpeedtestInterval = 1000 * 5;
					// RTC_WAKEUP fires against wall-clock time and wakes the device; the receiver
					// schedules later tests at speedtestInterval.
					am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + firstSpeedtestInterval, mSpeedTestPendingIntent);
				}
			}
			mRoute.setTag(newTag);
		}
	}
	
	public RouteTrackerSetup getCurrentSettings() {
		return mCurrentSetup;
	}
	
	/**
	 * Changes the limit on the running route and re-arms the end alarm from
	 * Route.getRemainingTime. While paused only the route is updated, and resumeRecording arms the
	 * alarm from the new remaining time. Passing ROUTE_DURATION_FOREVER cancels any pending end
	 * alarm without setting a new one. Exceptions are swallowed.
	 */
	public void setMaximumDuration(long routeDuration) {
		try {
			if (mIsRecording) {
				mRoute.setMaxDuration(routeDuration);
				if (!mIsPaused) {
					// Automatically end the route after a finite amount of time
					AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
					if (mEndRoutePendingIntent == null) {
						mEndRoutePendingIntent = PendingIntent.getBroadcast(mService, 0, createAlarmIntent(END_ROUTE_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
					} else {
						am.cancel(mEndRoutePendingIntent);
					}
					if (routeDuration != ROUTE_DURATION_FOREVER) {
						Log.i(getClass().getName(), "Stopping route in " + mRoute.getRemainingTime() + " ms");
						am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mRoute.getRemainingTime(), mEndRoutePendingIntent);
					}
				}
			}
		} catch (Exception e) {			
		}		
	}
	
	/**
	 * Acts only when a route is recording and paused, and returns false otherwise. It restarts
	 * location updates and re-arms the one-shot alarms from the current setup: a snapshot after
	 * snapshotInterval, a speed test after 5 s, and the end after the route's remaining time. It
	 * then records a point with trigger 1 that also refreshes the data collector.
	 */
	public boolean resumeRecording(String routeTag) {
		boolean retVal = false;

		if (mIsRecording && mIsPaused) {
			retVal = true;
			mIsPaused = false;
			
			mRoute.resumeRoute();
			mRoute.setTag(routeTag);
			
			startLocationRefresh();			
			
			AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
			if (mTakeSnapshotPendingIntent == null) {
				mTakeSnapshotPendingIntent = PendingIntent.getBroadcast(mService, 0, createAlarmIntent(TAKE_STATE_SNAPSHOT_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
			} else {			
				am.cancel(mTakeSnapshotPendingIntent);
			}
			if (mSpeedTestPendingIntent == null) {
				mSpeedTestPendingIntent = PendingIntent.getBroadcast(mService, 0, createAlarmIntent(START_SPEEDTEST_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				am.cancel(mSpeedTestPendingIntent);
			}
			if (mEndRoutePendingIntent == null) {
				mEndRoutePendingIntent = PendingIntent.getBroadcast(mService, 0, createAlarmIntent(END_ROUTE_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				am.cancel(mEndRoutePendingIntent);
			}			
			if ((mCurrentSetup.snapshotTriggers & 1) != 0) {
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mCurrentSetup.snapshotInterval, mTakeSnapshotPendingIntent);
			}
			if ((mCurrentSetup.snapshotTriggers & 0x20) != 0) {
				// First speed test occurs sooner than normal
				long firstSpeedtestInterval = 1000 * 5;
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + firstSpeedtestInterval, mSpeedTestPendingIntent);
			}
			if (mRoute.getMaxDuration() != ROUTE_DURATION_FOREVER) {
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mRoute.getRemainingTime(), mEndRoutePendingIntent);
			}
			// Runs after mIsPaused is cleared; called any earlier, takeSnapshot would ignore it.
			takeSnapshot(1, true);
		}
		
		return retVal;
	}
	
	/**
	 * Convenience overload with zero floors and no basement.
	 */
	public boolean startRecording(String assetName, RouteTrackerSetup setup, String routeTag, long routeDuration, boolean pauseAtRouteEnd) {
		return startRecording(assetName, setup, routeTag, routeDuration, pauseAtRouteEnd, 0, false);
	}

	/**
	 * Replaces the setup and end behaviour first, then either resumes a paused route under the new
	 * setup or starts a new one. A new route gets a first point, location updates, the receiver
	 * registrations, the alarms enabled by the setup bitmask, a wake lock if the permission is
	 * granted, and a notification refresh. Returns true for a new route and resumeRecording's
	 * result for a resume.
	 */
	public boolean startRecording(String assetName, RouteTrackerSetup setup, String routeTag, long routeDuration, boolean pauseAtRouteEnd, int numFloors, boolean previousStoreysHadBasement) {
		boolean retVal = false;
		
		// Cleared at each start so that a reason left by an earlier automatic stop is not reported
		// for this route.
		mRouteStoppageReason = -1;
		
		mCurrentSetup = setup;
		mPauseAtRouteEnd = pauseAtRouteEnd;
		
		if (mIsRecording && mIsPaused) {
			retVal = resumeRecording(routeTag);
		} else {
			mIsPaused = false;

			mRoute = new Route(mService, assetName, setup.routeType);
			mRoute.setTag(routeTag);
			mRoute.start(routeDuration);
			
			mRoute.setNumFloors(numFloors);
			mRoute.setHasBasement(previousStoreysHadBasement);
			// Set before the receivers are registered, so snapshots they trigger are accepted by
			// takeSnapshot.
			mIsRecording = true;		
			
			// Added directly rather than through takeSnapshot, so no ROUTE_POINT_RECORDED_ACTION
			// broadcast is sent for it and the data collector is not refreshed.
			mRoute.addPoint(mService, mService.getCurrentState(), 1, mPerformSignalFiltering);

			startLocationRefresh();			

			AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
			if (mTakeSnapshotPendingIntent == null) {
				mTakeSnapshotPendingIntent = PendingIntent.getBroadcast(mService, 0, createAlarmIntent(TAKE_STATE_SNAPSHOT_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
			} else {			
				am.cancel(mTakeSnapshotPendingIntent);
			}
			if (mSpeedTestPendingIntent == null) {
				mSpeedTestPendingIntent = PendingIntent.getBroadcast(mService, 0, createAlarmIntent(START_SPEEDTEST_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				am.cancel(mSpeedTestPendingIntent);
			}
			if (mEndRoutePendingIntent == null) {
				mEndRoutePendingIntent = PendingIntent.getBroadcast(mService, 0, createAlarmIntent(END_ROUTE_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				am.cancel(mEndRoutePendingIntent);
			}
			
			// Alarm actions go to the context receiver while the four service events come through
			// LocalBroadcastManager. The same mUpdateReceiver handles both and dispatches on the
			// action.
			try {
				registerAlarmReceiver(TAKE_STATE_SNAPSHOT_ACTION);
				registerAlarmReceiver(END_ROUTE_ACTION);
				registerAlarmReceiver(START_SPEEDTEST_ACTION);

				// Class.forName throws when the support class is absent; the catch below then
				// skips the local registrations and logs the exception.
				if (Class.forName("android.support.v4.content.LocalBroadcastManager") != null) {
					LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mService);				
					lbm.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.SIGNAL_CHANGE_ACTION"));				
					lbm.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.SERVICE_STATE_CHANGE_ACTION"));
					lbm.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.CELL_CHANGE_ACTION"));
					lbm.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.CALL_STATE_CHANGE_ACTION"));
				}
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
			}
			
			// Only the bits in snapshotTriggers decide which alarms are armed. The PendingIntents
			// exist either way, so later cancels always have one to pass.
			if ((mCurrentSetup.snapshotTriggers & 1) != 0) {
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mCurrentSetup.snapshotInterval, mTakeSnapshotPendingIntent);
			}
			if ((mCurrentSetup.snapshotTriggers & 0x20) != 0) {
				// First speed test occurs sooner than normal
				long firstSpeedtestInterval = 1000 * 5;
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + firstSpeedtestInterval, mSpeedTestPendingIntent);
			}
			if (routeDuration != ROUTE_DURATION_FOREVER) {
				// Automatically end the route after a finite amount of time
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mRoute.getRemainingTime(), mEndRoutePendingIntent);
			}
			
			// FULL_WAKE_LOCK keeps the screen and CPU on during the route, and ON_AFTER_RELEASE
			// keeps the screen lit briefly after release. A lock left from a previous route is
			// released before the new one is taken.
			if (BralatroTools.checkSelfPermission(mService, "android.permission.WAKE_LOCK") == PackageManager.PERMISSION_GRANTED) {
				try {
					PowerManager pm = (PowerManager) mService.getSystemService(Context.POWER_SERVICE);
					try {						
						if (mWakeLock != null) {
							if (mWakeLock.isHeld()) {
								BralatroTools.log(getClass().getName(), "Wake lock held, releasing");
								mWakeLock.release();
							}
						}
					} catch (Throwable err) {
					}
					mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MCC_RouteTrackerManager");
					mWakeLock.acquire();
				} catch (Exception e) {
					BralatroTools.logException(getClass().getName(), e);
				}
			}
			refreshNotification();
			retVal = true;
		}
		
		return retVal;
	}
	
	
	/**
	 * Restricting the intent to this package lets the broadcast reach a receiver registered as not
	 * exported.
	 */
	private Intent createAlarmIntent(String action) {
		Intent intent = new Intent(action);
		intent.setPackage(mService.getPackageName());
		return intent;
	}

	/**
	 * From API 33 (TIRAMISU) an export flag is passed; RECEIVER_NOT_EXPORTED means only broadcasts
	 * from this app are delivered to it.
	 */
	private void registerAlarmReceiver(String action) {
		IntentFilter filter = new IntentFilter(action);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mService.registerReceiver(mUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mService.registerReceiver(mUpdateReceiver, filter);
		}
	}

	/**
	 * Sends the route's remaining time as a global broadcast. Exceptions, including those from a
	 * missing route, are swallowed so callers never fail on a notification.
	 */
	public void refreshNotification() {
		try {
			if (mDisplayNotifications) {
				long remaining = mRoute.getTimeRemaining();
				Intent i = new Intent(RouteTrackerManager.ROUTE_REFRESH_NOTIFICATION);
				i.putExtra(EXTRA_ROUTE_REMAINING, remaining);
				mService.sendBroadcast(i);
			}
		} catch (Exception e) {}
	}

	/**
	 * Only a recording, unpaused route can be paused. Alarms are cancelled and any running speed
	 * test is stopped, but the receivers stay registered, and takeSnapshot drops events that
	 * arrive while paused. An automatic pause, used by the end alarm, broadcasts
	 * ROUTE_FINISHED_AUTOMATICALLY_ACTION without a stop reason and marks the notification as
	 * paused.
	 */
	public void pauseRecording(boolean automaticPause) {
		if (mIsRecording && !mIsPaused) {
			mIsPaused = true;
			mRoute.pauseRoute();

			stopLocationRefresh();
			
			AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
			am.cancel(mTakeSnapshotPendingIntent);
			am.cancel(mEndRoutePendingIntent);
			am.cancel(mSpeedTestPendingIntent);
			try {
				if (mSpeedTestManager.isSpeedTestRunning()) {
					BralatroTools.log(getClass().getName(), "Stopping running speed test!");
					mSpeedTestManager.stopSpeedTest();
				}
			} catch (Exception e) {				
			}
			if (automaticPause) {
				Intent b = new Intent(ROUTE_FINISHED_AUTOMATICALLY_ACTION);
				b.putExtra(ROUTE_UID_EXTRA, mRoute.getUid());
				BralatroTools.sendLocalBroadcast(mService, b);
				if (mDisplayNotifications) {
					Intent i = new Intent(RouteTrackerManager.ROUTE_REFRESH_NOTIFICATION);
					i.putExtra(EXTRA_ROUTE_PAUSED, true);
					mService.sendBroadcast(i);
				}
			}
		}
	}

	/**
	 * Manual stop: the route is returned but not added to RouteTrackerQueue or RecordedRoutes
	 * here.
	 */
	public Route stopRecording() {
		return stopRecording(false, ROUTE_STOP_REASON_MANUAL);
	}

	/**
	 * Same as a manual stop, with the returned route discarded.
	 */
	public void shutdown() {
		stopRecording(false, ROUTE_STOP_REASON_MANUAL);
	}
	
	/**
	 * Location, battery and screen monitors are stopped before the recording check, so they are
	 * torn down even with no active route, which returns null. Otherwise it takes a final
	 * unbroadcast point (only if not paused), stops any speed test and the receivers, and stops
	 * the route. It then cancels the alarms and releases the wake lock, returning the stopped
	 * route.
	 */
	public Route stopRecording(boolean automaticStop, int automaticStopReason) {
		stopLocationRefresh();
		stopLowPowerBatteryMonitor();
		stopScreenOffMonitor();
		
		if (!mIsRecording) {
			return null;
		}
		
		// We only record the final path point if we were previously NOT paused
		if (!mIsPaused) {
			// Must run while mIsRecording is still true; takeSnapshot ignores calls once the flags
			// below are cleared.
			takeSnapshot(1, false, false);
		}
		
		try {
			if (mSpeedTestManager.isSpeedTestRunning()) {
				mSpeedTestManager.stopSpeedTest();
			}
		} catch (Exception e) {			
		}
		
		// Both unregisters are attempted because the receiver is registered with
		// LocalBroadcastManager and with the context. Failures, such as for a receiver that was
		// never registered, are ignored.
		try {
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mService);
			lbm.unregisterReceiver(mUpdateReceiver);
		} catch (Exception e) {				
		}	
		
		try {
			mService.unregisterReceiver(mUpdateReceiver);			
		} catch (Exception e) {				
		}

		mIsRecording = false;
		mIsPaused = false;
		mRoute.stop();
		
		AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
		am.cancel(mTakeSnapshotPendingIntent);
		am.cancel(mEndRoutePendingIntent);
		am.cancel(mSpeedTestPendingIntent);
		if (BralatroTools.checkSelfPermission(mService, "android.permission.WAKE_LOCK") == PackageManager.PERMISSION_GRANTED) {			
			try {
				if (mWakeLock != null) {
					if (mWakeLock.isHeld()) {
						BralatroTools.log(getClass().getName(), "Wake lock held, releasing");
						mWakeLock.release();
					}					
				}
			} catch (Throwable t) {
			}
		}
		
		// Only automatic stops (timeout, battery, screen) do the following: store the reason, add
		// the route to both the upload queue and the recorded list, save each, and notify
		// listeners that the route ended.
		if (automaticStop) {
			mRouteStoppageReason = automaticStopReason;
			// Add the route to the queue for upload
			RouteTrackerQueue rtq = RouteTrackerQueue.getInstance(mService);
			rtq.add(mService, mRoute);
			rtq.save(mService);

			RecordedRoutes routes = RecordedRoutes.getInstance(mService);
			routes.add(mService, mRoute);
			routes.save(mService);

			Intent b = new Intent(ROUTE_FINISHED_AUTOMATICALLY_ACTION);
			b.putExtra(ROUTE_UID_EXTRA, mRoute.getUid());
			b.putExtra(ROUTE_STOP_REASON_EXTRA, automaticStopReason);
			BralatroTools.sendLocalBroadcast(mService, b);

			if (mDisplayNotifications) {
				Intent i = new Intent(RouteTrackerManager.ROUTE_REFRESH_NOTIFICATION);
				i.putExtra(EXTRA_ROUTE_FINISHED, true);
				i.putExtra(ROUTE_STOP_REASON_EXTRA, automaticStopReason);
				mService.sendBroadcast(i);
			}			
		}
		
		return mRoute;
	}
	
	/**
	 * Delegating overload that always broadcasts the new point.
	 */
	public synchronized void takeSnapshot(int trigger, boolean refreshDataCollector) {
		takeSnapshot(trigger, refreshDataCollector, true);
	}
	
	/**
	 * Adds a point from the service's current state snapshot with the given trigger code, and is
	 * ignored while idle or paused. stopRecording skips the broadcast for the final point.
	 * synchronized so that points from the receiver and from other callers are added one at a
	 * time.
	 */
	public synchronized void takeSnapshot(int trigger, boolean refreshDataCollector, boolean sendBroadcast) {
		if (mIsRecording && !mIsPaused) {
			RoutePoint p = mRoute.addPoint(mService, mService.getCurrentStateSnapshot(), trigger, mPerformSignalFiltering);
			if (sendBroadcast) {
				Intent pointAddedBroadcast = new Intent(ROUTE_POINT_RECORDED_ACTION);
				pointAddedBroadcast.putExtra(ROUTE_POINT_EXTRA, p);
				BralatroTools.sendLocalBroadcast(mService, pointAddedBroadcast);
			}
			if (refreshDataCollector) {
				mService.getDataCollector().refresh();
			}
			BralatroTools.log(getClass().getName(), "Adding snapshot: " + p.getTrigger());
			refreshNotification();
		}
	}
	
	/**
	 * Returns true only when a test is actually started: the route must be recording and not
	 * paused, and no test may be running. Previous speeds, sizes, durations, samples and URLs are
	 * cleared first.
	 */
	public synchronized boolean startSpeedTest() {
		boolean retVal = false;

		if (mIsRecording && !mIsPaused) {
			if (!mSpeedTestManager.isSpeedTestRunning()) {
				retVal = true;
				mDownloadErrorCode = SpeedTestManager.ERROR_CODES[5];
				mUploadErrorCode = SpeedTestManager.ERROR_CODES[5];
				mPingErrorCode = SpeedTestManager.ERROR_CODES[5];
				
				mDownloadSpeedMaxFinal = 0;
				mDownloadSpeedAvgFinal = 0;
				mUploadSpeedMaxFinal = 0;
				mUploadSpeedAvgFinal = 0;
				mPingSpeedFinal = 0;
				mUploadSize = 0;
				mDownloadSize = 0;
				mUploadDuration = 0;
				mDownloadDuration = 0;
				
				mDownloadSamplePoints = null;
				mUploadSamplePoints = null;
				
				mPingUrl = null;
				mDownloadUrl = null;
				mUploadUrl = null;

				BralatroTools.log(getClass().getName(), "Starting automated speed test!");

				mSpeedTestManager.startSpeedTest(mCurrentSetup.speedtestTimeout);
			}
		}
		
		return retVal;
	}
	
	

	/**
	 * Single receiver for all route events. Each action acts only when its bit in snapshotTriggers
	 * is set: 4 signal, 2 cell, 8 service state, 0x10 call state, 1 interval alarm, 0x20
	 * speed-test alarm. The end alarm always acts. Exceptions are caught and logged.
	 */
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
			String action = intent.getAction();
			if (action.equals("com.bralatro.mcc.api.MccService.SIGNAL_CHANGE_ACTION")) {
				if ((mCurrentSetup.snapshotTriggers & 4) != 0) {
					takeSnapshot(4, false);
				}					
			} else if (action.equals("com.bralatro.mcc.api.MccService.CELL_CHANGE_ACTION")) {
				if ((mCurrentSetup.snapshotTriggers & 2) != 0) {
					takeSnapshot(2, false);
				}
			} else if (action.equals("com.bralatro.mcc.api.MccService.SERVICE_STATE_CHANGE_ACTION")) {
				if ((mCurrentSetup.snapshotTriggers & 8) != 0) {
					takeSnapshot(8, false);
				}
			} else if (action.equals("com.bralatro.mcc.api.MccService.CALL_STATE_CHANGE_ACTION")) {
				if ((mCurrentSetup.snapshotTriggers & 0x10) != 0) {
					takeSnapshot(16, false);
				}
			} else if (action.equals(TAKE_STATE_SNAPSHOT_ACTION)) {
				// Start a new device snapshot
				if ((mCurrentSetup.snapshotTriggers & 1) != 0) {
					// Alarms set with AlarmManager.set fire once, so each interval snapshot
					// schedules the next; pausing or stopping cancels the alarm and ends the
					// chain.
					takeSnapshot(1, true);
					// Reschedule the next one
					AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
					if (mTakeSnapshotPendingIntent != null) {
						am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mCurrentSetup.snapshotInterval, mTakeSnapshotPendingIntent);					
					}
				}
			} else if (action.equals(START_SPEEDTEST_ACTION)) {
				if ((mCurrentSetup.snapshotTriggers & 0x20) != 0) {
					// The next test is rescheduled even when startSpeedTest returns false because
					// a test is still running; that attempt is skipped, not delayed.
					startSpeedTest();

					// Reschedule the next one
					AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
					if (mSpeedTestPendingIntent != null) {
						am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mCurrentSetup.speedtestInterval, mSpeedTestPendingIntent);					
					}
				}
			} else if (action.equals(END_ROUTE_ACTION)){
				// Pausing keeps the route open for resumeRecording, while stopping uses
				// ROUTE_STOP_REASON_TIMEOUT and so queues the route for upload.
				if (mPauseAtRouteEnd) {
					pauseRecording(true);
				} else {
					stopRecording(true, ROUTE_STOP_REASON_TIMEOUT);
				}
			}
			} catch(Exception e) {
				BralatroTools.logException(getClass().getName(), e);
			}	
		}
		
	};

	
	public void setPerformSignalFiltering(boolean val) {
		mPerformSignalFiltering = val;
	}
	
	public boolean getPerformSignalFiltering() {
		return mPerformSignalFiltering;
	}
	
	/**
	 * Error without a stage result: no error code changes, but a point is still added and the
	 * finished broadcast is sent.
	 */
	@Override
	public void testError(String errorCode) {
		testError(null, errorCode);
	}
	
	@Override
	public void testError(TestResult result, String errorCode) {
		if (mIsRecording && !mIsPaused) {
			BralatroTools.log(getClass().getName(), "Automated speed test finished!");
			if (result != null) {
				if (result instanceof UploadTestResult) {
					mUploadErrorCode = SpeedTestManager.ERROR_CODES[result.getErrorCode()];
				} else if (result instanceof DownloadTestResult) {
					mDownloadErrorCode = SpeedTestManager.ERROR_CODES[result.getErrorCode()];
				} else if (result instanceof PingTestResult) {
					mPingErrorCode = SpeedTestManager.ERROR_CODES[result.getErrorCode()];
				}
			}
			if (mAddSpeedtestsAsMarkedEvents) {
				prepareSpeedtestReport();
			}
			RoutePoint p = mRoute.addPoint(mService, mService.getCurrentStateSnapshot(), 64, mPerformSignalFiltering);		
			// Broadcast that the speed test finished, with the error codes
			Intent pointAddedBroadcast = new Intent(ROUTE_SPEEDTEST_FINISHED);
			pointAddedBroadcast.putExtra(ROUTE_POINT_EXTRA, p);
			pointAddedBroadcast.putExtra(ROUTE_SPEEDTEST_DL_ERROR_CODE_EXTRA, mDownloadErrorCode);
			pointAddedBroadcast.putExtra(ROUTE_SPEEDTEST_UL_ERROR_CODE_EXTRA, mUploadErrorCode);
			pointAddedBroadcast.putExtra(ROUTE_SPEEDTEST_PING_ERROR_CODE_EXTRA, mPingErrorCode);
			BralatroTools.sendLocalBroadcast(mService, pointAddedBroadcast);
		}
	}
	
	public SpeedTestManager getSpeedTestManager() {
		return mSpeedTestManager;
	}
	
	@Override
	public void downloadTestStarted(String remoteAppUrl) {
		// Entry 0 replaces the value that startSpeedTest set, marking this stage as begun.
		mDownloadErrorCode = SpeedTestManager.ERROR_CODES[0];
		Intent b = new Intent(ROUTE_SPEEDTEST_DL_STARTED);	
		BralatroTools.sendLocalBroadcast(mService, b);
	}

	@Override
	public void downloadTestUpdate(SpeedTestStats stats) {		
	}

	/**
	 * For technology types 1 and 2, average and maximum are both set to size divided by duration
	 * in seconds; other types keep the values measured in SpeedTestStats. Example: size 6,000,000
	 * over 3000 ms gives 6,000,000 / 3.0 = 2,000,000 size units per second. Durations under 1000
	 * ms give 0, so short or zero durations are never divided by.
	 */
	@Override
	public void downloadTestFinished(SpeedTestStats stats) {
		
		double basicSpeed = 0;
		
		// For technology types 1 and 2, compute the speed from size and duration
		if (stats.technologyType == 2 || stats.technologyType == 1) {
			if (stats.duration < 1000) {
				basicSpeed = 0;
			} else {
				basicSpeed = stats.size / (stats.duration / 1000.0);
			}
			mDownloadSpeedAvgFinal = (long)basicSpeed;
			mDownloadSpeedMaxFinal = (long)basicSpeed;
		} else {
			mDownloadSpeedAvgFinal = stats.speedAvg;
			mDownloadSpeedMaxFinal = stats.speedMax;
		}
		mDownloadDuration = stats.duration;
		mDownloadSize = stats.size;
		mDownloadNetworkType = stats.technologyType;
		mDownloadUrl = stats.url;
		mDownloadMultithreaded = stats.multithreaded;
		
		mDownloadSamplePoints = stats.speedSamples;
		
		Intent i = new Intent(ROUTE_SPEEDTEST_DL_FINISHED);
		i.putExtra(ROUTE_SPEEDTEST_DL_SPEED_EXTRA, mDownloadSpeedAvgFinal);
		BralatroTools.sendLocalBroadcast(mService, i);
	}

	@Override
	public void uploadTestStarted(String remoteAppUrl) {
		mUploadErrorCode = SpeedTestManager.ERROR_CODES[0];
		Intent b = new Intent(ROUTE_SPEEDTEST_UL_STARTED);	
		BralatroTools.sendLocalBroadcast(mService, b);
	}

	@Override
	public void uploadTestUpdate(SpeedTestStats stats) {
	}

	/**
	 * Same speed rule as downloadTestFinished. Example: size 500,000 over 2500 ms gives 500,000 /
	 * 2.5 = 200,000; a 900 ms test gives 0.
	 */
	@Override
	public void uploadTestFinished(SpeedTestStats stats) {

		double basicSpeed = 0;
		
		// For technology types 1 and 2, compute the speed from size and duration
		if (stats.technologyType == 2 || stats.technologyType == 1) {		
			if (stats.duration < 1000) {
				basicSpeed = 0;
			} else {
				basicSpeed = stats.size / (stats.duration / 1000.0);
			}			
			mUploadSpeedAvgFinal = (long)basicSpeed;
			mUploadSpeedMaxFinal = (long)basicSpeed;
		} else {
			mUploadSpeedAvgFinal = stats.speedAvg;
			mUploadSpeedMaxFinal = stats.speedMax;			
		}

		mUploadSize = stats.size;
		mUploadDuration = stats.duration;
		mUploadUrl = stats.url;
		mUploadNetworkType = stats.technologyType;
		mUploadSamplePoints = stats.speedSamples;
		
		Intent i = new Intent(ROUTE_SPEEDTEST_UL_FINISHED);
		i.putExtra(ROUTE_SPEEDTEST_UL_SPEED_EXTRA, mUploadSpeedAvgFinal);
		BralatroTools.sendLocalBroadcast(mService, i);
	}

	@Override
	public void pingTestStarted(String remoteAppUrl) {
		mPingErrorCode = SpeedTestManager.ERROR_CODES[0];
		Intent b = new Intent(ROUTE_SPEEDTEST_PING_STARTED);	
		BralatroTools.sendLocalBroadcast(mService, b);
	}

	@Override
	public void pingTestUpdate(double avgPingTime) {
	}

	@Override
	public void pingTestFinished(double avgPingTime, double jitter, String url) {
		// The long casts drop the fraction, so a ping of 23.9 is stored as 23.
		mPingSpeedFinal = (long)avgPingTime;
		mPingJitter = (long)jitter;
		mPingUrl = url;
		Intent i = new Intent(ROUTE_SPEEDTEST_PING_FINISHED);
		i.putExtra(ROUTE_SPEEDTEST_PING_SPEED_EXTRA, mPingSpeedFinal);
		i.putExtra(ROUTE_SPEEDTEST_PING_JITTER_EXTRA, mPingJitter);			
		BralatroTools.sendLocalBroadcast(mService, i);
	}

	@Override
	public void setupStarted(String remoteAppUrl) {
		// Only forwards the start of the whole test as a local broadcast.
		BralatroTools.sendLocalBroadcast(mService, new Intent(ROUTE_SPEEDTEST_STARTED));
	}

	@Override
	public void setupFinished(String wifiDL,
			String wifiUL, String mobileDL, String mobileUL, String mobilePing, String wifiPing) {
		
	}

	/**
	 * Builds the speed-test point with trigger 32 from the stage fields set by the finished
	 * callbacks, not from downloadStats and uploadStats. The point takes avgPing and jitter from
	 * the arguments, while the broadcast sends the values stored by pingTestFinished. With marked
	 * events enabled, the report's UID is added to the broadcast. Ignored while idle or paused.
	 */
	@Override
	public void speedTestFinished(SpeedTestStats downloadStats,
			SpeedTestStats uploadStats, long avgPing, long jitter, String pingTargetUrl) {
		
		if (mIsRecording && !mIsPaused) {
			BralatroTools.log(getClass().getName(), "Automated speed test finished!");

			RoutePoint p = mRoute.addSpeedTestPoint(mService, mService.getCurrentStateSnapshot(), 
					mDownloadSpeedAvgFinal, 
					mDownloadSpeedMaxFinal, 
					mDownloadDuration, 
					mDownloadSize, 
					DataCollectorStrings.getNetworkTypeString(mDownloadNetworkType), 
					mUploadSpeedAvgFinal, 
					mUploadSpeedMaxFinal, 
					mUploadDuration, 
					mUploadSize, 					
					DataCollectorStrings.getNetworkTypeString(mUploadNetworkType), 
					avgPing, 
					jitter, 
					32);

			Intent i = new Intent(ROUTE_SPEEDTEST_FINISHED);
			
			i.putExtra(ROUTE_SPEEDTEST_PING_SPEED_EXTRA, mPingSpeedFinal);
			i.putExtra(ROUTE_SPEEDTEST_DL_SPEED_EXTRA, mDownloadSpeedAvgFinal);
			i.putExtra(ROUTE_SPEEDTEST_UL_SPEED_EXTRA, mUploadSpeedAvgFinal);
			i.putExtra(ROUTE_SPEEDTEST_PING_JITTER_EXTRA, mPingJitter);

			i.putExtra(ROUTE_POINT_EXTRA, p);
			
			if (mAddSpeedtestsAsMarkedEvents) {
				String speedtestUid = prepareSpeedtestReport();
				i.putExtra(ROUTE_SPEEDTEST_UID_EXTRA, speedtestUid);
			}
			
			BralatroTools.sendLocalBroadcast(mService, i);
		}
	}

	/**
	 * Takes the current state snapshot and adds the latest stage results, error codes, URLs and
	 * sample arrays. It then adds the event to the EventQueue, saves the queue at once, and
	 * returns the event's UID. Each long value is narrowed to int before it is stored.
	 */
	public String prepareSpeedtestReport() {
		BralatroTools.log(getClass().getName(), "Speed test finished, preparing report...");
			DataCollection dc = mService.getCurrentStateSnapshot();
			dc.putInt("download_avg", (int) mDownloadSpeedAvgFinal);
			dc.putInt("download_max", (int) mDownloadSpeedMaxFinal);
			dc.putInt("download_size", (int) mDownloadSize);
			dc.putInt("download_duration", (int) mDownloadDuration);
			if (mDownloadErrorCode != null) {
				dc.putString("download_error_code", mDownloadErrorCode);
			}
			
			dc.putInt("upload_avg", (int) mUploadSpeedAvgFinal);
			dc.putInt("upload_max", (int) mUploadSpeedMaxFinal);
			dc.putInt("upload_size", (int) mUploadSize);
			dc.putInt("upload_duration", (int) mUploadDuration);
			if (mUploadErrorCode != null) {
				dc.putString("upload_error_code", mUploadErrorCode);
			}
			
			dc.putInt("data_ping_time", (int) mPingSpeedFinal);
			dc.putInt("data_ping_jitter", (int) mPingJitter);
			
			if (mDownloadUrl != null) {
				dc.putString("download_url", mDownloadUrl);
			}
			if (mUploadUrl != null) {
				dc.putString("upload_url", mUploadUrl);
			}
			if (mPingUrl != null) {
				dc.putString("data_ping_url", mPingUrl);
			}
			if (mPingErrorCode != null) {
				dc.putString("ping_error_code", mPingErrorCode);
			}
			
			dc.putBoolean("download_multithreaded", mDownloadMultithreaded);
			
			if (mDownloadSamplePoints != null) {
				dc.putString("json_data_download_points", mDownloadSamplePoints.toString());
			}
			if (mUploadSamplePoints != null) {
				dc.putString("json_data_upload_points", mUploadSamplePoints.toString());
			}

			// Both network fields take the download stage's technology type.
			dc.putString("network_type", DataCollectorStrings.getNetworkTypeString(mDownloadNetworkType));
			dc.putString("mobile_data_subtype", DataCollectorStrings.getNetworkTypeString(mDownloadNetworkType));

			dc.setEventType(5, 10);

			EventQueue eq = EventQueue.getInstance(mService);
			
			eq.add(mService, dc);
			eq.saveQueue(mService);
			return dc.getUid();
	}
	
	public void setAddSpeedtestsAsMarkedEvents(boolean v) {
		mAddSpeedtestsAsMarkedEvents = v;
	}
	
	public boolean getAddSpeedtestsAsMarkedEvents() {
		return mAddSpeedtestsAsMarkedEvents;
	}
	
	public void setDisplayNotifications(boolean v) {
		mDisplayNotifications = v;
	}
	
	public boolean getDisplayNotifications(boolean v) {
		return mDisplayNotifications;
	}

	/**
	 * Installs a previously saved route as the paused current route, first ending any active one
	 * with a manual stop. It can then be continued with resumeRecording or startRecording. No
	 * alarms, location updates or receivers are started here.
	 */
	public void resumeSavedRoute(Route savedRoute) {
		// Stop an existing recording before switching
		if (mIsRecording) {
			stopRecording();
		}
		mRoute = savedRoute;
		mIsRecording = true;
		mIsPaused = true;
		mRoute.pauseRoute();
		
	}

	/**
	 * Reads the last sticky ACTION_BATTERY_CHANGED intent without registering a receiver. Returns
	 * false only when discharging at or below ROUTE_STOP_BATTERY_THRESHOLD: level 10 while
	 * discharging gives false, and level 10 while charging gives true. Any failure, such as a
	 * missing intent, also returns true.
	 */
	public boolean isBatteryPowerSufficient() {
		try {
			Intent batteryIntent = mService.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);			
			if (!(status == BatteryManager.BATTERY_STATUS_DISCHARGING && level <= RouteTrackerManager.ROUTE_STOP_BATTERY_THRESHOLD)) {
				return true;
			}
			return false;
		} catch (Exception e) {				
		}
		return true;
	}
	
	/**
	 * A second call keeps the existing monitor. The monitor registers itself in its constructor,
	 * and stopRecording shuts it down.
	 */
	public void startLowPowerBatteryMonitor() {
		try {
			if (mRouteBatteryMonitor == null) {
				mRouteBatteryMonitor = new RouteBatteryMonitor(mService);
			}
		} catch (Exception e) {
			
		}
	}

	public void stopLowPowerBatteryMonitor() {
		try {
			if (mRouteBatteryMonitor != null) {
				mRouteBatteryMonitor.shutdown(mService);
				mRouteBatteryMonitor = null;
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * A second call keeps the existing monitor; it registers itself on creation and stopRecording
	 * shuts it down.
	 */
	public void startScreenOffMonitor() {
		try {
			if (mRouteScreenMonitor == null) {
				mRouteScreenMonitor = new RouteScreenMonitor(mService);
			}
		} catch (Exception e) {			
		}
	}
	
	public void stopScreenOffMonitor() {
		try {
			if (mRouteScreenMonitor != null) {
				mRouteScreenMonitor.shutdown(mService);
				mRouteScreenMonitor = null;
			}
		} catch (Exception e) {			
		}
	}
	
	/**
	 * Stops the route automatically when the screen goes off and is still off 30 seconds later.
	 * Each screen-off event restarts the 30-second wait, so several quick off events lead to one
	 * check.
	 */
	private class RouteScreenMonitor extends BroadcastReceiver {

		private Handler h = null;		
		private Runnable r = null;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				h.removeCallbacks(r);
				// Post a delayed check for the screen still being off before stopping
				h.postDelayed(r, 30 * 1000);
			} catch (Exception e) {				
			}
		}
		
		public RouteScreenMonitor(Context c) {
			try {
				// The main looper's handler runs the delayed check on the main thread.
				h = new Handler(Looper.getMainLooper());
				r = new Runnable() {
					public void run() {
						checkScreenOff();
					}					
				};
				
				c.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_OFF));				
			} catch (Exception e) {				
			}
		}
		
		public void shutdown(Context c) {
			try {
				c.unregisterReceiver(this);
			} catch (Exception e) {				
			}			
		}
		
		/**
		 * A screen turned back on within the delay leaves the route running.
		 */
		public void checkScreenOff() {
			try {
				PowerManager pm = (PowerManager) mService.getSystemService(Context.POWER_SERVICE);
				if (!pm.isScreenOn()) {
					stopRecording(true, ROUTE_STOP_REASON_SCREEN_OFF);
				}
			} catch (Exception e) {				
			}			
		}

	}
	
	
	/**
	 * ACTION_BATTERY_CHANGED is sticky, so registration delivers the current state at once and an
	 * already low battery stops the route right away.
	 */
	private class RouteBatteryMonitor extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Stop when discharging with a low battery level
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				
				// Example: level 10 while discharging stops the route; level 11, or any level
				// while charging, does not.
				if (status == BatteryManager.BATTERY_STATUS_DISCHARGING && level <= RouteTrackerManager.ROUTE_STOP_BATTERY_THRESHOLD) {
					stopRecording(true, ROUTE_STOP_REASON_LOW_BATTERY);				
				}
			} catch (Exception e) {				
			}
		}
		
		public RouteBatteryMonitor(Context c) {
			try {
				c.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));				
			} catch (Exception e) {				
			}
		}
		
		public void shutdown(Context c) {
			try {
				c.unregisterReceiver(this);
			} catch (Exception e) {				
			}			
		}
	}	
		
	/**
	 * Failures are ignored so that starting or resuming a route never fails here.
	 */
	public void startLocationRefresh() {
		try {
			mRouteTrackerLocationManager.refreshLocation(0, 3);
		} catch (Exception e) {
			
		}
	}
	

	public void stopLocationRefresh() {
		try {
			mRouteTrackerLocationManager.stopLocationRefresh();
		} catch (Exception e) {
			
		}
	}

	/**
	 * Passes each fix to the data collector, then sends a local broadcast for the route tracker
	 * screen that carries no location data.
	 */
	@Override
	public void locationManagerLocationUpdated(
			BralatroLocationManager locationManager, Location l) {
		try {
			// Send the location to DataCollector
			mService.getDataCollector().callbackLocationChanged(l);
			// Send a broadcast to update the route tracker activity
			Intent i = new Intent("com.bralatro.mcc.api.MccService.ROUTE_TRACKER_LOCATION_UPDATED");
			BralatroTools.sendLocalBroadcast(mService, i);
		} catch (Exception e) {			
		}		
	}

	/**
	 * Location timeouts have no effect on the route.
	 */
	@Override
	public void locationManagerTimedOut(BralatroLocationManager locationManager) {
		
	}

	/**
	 * Provider state changes have no effect on the route.
	 */
	@Override
	public void locationManagerProviderStateChanged(
			BralatroLocationManager locationManager, String provider,
			boolean enabled) {
		
	}

}
