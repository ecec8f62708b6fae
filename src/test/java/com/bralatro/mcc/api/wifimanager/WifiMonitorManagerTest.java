package com.bralatro.mcc.api.wifimanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bralatro.mcc.api.Phone;
import com.bralatro.mcc.api.ServiceTestSupport;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettings;
import com.bralatro.mcc.api.tools.FileTools;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bralatro.mcc.api")
public class WifiMonitorManagerTest {

	private ServiceTestSupport s;

	@Before
	public void setUp() throws Exception {
		s = Phone.startRegistered("enable_wifi_manager", "true");
		Phone.remoteSettings(s, MccServiceRemoteSettings.KEY_OPERATOR_WIFI_NAME, "opwifi",
				MccServiceRemoteSettings.KEY_COLLECT_WIFI_HOTSPOTS, "true");
		wifiConnected(false);
	}

	@After
	public void tearDown() {
		s.stop();
	}

	private WifiManager wifi() {
		return (WifiManager) s.app.getSystemService(Context.WIFI_SERVICE);
	}

	private NetworkInfo wifiConnected(boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected);
		shadowOf((ConnectivityManager) s.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		return info;
	}

	private List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent i : shadowOf(s.app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				found.add(i);
			}
		}
		return found;
	}

	@Test
	public void openHotspotsAreStoredAndTheOperatorsIsSuggested() throws Exception {
		shadowOf(wifi()).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:01", "[ESS]", -70, 2412),
				ShadowScanResult.newInstance("cafe", "00:11:22:33:44:02", "[ESS]", -55, 2412),
				ShadowScanResult.newInstance("Home", "00:11:22:33:44:03", "[WPA2-PSK-CCMP][ESS]", -40, 2412),
				ShadowScanResult.newInstance("OpWiFi Free", "00:11:22:33:44:04", "[ESS]", -60, 5180)));
		s.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		s.idle();

		WifiHotspots spots = WifiHotspots.getInstance(s.app);
		assertTrue(spots.containsHotspot("00:11:22:33:44:02"));
		assertTrue(spots.containsHotspot("00:11:22:33:44:04"));
		assertFalse(spots.containsHotspot("00:11:22:33:44:01"));
		assertFalse(spots.containsHotspot("00:11:22:33:44:03"));
		assertTrue(FileTools.privateFileExists(s.app, WifiHotspots.getWifiCollectionFilename()));
		assertEquals(1, broadcasts(WifiMonitorManager.RECEIVE_NEW_WIFI_HOTSPOTS_ACTION).size());
		List<Intent> suggested = broadcasts(WifiMonitorManager.OPEN_HOTSPOT_AVAILABLE_ACTION);
		assertEquals(1, suggested.size());
		assertEquals("OpWiFi Free", ((ScanResult) suggested.get(0).getParcelableExtra(WifiMonitorManager.EXTRA_SCAN_RESULT)).SSID);
	}

	@Test
	public void anOperatorNameWithCapitalsIsMatched() throws Exception {
		Phone.remoteSettings(s, MccServiceRemoteSettings.KEY_OPERATOR_WIFI_NAME, "OpWiFi");
		shadowOf(wifi()).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:02", "[ESS]", -45, 2412),
				ShadowScanResult.newInstance("OpWiFi Free", "00:11:22:33:44:04", "[ESS]", -60, 5180)));
		s.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		s.idle();

		List<Intent> suggested = broadcasts(WifiMonitorManager.OPEN_HOTSPOT_AVAILABLE_ACTION);
		assertEquals(1, suggested.size());
		assertEquals("OpWiFi Free", ((ScanResult) suggested.get(0).getParcelableExtra(WifiMonitorManager.EXTRA_SCAN_RESULT)).SSID);
		assertEquals("OpWiFi Free", WifiHotspots.getInstance(s.app).suggestedHotspotFromLatestScan(s.service).getSsid());
	}

	@Test
	public void aSpotSeenWithoutAFixKeepsItsLocatedRecord() throws Exception {
		ScanResult cafe = ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:02", "[ESS]", -55, 2412);
		shadowOf(wifi()).setScanResults(Arrays.asList(cafe));
		s.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		s.idle();

		WifiHotspots spots = WifiHotspots.getInstance(s.app);
		spots.addWifiHotspot(new WifiHotspot(cafe, null));
		assertEquals(51.5074, spots.spotForKey("00:11:22:33:44:02").getLocation().getLatitude(), 1e-6);
	}

	@Test
	public void connectingToAHotspotIsQueuedAndRemembered() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("\"OpWiFi Free\"");
		shadowOf(info).setBSSID("00:11:22:33:44:04");
		shadowOf(wifi()).setConnectionInfo(info);
		Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		connected.putExtra(WifiManager.EXTRA_NETWORK_INFO, wifiConnected(true));
		s.app.sendBroadcast(connected);
		s.idle();

		List<JSONObject> events = Phone.queued(s.app, "event_wifi", "type", "CONNECTED");
		assertEquals(1, events.size());
		assertEquals("connected", events.get(0).getString("wifi_state"));
		assertTrue(WifiHotspots.getInstance(s.app).spotForKey("00:11:22:33:44:04").hasConnected());
		assertEquals("CONNECTED", broadcasts(WifiMonitorManager.WIFI_NETWORK_STATE_CHANGED_ACTION).get(0).getStringExtra(WifiMonitorManager.EXTRA_CONNECTION_STATE));
	}
}
