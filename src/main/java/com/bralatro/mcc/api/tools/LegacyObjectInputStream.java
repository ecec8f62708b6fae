/*
 * Deserializes objects that were written under old class names by renaming each matching class
 * descriptor to its new package before the class is resolved.
 */
package com.bralatro.mcc.api.tools;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;

public class LegacyObjectInputStream extends ObjectInputStream {
	
	// Old class name, New class name
	public static final String CLASS_MAPPING[][] = {
		
		{"com.bralatro.datalogger.core.batterymanager.BatteryMonitor", "com.bralatro.mcc.api.batterymonitor.BatteryMonitor"},
		{"com.bralatro.datalogger.core.batterymanager.DailyBatteryUsage", "com.bralatro.mcc.api.batterymonitor.DailyBatteryUsage"},
		{"com.bralatro.datalogger.core.registration.RegistrationDetails", "com.bralatro.mcc.api.registration.RegistrationDetails"},
		{"com.bralatro.datalogger.core.types.DataCollection", "com.bralatro.mcc.api.types.DataCollection"},
		{"com.bralatro.datalogger.core.types.NeighbouringCell", "com.bralatro.mcc.api.types.NeighbouringCell"},
		{"com.bralatro.datalogger.core.types.NeighbouringCellList", "com.bralatro.mcc.api.types.NeighbouringCellList"},
		{"com.bralatro.datalogger.core.types.AlertEvent", "com.bralatro.mcc.api.types.AlertEvent"},
		{"com.bralatro.datalogger.core.reportedproblems.ReportedProblem", "com.bralatro.mcc.api.reportedproblems.ReportedProblem"},
		{"com.bralatro.datalogger.core.reportedproblems.ReportedProblemMessage", "com.bralatro.mcc.api.reportedproblems.ReportedProblemMessage"},
		{"com.bralatro.datalogger.core.routetracker.RecordedRoute", "com.bralatro.mcc.api.routetracker.RecordedRoute"},
		{"com.bralatro.datalogger.core.routetracker.RecordedRoutePoint", "com.bralatro.mcc.api.routetracker.RecordedRoutePoint"}
	};

	public LegacyObjectInputStream(InputStream in) throws IOException {
		super(in);
	}
	
	@Override
	protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
		// The base stream reads the descriptor as it was stored; renaming it afterwards makes
		// resolveClass look up the new name.
		ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();
		
		try {
			String className = resultClassDescriptor.getName();
			for (int i = 0; i < CLASS_MAPPING.length; i++) {
				if (className.equals(CLASS_MAPPING[i][0])) {
					Log.i(getClass().getName(), "Converting " + CLASS_MAPPING[i][0] + " -> " + CLASS_MAPPING[i][1]);
					String replacement = CLASS_MAPPING[i][1];
					try {
						// ObjectStreamClass has no public setter, so its private className field
						// is set by reflection. If that fails, the error is logged and the
						// descriptor is returned with its old name.
						Field classNameField = resultClassDescriptor.getClass().getDeclaredField("className");
						classNameField.setAccessible(true);
						classNameField.set(resultClassDescriptor, replacement);
					} catch (Exception e) {
						Log.e(getClass().getName(), "Error", e);
					}
					break;
				}
			}
			
		} catch (Exception e) {
		}
		
		return resultClassDescriptor;
	}	
}
