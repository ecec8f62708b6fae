/*
 * Drives periodic retrieval of broadcast messages. The constructor registers this receiver for its
 * own action and cancels any alarm already armed with a matching intent.
 * scheduleBroadcastMessageRetrieval then arms a repeating RTC_WAKEUP alarm that fires that action.
 * Each delivery reaches onReceive, which starts a BroadcastMessageHttpThread unless the previous
 * one is still running. shutdown cancels the alarm and unregisters the receiver, so no later alarm
 * reaches this object.
 */
package com.bralatro.mcc.api.broadcastmessage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

public class BroadcastMessageHttpScheduler extends BroadcastReceiver {

	public static final String GET_BROADCAST_MESSAGES_ACTION = "com.bralatro.mcc.api.BroadcastMessageHttpScheduler.GET_BROADCAST_MESSAGES_ACTION";
	
	private MccService mService;
	
	private PendingIntent mGetBroadcastMessagesPendingIntent;
	
	private BroadcastMessageHttpThread mBroadcastMessageHttpThread = null;
	
	public BroadcastMessageHttpScheduler(MccService context) {
		mService = context;
		
		mService.registerReceiver(this, new IntentFilter(GET_BROADCAST_MESSAGES_ACTION));
		
		// Request code 0 with the same action gives a PendingIntent that matches earlier ones, so
		// cancel also clears an alarm set by a previous instance. FLAG_UPDATE_CURRENT reuses the
		// existing intent rather than creating another.
		mGetBroadcastMessagesPendingIntent = PendingIntent.getBroadcast(mService, 0, new Intent(GET_BROADCAST_MESSAGES_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Clear any previously scheduled alarm
		AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
		am.cancel(mGetBroadcastMessagesPendingIntent);
	}
	
	public void scheduleBroadcastMessageRetrieval(long delay) {
		try {
			AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
			am.cancel(mGetBroadcastMessagesPendingIntent);
			// The extra second keeps the first alarm off the current instant. A delay of 0 first
			// fires about 1000 ms from now, then repeats every interval milliseconds.
			delay += 1000;
			// Put in a delay so the first alarm does not start at the current system time
			long interval = MccServiceSettings.getBroadcastMessageInterval(mService);
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+delay, interval, mGetBroadcastMessagesPendingIntent);
			String startTime = BralatroTools.utcToTimestamp(System.currentTimeMillis()+delay);
			BralatroTools.log(getClass().getName(), "Scheduling GET_BROADCAST_MESSAGES_ACTION alarm to fire @ " + startTime + " (" + (interval/1000) + "s)");
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	public void shutdown() {
		try {
			BralatroTools.log(getClass().getName(), "Un-scheduling all update alarms");
			AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
			am.cancel(mGetBroadcastMessagesPendingIntent);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(),e);
		}

		try {
			// Unregistering a receiver that is not registered throws, for example on a second
			// shutdown, and that exception is ignored.
			mService.unregisterReceiver(this);
		} catch (Exception e) {
		}
	}
	

	@Override
	public void onReceive(Context context, Intent intent) {
		BralatroTools.log(getClass().getName(), "onReceive: "+intent.getAction());
		
		if (intent.getAction().equals(GET_BROADCAST_MESSAGES_ACTION)) {
			performHttpRefresh();
		}
	}
	
	
	public void performHttpRefresh() {		
		// A finished Thread cannot be started again, so a new object is made each time. If a pass
		// is still running, this tick is skipped and that pass is left to finish.
		if (mBroadcastMessageHttpThread == null ||
				!mBroadcastMessageHttpThread.isRunning()) {
			
			mBroadcastMessageHttpThread = new BroadcastMessageHttpThread(mService);
			mBroadcastMessageHttpThread.start();
		}
	}
}
