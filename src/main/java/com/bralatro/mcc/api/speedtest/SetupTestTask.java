/*
 * Downloads a newline-separated speed test configuration and passes its URLs to the parent on the
 * main thread. The text must have at least six lines, and its first line must begin with "urls" in
 * any case. The next five lines give the WiFi download and upload URLs, the mobile download and
 * upload URLs and the ping URL, and two optional further lines give the WiFi and mobile second
 * ping URLs. Any failure sets mError, and the parent then receives all nulls.
 */
package com.bralatro.mcc.api.speedtest;

import android.content.Context;
import android.os.AsyncTask;

import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class SetupTestTask extends AsyncTask<Void, Void, Void> {
	private String mUrl = "";
	private SpeedTestTaskInterface mParent = null;
	
	private String mWifiDlUrl = null;
	private String mWifiUlUrl = null;
	private String mMobileDlUrl = null;
	private String mMobileUlUrl = null;
	
	private String mPingUrl = null;
    private String mWifiPing2Url = null;
    private String mMobilePing2Url = null;
	
	/**
	 * Written in doInBackground and read in onPostExecute after the background work completes.
	 */
	private boolean mError = false;
	
	private Context mContext;
	
	public SetupTestTask(SpeedTestTaskInterface parent, Context c, String url) {
		mUrl = url;
		mParent = parent;
		mContext = c;
	}
	
	/**
	 * RUNNING holds from execute() until onPostExecute has finished, not only during the download.
	 */
	public boolean isRunning() {
		return getStatus()==AsyncTask.Status.RUNNING;
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			mError = false;
			BralatroTools.log(SetupTestTask.this.getClass().getName(), "Downloading speed test config ...");
			
			// Cleared so that values from an earlier run on this object are not reported again.
			mWifiUlUrl = null;
			mWifiDlUrl = null;
			mMobileUlUrl = null;
			mMobileDlUrl = null;
            mMobilePing2Url = null;
            mWifiPing2Url = null;
			
			String data = HttpTools.getData(mContext, mUrl);
			String urls[] = null;
			
			if (data!=null) {
				// Trim removes any trailing "\r" left by the split. Lines beyond the eighth are
				// ignored.
				urls = data.split("\n");
				if (urls.length>=6) {
					String firstLine = urls[0].trim().toLowerCase(Locale.US);
					if (firstLine.startsWith("urls")) {
						mWifiDlUrl = urls[1].trim();
						mWifiUlUrl = urls[2].trim();
						mMobileDlUrl = urls[3].trim();
						mMobileUlUrl = urls[4].trim();
						mPingUrl = urls[5].trim();
                        // With six or seven lines both second ping URLs stay null.
                        if (urls.length>=8) {
                            mWifiPing2Url = urls[6].trim();
                            mMobilePing2Url = urls[7].trim();
                        }
						
						BralatroTools.log(SetupTestTask.this.getClass().getName(),"WIFI: " + mWifiDlUrl + "/" + mWifiUlUrl);
						BralatroTools.log(SetupTestTask.this.getClass().getName(),"Mobile: " + mMobileDlUrl + "/" + mMobileUlUrl);
						BralatroTools.log(SetupTestTask.this.getClass().getName(),"Ping: "+mPingUrl);
                        BralatroTools.log(SetupTestTask.this.getClass().getName(),"WIFI Ping2: "+mWifiPing2Url);
                        BralatroTools.log(SetupTestTask.this.getClass().getName(),"Mobile Ping2: "+mMobilePing2Url);

					} else {
						mError = true;
					}
				} else {
					mError = true;
				}
			} else {
				mError = true;
			}
		} catch (FileNotFoundException fnfe) {
			BralatroTools.logException(SetupTestTask.this.getClass().getName(), fnfe);
			mError = true;
		} catch (IOException ioe) {
			BralatroTools.logException(SetupTestTask.this.getClass().getName(), ioe);
			mError = true;
		} catch (Exception e) {
			BralatroTools.logException(SetupTestTask.this.getClass().getName(), e);
			mError = true;
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (!mError) {
			// The parent receives the mobile second ping URL before the WiFi one.
			mParent.speedTestSetupFinished(mWifiDlUrl, mWifiUlUrl, mMobileDlUrl, mMobileUlUrl, mPingUrl, mMobilePing2Url, mWifiPing2Url);
		} else {
			mParent.speedTestSetupFinished(null, null, null, null, null, null, null);
		}
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}
}
