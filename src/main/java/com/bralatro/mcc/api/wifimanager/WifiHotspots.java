/*
 * Keeps a process-wide store of seen access points keyed by BSSID, capped at 100 and persisted as
 * a serialized Hashtable in a private file, plus a separate table of open networks from the latest
 * scan. getInstance creates the single instance and loads the file once, addWifiHotspot inserts,
 * replaces or evicts entries, and saveCollection must be called to write changes back. The
 * suggestion methods fill the scan table from WifiManager only when it is empty, then choose from
 * it, preferring names containing the configured operator name.
 */
package com.bralatro.mcc.api.wifimanager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// Stores Wifi hotspot information
public class WifiHotspots implements Serializable {
	private static final long serialVersionUID = -6404338687159901310L;
	
	private static String WIFI_COLLECTION_FILENAME = "detected_wifi_hotspots.ser";
	
	private static WifiHotspots mInstance = null;
	
	private Hashtable<String,WifiHotspot> mWifiDataCollection;
	
	/**
	 * Maps BSSID to an open hotspot from the last scan. saveCollection never writes it, and it is
	 * rebuilt only when null or empty.
	 */
	private Hashtable<String, WifiHotspot> mLatestWifiScanResults = new Hashtable<String, WifiHotspot>();
	
	/**
	 * The context is used only on the first call, to load the saved file, and later calls ignore
	 * it.
	 */
	public static synchronized WifiHotspots getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new WifiHotspots();
			mInstance.loadCollection(context);
		}
		return mInstance;
	}
	
	protected WifiHotspots() {
		mWifiDataCollection = new Hashtable<String,WifiHotspot>();
	}
	
	public void addWifiHotspot(WifiHotspot newSpot) {
		
		int size = mWifiDataCollection.size();
		
		// A known BSSID never grows the table: the new sighting replaces the stored one only if
		// compareSignalStrength accepts it, and otherwise it is dropped.
		if (mWifiDataCollection.containsKey(newSpot.getBssid())) {
			// Replace the spot records that have a less accurate location
			compareSignalStrength(newSpot);
			return;
		} else if (size == 100 && !clearOldestSpotEntry() ) {
			return;
		} else {
			mWifiDataCollection.put(newSpot.getBssid(), newSpot);
		}
	}
	
	private boolean clearOldestSpotEntry() {
		// Ascending order puts the smallest lastSeen first, so index 0 is the oldest sighting, and
		// the result is false only for an empty collection.
		ArrayList<String> hotspotsKeys = sortByTimestamp(true);
		if (hotspotsKeys.size() > 0) {
			mWifiDataCollection.remove(hotspotsKeys.get(0));
		} else 
			return false;
		return true;
	}
	
	public ArrayList<String> justForTest(boolean ascending){
		return sortByTimestamp(ascending);
	}
	
	
	/**
	 * Copies BSSID and last-seen time into a scratch table and sorts its entries by time. For
	 * example, A=10, B=30 and C=20 give A, C, B ascending and B, C, A descending, and equal times
	 * keep whatever order Hashtable iteration gave them.
	 */
	private ArrayList<String> sortByTimestamp(final boolean ascending){
		ArrayList<String> sortedKeys = new ArrayList<String>();
		Hashtable<String, Long> temp = new Hashtable<String, Long>();
		try {
			for(String key : uidsSet()){
				WifiHotspot spot = mWifiDataCollection.get(key);
				temp.put(spot.getBssid(), spot.getLastSeen());
			}
			ArrayList<Map.Entry<String, Long>> map = new ArrayList<Map.Entry<String, Long>>(temp.entrySet());	
			Collections.sort(map, new Comparator<Map.Entry<String, Long>>() {
				public int compare(Map.Entry<String, Long> mapping1, Map.Entry<String, Long> mapping2) {
					return ascending ?  mapping1.getValue().compareTo(mapping2.getValue()) : mapping2.getValue().compareTo(mapping1.getValue());
				}
			});
			for(int i = 0; i<map.size(); i++){
				Map.Entry<String, Long> e = map.get(i);
				sortedKeys.add(e.getKey());
			}
		}
		catch (ClassCastException e) {
		  e.printStackTrace();
		  sortedKeys = null;
		}
		return sortedKeys;
	}

	
	private void compareSignalStrength(WifiHotspot newSpot) {
		WifiHotspot oldSpot = mWifiDataCollection.get(newSpot.getBssid());
		// compareSignalLevel is positive when the new RSSI is stronger and zero when equal, so a
		// weaker new sighting never replaces the stored one, whatever its accuracy.
		int compareValue = WifiManager.compareSignalLevel(newSpot.getSignalStrength(), oldSpot.getSignalStrength());

		// If the new spot has a higher or equal signal, compare the location accuracies
		if (compareValue >= 0) {
			if (isMoreAccurate(newSpot, oldSpot)) {
				mWifiDataCollection.put(newSpot.getBssid(), newSpot);
			}
		}
	}
	
	private boolean isMoreAccurate(WifiHotspot spotA, WifiHotspot spotB) {
		 // getLocation never returns null, so this reduces to comparing accuracies, with ties
		 // favouring spotA. An accuracy of 0 means the spot was seen without a fix: it never
		 // replaces a located record.
		 if (spotA.getLocation() != null) {
			 if (spotB.getLocation() == null || spotB.getLocation().getAccuracy() == 0) {
				 return true;
			 } else {
				 // For example, A at 5 m against B at 12 m gives true and A at 0 against B at 12 m
				 // gives false, while B at 0 gives true even when A is also 0.
				 if (spotA.getLocation().getAccuracy() > 0 && spotA.getLocation().getAccuracy() <= spotB.getLocation().getAccuracy()) {
					 return true;
				 }
			 }
		 }
		 return false;
	}

	public static String getWifiCollectionFilename() {
		return WIFI_COLLECTION_FILENAME;
	}

	public synchronized boolean isEmpty() {
		return mWifiDataCollection.isEmpty();
	}
	
	public synchronized boolean containsHotspot(String key) {
		if (key == null || isEmpty()) {
			return false;
		}
		
		try {
			return mWifiDataCollection.containsKey(key);
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
		
		return false;
		
	}
	
	public synchronized boolean existsInLatestScan(WifiHotspot spot) {
		if (mLatestWifiScanResults.isEmpty())
			return false;
		
		return (mLatestWifiScanResults.containsKey(spot.getBssid()));
	}
	
	public synchronized void saveCollection(Context context) {
		// An empty collection deletes the file so a later load starts empty; otherwise only the
		// collection table is written, and save errors are ignored.
		if (isEmpty()) {
			FileTools.deletePrivateFile(context, getWifiCollectionFilename());
		} else {
			try {
				FileTools.saveObjectToPrivateFile(context, getWifiCollectionFilename(), mWifiDataCollection, true);			
			} catch (Exception e) {
			}
		}
	}
	
	public static boolean collectionExists(Context context) {
		return FileTools.privateFileExists(context, getWifiCollectionFilename());
	}
	
	public synchronized void loadCollection(Context context) {
		try {
			if (FileTools.privateFileExists(context, getWifiCollectionFilename())) {
				Object obj = FileTools.loadObjectFromPrivateFile(context, getWifiCollectionFilename());
				// A missing file, null content, a top-level object that isn't a Hashtable or any
				// other load error all leave an empty table, and the cast does not check element
				// types.
				if (obj == null) {
					mWifiDataCollection = new Hashtable<String,WifiHotspot>();
				} else {
					mWifiDataCollection = (Hashtable<String,WifiHotspot>)obj;
				}
			} else {
				mWifiDataCollection = new Hashtable<String,WifiHotspot>();
			}
		} catch (ClassCastException e) {
			mWifiDataCollection = new Hashtable<String,WifiHotspot>();
		} catch (Exception e1) {
			mWifiDataCollection = new Hashtable<String,WifiHotspot>();
		}
	}
	
	public Hashtable<String, WifiHotspot> getLatestWifiScanResults() {
		return mLatestWifiScanResults;
	}
	
	public WifiHotspot suggestedHotspotFromLatestScan(MccService service) {
		WifiHotspot suggestedWifiHotspot = null;
		
		try {
			// The scan is read only when wifi state is readable and the cached table is null or
			// empty; a filled table is reused until replaced through setLatestWifiScanResults.
			if (BralatroTools.checkSelfPermission(service, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
					&& (mLatestWifiScanResults == null || mLatestWifiScanResults.isEmpty())) {
				mLatestWifiScanResults = new Hashtable<String, WifiHotspot>();
				WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				Location location = service.getLocation();

				// Filter duplicate SSIDs, keeping the strongest
				Hashtable<String, ScanResult> filteredScanResults = new Hashtable<String, ScanResult>();
				for (ScanResult scanResult : wifiManager.getScanResults()) {
					try {
						// Results are grouped by lowercased SSID, so "Cafe" and "cafe" count as
						// one name, and a null SSID throws here so that result is skipped.
						String scanResultSSID = scanResult.SSID.toLowerCase(Locale.getDefault());
						if (filteredScanResults.containsKey(scanResultSSID)) {
							ScanResult previousScanResult = filteredScanResults.get(scanResultSSID);
							if (previousScanResult.level < scanResult.level) {
								filteredScanResults.put(scanResultSSID, scanResult);
							}
						} else {
							filteredScanResults.put(scanResult.SSID.toLowerCase(Locale.US), scanResult);
						}
					} catch (Exception e) {
						// SSID probably null
					}
				}

				for (String key : filteredScanResults.keySet()) {
					ScanResult scanResult = filteredScanResults.get(key);
					WifiHotspot spot = new WifiHotspot(scanResult, location);
					// Networks whose capabilities mention WPA or WEP are left out, so only open
					// networks can be suggested.
					if (!scanResult.capabilities.contains("WPA") && !scanResult.capabilities.contains("WEP")) {
						mLatestWifiScanResults.put(spot.getBssid(), spot);
					}
				}
			}

			String operatorWifiName = MccServiceSettings.getOperatorWifiName(service);
			// An unset name becomes the "none" sentinel, which turns off the name preference
			// below, and a configured name of "none" has the same effect.
			if (operatorWifiName == null || operatorWifiName.length() == 0)
				operatorWifiName = "none";
			operatorWifiName = operatorWifiName.toLowerCase(Locale.getDefault());

			for (String key : mLatestWifiScanResults.keySet()) {
				WifiHotspot spot = mLatestWifiScanResults.get(key);

				// The first pick is the highest 0 to 4 level, and among equal levels the first in
				// Hashtable order stays.
				if (suggestedWifiHotspot == null || spot.getSignaLevel() > suggestedWifiHotspot.getSignaLevel()) {
					suggestedWifiHotspot = spot;
				}
			}

			if (!operatorWifiName.equals("none")) {
				for (String key : mLatestWifiScanResults.keySet()) {
					WifiHotspot spot = mLatestWifiScanResults.get(key);
					// Both names are lowercased, so the match ignores case.
					String spotName = spot.getSsid().toLowerCase(Locale.getDefault());
					// A name match beats any non-matching pick, and among matches the higher raw
					// RSSI wins. For example, with the name "cafe", Home at level 4 gives way to
					// CafeNet at -70 dBm, and cafe_guest at -65 dBm then replaces CafeNet.
					if (spotName.contains(operatorWifiName)) {
						if (suggestedWifiHotspot == null || !suggestedWifiHotspot.getSsid().toLowerCase(Locale.getDefault()).contains(operatorWifiName)) {
							suggestedWifiHotspot = spot;
						} else if (spot.getSignalStrength() > suggestedWifiHotspot.getSignalStrength()) {
							suggestedWifiHotspot = spot;
						}
					}
				}
			}
		} catch (Exception e) {
		}

		// The result is null when no open network was found, when permission was missing with an
		// empty cache, or when an error came before any pick.
		return suggestedWifiHotspot;
	}

	/**
	 * Refreshes the scan table under the same conditions as suggestedHotspotFromLatestScan, then
	 * returns every cached open hotspot in Hashtable order with no ranking; errors other than a
	 * bad SSID reach the caller.
	 */
	public ArrayList<WifiHotspot> suggestedHotspotsFromLatestScan(MccService service) {
		ArrayList<WifiHotspot> suggestedWifiHotspots = new ArrayList<WifiHotspot>();
		
		if (BralatroTools.checkSelfPermission(service, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
				&& (mLatestWifiScanResults == null || mLatestWifiScanResults.isEmpty())) {
			mLatestWifiScanResults = new Hashtable<String, WifiHotspot>();
			WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			Location location = service.getLocation();
			
			// Filter duplicate SSIDs, keeping the strongest
			Hashtable<String, ScanResult> filteredScanResults = new Hashtable<String, ScanResult>();
			for (ScanResult scanResult : wifiManager.getScanResults()) {
				try {
					String scanResultSSID = scanResult.SSID.toLowerCase(Locale.getDefault());
					if (filteredScanResults.containsKey(scanResultSSID)) {
						ScanResult previousScanResult = filteredScanResults.get(scanResultSSID);
						if (previousScanResult.level < scanResult.level) {
							filteredScanResults.put(scanResultSSID, scanResult);
						}
					} else {
						filteredScanResults.put(scanResult.SSID.toLowerCase(Locale.US), scanResult);
					}
				} catch (Exception e) {
					// SSID probably null
				}
			}
			
			for (String key : filteredScanResults.keySet()) {
				ScanResult scanResult = filteredScanResults.get(key);
				WifiHotspot spot = new WifiHotspot(scanResult, location);
				if (!scanResult.capabilities.contains("WPA") && !scanResult.capabilities.contains("WEP")) {
					mLatestWifiScanResults.put(spot.getBssid(), spot);
				}
			}				
		}
		
		String operatorWifiName = MccServiceSettings.getOperatorWifiName(service);
		if (operatorWifiName == null || operatorWifiName.length() == 0)
			operatorWifiName = "none";
				
		for (String key : mLatestWifiScanResults.keySet()) {
			WifiHotspot spot = mLatestWifiScanResults.get(key);
			suggestedWifiHotspots.add(spot);
		}
		
		return suggestedWifiHotspots;
	}
	
	/**
	 * Walks the collection newest first, skipping any SSID already taken or listed in
	 * excludedHotspots (both case-insensitive), and stops once limit entries are collected.
	 * excludedHotspots must not be null, so pass an empty list to exclude nothing.
	 */
	public ArrayList<WifiHotspot> latestSeenHotspots(int limit, ArrayList<WifiHotspot> excludedHotspots) {
		ArrayList<WifiHotspot> latestHotspots = new ArrayList<WifiHotspot>();
		
		if (mWifiDataCollection != null) {
			ArrayList<String> hotspotList = sortByTimestamp(false);
			if (hotspotList != null) {
				for (String i : hotspotList) {
						WifiHotspot hotspot = mWifiDataCollection.get(i);
						
						boolean validHotspot = true;
						
						// Check for exclusion
						for (WifiHotspot excludedHotspot : excludedHotspots) {
							if (excludedHotspot.getSsid().equalsIgnoreCase(hotspot.getSsid())) {
								validHotspot = false;
								break;
							}
						}
						
						if (validHotspot) {
							// Check we've not already added this SSID
							for (WifiHotspot latestHotspot : latestHotspots) {
								if (latestHotspot.getSsid().equalsIgnoreCase(hotspot.getSsid())) {
									validHotspot = false;
									break;
								}
							}
						}
						
						if (validHotspot) {
							latestHotspots.add(hotspot);
						}
						
						// Exit when limit has been reached
						if (latestHotspots.size() >= limit)
							break;
				}
			}
		}
		
		return latestHotspots;
	}
	
	public void setLatestWifiScanResults(Hashtable<String, WifiHotspot> wifis) {
		mLatestWifiScanResults = wifis;
	}
	
	/**
	 * Returns the Hashtable's live key view, which reflects later additions and removals; its
	 * iterator is fail-fast, so the collection must not change while it is walked.
	 */
	public synchronized Set<String> uidsSet() {
		return mWifiDataCollection.keySet();
	}
	
	public synchronized WifiHotspot spotForKey(String key) {
		if (containsHotspot(key)) {
			return mWifiDataCollection.get(key);			
		}
		return null;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		Set<String> uids = uidsSet();
		
		for (String uid : uids) {
			WifiHotspot spot = mWifiDataCollection.get(uid);
			// Each hotspot string already ends in a newline, so this adds a blank line between
			// entries.
			sb.append(spot.toString());
			sb.append("\n");
		}
		
		return sb.toString();
	}	
}
