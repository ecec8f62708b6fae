/*
 * Sends one SMS and times it. doTask stamps a start time, registers one receiver for the sent and
 * delivered broadcasts, and hands the message to SmsManager with matching pending intents. The
 * receiver records the send and delivery latencies relative to that start. The test ends through
 * durationExpired on the first delivery report, on a send failure, or when the duration timer
 * fires. Each time, it reports whatever times and error code are known at that moment.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.SmsTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;

public class SmsTestTask extends TestTask
{
	/**
	 * The ERROR_ and SMS_ERROR_ sets hold the same values, and mErrorCode is assigned from both.
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_INTERNAL = 1;
	public static final int ERROR_GENERIC_FAILURE = 2;
	public static final int ERROR_NO_SERVICE = 3;
	public static final int ERROR_RADIO_OFF = 4;
	public static final int ERROR_NULL_PDU = 5;
	public static final int ERROR_TEST_TIMED_OUT = 6;
	
	public static final int SMS_ERROR_NONE = 0;
	public static final int SMS_ERROR_INTERNAL = 1;
	public static final int SMS_ERROR_GENERIC_FAILURE = 2;
	public static final int SMS_ERROR_NO_SERVICE = 3;
	public static final int SMS_ERROR_RADIO_OFF = 4;
	public static final int SMS_ERROR_NULL_PDU = 5;
	public static final int SMS_ERROR_TEST_TIMED_OUT = 6;
	/**
	 * mErrorCode indexes this array, so its order must match codes 0 to 6.
	 */
	private static final String SMS_ERROR_TYPES[] = {"none", "internal","generic","no_service","radio_off","null_pdu","test_timed_out"};
	
	private static final String SMS_SENT = "com.bralatro.mcc.beacon.core.scriptprocessor.tasks.sms.SMS_SENT";
	private static final String SMS_DELIVERED = "com.bralatro.mcc.beacon.core.scriptprocessor.tasks.sms.SMS_DELIVERED";
	
	public Handler mDurationHandler;
	
	private Context mContext;
	private long mSmsSendStartTime = 0;
	private long mSendTime = 0;
	private long mSmscDeliveryTime = 0;
	/**
	 * The test counts as timed out until a successful send broadcast changes the code to none.
	 */
	private int mErrorCode = ERROR_TEST_TIMED_OUT;
	
	public SmsTestTask(BaseTest test, TestTaskListener listener, Context context)
	{
		super(test, listener);
		mContext = context;
	}
	
	public void killDurationHandler()
	{
		try
		{
			// Throws and is ignored if doTask never created the handler.
			mDurationHandler.removeCallbacks(mDurationRunnable);
		}
		catch (Exception e){}
	}
	
	/**
	 * Reports through taskComplete even when the send failed. The failure appears only in the
	 * result's failure code, and a time that was never measured stays 0.
	 */
	public void durationExpired()
	{
		if (!isCancelled())
		{
			cancel();
			SmsTest smsTest = (SmsTest)getTest();
			SmsTestResult result = new SmsTestResult();
			result.setNumber(smsTest.getPhoneNumber());
			result.setMessage(smsTest.getMessage());
			result.setSendTime(mSendTime);
			result.setSmscDeliveryTime(mSmscDeliveryTime);
			result.setFailure(mErrorCode);
			getListener().taskComplete(this, result);
		}
	}
	
	public Runnable mDurationRunnable = new Runnable()
    {
        @Override
        public void run()
        {
        	durationExpired();
        }
    };
    
    @Override
	protected void doTask()
	{
		try
		{
			getListener().taskStarted(this);
			
			// Reset on each run, so a new run starts out as timed out again.
			mErrorCode = ERROR_TEST_TIMED_OUT;
			mDurationHandler = new Handler(Looper.getMainLooper());
			mDurationHandler.postDelayed(mDurationRunnable, getTest().getDuration());
			SmsTest smsTest = (SmsTest)getTest();
			String num = smsTest.getPhoneNumber();
			String msg = smsTest.getMessage();
			
			mSmsSendStartTime = SystemClock.elapsedRealtime();
			Intent sentIntent = new Intent(SMS_SENT);
			sentIntent.putExtra("uid", mSmsSendStartTime);
			Intent deliveryIntent = new Intent(SMS_DELIVERED);
			deliveryIntent.putExtra("uid", mSmsSendStartTime);
			// The same receiver is registered for both actions, and onReceive tells them apart by
			// action.
			mContext.registerReceiver(mSmsBroadcastReceiver, new IntentFilter(SMS_SENT));
			mContext.registerReceiver(mSmsBroadcastReceiver, new IntentFilter(SMS_DELIVERED));
			
			BralatroTools.log(getClass().getName(), "Sending SMS '" + msg + "' to " + num + " ...");
			SmsManager smsManager = SmsManager.getDefault();
			// Both PendingIntents use request code 0, but their actions differ, so they stay
			// separate broadcasts.
			smsManager.sendTextMessage(num, null, msg, PendingIntent.getBroadcast(mContext, 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT), PendingIntent.getBroadcast(mContext, 0, deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		catch (Exception e)
		{
			if (!isCancelled())
			{
				BralatroTools.logException(getClass().getName(), e);
				cancel();
				SmsTest smsTest = (SmsTest)getTest();
				SmsTestResult result = new SmsTestResult();
				result.setNumber(smsTest.getPhoneNumber());
				result.setMessage(smsTest.getMessage());
				// A failure during setup is the only case reported through taskError, with
				// ERROR_INTERNAL.
				result.setFailure(ERROR_INTERNAL);
				getListener().taskError(this, e, result);
			}
		}
	}
    
    private BroadcastReceiver mSmsBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The timestamp is taken first so the measured latency leaves out the handling below.
			long tStamp = SystemClock.elapsedRealtime();
			String action = intent.getAction();
			if (action.equals(SMS_SENT))
			{
				int resultCode = getResultCode();
				if (resultCode == Activity.RESULT_OK)
				{
					// Only the first successful sent broadcast is timed, and later ones are
					// ignored.
					if (mSendTime == 0)
					{
						mErrorCode = SMS_ERROR_NONE;
						mSendTime = tStamp - mSmsSendStartTime;
						BralatroTools.log(getClass().getName(), "SMS sent: " + mSendTime + " ms");
					}
				}
				else
				{
					// A result code not listed here leaves mErrorCode at its previous value, for
					// example 6, which still gives a valid index for the log line.
					if (resultCode == SmsManager.RESULT_ERROR_GENERIC_FAILURE)
					{
						mErrorCode = SMS_ERROR_GENERIC_FAILURE;
					}
					else if (resultCode == SmsManager.RESULT_ERROR_NO_SERVICE)
					{
						mErrorCode = SMS_ERROR_NO_SERVICE;
					}
					else if (resultCode == SmsManager.RESULT_ERROR_RADIO_OFF)
					{
						mErrorCode = SMS_ERROR_RADIO_OFF;
					}
					else if (resultCode == SmsManager.RESULT_ERROR_NULL_PDU)
					{
						mErrorCode = SMS_ERROR_NULL_PDU;
					}
					
					BralatroTools.log(getClass().getName(), "SMS failed: " + SMS_ERROR_TYPES[mErrorCode]);
					// A send failure ends the test at once without waiting for the timer.
					durationExpired();
				}
			}
			else if (action.equals(SMS_DELIVERED))
			{
				// Only the first delivery report is timed, and it also ends the test.
				if (mSmscDeliveryTime == 0)
				{
					mSmscDeliveryTime = tStamp - mSmsSendStartTime;
					BralatroTools.log(getClass().getName(), "SMS delivered: " + mSmscDeliveryTime + " ms");
					
					try {
						// The raw PDU is logged as hex only in debug mode, and any error while
						// doing so is ignored.
						if (MccServiceSettings.DEBUG_MODE_ENABLED) {
							if( intent.hasExtra("pdu")){
								byte[] pduData = intent.getByteArrayExtra("pdu");
								String pduHexData = BralatroTools.bytesToHex(pduData);
								BralatroTools.log(getClass().getName(), "SMS PDU Data: " + pduHexData);
							}
						}
					} catch (Exception e) {}
					
					durationExpired();
				}
			}
		}
	};

	@Override
	protected void cancelTask()
	{
		killDurationHandler();
		try
		{
			// A single unregister covers both filters. If the receiver was never registered, the
			// exception is swallowed.
			mContext.unregisterReceiver(mSmsBroadcastReceiver);
		}
		catch (Exception e){}
	}
	
}
