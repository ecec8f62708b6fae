/*
 * Accumulates statistics for one connection type: time connected, time available and time
 * disabled, plus bytes downloaded and uploaded, optionally split per app UID in a table of
 * PackageDataUsage entries. Each start method records a timestamp or traffic-counter baseline only
 * when none is open. The matching stop method adds the difference to a running total and clears
 * the baseline, so starts and stops must be paired. Wi-Fi traffic is taken as the total counters
 * minus the mobile counters, while mobile traffic uses the mobile counters alone. Totals are
 * rendered as an XML fragment by toXmlString and persisted through toByteArray and fromByteArray,
 * which must keep the same field order.
 */
package com.bralatro.mcc.api.datamonitor;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroStorable;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.BralatroTrafficStats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

@SuppressLint("UseValueOf")
public class DataUsage implements Serializable, BralatroStorable
{
	private static final long serialVersionUID = -4860333428145684814L;
	public static final String[] NETWORK_TYPES 	= { "UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP" };

	public static final int OS_SERVICES			=  99999;
	public static final int STREAMING_MEDIA 		= 1013;

	/**
	 * Sentinel connection types compared against mConnectionType and the type arguments; they are
	 * non-final statics, so a change to them is seen by every instance.
	 */
	public static int NETWORK_TYPE_WIFI 	= 12345;
	public static int NETWORK_NO_DATA		= 999998;
	public static int NETWORK_TYPE_MOBILE 	= 999483;

    // Stores total time usage connectivity and download and upload usage on the connection
    public long mTotalConnectionTime;
    /**
     * Each start field holds a timestamp or counter snapshot while a period is open and 0
     * otherwise; the start methods test for 0 so that an open period is never overwritten.
     */
    public long mConnectionStartTime;	
    public long mTotalAvailabilityTime;
    public long mAvailabilityStartTime;
	public long mTotalDisabledTime;
	public long mDisabledStartTime;
    public int mConnectionType;
    public String mSubTypeName;    
    /**
     * A total can go negative if the counters read at stop are lower than the baseline taken at
     * start; the getters clamp such values to 0.
     */
    public long mTotalDownloadAmount = 0;
    public long mTotalUploadAmount = 0;
    public long mDownloadStartAmount;
    public long mUploadStartAmount;	    
	/**
	 * Keyed by app UID; null until per-app monitoring is initialised, and set back to null
	 * whenever the monitoring setting is found turned off.
	 */
	Hashtable<Integer,PackageDataUsage> mPackageDataUsages = null;
    
    public DataUsage(int type, String subname)
    {
    	mConnectionType = type;
    	mSubTypeName = subname;
    }
    
    /**
     * Copies every scalar field and builds a new PackageDataUsage from each entry of the source
     * table, so the copy's entries are separate objects; a null table stays null.
     */
    public DataUsage(DataUsage du)
    {
    	mTotalConnectionTime = du.mTotalConnectionTime;
    	mConnectionStartTime = du.mConnectionStartTime;
    	mTotalAvailabilityTime = du.mTotalAvailabilityTime;
    	mAvailabilityStartTime = du.mAvailabilityStartTime;
		mTotalDisabledTime = du.mTotalDisabledTime;
		mDisabledStartTime = du.mDisabledStartTime;    	
    	mConnectionType = du.mConnectionType;
    	mSubTypeName = du.mSubTypeName;
    	mTotalDownloadAmount = du.mTotalDownloadAmount;
    	mTotalUploadAmount = du.mTotalUploadAmount;
    	mDownloadStartAmount = du.mDownloadStartAmount;
    	mUploadStartAmount = du.mUploadStartAmount;
		if (du.mPackageDataUsages != null)
    	{
    		mPackageDataUsages = new Hashtable<Integer,PackageDataUsage>();
		    Enumeration<Integer> enumerator = du.mPackageDataUsages.keys();
		    while(enumerator.hasMoreElements())
		    {
		    	Integer key = enumerator.nextElement();
		    	PackageDataUsage pdu = du.mPackageDataUsages.get(key);
		    	mPackageDataUsages.put(key, new PackageDataUsage(pdu));    	
		    }    		
    	}
    }    
     
