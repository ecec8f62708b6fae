package com.bralatro.mcc.api.sessionmonitor;

import android.os.Handler;
import android.os.Looper;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.BralatroTrafficStats;
import com.bralatro.mcc.api.types.DataCollection;

import java.util.HashMap;

/**
 * Watches the data traffic of the apps named by the remote setting
 * DataSessionMonitorPackageNames. A session starts when an app's byte counters grow and ends once
 * they stood still for SESSION_IDLE_TIMEOUT; it is then queued as a "data_session" event (type
 * 10, subtype 25) with the package, the bytes down and up, and how long each direction was busy.
 * MccServiceSettings switches the monitor off from Android N on (no per-app counters there).
 */
public class SessionMonitor {

	private static final long POLL_INTERVAL = 5000L;
	private static final long SESSION_IDLE_TIMEOUT = 30000L;

	private final MccService mService;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final HashMap<String, Session> mSessions = new HashMap<String, Session>();
	private boolean mRunning = true;

	private final Runnable mPoll = new Runnable() {
		@Override
		public void run() {
			if (mRunning) {
				poll();
				mHandler.postDelayed(this, POLL_INTERVAL);
			}
		}
	};

	public SessionMonitor(MccService service) {
		mService = service;
		mHandler.post(mPoll);
	}

	/**
	 * Stops polling; sessions still open are queued as they stand.
	 */
	public void shutdown() {
		mRunning = false;
		mHandler.removeCallbacks(mPoll);
		for (Session s : mSessions.values()) {
			if (s.isActive()) {
				queueSession(s);
			}
		}
		mSessions.clear();
	}

	private void poll() {
		try {
			String[] packages = MccServiceSettings.getDataSessionPackageNames(mService);
			if (packages == null) {
				return;
			}
			long now = BralatroTools.currentTimeMillis();
			for (String pkg : packages) {
				if (pkg.length() == 0) {
					continue;
				}
				int uid = BralatroTrafficStats.getUidForPackage(mService, pkg);
				if (uid <= 0) {
					continue;
				}
				long[] bytes = BralatroTrafficStats.getUidRxTxBytes(uid);
				if (bytes[0] < 0 || bytes[1] < 0) {
					continue;
				}
				Session s = mSessions.get(pkg);
				if (s == null) {
					mSessions.put(pkg, new Session(pkg, bytes));
					continue;
				}
				s.update(bytes, now);
				if (s.isActive() && now - s.lastActivity() > SESSION_IDLE_TIMEOUT) {
					queueSession(s);
					s.reset();
				}
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	private void queueSession(Session s) {
		try {
			DataCollection dc = mService.getCurrentStateSnapshot();
			dc.setEventType(DataCollection.EVENT_TYPE_DATA_SESSION, DataCollection.EVENT_SUBTYPE_DATA_SESSION);
			dc.putString(DataCollection.JSON_DATA_SESSION_PACKAGE, s.mPackage);
			dc.putLong(DataCollection.JSON_DATA_SESSION_DOWNLOAD_SIZE, s.mRxBytes);
			dc.putLong(DataCollection.JSON_DATA_SESSION_UPLOAD_SIZE, s.mTxBytes);
			dc.putLong(DataCollection.JSON_DATA_SESSION_DOWNLOAD_DURATION, s.mLastRx > 0 ? s.mLastRx - s.mStart : 0);
			dc.putLong(DataCollection.JSON_DATA_SESSION_UPLOAD_DURATION, s.mLastTx > 0 ? s.mLastTx - s.mStart : 0);
			EventQueue eq = EventQueue.getInstance(mService);
			eq.add(mService, dc);
			eq.saveQueue(mService);
			BralatroTools.log(getClass().getName(), "Data session " + s.mPackage + ": rx=" + s.mRxBytes + " tx=" + s.mTxBytes);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	private static class Session {
		final String mPackage;
		long mLastRxCounter;
		long mLastTxCounter;
		long mStart = 0;
		long mLastRx = 0;
		long mLastTx = 0;
		long mRxBytes = 0;
		long mTxBytes = 0;

		Session(String pkg, long[] counters) {
			mPackage = pkg;
			mLastRxCounter = counters[0];
			mLastTxCounter = counters[1];
		}

		void update(long[] counters, long now) {
			// Counters that went down were reset (reboot): count from the new value
			long rx = Math.max(0, counters[0] - mLastRxCounter);
			long tx = Math.max(0, counters[1] - mLastTxCounter);
			mLastRxCounter = counters[0];
			mLastTxCounter = counters[1];
			if ((rx > 0 || tx > 0) && mStart == 0) {
				// the traffic happened within the last poll interval
				mStart = now - POLL_INTERVAL;
			}
			if (rx > 0) {
				mRxBytes += rx;
				mLastRx = now;
			}
			if (tx > 0) {
				mTxBytes += tx;
				mLastTx = now;
			}
		}

		boolean isActive() {
			return mStart != 0;
		}

		long lastActivity() {
			return Math.max(mLastRx, mLastTx);
		}

		void reset() {
			mStart = 0;
			mLastRx = 0;
			mLastTx = 0;
			mRxBytes = 0;
			mTxBytes = 0;
		}
	}
}
