/*
 * Records an uncaught exception's stack frames on external storage, then always passes the
 * exception on to the previously installed handler. The constructors normalise the directory and
 * file names. uncaughtException then builds one line per frame, logs to logcat and calls
 * writeToFile. When a path comes back and a Context was supplied, it broadcasts a media-scan
 * intent so the log file becomes visible.
 */
package com.bralatro.mcc.api.tools;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;

public class BralatroUncaughtExceptionHandler implements UncaughtExceptionHandler {

	/**
	 * Called in the finally block of uncaughtException, so it runs whether or not logging
	 * succeeded.
	 */
	private UncaughtExceptionHandler mDefaultHandler = null;
	
	/**
	 * These defaults survive only if trim throws. A null logDir leaves both defaults, because the
	 * exception is swallowed before mLogFn is set.
	 */
	private String mLogDir = "MCC";
	private String mLogFn = "MCC_UncaughtExceptions.log";
	/**
	 * Stays null with the three-argument constructor, which skips the media-scan broadcast.
	 */
	private Context mContext = null;
	
	public BralatroUncaughtExceptionHandler(UncaughtExceptionHandler defaultHandler,String logDir, String logFn) {
		mDefaultHandler = defaultHandler;
		try {
			// Strips one leading slash from each name and one trailing slash from the directory.
			// For example, " /logs/ " becomes "logs", but "//logs" only becomes "/logs".
			mLogDir = logDir.trim();
			mLogFn = logFn.trim();
			
			if (mLogFn.startsWith("/")) {
				mLogFn = mLogFn.substring(1);
			}
			if (mLogDir.startsWith("/")) {
				mLogDir = mLogDir.substring(1);
			}
			if (mLogDir.endsWith("/")) {
				mLogDir = mLogDir.substring(0,mLogDir.length()-1);
			}
		} catch (Exception e) {
			//ignore this error !
		}
	}

	/**
	 * Same normalisation as the other constructor, but keeps the Context so the written file can
	 * be registered with the media scanner.
	 */
	public BralatroUncaughtExceptionHandler(UncaughtExceptionHandler defaultHandler,String logDir, String logFn, Context c) {
		mDefaultHandler = defaultHandler;
		try {
			mContext = c;
			mLogDir = logDir.trim();
			mLogFn = logFn.trim();
			
			if (mLogFn.startsWith("/")) {
				mLogFn = mLogFn.substring(1);
			}
			if (mLogDir.startsWith("/")) {
				mLogDir = mLogDir.substring(1);
			}
			if (mLogDir.endsWith("/")) {
				mLogDir = mLogDir.substring(0,mLogDir.length()-1);
			}
		} catch (Exception e) {
			//ignore this error !
		}
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		//log the uncaught exception to file before passing it on
		try {
			ArrayList<String> str = new ArrayList<String>();
			
			// The header line carries the exception's toString. The loop below adds only this
			// throwable's own frames, not those of its causes.
			str.add("--- UncaughtException "+ex.toString()+" -----------------");
			StackTraceElement[] stackElements = ex.getStackTrace();
			if (stackElements != null) {
				for (StackTraceElement element : stackElements) {
					String s = element.toString();
					str.add(s);
				}
			}
			Log.e(getClass().getName(),"Uncaught Exception",ex);
			// Returns null when permission is not granted or no media is mounted, which skips the
			// broadcast.
			String fn = writeToFile(str, mLogDir, mLogFn);
			if (fn != null) {
				if (mContext != null) {
					Uri contentUri = Uri.fromFile( new File(fn) ); 
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					mediaScanIntent.setData(contentUri);
					mContext.sendBroadcast(mediaScanIntent);
				}
			}
		} catch (Exception e) {
		} finally {
			//now call the default
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}	
	
	private String writeToFile(ArrayList<String> strings, String logDirectoryName, String logFn) {
		String filename = null;
		try {
			//check we have write permissions to disk
			if (BralatroTools.checkSelfPermission(mContext, WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
				//check we have media mounted
				boolean externalStorageAvail = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
				if (externalStorageAvail) {
					File sdCard = Environment.getExternalStorageDirectory();
					File dir = new File (sdCard.getAbsolutePath() + "/" + logDirectoryName);
					// Computed once, so every line of one report carries the same prefix:
					// milliseconds since boot, then the wall-clock time.
					String timeStamp = SystemClock.elapsedRealtime() + " | "+BralatroTools.utcToTimestamp(System.currentTimeMillis())+" | ";
					FileWriter appender = null;
					
			        if (!dir.exists()) {
			        	dir.mkdirs();
			        }

			        File f = new File(dir, logFn);
			        
					try {
						// Opens in append mode, so reports from successive crashes accumulate in
						// the same file.
						appender = new FileWriter(f,true);
						int n = strings.size();
						for (int i=0; i<n; i++) {
							appender.append(timeStamp+strings.get(i)+"\n");
						}
						appender.flush();
					} catch (IOException e) {
						Log.e(getClass().getName(),e.toString());
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						Log.e(getClass().getName(),e.getMessage());
					} finally {
						//close the appender
						if (appender != null) {
							try {
								appender.close();
							} catch (Exception e2) {}
						}
					}
					
					filename = f.getAbsolutePath();
				} else {
					//media not available, log warning
					Log.w(getClass().getName(), "Unable to append to log, no media mounted!");
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getName(),"Error",e);
		}
	
		//return the absolute path to the file - or null if no write was attempted
		return filename;
	}	
	
}
