/*
 * Times how long a WebView takes to load one URL and how many bytes the app receives meanwhile,
 * then reports a BrowserTestResult to a TestTaskListener. doTask arms a timeout on the main looper
 * and posts the page load there. The WebViewClient callbacks record the start of the first page
 * and build the result on finish or error. The timeout, finish and error paths each check
 * isCancelled and then call cancel before reporting, so once one of them has reported the later
 * ones stay silent. cancelTask removes the pending timeout and stops loading.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.browsertest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.BrowserTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.BralatroTrafficStats;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserTestTask extends TestTask {

	private WebView mWebView;
	
	/**
	 * A zero mPageStartedTime and a bytesStart of -1 mean onPageStarted has not run yet.
	 */
	private long mTestStartTime = 0;
	private long mPageStartedTime = 0;
	private long bytesStart = -1;
	private long bytesEnd = -1;	
	private long endTime;
	
	public Handler mTimeoutHandler;
	public Runnable mTimeoutRunnable = new Runnable() {
		public void run() {
			taskTimedOut();
		}
	};
	
	/**
	 * Lets the inner WebViewClient hand the outer task, not the client itself, to the listener.
	 */
	private BrowserTestTask self = this;
	
	public BrowserTestTask(BaseTest test, TestTaskListener listener, Context context) {
		super(test, listener);
		
		mWebView = new WebView(context);
		
		setupWebView();
	}
	
	public BrowserTestTask(BaseTest test, TestTaskListener listener, WebView wv) {
		super(test, listener);
		
		mWebView = wv;
		
		setupWebView();
	}
	
	/**
	 * Can be called before doTask has created mTimeoutHandler; the resulting NullPointerException
	 * is caught and nothing happens.
	 */
	public void killTimeout() {
		try {
			mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
		} catch (Exception E) {
			// this should be a no-op
		}
	}

	/**
	 * Stops any load, clears history, form data and cache, and sets LOAD_NO_CACHE, so each test
	 * fetches over the network; a WebView passed in from outside is reset the same way.
	 */
	private void setupWebView() {
		BralatroTools.log(getClass().getName(), "Setting up webview");
		
		mWebView.stopLoading();
		mWebView.clearHistory();
		mWebView.clearFormData();
		mWebView.clearCache(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setWebViewClient(new MyWebViewClient());
	}
	
	/**
	 * Posted by doTask to run after getTest().getTimeout() milliseconds; if no other path has
	 * reported by then, it reports ERROR_NETWORK_TIMEOUT with only the URL set.
	 */
	public void taskTimedOut() {
		if (!isCancelled()) {
			cancel();
			
			String url = ((BrowserTest)getTest()).getUrl();
			
			BralatroTools.log(getClass().getName(), "Page timeout: " + url);
			
			BrowserTestResult testResult = new BrowserTestResult();
			testResult.setUrl(url);
			testResult.setTimedOut(true);
			testResult.setErrorCode(BrowserTestResult.ERROR_NETWORK_TIMEOUT);
			getListener().taskTimedOut(this, testResult);
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	protected void doTask() {
		try {
			mTimeoutHandler = new Handler(Looper.getMainLooper());
			mTimeoutHandler.postDelayed(mTimeoutRunnable, getTest().getTimeout());

			mTestStartTime = SystemClock.elapsedRealtime();

			// WebView calls must run on the thread that owns the view, so loadUrl is posted to the
			// main looper instead of being called on the thread running doTask.
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				public void run() {				
					try {
						String url = ((BrowserTest)getTest()).getUrl();
						BralatroTools.log(getClass().getName(), "Loading URL:" + ((BrowserTest)getTest()).getUrl());
						mWebView.loadUrl(url);
					} catch (Exception e1) {
						// ignore (i.e. this should be a no-op)
					}
				}
			});
		} catch (Exception e) {
			// Only a failure while arming the timeout or posting the load reaches here; exceptions
			// inside the posted runnable are dropped, which leaves the timeout to end the test.
			if (!isCancelled()) {
				BralatroTools.logException(getClass().getName(), e);
				cancel();
				
				BrowserTestResult result = new BrowserTestResult();
				result.setUrl(((BrowserTest)getTest()).getUrl());
				result.setErrorCode(BrowserTestResult.ERROR_INTERNAL_ERROR);
				getListener().taskError(self, e, result);
			}
		}
	}

	protected void cancelTask() {
		killTimeout();
		
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			public void run() {
				try {
					mWebView.stopLoading();
				} catch (Exception e1) {
					// ignore (i.e. this should be a no-op)
				}				
			}
		});
	}
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			if (!isCancelled()) {
				// Redirects fire onPageStarted again, and only the first call sets the start time
				// and byte baseline, so the load time and byte count cover the whole redirect
				// chain.
				if (mPageStartedTime == 0) {
					BralatroTools.log(getClass().getName(), "Page started: " + url);
					mPageStartedTime = SystemClock.elapsedRealtime();
					
					long[] dataUsage = BralatroTrafficStats.getUidRxTxBytes(Process.myUid());
					bytesStart = dataUsage[0];
				}
				else{
					BralatroTools.log(getClass().getName(), "Redirect started: " + url);
				}	
			}
		};
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			if (!isCancelled()) {
				cancel();

				BrowserTestResult testResult = new BrowserTestResult();
				endTime = SystemClock.elapsedRealtime();
	
				long[] dataUsage = BralatroTrafficStats.getUidRxTxBytes(Process.myUid());
				bytesEnd = dataUsage[0];

				// Example: a test start of 1000, a page start of 1150 and an end of 2400, with
				// counters of 5000 then 85000, give pingTime 150, pageLoadTime 1250 and 80000
				// bytes.
				long timeLoading = endTime - mPageStartedTime;
				long bytesReceived = bytesEnd - bytesStart;
				BralatroTools.log(getClass().getName(), "Page finished: " + url + " (" + timeLoading + " ms, " + bytesReceived + " bytes)");
				
				testResult.setUrl(((BrowserTest)getTest()).getUrl());
				testResult.setPageLoadTime(timeLoading);
				testResult.setTestBytesReceived(bytesReceived);
				testResult.setPingTime(mPageStartedTime - mTestStartTime);
				testResult.setOrder(((BrowserTest)getTest()).getOrder());
				testResult.setLabel(((BrowserTest)getTest()).getLabel());
				
				// If onPageStarted never ran, the values above are meaningless (timeLoading equals
				// endTime), so the URL is reported as invalid instead of complete.
				if (mPageStartedTime != 0 && bytesStart != -1) {
					getListener().taskComplete(self, testResult);
				}
				else {
					BrowserTestResult result = new BrowserTestResult();
					result.setUrl(((BrowserTest)getTest()).getUrl());
					result.setErrorCode(BrowserTestResult.ERROR_INVALID_URL);
					getListener().taskError(self, new Exception("Invalid URL"), result);
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			if (!isCancelled()) {
				cancel();
				
				BralatroTools.log(getClass().getName(), "Page error: " + failingUrl);
				BrowserTestResult testResult = new BrowserTestResult();
				testResult.setUrl(((BrowserTest)getTest()).getUrl());
				
				// Maps WebViewClient error constants to result codes; any other code, such as a
				// host lookup or connect failure, becomes ERROR_NETWORK_ERROR.
				if (errorCode == WebViewClient.ERROR_TIMEOUT) {
					testResult.setTimedOut(true);
					testResult.setErrorCode(BrowserTestResult.ERROR_NETWORK_TIMEOUT);
				}
				else if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND) {
					testResult.setErrorCode(BrowserTestResult.ERROR_FILE_NOT_FOUND);
				}
				else if (errorCode == WebViewClient.ERROR_BAD_URL) {
					testResult.setErrorCode(BrowserTestResult.ERROR_INVALID_URL);
				}
				else {
					testResult.setErrorCode(BrowserTestResult.ERROR_NETWORK_ERROR);
				}
				getListener().taskError(self, new Exception(description), testResult);
			}
		}
		
	}
	
}
