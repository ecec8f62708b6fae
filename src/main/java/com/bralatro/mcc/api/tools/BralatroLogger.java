/*
 * Keeps one process-wide logger. Its switches, directory and context are set through plain setters
 * and are read on every log call. Each line goes to the console according to its level. If file
 * logging is on, the line is also given a timestamp and appended to the log file under a lock.
 * Exceptions are logged at error level as their full stack trace.
 */
package com.bralatro.mcc.api.tools;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logger behind BralatroTools.log*. Lines go to the console (android.util.Log) and, when file
 * logging is on, are appended to a log file in the log directory on external storage.
 * MccServiceSettings.updateSettings switches both on only when the debugger app is installed.
 */
public class BralatroLogger {

	/**
	 * Levels are ordered so that log can compare them with >= and use them as indexes into
	 * LEVEL_NAMES.
	 */
	public static final int LEVEL_DEBUG = 0;
	public static final int LEVEL_INFO = 1;
	public static final int LEVEL_WARNING = 2;
	public static final int LEVEL_ERROR = 3;

	private static final String LOG_FILENAME = "MCC_Log.txt";
	/**
	 * These are one-letter level tags for file lines, indexed by the LEVEL_* values.
	 */
	private static final String[] LEVEL_NAMES = {"D", "I", "W", "E"};

	private static BralatroLogger sInstance = null;

	// The "BralatroLogger" prefix marks the directory as not yet configured
	private String mLogDirectory = "BralatroLogger";
	private boolean mLogToConsole = false;
	private boolean mLogToFile = false;
	private Context mContext = null;

	private BralatroLogger() {
	}

	/**
	 * The instance is created lazily; synchronized keeps two threads from each creating one.
	 */
	public static synchronized BralatroLogger getInstance() {
		if (sInstance == null) {
			sInstance = new BralatroLogger();
		}
		return sInstance;
	}

	public String getLogDirectory() {
		return mLogDirectory;
	}

	public void setLogDirectory(String dir) {
		mLogDirectory = dir;
	}

	public void setLogToConsole(boolean on) {
		mLogToConsole = on;
	}

	public void setLogToFile(boolean on) {
		mLogToFile = on;
	}

	public void setContext(Context c) {
		// Only the application context is kept, so a short-lived Context such as an activity is
		// not held by the singleton.
		mContext = (c == null) ? null : c.getApplicationContext();
	}

	/**
	 * Warnings and errors always reach the console, debug and info lines only when console
	 * logging is on.
	 */
	public void log(int level, String tag, String msg) {
		if (msg == null) {
			msg = "null";
		}
		if (mLogToConsole || level >= LEVEL_WARNING) {
			switch (level) {
			case LEVEL_INFO:
				Log.i(tag, msg);
				break;
			case LEVEL_WARNING:
				Log.w(tag, msg);
				break;
			case LEVEL_ERROR:
				Log.e(tag, msg);
				break;
			default:
				Log.d(tag, msg);
				break;
			}
		}
		if (mLogToFile) {
			// The level is clamped to 0..3 before indexing: a level of 7 is written as E and a
			// level of -1 as D, instead of throwing ArrayIndexOutOfBoundsException.
			writeToFile(LEVEL_NAMES[Math.max(0, Math.min(level, LEVEL_ERROR))] + " | " + tag + " | " + msg);
		}
	}

	public void logException(String tag, Throwable t) {
		if (t == null) {
			return;
		}
		StringWriter sw = new StringWriter();
		// The whole stack trace becomes one multi-line message, so it is written as a single entry
		// in the file.
		t.printStackTrace(new PrintWriter(sw));
		log(LEVEL_ERROR, tag, sw.toString());
	}

	/**
	 * synchronized keeps lines from different threads from interleaving in the file.
	 */
	private synchronized void writeToFile(String line) {
		// Without a context or storage permission the line is dropped silently; console output has
		// already happened.
		if (mContext == null || BralatroTools.checkSelfPermission(mContext, WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
			return;
		}
		// An empty or null directory falls back to "MCC".
		String dir = (mLogDirectory == null || mLogDirectory.length() == 0) ? "MCC" : mLogDirectory;
		String fn = SdCardTools.getAbsolutePath(dir, LOG_FILENAME, true);
		// Without a path from SdCardTools the line is dropped.
		if (fn == null) {
			return;
		}
		FileWriter appender = null;
		try {
			// Append mode is used, so the file grows across runs and is never truncated here.
			appender = new FileWriter(new File(fn), true);
			appender.append(BralatroTools.utcToTimestamp(BralatroTools.currentTimeMillis()) + " | " + line + "\n");
			appender.flush();
		} catch (Exception e) {
			// Write failures go straight to android.util.Log rather than through log, which would
			// call writeToFile again.
			Log.e(getClass().getName(), e.toString());
		} finally {
			if (appender != null) {
				try {
					appender.close();
				} catch (Exception e2) {}
			}
		}
	}
}
