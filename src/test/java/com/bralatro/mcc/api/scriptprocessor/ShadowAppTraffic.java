package com.bralatro.mcc.api.scriptprocessor;

import android.net.TrafficStats;
import android.os.Process;

import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * The host's per-app byte counter (TrafficStats by uid), which Robolectric leaves unsupported: the bytes a page load
 * of this app received, as the test's stand-in for the WebView engine counts them.
 */
@Implements(TrafficStats.class)
public class ShadowAppTraffic extends ShadowTrafficStats {

	static final AtomicLong RECEIVED = new AtomicLong();

	@Implementation
	protected static long getUidRxBytes(int uid) {
		return uid == Process.myUid() ? RECEIVED.get() : TrafficStats.UNSUPPORTED;
	}

	@Implementation
	protected static long getUidTxBytes(int uid) {
		return uid == Process.myUid() ? 0 : TrafficStats.UNSUPPORTED;
	}
}
