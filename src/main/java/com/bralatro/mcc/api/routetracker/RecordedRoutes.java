/*
 * Keeps the process-wide table of recorded routes, keyed by route uid, and persists it as one
 * serialized file in app-private storage. getInstance creates the single instance on first use and
 * loads that file. add snapshots a Route into a RecordedRoute, stores it, saves the whole table
 * and sends a local broadcast with RECORDED_ROUTES_UPDATED_ACTION. Status changes,
 * deleteRecordedRoute and clear only change the in-memory table, so save must be called for them
 * to survive a reload. Most methods synchronize on the instance, and several swallow exceptions
 * and return what they had built so far.
 */
package com.bralatro.mcc.api.routetracker;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class RecordedRoutes{
    private static final String RECORDED_ROUTES_FILENAME = "recorded_routes.ser";
    public static final String RECORDED_ROUTES_UPDATED_ACTION = "com.bralatro.datalogger.routetracker.RECORDED_ROUTES_UPDATED_ACTION";
    
    private Hashtable<String, RecordedRoute> mRecordedRoutes = new Hashtable<String, RecordedRoute>();

    private static RecordedRoutes mInstance = null;
    
    /**
     * The Context is used only on the first call, to load the file; later calls return the same
     * instance whatever Context is passed.
     */
    public static final synchronized RecordedRoutes getInstance(Context c) {
        if (mInstance == null) {
        	mInstance = new RecordedRoutes();
        	mInstance.load(c);
        }
        return mInstance;
    }
    
    protected RecordedRoutes() {

    }

    public synchronized boolean isEmpty() {
        return mRecordedRoutes.isEmpty();
    }

    public synchronized int size() { 
        return mRecordedRoutes.size();
    }

    /**
     * A route counts when its type shares a bit with the mask, so a mask of 0 counts nothing,
     * unlike clear, where 0 selects every route.
     */
    public synchronized int size(int routeTypeMask) { 
        int count = 0;
        try {
	        for (Enumeration<String> e = mRecordedRoutes.keys(); e.hasMoreElements(); ) {
	            String uid = e.nextElement();
	            RecordedRoute p = mRecordedRoutes.get(uid);
	            if ((p.getType() & routeTypeMask) != 0) {
	            	count++;
	            }
	        }
        } catch(Exception e) {
        }
        return count;
    }

    public synchronized void clear(Context c) { clear(c, 0); }
    
    /**
     * Each matching route loses both its map entry and its per-route file route_<uid>.ser.gz, but
     * the table file is not rewritten here.
     */
    public synchronized void clear(Context c, int routeTypeMask) {
    	try {
	        for (Enumeration<String> e = mRecordedRoutes.keys(); e.hasMoreElements(); ) {
	        	String uid = e.nextElement();
	        	RecordedRoute rr = mRecordedRoutes.get(uid);
	        	if (rr != null) {
	        		if (routeTypeMask == 0 || (rr.getType() & routeTypeMask) != 0) {
		        		String fn = "route_" + rr.getRouteUid() + ".ser.gz";
		        		FileTools.deletePrivateFile(c, fn);
		        		mRecordedRoutes.remove(uid);
	        		}
	        	}
	        }
    	} catch(Exception e) {
    		
    	}
    }
    
    /**
     * Only the map entry is removed; no per-route file is deleted and the saved table is left as
     * it is.
     */
    public synchronized void deleteRecordedRoute(String uid) {
    	try {
    		mRecordedRoutes.remove(uid);
    	} catch (Exception e) {
    		
    	}
    }

    public RecordedRoute getRecordedRoute(String uid) {
        return mRecordedRoutes.get(uid);
    }

    public synchronized ArrayList<String> getSortedUids(boolean sortAscending){
    	return getSortedUids(sortAscending, 0);
    }
    
    public synchronized ArrayList<String> getSortedUids(boolean sortAscending, int routeTypeMask){
        ArrayList<String> sortedUids = new ArrayList<String>();
        ArrayList<Long> sortedTimestamps = new ArrayList<Long>();
        try {
        	for(Enumeration<String> e = mRecordedRoutes.keys(); e.hasMoreElements();){
        		String uid = e.nextElement();
        		RecordedRoute p = mRecordedRoutes.get(uid);
        		// A mask of zero or below selects every route; otherwise the route's type must
        		// share a bit with the mask.
        		if (routeTypeMask <= 0 || (p.getType() & routeTypeMask) != 0) {
        			long t = p.getStartTime();
        			// Builds the list by insertion sort: each uid goes before the first kept entry
        			// whose time is not earlier (ascending) or not later (descending). For
        			// example, ascending times 10 and 30 plus a new 20 give 10, 20, 30.
        			if(sortedUids.isEmpty()){
        				sortedUids.add(uid);
        				sortedTimestamps.add(t);
        			}else{
        				boolean added = false;
        				for(int i = 0; i < sortedUids.size(); i++){
        					long t2 = sortedTimestamps.get(i).longValue();
        					// On equal start times the later-enumerated uid goes first, and
        					// because Hashtable enumeration order is not defined, ties have no
        					// fixed order.
        					if((sortAscending && t2 >= t)||(!sortAscending && t2 <= t)){
        						added = true;
        						sortedUids.add(i, uid);
        						sortedTimestamps.add(i, t);
        						break;
        					}
        				}
        				if(added == false){
        					sortedUids.add(uid);
        					sortedTimestamps.add(t);
        				}
		    		}
        		}
        	}
        } catch(Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
        return sortedUids;
    }
    
    public synchronized boolean add(Context c, Route r) { return add(c, r, false); }
    
    /**
     * An existing entry with the same uid is replaced, and false is returned only for a null
     * route.
     */
    public synchronized boolean add(Context c, Route r, boolean isDraft) {
        if(r == null) return false;
        String uid = r.getUid();
        RecordedRoute rr = new RecordedRoute(r);
        rr.setIsDraft(isDraft);
        mRecordedRoutes.put(uid, rr);
        save(c);
        
        Intent i = new Intent(RecordedRoutes.RECORDED_ROUTES_UPDATED_ACTION);
        BralatroTools.sendLocalBroadcast(c, i);

        return true;
    }

    /**
     * Returns true if at least one listed route changed state; unknown uids and routes already in
     * newState are skipped, and nothing is saved.
     */
    public synchronized boolean setStatus(int newState, ArrayList<String> uids) {
    	boolean changed = false;
        if(uids == null) return false;
        for (String uid: uids) {
        	RecordedRoute r = mRecordedRoutes.get(uid);
        	if(r != null) {
        		if(r.getState() != newState) {
        			r.setState(newState);
        			changed = true;
        		}
        	}
        }
        return changed;
    }

    public synchronized boolean setStatus(int newState, String uid) {
        RecordedRoute r = mRecordedRoutes.get(uid);
        if(r != null) {
        	if(r.getState() != newState) {
        		r.setState(newState);
        		return true;
        	}
        }
        return false;
    }
    
    public synchronized void save(Context c) {
        try {
            // The whole table goes into one file, so every add rewrites all routes.
            FileTools.saveObjectToPrivateFile(c, RECORDED_ROUTES_FILENAME, mRecordedRoutes, true);
        } catch(Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Always leaves a non-null table: a missing file, a null read, a non-Hashtable object or any
     * other failure yields an empty one and discards what was in memory.
     */
    public synchronized void load(Context c) {
    	try  {
            if (FileTools.privateFileExists(c, RECORDED_ROUTES_FILENAME)) {
                Object o = FileTools.loadObjectFromPrivateFile(c, RECORDED_ROUTES_FILENAME);
                if (o == null) {
                	mRecordedRoutes = new Hashtable<String, RecordedRoute>();
                } else {
                	// The cast checks only that the object is a Hashtable; key and value types are
                	// not checked until entries are used.
                	mRecordedRoutes = (Hashtable<String, RecordedRoute>)o;
                }
            } else {
                mRecordedRoutes = new Hashtable<String, RecordedRoute>();
            }
        } catch(ClassCastException cce) {
        	mRecordedRoutes = new Hashtable<String, RecordedRoute>();
            Log.e(getClass().getName(), cce.toString());
        } catch(Exception e) {
            	BralatroTools.logException(getClass().getName(), e);
            	mRecordedRoutes = new Hashtable<String, RecordedRoute>();
            	Log.e(getClass().getName(), e.toString());
        }
    }
}
