/*
 * Models one alert event as a start DataCollection plus, once endEvent runs, an end
 * DataCollection. Each collection is copied on entry and tagged with its event type, start with 1
 * and end with 2. Ending the event links the end to the start by uid and, for call or auto events,
 * stores the duration in both and links the start back to the end. The time getters and the
 * location updaters read each collection's "time_stamp" and best location; a missing collection
 * makes them fall back to 0, null or false.
 */
package com.bralatro.mcc.api.types;

import android.location.Location;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;

/**
 * This class represents a single Alert type event, including its start and end 
 * {@link DataCollection} objects.
 * 
 */
public class AlertEvent implements Serializable {

    private static final long serialVersionUID = -2330219138771585811L;

    /**
     * Start subtype; it is also the index into DataCollection.EVENT_SUBTYPES used by
     * getTypeString.
     */
    private int mType = -1;
    /**
     * End subtype; it starts equal to mType and only differs after setEndAlertSubtype.
     */
    private int mEndType = -1;
    private DataCollection startDataCollection = null;
    private DataCollection endDataCollection = null;
    /**
     * Once true, further endEvent calls are refused unless updateFinishedAlert is passed.
     */
    private boolean mEventFinished = false;
    
    /**
     * The constructor stores a copy of startDc rather than the caller's object, so later changes
     * to startDc do not reach this event.
     */
    public AlertEvent(int type, DataCollection startDc) {
        mEndType = mType = type;
        startDataCollection = new DataCollection(startDc);
        startDataCollection.setEventType(1, mType);
        mEventFinished = false;
    }

    /**
     * Copies each collection through the DataCollection copy constructor and keeps a null
     * collection as null, so a copy of an unfinished event is still unfinished.
     */
    public AlertEvent(AlertEvent ae) {
        
        mType = ae.getType();
        mEndType = ae.getEndType();
        mEventFinished = ae.hasFinished();

        DataCollection dc = ae.getStartDataCollection();
        if (dc == null) {
            startDataCollection = null;
        } else {
            startDataCollection = new DataCollection(dc);
        }

        dc = ae.getEndDataCollection();
        if (dc == null) {
            endDataCollection = null;
        } else {
            endDataCollection = new DataCollection(dc);
        }
    }

    /**
     * Sets the same subtype on both the start and end side; an end collection that does not exist
     * yet picks up mEndType when endEvent runs.
     */
    public void setAlertSubtype(int type) {
        setStartAlertSubtype(type);
        setEndAlertSubtype(type);
    }

    public void setStartAlertSubtype(int type) {
        mType = type;
        if (startDataCollection != null) {
            startDataCollection.setEventType(1, mType);
        }
    }
    
    public void setEndAlertSubtype(int type) {
        mEndType = type;
        if (endDataCollection != null) {
            endDataCollection.setEventType(2, mEndType);
        }
    }
    
    public int getEndType() {
        return mEndType;
    }

    public boolean endEvent(DataCollection endDc) {
        return endEvent(endDc, false);
    }

    /**
     * Returns false and changes nothing if there is no start collection, or if the event has
     * already ended and updateFinishedAlert is false. With updateFinishedAlert, a second call
     * replaces the end data but keeps the first end "time_stamp", so the event's end time does not
     * move.
     */
    public boolean endEvent(DataCollection endDc, boolean updateFinishedAlert) {

        if (startDataCollection != null && (updateFinishedAlert || !mEventFinished)) {

            if (mEndType == -1) {
                mEndType = mType;
            }
            // -1 means no earlier end time to keep; a stored end time of exactly -1 would also not
            // be restored.
            long endTimestamp = -1;
            if (updateFinishedAlert && endDataCollection != null) {
                endTimestamp = endDataCollection.getLong("time_stamp");
            }
            endDataCollection = new DataCollection(endDc);
            endDataCollection.setEventType(2, mEndType);
            endDataCollection.setAssociatedUid(startDataCollection.getUid());

            if (endTimestamp != -1) {
                endDataCollection.putLong("time_stamp", endTimestamp, false);
            }
            
            // Computed after the old timestamp is put back, so a re-end measures to the original
            // end time. Example: start 1000 and end 4500 give 3500.
            long duration = getEndTime() - getStartTime();

            // store the call or auto event duration - if the property exists
            if (endDataCollection.containsKey("json_call_type")) {
                endDataCollection.putLong("json_call_duration", duration, false);
                startDataCollection.putLong("json_call_duration", duration, false);
                startDataCollection.setAssociatedUid(endDataCollection.getUid());
            } else if (endDataCollection.containsKey("json_auto_event_type")) {
                endDataCollection.putLong("json_auto_duration", duration, false);
                startDataCollection.putLong("json_auto_duration", duration, false);
                startDataCollection.setAssociatedUid(endDataCollection.getUid());
            } 
            
            // Reached only on the success path, so the event is marked finished whether or not a
            // duration key was present.
            mEventFinished = true;
            return true;
        } else {
            return false;
        }
    }
    
    public DataCollection getEndDataCollection() {
        return endDataCollection;
    }
    
    public DataCollection getStartDataCollection() {
        return startDataCollection;
    }

    /**
     * Any exception, including a null start collection, leads to a null return; the same holds for
     * the two uid getters below.
     */
    public Location getStartLocation() {
        Location location = null;
        try {
            location = startDataCollection.getBestLocation();
        } catch (Exception e) {
        }
        return location;    
    }

