package com.bralatro.mcc.api.routetracker;

import com.bralatro.mcc.api.queue.QueueString;

/**
 * Queued recorded routes as XML (RouteTrackerQueue.getRoutesXml).
 */
public class RouteTrackerQueueString extends QueueString {

	public RouteTrackerQueueString(String contentType) {
		super(contentType);
	}
}
