/*
 * Holds one battery snapshot (state, charge level and plugged state), set once by the constructor,
 * and renders it as a <battery> XML fragment.
 */
package com.bralatro.mcc.api.routetracker;

import java.io.Serializable;

public class RouteBattery implements Serializable 
{
	private static final long serialVersionUID = 5431439028069824624L;
	
	private String mState = "discharging";
	private int mLevel = 100;
	private String mPluggedState = "unplugged";
	
	public RouteBattery(String batteryState, int level, String pluggedState)
	{
		mState = batteryState;
		mLevel = level;
		mPluggedState = pluggedState;
	}
	
	// Return the XML version of this battery state
	public String toXmlString()
	{

		// Create the XML header
		StringBuffer sb = new StringBuffer();

		sb.append("<battery>");

		sb.append("<state>" + this.mState + "</state>");
		// Levels outside 0..100, such as -1, drop the <level> element. State and plugged strings
		// are written without escaping.
		if(mLevel >= 0 && mLevel <= 100)
		{
			sb.append("<level>" + this.mLevel + "</level>");
		}
		sb.append("<plugged>" + this.mPluggedState + "</plugged>");

		// Close battery block
		sb.append("</battery>");

		return sb.toString();
	}
}