    public String getStartUid() {
        String uid = null;
        try {
            uid = startDataCollection.getUid();
        } catch (Exception e) {
        }
        return uid;
    }

    public String getEndUid() {
        String uid = null;
        try {
            uid = endDataCollection.getUid();
        } catch (Exception e) {
        }
        return uid;
    }

    /**
     * Check the validity of the stored location data ready to be enqueued 
     * @return True if the start location is recent and accurate enough
     */
    public boolean isValidToEnqueue() {
        // Both thresholds are inclusive, and the age check uses the absolute gap. Example: event
        // time 10000 and fix time 8000 give a delta of 2000, which passes only if the age
        // threshold is at least 2000 and the accuracy is within its limit. No location, or any
        // exception (logged), gives false.
        boolean valid = false;
        try {
            long timestamp = startDataCollection.getLong("time_stamp");
            Location startLocation = startDataCollection.getBestLocation();
            if (startLocation != null) {
                long delta = Math.abs(timestamp - startLocation.getTime());
                float accuracy = startLocation.getAccuracy();
                if (delta <= MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD
                        && accuracy <= MccServiceSettings.ALERT_LOCATION_ACCURACY_THRESHOLD) {
                    valid = true;
                }
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
        return valid;
    }

    /**
     * Update the start {@link DataCollection} of the {@link AlertEvent} with a possible better location
     * @param newLocation - The candidate location
     * @return True if the start location was modified
     */
    public boolean updateStartLocation(Location newLocation) {
        // A candidate is taken if there is no start location, or if the current fix is older than
        // the event time by more than the threshold and the candidate is within it. Otherwise it
        // must be within the threshold and more accurate. The candidate's age test is strict (<),
        // unlike the inclusive test in isValidToEnqueue.
        boolean useNewLocation = false;
        try {
            long timestamp = startDataCollection.getLong("time_stamp");
            Location startLocation = startDataCollection.getBestLocation();
            if (startLocation == null) {
                useNewLocation = true;
            } else if (timestamp - startLocation.getTime() > MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD) {
                // The start location is not as close as we would like
                if (Math.abs(newLocation.getTime() - timestamp) < MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD) {
                    useNewLocation = true;
                }
            } else {
                if (Math.abs(newLocation.getTime() - timestamp) < MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD && newLocation.getAccuracy() < startLocation.getAccuracy()) {
                    useNewLocation = true;
                }
            }
            if (useNewLocation) {
                startDataCollection.setLocation(newLocation, false);
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
        return useNewLocation;
    }

    /**
     * Update the end {@link DataCollection} of the {@link AlertEvent} with a possible better location
     * @param newLocation - The candidate location
     * @return True if the end location was modified
     */
    public boolean updateEndLocation(Location newLocation) {
        // Applies the same three-way rule as updateStartLocation to the end collection. Before
        // endEvent has run the end collection is null, so the exception is logged and false is
        // returned.
        boolean useNewLocation = false;
        try {
            long timestamp = endDataCollection.getLong("time_stamp");
            Location endLocation = endDataCollection.getBestLocation();
            if (endLocation == null) {
                useNewLocation = true;
            } else if (timestamp - endLocation.getTime() > MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD) {
                // The end location is not as close as we would like
                if (Math.abs(newLocation.getTime() - timestamp) < MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD) {
                    useNewLocation = true;
                }
            } else {
                if (Math.abs(newLocation.getTime() - timestamp) < MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD && newLocation.getAccuracy() < endLocation.getAccuracy()) {
                    useNewLocation = true;
                }
            }
            if (useNewLocation) {
                endDataCollection.setLocation(newLocation, false);
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
        return useNewLocation;
    }

    /**
     * Returns 0 when the start collection or its timestamp cannot be read; getEndTime does the
     * same for the end side.
     */
    public long getStartTime() {
        long time = 0;
        try {
            time = startDataCollection.getLong("time_stamp");
        } catch (Exception e) {
            // ignore
        }
        return time;
    }
    
    public long getEndTime() {
        long time = 0;
        try {
            time = endDataCollection.getLong("time_stamp");
        } catch (Exception e) {
            // ignore
        }
        return time;
    }

    public int getType() {
        return mType;
    }

    /**
     * Any index outside EVENT_SUBTYPES, including the initial -1, gives "Unknown".
     */
    public String getTypeString() {
        String typeName = "Unknown";
        try {
            typeName = DataCollection.EVENT_SUBTYPES[mType];
        } catch (Exception e) {
            // ignore
        }
        return typeName;
    }

    /**
     * Returns 0 until both collections exist; the result is negative if the end timestamp comes
     * before the start.
     */
    public long getDuration() {
        try {
            if (startDataCollection != null && endDataCollection != null) {
               long start = startDataCollection.getLong("time_stamp");
               long end = endDataCollection.getLong("time_stamp");
               return (end - start);
            }
        } catch (Exception e) {
            // ignore
        }
        return 0;
    }

    /**
     * Time elapsed since the start timestamp for an event that may still be open; 0 when there is
     * no start collection.
     */
    public long getRunningDuration() {
        try {
            if (startDataCollection != null) {
               long start = startDataCollection.getLong("time_stamp");
               // Measured against BralatroTools.currentTimeMillis, not System.currentTimeMillis.
               return (BralatroTools.currentTimeMillis() - start);
            }
        } catch (Exception e) {
            // ignore
        }
        return 0;
    }

    public boolean hasFinished() {
        return mEventFinished;
    }

}
