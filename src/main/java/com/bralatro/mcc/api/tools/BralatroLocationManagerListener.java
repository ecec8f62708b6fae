/*
 * Receives the fixes, the timeout and provider changes of a BralatroLocationManager; each call
 * names the manager, so one listener can serve several managers.
 */
package com.bralatro.mcc.api.tools;

import android.location.Location;

/**
 * Callbacks of a BralatroLocationManager refresh.
 */
public interface BralatroLocationManagerListener {

	void locationManagerLocationUpdated(BralatroLocationManager manager, Location l);

	void locationManagerTimedOut(BralatroLocationManager manager);

	void locationManagerProviderStateChanged(BralatroLocationManager manager, String provider, boolean enabled);
}
