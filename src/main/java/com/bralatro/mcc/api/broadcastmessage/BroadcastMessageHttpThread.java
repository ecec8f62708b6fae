/*
 * Runs one pass of message retrieval on its own thread. For a registered device it builds a query
 * URL from the registration id, device language and highest stored message id. It also collects
 * location and cell details, then reads message JSON from a file on the SD card. Messages with an
 * id above the stored highest are added to the BroadcastMessages store, the store is saved, and an
 * intent announces the new messages. BroadcastMessageHttpScheduler checks mIsRunning so that
 * passes do not overlap.
 */
package com.bralatro.mcc.api.broadcastmessage;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadcastMessageHttpThread extends Thread {

	private Context mContext;
	
	private boolean mIsRunning = false;
	
	public BroadcastMessageHttpThread(Context c) {
		mContext = c;
	}
	
	@Override
	public void run() {
		try {
			// The flag is cleared at the end of run, after the outer catch, so a failure in any
			// step still marks the thread as finished.
			mIsRunning = true;
			
			RegistrationManager rm = RegistrationManager.getInstance(mContext);
			
			RegistrationDetails regDetails = rm.getRegistrationDetails();
			
			// For an unregistered device the pass does nothing except reset the flag.
			if (regDetails.isRegistered()) {
				
				BroadcastMessages broadcastMessagesStore = BroadcastMessages.getInstance(mContext);
				
				String url = MccServiceSettings.getBroadcastMessageUrl();
				
				// For registration id abc, language en and highest id 42, the query becomes
				// ?registrationID=abc&language=en&lastMessageID=42.
				url += "?registrationID="+regDetails.getRegistrationId();
				url += "&language="+BralatroTools.getDeviceLanguage();
				url += "&lastMessageID="+broadcastMessagesStore.getHighestMessageId();
				
				generatePostData();
				
				// Load the message data from the SD card
				String jsonData = SdCardTools.loadStringFromSdCard(mContext, "/MCC/broadcast_messages.json.txt");
				
				boolean gotMessages = false;
				
				try {
					// Debug to record the full data string
					BralatroTools.log(this.getClass().getName(), "Broadcast JSON:"+jsonData);
					
					// The text must be a JSON object holding a messages array. Anything else
					// throws and is logged, and nothing is saved or announced.
					JSONObject all = new JSONObject(jsonData);
					JSONArray messages = all.getJSONArray("messages");
					
					// Messages added before a failure stay in the store, but save is skipped
					// unless the whole loop succeeds. Only messages newer than the highest id
					// already received are added and announced.
					long lastMessageId = broadcastMessagesStore.getHighestMessageId();
					if (messages.length() > 0) {
						for (int i=0; i<messages.length(); i++) {
							JSONObject messageObject = messages.getJSONObject(i);
							BroadcastMessage msg = new BroadcastMessage(messageObject);
							// With a stored highest id of 42, incoming ids 41, 42 and 43 add only
							// message 43.
							if (msg.getId() > lastMessageId) {
								broadcastMessagesStore.add(msg);
								gotMessages = true;
							}
						}
						
						broadcastMessagesStore.save(mContext);
					}
				} catch(Exception e) {
					BralatroTools.logException(getClass().getName(), e);
				}
				
				// gotMessages is set as each message is added. If save or a later message throws,
				// the intent is still sent for the messages already added.
				if (gotMessages) {
					Intent i = new Intent("com.bralatro.mcc.api.MccService.BROADCAST_MESSAGES_RECEIVED");
					mContext.sendBroadcast(i);
				}
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		
		mIsRunning = false;
	}
	
	/**
	 * Builds a JSON object with the last known location and, for a GSM-style cell location, the
	 * serving cell id, network mcc and mnc, area code and a technology label. If any step throws,
	 * the method returns the fields put so far.
	 */
	private JSONObject generatePostData() {
		JSONObject obj = new JSONObject();
		try {
			Location location = BralatroLocationManager.getLastKnownLocation(mContext);
			if(location!=null) {
				JSONObject loc = new JSONObject();
				loc.put("latitude", location.getLatitude());
				loc.put("longitude", location.getLongitude());
				loc.put("accuracy", location.getAccuracy());
				loc.put("utc_timestamp", location.getTime());
				obj.put("location", loc);
			}
			
			TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mContext);
			CellLocation cl = tm.getCellLocation();
			
			// The instanceof test is already false for null, so only GsmCellLocation values pass.
			if(cl!=null && cl instanceof GsmCellLocation) {
				JSONObject cell = new JSONObject();
				
				int[] networkMccMnc = BralatroTools.getNetworkMccMncInt(mContext);
				int networkType = BralatroNetworkTools.getNetworkType(mContext, tm);
				
				cell.put("cid", ((GsmCellLocation) cl).getCid());
				
				cell.put("mcc",networkMccMnc[0]);
				cell.put("mnc",networkMccMnc[1]);
				
				// GPRS and EDGE are labelled gsm. LTE is labelled lte, with the getLac value
				// stored under the key tac. Every other network type is labelled umts.
				if(networkType==TelephonyManager.NETWORK_TYPE_GPRS || networkType==TelephonyManager.NETWORK_TYPE_EDGE) {
					cell.put("lac", ((GsmCellLocation) cl).getLac());
					cell.put("technology", "gsm");
				} else if(networkType==TelephonyManager.NETWORK_TYPE_LTE){
					cell.put("tac", ((GsmCellLocation) cl).getLac());
					cell.put("technology", "lte");
				} else {
					cell.put("lac", ((GsmCellLocation) cl).getLac());
					cell.put("technology", "umts");
				}
				
				obj.put("serving_cell", cell);
			}
		} catch(Exception e) {}
		
		return obj;
	}
	
	public boolean isRunning() {
		return mIsRunning;
	}
}
