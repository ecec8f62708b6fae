/*
 * Runs the long-lived Android service that owns the monitoring components, switches them on or off
 * from stored settings, and keeps a foreground notification. onCreate builds the location
 * managers, the data collector and its system listener, registers receivers, then calls reinit,
 * which matches every optional collector, monitor and scheduler to settings, registration and
 * permissions. The service listens to its own components: collector events become local
 * broadcasts, ended alerts go to the event queue or wait in the alert queue for a location, and
 * location callbacks decide when an alert refresh stops. HTTP work starts through intent services
 * with a thread fallback, and shutdown releases components.
 */
package com.bralatro.mcc.api;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bralatro.mcc.api.broadcastmessage.BroadcastMessageHttpScheduler;
import com.bralatro.mcc.api.datamonitor.DataMonitorManager;
import com.bralatro.mcc.api.http.MccServiceHttpIntentService;
import com.bralatro.mcc.api.http.MccServiceHttpScheduler;
import com.bralatro.mcc.api.http.MccServiceHttpThread;
import com.bralatro.mcc.api.minitracker.MiniTracker;
import com.bralatro.mcc.api.quest.QuestHttpScheduler;
import com.bralatro.mcc.api.quest.Quests;
import com.bralatro.mcc.api.queue.AlertQueue;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.queue.SmsQueue;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpIntentService;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpScheduler;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpThread;
import com.bralatro.mcc.api.roamingmonitor.RoamingMonitor;
import com.bralatro.mcc.api.routetracker.RouteTrackerManager;
import com.bralatro.mcc.api.scriptprocessor.ScriptProcessorManager;
import com.bralatro.mcc.api.sessionmonitor.SessionMonitor;
import com.bralatro.mcc.api.smsmonitor.SmsMonitor;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroLocationManagerListener;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.BralatroUncaughtExceptionHandler;
import com.bralatro.mcc.api.types.AlertEvent;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.wifimanager.WifiMonitorManager;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements four listener interfaces so one instance receives collector, alert, call and location
 * callbacks; the location callbacks compare the manager argument by reference with
 * mAlertLocationManager and mManualLocationManager to tell which refresh reported.
 */
public class MccService extends Service implements DataCollectorListener, AlertCollectorListener, CallCollectorListener, BralatroLocationManagerListener {

	/**
	 * Upper age limit for a location to count as good in locationManagerLocationUpdated:
	 * 1000*60*30 gives 1,800,000 ms, computed in int and widened to long, well within int range.
	 */
	public static final long LOCATION_GOOD_AGE_THRESHOLD = 1000*60*30; // 30 mins
	/**
	 * Accuracy limits in metres, compared with a strict less-than, so a reading exactly at 1500 m
	 * (network) or 200 m (GPS) does not count as good.
	 */
	public static final int LOCATION_GOOD_NETWORK_ACCURACY_THRESHOLD = 1500; // 1.5km
	public static final int LOCATION_GOOD_GPS_ACCURACY_THRESHOLD = 200; // 200m
	
	/**
	 * Filled from the application context in onCreate; it stays empty until the service has been
	 * created at least once in this process.
	 */
	public static String PACKAGE_NAME = "";
	
	/**
	 * Shared by startForeground and NotificationManager.cancel, so showing and hiding always act
	 * on the same notification.
	 */
	public static final int SERVICE_NOTIFICATION_ID = 1234;
	
	/**
	 * Local broadcast actions sent by the DataCollectorListener callbacks; each goes out with no
	 * extras except LOCATION_CHANGED_ACTION, which carries the Location under the key "location".
	 */
	public static final String DATA_COLLECTOR_UPDATED_ACTION = "com.bralatro.mcc.api.MccService.DATA_COLLECTOR_UPDATED_ACTION";
	
	public static final String SIGNAL_STRENGTH_CHANGE_ACTION = "com.bralatro.mcc.api.MccService.SIGNAL_CHANGE_ACTION";
	
	public static final String SERVICE_STATE_CHANGE_ACTION = "com.bralatro.mcc.api.MccService.SERVICE_STATE_CHANGE_ACTION";
	
	public static final String CELL_CHANGE_ACTION = "com.bralatro.mcc.api.MccService.CELL_CHANGE_ACTION";
	
	public static final String CALL_STATE_CHANGE_ACTION = "com.bralatro.mcc.api.MccService.CALL_STATE_CHANGE_ACTION";
	
	public static final String BATTERY_STATE_CHANGE_ACTION = "com.bralatro.mcc.api.MccService.BATTERY_STATE_CHANGE_ACTION";

	public static final String LOCATION_CHANGED_ACTION = "com.bralatro.mcc.api.MccService.LOCATION_CHANGED_ACTION";
	
	public static final String HTTP_SENDER_FINISHED = "com.bralatro.mcc.api.MccService.HTTP_SENDER_FINISHED";
	
	public static final String REPORTED_PROBLEMS_BROADCAST_RECEIVED_ACTION = "com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_BROADCAST_RECEIVED_ACTION";
	public static final String REPORTED_PROBLEMS_UPDATED_ACTION = "com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION";
	
	public static final String ROUTE_TRACKER_LOCATION_UPDATED = "com.bralatro.mcc.api.MccService.ROUTE_TRACKER_LOCATION_UPDATED";

	public static final String MANUAL_LOCATION_REFRESH_LOCATION_UPDATED = "com.bralatro.mcc.api.MccService.MANUAL_LOCATION_REFRESH_LOCATION_UPDATED";
	public static final String MANUAL_LOCATION_REFRESH_TIMED_OUT = "com.bralatro.mcc.api.MccService.MANUAL_LOCATION_REFRESH_TIMED_OUT";

	/**
	 * Sent by notifySimChanged with the current IMSI, possibly null, under the extra "imsi".
	 */
	public static final String SIM_CARD_CHANGED_ACTION = "com.bralatro.mcc.api.MccService.SIM_CARD_CHANGED_ACTION";

	public static final String REGISTRATION_UPDATE_ACTION = "com.bralatro.mcc.api.MccService.REGISTRATION_UPDATE_ACTION";
	
	public static final String REGISTRATION_MANUAL_UPDATE_ACTION = "com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_UPDATE_ACTION";
	
	public static final String REGISTRATION_ERROR_CODE_EXTRA = "errorCode";
	
	public static final String REGISTRATION_MANUAL_ERROR_ACTION = "com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_ERROR_ACTION";

	public static final String REGISTRATION_MANUAL_HEADER_ENRICHMENT_ERROR_ACTION = "com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_HEADER_ENRICHMENT_ERROR_ACTION";
		
	/**
	 * Extras read by onStartCommand to build the foreground notification; the intent extra is read
	 * with Bundle.get and cast, so it must hold an Intent or the cast throws and onStartCommand
	 * skips the setup.
	 */
	public static final String EXTRA_NOTIFICATION_INTENT = "com.bralatro.mcc.api.NOTIFICATION_INTENT_EXTRA";
	
	public static final String EXTRA_NOTIFICATION_TITLE = "com.bralatro.mcc.api.NOTIFICATION_TITLE_EXTRA";
	
	public static final String EXTRA_NOTIFICATION_TEXT = "com.bralatro.mcc.api.NOTIFICATION_TEXT_EXTRA";
	
	public static final String EXTRA_NOTIFICATION_ICON_RESOURCE = "com.bralatro.mcc.api.NOTIFICATION_ICON_RESOURCE_EXTRA";

	/**
	 * Read only on API 16 and above; when absent the priority stays PRIORITY_DEFAULT.
	 */
	public static final String EXTRA_NOTIFICATION_PRIORITY = "com.bralatro.mcc.api.NOTIFICATION_PRIORITY_EXTRA";
	
	/**
	 * Action handled by mReinitialiseServiceBroadcastReceiver; senders may add "package_name" and
	 * "settings_changed" extras.
	 */
	public static final String REINITIALISE_SERVICE_ACTION = "com.bralatro.mcc.api.REINITIALISE_SERVICE_ACTION";

	/**
	 * Sent as a normal system broadcast, not a local one, by alertEventEnded when a dropped call
	 * is saved, with this package name in "package_name".
	 */
	public static final String DROPPED_CALL_DETECTED_ACTION = "com.bralatro.mcc.api.MccService.DROPPED_CALL_DETECTED_ACTION";
	public static final String BROADCAST_MESSAGES_RECEIVED = "com.bralatro.mcc.api.MccService.BROADCAST_MESSAGES_RECEIVED";
		
	
	/**
	 * True only between a successful startForeground and the next hideServiceNotification;
	 * showServiceNotification does nothing while it is true and hideServiceNotification does
	 * nothing while it is false.
	 */
	boolean mServiceIsInForeground = false;
	
