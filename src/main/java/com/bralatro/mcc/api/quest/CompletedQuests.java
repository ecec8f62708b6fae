/*
 * Keeps one shared table per process of the quests the user has finished, keyed by quest id. The
 * first getInstance call loads it from a private serialized file, and changes are written back
 * only by save. Every public method synchronizes on the instance. add stores a copy marked as
 * completed. getCopy returns copies, optionally filtered by theme, and builds route quests as
 * RouteQuest so the subclass is kept.
 */
package com.bralatro.mcc.api.quest;

import android.content.Context;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Hashtable of completed quests, thread-safe
 */
@SuppressWarnings("unchecked")
public class CompletedQuests
{
	private static final String COMPLETED_QUESTS_FILENAME = "completed_quests.ser";
	
	private static CompletedQuests mInstance = null;

	// protected constructor, use getInstance() for the shared instance
	protected CompletedQuests() {}
	
	/**
	 * Replaced by load, which getInstance runs before handing out the instance.
	 */
	private Hashtable<String,Quest> mCompletedQuests = new Hashtable<String,Quest>();
	
	/**
	 * Shared instance
	 */
	public static final synchronized CompletedQuests getInstance( Context c )
	{
		if ( mInstance == null )
		{
			mInstance = new CompletedQuests();
			mInstance.load(c);
		}
		return mInstance;
	}
	
	/**
	 * Is the collection empty
	 */
	public synchronized boolean isEmpty()
	{
		return mCompletedQuests.isEmpty();
	}
	
	/**
	 * Size of the collection
	 */
	public synchronized int size()
	{
		return mCompletedQuests.size();
	}
	
	/**
	 * Clear collection
	 */
	public synchronized void clear()
	{
		mCompletedQuests.clear();
	}
	
	/**
	 * Get a quest
	 */
	public synchronized Quest get( String questId )
	{
		Quest quest = null;
		
		try
		{
			// Returns the stored object itself, not a copy, so changes to it change the store. An
			// unknown id, or a quest with a null type, throws inside the try, and the method
			// returns null.
			quest = mCompletedQuests.get(questId).isRoute() ? (RouteQuest)mCompletedQuests.get(questId) : mCompletedQuests.get(questId);
		}
		catch ( Exception e ) {}
		
		return quest;
	}

	/**
	 * Does the collection contain a quest
	 */
	public synchronized boolean contains( Quest q )
	{
		// Matches by id only. A different object with the same id counts as contained.
		if ( q != null ) return mCompletedQuests.containsKey(q.getId());
		else return false;
	}
	
	/**
	 * Get a copy of the completed quests
	 */
	public synchronized Hashtable<String,Quest> getCopy()
	{
		return getCopy(null);
	}
	
	/**
	 * Get a copy of the completed quests filtered by theme
	 */
	public synchronized Hashtable<String,Quest> getCopy( ArrayList<String> themeFilter )
	{
		Hashtable<String,Quest> quests = new Hashtable<String,Quest>();

		for ( String key : mCompletedQuests.keySet() )
		{
			boolean addQuest = true;
			
			// A null or empty filter keeps every quest. Otherwise the quest's theme must equal one
			// entry, ignoring case, so ["Food"] matches "food". Quests with a null theme are
			// dropped.
			if ( themeFilter != null && themeFilter.size() > 0 )
			{
				addQuest = false;
				for ( String theme : themeFilter )
				{
					if ( mCompletedQuests.get(key).getTheme() != null && mCompletedQuests.get(key).getTheme().equalsIgnoreCase(theme) )
					{
						addQuest = true;
						break;
					}
				}
			}
			
			if ( addQuest )
			{
				// Copying through the subclass constructor keeps the RouteQuest data in the copy.
				if ( mCompletedQuests.get(key).isRoute() )
				{
					quests.put(key, new RouteQuest((RouteQuest)mCompletedQuests.get(key)));	
				}
				else
				{
					quests.put(key, new Quest(mCompletedQuests.get(key)));
				}
			}
		}
		
		return quests;
	}
	
	/**
	 * Remove completed quest from completed quests
	 */
	public synchronized Quest remove( String questId )
	{
		Quest quest = null;
		
		try
		{
			// Returns the removed quest, or null when the id is absent. A null id makes Hashtable
			// throw, and that also yields null.
			quest = mCompletedQuests.remove(questId);
		}
		catch ( Exception e ) {}
		
		return quest;
	}

	/**
	 * Add completed quest to completed quests
	 */
	public synchronized boolean add( Quest q )
	{
		boolean result = true;
		
		if ( q == null ) result = false;
		else
		{
			// The caller's own object is marked completed too, before the copy is made.
			q.setCompleted(true);
			
			// Stores a copy, so later changes to the caller's object do not reach the store. An
			// existing entry with the same id is replaced.
			if ( q.isRoute() ) mCompletedQuests.put(q.getId(), new RouteQuest((RouteQuest)q));
			else mCompletedQuests.put(q.getId(), new Quest(q));
		}

		return result;
	}
	
	/**
	 * Save to flash
	 */
	public synchronized void save( Context c )
	{
		try
		{
			FileTools.saveObjectToPrivateFile(c, COMPLETED_QUESTS_FILENAME, mCompletedQuests, true);
		}
		catch( Exception e )
		{
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	/**
	 * Load from flash
	 */
	public synchronized void load( Context c )
	{
		try
		{
			// A missing file, a null object or an object that is not a Hashtable all give an empty
			// table. Other failures are logged first.
			if ( FileTools.privateFileExists(c, COMPLETED_QUESTS_FILENAME) )
			{
				Object o = FileTools.loadObjectFromPrivateFile(c, COMPLETED_QUESTS_FILENAME);
				
				if ( o == null ) mCompletedQuests = new Hashtable<String,Quest>();
				else
				{
					mCompletedQuests = (Hashtable<String,Quest>)o;
				}
			}
			else mCompletedQuests = new Hashtable<String, Quest>();
		}
		catch( ClassCastException e )
		{
			mCompletedQuests = new Hashtable<String, Quest>();
		}
		catch( Exception e )
		{
			BralatroTools.logException(getClass().getName(), e);
			mCompletedQuests = new Hashtable<String, Quest>();
		}
	}
	
	/**
	 * Get all unique themes from completed quests
	 */
	public synchronized ArrayList<String> getUniqueThemes()
	{
		ArrayList<String> themes = new ArrayList<String>();
		
		try
		{
			for ( String key : mCompletedQuests.keySet() )
			{
				Quest q = mCompletedQuests.get(key);
				if ( q.getTheme() != null )
				{
					// Removes duplicates case-sensitively, unlike the theme filter: "Food" and
					// "food" are both listed. The order follows the Hashtable's iteration order,
					// which is not defined.
					if ( !themes.contains(q.getTheme()) ) themes.add(q.getTheme());
				}
			}
		}
		catch( Exception e ) {}
		
		return themes;
	}
	
	public synchronized String[] getUniqueThemesArray()
	{
		ArrayList<String> themes = getUniqueThemes();
		// Keeps the same order as getUniqueThemes.
		String[] themeArray = new String[themes.size()];
		
		int i=0;
		for ( String theme : themes )
		{
			themeArray[i++] = theme;
		}
		
		return themeArray;
	}
}
