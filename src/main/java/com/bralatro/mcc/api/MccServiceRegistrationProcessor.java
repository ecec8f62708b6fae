/*
 * Runs device registration on its own thread: an optional header enrichment check, then a
 * registration check through RegistrationManager. Each outcome is reported by a local broadcast
 * carrying an errorCode extra, and a successful run also stores a registration timestamp in
 * private preferences. Every exit path clears the running flag and then posts
 * mService.reinit(false) to the main looper, so the service re-initialises on the main thread
 * whatever the result. Calling cancel() during a run only suppresses the result broadcasts; the
 * checks and the reinit still happen.
 */
package com.bralatro.mcc.api;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.bralatro.mcc.api.registration.RegistrationException;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;

/**
 * Class for handling background registration.
 */
@Deprecated
public class MccServiceRegistrationProcessor extends Thread {
	
	/**
	 * Values sent as the errorCode extra of the error broadcasts; the success broadcast sends 0
	 * instead.
	 */
	public static final int ERROR_NO_REQUIRED_HE_MSISDN				= 1001;
	public static final int ERROR_REGISTRATION_ERROR					= 1002;
	public static final int ERROR_REGISTRATION_NETWORK_ERROR			= 1003;
	public static final int ERROR_HE_NETWORK_ERROR					= 1004;
	
	private MccService mService;
	
	/**
	 * Set at the start of run() and checked before each broadcast, so cancel() silences any result
	 * not yet sent; it is always cleared before reinitService().
	 */
	private boolean running = false;
	/**
	 * When true, run() skips the header enrichment step and goes straight to the registration
	 * check.
	 */
	private boolean mSkipHeaderEnrichmentCheck = false;
	
	public MccServiceRegistrationProcessor(MccService c) {
		mService = c;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public void setSkipHeaderEnrichementCheck(boolean val) {
		mSkipHeaderEnrichmentCheck = val;
	}

	@Override
	public void run() {	
		// Set running flag
		running = true;
		
		// Get services instance
		RegistrationManager rm = RegistrationManager.getInstance(mService);
		
		// Perform header enrichment check
		if (!mSkipHeaderEnrichmentCheck) {
			// The enrichment result only blocks registration when the settings require an MSISDN
			// from it; otherwise a missing MSISDN is ignored.
			boolean msisdnFromHeRequired = MccServiceSettings.getRegistrationRequiresHeMsisdn();
			boolean gotHEMsisdn;
			// A network failure here ends the run with ERROR_HE_NETWORK_ERROR even when no MSISDN
			// is required.
			try {
				gotHEMsisdn = rm.performHeaderEnrichementCheck(mService);
			} catch (IOException e) {
				// HE check error, send general network error event
				if (running) {
					Intent i = new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_ERROR_ACTION");
					i.putExtra("errorCode", ERROR_HE_NETWORK_ERROR);
					BralatroTools.sendLocalBroadcast(mService, i);
				}
				
				// Re-init the service
				running = false;
				reinitService();
				
				return;
			}
			
			// Check if a HE MSISDN is required
			if (msisdnFromHeRequired && !gotHEMsisdn) {
				// Registration is dependent on getting MSISDN and it's not available
				if (running) {
					Intent i = new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_HEADER_ENRICHMENT_ERROR_ACTION");
					i.putExtra("errorCode", ERROR_NO_REQUIRED_HE_MSISDN);
					BralatroTools.sendLocalBroadcast(mService, i);
				}
				
				// Re-init the service
				running = false;
				reinitService();
				
				return;
			}
		}
		
		// Perform registration check
		try {
			// Network failures and registration failures are told apart by exception type and
			// reported with different error codes.
			rm.performRegistrationCheck(mService);
		} catch (IOException e) {
			// Registration error, send general network error event
			if (running) {
				BralatroTools.logException(this.getClass().getName(), e);
				Intent i = new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_ERROR_ACTION");
				i.putExtra("errorCode", ERROR_REGISTRATION_NETWORK_ERROR);
				BralatroTools.sendLocalBroadcast(mService, i);
			}
			
			// Re-init the service
			running = false;
			reinitService();
			
			return;			
		} catch (RegistrationException re) {			
			// Unexpected registration error, send registration error intent
			if (running) {
				BralatroTools.logException(this.getClass().getName(), re);
				Intent i = new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_ERROR_ACTION");
				i.putExtra("errorCode", ERROR_REGISTRATION_ERROR);
				BralatroTools.sendLocalBroadcast(mService, i);
			}
			
			// Re-init the service
			running = false;
			reinitService();
			
			return;			
		}
			
		// Write registration timestamp
		SharedPreferences prefs = mService.getSharedPreferences("com.bralatro.mcc.sdk.SHARED_PREFERNCES", ContextWrapper.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();		
		editor.putLong("registration_timestamp", System.currentTimeMillis());
		editor.commit();
		
		// Registration successful
		if (running) {
			Intent i = new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_UPDATE_ACTION");
			i.putExtra("errorCode", 0);
			BralatroTools.sendLocalBroadcast(mService, i);
		}
		
		// Let the service re-init
		running = false;
		reinitService();
	}
	
	/**
	 * Posting to the main looper moves the service reinit off this worker thread; it runs later,
	 * after run() has returned.
	 */
	private void reinitService() {
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				mService.reinit(false);
			}			
		});
	}
	
	public void cancel() {
		running = false;
	}

}