	/**
	 * Stored by setupServiceNotification and read by showServiceNotification; an icon of 0 means
	 * no small icon is set on the builders.
	 */
	private int mNotificationIcon;
	private int mNotificationPriority;
	private String mNotificationText;
	private String mNotificationTitle;
	private Intent mNotificationIntent;
	/**
	 * Returned from every onBind, so bound clients reach this same instance through
	 * ServiceBinder.getService.
	 */
	private final IBinder mBinder = new ServiceBinder();
	
	/**
	 * Created once in onCreate and used by reinit, the callbacks and the getters without null
	 * checks, so those paths rely on onCreate having passed the permission check.
	 */
	private DataCollector mDataCollector = null;
	private WifiMonitorManager mWifiMonitorManager;
	private DataMonitorManager mDataMonitorManager;
	private SessionMonitor mSessionMonitor;
	private SmsMonitor mSmsMonitor;
	private RoamingMonitor mRoamingMonitor;
	private ScriptProcessorManager mScriptProcessorManager;
	private AlertCollector mAlertCollector;
	private CallCollector mCallCollector;
	/**
	 * Each optional component from here on is null while switched off; reinit creates it when its
	 * setting and permissions allow and shuts it down and nulls it otherwise, so the null state
	 * doubles as the on/off flag.
	 */
	private HeartbeatScheduler mHeartbeatScheduler;
	private DataCollectorSystemListener mDataCollectorSystemListener = null;
	private MccServiceRegistrationProcessor mRegistrationProcessor = null;
	/**
	 * Exists only while background monitoring is disabled; reinit schedules it with 1,800,000 ms
	 * (30 minutes) and clears it as soon as monitoring is allowed again.
	 */
	private MccServiceReminderScheduler mBackgroundReminderScheduler = null;
	private RouteTrackerManager mRouteTrackerManager;
	/**
	 * Two separate managers so the location callbacks can tell an alert-driven refresh from a
	 * user-requested one by comparing references.
	 */
	private BralatroLocationManager mAlertLocationManager = null;
	private BralatroLocationManager mManualLocationManager = null;
	/**
	 * Both HTTP schedulers are created in onCreate only when the HTTP scheduler setting is on, so
	 * either may stay null for the life of the service.
	 */
	private MccServiceRemoteSettingsHttpScheduler mRemoteSettingsHttpScheduler = null;
	private MccServiceHttpScheduler mHttpScheduler = null;
	private QuestHttpScheduler mQuestHttpScheduler = null;
	private BroadcastMessageHttpScheduler mBroadcastMessageHttpScheduler = null;

	@Override
	public IBinder onBind(Intent intent) {
		BralatroTools.log(getClass().getName(), "MccService received binding.");
		return mBinder;
	}
	
