package com.bralatro.mcc.api.datamonitor;

import com.bralatro.mcc.api.queue.QueueString;

/**
 * Queued data usage reports as XML (DataMonitorQueue.getDataReportsXml).
 */
public class DataMonitorQueueString extends QueueString {

	public DataMonitorQueueString(String contentType) {
		super(contentType);
	}
}