    /**
     * Restores an instance written by toByteArray; with a null buffer every field keeps its Java
     * default, including a null subtype name.
     */
    public DataUsage(byte[] buffer)
    {
    	fromByteArray(buffer);
    }    
    
	public synchronized void connectionStart(long timeStamp, Context ctx, int type)
	{
		// Only the first start of a period counts; a repeated call before connectionStop leaves
		// the original timestamp and baselines in place.
		if (mConnectionStartTime==0)
    	{
			mConnectionStartTime = timeStamp; 
			
			if (type==NETWORK_TYPE_WIFI)
			{
				// Wi-Fi bytes are total minus mobile; for example 5,000,000 bytes received in
				// total and 1,200,000 on mobile give a baseline of 3,800,000.
				mDownloadStartAmount = BralatroTrafficStats.getTotalRxBytes()-BralatroTrafficStats.getMobileRxBytes(); //Wifi real download
				mUploadStartAmount =BralatroTrafficStats.getTotalTxBytes()-BralatroTrafficStats.getMobileTxBytes(); //Wifi real upload
				startPackageDataUsages(ctx);
			}
			else if (type!=NETWORK_NO_DATA)
			{
				// Any type other than Wi-Fi and no-data takes the mobile counters here; for
				// no-data only the timestamp is recorded, with no baselines and no per-app start.
				mDownloadStartAmount = BralatroTrafficStats.getMobileRxBytes(); //Mobile download
				mUploadStartAmount = BralatroTrafficStats.getMobileTxBytes(); //Mobile upload
				startPackageDataUsages(ctx);
			}
    	}
		
	}
	
	public synchronized void connectionStop(long timeStamp, int type)
	{
		// The interval is added only when both ends are positive and stop comes after start;
		// otherwise the period is dropped, yet the start time is still cleared below.
		if (timeStamp>0 && mConnectionStartTime>0 && mConnectionStartTime < timeStamp)
		{
			mTotalConnectionTime += timeStamp - mConnectionStartTime;
			
			if (type==NETWORK_TYPE_WIFI)
			{
                // Adds Wi-Fi bytes since the baseline: with a baseline of 3,800,000 and total
                // minus mobile now at 4,300,000, 500,000 is added.
                mTotalDownloadAmount += BralatroTrafficStats.getTotalRxBytes()-BralatroTrafficStats.getMobileRxBytes()-mDownloadStartAmount;
                mTotalUploadAmount += BralatroTrafficStats.getTotalTxBytes()-BralatroTrafficStats.getMobileTxBytes()-mUploadStartAmount;
				stopPackageDataUsages();
			}
			else if (type==NETWORK_TYPE_MOBILE)
			{
                // For any type other than Wi-Fi and mobile, only the connection time is added;
                // byte totals and per-app counters are left untouched.
                mTotalDownloadAmount += BralatroTrafficStats.getMobileRxBytes() - mDownloadStartAmount; 
                mTotalUploadAmount += BralatroTrafficStats.getMobileTxBytes() - mUploadStartAmount;
				stopPackageDataUsages();
            }
		}
		
		// Cleared unconditionally so that the next connectionStart can open a new period.
		mConnectionStartTime = 0;		
	}
	
