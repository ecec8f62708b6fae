package com.bralatro.mcc.api.reportedproblems;

import com.bralatro.mcc.api.queue.QueueString;

/**
 * Queued reported-problem messages as XML (ReportedProblemMessageQueue.getMessagesXml).
 */
public class ReportedProblemMessageQueueString extends QueueString {

	public ReportedProblemMessageQueueString(String contentType) {
		super(contentType);
	}
}
