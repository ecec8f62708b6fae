/*
 * Schedules repeated downloads of quest achievements for the service. The object registers itself
 * as the receiver of its own broadcast action and uses AlarmManager to send that broadcast on a
 * repeating schedule. On each broadcast it starts an AchievementHttpThread, unless the previous
 * thread still reports that it is running. Construct it once with the service, call
 * scheduleQuestRetrieval to start the alarms, and call shutdown to cancel them and unregister.
 */
package com.bralatro.mcc.api.quest;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroTools;

public class AchievementHttpScheduler extends BroadcastReceiver
{
	public static final String GET_ACHIEVEMENTS_ACTION = "com.bralatro.mcc.api.quest.GET_ACHIEVEMENTS_ACTION";
	
	private MccService mService;
	/**
	 * The same PendingIntent is used for setting and cancelling, so cancel removes the alarm set
	 * earlier.
	 */
	private PendingIntent mGetAchievementsPendingIntent;
	/**
	 * The last thread started. It is kept so that a new broadcast does not start a second download
	 * while one is still running.
	 */
	private AchievementHttpThread mAchievementHttpThread = null;
	
	public AchievementHttpScheduler( MccService context )
	{
		mService = context;
		// Registering in the constructor means the receiver exists before any alarm can fire.
		mService.registerReceiver( this, new IntentFilter(GET_ACHIEVEMENTS_ACTION) );
		
		// All pending intents
		mGetAchievementsPendingIntent = PendingIntent.getBroadcast(mService, 0, new Intent(GET_ACHIEVEMENTS_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);

		// Cancel any alarms from previous service instances
		AlarmManager am = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
		am.cancel(mGetAchievementsPendingIntent);
	}
	
	/**
	 * Replaces any existing schedule with a new one.
	 */
	public void scheduleQuestRetrieval(long delay)
    {
		try
		{
	    	AlarmManager am = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
	    	
	    	am.cancel(mGetAchievementsPendingIntent);
	    	
	    	// Start one second after the given delay, then repeat every 10 seconds
	    	long startOffset = delay + 1000;
	    	long interval = 10000;
	    	// A delay of 5000 gives a first broadcast 6000 ms from now, then one every 10000 ms.
	    	// RTC_WAKEUP fires even when the device is asleep.
	    	am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+startOffset, interval, mGetAchievementsPendingIntent);

	    	String startTimeFormatted = BralatroTools.utcToTimestamp(System.currentTimeMillis()+startOffset); 
	    	BralatroTools.log(getClass().getName(),"Scheduling GET_QUESTS_ACTION alarm to fire @ "+startTimeFormatted+" ("+interval/1000+"s)");
		}
		catch( Exception e )
		{
			BralatroTools.logException(getClass().getName(), e);
		}
    }
    
	public void shutdown()
	{
		// Cancel all pending intents
		try
		{
			BralatroTools.log(getClass().getName(),"Un-scheduling all update alarms");
	        AlarmManager am = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
	        am.cancel(mGetAchievementsPendingIntent);
		}
		catch ( Exception e )
		{
			BralatroTools.logException(getClass().getName(), e);
		}
        
        try
        {
        	// unregisterReceiver throws if the receiver is not registered, for example on a second
        	// shutdown; that exception is ignored here.
        	mService.unregisterReceiver(this);
        }
        catch( Exception e ) {}
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		BralatroTools.log(getClass().getName(),"onReceive: "+intent.getAction());
		
		if ( intent.getAction().equals(GET_ACHIEVEMENTS_ACTION) )
		{
			performHttpRefresh();
		}
	}

	public void performHttpRefresh()
	{
		// A call arriving while a download is still running is dropped, not queued.
		if ( mAchievementHttpThread == null || !mAchievementHttpThread.isRunning() )
		{
			mAchievementHttpThread = new AchievementHttpThread(mService);
			mAchievementHttpThread.start();
		}
	}
}
