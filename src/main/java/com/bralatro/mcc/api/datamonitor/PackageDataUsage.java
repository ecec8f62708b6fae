/*
 * Records how many bytes one application, identified by its uid, downloads and uploads over
 * connections. connectionStart samples the uid's current receive and transmit counters into the
 * start fields, and connectionEnded adds the change since that sample to the running totals and
 * clears the starts, so the two are meant to be called in pairs. The totals are written out as one
 * XML element, and all seven fields round-trip through toByteArray and fromByteArray in a fixed
 * binary order.
 */
package com.bralatro.mcc.api.datamonitor;

import android.net.TrafficStats;
import android.os.Build;

import com.bralatro.mcc.api.tools.BralatroStorable;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.BralatroTrafficStats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;

/**
 * Contains details about data used by a package (application).
 */
public class PackageDataUsage implements Serializable, BralatroStorable {

    private static final long serialVersionUID = -7267673472214990763L;

    public String mPackageName;
    public String mApplicationName;
    public int mUid = 0;
    /**
     * -1 means no connection is being measured; connectionStart samples only while both starts are
     * -1, and connectionEnded sets them back to -1.
     */
    public long mDownloadAmountStart = -1;
    public long mUploadAmountStart = -1;
    public long mTotalDownloadAmount = 0;
    public long mTotalUploadAmout = 0;

    public PackageDataUsage(PackageDataUsage pdu) {
        mPackageName = new String(pdu.mPackageName);
        mApplicationName = new String(pdu.mApplicationName);
        mUid = pdu.mUid;
        mDownloadAmountStart = pdu.mDownloadAmountStart;
        mUploadAmountStart = pdu.mUploadAmountStart;
        mTotalDownloadAmount = pdu.mTotalDownloadAmount;
        mTotalUploadAmout = pdu.mTotalUploadAmout;
    }

    public PackageDataUsage(String packageName, String appName, int uid) {
        mPackageName = packageName;
        mApplicationName = appName;
        mTotalDownloadAmount = 0;
        mTotalUploadAmout = 0;
        mUid = uid;
    }

    /**
     * Delegates to fromByteArray, so a bad buffer is logged rather than thrown and leaves unread
     * fields at their defaults.
     */
    public PackageDataUsage(byte[] buffer) {
        fromByteArray(buffer);
    }

    /**
     * The uid counts as measurable only when the traffic helper returns a value other than -1 for
     * both receive (index 0) and transmit (index 1).
     */
    public boolean isValid() {
        long[] bytes = BralatroTrafficStats.getUidRxTxBytes(mUid);
        if (bytes[0] == -1 || bytes[1] == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A sample is taken only when neither start is set, so a second call during the same
     * connection keeps the first sample. Returns false when either start is still -1 after
     * sampling, meaning the counters could not be read for this uid.
     */
    public boolean connectionStart() {
        if (mDownloadAmountStart == -1 && mUploadAmountStart == -1) {
            long[] bytes = BralatroTrafficStats.getUidRxTxBytes(mUid);
            mDownloadAmountStart = bytes[0];
            mUploadAmountStart = bytes[1];
        }

        if (mDownloadAmountStart == -1 || mUploadAmountStart == -1) {
            return false;
        } else {
            return true;
        }
    }

    public String toString() {
        return mPackageName + ": " + mTotalDownloadAmount + "/" + mTotalUploadAmout
                + " (" + mDownloadAmountStart + "/" + mUploadAmountStart + ")";
    }

    /**
     * Adds the bytes moved since connectionStart to the totals; for example, a download start of
     * 1000 and a current receive count of 1500 adds 500. Nothing changes for uid 99999, before
     * Froyo, or when no start was sampled.
     */
    public void connectionEnded() {
        if (mUid != 99999 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            if (mDownloadAmountStart > -1 && mUploadAmountStart > -1) {
                mTotalDownloadAmount = mTotalDownloadAmount + (TrafficStats.getUidRxBytes(mUid) - mDownloadAmountStart);
                mTotalUploadAmout = mTotalUploadAmout + (TrafficStats.getUidTxBytes(mUid) - mUploadAmountStart);

                // Clearing both starts makes the next connectionStart take a fresh sample instead
                // of measuring from the old one.
                mUploadAmountStart = -1;
                mDownloadAmountStart = -1;
            }
        }
    }

    public String toXMLString() {

        // An application with no counted traffic in either direction produces no element at all.
        if (getTotalDownloadAmount() <= 0 && getTotalUploadAmout() <= 0)
            return "";

        StringBuilder sb = new StringBuilder();

        sb.append("<application_usage");
        sb.append(" package_name=\"" + makeXmlSafe(getPackageName()) + "\"");
        sb.append(" application_name=\"" + makeXmlSafe(getApplicationName()) + "\"");
        sb.append(" download=\"" + getTotalDownloadAmount() + "\"");
        sb.append(" upload=\"" + getTotalUploadAmout() + "\"");
        sb.append("/>\n");

        return sb.toString();
    }

    public String makeXmlSafe(String s) {
        // The ampersand must be replaced first. Otherwise the entities made by the later
        // replacements would be escaped again, so "<" would become "&amp;lt;".
        s = s.replace("&", "&amp;");
        s = s.replace("<", "&lt;");
        s = s.replace(">", "&gt;");
        s = s.replace("\"", "&quot;");
        s = s.replace("'", "&apos;");

        return s;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getApplicationName() {
        return mApplicationName;
    }

    public int getmUid() {
        return mUid;
    }

    public long getDownloadAmountStart() {
        return mDownloadAmountStart;
    }

    public long getUploadAmountStart() {
        return mUploadAmountStart;
    }

    /**
     * Reports a negative total as 0, so -5 becomes 0; toXMLString relies on these clamped values.
     */
    public long getTotalDownloadAmount() {
        return (mTotalDownloadAmount >= 0) ? mTotalDownloadAmount : 0;
    }

    public long getTotalUploadAmout() {
        return (mTotalUploadAmout >= 0) ? mTotalUploadAmout : 0;
    }

    public void setTotalDownloadAmount(long totalDown) {
        mTotalDownloadAmount = totalDown;
    }

    public void setTotalUploadAmout(long totalUp) {
        mTotalUploadAmout = totalUp;
    }

    /**
     * Layout: package name and application name as modified UTF-8, uid as int, then download
     * start, upload start, download total and upload total as longs. Returns null if writing
     * throws.
     */
    public byte[] toByteArray() {
        byte[] buffer = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(baos);

            os.writeUTF(mPackageName);
            os.writeUTF(mApplicationName);
            os.writeInt(mUid);
            os.writeLong(mDownloadAmountStart);
            os.writeLong(mUploadAmountStart);
            os.writeLong(mTotalDownloadAmount);
            os.writeLong(mTotalUploadAmout);

            buffer = baos.toByteArray();
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
            buffer = null;
        }

        return buffer;
    }

    /**
     * Reads the fields in exactly the order toByteArray writes them; on a truncated buffer the
     * fields read before the failure stay updated.
     */
    public void fromByteArray(byte[] buffer) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream is = new DataInputStream(bais);

            mPackageName = is.readUTF();
            mApplicationName = is.readUTF();
            mUid = is.readInt();
            mDownloadAmountStart = is.readLong();
            mUploadAmountStart = is.readLong();
            mTotalDownloadAmount = is.readLong();
            mTotalUploadAmout = is.readLong();
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }
}
