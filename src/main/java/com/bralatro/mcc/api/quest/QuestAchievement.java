/*
 * Records progress in one theme: a theme name that falls back to "Unknown" when null or empty, a
 * theme id, and a level that starts at 0.
 */
package com.bralatro.mcc.api.quest;

import java.io.Serializable;

public class QuestAchievement implements Serializable
{
	private static final long serialVersionUID = -4738926473072766645L;

	private String mThemeName;
	private int mThemeId;
	private int mLevel;
	
	public QuestAchievement( String themeName, int themeId )
	{
		if ( themeName != null && themeName.length() > 0 ) mThemeName = themeName;
		else mThemeName = "Unknown";
		mThemeId = themeId;
		mLevel = 0;
	}
	
	public int getLevel()
	{
		return mLevel;
	}
	
	public void setLevel(int level)
	{
		// Values outside 1 to 4, such as 0 or 5, are ignored, so the setter cannot reset the level
		// to 0.
		if ( level > 0 && level <= 4 )
		{
			mLevel = level;
		}
	}
	
	public String getThemeName()
	{
		return mThemeName;
	}
	
	public int getThemeId()
	{
		return mThemeId;
	}
}
