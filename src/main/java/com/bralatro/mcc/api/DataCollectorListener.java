package com.bralatro.mcc.api;

import android.location.Location;

/**
 * Told by DataCollector when the collected state changes.
 */
public interface DataCollectorListener {

	/** Any part of the current state changed. */
	void dataCollectorChanged();

	void dataCollectorSignalStrengthChanged();

	void dataCollectorServiceStateChanged();

	void dataCollectorCellChanged();

	void dataCollectorCallStateChanged(int newCallState);

	void dataCollectorBatteryStateChanged();

	void dataCollectorLocationChanged(Location l);
}
