package com.bralatro.mcc.api.smsmonitor;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsMessage;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

/**
 * Queues an "sms" event (type 8) for each SMS of the monitored message types
 * (MccServiceSettings.getSmsMonitorMessageTypeList, case-insensitive):
 * - "received": every incoming SMS (SMS_RECEIVED broadcast, needs RECEIVE_SMS).
 * - "sent": every SMS the device sent, read from the SMS provider when it changes (needs
 *   READ_SMS); its status tells sent, delivered, pending or failed.
 * Events are queued only while the device is registered, like RoamingMonitor's SMS events.
 */
public class SmsMonitor {

	public static final String MESSAGE_TYPE_RECEIVED = "received";
	public static final String MESSAGE_TYPE_SENT = "sent";

	private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private static final Uri SMS_URI = Uri.parse("content://sms");
	private static final Uri SMS_SENT_URI = Uri.parse("content://sms/sent");

	// SMS provider values: message type "failed", delivery status values
	private static final int SMS_TYPE_FAILED = 5;
	private static final int SMS_STATUS_COMPLETE = 0;
	private static final int SMS_STATUS_PENDING = 32;
	private static final int SMS_STATUS_FAILED = 64;

	private final MccService mService;
	private BroadcastReceiver mReceiver = null;
	private ContentObserver mSentObserver = null;
	private long mLastSentId = -1;

	public SmsMonitor(MccService service) {
		mService = service;
	}

	/**
	 * Only RECEIVE_SMS is required; without READ_SMS sent messages are not monitored.
	 */
	public static boolean hasRequiredPermissions(Context c) {
		return BralatroTools.checkSelfPermission(c, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
	}

	public void start() {
		try {
			if (isMonitored(MESSAGE_TYPE_RECEIVED)) {
				mReceiver = new SmsReceivedReceiver();
				mService.registerReceiver(mReceiver, new IntentFilter(SMS_RECEIVED_ACTION));
			}
			if (isMonitored(MESSAGE_TYPE_SENT)
					&& BralatroTools.checkSelfPermission(mService, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
				mLastSentId = getHighestSentId();
				mSentObserver = new SentSmsObserver(new Handler(Looper.getMainLooper()));
				mService.getContentResolver().registerContentObserver(SMS_URI, true, mSentObserver);
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	public void shutdown() {
		try {
			if (mReceiver != null) {
				mService.unregisterReceiver(mReceiver);
			}
		} catch (Exception e) {}
		try {
			if (mSentObserver != null) {
				mService.getContentResolver().unregisterContentObserver(mSentObserver);
			}
		} catch (Exception e) {}
		mReceiver = null;
		mSentObserver = null;
	}

	private boolean isMonitored(String messageType) {
		String[] types = MccServiceSettings.getSmsMonitorMessageTypeList(mService);
		if (types != null) {
			for (String t : types) {
				if (t != null && t.trim().equalsIgnoreCase(messageType)) {
					return true;
				}
			}
		}
		return false;
	}

	private void queueSmsEvent(String message, String number, long serviceCentreTime, String status, int errorCode, long sendTime) {
		try {
			if (!RegistrationManager.getInstance(mService).isRegistered()) {
				return;
			}
			DataCollection dc = mService.getCurrentStateSnapshot();
			dc.setEventType(DataCollection.EVENT_TYPE_SMS, 0);
			dc.putString(DataCollection.JSON_SMS_MESSAGE, message);
			dc.putString(DataCollection.JSON_SMS_ORIGINATING_NUMBER, number);
			dc.putString(DataCollection.JSON_SMS_STATUS, status);
			if (serviceCentreTime > 0) {
				dc.putLong(DataCollection.JSON_SMS_SERVICE_CENTRE_TIMESTAMP, serviceCentreTime);
			}
			if (errorCode != 0) {
				dc.putInt(DataCollection.JSON_SMS_ERROR_CODE, errorCode);
			}
			if (sendTime > 0) {
				dc.putLong(DataCollection.JSON_SMS_SEND_TIME, sendTime);
			}
			EventQueue eq = EventQueue.getInstance(mService);
			eq.add(mService, dc);
			eq.saveQueue(mService);
			BralatroTools.log(getClass().getName(), "Queued SMS event: " + status + " " + number);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	private long getHighestSentId() {
		Cursor cur = null;
		try {
			cur = mService.getContentResolver().query(SMS_SENT_URI, new String[] {"_id"}, null, null, "_id DESC");
			if (cur != null && cur.moveToFirst()) {
				return cur.getLong(0);
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return -1;
	}

	private void checkSentMessages() {
		Cursor cur = null;
		try {
			cur = mService.getContentResolver().query(SMS_URI,
					new String[] {"_id", "address", "body", "date", "type", "status", "error_code"},
					"_id > ? AND (type = 2 OR type = " + SMS_TYPE_FAILED + ")",
					new String[] {Long.toString(mLastSentId)}, "_id ASC");
			while (cur != null && cur.moveToNext()) {
				mLastSentId = Math.max(mLastSentId, cur.getLong(0));
				String status;
				int deliveryStatus = cur.getInt(5);
				if (cur.getInt(4) == SMS_TYPE_FAILED || deliveryStatus == SMS_STATUS_FAILED) {
					status = "failed";
				} else if (deliveryStatus == SMS_STATUS_COMPLETE) {
					status = "delivered";
				} else if (deliveryStatus == SMS_STATUS_PENDING) {
					status = "pending";
				} else {
					status = "sent";
				}
				queueSmsEvent(cur.getString(2), cur.getString(1), 0, status, cur.getInt(6), cur.getLong(3));
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	private class SentSmsObserver extends ContentObserver {
		SentSmsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			checkSentMessages();
		}
	}

	private class SmsReceivedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle bundle = intent.getExtras();
				if (!SMS_RECEIVED_ACTION.equals(intent.getAction()) || bundle == null) {
					return;
				}
				// Multipart messages come as several PDUs: the body is joined in order, the
				// address and timestamp come from the first part
				Object[] pdus = (Object[]) bundle.get("pdus");
				String format = bundle.getString("format");
				StringBuilder body = new StringBuilder();
				String number = null;
				long timestamp = 0;
				for (int i = 0; pdus != null && i < pdus.length; i++) {
					SmsMessage m = (android.os.Build.VERSION.SDK_INT >= 23 && format != null)
							? SmsMessage.createFromPdu((byte[]) pdus[i], format)
							: SmsMessage.createFromPdu((byte[]) pdus[i]);
					if (m == null) {
						continue;
					}
					if (number == null) {
						number = m.getOriginatingAddress();
						timestamp = m.getTimestampMillis();
					}
					body.append(m.getMessageBody());
				}
				if (number != null) {
					queueSmsEvent(body.toString(), number, timestamp, MESSAGE_TYPE_RECEIVED, 0, 0);
				}
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
			}
		}
	}
}
