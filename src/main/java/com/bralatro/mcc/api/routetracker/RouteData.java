/*
 * Captures the device's mobile-data and Wi-Fi connectivity in the constructor and renders it as a
 * <data> XML fragment. The network technology is always read. The connectivity flags and APN are
 * filled only when ACCESS_NETWORK_STATE is granted; otherwise the flags stay false and the APN
 * stays null. getTechnologyType and isWifiConnected expose parts of that snapshot.
 */
package com.bralatro.mcc.api.routetracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;
import java.lang.reflect.Method;

public class RouteData implements Serializable 
{
	private static final long serialVersionUID = 6312332688740827782L;
	
	private int mTechnologyType;
	private String mTechnology;
	private boolean mWifiEnabled = false;
	private boolean mWifiConnected = false;
	private boolean mGetMobileDataEnabledAvailable = false;
	private boolean mMobileDataEnabled = false;
	private boolean mMobileDataAvailable = false;
	private boolean mMobileDataConnected = false;
	
	private String mMobileApn = null;	
	
	public RouteData(Context c)
	{
		// Retrieve network type
		TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(c);
		mTechnologyType = BralatroNetworkTools.getNetworkType(c, tm);
		mTechnology = DataCollectorStrings.getNetworkTypeString(mTechnologyType);
		
		// Retrieve network connectivity settings
		if (PackageManager.PERMISSION_GRANTED == BralatroTools.checkSelfPermission(c, Manifest.permission.ACCESS_NETWORK_STATE))
		{
			ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			// getNetworkInfo returns null for a network type the device does not support, and a
			// null leaves the matching flags false.
			if(wifiInfo != null)
			{
				mWifiEnabled = BralatroNetworkTools.isWifiEnabled(c);
				mWifiConnected = wifiInfo.isConnected();
			}
			if(mobileInfo != null)
			{
				mMobileDataAvailable = mobileInfo.isAvailable();
				mMobileDataConnected = mobileInfo.isConnected();
				// A connected mobile link is taken as enabled. The flag stays false in that case,
				// so toXmlString omits <mobile_enabled>.
				mMobileDataEnabled = true;
				mGetMobileDataEnabledAvailable = false;
				
				// Use reflection to get setting only if mobile data isn't currently connected
				if(mMobileDataConnected == false)
				{
					// The hidden getMobileDataEnabled method is looked up on the manager's runtime
					// class and invoked by reflection. Any failure is swallowed, leaving
					// mMobileDataEnabled true and the availability flag false.
					try
			        {
						@SuppressWarnings("rawtypes")
						Class cmClass = Class.forName(cm.getClass().getName());
			            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
			            if(method!=null)
			            {
			            	method.setAccessible(true); // Make the method callable
			            	// get the setting for "mobile data"
			            	mMobileDataEnabled = (Boolean) method.invoke(cm);
			            	mGetMobileDataEnabledAvailable = true;
			            }
			        }
			        catch (Exception e)
			        {
			            // Some problem accessing private API, use default value
			        }
				}
			}
			
			mMobileApn = BralatroNetworkTools.getApnName(c);
		}
	}
	
	public int getTechnologyType()
	{
		return mTechnologyType;
	}
	
	public boolean isWifiConnected()
	{
		return mWifiConnected;
	}
	
	public String toXmlString()
	{

		// Create the XML header
		StringBuffer sb = new StringBuffer();

		sb.append("<data>");

		sb.append("<mobile_technology>" + this.mTechnology + "</mobile_technology>");
		sb.append("<mobile_available>" + mMobileDataAvailable + "</mobile_available>");
		// <mobile_enabled> appears only when the reflective read succeeded, so a reader can tell a
		// read value from the assumed true.
		if(mGetMobileDataEnabledAvailable)
		{
			sb.append("<mobile_enabled>" + this.mMobileDataEnabled + "</mobile_enabled>");
		}
		sb.append("<mobile_connected>" + this.mMobileDataConnected + "</mobile_connected>");
		// A null or empty APN drops the element. Only the APN passes through makeXmlSafe; the
		// other values are booleans or the technology string.
		if(mMobileApn != null && mMobileApn.length() > 0)
		{
			sb.append("<mobile_apn_name>" + BralatroTools.makeXmlSafe(this.mMobileApn) + "</mobile_apn_name>");
		}

		sb.append("<wifi_enabled>" + this.mWifiEnabled + "</wifi_enabled>");
		sb.append("<wifi_connected>" + this.mWifiConnected + "</wifi_connected>");

		// Close data block
		sb.append("</data>");

		return sb.toString();
	}
}
