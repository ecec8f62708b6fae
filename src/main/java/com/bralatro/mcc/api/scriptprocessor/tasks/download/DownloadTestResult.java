/*
 * Holds the figures from one download measurement and turns them into a JSON object through
 * toJson. Speed samples are kept in two separate forms: TimedDataChunk objects condensed by
 * setSpeedSamples, and JSON strings stored by setJsonSpeedSamples, which getJsonSpeedSamples
 * parses and hasSpeedSamples tests. Neither form is derived from the other, so setting one leaves
 * the other as it was.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.download;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadTestResult extends TestResult {

    private long mDuration;
    private long mSize;
    private long mAvgSpeed;
    private long mMinSpeed;
    private long mMaxSpeed;
    private String mTechnology = "Unknown";
    private int mTechnologyType = 0;
    private long mPingTime;
    private String mUrl;
    private boolean mMultithreaded = false;
    /**
     * Written only by setSpeedSamples. It stays null until that method gets a non-empty list and a
     * non-negative minimum, and it is set back to null if condensing throws.
     */
    private ArrayList<TimedDataChunk> mSpeedSamples = null;
    /**
     * Null until setJsonSpeedSamples is first called. After that it is always a list, though the
     * list may be empty.
     */
    private ArrayList<String> mJsonSpeedSamples = null;

    public DownloadTestResult()
    {

    }

    public String toString()
    {
        String s = "URL="+mUrl+" size="+mSize+" duration="+mDuration+" avgSpeed="+mAvgSpeed+" maxSpeed="+mMaxSpeed+" tech="+mTechnology;
        return s;
    }

    public JSONArray getJsonSpeedSamples()
    {
        JSONArray jsonArray = new JSONArray();
        try
        {
            if (mJsonSpeedSamples != null)
            {
                for (String sample : mJsonSpeedSamples)
                {
                    // Each string is parsed again on every call. If one fails to parse, the
                    // exception is logged and the array holds only the samples parsed before it.
                    jsonArray.put(new JSONObject(sample));
                }
            }
        }
        catch(Exception e)
        {
            BralatroTools.logException(this.getClass().getName(), e);
        }
        return jsonArray;
    }

    public void setJsonSpeedSamples(ArrayList<String> joList)
    {
        // A new list is made on every call, so a null or empty argument clears earlier samples and
        // leaves hasSpeedSamples false.
        mJsonSpeedSamples = new ArrayList<String>();

        try
        {
            if (joList != null && joList.size() > 0)
            {
                for (String jo : joList)
                {
                    // Only the string references are copied, so later changes to the caller's list
                    // do not show up here.
                    mJsonSpeedSamples.add(jo);
                }
            }
        }
        catch(Exception e)
        {
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    public boolean hasSpeedSamples()
    {
       // Checks only the JSON string samples; chunks stored through setSpeedSamples do not count.
       if (mJsonSpeedSamples != null && mJsonSpeedSamples.size() > 0)
       {
           return true;
       }
       return false;
    }

    /**
     * Condenses un-sorted speed samples into samples lasting at least minSampleDuration
     * @param samples
     * @param minSampleDuration
     */
    public void setSpeedSamples(ArrayList<TimedDataChunk> samples, long minSampleDuration)
    {
        // Walks the chunks in the order given, summing durations and bytes until the running
        // duration reaches minSampleDuration. It then emits one merged chunk that starts at
        // relativeTime and resets the totals. Example with a minimum of 250 and durations 100,
        // 100, 100, 120, 130: the first three make a sample at 0 lasting 300, and the last two
        // make a sample at 300 lasting 250, with no tail left over. A minimum of 0 emits every
        // chunk on its own.
        try
        {
            if (samples != null && samples.size() > 0)
            {
                // A null or empty list, or a negative minimum, leaves mSpeedSamples unchanged.
                if (minSampleDuration >= 0)
                {
                    mSpeedSamples = new ArrayList<TimedDataChunk>();
                    int relativeTime = 0;
                    long totalDuration = 0;
                    long totalBytes = 0;
                    String servicePoint = null;
                    for (int i=0; i<samples.size(); i++)
                    {
                        TimedDataChunk chunk = samples.get(i);
                        totalDuration += chunk.getDuration();
                        totalBytes += chunk.getBytes();

                        // Each merged sample keeps the first non-null service point among the
                        // chunks it absorbs.
                        if (servicePoint == null)
                        {
                            servicePoint = chunk.getServicePointJsonString();
                        }

                        if (totalDuration >= minSampleDuration)
                        {
                            mSpeedSamples.add(new TimedDataChunk(relativeTime, totalDuration, totalBytes, servicePoint));
                            relativeTime += totalDuration;
                            totalDuration = 0;
                            totalBytes = 0;
                            servicePoint = null;
                        }
                    }

                    // Last sample - catch all the tail end bits not collected normally
                    if (totalBytes > 0 && totalDuration > 0)
                    {
                        // The leftover group is kept even though it is shorter than the minimum,
                        // but only if it has both bytes and duration.
                        mSpeedSamples.add(new TimedDataChunk(relativeTime, totalDuration, totalBytes, servicePoint));
                    }
                }
            }
        }
        catch(Exception e)
        {
            // On any failure the partly built list is dropped, so callers see null rather than a
            // partial series.
            mSpeedSamples = null;
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    public ArrayList<TimedDataChunk> getSpeedSamples()
    {
        return mSpeedSamples;
    }

    public int getTechnologyType() {
        return mTechnologyType;
    }

    public void setTechnologyType(int technologyType) {
        this.mTechnologyType = technologyType;
    }

    public void setTechnology(String technology) {
        this.mTechnology = technology;
    }

    public String getTechnology() {
        return mTechnology;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setSize(long size) {
        this.mSize = size;
    }

    public long getSize() {
        return mSize;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setAvgSpeed(long avgSpeed) {
        this.mAvgSpeed = avgSpeed;
    }

    public void setMinSpeed(long minSpeed) {
        this.mMinSpeed = minSpeed;
    }

    public void setMaxSpeed(long maxSpeed) {
        this.mMaxSpeed = maxSpeed;
    }

    public long getAvgSpeed() {
        return mAvgSpeed;
    }

    public long getMinSpeed() {
        return mMinSpeed;
    }

    public long getMaxSpeed() {
        return mMaxSpeed;
    }

    public void setPingTime(long pingTime) {
        mPingTime = pingTime;
    }

    public long getPingTime() {
        return mPingTime;
    }

    public void setMultithreaded(boolean multithreaded)
    {
        mMultithreaded = multithreaded;
    }

    public boolean getMultithreaded()
    {
        return mMultithreaded;
    }

    @Override
    public JSONObject toJson() {
        // Timestamp, timeout and error_code come from the TestResult base class. The same
        // technology string is written under both network_type and mobile_data_subtype.
        JSONObject jsonObject = null;
        try
        {
            jsonObject = new JSONObject();
            jsonObject.put("type", "download");
            jsonObject.put("timestamp", getTimestamp());
            jsonObject.put("download_avg", getAvgSpeed());
            jsonObject.put("download_max", getMaxSpeed());
            jsonObject.put("download_duration", getDuration());
            jsonObject.put("download_url", getUrl());
            jsonObject.put("network_type", getTechnology());
            jsonObject.put("mobile_data_subtype", getTechnology());
            jsonObject.put("download_multithreaded", getMultithreaded());
            jsonObject.put("timeout", hasTimedOut());
            jsonObject.put("error_code", getErrorCode());
        }
        catch (Exception e)
        {
            // Any failure while building yields null instead of a partly filled object, so callers
            // must handle null.
            jsonObject = null;
        }
        return jsonObject;
    }
}
