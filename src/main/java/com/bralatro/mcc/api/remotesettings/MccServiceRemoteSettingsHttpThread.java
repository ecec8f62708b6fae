package com.bralatro.mcc.api.remotesettings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.HttpResponseException;
import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Runs a settings check off the main thread; the static flag is shared with the static entry point
 * so both paths see the same running state.
 */
public class MccServiceRemoteSettingsHttpThread extends Thread
{
	private static final String TAG = "MccServiceRemoteSettingsHttpThread";
	
    /** The application context */
    private Context mContext = null;
    
    private boolean mIsScheduledSettingsCheck = false;
    
    public static boolean isRunning = false;
    
    /**
     * Constructor
     * 
     * @param c
     * 			The application context
     */
    public MccServiceRemoteSettingsHttpThread(Context c)
    {
    	mContext = c;
    	mIsScheduledSettingsCheck = false;
    }
    
    /**
     * Constructor
     * 
     * @param c
     * 			The application context
     */
    public MccServiceRemoteSettingsHttpThread(Context c, boolean isScheduledSettingsCheck)
    {
    	mContext = c;
    	mIsScheduledSettingsCheck = isScheduledSettingsCheck;
    }

    public void run()
    {
    	try
    	{
	        if (isRunning)
	        {
	            return;
	        }
	
	        isRunning = true;
    	
    		performSettingsCheck(mContext, mIsScheduledSettingsCheck);
    	}
    	catch (Exception e)
    	{
    		BralatroTools.logException(TAG, e);
    	}
    	
		isRunning = false;
    }

