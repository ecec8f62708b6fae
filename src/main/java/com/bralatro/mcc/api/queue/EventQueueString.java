package com.bralatro.mcc.api.queue;

/**
 * JSON array of queued event reports (EventQueue.toJsonEventQueueString).
 */
public class EventQueueString extends QueueString {

	public EventQueueString(String contentType) {
		super(contentType);
	}
}
