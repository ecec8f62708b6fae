package com.bralatro.mcc.api.queue;

import java.util.ArrayList;

/**
 * The body of one upload built from a queue, with the uids of the queued items it holds, so
 * that exactly those items can be removed (or marked sent) once the server took it.
 */
public class QueueString {

	private final ArrayList<String> mUids = new ArrayList<String>();
	private String mString = "";

	public QueueString(String contentType) {
	}

	public void addUid(String uid) {
		mUids.add(uid);
	}

	public ArrayList<String> getUids() {
		return mUids;
	}

	public void setString(String body) {
		mString = body;
	}

	public String getString() {
		return mString;
	}

	/**
	 * The number of queued items in the body.
	 */
	public int size() {
		return mUids.size();
	}

	@Override
	public String toString() {
		return mString;
	}
}
