/*
 * Background thread that runs one refresh round: it fetches the quest list and then the
 * achievement status, each by HTTP GET with the registration id, operator and device language in
 * the query. getLatestQuests adds the last known location and replaces the Quests store with the
 * server list. It records newly completed quests in CompletedQuests and saves both, then
 * broadcasts QUESTS_UPDATED_ACTION if the set of quest ids changed, or QUESTS_REFRESHED_ACTION
 * otherwise. getThemeBadgeStatus hands its response to QuestAchievements and saves it when
 * anything changed. In debug mode, non-empty SD card files override the responses, and the
 * responses are copied to the SD card. isRunning lets QuestHttpScheduler avoid starting a second
 * thread.
 */
package com.bralatro.mcc.api.quest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestHttpThread extends Thread {

	private Context mContext = null;
	private boolean mIsRunning = false;
	
	public QuestHttpThread(Context context) {
		mContext = context;
	}
	
	@Override
	public void run() {
		try {
			// Set only once run begins, so between start() and here isRunning still reports false.
			mIsRunning = true;
			
			// Get the latest quests from the server
			getLatestQuests();
			
			// Get the theme badge status from the server
			getThemeBadgeStatus();
		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
		}
		
		// Reached even when a step throws, since the catch above swallows the error.
		mIsRunning = false;
	}
	
	public void getLatestQuests() {
		try {
			Location l = BralatroLocationManager.getLastKnownLocation(mContext);
			// Without a location or registration, nothing is requested and neither quest broadcast
			// is sent.
			if (l != null) {
				RegistrationManager rm = RegistrationManager.getInstance(mContext);
				RegistrationDetails regDetails = rm.getRegistrationDetails();
				if (regDetails.isRegistered()) {
					String url = MccServiceSettings.getQuestsUrl();
					url += ("?registrationId=" + regDetails.getRegistrationId());
					url += ("&operatorId=" + MccServiceSettings.getAppOperator());
					String deviceLanguage = BralatroTools.getDeviceLanguage();
					url += ("&language=" + deviceLanguage);
					url += ("&lat=" + l.getLatitude());
					url += ("&lon=" + l.getLongitude());
					
					String jsonData = HttpTools.getData(mContext, url);

					if (MccServiceSettings.DEBUG_MODE_ENABLED) {
						String debugJsonData = SdCardTools.loadStringFromSdCard(mContext, "/MCC/quests.json.txt");
						if ((debugJsonData != null) && (debugJsonData.length() > 0)) {
							jsonData = debugJsonData;
						}
					}
					
					// Stays false if parsing fails, so a failed parse ends with
					// QUESTS_REFRESHED_ACTION.
					boolean questsUpdated = false;
					
					try {
						BralatroTools.log(getClass().getName(), "Quests JSON:"+jsonData);
						
						try {
							if (MccServiceSettings.DEBUG_MODE_ENABLED) {
								SdCardTools.savesBytesToFile("MCC", "current_quests.xml", jsonData.getBytes());
								SdCardTools.registerFile(mContext, "MCC", "current_quests.xml");
							}
						} catch (Exception nse) {}
						
						JSONObject json = new JSONObject(jsonData);
						// in_whitelist is optional; when it is absent, the stored preference keeps
						// its previous value.
						if (json.has("in_whitelist")) {
							boolean inWhitelist = json.getBoolean("in_whitelist");
							
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
							SharedPreferences.Editor e = prefs.edit();
							e.putBoolean("quest_user_in_whitelist", inWhitelist);
							e.commit();
						}
						
						// A missing quests array throws before the store is cleared, leaving the
						// stored quests untouched.
						JSONArray questsArr = json.getJSONArray("quests");
						if (questsArr.length() >= 0) {
							Quests questsStore = Quests.getInstance(mContext);
							
							// Load a list of completed quests from the saved completed quests store.
							CompletedQuests completedQuests = CompletedQuests.getInstance(mContext);
							
							// The old ids are snapshotted before clearing so they can be compared
							// with the new list. Example: old {A,B} and new {B,C} marks the quests
							// as updated, because C is new and A is left over; old {A} and new {A}
							// empties the snapshot with no change.
							ArrayList<String> currentQuestIds = questsStore.getKeys();
							questsStore.clear();
							
							for (int i=0; i<questsArr.length(); ++i) {
								Quest q;
								JSONObject messageObject = questsArr.getJSONObject(i);
								
								// Quests of type "ROI" are route quests
								if ((messageObject != null) && (messageObject.get("type").equals("ROI"))) {
									q = new RouteQuest(messageObject);
								} else {
									q = new Quest(messageObject);
								}
								
								questsStore.add(q);
								
								// Check if this quest has been completed
								if (q.hasBeenCompleted() && (!completedQuests.contains(q))) {
									// Add to the list of saved completed quests
									completedQuests.add(q);
								}
								
								if (currentQuestIds.contains(q.getId())) {
									currentQuestIds.remove(q.getId());
								} else {
									questsUpdated = true;
								}
							}
							
							if (currentQuestIds.size() > 0) {
								questsUpdated = true;
							}
							
							// Both stores are written only after the whole list has been
							// processed.
							questsStore.save(mContext);
							completedQuests.save(mContext);
						}
					} catch (Exception ex) {
						BralatroTools.logException(getClass().getName(), ex);
					}
					
					if (questsUpdated) {
						mContext.sendBroadcast(new Intent("com.bralatro.mcc.api.quest.QUESTS_UPDATED_ACTION"));
					} else {
						mContext.sendBroadcast(new Intent("com.bralatro.mcc.api.quest.QUESTS_REFRESHED_ACTION"));
					}
				}
			}
		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
		}
	}
	
	public void getThemeBadgeStatus() {
		try {
			RegistrationManager rm = RegistrationManager.getInstance(mContext);
			RegistrationDetails regDetails = rm.getRegistrationDetails();
			if (regDetails.isRegistered()) {
				String url = MccServiceSettings.getQuestAchievementsUrl();
				url += ("?registrationId=" + regDetails.getRegistrationId());
				url += ("&operatorId=" + MccServiceSettings.getAppOperator());
				String deviceLanguage = BralatroTools.getDeviceLanguage();
				url += ("&language=" + deviceLanguage);
				
				String jsonData = HttpTools.getData(mContext, url);
				
				if (MccServiceSettings.DEBUG_MODE_ENABLED) {
					String debugJsonData = SdCardTools.loadStringFromSdCard(mContext, "/MCC/quest_achievements.json.txt");
					if ((debugJsonData != null) && (debugJsonData.length() > 0)) {
						jsonData = debugJsonData;
					}
				}
				
				// If logging fails, the method returns without touching achievements.
				try {
					BralatroTools.log(getClass().getName(), "Quests JSON:"+jsonData);
				} catch (Exception ex) {
					try {
						BralatroTools.logException(getClass().getName(), ex);
					} catch (Exception ex1) {
						BralatroTools.logException(getClass().getName(), ex1);
					}
					return;
				}
				
				try {
					if (MccServiceSettings.DEBUG_MODE_ENABLED) {
						SdCardTools.savesBytesToFile("MCC", "current_quest_achievements.xml", jsonData.getBytes());
						SdCardTools.registerFile(mContext, "MCC", "current_quest_achievements.xml");
					}
				} catch (Exception nse) {}
				
				try {
					QuestAchievements achievements = QuestAchievements.getInstance(mContext);
					JSONObject json = new JSONObject(jsonData);
					// The update also returns true when only new ids were added, so those are
					// saved as well.
					if (achievements.updateAchievements(json)) {
						achievements.saveAchievements(mContext);
					}
				} catch (Exception ex) {
					try {
						BralatroTools.logException(getClass().getName(), ex);
					} catch (Exception ex1) {
						BralatroTools.logException(getClass().getName(), ex1);
					}
				}
			}
		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
		}
	}
	
	/**
	 * Read by QuestHttpScheduler from another thread to decide whether to start a new refresh.
	 */
	public boolean isRunning() {
		return mIsRunning;
	}
}
