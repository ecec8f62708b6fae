/*
 * Describes one location-based quest: id, texts, type, theme, a centre point with a radius, a test
 * script, points, completion state and a list of result JSON strings. A quest is built from server
 * JSON or copied from another Quest. isAvailable checks whether a position lies within the radius
 * of the centre. The class is Serializable so CompletedQuests can save quests to a file.
 */
package com.bralatro.mcc.api.quest;

import android.location.Location;
import android.location.LocationManager;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class Quest implements Serializable
{
	private static final long serialVersionUID = -6367258243903664495L;

	private String mId;
	private String mTitle;
	private String mDescription;
	private String mCompletionMessage;
	
	/**
	 * Lower-cased when read from JSON. The value "roi" marks a route quest.
	 */
	private String mType;
	
	private String mTheme;
	/**
	 * -1 means no theme id was given.
	 */
	private int mThemeId = -1;
	public String getTheme() { return mTheme; }
	public int getThemeId() { return mThemeId; }
	
	private double mLatitude;
	private double mLongitude;
	private int mRadius;
	
	private String mTestScript;
	
	private boolean mIsDebugQuest = false;
	private boolean mCompleted = false;
	private int mPoints;
	
	/**
	 * Each copy gets its own new list, so adding results to a copy leaves the source quest
	 * unchanged.
	 */
	private ArrayList<String> mResultsJsonStrings = new ArrayList<String>();
	
	/**
	 * Copies each field. The strings are shared, which is harmless because strings cannot change.
	 * A null source throws at once inside the try, and the quest keeps its field defaults.
	 */
	public Quest( Quest msg )
	{
		try
		{
			mId = msg.getId();
			mTitle = msg.getTitle();
			mDescription = msg.getDescription();
			mCompletionMessage = msg.getCompletionMessage();
			mType = msg.getType();
			mTheme = msg.getTheme();
			mThemeId = msg.getThemeId();
			mLatitude = msg.getLatitude();
			mLongitude = msg.getLongitude();
			mRadius = msg.getRadius();
			mTestScript = msg.getTestScript();
			mCompleted = msg.hasBeenCompleted();
			mIsDebugQuest = msg.isDebugQuest();
			mPoints = msg.getPoints();
			mResultsJsonStrings = new ArrayList<String>();
			for ( int i=0; i<msg.getNumResults(); i++ ) mResultsJsonStrings.add(msg.getResultsJsonString(i));
		}
		catch( Exception e ) {}
	}
	
	/**
	 * Absent keys keep their defaults: -1 for themeId, 0 or false otherwise. The type is
	 * lower-cased. A bad value stops parsing part way through; the results list starts empty.
	 */
	public Quest( JSONObject obj )
	{
		try
		{
			if ( obj.has("id") ) mId = obj.getString("id");
			if ( obj.has("title") ) mTitle = obj.getString("title");
			if ( obj.has("description") ) mDescription = obj.getString("description");
			if ( obj.has("completion_message") ) mCompletionMessage = obj.getString("completion_message");
			// "ROI" in the JSON becomes "roi", which isRoute matches.
			if ( obj.has("type") ) mType = obj.getString("type").toLowerCase();
			if ( obj.has("latitude") ) mLatitude = obj.getDouble("latitude");
			if ( obj.has("longitude") ) mLongitude = obj.getDouble("longitude");
			if ( obj.has("radius") ) mRadius = obj.getInt("radius");
			if ( obj.has("test_script") ) mTestScript = obj.getString("test_script");
			if ( obj.has("completed") ) mCompleted = obj.getBoolean("completed");
			if ( obj.has("is_debug_quest") ) mIsDebugQuest = obj.getBoolean("is_debug_quest");
			if ( obj.has("points") ) mPoints = obj.getInt("points");
			if ( obj.has("theme") ) mTheme = obj.getString("theme");
			if ( obj.has("themeid") ) mThemeId = obj.getInt("themeid");
			mResultsJsonStrings = new ArrayList<String>();
		}
		catch( Exception e ) {}
	}
	
	/**
	 * Passing 0 as the override means the quest's own radius applies.
	 */
	public boolean isAvailable( Location l )
	{
		if ( l != null ) return isAvailable(l.getLatitude(),l.getLongitude(),0);
		else return false;
	}
	
	public boolean isAvailable( Location l, int radiusOverride )
	{
		if ( l == null ) return false;
		else return isAvailable(l.getLatitude(),l.getLongitude(),radiusOverride);
	}
	
	public boolean isAvailable( double latitude, double longitude )
	{
		return isAvailable(latitude,longitude,0);
	}
	
	/**
	 * Location.distanceBetween measures the distance in metres from the given point to the quest
	 * centre.
	 */
	public boolean isAvailable( double latitude, double longitude, int radiusOverride )
	{
		boolean available = false;
		
		float[] results = new float[1];
		Location.distanceBetween(latitude, longitude, mLatitude, mLongitude, results);
		
		if ( results[0] != Float.NaN )
		{
			// With a radius of 100, a distance of 80 is available. With an override of 50, the
			// same distance is not. A NaN distance compares false, so it counts as unavailable.
			available = results[0]<=(radiusOverride<=0?mRadius:radiusOverride);
		}

		return available;
	}
	
	public String getId() { return mId; }
	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }
	public String getType() { return mType; }
	public double getLatitude() { return mLatitude; }
	public double getLongitude() { return mLongitude; }
	public int getRadius() { return mRadius; }
	/**
	 * A quest with no type, such as one read from JSON without "type", makes this throw
	 * NullPointerException.
	 */
	public boolean isRoute() { return getType().equalsIgnoreCase("roi"); }
	public boolean isDebugQuest() { return mIsDebugQuest; }
	
	/**
	 * Builds a new GPS-provider Location at the quest centre, stamped with the current time. It
	 * returns null if construction fails.
	 */
	public Location getLocation()
	{
		Location location = null;
		
		try
		{
			// Get a Location object that contains our coordinates
			location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(mLatitude);
			location.setLongitude(mLongitude);
			// The accuracy is set to 1 and altitude, bearing and speed to 0 because the point is
			// not a real fix.
			location.setAccuracy(1);
			location.setTime(System.currentTimeMillis());
			location.setAltitude(0);
			location.setBearing(0);
			location.setSpeed(0);
		}
		catch ( Exception e )
		{
			location = null;
		}
		
		return location;
	}
	
	public String getTestScript()
	{
		return mTestScript;
	}
	
	public boolean hasBeenCompleted()
	{
		return mCompleted;
	}
	
	public void setCompleted( boolean v )
	{
		mCompleted = v;
	}
	
	public int getNumResults() { return mResultsJsonStrings.size(); }

	/**
	 * Add results data to quest
	 * 
	 * @param jsonResultsString
	 */
	public void addResultsJsonString( String jsonResultsString )
	{
		// Appends without checking, so null or duplicate strings are kept.
		mResultsJsonStrings.add(jsonResultsString);
	}
	
	/**
	 * Get results data, or null if the index is out of range
	 * 
	 * @param index
	 */
	public String getResultsJsonString( int index )
	{
		String s = null;
		try { s = mResultsJsonStrings.get(index); } catch( Exception e ) {}
		return s;
	}
	
	public int getPoints()
	{
		return mPoints;
	}
	
	public String getCompletionMessage() { return mCompletionMessage; }

	@Override
	public String toString()
	{
		return 	"ID:"+mId+
				"  TITLE:"+mTitle+
				"  DESC:"+mDescription+
				"  TYPE:"+mType+
				" LAT:"+mLatitude+" LON: "+mLongitude+" RADIUS:"+mRadius;
	}
}
