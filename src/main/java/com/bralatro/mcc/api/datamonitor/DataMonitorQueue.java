/*
 * Keeps a process-wide map from report uid to report XML and persists it as a serialized Hashtable
 * in a private file. Each added report is converted to XML at once and the whole table is saved
 * immediately. getDataReportsXml builds a batch of up to SEND_MAX_REPORTS concatenated reports
 * along with their uids. removeUids drops entries only in memory, so the file changes only at the
 * next save.
 */
package com.bralatro.mcc.api.datamonitor;

import android.content.Context;

import com.bralatro.mcc.api.tools.FileTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

public class DataMonitorQueue implements Serializable {

    private static final long serialVersionUID = -1221343999622317225L;

    private static String EVENT_QUEUE_FILENAME = "datamonitor_queue.ser";
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static DataMonitorQueue mInstance = null;

    /**
     * Keyed by report uid; adding a report with an existing uid replaces the earlier entry.
     */
    private Hashtable<String, String> mDataReports;

    public static final int QUEUE_SIZE_LIMIT = 2000;
    /**
     * Upper bound on reports in one getDataReportsXml batch.
     */
    public static final int SEND_MAX_REPORTS = 10;

    protected DataMonitorQueue(Context ctx) {
        mDataReports = new Hashtable<String, String>();
        load(ctx);
    }

    public static DataMonitorQueue getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new DataMonitorQueue(ctx);
            mInstance.load(ctx);
        }
        return mInstance;
    }

    public synchronized int size() {
        return mDataReports.size();
    }

    public synchronized boolean isEmpty() {
        return mDataReports.isEmpty();
    }

    public synchronized void clear() {
        mDataReports.clear();
    }

    public static String getReportQueueFilename() {
        return EVENT_QUEUE_FILENAME;
    }

    /**
     * This method adds the data usage report to the queue
     */
    public void addDataUsageReport(DataUsageReport dur, Context ctx) {
        // The XML is generated here, so later changes to the report object do not reach the queue.
        mDataReports.put(dur.getUid(), dur.toXmlString(dur.getUid()));
        save(ctx);
    }

    public synchronized void save(Context ctx) {

        // An empty queue deletes the file rather than writing an empty table; write errors are
        // ignored, leaving any earlier file in place.
        if (isEmpty()) {
            FileTools.deletePrivateFile(ctx, getReportQueueFilename());
        }
        else {
            try {
                FileTools.saveObjectToPrivateFile(ctx, getReportQueueFilename(), mDataReports, true);
            }
            catch (Exception ex){
            }
        }

    }

    @SuppressWarnings("unchecked")
    public synchronized void load(Context ctx) {
        try {
            if (FileTools.privateFileExists(ctx, getReportQueueFilename())) {
                Object o = FileTools.loadObjectFromPrivateFile(ctx, getReportQueueFilename());
                // A missing file or a null object gives an empty table; if loading throws, the
                // table in memory is kept unchanged.
                if (o == null) {
                    mDataReports = new Hashtable<String, String>();
                }
                else {
                    mDataReports = (Hashtable<String, String>)o;
                }
            }
            else {
                mDataReports = new Hashtable<String, String>();
            }
        }
        catch (Exception e) {
        }
    }

    public synchronized Set<String> uidsSet() {
        // Hashtable.keySet is a view backed by the table, so later changes to the queue show
        // through it.
        return mDataReports.keySet();
    }

    public synchronized Enumeration<String> uids() {
        Enumeration<String> e = mDataReports.keys();
        return e;
    }

    public synchronized String getDataUsageReport(String uid) {
        String d = mDataReports.get(uid);
        return d;
    }

    public synchronized void removeUids(ArrayList<String> uids) {
        for (String uid : uids) {
            mDataReports.remove(uid);
        }
    }

    public DataMonitorQueueString getDataReportsXml() {
        DataMonitorQueueString queueString = new DataMonitorQueueString("text/xml");
        
        StringBuffer sb = new StringBuffer();
        int count = 0;

        // Hashtable key order is unspecified, so which reports make up a batch is not defined;
        // with 25 queued, 10 are joined with no separator.
        Enumeration<String> e = mDataReports.keys();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            sb.append(mDataReports.get(key));
            queueString.addUid(key);
            if (++count == SEND_MAX_REPORTS) break;
        }

        queueString.setString(sb.toString());

        return queueString;
    }

}
