/*
 * Keeps an in-memory table of reported problems keyed by uid, plus the highest message id seen,
 * behind one lazily created instance whose instance methods are synchronized on it. getInstance
 * builds the instance and loads both values from two private serialized files. The add, setStatus,
 * addMessage, clear and id-setter methods change memory only, so changes last across restarts only
 * after saveReportedProblems writes both files back. Problems arrive ready-made or are built from
 * a DataCollection's fields, and getSortedUids returns their uids ordered by timestamp. A message
 * is attached to the problem whose uid equals the message's event uid, and non-user message ids
 * can raise the stored highest id.
 */
package com.bralatro.mcc.api.reportedproblems;

import android.content.Context;
import android.location.Location;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class ReportedProblems {

    /**
     * saveReportedProblems and loadReportedProblems must use the same two names; the second file
     * holds the highest id boxed as a Long, which load casts back.
     */
    private static final String REPORTED_PROBLEMS_FILENAME = "reported_problems.ser";
    private static final String REPORTED_PROBLEMS_HIGHEST_MESSAGE_ID_FILENAME = "highest_message_id.ser";

    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static ReportedProblems mInstance = null;

    /**
     * Hashtable rejects null keys and values, so a null uid makes get and put throw
     * NullPointerException; that is why get() wraps its lookup in a try.
     */
    private Hashtable<String,ReportedProblem> mReportedProblems = null;
    /**
     * Starts at 0 here, but loadReportedProblems sets it to -1 when no id file exists, to 0 when
     * the file holds null or loading fails, and otherwise to the stored value.
     */
    private long mHighestMessageId = 0;

    protected ReportedProblems()
    {
        mReportedProblems = new Hashtable<String,ReportedProblem>();
    }

    /**
     * The Context is used only on the first call, to load saved data; later calls return the same
     * instance and ignore it. Because the method is static synchronized, two simultaneous first
     * calls cannot both create and load an instance.
     */
    public final static synchronized ReportedProblems getInstance(Context c)
    {
        if (mInstance == null)
        {
            mInstance = new ReportedProblems();
            mInstance.loadReportedProblems(c);
        }
        return mInstance;
    }

    public synchronized boolean isEmpty()
    {
        return mReportedProblems.isEmpty();
    }

    public synchronized int size()
    {
        return mReportedProblems.size();
    }

    /**
     * Empties memory only; the files keep the old data until saveReportedProblems runs. With the
     * id back at 0, any later non-user message with a positive id raises it again.
     */
    public synchronized void clear()
    {
        mReportedProblems.clear();
        mHighestMessageId = 0;
    }

    /**
     * The try turns the NullPointerException that Hashtable.get throws for a null uid into a null
     * result, the same as for an unknown uid.
     */
    public synchronized ReportedProblem get(String uid)
    {
        ReportedProblem p = null;
        try
        {
            p = mReportedProblems.get(uid);
        }
        catch(Exception e)
        {
        }
        return p;
    }

    /**
     * Insertion sort over timestamps. It returns only uids, and problems with a null entry are
     * skipped. A new entry goes before the first equal timestamp, so ties keep no stable order.
     * Example ascending: existing [200, 300], t=250 goes at index 1 because 200 >= 250 is false,
     * then 300 >= 250 is true, giving [200, 250, 300]. So the condition puts earlier timestamps
     * first when sortAscending is true.
     */
    public synchronized ArrayList<String> getSortedUids(boolean sortAscending)
    {
        // The two lists are parallel, timestamps at the same indexes as their uids, so every
        // insert must add to both at the same position.
        ArrayList<String> sortedUids = new ArrayList<String>();
        ArrayList<Long> sortedTimestamps = new ArrayList<Long>();

        try
        {
            // Hashtable key order is unspecified, so where entries with equal timestamps end up
            // depends on it; each insert scans the sorted list, making the whole sort quadratic in
            // the number of problems.
            Enumeration<String> e = mReportedProblems.keys();
            while (e.hasMoreElements())
            {
                String uid = e.nextElement();
                ReportedProblem p = mReportedProblems.get(uid);
                if (p != null)
                {
                    long t = p.getTimestamp();

                    if (sortedUids.isEmpty())
                    {
                        sortedUids.add(uid);
                        sortedTimestamps.add(t);
                    }
                    else
                    {
                        // With sortAscending false the test is t2 <= t: existing [300, 200] with
                        // t=250 skips 300 and goes before 200, giving [300, 250, 200], newest
                        // first.
                        boolean added = false;
                        for (int i=0; i<sortedUids.size(); i++)
                        {
                            long t2 = sortedTimestamps.get(i);
                            // For ascending order the test is t2 >= t, so a smaller new timestamp
                            // is inserted before larger ones. The resulting order runs from
                            // oldest to newest.
                            if (sortAscending && t2 >= t ||
                                !sortAscending && t2 <= t)
                            {
                                added = true;
                                sortedUids.add(i,uid);
                                sortedTimestamps.add(i,t);
                                break;
                            }
                        }

                        // No stored timestamp passed the test, so the new one belongs at the end,
                        // e.g. ascending [200, 300] with t=400 gives [200, 300, 400].
                        if (!added)
                        {
                            sortedUids.add(uid);
                            sortedTimestamps.add(t);
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            // On an exception the uids collected so far are still returned, so the list may be
            // partial.
            BralatroTools.logException(getClass().getName(), e);
        }

        return sortedUids;
    }

    /**
     * Returns false only for a null collection. The problem is built from the "message",
     * "event_subtype_id" and "time_stamp" fields plus the best location, and an existing entry
     * with the same uid is replaced by the new object.
     */
    public synchronized boolean add(DataCollection dc)
    {
        boolean retVal = false;
        if (dc != null)
        {
            String uid = dc.getUid();
            String msg = dc.getString("message");
            int problemType = dc.getInt("event_subtype_id");
            long timestamp = dc.getLong("time_stamp");
            Location l = dc.getBestLocation();
            mReportedProblems.put(uid, new ReportedProblem(uid,timestamp,problemType,msg,l));
            retVal = true;
        }
        return retVal;
    }

    /**
     * Same replace-on-duplicate rule keyed by getUid(); returns false only for null.
     */
    public synchronized boolean add(ReportedProblem reportedProblem)
    {
        boolean retVal = false;
        if (reportedProblem == null)
        {
            retVal = false;
        }
        else
        {
            mReportedProblems.put(reportedProblem.getUid(),reportedProblem);
            retVal = true;
        }
        return retVal;
    }

    /**
     * Returns true if at least one listed problem actually changed state; unknown uids and
     * problems already in newState are skipped, and a null list returns false.
     */
    public synchronized boolean setStatus(int newState, ArrayList<String> uids)
    {
        boolean stateWasChanged = false;

        if (uids != null)
        {
            for (String uid : uids)
            {
                ReportedProblem p = mReportedProblems.get(uid);
                if (p != null && p.getState() != newState)
                {
                    p.setState(newState);
                    stateWasChanged = true;
                }
            }
        }

        return stateWasChanged;
    }

    /**
     * Single-uid form with the same rule: returns false when the uid is unknown or the problem is
     * already in newState.
     */
    public synchronized boolean setStatus(int newState, String uid)
    {
        boolean stateWasChanged = false;

        ReportedProblem p = mReportedProblems.get(uid);
        if (p != null && p.getState() != newState)
        {
            p.setState(newState);
            stateWasChanged = true;
        }

        return stateWasChanged;
    }

    /**
     * The table is written first, then the id. An exception is only logged and not rethrown, so
     * callers get no sign that saving failed.
     */
    public synchronized void saveReportedProblems(Context c)
    {
        try
        {
            FileTools.saveObjectToPrivateFile(c,REPORTED_PROBLEMS_FILENAME,mReportedProblems,true);
            FileTools.saveObjectToPrivateFile(c,REPORTED_PROBLEMS_HIGHEST_MESSAGE_ID_FILENAME,mHighestMessageId,true);
        }
        catch(Exception e)
        {
            BralatroTools.logException(getClass().getName(),e);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized void loadReportedProblems(Context c)
    {
        try
        {
            // A missing file and a stored null both start an empty table.
            if (FileTools.privateFileExists(c,REPORTED_PROBLEMS_FILENAME))
            {
                Object o = FileTools.loadObjectFromPrivateFile(c,REPORTED_PROBLEMS_FILENAME);
                if (o == null)
                {
                    mReportedProblems = new Hashtable<String,ReportedProblem>();
                }
                else
                {
                    // Because of type erasure this cast checks only that the object is a
                    // Hashtable; wrong key or value types would show up later as
                    // ClassCastException where entries are used.
                    mReportedProblems = (Hashtable<String,ReportedProblem>) o;
                }
            }
            else
            {
                mReportedProblems = new Hashtable<String,ReportedProblem>();
            }

            if (FileTools.privateFileExists(c,REPORTED_PROBLEMS_HIGHEST_MESSAGE_ID_FILENAME))
            {
                Object o = FileTools.loadObjectFromPrivateFile(c,REPORTED_PROBLEMS_HIGHEST_MESSAGE_ID_FILENAME);
                if (o == null)
                {
                    mHighestMessageId = 0;
                }
                else
                {
                    mHighestMessageId = (Long) o;
                }
            }
            else
            {
                // With no id file the id becomes -1, so in addMessage and setHighestMessageId any
                // id of 0 or more counts as higher.
                mHighestMessageId = -1;
            }
        }
        catch (ClassCastException e)
        {
            //Stored data has an incompatible type, discard it
            mReportedProblems = new Hashtable<String,ReportedProblem>();
            // This catch resets both values but logs nothing, unlike the general catch below.
            mHighestMessageId = 0;
        }
        catch(Exception e)
        {
            BralatroTools.logException(getClass().getName(),e);
            mReportedProblems = new Hashtable<String,ReportedProblem>();
            mHighestMessageId = 0;
        }
    }

    /**
     * The id check runs before the lookup, so a non-user message raises the highest id even when
     * no problem has its event uid. For example, with highest 10, message id 12 for an unknown uid
     * sets 12 and returns false. User messages never move the id, and the result is whatever the
     * matching problem's addMessage returns.
     */
    public synchronized boolean addMessage(ReportedProblemMessage msg)
    {
        boolean messageAdded = false;
        if (msg != null)
        {
            String eventUid = msg.getEventUid();

            if (msg.getMessageId() > mHighestMessageId)
            {
                if (msg.isUserMessage())
                {
                    //User messages don't update the highest message id
                }
                else
                {
                    mHighestMessageId = msg.getMessageId();
                }
            }

            ReportedProblem prob = mReportedProblems.get(eventUid);
            if (prob != null)
            {
                messageAdded = prob.addMessage(msg);
            }
        }
        return messageAdded;
    }

    /**
     * Returns false when no problem matches eventUid; otherwise it passes through the problem's
     * setAllMessagesRead result.
     */
    public synchronized boolean setMessagesRead(String eventUid)
    {
        boolean allMessagesWereUnread = false;
        ReportedProblem prob = mReportedProblems.get(eventUid);
        if (prob != null)
        {
            allMessagesWereUnread = prob.setAllMessagesRead();
        }
        return allMessagesWereUnread;
    }

    public synchronized long getHighestMessageId()
    {
        return mHighestMessageId;
    }

    /**
     * Only raises the id: with 15 stored, 12 is ignored and 20 is taken. setHighestMessageIdForced
     * below sets any value, including a lower one.
     */
    public synchronized void setHighestMessageId(long newMessageId)
    {
        if (newMessageId > mHighestMessageId)
        {
            mHighestMessageId = newMessageId;
        }
    }

    public synchronized void setHighestMessageIdForced(long newMessageId)
    {
        mHighestMessageId = newMessageId;
    }

    @Override
    public synchronized String toString()
    {
        // One problem per line, in the table's unspecified key order.
        StringBuilder sb = new StringBuilder();
        Enumeration<String> e = mReportedProblems.keys();
        while (e.hasMoreElements())
        {
            String k = e.nextElement();
            sb.append(mReportedProblems.get(k).toString() + "\n");
        }
        return sb.toString();
    }

}
