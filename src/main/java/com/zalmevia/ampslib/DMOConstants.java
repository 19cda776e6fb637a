package com.zalmevia.ampslib;

/**
 * Constants shared by the asset manager classes.
 *
 */
public class DMOConstants {
	/**
	 * Log tag of the library
	 */
	public static final String		TAG = "AMPS";

	/**
	 * Enables the library's debug log messages
	 */
	public static final boolean		DEBUG_LOGGING = true;
}
