/*
 * Holds the API's version and build strings as constants.
 */
package com.bralatro.mcc.api;

public class MccApiInfo {
	
	public static final String VERSION = "1.0.24";
	public static final String BUILD = "170503";
	
	public MccApiInfo() {}
	
}
