/*
 * Downloads quest achievements in the background when the device is registered. It builds a GET
 * URL with the registration id, operator id and device language, and fetches the JSON. In debug
 * mode it can replace the download with a file from the SD card and also writes a copy there. It
 * hands the parsed object to QuestAchievements and saves only when that call reports a change.
 * mIsRunning tells AchievementHttpScheduler whether to skip starting another thread.
 */
package com.bralatro.mcc.api.quest;

import android.content.Context;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;

import org.json.JSONObject;

public class AchievementHttpThread extends Thread
{
	private Context mContext;
	/**
	 * Set when run begins and cleared on each exit path, including the early returns.
	 */
	private boolean mIsRunning = false;
	
	public AchievementHttpThread( Context c )
	{
		mContext = c;
	}
	
	@Override
	public void run()
	{
		try
		{
			mIsRunning = true;
			RegistrationManager rm = RegistrationManager.getInstance(mContext);
			RegistrationDetails regDetails = rm.getRegistrationDetails();
			
			// An unregistered device makes no request.
			if ( !regDetails.isRegistered() )
			{
				mIsRunning = false;
				return;
			}
			
			String targetUrl = MccServiceSettings.getQuestAchievementsUrl();
			
			// Result is the configured URL followed by
			// ?registrationId=..&operatorId=..&language=.., with the values appended as they are.
			targetUrl += "?registrationId="+regDetails.getRegistrationId();
			targetUrl += "&operatorId="+MccServiceSettings.getAppOperator();
			targetUrl += "&language="+BralatroTools.getDeviceLanguage();
			
			String jsonData = HttpTools.getData(mContext, targetUrl);
			
			// In debug mode, a non-empty file on the SD card replaces the downloaded data
			// entirely.
			if ( MccServiceSettings.DEBUG_MODE_ENABLED )
			{
				String loadedJsonData = SdCardTools.loadStringFromSdCard(mContext, "/MCC/quest_achievements.json.txt");
				if ( loadedJsonData != null && loadedJsonData.length() > 0 )
				{
					jsonData = loadedJsonData;
				}
			}
			
			try
			{
				// If logging fails, the thread stops here, before QuestAchievements is touched.
				BralatroTools.log(getClass().getName(), "Quests JSON:"+jsonData);
			}
			catch( Exception e )
			{
				BralatroTools.logException(getClass().getName(), e);
				mIsRunning = false;
				return;
			}
			
			try
			{
				if ( MccServiceSettings.DEBUG_MODE_ENABLED )
				{
					SdCardTools.savesBytesToFile("MCC", "current_quest_achievements.xml", jsonData.getBytes());
					SdCardTools.registerFile(mContext, "MCC", "current_quest_achievements.xml");
				}
			}
			catch( Exception e ) {}
			
			try
			{
				// update the stored achievements
				QuestAchievements achievements = QuestAchievements.getInstance(mContext);
				// new JSONObject throws on null or malformed data. The error is logged, and
				// nothing is updated or saved.
				boolean changed = achievements.updateAchievements(new JSONObject(jsonData));
				if ( changed ) achievements.saveAchievements(mContext);
			}
			catch( Exception e )
			{
				BralatroTools.logException(getClass().getName(), e);
			}
		}
		catch( Exception e )
		{
			BralatroTools.logException(getClass().getName(), e);
		}
		
		mIsRunning = false;
	}

	public boolean isRunning()
	{
		return mIsRunning;
	}
}