    /**
     * Run the actual settings check (made public so the intent service
     * can make use of it too)
     * 
	 * @param c
	 * 		Application context
	 * 
     * @param isScheduledSettingsCheck
     */
	public static void performSettingsCheck(Context c, boolean isScheduledSettingsCheck)
	{
		// Set here as well so callers that bypass run(), such as the intent service, also mark the
		// check as running.
		isRunning = true;
		
		boolean performReInit = performSettingsCheck(c, isScheduledSettingsCheck, false);
		
		if (MccServiceSettings.DEBUG_MODE_ENABLED &&
			MccServiceSettings.USE_MCCCOLLECTDEV)
		{
			// In debug builds using the dev server, a second check against that server runs;
			// either check asking for reinit causes one reinit.
			boolean reInitIfChanged = performSettingsCheck(c, isScheduledSettingsCheck, true);
		
			if (reInitIfChanged)
			{
				performReInit = true;
			}
		}
		
		// Perform a service reinitialise
		if (performReInit)
		{
			reinitService(c);
		}

		isRunning = false;
	}
    
    
    /**
     * Run the actual settings check
     * 
	 * @param c
	 * 		Application context
	 * 
	 * @param isScheduledSettingsCheck
	 * 		If true, we'll only populate settings if we're due for a check yet
	 * 
	 * @param useDevSettings
	 * 		If true, we will attempt to pull settings from the development settings server
	 * 
	 * @return
	 * 		If true, the check ran without error and we should trigger a service reinit
	 * 			as soon as possible
	 */
	private static boolean performSettingsCheck(Context c, boolean isScheduledSettingsCheck, boolean useDevSettings)
	{
		String httpRequestString = "";
		String httpRequestBodyString = "";
		String httpResponseString = "";
		
		PowerManager.WakeLock wakeLock = null;

		boolean settingsCheckSuccessful = true;
		boolean reinitService = false;

    	try
    	{
	        // Try and acquire a wake lock
	        int hasPerm = BralatroTools.checkSelfPermission(c, android.Manifest.permission.WAKE_LOCK);
	        if (hasPerm == PackageManager.PERMISSION_GRANTED)
	        {
		        try
		        {
		            PowerManager pMgr = (PowerManager)c.getSystemService(Context.POWER_SERVICE);
			        
			        wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
					// The 60 s timeout releases the lock even if the release at the end is never
					// reached.
					wakeLock.acquire(60000);
				}
				catch (Throwable t)
				{
				}
	        }
			
			// If we're roaming and not on Wi-Fi don't bother trying to do anything that a) uses data
			// and b) can be postponed until connected to Wi-Fi/no longer nationally roaming
			if (MccServiceSettings.isUserRoaming(c))
			{
				if (!BralatroNetworkTools.isWifiConnected(c))
				{
					BralatroTools.log(TAG, "User is roaming and not on Wi-Fi, aborting settings HTTP manager");
					
					try
					{
						if (wakeLock != null &&
							wakeLock.isHeld())
						{
							wakeLock.release();
						}
					}
					catch (Throwable t)
					{
					}
					
					// Returning false here skips writing the timestamp and logging the request, so
					// the next scheduled check is not held back.
					return false;
				}
			}
			// Make sure we have connectivity
	    	else if (!BralatroNetworkTools.hasDataConnection(c))
	    	{
				BralatroTools.logWarning(TAG, "No data connection, aborting settings HTTP manager");
				
				try
				{
					if (wakeLock != null &&
						wakeLock.isHeld())
					{
						wakeLock.release();
					}
				}
				catch (Throwable t)
				{
				}
				
				return false;
	    	}
	        
	    	boolean performCheck = true;
	    	if (isScheduledSettingsCheck &&
	    		!useDevSettings)
	    	{
	    		try
	    		{
		    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		
			        long lastSettingsCheckTimestamp = prefs.getLong("last_settings_check_timestamp", 0);
			        long settingsCheckInterval = MccServiceSettings.getSettingsCheckDefault(c);
			        
			        long diff = System.currentTimeMillis() - lastSettingsCheckTimestamp;
			        
			        BralatroTools.log(TAG, "Time since last settings refresh: " +
			        		BralatroTools.utcToTimestamp(lastSettingsCheckTimestamp) + " (" + diff + " ms ago), " +
			        		"interval: " + settingsCheckInterval + " ms");
			        
			        // Time elapsed since last check is within 10 seconds of the defined check interval
			        if (diff > (settingsCheckInterval-10000) ||
			        	// Last check is in the future
			        	// (i.e. will trigger on first check after a manual clock update)
			        	diff < 0)
			        {
			        	// We're due for settings check
			        	performCheck = true;
			        }
			        else
			        {
			        	// A prefs failure leaves performCheck true, so the check runs rather than
			        	// being skipped.
			        	performCheck = false;
			        }
	    		}
				catch (Exception e)
				{
	    			BralatroTools.logException(TAG, e);
				}
	    	}
    	
	    	if (performCheck &&
	    		MccServiceSettings.isCurrentDataConnectionValid(c))
	    	{
		        BralatroTools.log(TAG, "Starting " + TAG + " (dev="+useDevSettings+") ...");
		    	
		        // Grab the registration details
		        RegistrationManager rm = RegistrationManager.getInstance(c);
		        RegistrationDetails regDetails = rm.getRegistrationDetails();
	
		        // Fetch local settings as we may defined a set of keys/settings to be supplied to the
				// server even though we may not be interested in fetching them back
				MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(c);
				settings.setExternalSettingsKeys(MccServiceSettings.getExternalSettingsKeys());
				
				String xmlString = settings.xmlRequestString();
				BralatroTools.log(TAG, "Settings XML Request: " + xmlString);
				
		        // Work out which of the two (dev/prod) settings servers to use
		        String remoteSettingsUrl = null;
		        if (useDevSettings)
		        {
		        	remoteSettingsUrl = MccServiceSettings.getRemoteSettingsDevUrl();
		        }
		        else
		        {
		        	remoteSettingsUrl = MccServiceSettings.getRemoteSettingsUrl();
		        }
		        
				// Include our operator id in URL parameters
				remoteSettingsUrl += "?operatorid=" + MccServiceSettings.getAppOperator();
				
				// Attach registration details if present
				if (regDetails.isRegistered())
				{
					// Attach registration id
					remoteSettingsUrl += "&registrationid=" + regDetails.getRegistrationId();
					
					// Attach MSISDN where available
					if (regDetails.getMsisdn() != null)
					{
						// The MSISDN is encoded; the registration id and operator id are appended
						// as they are.
						remoteSettingsUrl += "&msisdn=" + URLEncoder.encode(regDetails.getMsisdn(), "UTF-8");
					}
				}
				else
				{
					// Attach a static '0' registration id
					remoteSettingsUrl += "&registrationid=0";
				}
				
				// Attach application type
				remoteSettingsUrl += "&apptype=" + URLEncoder.encode(MccServiceSettings.getAppType(), "UTF-8");
				
		        // Keep track for logging
				httpRequestString = remoteSettingsUrl;
				httpRequestBodyString = xmlString;
				
	            // Perform the settings request post
	            String responseString = HttpTools.postData(c, remoteSettingsUrl, xmlString.getBytes(), "multipart/form-data", true);
	            
				httpResponseString = responseString;
	            
				BralatroTools.logInfo(TAG, "Settings XML=" + responseString);
				
				// Enforce timestamp even if we couldn't parse any settings
				
	            if (settings.parseSettingsXml(c, responseString))
	            {
	            	BralatroTools.log(TAG, "Settings updated:" + settings.toString());
	            }
	    	}
	    	else
	    	{
	    		// Marking this as unsuccessful keeps the timestamp unchanged, so a skipped or
	    		// connectionless check does not delay the next one.
	    		settingsCheckSuccessful = false;
	    		if (!performCheck)
	    		{
			        BralatroTools.logInfo(TAG, "Skipping settings check since check is not scheduled yet");
	    		}
	    		else
	    		{
			        BralatroTools.logInfo(TAG, "No valid data connection, aborting settings HTTP manager");
	    		}
	    	}
	        
			// Reached after a skipped check too, so reinit is requested even when nothing was
			// fetched; exceptions skip it.
			reinitService = true;
		}
        catch (HttpResponseException httpException)
        {
        	// An HTTP error response leaves the check successful, so the timestamp is still
        	// written and a retry waits a full interval; an IOException does not.
        	httpResponseString = httpException.toString();
            
            BralatroTools.logException(TAG, httpException);
        }
		catch (IOException ioException)
		{
        	httpResponseString = ioException.toString();
        	
        	BralatroTools.logException(TAG, ioException);
        	
        	settingsCheckSuccessful = false;
		}
        catch (Exception e)
        {
        	httpResponseString = e.toString();
        	
            BralatroTools.logException(TAG, e);
        }
		
		// Record the time of a successful scheduled check so we don't accidentally end up with
		// immediate settings checks
		if (isScheduledSettingsCheck &&
			settingsCheckSuccessful &&
			!useDevSettings)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			// Only the production scheduled check writes the timestamp, so dev or manual checks
			// never change the schedule.
			prefs.edit().putLong("last_settings_check_timestamp", System.currentTimeMillis()).commit();
		}
		
