/*
 * Holds one message received from the server, plus a flag for whether it has been shown. It is
 * built either from a JSON object or by copying another message. Both constructors swallow any
 * exception, so a field they don't reach keeps its default: null strings, id 0, not displayed.
 * Action extras are stored as JSON text and parsed back into a JSONObject on each getActionExtras
 * call.
 */
package com.bralatro.mcc.api.broadcastmessage;

import java.io.Serializable;

import org.json.JSONObject;

public class BroadcastMessage implements Serializable {
	
	private static final long serialVersionUID = -4180240586728324904L;
	
	public static final String TYPE_NOTIFICATION_UPDATE = "notification_update";
	public static final String TYPE_NOTIFICATION_GENERAL = "notification_general";
	public static final String TYPE_NOTIFICATION_QUESTIONNAIRE = "notification_questionnaire";
	
	public static final String ACTION_OPEN_APP = "open_app";
	public static final String ACTION_QUESTIONNAIRE = "questionnaire";
	public static final String ACTION_CHECK_FOR_UPDATES = "check_for_updates";
	
	private long mId;
	private String mTitle;
	private String mBody;
	private String mType;
	private String mAction;
	private String mActionExtrasJsonString;
	private boolean mDisplayed = false;

	
	/**
	 * A null msg throws inside the try and is swallowed, so every field keeps its default.
	 */
	public BroadcastMessage(BroadcastMessage msg) {
		try {
			mId = msg.getId();
			mTitle = msg.getTitle();
			mBody = msg.getBody();
			mType = msg.getType();
			mAction = msg.getAction();
			mActionExtrasJsonString = msg.getActionExtrasJsonString();
			mDisplayed = msg.hasBeenDisplayed();
		} catch(Exception e) {
		}
	}
	
	/**
	 * Every key is optional. If a value has the wrong type, for example an action_value that is
	 * not an object, its getter throws and parsing stops there. Only the fields read before that
	 * point are kept. The action value comes from the action_type key.
	 */
	public BroadcastMessage(JSONObject obj) {
		try {
			if(obj.has("id")) {
				mId = obj.getLong("id");
			}
			if(obj.has("title")) {
				mTitle = obj.getString("title");
			}
			if(obj.has("body")) {
				mBody = obj.getString("body");
			}
			if(obj.has("type")) {
				mType = obj.getString("type");
			}
			if(obj.has("action_type")) {
				mAction = obj.getString("action_type");
			}
			if(obj.has("action_value")) {
				mActionExtrasJsonString = obj.getJSONObject("action_value").toString();
			}
		} catch(Exception e) {
		}
	}

	public long getId() {
		return mId;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getBody() {
		return mBody;
	}
	
	public String getType() {
		return mType;
	}
	
	public void setDisplayed(boolean v) {
		mDisplayed = v;
	}
	
	public boolean hasBeenDisplayed() {
		return mDisplayed;
	}
	
	public String getAction() {
		return mAction;
	}
	
	public String getActionExtrasJsonString() {
		return mActionExtrasJsonString;
	}
	
	/**
	 * Builds a new object on every call. If parsing throws, it returns an empty object instead of
	 * null.
	 */
	public JSONObject getActionExtras() {
		JSONObject object;
		try {
			object = new JSONObject(mActionExtrasJsonString);
		} catch(Exception e) {
			object = new JSONObject();
		}
		
		return object;
	}
	
	@Override
	public String toString() {
		return "ID:"+mId+"  TITLE:"+mTitle+"  BODY:"+mBody+"  TYPE:"+mType+"  ACTION:"+mAction+" EXTRAS:"+mActionExtrasJsonString;
	}
}