	public long getCurrentElapsedTime()
	{
		// Elapsed time of the open period only, not the accumulated total, or 0 when none is open;
		// the start timestamp must come from the same clock as BralatroTools.currentTimeMillis for
		// this to be meaningful.
		if (mConnectionStartTime>0)
		{
			return BralatroTools.currentTimeMillis() - mConnectionStartTime;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Same open-once pattern as connectionStart: an existing start time is not overwritten, and
	 * availabilityStop adds the interval under the same positive-and-ordered check.
	 */
	public synchronized void availabilityStart(long timeStamp)
	{
		if (mAvailabilityStartTime == 0)
		{
			mAvailabilityStartTime = timeStamp;
		}						
	}
	
	public synchronized void availabilityStop(long timeStamp)
	{
		if (timeStamp>0 && mAvailabilityStartTime>0 && mAvailabilityStartTime < timeStamp)
		{
			mTotalAvailabilityTime += timeStamp - mAvailabilityStartTime;
		}
		
		mAvailabilityStartTime = 0;
	}
	
	/**
	 * Disabled time follows the same open-once start and checked stop as availability time.
	 */
	public synchronized void disabledStart(long timeStamp)
	{
		if (mDisabledStartTime == 0)
		{
			mDisabledStartTime = timeStamp;
		}
	}
	
	public synchronized void disabledStop(long timeStamp)
	{
		if (timeStamp>0 && mDisabledStartTime>0 && mDisabledStartTime < timeStamp)
		{
			mTotalDisabledTime += timeStamp - mDisabledStartTime;
		}

		mDisabledStartTime = 0;
	}

   /**
    * Live bytes since the baseline for the current type, without touching the total; every
    * non-Wi-Fi type reads the mobile counter here.
    */
   public long getCurrentElapsedDownload()
    {
        return mConnectionType==NETWORK_TYPE_WIFI ? BralatroTrafficStats.getTotalRxBytes()-BralatroTrafficStats.getMobileRxBytes()-getStartDownload() 
        		: BralatroTrafficStats.getMobileRxBytes()-getStartDownload();
    }

    public long getCurrentElapsedUpload()
    {
    	return mConnectionType==NETWORK_TYPE_WIFI ? BralatroTrafficStats.getTotalTxBytes()-BralatroTrafficStats.getMobileTxBytes()-getStartUpload() 
    			: BralatroTrafficStats.getMobileTxBytes()-getStartUpload();
    }	

	/**
	 * Builds the per-app table on first use, then opens a counting period on every entry except
	 * the OS_SERVICES key. When the monitoring setting is off, the table is discarded instead, so
	 * a later call starts from a fresh table. Any exception is swallowed, leaving the entries as
	 * far as they got.
	 */
	@SuppressLint("UseValueOf")
	public void startPackageDataUsages(Context ctx)
	{
		try	
		{		
		if (!MccServiceSettings.getMonitorAppDataUsage())
		{
			if (mPackageDataUsages!=null)
			{
				mPackageDataUsages.clear();
				mPackageDataUsages=null;
			}
			
			return;
		}			
		if (mPackageDataUsages == null)
		{
			initPackageDataUsages(ctx);
		}
		
		Set<Integer> packages = mPackageDataUsages.keySet();
		for (Integer processUid:packages)
		{
			if (processUid.intValue() == OS_SERVICES)
			{
				continue;
			}
			PackageDataUsage pdu = mPackageDataUsages.get(processUid);
			pdu.connectionStart();		
		}
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Replaces the table with a new one and fills it from three sources in turn: installed
	 * applications, running processes, then up to 100 running services. Each source is first
	 * reduced to one name per UID, the first one seen winning, and a UID already in the table from
	 * an earlier source is not replaced, so installed-application labels take precedence. An entry
	 * is kept only if its isValid check passes. Any exception ends the scan with whatever was
	 * added so far.
	 */
	public void initPackageDataUsages(Context ctx)
	{
		try
		{			
		mPackageDataUsages = new Hashtable<Integer,PackageDataUsage>();

		// Let's register streaming media if available		
		PackageDataUsage video_streaming_pdu = mPackageDataUsages.get(STREAMING_MEDIA);
		if (video_streaming_pdu==null)
		{			
			// A dedicated entry is added when this package resolves to a positive UID; it is keyed
			// by that UID like every other entry.
			int uid = BralatroTrafficStats.getUidForPackage(ctx, "com.streaming.media");
			if (uid > 0)
			{
				PackageDataUsage video_streaming_pdu1 = new PackageDataUsage("com.streaming.media", "Streaming media", uid);
				if (video_streaming_pdu1.isValid())
				{
					mPackageDataUsages.put(uid, video_streaming_pdu1);
				}
			}	
		}
		
		// Let's register android applications
		PackageManager pm = ctx.getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		if (packages != null && packages.size() > 0)
		{
			//PackageName + UID is not unique - so we need to grab the UID and create our own hashtable
			Hashtable<Integer, PackageInformation> uniquePackages = new Hashtable<Integer, PackageInformation>();
			
			for (ApplicationInfo packageInfo: packages)
			{
				if (packageInfo == null)
				{
					continue;
				}
				if (packageInfo.packageName==null)
				{
					continue;
				}
				PackageInformation pkgInfo = new PackageInformation();				
				int uid = packageInfo.uid;
				// Only the first application per UID is kept, since several packages can share one
				// UID and the table holds one entry per UID.
				if (uniquePackages.containsKey(uid))
				{
					continue;
				}

				String installedPkgName = packageInfo.packageName;
				// Any suffix after ':' is cut off; for example "pkg.name:remote" becomes
				// "pkg.name".
				if (installedPkgName.indexOf(':') != -1)
				{
					installedPkgName = installedPkgName.substring(0, installedPkgName.indexOf(':'));
				}
				pkgInfo.setPackgeName(installedPkgName);
				String applicationName = packageInfo.loadLabel(pm).toString();
				pkgInfo.setAppName(applicationName);
				uniquePackages.put(uid, pkgInfo);
			}

			Set<Integer> keys = uniquePackages.keySet();
			for (Integer uid: keys)
			{
				String packageName = uniquePackages.get(uid).getPackgeName();
				String appName = uniquePackages.get(uid).getAppName();
				PackageDataUsage pdu = mPackageDataUsages.get(uid);
				// Entries already in the table, such as the dedicated one registered above, are
				// kept as they are.
				if (pdu == null)
				{
					pdu = new PackageDataUsage(packageName, appName, uid);
					if (pdu.isValid())
					{
						mPackageDataUsages.put(uid, pdu);
					}
				}
			}
		}

		// Let's register running processes as well (Just some more in case we have missed something)
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> mRunningProcesses = am.getRunningAppProcesses();
		if (mRunningProcesses != null && mRunningProcesses.size() > 0)
		{
			Hashtable<Integer, PackageInformation> uniqueRunningProcesses = new Hashtable<Integer, PackageInformation>();
			for (ActivityManager.RunningAppProcessInfo processInfo: mRunningProcesses)
			{
				if (processInfo == null)
				{
					continue;
				}
				if (processInfo.processName==null)
				{
					continue;
				}
				PackageInformation appRunningInfo = new PackageInformation();	
				int uid = processInfo.uid;
				if (uniqueRunningProcesses.containsKey(uid))
				{
					continue;
				}
				String realProcessName = processInfo.processName;
				if (realProcessName.indexOf(':') != -1)
				{
					realProcessName = realProcessName.substring(0, realProcessName.indexOf(':'));
				}
				appRunningInfo.setPackgeName(realProcessName);
				try
				{
					// The trimmed process name is looked up as a package; if the lookup throws,
					// the label becomes UNKNOWN, and if the label is null it stays the empty
					// default.
					CharSequence reallAppName = pm.getApplicationLabel(pm.getApplicationInfo(realProcessName, PackageManager.GET_META_DATA));
					if (reallAppName != null)				
					{
						appRunningInfo.setAppName(reallAppName.toString());
					}					
				}
				catch (Exception e)
				{
					appRunningInfo.setAppName("UNKNOWN");
				}
				uniqueRunningProcesses.put(uid, appRunningInfo);
			}
				
			Set<Integer> keys = uniqueRunningProcesses.keySet();
			for (Integer uid: keys)
			{
				String processName = uniqueRunningProcesses.get(uid).getPackgeName();
				String appName = uniqueRunningProcesses.get(uid).getAppName();
				PackageDataUsage pdu = mPackageDataUsages.get(uid);
				if (pdu == null)
				{
					PackageDataUsage adu = new PackageDataUsage(processName, appName, uid);
					if (adu.isValid())
					{
						mPackageDataUsages.put(uid, adu);
					}
				}
			}
		}
		
		// Let's register running services as well (Example: Download manager)
		List<ActivityManager.RunningServiceInfo> listRunningServiceInfo = am.getRunningServices(100);
		// Services are reduced per UID the same way as processes, using each service's process
		// name to look up the label.
		if (listRunningServiceInfo != null && listRunningServiceInfo.size() > 0)
		{
			Hashtable<Integer, PackageInformation> uniqueServices = new Hashtable<Integer, PackageInformation>();
			for (ActivityManager.RunningServiceInfo serviceInfo: listRunningServiceInfo)
			{
				if (serviceInfo == null)
				{
					continue;
				}
				if (serviceInfo.process==null)
				{
					continue;
				}
				PackageInformation serviceRunningInfo = new PackageInformation();				
				int uid = serviceInfo.uid;
				if (uniqueServices.containsKey(uid))
				{
					continue;
				}
				
				String realServiceName = serviceInfo.process;
				if (realServiceName.indexOf(':') != -1)
				{
					realServiceName = realServiceName.substring(0, realServiceName.indexOf(':'));
				}				
				serviceRunningInfo.setPackgeName(realServiceName);
				try
				{
					CharSequence serviceAppName = pm.getApplicationLabel(pm.getApplicationInfo(realServiceName, PackageManager.GET_META_DATA));
					if (serviceAppName != null)				
					{
						serviceRunningInfo.setAppName(serviceAppName.toString());
					}					
				}
				catch (Exception e)
				{
					serviceRunningInfo.setAppName("UNKNOWN");
				}
				
				uniqueServices.put(uid, serviceRunningInfo);
			}
			
			Set<Integer> keys = uniqueServices.keySet();			
			for (Integer uid: keys)
			{
				String realServiceName = uniqueServices.get(uid).getPackgeName();
				String appName = uniqueServices.get(uid).getAppName();				
				PackageDataUsage pdu = mPackageDataUsages.get(uid);
				if (pdu == null)
				{
					PackageDataUsage sdu = new PackageDataUsage(realServiceName, appName, uid);
					if (sdu.isValid())
					{
						mPackageDataUsages.put(uid, sdu);
					}
				}				
			}
		}				
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Closes the counting period on every entry except the OS_SERVICES key and, like
	 * startPackageDataUsages, discards the table when monitoring is off. It has no catch, so an
	 * exception from an entry propagates to connectionStop.
	 */
	public void stopPackageDataUsages()
	{
		if (!MccServiceSettings.getMonitorAppDataUsage())
		{
			if (mPackageDataUsages!=null)
			{
				mPackageDataUsages.clear();
				mPackageDataUsages=null;
			}
			return;
		}			
		if (mPackageDataUsages != null)
		{
			Set<Integer> packages = mPackageDataUsages.keySet();
			for (Integer processUid:packages)
			{
				if (processUid.intValue() ==  OS_SERVICES)
				{
					continue;
				}	
				PackageDataUsage pdu = mPackageDataUsages.get(processUid);
				pdu.connectionEnded();		
			}
		}	
	}
    
    public int getTypeMobile()
    {
        return mConnectionType;
    }    
 
    public long getTotalConnectionTime()
    {
        return mTotalConnectionTime;
    }
    
    public long getTotalAvailabilityTime()
    {
        return mTotalAvailabilityTime;
    }    

    public long getStartDownload()
    {
        return mDownloadStartAmount;
    }
    
    public long getStartUpload()
    {
        return mUploadStartAmount;
    }        
    
    /**
     * Negative totals are reported as 0, here and in getTotalUpload.
     */
    public long getTotalDownload()
    {
        return mTotalDownloadAmount >=0 ? mTotalDownloadAmount : 0;
    }
    
    public long getTotalUpload()
    {
        return mTotalUploadAmount >=0 ? mTotalUploadAmount : 0;
    }

    public long getTotalDisabledTime()
    {
        return mTotalDisabledTime;
    }    
    
    public String getSubTypeName()
    {
    	return mSubTypeName;
    }
    
	/**
	 * Produces a data_connection element only when serviceState is 0 or 1, and an empty string
	 * otherwise. The type attribute is NO_DATA, WIFI or the subtype name for mobile; the child
	 * elements are appended to sb by addXMLDataConnection, whose return value is not used here.
	 */
	public String toXmlString(int serviceState)
	{		
		StringBuilder sb = new StringBuilder(); 						
		
		if (serviceState == 0 || serviceState == 1)
		{
			sb.append("<data_connection type=\"");

			if (mConnectionType == NETWORK_NO_DATA)
			{
				sb.append("NO_DATA");
				sb.append("\"");
				sb.append(">\n");
				addXMLDataConnection(sb, NETWORK_NO_DATA);
			}
			else if (mConnectionType == NETWORK_TYPE_WIFI)
			{
				sb.append("WIFI");
				sb.append("\"");
				sb.append(">\n");
				addXMLDataConnection(sb, NETWORK_TYPE_WIFI);
			}
			else if (mConnectionType == NETWORK_TYPE_MOBILE)
			{
				sb.append(getSubTypeName());					
				sb.append("\"");
				sb.append(">\n");
				addXMLDataConnection(sb, NETWORK_TYPE_MOBILE);
			}
			
			sb.append("</data_connection>\n");
		}

		
		return sb.toString();
	}

	/**
	 * Appends child elements to sb and returns the builder's whole text. Connection time is always
	 * written; no-data connections stop there, Wi-Fi adds available time, and mobile adds
	 * available and disabled time before the byte totals.
	 */
	public String addXMLDataConnection(StringBuilder sb, int typeData)
	{		
		 sb.append("<connection_time>");
		 long totalConnectionTime = getTotalConnectionTime();
		 sb.append(totalConnectionTime);
		 sb.append("</connection_time>\n");
		 long totalPkgDownload = 0;
		 long totalPkgUpload = 0;

		 if (typeData != NETWORK_NO_DATA)
		 {
			 sb.append("<available_time>");
			 long totalAvailabilityTime = getTotalAvailabilityTime();
			 sb.append(totalAvailabilityTime);
			 sb.append("</available_time>\n");

			 if (typeData == NETWORK_TYPE_MOBILE)
			 {
				 sb.append("<disabled_time>");
				 long totalDisabledTime = getTotalDisabledTime();
				 sb.append(totalDisabledTime);
				 sb.append("</disabled_time>\n");
			 }

			 sb.append("<total_upload>");
			 sb.append(getTotalUpload());
			 sb.append("</total_upload>\n");

			 sb.append("<total_download>");
			 sb.append(getTotalDownload());
			 sb.append("</total_download>\n");

			 // When both clamped totals are 0 the per-app section is skipped and an empty string
			 // is returned, while the elements written above remain in sb.
			 if (getTotalDownload() <= 0 && getTotalUpload() <= 0)
			 {
				 return "";
			 }

			 if (MccServiceSettings.getMonitorAppDataUsage())
			 {
				 sb.append("<data_usage>\n");
				 if (mPackageDataUsages != null)
				 {
					 Integer key;
					 PackageDataUsage pdu;
					 Set<Integer> keys = mPackageDataUsages.keySet();
					 totalPkgDownload = 0;
					 totalPkgUpload = 0;
					 // Sums the bytes of every entry, including any under the OS_SERVICES key, and
					 // appends each entry's XML.
					 for (Integer aKey : keys)
					 {
						 key = aKey;
						 pdu = mPackageDataUsages.get(key);
						 totalPkgDownload += pdu.getTotalDownloadAmount();
						 totalPkgUpload += pdu.getTotalUploadAmout();
						 sb.append(pdu.toXMLString());
					 }
				 }

				 /*Traffic not attributed to any package*/
				 PackageDataUsage android_os = new PackageDataUsage("com.android.os.services", "OS Services + others", 0);
				 // Extra entry for bytes not covered by the table: a total download of 900 with a
				 // per-app sum of 700 gives 200. A sum above the total is clamped to 0, and the
				 // entry is written only if either value is positive.
				 long osDownload = getTotalDownload() - totalPkgDownload;
				 long osUpload = getTotalUpload() - totalPkgUpload;
				 if (osDownload < 0)
				 {
					 osDownload = 0;
				 }
				 if (osUpload < 0)
				 {
					 osUpload = 0;
				 }
				 android_os.setTotalDownloadAmount(osDownload);
				 android_os.setTotalUploadAmout(osUpload);

				 if (osDownload > 0 || osUpload > 0)
				 {
					 sb.append(android_os.toXMLString());
				 }

				 sb.append("</data_usage>\n");
			 }
		 }		 

		 return sb.toString();
	}

	/**
	 * Holds the package name and label gathered for one UID while initPackageDataUsages reduces a
	 * source to one entry per UID.
	 */
	private class PackageInformation
	{
		private String packageName = "";
		private String applicationName = "";
		
		public String getPackgeName()
		{
			return packageName;
		}
		
		public String getAppName()
		{
			return applicationName;
		}
		
		public void setPackgeName(String pckName)
		{
			packageName = pckName;
		}
		
		public void setAppName(String appName)
		{
			applicationName = appName;
		}
		
	}
	
    @Override
    public String toString()
    {
    	
    	return "Connection " + mConnectionType + " Started: " + mConnectionStartTime + " Elapsed: " + mTotalConnectionTime;
    }

	/**
	 * Writes fields in the fixed order that fromByteArray reads back: the type int, the subtype
	 * name as modified UTF-8, ten longs, then a count followed, for each table entry, by its UID,
	 * a length and that entry's bytes. A null table is written as count 0. On an exception it logs
	 * and returns null.
	 */
	@Override
	public byte[] toByteArray() 
	{
		byte[] stream = null;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(baos);
			os.writeInt(mConnectionType);
			os.writeUTF(mSubTypeName);
			os.writeLong(mTotalConnectionTime);
		    os.writeLong(mConnectionStartTime);
			os.writeLong(mTotalAvailabilityTime);
		    os.writeLong(mAvailabilityStartTime);
			os.writeLong(mTotalDisabledTime);
		    os.writeLong(mDisabledStartTime);			
			os.writeLong(mTotalDownloadAmount);
			os.writeLong(mTotalUploadAmount);			
			os.writeLong(mDownloadStartAmount);
			os.writeLong(mUploadStartAmount);						
			
			if (mPackageDataUsages!=null)
			{
				Set<Integer> keys = mPackageDataUsages.keySet();				
				os.writeInt(keys.size());
				for (Integer k:keys)
				{
					os.writeInt(k);
					
					byte[] buffer = mPackageDataUsages.get(k).toByteArray();
					os.writeInt(buffer.length);
					os.write(buffer);
				}
			}			
			else
			{
				os.writeInt(0);
			}
			stream = baos.toByteArray();
		}
		catch (Exception e)
		{
			BralatroTools.logException(getClass().getName(), e);
		}
		
		return stream;
	}

	/**
	 * Reads the layout written by toByteArray in the same order; a count of 0 still yields an
	 * empty, non-null table. An exception is logged and leaves the fields read up to that point in
	 * place.
	 */
	@Override
	public void fromByteArray(byte[] data) 
	{		
		try
		{
			if (data!=null)
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
			    DataInputStream is = new DataInputStream(bais);	    			    
			    mConnectionType = is.readInt();
			    mSubTypeName = is.readUTF();			    			    
			    mTotalConnectionTime = is.readLong();
			    mConnectionStartTime = is.readLong();			    	
			    mTotalAvailabilityTime = is.readLong();
			    mAvailabilityStartTime = is.readLong();
				mTotalDisabledTime = is.readLong();
				mDisabledStartTime = is.readLong();
			    mTotalDownloadAmount = is.readLong();
			    mTotalUploadAmount = is.readLong();
			    mDownloadStartAmount = is.readLong();
			    mUploadStartAmount = is.readLong();		
			    
			    int packages = is.readInt();				
				mPackageDataUsages = new Hashtable<Integer,PackageDataUsage>();
				
				for (int i=0;i<packages;++i)
				{
					Integer key = is.readInt();
					int bufSize = is.readInt();
					byte[] buffer = new byte[bufSize];
					is.read(buffer);
									
					mPackageDataUsages.put(key, new PackageDataUsage(buffer));
				}			    
			}
		}
		catch (Exception e)
		{
			BralatroTools.logException(getClass().getName(), e);
		}		
	}
}
