/*
 * Keeps two tables of achievement levels, one keyed by theme id and one keyed by quest id, in a
 * single shared instance that loads both tables from private files when it is first requested.
 * updateAchievements merges a server JSON payload into the tables. It adds ids it has not seen
 * before and raises the levels of known ids, but never lowers them and never raises them past 4.
 * It broadcasts ACHIEVEMENTS_UPDATED_ACTION listing each raised entry. Callers persist the result
 * with saveAchievements, and loadAchievements falls back to an empty table whenever a file is
 * missing or cannot be read as a table.
 */
package com.bralatro.mcc.api.quest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestAchievements {
	
	private static final String QUEST_ACHIEVEMENTS_FILENAME = "quest_achievements.ser";
	private static final String QUEST_SPECIFIC_ACHIEVEMENTS_FILENAME = "quest_specific_achievements.ser";
	
	public static final String ACHIEVEMENTS_UPDATED_ACTION = "com.bralatro.mcc.api.quest.ACHIEVEMENTS_UPDATED_ACTION";
	
	private Hashtable<Integer, QuestAchievement> mAchievements = null;
	private Hashtable<Integer, QuestAchievement> mQuestSpecificAchievements = null;
	/**
	 * Shared instance; it keeps the Context given by whichever caller created it, and later
	 * callers' contexts are ignored.
	 */
	private static QuestAchievements mInstance = null;
	private Context mContext = null;
	
	protected QuestAchievements(Context context) {
		mContext = context;
		mAchievements = new Hashtable<Integer, QuestAchievement>();
		mQuestSpecificAchievements = new Hashtable<Integer, QuestAchievement>();
	}
	
	/**
	 * Synchronized so concurrent first calls create and load only one instance.
	 */
	public static final synchronized QuestAchievements getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new QuestAchievements(context);
			mInstance.loadAchievements(context);
		}
		return mInstance;
	}
	
	public boolean updateAchievements(JSONObject json) {
		boolean achievementsUpdated = false;
		try {
			JSONArray achievementsArr = json.getJSONArray("achievements");
			int totalAchievementsUpdated = 0;
			int totalQuestsUpdated = 0;
			
			ArrayList<Bundle> achievementsUpdatedArray = new ArrayList<Bundle>();
			
			// An empty array leaves the tables as they are, sends no broadcast and returns false.
			if (achievementsArr.length() > 0) {
				for (int i=0; i<achievementsArr.length(); ++i) {
					JSONObject achievement = achievementsArr.getJSONObject(i);
					// Entries with theme_id go to the theme table, otherwise entries with quest_id
					// go to the quest table, and entries with neither are skipped.
					if (achievement.has("theme_id")) {
						Bundle b;
						int themeId = achievement.optInt("theme_id", 0);
						int level = achievement.optInt("level", 0);
						String themeName = achievement.optString("theme_name", "theme");
						if (mAchievements.containsKey(themeId)) {
							QuestAchievement qa = mAchievements.get(themeId);
							// Example: stored level 2 and incoming 3 raises the level and reports
							// a bundle; an incoming 2 or 5 is ignored.
							if ((level<=4) && (level > qa.getLevel())) {
								qa.setLevel(achievement.getInt("level"));
								achievementsUpdated = true;
								++totalAchievementsUpdated;
								
								b = new Bundle();
								b.putString("theme_name", themeName);
								b.putInt("theme_id", themeId);
								b.putInt("theme_level", level);
								achievementsUpdatedArray.add(b);
							}
						} else {
							// The first sighting of an id stores its level as given, with no cap.
							// It makes the method return true but is not counted, so it alone
							// triggers no broadcast.
							QuestAchievement qa = new QuestAchievement(themeName, themeId);
	
							qa.setLevel(level);
							mAchievements.put(Integer.valueOf(qa.getThemeId()), qa);
							
							achievementsUpdated = true;
						}
					} else {
						if (achievement.has("quest_id")) {
							Bundle b;
							int themeId = achievement.optInt("quest_id", 0);
							int level = achievement.optInt("level", 0);
							String themeName = achievement.optString("theme_description", "");
							if (mQuestSpecificAchievements.containsKey(themeId)) {
								QuestAchievement qa = mQuestSpecificAchievements.get(themeId);
								if ((level<=4) && (level > qa.getLevel())) {
									qa.setLevel(achievement.getInt("level"));
									achievementsUpdated = true;
									++totalQuestsUpdated;
									
									b = new Bundle();
									b.putString("theme_name", themeName);
									b.putInt("theme_id", themeId);
									b.putInt("theme_level", level);
									achievementsUpdatedArray.add(b);
								}
							} else {
								QuestAchievement qa = new QuestAchievement(themeName, themeId);

								qa.setLevel(level);
								mQuestSpecificAchievements.put(Integer.valueOf(qa.getThemeId()), qa);
								
								achievementsUpdated = true;
							}
						}
					}
				}
				
				// Broadcasts only when an existing entry was raised, so a payload holding only new
				// ids returns true (and gets saved) silently.
				if (achievementsUpdated && ((totalAchievementsUpdated > 0) || (totalQuestsUpdated > 0))) {
					Intent intent = new Intent(ACHIEVEMENTS_UPDATED_ACTION);
					intent.putExtra("total_updated", totalAchievementsUpdated);
					intent.putExtra("total_quests_updated", totalQuestsUpdated);
					intent.putExtra("achievements", achievementsUpdatedArray);
					mContext.sendBroadcast(intent);
				}
			}
		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
			achievementsUpdated = false;
		}
		
		return achievementsUpdated;
	}
	
	public synchronized void saveAchievements(Context context) {
		try {
			FileTools.saveObjectToPrivateFile(context, QUEST_ACHIEVEMENTS_FILENAME, mAchievements, true);
			FileTools.saveObjectToPrivateFile(context, QUEST_SPECIFIC_ACHIEVEMENTS_FILENAME, mQuestSpecificAchievements, true);
		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
		}
	}

	@SuppressWarnings("unchecked")
	public synchronized void loadAchievements(Context context) {
		try {
			if (FileTools.privateFileExists(context, QUEST_ACHIEVEMENTS_FILENAME)) {
				Object o = FileTools.loadObjectFromPrivateFile(context, QUEST_ACHIEVEMENTS_FILENAME);
				if (o == null) {
					mAchievements = new Hashtable<Integer, QuestAchievement>();
				} else {
					mAchievements = (Hashtable<Integer, QuestAchievement>)o;
				}
			} else {
				mAchievements = new Hashtable<Integer, QuestAchievement>();
			}
		} catch (ClassCastException ie) {
			mAchievements = new Hashtable<Integer, QuestAchievement>();
		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
			mAchievements = new Hashtable<Integer, QuestAchievement>();
		}
		
		// The quest table is loaded independently, so a failure reading the theme file does not
		// affect it.
		try {
			if (FileTools.privateFileExists(context, QUEST_SPECIFIC_ACHIEVEMENTS_FILENAME)) {
				Object o = FileTools.loadObjectFromPrivateFile(context, QUEST_SPECIFIC_ACHIEVEMENTS_FILENAME);
				if (o == null) {
					mQuestSpecificAchievements = new Hashtable<Integer, QuestAchievement>();
				} else {
					mQuestSpecificAchievements = (Hashtable<Integer, QuestAchievement>)o;
				}
			} else {
				mQuestSpecificAchievements = new Hashtable<Integer, QuestAchievement>();
			}
		} catch (ClassCastException ie) {
			mQuestSpecificAchievements = new Hashtable<Integer, QuestAchievement>();
		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
			mQuestSpecificAchievements = new Hashtable<Integer, QuestAchievement>();
		}
	}
}
