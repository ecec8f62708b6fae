package com.bralatro.mcc.api.routetracker;

import android.content.Context;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Process-wide queue of route XML keyed by route uid, persisted to a private file.
 */
public class RouteTrackerQueue {
    
    private static String EVENT_QUEUE_FILENAME = "routes_queue.ser";
    public static final int QUEUE_SIZE_LIMIT = 100;
    public static final int SEND_MAX_ROUTES = 100;
    
    private static RouteTrackerQueue mInstance = null;
    
    private Hashtable<String,String> mRoutes = new Hashtable<String, String>();
    
    /**
     * The first call loads the saved queue, so later calls return memory state even if the file
     * changes.
     */
    public static synchronized RouteTrackerQueue getInstance(Context c) {
        if (mInstance == null) {
            mInstance = new RouteTrackerQueue();
            mInstance.load(c);
        }
        return mInstance;
    }

    protected RouteTrackerQueue() {
        // nothing to do...
    }
    
    public static String getQueueFilename() {
        return EVENT_QUEUE_FILENAME;
    }

    public synchronized boolean isEmpty() {
        return mRoutes.isEmpty();
    }
    
    public synchronized int size() {
        return mRoutes.size();
    }
    
    public synchronized void clear() {
        mRoutes.clear();
    }
    
    /**
     * Returns the route XML even when the queue is full and the route is not stored, and null on
     * failure; a repeated uid replaces the earlier entry.
     */
    public synchronized String add(Context c, Route r) {
        String result = null;
        try {
            result = r.toXmlString(c);
            if (mRoutes.size() < QUEUE_SIZE_LIMIT) {
                String uid = r.getUid();
                mRoutes.put(uid, result);
                BralatroTools.log(this.getClass().getName(), "Added route " + uid + " to the route tracker queue.");
            } else {
                BralatroTools.log(this.getClass().getName(), "Event queue full!");
            }
        } catch (Exception e) {
            result = null;
            BralatroTools.logException(this.getClass().getName(), e);
        }
        return result;
    }

    /**
     * Persist the route tracker queue to private memory
     * @param c - The application context
     */
    public synchronized void save(Context c) {
        if (isEmpty()) {
            FileTools.deletePrivateFile(c, getQueueFilename());
        } else {
            try {
                FileTools.saveObjectToPrivateFile(c, getQueueFilename(), mRoutes, true);
            } catch (Exception e) {
                BralatroTools.logException(this.getClass().getName(), e);
            }
        }
    }
    
    /**
     * Check to see if a route queue file exists
     * @param c - The application context
     * @return True if present, false otherwise
     */
    public static boolean queueExists(Context c) {
        return FileTools.privateFileExists(c, getQueueFilename());
    }
    
    /**
     * Load the route tracker queue from private memory (if present)
     * @param c - The application context
     */
    public synchronized void load(Context c) {
        try {
            if (FileTools.privateFileExists(c, getQueueFilename())) {
                Object o = FileTools.loadObjectFromPrivateFile(c, getQueueFilename());
                if (o == null) {
                    mRoutes = new Hashtable<String, String>();
                } else {
                    mRoutes = (Hashtable<String,String>)o;
                }
            } else {
                mRoutes = new Hashtable<String, String>();
            }
        } catch (ClassCastException e) {
            mRoutes = new Hashtable<String, String>();
        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
            mRoutes = new Hashtable<String, String>();
        }
    }
    
    /**
     * Returns the uids of all queued routes
     * 
     * @return uids of all routes in the queue
     */
    public synchronized Set<String> uidsSet() {
        return mRoutes.keySet();
    }
    
    /**
     * Returns the uids of all queued routes
     * 
     * @return uids of all routes in the queue
     */
    public synchronized Enumeration<String> uids() {
        return mRoutes.keys();
    }
    
    /**
     * Removes the given uids
     * 
     * @param uids List of uids to remove
     */
    public synchronized void removeUids(ArrayList<String> uids) {
        Iterator<String> itr = uids.iterator();
        while (itr.hasNext()) {
            String uid = itr.next();
            mRoutes.remove(uid);
        }
    }
    
    /**
     * Gets the route xml String only
     * 
     * @param uid unique identifier of route
     * @return XML
     */
    public synchronized String getRouteXml(String uid) {
        return mRoutes.get(uid);
    }
    
    /**
     * Like the other accessors this is synchronized.
     */
    public synchronized RouteTrackerQueueString getRoutesXml() {
        
        RouteTrackerQueueString result = new RouteTrackerQueueString("text/xml");
        
        StringBuffer returnXML = new StringBuffer();
        returnXML.append("<drivetests>");
        
        // At most SEND_MAX_ROUTES routes go in one batch; their uids are recorded so they can be
        // removed with removeUids after a send.
        int j = 0;
        Enumeration<String> e = mRoutes.keys();
        while(e.hasMoreElements()) {
            String uid = e.nextElement();
            returnXML.append(mRoutes.get(uid));
            result.addUid(uid);
            
            if (++j == SEND_MAX_ROUTES) {
                break;
            }
        }
        
        returnXML.append("</drivetests>");
        
        result.setString(returnXML.toString());
        
        return result;
    }
}
