package com.bralatro.mcc.api;

import com.bralatro.mcc.api.types.AlertEvent;

/**
 * Told by AlertCollector when an alert (no service, no data, dropped call...) starts and ends;
 * alertType is one of the AlertCollector *_ALERT constants.
 */
public interface AlertCollectorListener {

	void alertEventStarted(AlertEvent event, int alertType);

	void alertEventEnded(AlertEvent event, int alertType, boolean queueImmediately);
}
