/*
 * Connects the device to a wifi network by SSID. It builds a WifiConfiguration, adds it through
 * the system WifiManager, finds the saved entry again among the configured networks and switches
 * to it. The WifiHotspot overload and the two-argument ScanResult overload only set up open
 * networks, while the three-argument overload adds a WEP key or WPA passphrase when the scan
 * capabilities name one. Every path returns false when a wifi permission is missing or any step
 * throws.
 */
package com.bralatro.mcc.api.wifimanager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.List;

public class BralatroWifiTools {

	public static boolean attemptToConnect(Context context, WifiHotspot wifiHotspot) {
		// An empty capabilities string matches neither "WEP" nor "WPA", so connectToWifi
		// configures the SSID as an open network with no key management.
		return BralatroWifiTools.connectToWifi(
				context, 
				wifiHotspot.getSsid(), 
				"",
				null);
	}
	
	public static boolean attemptToConnect(Context context, ScanResult spot) {
		// Secured networks are refused here because this overload has no password to offer, so
		// only open networks reach the three-argument overload.
		if (spot.capabilities.contains("WEP") || spot.capabilities.contains("WPA")) {
			return false;
		}
		return BralatroWifiTools.attemptToConnect(context, spot, null);
	}
	
	/**
	 * Method to attempt to connect to a Wifi hotspot using the ScanResult object
	 */
	public static boolean attemptToConnect(Context context, ScanResult scanResult, String pass) {

		WifiManager wm;

		WifiConfiguration wifiConfig;
		try {
			if (BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED ||
					BralatroTools.checkSelfPermission(context, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		
			wifiConfig = new WifiConfiguration();
			// WifiConfiguration expects a plain-text SSID wrapped in double quotes, so MyNet
			// becomes "MyNet" with the quotes, and the same quoted form is used below to find the
			// saved entry.
			wifiConfig.SSID = "\"" + scanResult.SSID + "\"";
			
			if (scanResult.capabilities.contains("WEP")) {
				wifiConfig.wepKeys[0] = "\"" + pass + "\"";
				wifiConfig.wepTxKeyIndex = 0;
				wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			} else if (scanResult.capabilities.contains("WPA")) {
				wifiConfig.preSharedKey = "\"" + pass + "\"";
			} else {
				wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			}
			
			wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wm.addNetwork(wifiConfig);
			
			// The id returned by addNetwork is not used; if several configured entries share the
			// quoted SSID, the first one in the returned list is enabled with disableOthers set,
			// and a null list throws inside the try and yields false.
			List<WifiConfiguration> list = wm.getConfiguredNetworks();
			for( WifiConfiguration i : list ) {
				if(i.SSID != null && i.SSID.equals("\"" + scanResult.SSID + "\"")) {
					wm.disconnect();
					wm.enableNetwork(i.networkId, true);
					wm.reconnect();
					// True means a matching entry was enabled and a reconnect requested, not that
					// the link is up.
					return true;					
				}
			}
		} catch (Exception e) {
			BralatroTools.logException("BralatroWifiTools",e);
		}
		return false;
	}
	
	/**
	 * Follows the same steps as the three-argument attemptToConnect, driven by a bare SSID and
	 * capabilities string instead of a ScanResult.
	 */
	private static boolean connectToWifi(Context context, String ssid, String caps, String pass) {

		WifiManager wm;

		WifiConfiguration wifiConfig;
		try {
			if (BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED ||
					BralatroTools.checkSelfPermission(context, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		
			wifiConfig = new WifiConfiguration();
			wifiConfig.SSID = "\"" + ssid + "\"";
			
			if (caps.contains("WEP")) {
				wifiConfig.wepKeys[0] = "\"" + pass + "\"";
				wifiConfig.wepTxKeyIndex = 0;
				wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			} else if (caps.contains("WPA")) {
				wifiConfig.preSharedKey = "\"" + pass + "\"";
			} else {
				wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			}
			
			wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wm.addNetwork(wifiConfig);
			
			List<WifiConfiguration> list = wm.getConfiguredNetworks();
			for( WifiConfiguration i : list ) {
				if(i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
					wm.disconnect();
					wm.enableNetwork(i.networkId, true);
					wm.reconnect();
					return true;					
				}
			}
		} catch (Exception e) {
			BralatroTools.logException("BralatroWifiTools",e);
		}
		return false;
	}		
}