		MccServiceSettings.logRequest(
				c,
				(useDevSettings?"settings_dev_POST_request.txt":"settings_POST_request.txt"),
				httpRequestString,
				httpRequestBodyString,
				httpResponseString);
		
		// Release our held lock
		try
		{
			if (wakeLock != null &&
				wakeLock.isHeld())
			{
				wakeLock.release();
			}
		}
		catch (Throwable t)
		{
		}
		
		// True whenever the try block completed, including skipped checks; false after any
		// exception.
		return reinitService;
	}

	
	/**
	 * Perform a clean service reinitialisation
	 * 
	 * @param c
	 * 		Application context
	 */
	private static void reinitService(Context c)
	{
		Intent reInitIntent = new Intent("com.bralatro.mcc.api.REINITIALISE_SERVICE_ACTION");
		// The package name lets receivers ignore reinit broadcasts sent by other apps.
		reInitIntent.putExtra("package_name", c.getPackageName());
		c.sendBroadcast(reInitIntent);
	}
	
	
	/**
	 * Drop the last sending timestamp so that the next scheduled check
	 * is no longer held back by the check interval time
	 * 
	 * @param c
	 * 		Application context
	 */
	public static void resetLastSendingTimestamp(Context c)
	{
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			// Removing the key makes the next read return 0, which every due check treats as due
			// at once.
			prefs.edit().remove("last_settings_check_timestamp").commit();
		}
		catch (Exception e)
		{
		}
	}
}
