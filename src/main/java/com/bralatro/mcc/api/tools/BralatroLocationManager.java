/*
 * Wraps the platform location service for one refresh at a time. refreshLocation cancels any
 * earlier refresh, registers this object with each permitted provider and arms a timeout on the
 * main looper; stopLocationRefresh undoes both. Fixes, provider changes and the timeout are
 * forwarded to the single listener. shutdown clears that listener, so later platform callbacks are
 * dropped. The synchronized start and stop methods share mRefreshing, which records whether
 * removeUpdates is still owed. Static helpers pick the better of two fixes, either by
 * DataCollector's rule or by a freshness-first rule for navigation.
 */
package com.bralatro.mcc.api.tools;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bralatro.mcc.api.DataCollector;

/**
 * Runs one location refresh on android.location.LocationManager at a time and reports each fix,
 * the timeout and provider changes to its listener. Updates are delivered on the main looper.
 */
public class BralatroLocationManager implements LocationListener {

	/**
	 * These are bit flags for refreshLocation and can be combined: 3 asks for both GPS and
	 * network.
	 */
	public static final int PROVIDER_GPS = 1;
	public static final int PROVIDER_NETWORK = 2;

	// A fix newer by more than this wins for navigation even if it is less accurate
	private static final long NAVIGATION_FRESHNESS_MS = 30000L;
	/**
	 * This is the minimum time between updates requested from each provider; the distance
	 * threshold passed with it is 0, so movement never filters out updates.
	 */
	private static final long MIN_UPDATE_INTERVAL_MS = 1000L;

	private final Context mContext;
	/**
	 * Because this handler is bound to the main looper, the timeout always runs on the main
	 * thread, whatever thread called refreshLocation.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BralatroLocationManagerListener mListener = null;
	/**
	 * True once at least one provider accepted the registration; stopLocationRefresh uses it to
	 * decide whether removeUpdates has to be called.
	 */
	private boolean mRefreshing = false;

