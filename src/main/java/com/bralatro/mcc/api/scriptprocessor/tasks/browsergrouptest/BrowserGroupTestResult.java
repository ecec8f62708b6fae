/*
 * Collects one record per tested URL and turns them into JSON. addTestResult stores the measured
 * timings and size with error set to false, and addTestResultError stores zeros with error set to
 * true and the code "NETWORK_ERROR". toJson wraps the records in an object with type "browser" and
 * the base class timestamp, while toJsonArray returns only the bare array. The list is created on
 * the first call that has a non-null URL.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.browsergrouptest;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowserGroupTestResult extends TestResult
{
    /**
     * Stays null until the first record with a non-null URL is added; calls with a null URL are
     * dropped without a trace.
     */
    private ArrayList<UrlResult> mResults;

    public void addTestResult(String url, String label, long loadTime, long pingTime, long pageSize)
    {
        if (url != null)
        {
            if (mResults == null)
            {
                mResults = new ArrayList<>();
            }

            UrlResult r = new UrlResult();
            r.url = url;
            r.loadTime = loadTime;
            r.pingTime = pingTime;
            r.pageSize = pageSize;
            r.label = label;
            r.error = false;
            r.errorCode = "NO_ERROR";
            mResults.add(r);
        }
    }

    public void addTestResultError(String url, String label)
    {
        if (url != null)
        {
            if (mResults == null)
            {
                mResults = new ArrayList<>();
            }

            UrlResult r = new UrlResult();
            r.url = url;
            r.loadTime = 0;
            r.pingTime = 0;
            r.pageSize = 0;
            r.label = label;
            r.error = true;
            r.errorCode = "NETWORK_ERROR";
            mResults.add(r);
        }
    }

    /**
     * Returns an empty array when nothing was added, because a null list is skipped rather than
     * iterated.
     */
    public JSONArray toJsonArray()
    {
        JSONArray arr = new JSONArray();
        try
        {
            if (mResults != null)
            {
                for(UrlResult result : mResults)
                {
                    arr.put(result.toJson());
                }
            }
        }
        catch(Exception e)
        {

        }
        return arr;
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject json;
        try
        {
            json = new JSONObject();
            json.put("type", "browser");
            json.put("timestamp", this.getTimestamp());

            JSONArray array = new JSONArray();

            // If no record was ever added, mResults is null, so this loop throws and the catch
            // below makes the method return null instead of an object.
            for (UrlResult r : mResults) {
                array.put(r.toJson());
            }

            json.put("json_browser_test_results", array);
        }
        catch (Exception e)
        {
            json = null;
        }
        return json;
    }

    /**
     * Maps fields to JSON keys: pingTime is written as "setup_time", loadTime as "duration" and
     * pageSize as "data_downloaded"; the label key is omitted when label is null.
     */
    private class UrlResult
    {
        public String url;
        public long loadTime;
        public long pingTime;
        public long pageSize;
        public boolean error = false;
        public String label;
        public String errorCode = null;

        public JSONObject toJson()
        {
            JSONObject obj = new JSONObject();
            try
            {
                obj.put("url", url);
                obj.put("setup_time", pingTime);
                obj.put("duration", loadTime);
                obj.put("data_downloaded", pageSize);
                obj.put("error", error);
                if (label != null){
                    obj.put("label", label);
                }
                obj.put("browser_error_code", errorCode);
            }
            catch (Exception e)
            {

            }
            return obj;
        }
    }
}
