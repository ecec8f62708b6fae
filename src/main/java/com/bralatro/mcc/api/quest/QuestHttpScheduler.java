/*
 * Drives periodic quest refreshes. A repeating AlarmManager alarm broadcasts GET_QUESTS_ACTION,
 * this receiver is registered on the service for that action, and each broadcast starts a
 * QuestHttpThread unless one is still running. Construction cancels any alarm already set, so
 * nothing fires until scheduleQuestRetrieval is called. shutdown cancels the alarm and unregisters
 * the receiver.
 */
package com.bralatro.mcc.api.quest;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

public class QuestHttpScheduler extends BroadcastReceiver {
	
	public static final String GET_QUESTS_ACTION = "com.bralatro.mcc.api.quest.GET_QUEST_MESSAGES_ACTION";
	
	private MccService mService = null;

	private PendingIntent mGetQuestsPendingIntent;
	
	private QuestHttpThread mQuestHttpThread = null;

	public QuestHttpScheduler(MccService context) {
		mService = context;
		
		// Register intent to listen for
		mService.registerReceiver(this, new IntentFilter(GET_QUESTS_ACTION));
		
		// The same action and request code 0 always yield a matching PendingIntent, which lets
		// cancel remove an alarm set by an earlier instance.
		mGetQuestsPendingIntent = PendingIntent.getBroadcast(mService, 0, new Intent(GET_QUESTS_ACTION),
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Cancel any previously scheduled alarm
		AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
		am.cancel(mGetQuestsPendingIntent);
	}
	
	/**
	 * delay is in milliseconds from now; delay 0 first fires after 1 second and then repeats every
	 * refresh interval, replacing any earlier schedule.
	 */
	public void scheduleQuestRetrieval(long delay) {
		try {
			AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);

			am.cancel(mGetQuestsPendingIntent);
			
			// startTime += 1 second
			delay += 1000l;
			
			// Repeating interval
			long interval = MccServiceSettings.getQuestRefreshInterval(mService);

			am.setRepeating(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + delay), interval,
					mGetQuestsPendingIntent);
			
			String startTime = BralatroTools.utcToTimestamp((System.currentTimeMillis()+delay));
			BralatroTools.log(getClass().getName(), "Scheduling GET_QUESTS_ACTION alarm to fire @ " + startTime + " (" + (interval/1000l) + "s)");
		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
		}
	}

	public void shutdown() {
		try {
			BralatroTools.log(getClass().getName(), "Un-scheduling all update alarms");

			// Ensure we cancel any AlarmManager that already has been set
			AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
			am.cancel(mGetQuestsPendingIntent);
		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
		}
			
		// Unregistering an already unregistered receiver throws, and the error is ignored so
		// repeated shutdown calls pass quietly.
		try {
			// Unregister intent receiver for GET_QUEST_MESSAGES_ACTION
			mService.unregisterReceiver(this);
		} catch (Exception ex) {
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		BralatroTools.log(getClass().getName(), "onReceive: "+intent.getAction());
		
		if (intent.getAction().equals(GET_QUESTS_ACTION)) {
			performHttpRefresh();
		}
	}
	
	public void performHttpRefresh() {
		// Prevents overlapping refreshes; a finished thread cannot be restarted, so a new one is
		// created.
		if ((mQuestHttpThread==null) || (!mQuestHttpThread.isRunning())) {
			mQuestHttpThread = new QuestHttpThread(mService);
			mQuestHttpThread.start();
		}
	}
}
