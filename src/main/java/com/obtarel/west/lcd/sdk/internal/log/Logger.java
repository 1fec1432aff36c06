/*
 * Gates each Android log level behind a flag before passing the call to android.util.Log. Debug
 * output depends on Capabilities.isDebugLog instead of a local flag, so it stays off until
 * Capabilities has been initialised.
 */
package com.obtarel.west.lcd.sdk.internal.log;

import android.util.Log;

import com.obtarel.west.lcd.sdk.internal.model.Capabilities;

public class Logger {
	/**
	 * These flags are private and nothing in this class writes them, so verbose stays off and
	 * info, warn and error stay on.
	 */
	private static boolean verboseEnabled = false;
	private static boolean infoEnabled = true;
	private static boolean warnEnabled = true;
	private static boolean errorEnabled = true;
	
	public static void verbose( String tag, String str )
	{
		if (verboseEnabled) {
			Log.v(tag, str);
		}
	}
	
	public static void debug( String tag, String str )
	{
		// isDebugLog returns false before Capabilities.init has run, and also when lcd.json
		// enables neither sandbox nor staging.
		if (Capabilities.isDebugLog()) {
			Log.d(tag, str);
		}
	}
	
	public static void info( String tag, String str )
	{
		if (infoEnabled) {
			Log.i(tag, str);
		}
	}
	
	public static void warn( String tag, String str )
	{
		if (warnEnabled) {
			Log.w(tag, str);
		}
	}
	
	public static void error( String tag, String str )
	{
		if (errorEnabled) {
			Log.e(tag, str);
		}
	}
	
	public static void errorWithCause( String tag, String str, Throwable e)
	{
		if (errorEnabled) {
			Log.e(tag, str, e);
		}
	}
}