	/**
	 * Rebuilds the notification from the start intent's extras, then reinitialises components
	 * without forcing a heartbeat reschedule. A null intent, as on a sticky restart, or one
	 * without extras skips all of this. Any exception is swallowed so START_STICKY is still
	 * returned and the system recreates the service after it is killed.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		BralatroTools.log(getClass().getName(), "onStartCommand startId="+startId+" flags="+flags);
		
		try {
			if (intent != null && intent.getExtras() != null) {
				
				Bundle b = intent.getExtras();
				
				Intent i = (Intent)b.get(EXTRA_NOTIFICATION_INTENT);
				String title = b.getString(EXTRA_NOTIFICATION_TITLE);
				String text = b.getString(EXTRA_NOTIFICATION_TEXT);
				// getInt returns 0 when the extra is missing, which showServiceNotification treats
				// as no icon.
				int iconResId = b.getInt(EXTRA_NOTIFICATION_ICON_RESOURCE);
				// Below API 16 the priority stays PRIORITY_DEFAULT whatever the extra holds.
				int priority = Notification.PRIORITY_DEFAULT;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					if (b.containsKey(EXTRA_NOTIFICATION_PRIORITY)) {
						priority = b.getInt(EXTRA_NOTIFICATION_PRIORITY);
					} else {
						priority = Notification.PRIORITY_DEFAULT;
					}
				}
				
				// Setup has to come before the refresh, since showServiceNotification does nothing
				// while title, text or intent is null.
				setupServiceNotification(i, title, text, iconResId, priority);
				refreshServiceNotification(false);
				
				BralatroTools.log(getClass().getName(), "onStartCommand intent.getExtras()="+intent.getExtras().toString());
				
				// false means an existing heartbeat scheduler is not rescheduled at the end of
				// reinit.
				reinit(false);
			}
		} catch (Exception e) {
			// Nothing to do
		}
		
		// We always return START_STICKY
		return START_STICKY;
	}
	
	/**
	 * Order matters: the package name, time offset and settings are loaded before anything reads
	 * them, the permission check stops the service before any component exists, and the collectors
	 * and receivers are in place before reinit(true) switches optional components on.
	 */
	@Override
	public void onCreate() {
				
		PACKAGE_NAME = getApplicationContext().getPackageName();
		
		BralatroTools.loadUtcRealtimeOffsetFromSharedPreferences(this);
		
		MccServiceSettings.updateSettings(this);
				
		try {
			// Installs the handler only once per process; the current default handler is passed in
			// so the new one wraps it rather than replacing it outright.
			if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof BralatroUncaughtExceptionHandler)) {
				Thread.setDefaultUncaughtExceptionHandler(new BralatroUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler(), "MCC", "MCC_UncaughtExceptions.log", getApplicationContext()));
			}
		} catch (Exception e) {
			// Do nothing
		}
		
		BralatroTools.log(getClass().getName(), "MccService 1.0.24 (170503) started ...");
		
		BralatroTools.log(getClass().getName(), "Operator: "+MccServiceSettings.getOperatorName()+" ("+MccServiceSettings.getAppOperator()+")");
		
		BralatroTools.log(getClass().getName(), "Device: "+BralatroTools.getDeviceInfo());
		
		BralatroTools.log(getClass().getName(), "Memory: total="+Runtime.getRuntime().totalMemory()+" free="+Runtime.getRuntime().freeMemory()+" max="+Runtime.getRuntime().maxMemory());
		
		// Without network-state and internet permissions the service stops itself and returns
		// early, leaving every component field null.
		if (!hasRequiredPermissions(this)) {			
			Log.e(getClass().getName(), "Unable to start MccService, insufficient permissions!");
			BralatroTools.logError(getClass().getName(), "Unable to start MccService, insufficient permissions!");
			stopSelf();
			return;
		}
		
		mManualLocationManager = new BralatroLocationManager(this);
		mManualLocationManager.setListener(this);
			
		mAlertLocationManager = new BralatroLocationManager(this);
		mAlertLocationManager.setListener(this);
		
		mDataCollector = new DataCollector(this);
		mDataCollector.setListener(this);
		
		mDataCollectorSystemListener = new DataCollectorSystemListener(this, mDataCollector);
		mDataCollectorSystemListener.init();
		
		mScriptProcessorManager = new ScriptProcessorManager(this, true, true);
		
		mRouteTrackerManager = new RouteTrackerManager(this);
		
		// Unregistering first avoids a second registration of the same receiver object if onCreate
		// runs again; the exception thrown when it was never registered is ignored.
		try { unregisterReceiver(mReinitialiseServiceBroadcastReceiver); } catch (Exception e) { /* Do nothing */ }
		registerReceiver(mReinitialiseServiceBroadcastReceiver, new IntentFilter(REINITIALISE_SERVICE_ACTION));
		
		// Registered without a try, unlike the remote settings receiver; shutdown later
		// unregisters this and the reinitialise receiver.
		registerReceiver(mShutdownBroadcastReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
		
		// With true, a heartbeat scheduler created inside this reinit is rescheduled a second time
		// at its end.
		reinit(true);
		
	    if (MccServiceSettings.getHttpSchedulerEnabled(this)) {
	    	mHttpScheduler = new MccServiceHttpScheduler(this);
	    	// The first data send is scheduled 9000 ms after creation.
	    	mHttpScheduler.scheduleSendData(9000L);
	    } else {
			BralatroTools.log(getClass().getName(), "HTTP scheduler disabled");
	    }
	    
	    // Uses the same HTTP scheduler setting as data sending, so settings refresh and data
	    // sending are on or off together.
	    if (MccServiceSettings.getHttpSchedulerEnabled(this)) {
		    mRemoteSettingsHttpScheduler = new MccServiceRemoteSettingsHttpScheduler(this);
		    mRemoteSettingsHttpScheduler.scheduleRefresh();
		    
		    try {
		    	// A remote settings update calls reinit(true) through this receiver, so changed
		    	// settings switch components on or off without waiting for another trigger.
		    	registerReceiver(mRemoteSettingsUpdatedBroadcastReceiver, new IntentFilter("com.bralatro.mcc.api.REMOTE_SETTINGS_UPDATED_ACTION"));
		    } catch (Exception e) { /* No need to log */ }
	    }
		
	}

	/*
	 * Restore the state of the various components
	 */
	 
    public void reinit(boolean settingsChanged) {
		
		// Reads the gating values once at the start; the same values are used for the whole call,
		// so a setting changed mid-call takes effect only at the next reinit. settingsChanged only
		// decides whether an existing heartbeat is rescheduled at the end.
		boolean backgroundMonitoringDisabled = MccServiceSettings.isMonitoringDisabled(this);
		boolean isSleeping = MccServiceSettings.isSleeping(this);
		RegistrationManager rm = RegistrationManager.getInstance(this);
		RegistrationDetails regDetails = rm.getRegistrationDetails();
		
		// Refreshes without forcing, so the notification appears if missing, or is hidden if
		// monitoring is disabled, before any component changes.
		refreshServiceNotification(false);
		
		// A blacklisted handset turns off most collectors, monitors and the test scheduler, but
		// the wifi monitor, quest scheduler and broadcast message scheduler do not check it.
		boolean handsetIsBlacklisted = MccServiceSettings.isHandsetBlacklisted(this);
		if (handsetIsBlacklisted) {
			BralatroTools.logWarning(getClass().getName(), "Handset "+Build.MANUFACTURER+"/"+Build.MODEL+" is BLACKLISTED!");
		}
		
		// Either coarse or fine location is enough; without both, the monitoring branch is skipped
		// and running components are shut down in the else branch.
		boolean hasLocationPermissions = hasRequiredLocationPermissions(this);
		if (!hasLocationPermissions) {
			BralatroTools.logWarning(getClass().getName(), "Location permission have not been granted, background monitoring disabled");
		}
		
		// Only perform monitoring if location permission granted, not disabled, not sleeping and registered
		if (hasLocationPermissions && !backgroundMonitoringDisabled && !isSleeping && rm.isRegistered()) {
			
			// The system listener is reinitialised on every pass through this branch, even when no
			// component changes.
			mDataCollectorSystemListener.reinit();
			
			// Cancel any timers
			if (mBackgroundReminderScheduler != null) {
				mBackgroundReminderScheduler.shutdown();
				mBackgroundReminderScheduler = null;
			}
			
			// Start system listeners
			
			if (MccServiceSettings.getCollectAutoAlerts(this) && !handsetIsBlacklisted && AlertCollector.hasRequiredPermissions(this)) {
				if (mAlertCollector == null) {
					BralatroTools.log(getClass().getName(), "Turning ON alert collector");
					mAlertCollector = new AlertCollector(this);
					mAlertCollector.setListener(this);
					mDataCollector.setAlertCollector(mAlertCollector);
				}
			} else {
				// The alert and call collectors are dropped without a shutdown call, unlike the
				// monitors below.
				if (mAlertCollector != null) {
					BralatroTools.log(getClass().getName(), "Turning OFF alert collector");
					mAlertCollector = null;
					mDataCollector.setAlertCollector(null);
				}
			}

			if (MccServiceSettings.getCollectCallEvents(this) && !handsetIsBlacklisted && CallCollector.hasRequiredPermissions(this)) {
				if (mCallCollector == null) {
					BralatroTools.log(getClass().getName(), "Turning ON call collector");
					mCallCollector = new CallCollector(this);
					mCallCollector.setListener(this);
					mDataCollector.setCallCollector(mCallCollector);
				}
			} else {
				if (mCallCollector != null) {
					BralatroTools.log(getClass().getName(), "Turning OFF call collector");
					mCallCollector = null;
					mDataCollector.setCallCollector(null);
				}
			}

			if (MccServiceSettings.getDataMonitorEnabled(this) && !handsetIsBlacklisted && DataMonitorManager.hasRequiredPermissions(this)) {
				if (mDataMonitorManager == null) {
					BralatroTools.log(getClass().getName(), "Turning ON data monitor");
					mDataMonitorManager = new DataMonitorManager(this);
				}
			} else {
				if (mDataMonitorManager != null) {
					BralatroTools.log(getClass().getName(), "Turning OFF data monitor");
					mDataMonitorManager.shutdown();
					mDataMonitorManager = null;
				}
			}

			// The SMS monitor, unlike the other monitors, needs an explicit start after
			// construction.
			if (MccServiceSettings.getSmsMonitorEnabled(this) && !handsetIsBlacklisted  && SmsMonitor.hasRequiredPermissions(this)) {
				if (mSmsMonitor == null) {
					BralatroTools.log(getClass().getName(), "Turning ON SMS monitor");
					mSmsMonitor = new SmsMonitor(this);
					mSmsMonitor.start();
				}
			} else {
				if (mSmsMonitor != null) {
					BralatroTools.log(getClass().getName(), "Turning OFF SMS monitor");
					mSmsMonitor.shutdown();
					mSmsMonitor = null;
				}
			}
			
			// The session monitor has no permission check, only the setting and the blacklist.
			if (MccServiceSettings.getDataSessionMonitorEnabled(this) && !handsetIsBlacklisted) {
				if (mSessionMonitor == null) {
					BralatroTools.log(getClass().getName(), "Turning ON data session monitor");
					mSessionMonitor = new SessionMonitor(this);
				}
			} else {
				if (mSessionMonitor != null) {
					BralatroTools.log(getClass().getName(), "Turning OFF data session monitor");
					mSessionMonitor.shutdown();
					mSessionMonitor = null;
				}
			}

			if (MccServiceSettings.getRoamingMonitorEnabled(this) && !handsetIsBlacklisted && RoamingMonitor.hasRequiredPermissions(this)) {
				if (mRoamingMonitor == null) {
					BralatroTools.log(getClass().getName(), "Turning ON roaming monitor");
					mRoamingMonitor = new RoamingMonitor(this);
				}
			} else {
				if (mRoamingMonitor != null) {
					BralatroTools.log(getClass().getName(), "Turning OFF roaming monitor");
					mRoamingMonitor.shutdown();
					mRoamingMonitor = null;
				}
			}

			// Uses the settings getter that takes no context, and ignores the blacklist.
			if (MccServiceSettings.getWifiManagerEnabled() && WifiMonitorManager.hasRequiredPermissions(this)) {
				if (mWifiMonitorManager == null) {
					BralatroTools.log(getClass().getName(), "Turning ON wifi monitor");
					mWifiMonitorManager = new WifiMonitorManager(this);
				}
			} else {
				if (mWifiMonitorManager != null) {
					BralatroTools.log(getClass().getName(), "Turning OFF wifi monitor");
					mWifiMonitorManager.shutdown();
					mWifiMonitorManager = null;
				}
			}
			
			// Quests also need the registered MSISDN to be on the whitelist; the first retrieval
			// runs 5000 ms after the scheduler is created.
			if (MccServiceSettings.getQuestEnabled(this) && Quests.isMsisdnInWhitelist(regDetails.getMsisdn())) {
				if (mQuestHttpScheduler == null) {
					BralatroTools.log(getClass().getName(), "Turning ON quest scheduler");
					mQuestHttpScheduler = new QuestHttpScheduler(this);
					mQuestHttpScheduler.scheduleQuestRetrieval(5000);
				}
			} else {
				if (mQuestHttpScheduler != null) {
					BralatroTools.log(getClass().getName(), "Turning OFF quest scheduler");
					mQuestHttpScheduler.shutdown();
					mQuestHttpScheduler = null;
				}
			}
			
			// Depends on the setting alone; its first retrieval also runs 5000 ms after creation.
			if (MccServiceSettings.getBroadcastMessagingEnabled(this)) {
				if (mBroadcastMessageHttpScheduler == null) {
					BralatroTools.log(getClass().getName(), "Turning ON broadcast message scheduler");
					mBroadcastMessageHttpScheduler = new BroadcastMessageHttpScheduler(this);
					mBroadcastMessageHttpScheduler.scheduleBroadcastMessageRetrieval(5000);
				}
			} else {
				if (mBroadcastMessageHttpScheduler != null) {
					BralatroTools.log(getClass().getName(), "Turning OFF broadcast message scheduler");
					mBroadcastMessageHttpScheduler.shutdown();
					mBroadcastMessageHttpScheduler = null;
				}
			}
			
			// rescheduleHeartbeat is called right after creation to start the first cycle.
			if (MccServiceSettings.getHeartbeatSchedulerEnabled(this) && !handsetIsBlacklisted) {
				if (mHeartbeatScheduler == null) {
					BralatroTools.log(getClass().getName(), "Turning ON heartbeat scheduler");
					mHeartbeatScheduler = new HeartbeatScheduler(this);
					mHeartbeatScheduler.rescheduleHeartbeat();
				}
			} else {
				if (mHeartbeatScheduler != null) {
					BralatroTools.log(getClass().getName(), "Turning OFF heartbeat scheduler");
					mHeartbeatScheduler.shutdown();
					mHeartbeatScheduler = null;
				}
			}
			
			// start any scheduled test script
			String scheduledTestScript = MccServiceSettings.getScheduledTestScript(this);
			// A null or empty stored script, or a blacklisted handset, shuts the test scheduler
			// down.
			if (scheduledTestScript != null && scheduledTestScript.length() > 0 && !handsetIsBlacklisted)
			{
				// Starts the script processor when idle; when it is already running, a stored
				// script differing from the running XML forces a restart, while a null current XML
				// is treated as unchanged.
				if (!mScriptProcessorManager.isRunning())
				{
					BralatroTools.log(getClass().getName(), "Starting test scheduler");
					mScriptProcessorManager.start(true, null);
				} else {
					// scheduler running already, check for modifications
					String currentScriptXml = mScriptProcessorManager.getCurrentTestXml();
					if (currentScriptXml!= null && !currentScriptXml.equals(scheduledTestScript)) {
						BralatroTools.log(getClass().getName(), "Scheduled test script modified, forcing restart");
						mScriptProcessorManager.forceRestart();
					} else {
						BralatroTools.log(getClass().getName(), "Scheduled test script unchanged");
					}
				}
			} else {
				BralatroTools.log(getClass().getName(), "Scheduled test script empty (or handset is blacklisted), stopping test script scheduler"); 
				mScriptProcessorManager.shutdown();
			}
			
			// process any alerts remaining on the queue (unless the HTTP thread is running)
			AlertQueue aq = AlertQueue.getInstance(this);
			// Alerts still waiting for a location are moved into the event queue only when no HTTP
			// refresh is in progress, and both queues are saved only when processQueue reports a
			// change.
			if (aq.size() > 0) {
				if (mHttpScheduler == null || !mHttpScheduler.isRefreshing()) {
					EventQueue eq = EventQueue.getInstance(this);
					if (aq.processQueue(this, eq)) {
						eq.saveQueue(this);
						aq.saveQueue(this);
					}
				}
			}
			
			// reschedule heartbeat if present
			if (settingsChanged) {
				if (mHeartbeatScheduler != null) {
					mHeartbeatScheduler.rescheduleHeartbeat();
				}
			}
			
		} else {
			
			// Monitoring is not allowed: every optional collector, monitor and scheduler is shut
			// down and nulled, while the test scheduler, route tracker and reminder depend on
			// which condition stopped monitoring.
			if (mAlertCollector != null) {
				BralatroTools.log(getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF alert collector");
				mAlertCollector = null;
				mDataCollector.setAlertCollector(null);
			}
			
			if (mCallCollector != null) {
				BralatroTools.log(getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF call collector");
				mCallCollector = null;
				mDataCollector.setCallCollector(null);
			}
			
			if (mDataMonitorManager != null) {
				BralatroTools.log(getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF data monitor");
				mDataMonitorManager.shutdown();
				mDataMonitorManager = null;
			}

			if (mSessionMonitor != null) {
				BralatroTools.log(getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF data session monitor");
				mSessionMonitor.shutdown();
				mSessionMonitor = null;
			}
			
			if (mSmsMonitor != null) {
				BralatroTools.log(getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF SMS monitor");
				mSmsMonitor.shutdown();
				mSmsMonitor = null;
			}

			if (mRoamingMonitor != null) {
				BralatroTools.log(getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF roaming monitor");
				mRoamingMonitor.shutdown();
				mRoamingMonitor = null;
			}
			
			if (mWifiMonitorManager != null) {
				BralatroTools.log(getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF wifi monitor");
				mWifiMonitorManager.shutdown();
				mWifiMonitorManager = null;
			}
			
			if (mHeartbeatScheduler != null) {
				BralatroTools.log(getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF heartbeat monitor");
				mHeartbeatScheduler.shutdown();
				mHeartbeatScheduler = null;
			}
			
			if (mQuestHttpScheduler != null) {
				BralatroTools.log(getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF quest scheduler");
				mQuestHttpScheduler.shutdown();
				mQuestHttpScheduler = null;
			}
			
			if (mBroadcastMessageHttpScheduler != null) {
				BralatroTools.log(getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF broadcast messaging scheduler");
				mBroadcastMessageHttpScheduler.shutdown();
				mBroadcastMessageHttpScheduler = null;
			}
			
			// if the scheduler is running, unschedule (stop triggering) the tests
			if (!hasLocationPermissions || backgroundMonitoringDisabled || MccServiceSettings.isSleepingDueToBattery(this)) {
				if (mScriptProcessorManager != null && mScriptProcessorManager.isRunning()) {
					BralatroTools.log(getClass().getName(), "Disabled/Sleeping/Not registered, turning off background test scheduler");
					mScriptProcessorManager.shutdown();
				}	
			}
			
			// Only an explicit disable stops route recording and starts the reminder at 1,800,000
			// ms (30 minutes); a sleeping or unregistered state cancels any reminder instead.
			if (backgroundMonitoringDisabled) {
				if (mRouteTrackerManager.isRecording()) {
					BralatroTools.log(getClass().getName(), "Disabled, stopping recording route.");
					mRouteTrackerManager.stopRecording(true, 3);
				}
				if (mBackgroundReminderScheduler == null) {
					mBackgroundReminderScheduler = new MccServiceReminderScheduler(this);
					mBackgroundReminderScheduler.schedule(1800000L);
				}
			} else {
				if (mBackgroundReminderScheduler != null) {
					mBackgroundReminderScheduler.shutdown();
					mBackgroundReminderScheduler = null;
				}
			}	

		}
	}
	
	/**
	 * Method to 'shutdown'/'stop' this service and release any references.
	 */
	public void shutdown() {
		
		// Hides the notification first so stopForeground runs even if a component shutdown throws.
		// All component shutdowns share one try, so an exception skips the rest of that list and
		// the receiver unregistering, and is logged. Only the quest, broadcast and reminder
		// schedulers are nulled; the other fields keep their references.
		hideServiceNotification();
		
		try {
			// Shutdown components
			if (mAlertCollector != null) {
				// The alert collector is given the data collector's current snapshot when it shuts
				// down.
				mAlertCollector.shutdown(getDataCollector().getCurrentStateSnapshot());
			}
			if (mDataCollectorSystemListener != null) {
				mDataCollectorSystemListener.shutdown();
			}
			if (mHttpScheduler != null) {
				mHttpScheduler.shutdown();
			}
			if (mRemoteSettingsHttpScheduler != null) {
				mRemoteSettingsHttpScheduler.shutdown();
			}
			if (mDataMonitorManager != null) {
				mDataMonitorManager.shutdown();
			}
			if (mAlertLocationManager != null) {
				mAlertLocationManager.shutdown();
			}
			if (mManualLocationManager != null) {
				mManualLocationManager.shutdown();
			}
			if (mRouteTrackerManager != null) {
				mRouteTrackerManager.shutdown();
			}
			if (mHeartbeatScheduler != null) {
				mHeartbeatScheduler.shutdown();
			}
			if (mDataMonitorManager != null) {
				mDataMonitorManager.shutdown();
			}
			if (mSessionMonitor != null) {
				mSessionMonitor.shutdown();
			}
			if (mSmsMonitor != null) {
				mSmsMonitor.shutdown();
			}
			if (mRoamingMonitor != null) {
				mRoamingMonitor.shutdown();
			}
			if (mWifiMonitorManager != null) {
				mWifiMonitorManager.shutdown();
			}
			if (mScriptProcessorManager != null) {
				mScriptProcessorManager.shutdown();
			}
			if (mQuestHttpScheduler != null) {
				mQuestHttpScheduler.shutdown();
				mQuestHttpScheduler = null;
			}
			if (mBroadcastMessageHttpScheduler != null) {
				mBroadcastMessageHttpScheduler.shutdown();
				mBroadcastMessageHttpScheduler = null;
			}
			if (mBackgroundReminderScheduler != null) {
				mBackgroundReminderScheduler.shutdown();
				mBackgroundReminderScheduler = null;
			}
			
			// The SMS queue is a process-wide instance and is shut down together with this
			// service.
			SmsQueue smsQueue = SmsQueue.getInstance(this);
			smsQueue.shutdown(this);
			
			// Cancel notification
			hideServiceNotification();

			// Unregister receivers
			unregisterReceiver(mReinitialiseServiceBroadcastReceiver);
			unregisterReceiver(mShutdownBroadcastReceiver);
			
			// Reset sending timestamps
			MccServiceHttpThread.resetLastSendingTimestamp(this);
			MccServiceRemoteSettingsHttpThread.resetLastSendingTimestamp(this);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		
		// In its own try because this receiver is registered only when the HTTP scheduler is
		// enabled, so unregistering can throw.
		try {
			unregisterReceiver(mRemoteSettingsUpdatedBroadcastReceiver);
		} catch (Exception e) {
			// Nothing to do
		}
	}
	
	/**
	 * Stores the details and then forces the notification to be hidden and recreated, unlike
	 * onStartCommand, which refreshes without forcing.
	 */
	@Deprecated
	public void displayNotification(Intent i, String title, String text, int iconResId, int priority)
	{
		setupServiceNotification(i, title, text, iconResId, priority);
		refreshServiceNotification(true);
	}

	/**
	 * Method to store details for the service notification which will be displayed later 
	 * (e.g. using {@code refreshServiceNotification}). 
	 * @param i
	 * @param title
	 * @param text
	 * @param iconResId
	 * @param priority
	 */
	public void setupServiceNotification(Intent i, String title, String text, int iconResId, int priority) {
		// Only stores the values; nothing is shown until refreshServiceNotification or
		// showServiceNotification runs.
		mNotificationIntent = i;
		mNotificationTitle = title;
		mNotificationText = text;
		mNotificationIcon = iconResId;
		mNotificationPriority = priority;
	}
	
	/**
	 * Method to (re)display the service notification to the user. The method will hide and
	 * (re)display the notification if {@code forceRefresh} is set to true. If {@code forceRefresh}
	 * is set to false, the notification is only 'refreshed' (i.e. it won't be recreated if it is
	 * already visible, although if it isn't, it will be made visible). The notification is hidden
	 * if background monitoring is disabled.
	 * @param forceRefresh 
	 */
	public void refreshServiceNotification(boolean forceRefresh) {
		// We check if background monitoring is disabled
		boolean disabled = MccServiceSettings.isMonitoringDisabled(this);
		// Disabled monitoring wins over forceRefresh: the notification is hidden either way.
		if (disabled) {
			hideServiceNotification();
		} else {
			if (forceRefresh) {
				hideServiceNotification();
			}
			showServiceNotification();
		}
	}
	
	/**
	 * Method to hide the service notification that is currently visible.
	 */
	public void hideServiceNotification() {
		// Cancels the notification and leaves the foreground with removal, then clears the flag so
		// showServiceNotification can run again.
		if (mServiceIsInForeground) {
			NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(SERVICE_NOTIFICATION_ID);
			stopForeground(true);
			mServiceIsInForeground = false;
		}
	}

	/**
	 * Method to display the service notification and put the service in the foreground. The id of
	 * this notification is defined in {@code SERVICE_NOTIFICATION_ID}. Nothing is done if the service
	 * is already in the foreground (checked using {@code mServiceIsInForeground}) or if the
	 * notification details haven't been set up.
	 */
	public void showServiceNotification() {
		
		// A local copy of the field is used for the guard below; the field itself is written
		// through this.
		boolean mServiceIsInForeground = this.mServiceIsInForeground;
		
		try {
			
			// Title, text and intent must all be set; a missing icon is allowed.
			if (!mServiceIsInForeground && mNotificationTitle != null && mNotificationText != null && mNotificationIntent != null) {
				
				// API 11 and above use the framework builder; earlier versions try the support
				// library builder, then the old Notification constructor through reflection.
				if (Build.VERSION.SDK_INT >= 11) {
					
					Notification.Builder builder = new Notification.Builder(this);
					builder.setContentTitle(mNotificationTitle);
					builder.setContentText(mNotificationText);
					if (mNotificationIcon != 0) {
						builder.setSmallIcon(mNotificationIcon);
					}				
					builder.setWhen(System.currentTimeMillis());
					builder.setOngoing(true);
					builder.setAutoCancel(false);
					builder.setContentIntent(PendingIntent.getActivity(this, 0, mNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
					// On API 16 and above only the five known priority constants pass through; any
					// other stored value is shown at PRIORITY_DEFAULT.
					if (Build.VERSION.SDK_INT >= 16) {
						if (mNotificationPriority == Notification.PRIORITY_MIN) {
							builder.setPriority(Notification.PRIORITY_MIN);
						} else if (mNotificationPriority == Notification.PRIORITY_HIGH) {
							builder.setPriority(Notification.PRIORITY_HIGH);
						} else if (mNotificationPriority == Notification.PRIORITY_LOW) {
							builder.setPriority(Notification.PRIORITY_LOW);
						} else if (mNotificationPriority == Notification.PRIORITY_MAX) {
							builder.setPriority(Notification.PRIORITY_MAX);
						} else {
							builder.setPriority(Notification.PRIORITY_DEFAULT);
						}
						startForeground(SERVICE_NOTIFICATION_ID, builder.build());
					} else if (Build.VERSION.SDK_INT >= 11) {
						// On API 11 to 15 getNotification is used, since build only exists from
						// API 16.
						startForeground(SERVICE_NOTIFICATION_ID, builder.getNotification());
					}
					
					this.mServiceIsInForeground = true;
					
				} else {
					
					// Do we support NotificationCompat?
					try {
						
						// Class.forName either returns the class or throws, so a missing support
						// library ends in the catch below.
						if (Class.forName("android.support.v4.app.NotificationCompat") != null) {
							
							// Yes, so lets just create a basic one
							NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
							builder.setContentTitle(mNotificationTitle);
							builder.setContentText(mNotificationText);
							if (mNotificationIcon != 0) {
								builder.setSmallIcon(mNotificationIcon);
							}				
							builder.setWhen(System.currentTimeMillis());
							builder.setOngoing(true);
							builder.setAutoCancel(false);
							builder.setContentIntent(PendingIntent.getActivity(this, 0, mNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
							if (Build.VERSION.SDK_INT >= 16) {
								// In this path the stored priority is passed to the builder
								// without the constant check used above.
								builder.setPriority(mNotificationPriority);
							}
							startForeground(SERVICE_NOTIFICATION_ID, builder.build());
							
							this.mServiceIsInForeground = true;
							
						} else {
							
							// No. Let's try Notification with reflections
							
							Notification notification = new Notification(mNotificationIcon, mNotificationTitle, System.currentTimeMillis());
							notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
							PendingIntent contentIntent;
							if (mNotificationIntent != null) {
								contentIntent = PendingIntent.getActivity(this, 0, mNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							} else {
								contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0); 
							}
							
							// Use reflection to try set setLatestEventInfo(Context, CharSequence, CharSequence, PendingIntent)
							
							try {
								// setLatestEventInfo is found by reflection; if lookup or
								// invocation fails, the service stays out of the foreground
								// without any log.
								Method m = notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
								m.invoke(notification, this, mNotificationTitle, mNotificationText, contentIntent);
								startForeground(SERVICE_NOTIFICATION_ID, notification);
								
								this.mServiceIsInForeground = true;
							} catch (Exception e) {}
							
						}
						
					} catch (Exception e) {
						// NotificationCompat is not available
					}
					
				}
				
			}
		} catch (Exception e) {
			// Any failure while building or starting the notification leaves the flag false, so a
			// later refresh tries again.
			this.mServiceIsInForeground = false;
		}
	}

	/**
	 * Convenience method to retrieve the most recent snapshot of data from the {@link DataCollector}.
	 * @return
	 */
	public DataCollection getCurrentStateSnapshot()
	{
		// Both snapshot getters delegate to mDataCollector, which is set only once onCreate passes
		// the permission check.
		return mDataCollector.getCurrentStateSnapshot();
	}
	
	public DataCollection getCurrentState()
	{
		return mDataCollector.getCurrentState();
	}

	/**
	 * Convenience method to encapsulate basic tasks for data sending, namely starting
	 * the HTTP refresh and sending any queued SMS messages.
	 */
	public void sendData() {
		sendData(true);
	}

	/**
	 * With ignoreBackgroundMonitoringDisabled false and monitoring disabled, only a registration
	 * check runs; otherwise a full HTTP refresh starts and queued SMS messages are sent. The
	 * no-argument overload passes true, so it always takes the full path.
	 */
	public void sendData(boolean ignoreBackgroundMonitoringDisabled) {
		
		boolean backgroundMonitoringDisabled = MccServiceSettings.isMonitoringDisabled(this);
		
		if (backgroundMonitoringDisabled && !ignoreBackgroundMonitoringDisabled) {
			
			performRegistrationCheck();
			
		} else {
	
			// make sure HTTP thread is running
			performHttpRefresh();
					
			// send any queued SMS messages
			Thread t = new Thread() {
	
				@Override
				public void run() {
	
					try {
	
						SmsQueue smsQueue = SmsQueue.getInstance(getApplicationContext());
	
						if (!smsQueue.isEmpty()) {
							smsQueue.sendQueue(getApplicationContext());
						}
	
					} catch (Exception e) {
					}
				}
			};
			t.start();
			
		}
		
	}
	
	public void performRegistrationCheck() {
		performRegistrationCheck(false);
	}
	
	public void performScheduledRegistrationCheck() {
		performRegistrationCheck(true);
	}
	
	/**
	 * Starts the HTTP intent service in registration-check-only mode unless it is already running.
	 * If startService returns null, meaning the service component was not found, a
	 * MccServiceHttpThread is started instead unless one is running; the scheduled flag travels in
	 * the intent extra or the thread constructor.
	 */
	private void performRegistrationCheck(boolean isScheduledRegistrationCheck) {
		// Only send data if we aren't already running
		if (!MccServiceHttpIntentService.isRunning()) {
        	Intent i = new Intent(this, MccServiceHttpIntentService.class);
			i.putExtra("perform_registration_check_only", true);
			i.putExtra("is_scheduled_http_refresh_extra", isScheduledRegistrationCheck);
        	if (startService(i) == null) {
        		if (!MccServiceHttpThread.isRunning) {
	        		// Can't start intent, backup method is to create new thread
	        		MccServiceHttpThread t = new MccServiceHttpThread(this, true, isScheduledRegistrationCheck);
	        		t.start();
        		}
        	}
		}
    }
	
	public void performHttpRefresh() {
		performHttpRefresh(false);
	}
	
	public void performScheduledHttpRefresh() {
		performHttpRefresh(true);
	}
	
	/**
	 * Same start-or-fallback path as performRegistrationCheck, without the registration-only
	 * extra, so the intent service does a full refresh; the fallback thread's second argument is
	 * false here and true for registration checks.
	 */
	private void performHttpRefresh(boolean isScheduledHttpRefresh) {
		// Only send data if we aren't already running
		if (!MccServiceHttpIntentService.isRunning()) {
        	Intent i = new Intent(this, MccServiceHttpIntentService.class);
			i.putExtra("is_scheduled_http_refresh_extra", isScheduledHttpRefresh);
        	if (startService(i) == null) {
        		if (!MccServiceHttpThread.isRunning) {
	        		// Can't start intent, backup method is to create new thread
	        		MccServiceHttpThread t = new MccServiceHttpThread(this, false, isScheduledHttpRefresh);
	        		t.start();
        		}
        	}
		}
    }
	
	public void performSettingsRefresh() {
		performSettingsRefresh(false);
	}
	
	public void performScheduledSettingsRefresh() {
		performSettingsRefresh(true);
	}
	
	/**
	 * Same start-or-fallback path for the remote settings intent service and thread, each guarded
	 * by its own running flag.
	 */
	private void performSettingsRefresh(boolean isScheduledSettingsCheck) {
		// Only refresh settings if we aren't already running
		if (!MccServiceRemoteSettingsHttpIntentService.isRunning()) {
        	Intent i = new Intent(this, MccServiceRemoteSettingsHttpIntentService.class);
			i.putExtra("is_scheduled_settings_check_extra", isScheduledSettingsCheck);
        	if (startService(i) == null) {
        		if (!MccServiceRemoteSettingsHttpThread.isRunning) {
	        		// Can't start intent, backup method is to create new thread
	        		MccServiceRemoteSettingsHttpThread t = new MccServiceRemoteSettingsHttpThread(this, isScheduledSettingsCheck);
	        		t.start();
        		}
        	}
		}		
	}
	
	/**
	 * Reports only the intent service's running flag, not the fallback thread's.
	 */
	public boolean isRefreshing() {
		return MccServiceHttpIntentService.isRunning();
	}
	
	/**
	 * Does nothing while the broadcast message scheduler is switched off; refreshQuests below
	 * behaves the same for the quest scheduler.
	 */
	public void refreshBroadcastMessages() {
		if (mBroadcastMessageHttpScheduler != null) {
			mBroadcastMessageHttpScheduler.performHttpRefresh();
		}
	}
	
    public void refreshSettings() {
    	performSettingsRefresh();
    }

	public void refreshQuests() {
		if (mQuestHttpScheduler != null) {
			mQuestHttpScheduler.performHttpRefresh();
		}
	}
	
	/**
	 * Compares the SIM's IMSI with the one stored at registration, counting one null and one
	 * non-null as a change. For example stored null and SIM "x" gives true, while both null gives
	 * false. In incognito mode, or if anything throws, it returns false.
	 */
	public static boolean hasSimChanged(Context c) {
		try {
			
			if (!MccServiceSettings.getIncognitoModeEnabled()) {
				String simImsi = MccServiceSettings.getImsi(c);
				RegistrationDetails rd = RegistrationManager.getInstance(c).getRegistrationDetails();
				return (simImsi == null && rd.getImsi() != null || simImsi != null && rd.getImsi() == null || simImsi != null && rd.getImsi() != null && !simImsi.equals(rd.getImsi()));
			}	
		} catch (Exception e) {
			// Nothing to do
		}
		return false;
	}
	
	public boolean hasSimChanged() {
		return hasSimChanged(this);
	}
	
	public void notifySimChanged() {
		notifySimChanged(this);
	}

	/**
	 * Sends the current IMSI as a local broadcast; any failure is ignored.
	 */
	public static void notifySimChanged(Context c) {
		try {
			String simImsi = MccServiceSettings.getImsi(c);
			Intent i = new Intent(SIM_CARD_CHANGED_ACTION);
			i.putExtra("imsi", simImsi);
			BralatroTools.sendLocalBroadcast(c, i);
		} catch (Exception e) {
			// Nothing to do
		}
	}
	
	/**
	 * Runs reinit without forcing a heartbeat reschedule, then, unless sleeping, reinitialises the
	 * system listener before refreshing the data collector so the refresh reads from up-to-date
	 * listeners. Exceptions from those two steps are logged, not thrown.
	 */
	public void pingService() {
		
		reinit(false);
		
		boolean isSleeping = MccServiceSettings.isSleeping(this);
		if (!isSleeping) {
			try {
				// make sure the system listener is reinitialised before refreshing the data collector
				mDataCollectorSystemListener.reinit();
				mDataCollector.refresh();
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
			}
		}
		
	}

	/**
	 * These three are kept for older callers and always return false without scheduling anything.
	 */
	@Deprecated
	public boolean scheduleSettingsRefresh() {
		return false; // Not supported now
	}

	@Deprecated
	public boolean scheduleNormalQueueFlush() {
		return false; // Not supported now
	}

	@Deprecated
	public boolean scheduleFrequentQueueFlush(long interval) {
		return false; // Not supported now
	}
	
	/**
	 * Called by the system when the service stops; all cleanup happens in shutdown.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		BralatroTools.log(getClass().getName(), "Shutting down MccService");
		
		shutdown();
	}
	
	/**
	 * Get reference to our {@link DataCollector}
	 * @return
	 */
	public DataCollector getDataCollector() {
		return mDataCollector;
	}
    
    public DataCollectorSystemListener getDataCollectorSystemListener() {
    	return mDataCollectorSystemListener;
    }
	
	public DataMonitorManager getDataMonitorManager() {
		return mDataMonitorManager;
	}
	
	public AlertCollector getAlertCollector() {
		return mAlertCollector;
	}
	
	public CallCollector getCallCollector() {
		return mCallCollector;
	}
	
	public RouteTrackerManager getRouteTrackerManager() {
		return mRouteTrackerManager;
	}
	
	public ScriptProcessorManager getScheduledTestManager() {
		return mScriptProcessorManager;
	}
	
	public SmsMonitor getSmsMonitor() {
		return mSmsMonitor;
	}
	
	public SessionMonitor getSessionMonitor() {
		return mSessionMonitor;
	}
	
	// Implement DataCollectorListener interface
	@Override
	public void dataCollectorChanged() {
		// Send a general state change broadcast
		BralatroTools.sendLocalBroadcast(this, new Intent(DATA_COLLECTOR_UPDATED_ACTION));
	}

	@Override
	public void dataCollectorSignalStrengthChanged() {
		// Send a general state change broadcast
		BralatroTools.sendLocalBroadcast(this, new Intent(SIGNAL_STRENGTH_CHANGE_ACTION));
	}

	@Override
	public void dataCollectorServiceStateChanged() {
		// Send a general state change broadcast
		BralatroTools.sendLocalBroadcast(this, new Intent(SERVICE_STATE_CHANGE_ACTION));
	}

	@Override
	public void dataCollectorCellChanged() {
		// Send a general state change broadcast
		BralatroTools.sendLocalBroadcast(this, new Intent(CELL_CHANGE_ACTION));
	}

	/**
	 * The new call state argument is not forwarded in the broadcast.
	 */
	@Override
	public void dataCollectorCallStateChanged(int newCallState) {
		// Send a general state change broadcast
		BralatroTools.sendLocalBroadcast(this, new Intent(CALL_STATE_CHANGE_ACTION));
	}

	@Override
	public void dataCollectorBatteryStateChanged() {
		// Send a general state change broadcast
		BralatroTools.sendLocalBroadcast(this, new Intent(BATTERY_STATE_CHANGE_ACTION));
	}

	/**
	 * The alert queue sees the new location first and is saved only when locationUpdated reports a
	 * change, then listeners receive the Location in "location". Exceptions are logged, so a queue
	 * failure also skips the broadcast.
	 */
	@Override
	public void dataCollectorLocationChanged(Location l) {
		
		try {
		
			AlertQueue aq = AlertQueue.getInstance(this);
			if (aq.locationUpdated(l)) {
				aq.saveQueue(this);
			}
			
			Intent i = new Intent(LOCATION_CHANGED_ACTION);
			i.putExtra("location", l);
			
			// Send a general state change broadcast
			BralatroTools.sendLocalBroadcast(this, i);
			
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	/**
	 * Decides whether a starting alert needs a fresh location. Airplane mode, an unregistered
	 * device, an event already valid to enqueue, a call alert (type 6), GPS for alerts turned off,
	 * or roaming all return early. Otherwise a Timer fires after ALERT_DURATION_THRESHOLD plus
	 * 2000 ms and starts an alert location refresh only if that alert type is still running.
	 */
	@Override
	public void alertEventStarted(AlertEvent event, final int alertType) {
		
		try {
		
			BralatroTools.log(getClass().getName(), "alertEventStarted: "+event.getTypeString());
			
			// If airplane mode is active, then don't do anything here
			if (BralatroTools.inAirplaneMode(this)) {
				BralatroTools.log(getClass().getName(), "Airplane mode active, ignoring alert start");
				return;
			}
			
			final RegistrationManager rm = RegistrationManager.getInstance(this);
			final RegistrationDetails regDetails = rm.getRegistrationDetails();
			
			if (!regDetails.isRegistered()) {
				BralatroTools.log(getClass().getName(), "Device is not registered, ignoring alert start");
				return;
			}
			
			// We check if we need to start location services (alert type 6 is a call alert)
			if (!event.isValidToEnqueue() && alertType != 6) {
				
				if (!MccServiceSettings.getUseGpsForAutoAlerts(this)) {
					BralatroTools.log(getClass().getName(), "GPS for auto alerts disabled, skipping location refresh");
					return; // Disabled
				}
				
				if (MccServiceSettings.isUserRoaming(this)) {
					BralatroTools.log(getClass().getName(), "User is roaming, skipping location refresh");
					return; // Device is roaming
				}
			} else {
				// Latest location is a good one OR is a call event
				BralatroTools.log(getClass().getName(), "Alert location is recent (or call alert), skipping location refresh");
				return;
			}
			
			/*
			 * If we reach here, then we need to perform a refresh on the GPS location
			 */
			
			// Implemented a timerTask to perform a check in ALERT_DURATION_THRESHOLD + 2000ms
			
			Timer t = new Timer();
			// The Timer thread posts to the main looper, so the running check and the location
			// refresh execute on the main thread rather than the Timer's.
			t.schedule(new TimerTask() {
				
				@Override
				public void run() {
					
					Handler handler = new Handler(getMainLooper());
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							
							BralatroTools.log(getClass().getName(), "Checking if location services need starting for alert type "+alertType);
							
							if (mAlertCollector != null && mAlertCollector.hasAlertStarted(alertType)) {
								
								BralatroTools.log(getClass().getName(), "Alert type "+alertType+" still running, starting location service");
								
								// Uses the shared alert timeout and 3, the same arguments as the
								// refreshes in alertEventEnded.
								mAlertLocationManager.refreshLocation(MccServiceSettings.ALERT_LOCATION_REFRESH_TIMEOUT, 3);
								
							} else {
								BralatroTools.log(getClass().getName(), "Alert type "+alertType+" not running, skipping location refresh");
							}
						}
					});
				}
			}, MccServiceSettings.ALERT_DURATION_THRESHOLD+2000);
		
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		
	}

	/**
	 * Routes a finished alert after the same airplane and registration checks as the start
	 * callback. A dropped call (type 5) is also saved and broadcast. If a tracking sample applies
	 * and queueImmediately is false, the mini tracker handles it; else an event lacking a valid
	 * location and eligible for GPS waits in the alert queue, and any other event goes straight to
	 * the event queue.
	 */
	@Override
	public void alertEventEnded(AlertEvent event, int alertType, boolean queueImmediately) {
		
		BralatroTools.log(getClass().getName(), "alertEventEnded: "+event.getTypeString());
		
		// If airplane mode is active, then don't do anything here
		if (BralatroTools.inAirplaneMode(this)) {
			BralatroTools.log(getClass().getName(), "Airplane mode active, ignoring alert start");
			return;
		}
		
		RegistrationManager rm = RegistrationManager.getInstance(this);
		RegistrationDetails regDetails = rm.getRegistrationDetails();
		
		if (!regDetails.isRegistered()) {
			BralatroTools.log(getClass().getName(), "Device is not registered, ignoring alert start");
			return;
		}
		
		if (alertType == 5) {
			
			// Save the last dropped call into a file and broadcast an intent to alert any listeners
			try {
			
					// Events whose start data holds modem_error_code 2005 or 1005 are neither
					// saved nor broadcast; any exception in this block is swallowed.
					int modemErrorCode = event.getStartDataCollection().getInt("modem_error_code");
					if (modemErrorCode != 2005 && modemErrorCode != 1005) {
					
						// save the alert
						FileTools.saveObjectToPrivateFile(this, "last_dropped_call.alert", event, true);
						Intent i = new Intent(DROPPED_CALL_DETECTED_ACTION);
						i.putExtra("package_name", getPackageName());
						this.sendBroadcast(i);
					}
				
			} catch (Exception e) {
			}
		}
		
		/*
		 * Check if we need to take a tracking sample
		 */
		boolean takeTrackingSample = false;
		// Call alerts (6) follow the call tracking setting, types 5 and 7 follow the dropped-call
		// tracking setting, and any other type takes no sample.
		switch (alertType) {
		
			case 6: {
				
				if (MccServiceSettings.getCallServiceTrackingEnabled(this)) {
					takeTrackingSample = true;
				}
				break;
			}
			
			case 5:
			case 7: {

				if (MccServiceSettings.getDroppedCallServiceTrackingEnabled(this)) {
					takeTrackingSample = true;
				}
				break;
			}
		}
		
		// queueImmediately true skips both the tracking sample and the alert queue; callEventEnded
		// always passes false.
		if (takeTrackingSample && !queueImmediately && mDataCollector.getMiniTracker() != null) {
			
			MiniTracker t = mDataCollector.getMiniTracker();
			if (t != null) {
				
				// We check if we need to start location services
				if (!event.isValidToEnqueue() && alertType != 6
						&& MccServiceSettings.getUseGpsForAutoAlerts(this)
						&& !MccServiceSettings.isUserRoaming(this)) {
					
					BralatroTools.log(getClass().getName(), "Taking tracking samples in 60s ...");
					t.takeMiniTrackerSnapshot(event, event.getStartTime(), 5000L, 60000);
					
					mAlertLocationManager.refreshLocation(MccServiceSettings.ALERT_LOCATION_REFRESH_TIMEOUT, 3);
					
				} else {
					
					BralatroTools.log(getClass().getName(), "Taking tracking samples in 30s ...");
					t.takeMiniTrackerSnapshot(event, event.getStartTime(), 5000L, 30000);
					
				}
				
			}
			
		} else if (!queueImmediately && !event.isValidToEnqueue() && alertType != 6 && MccServiceSettings.getUseGpsForAutoAlerts(this) && !MccServiceSettings.isUserRoaming(this)) {
			
			// Processed once a location update arrives
			AlertQueue aq = AlertQueue.getInstance(this);
			// Waits there until dataCollectorLocationChanged passes a location to locationUpdated,
			// or until reinit processes the queue.
			aq.add(event);
			aq.saveQueue(this);
			
			mAlertLocationManager.refreshLocation(MccServiceSettings.ALERT_LOCATION_REFRESH_TIMEOUT, 3);
		} else {
			// Events already valid to enqueue, call alerts, and alerts where GPS is off or the
			// user is roaming are queued for sending directly.
			EventQueue eq = EventQueue.getInstance(this);
			eq.add(this, event);
			eq.saveQueue(this);
		}
	}

	/**
	 * Call events reuse the alert paths, with queueImmediately false when they end.
	 */
	@Override
	public void callEventStarted(AlertEvent event, int alertType) {
		alertEventStarted(event, alertType);
	}

	@Override
	public void callEventEnded(AlertEvent event, int alertType) {
		alertEventEnded(event, alertType, false);
	}
	
	@Override
	public void callEventMosScoreCalculated(double mos, int ping, int jitter) {
		// Ignored when the data collector has no mini tracker.
		if (mDataCollector.getMiniTracker() != null) {
			mDataCollector.getMiniTracker().takeCallScoresPoint(mos, ping, jitter);
		}
	}
	
	/**
	 * Convenience method to retrieve the most recent Location object
	 * captured by our location manager.
	 * @return
	 */
	public Location getLocation() {
		return mDataCollector.getLocation();
	}
	
	/**
	 * The manual manager reports through locationManagerLocationUpdated and
	 * locationManagerTimedOut, which turn its results into the MANUAL_LOCATION_REFRESH broadcasts.
	 */
	public void startManualLocationRefresh(long timeout) {
		mManualLocationManager.refreshLocation(timeout, 3);
	}
	
	public void stopManualLocationRefresh() {
		mManualLocationManager.stopLocationRefresh();
	}

	@Override
	public void locationManagerLocationUpdated(BralatroLocationManager manager, Location l) {
		
		try {
		
			long now = BralatroTools.currentTimeMillis();
			
			// Every location, null included, goes to the data collector before the
			// manager-specific handling.
			mDataCollector.callbackLocationChanged(l);
			
			if (l != null) {
			
				if (manager == mAlertLocationManager) {
					
					// Age is measured against BralatroTools.currentTimeMillis rather than the
					// system clock directly. A fix stops the refresh only when it is both accurate
					// and recent. For example, a GPS fix at 150 m accuracy that is 10 minutes old
					// stops it. A network fix at 1600 m does not, since its limit is 1500 m.
					long age = now - l.getTime();
					
					// Without a reported accuracy the reading counts as 1000 m, which passes the
					// 1500 m network limit when recent but never the 200 m GPS limit.
					double accuracy = 1000;
					if (l.hasAccuracy()) {
						accuracy = l.getAccuracy();
					}
					
					// Readings from any provider other than GPS or network never stop the alert
					// refresh here.
					if (l.getProvider().equals(LocationManager.GPS_PROVIDER)) {
						if (accuracy < LOCATION_GOOD_GPS_ACCURACY_THRESHOLD && age < LOCATION_GOOD_AGE_THRESHOLD) {
							BralatroTools.log(getClass().getName(), "Good GPS location detected, stopping all location monitors, accuracy="+accuracy+" age="+(age/1000)+"s");
							mAlertLocationManager.stopLocationRefresh();
						}
					} else if (l.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
						if (accuracy < LOCATION_GOOD_NETWORK_ACCURACY_THRESHOLD && age < LOCATION_GOOD_AGE_THRESHOLD) {
							BralatroTools.log(getClass().getName(), "Good network location detected, stopping all location monitors, accuracy="+accuracy+" age="+(age/1000)+"s");
							mAlertLocationManager.stopLocationRefresh();
						}
					}
					
				} else if (manager == mManualLocationManager) {
					
					BralatroTools.sendLocalBroadcast(this, new Intent(MANUAL_LOCATION_REFRESH_LOCATION_UPDATED));
				}
				
			}
			
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	/**
	 * Only the manual manager's timeout is broadcast; an alert refresh timing out produces nothing
	 * here.
	 */
	@Override
	public void locationManagerTimedOut(BralatroLocationManager manager) {
		
		try {
		
			if (manager == mManualLocationManager) {
				
				BralatroTools.sendLocalBroadcast(this, new Intent(MANUAL_LOCATION_REFRESH_TIMED_OUT));
			}
			
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	@Override
	public void locationManagerProviderStateChanged(BralatroLocationManager manager, String provider, boolean enabled) {
		// Provider changes from either manager are passed straight to the data collector.
		mDataCollector.callbackLocationProviderStateChanged(provider, enabled);
	}
	
	public static void setRegistrationMsisdn(Context c, String msisdn)
	{
		// Null or empty numbers are ignored, so a stored MSISDN is never cleared through this
		// method.
		if (msisdn != null && msisdn.length() > 0)
		{
			MccServiceSettings.setMsisdn(c, msisdn);
		}
	}

	/**
	 * Method to perform registration manually using a thread.
	 */
	@Deprecated
	public void performRegistration(String msisdn) {
		// Starts a new registration processor only when none is running. A supplied MSISDN is
		// stored and the collector refreshed first, and it also makes the processor skip the
		// header enrichment check; null keeps the stored number and that check.
		if (mRegistrationProcessor == null || !mRegistrationProcessor.isRunning())
		{	
			if (msisdn != null)
			{
				MccServiceSettings.setMsisdn(this, msisdn);
				mDataCollector.refresh();
			}
		    
			mRegistrationProcessor = new MccServiceRegistrationProcessor(this);
			if (msisdn != null) {
				mRegistrationProcessor.setSkipHeaderEnrichementCheck(true);
			}
			mRegistrationProcessor.start();
		}
	}
	
	/**
	 * Method to cancel the manual registration process.
	 */
	@Deprecated
	public void cancelRegistration() {
		// Cancels only a processor that is still running.
		if (mRegistrationProcessor != null && mRegistrationProcessor.isRunning())
		{
			mRegistrationProcessor.cancel();
		}
	}
	
	/*
	 * Broadcast receiver that shuts down the service components when the device is shutting down.
	 */
	private BroadcastReceiver mShutdownBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BralatroTools.logInfo(getClass().getName(), "onReceive: "+intent.getAction());
			// Runs the same shutdown as onDestroy, which also unregisters this receiver.
			shutdown();
		}
	};
	
	/*
	 * Broadcast receiver for requests to reinitialise the service components.
	 */
	private BroadcastReceiver mReinitialiseServiceBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BralatroTools.logInfo(getClass().getName(), "onReceive: "+intent.getAction());
			// Check package name, only process if it is ours
			String packageName = intent.getStringExtra("package_name");
			// If our package being sent in the extra OR we send no extra at all
			if (packageName == null || context.getPackageName().equals(packageName)) {
				if (intent.getBooleanExtra("settings_changed", true)) {
					reinit(true);
				} else {
					reinit(false);	
				}
			} else {
				BralatroTools.logWarning(getClass().getName(), "Received "+intent.getAction()+" from foreign package "+packageName+", ignoring");
			}
		}
	};
	
	/**
	 * Registered in onCreate only when the HTTP scheduler is enabled; every update calls
	 * reinit(true).
	 */
	private BroadcastReceiver mRemoteSettingsUpdatedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MccService.this.reinit(true);
		}
	};
	
	public static boolean hasRequiredPermissions(Context c) {
		// Both network state and internet are required; onCreate stops the service without them.
		return BralatroTools.checkSelfPermission(c, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
				&& BralatroTools.checkSelfPermission(c, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
	}
	
	public static boolean hasRequiredLocationPermissions(Context c) {
		// Either location permission is enough; reinit uses this to gate all background
		// monitoring.
		return BralatroTools.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || BralatroTools.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Returned through onBind; getService gives a bound client this running instance directly.
	 */
	public class ServiceBinder extends Binder {
		
		public MccService getService() {
			return MccService.this;
		}
	}
	
}
