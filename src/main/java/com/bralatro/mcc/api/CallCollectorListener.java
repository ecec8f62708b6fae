package com.bralatro.mcc.api;

import com.bralatro.mcc.api.types.AlertEvent;

/**
 * Told by CallCollector when a call event starts and ends, and by CallCollectorPingSampler when
 * the MOS score of a call has been worked out from its ping samples.
 */
public interface CallCollectorListener {

	void callEventStarted(AlertEvent event, int alertType);

	void callEventEnded(AlertEvent event, int alertType);

	void callEventMosScoreCalculated(double mos, int ping, int jitter);
}
