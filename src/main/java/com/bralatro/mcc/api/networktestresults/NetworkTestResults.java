/*
 * Keeps one shared table of NetworkTestResult objects per process, keyed by the decimal string of
 * each result's timestamp. The first getInstance call loads the table from a private serialized
 * file. Changes stay in memory until save is called. Callers add or delete entries and then save.
 * getSortedKeys lists the keys in timestamp order, and getNetworkTestResult fetches the entry for
 * one key.
 */
package com.bralatro.mcc.api.networktestresults;

import android.content.Context;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stored collection of NetworkTestResult objects, keyed by timestamp.
 * Each result holds data measured from the network, such as
 * speedtest data, browser test data, video test data,
 * technology type & signal strength
 */
@SuppressWarnings("unchecked")
public class NetworkTestResults
{
	private static final String NETWORK_TEST_RESULTS_FILENAME = "network_test_results.ser";
	
	private static NetworkTestResults mInstance = null;
	
	/**
	 * Assigned only in load, which getInstance runs before handing out the instance.
	 */
	private Hashtable<String,NetworkTestResult> mNetworkTestResults;
	
	/**
	 * Shared instance
	 */
	public static final synchronized NetworkTestResults getInstance( Context c )
	{
		// The check runs inside a static synchronized method, so the instance is created and
		// loaded once even when several threads call at the same time.
		if ( mInstance == null ) 
		{
			mInstance = new NetworkTestResults();
			mInstance.load(c);
		}
		return mInstance;
	}
	
	/**
	 * Add a network test result
	 */
	public synchronized void addNetworkTestResult( NetworkTestResult ntr )
	{
		// Timestamp 1000 is stored under "1000". A second result with the same timestamp replaces
		// the first. A null argument is ignored.
		if ( ntr != null ) mNetworkTestResults.put(Long.toString(ntr.getTimestamp()),ntr );
	}
	
	public int size() { return mNetworkTestResults.size(); }

	/**
	 * Insertion sort over a parallel list of timestamps. For ascending order with timestamps 30,
	 * 10, 20 seen in that order: the list becomes [30], then 10 goes before 30 to give [10,30],
	 * then 20 goes before 30 to give [10,20,30]. The cost grows with the square of the number of
	 * entries.
	 */
	public synchronized ArrayList<String> getSortedKeys( boolean ascendingOrder )
	{
		ArrayList<String> sortedKeys = new ArrayList<String>();
		ArrayList<Long> sortedTimestamps = new ArrayList<Long>();
		
		try
		{
			Enumeration<String> e = mNetworkTestResults.keys();
			while (e.hasMoreElements())
			{
				String uid = e.nextElement();
				NetworkTestResult result = mNetworkTestResults.get(uid);
				
				long timestamp = result.getTimestamp();
				
				if ( sortedKeys.isEmpty() )
				{
					sortedKeys.add(uid);
					sortedTimestamps.add(timestamp);
				}
				else
				{
					boolean added = false;
					for ( int i=0; i<sortedKeys.size(); i++ )
					{
						long ts = sortedTimestamps.get(i);
						
						// Inserts before the first placed entry that is not smaller (ascending) or
						// not larger (descending) than the new timestamp.
						if ( (ascendingOrder && ts>=timestamp) || (!ascendingOrder && ts<=timestamp) )
						{
							added = true;
							sortedKeys.add(i,uid);
							sortedTimestamps.add(i,timestamp);
							break;
						}
					}
					
					// No placed entry qualified, so the new one belongs at the end.
					if ( !added )
					{
						sortedKeys.add(uid);
						sortedTimestamps.add(timestamp);
					}
				}
			}
		}
		catch ( Exception e )
		{
			// On an exception, the keys ordered so far are returned after logging.
			BralatroTools.logException(getClass().getName(), e);
		}
		
		return sortedKeys;
	}
	
	public NetworkTestResult getNetworkTestResult(String uid)
	{
		return mNetworkTestResults.get(uid);
	}
	
	public synchronized void deleteNetworkTestResult(String uid)
	{
		try { mNetworkTestResults.remove(uid); }
		catch( Exception e ) {}
	}
	
	public synchronized void save( Context c )
	{
		try
		{
			// Writes the whole table as one object, replacing what the file held before.
			FileTools.saveObjectToPrivateFile(c, NETWORK_TEST_RESULTS_FILENAME, mNetworkTestResults, true);
		}
		catch( Exception e )
		{
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	public synchronized void load( Context c )
	{
		try
		{
			// A missing file, a null object or an object that is not a Hashtable all leave an
			// empty table. The generic cast cannot check element types, so entries of another type
			// would only fail later, when they are read.
			if ( FileTools.privateFileExists(c, NETWORK_TEST_RESULTS_FILENAME) )
			{
				Object o = FileTools.loadObjectFromPrivateFile(c, NETWORK_TEST_RESULTS_FILENAME);
				if ( o == null ) mNetworkTestResults = new Hashtable<String, NetworkTestResult>();
				else 
				{
					mNetworkTestResults = (Hashtable<String, NetworkTestResult>)o;
				}
			}
			else mNetworkTestResults = new Hashtable<String, NetworkTestResult>();
		}
		catch( ClassCastException e )
		{
			mNetworkTestResults = new Hashtable<String, NetworkTestResult>();
		}
		catch( Exception e )
		{
			BralatroTools.logException(getClass().getName(), e);
			// Any other read failure is logged, then the instance starts empty instead of keeping
			// the old table.
			mNetworkTestResults = new Hashtable<String, NetworkTestResult>();
		}
	}
}
