/*
 * Reads byte counters through android.net.TrafficStats: four pass-through getters for mobile and
 * total traffic, and a per-uid pair that falls back to /proc/uid_stat files when either
 * TrafficStats counter is unsupported. getUidForPackage turns a package name into the uid that
 * getUidRxTxBytes takes. readProcValue parses the first line of a file as a long and maps every
 * failure to -1. The class keeps no state and cannot be instantiated.
 */
package com.bralatro.mcc.api.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.TrafficStats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Byte counters of the device, its mobile interfaces and single apps (android.net.TrafficStats).
 */
public final class BralatroTrafficStats {

	private BralatroTrafficStats() {
	}

	public static long getMobileRxBytes() {
		return TrafficStats.getMobileRxBytes();
	}

	public static long getMobileTxBytes() {
		return TrafficStats.getMobileTxBytes();
	}

	public static long getTotalRxBytes() {
		return TrafficStats.getTotalRxBytes();
	}

	public static long getTotalTxBytes() {
		return TrafficStats.getTotalTxBytes();
	}

	/**
	 * Returns a new array {rx, tx} for the uid. An entry is -1 when the counter is unsupported;
	 * old kernels without TrafficStats uid support are read from /proc/uid_stat.
	 */
	public static long[] getUidRxTxBytes(int uid) {
		long[] bytes = new long[] {TrafficStats.getUidRxBytes(uid), TrafficStats.getUidTxBytes(uid)};
		// If either counter is unsupported, both are read from the fallback, so rx and tx always
		// come from the same source.
		if (bytes[0] == TrafficStats.UNSUPPORTED || bytes[1] == TrafficStats.UNSUPPORTED) {
			long rx = readProcValue("/proc/uid_stat/" + uid + "/tcp_rcv");
			long tx = readProcValue("/proc/uid_stat/" + uid + "/tcp_snd");
			// Both files must parse; if either fails, both entries become -1 rather than mixing a
			// real value with a missing one.
			if (rx >= 0 && tx >= 0) {
				bytes[0] = rx;
				bytes[1] = tx;
			} else {
				bytes[0] = -1;
				bytes[1] = -1;
			}
		}
		return bytes;
	}

	/**
	 * Returns the uid of the installed package, or -1 when it is not installed.
	 */
	public static int getUidForPackage(Context c, String packageName) {
		try {
			ApplicationInfo ai = c.getPackageManager().getApplicationInfo(packageName, 0);
			return ai.uid;
		} catch (Exception e) {
			return -1;
		}
	}

	private static long readProcValue(String path) {
		BufferedReader br = null;
		try {
			File f = new File(path);
			if (!f.exists()) {
				return -1;
			}
			br = new BufferedReader(new FileReader(f));
			String line = br.readLine();
			return (line == null) ? -1 : Long.parseLong(line.trim());
		} catch (Exception e) {
			return -1;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e2) {}
			}
		}
	}
}