	/**
	 * The refresh is stopped before the listener is told, so the listener may start a new refresh
	 * from locationManagerTimedOut. Copying mListener into a local means a concurrent shutdown
	 * cannot null it between the check and the call.
	 */
	private final Runnable mTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			stopLocationRefresh();
			BralatroLocationManagerListener l = mListener;
			if (l != null) {
				l.locationManagerTimedOut(BralatroLocationManager.this);
			}
		}
	};

	public BralatroLocationManager(Context c) {
		mContext = c;
	}

	public void setListener(BralatroLocationManagerListener l) {
		mListener = l;
	}

	/**
	 * Starts location updates from GPS (providers bit 1) and/or network (bit 2). After timeoutMs
	 * the refresh stops and the listener is told; a timeout of 0 keeps it running until
	 * stopLocationRefresh.
	 */
	public synchronized void refreshLocation(long timeoutMs, int providers) {
		// Stopping first means a second call replaces the previous refresh: its timeout is
		// cancelled and its registrations are removed, so there is never more than one timeout
		// pending.
		stopLocationRefresh();
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return;
		}
		// GPS needs fine location permission, while the network provider below accepts either fine
		// or coarse.
		if ((providers & PROVIDER_GPS) != 0 && BralatroTools.checkSelfPermission(mContext, ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) {
			// Because of the OR, one provider that fails does not clear the flag set by another
			// that succeeded; stopLocationRefresh has already reset the flag to false.
			mRefreshing |= requestUpdates(lm, LocationManager.GPS_PROVIDER);
		}
		if ((providers & PROVIDER_NETWORK) != 0 && hasAnyLocationPermission(mContext)) {
			mRefreshing |= requestUpdates(lm, LocationManager.NETWORK_PROVIDER);
		}
		// The timeout is posted even when no provider registered, so the listener still gets
		// locationManagerTimedOut instead of waiting forever.
		if (timeoutMs > 0) {
			mHandler.postDelayed(mTimeoutRunnable, timeoutMs);
		}
	}

	public synchronized void stopLocationRefresh() {
		// Removing the callback first keeps a pending timeout from firing after a manual stop.
		mHandler.removeCallbacks(mTimeoutRunnable);
		if (mRefreshing) {
			try {
				LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
				lm.removeUpdates(this);
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
			}
			// The flag is cleared even when removeUpdates threw, so the next stop does not retry
			// it.
			mRefreshing = false;
		}
	}

	public void shutdown() {
		stopLocationRefresh();
		// The listener is cleared after stopping, so updates already queued on the main looper
		// reach no one.
		mListener = null;
	}

	private boolean requestUpdates(LocationManager lm, String provider) {
		try {
			// A provider the device does not have is skipped and counts as not registered.
			if (lm.getProvider(provider) == null) {
				return false;
			}
			// Callbacks are delivered on the main looper no matter which thread called
			// refreshLocation.
			lm.requestLocationUpdates(provider, MIN_UPDATE_INTERVAL_MS, 0, this, Looper.getMainLooper());
			return true;
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
			return false;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// This reads the listener into a local, the same pattern as in the timeout runnable.
		BralatroLocationManagerListener l = mListener;
		if (l != null) {
			l.locationManagerLocationUpdated(this, location);
		}
	}

	/**
	 * Status changes are ignored; only enable and disable are forwarded.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		BralatroLocationManagerListener l = mListener;
		if (l != null) {
			l.locationManagerProviderStateChanged(this, provider, true);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		BralatroLocationManagerListener l = mListener;
		if (l != null) {
			l.locationManagerProviderStateChanged(this, provider, false);
		}
	}

	/**
	 * The better of the last known GPS and network fixes, or null when there is none or no
	 * location permission.
	 */
	public static Location getLastKnownLocation(Context c) {
		if (!hasAnyLocationPermission(c)) {
			return null;
		}
		try {
			LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
			Location gps = null;
			// The GPS fix is read only with fine permission; the network fix is read with either
			// permission, which the check above ensures.
			if (BralatroTools.checkSelfPermission(c, ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) {
				gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			Location net = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// A result of 1 means the network fix is better. For 0 or -1 the GPS fix is returned,
			// so the result is null when both fixes are null.
			return (compareLocations(gps, net) == 1) ? net : gps;
		} catch (Exception e) {
			BralatroTools.logException("BralatroLocationManager", e);
			return null;
		}
	}

	/**
	 * Whether candidate is more desirable to keep than current: -1 if both are null, 0 for
	 * worse, 1 for better (see DataCollector.compareLocations).
	 */
	public static int compareLocations(Location current, Location candidate) {
		return DataCollector.compareLocations(current, candidate);
	}

	/**
	 * Same contract as compareLocations, but freshness counts first: a fix more than 30 s newer
	 * wins; otherwise the more accurate one wins and a tie keeps the first.
	 */
	public static int compareLocationsForNavigation(Location first, Location second) {
		// Example: first at time 0 with accuracy 10 m, second at 40000 ms with accuracy 50 m. The
		// difference of 40000 exceeds 30000, so the result is 1 and the newer fix wins despite the
		// worse accuracy.
		if (first == null && second == null) {
			return -1;
		}
		if (first == null) {
			return 1;
		}
		if (second == null) {
			return 0;
		}
		long timeDiff = second.getTime() - first.getTime();
		if (timeDiff > NAVIGATION_FRESHNESS_MS) {
			return 1;
		}
		if (timeDiff < -NAVIGATION_FRESHNESS_MS) {
			return 0;
		}
		// A fix without accuracy counts as Float.MAX_VALUE, so any fix with accuracy beats it. Two
		// fixes without accuracy tie, giving 0. Example: 10 m against 5 m within 30 s gives 1.
		float firstAccuracy = first.hasAccuracy() ? first.getAccuracy() : Float.MAX_VALUE;
		float secondAccuracy = second.hasAccuracy() ? second.getAccuracy() : Float.MAX_VALUE;
		return (secondAccuracy < firstAccuracy) ? 1 : 0;
	}

	/**
	 * True if either fine or coarse location permission is granted; fine alone is enough.
	 */
	private static boolean hasAnyLocationPermission(Context c) {
		return BralatroTools.checkSelfPermission(c, ACCESS_FINE_LOCATION) == PERMISSION_GRANTED
				|| BralatroTools.checkSelfPermission(c, ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED;
	}
}
