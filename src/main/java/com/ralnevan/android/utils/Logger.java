/*
 * Gates calls to android.util.Log behind one static flag per level. Debug and verbose start off
 * and can be switched at runtime through their setters. Info, warn and error start on, and no
 * method here changes them. Each level has a plain form and a form that also passes a Throwable,
 * so its stack trace is logged. The flags are shared by the whole process, so a setter call
 * affects every tag.
 */
package com.ralnevan.android.utils;

import android.util.Log;

/**
 * <p>
 * Wrapper class for reporting application logs onto the Android Log system (see {@link Log}).
 * Each log level can be enabled or disabled.
 * </p>
 */
public final class Logger {
	
	/* Shortcut method for Android logcat at "VERBOSE" level. */
	public static void verbose(String tag, String msg) {
		// When the flag is off, the caller has already built the message string; only the write to
		// the log is skipped.
		if (verboseEnabled) {
			Log.v(tag, msg);
		}
	}

	/* Shortcut method for Android logcat at "VERBOSE" level. */
	public static void verbose(String tag, String msg, Throwable e) {
		if (verboseEnabled) {
			Log.v(tag, msg, e);
		}
	}
	
	/* Shortcut method for Android logcat at "DEBUG" level. */
	public static void debug(String tag, String msg) {
		if (debugEnabled) { 
			Log.d(tag, msg);
		}
	}

	/* Shortcut method for Android logcat at "DEBUG" level. */
	public static void debug(String tag, String msg, Throwable e) {
		if (debugEnabled) {
			Log.d(tag, msg, e);
		}
	}

	/* Shortcut method for Android logcat at "INFO" level. */
	public static void info(String tag, String msg) {
		if (infoEnabled) {
			Log.i(tag, msg);
		}
	}

    /* Shortcut method for Android logcat at "INFO" level. */
	public static void info(String tag, String msg, Throwable e) {
		if (infoEnabled) {
			Log.i(tag, msg, e);
		}
	}
	
	/* Shortcut method for Android logcat at "WARN" level. */
	public static void warn(String tag, String msg) {
		if (warnEnabled) {
			Log.w(tag, msg);
		}
	}
	
	/* Shortcut method for Android logcat at "WARN" level. */
	public static void warn(String tag, String msg, Throwable e) {
		if (warnEnabled) {
			Log.w(tag, msg, e);
		}
	}
	
	/* Shortcut method for Android logcat at "ERROR" level. */
	public static void error(String tag, String msg) {
		if (errorEnabled) {
			Log.e(tag, msg);
		}
	}

    /* Shortcut method for Android logcat at "ERROR" level. */
	public static void error(String tag, String msg, Throwable e) {
		if (errorEnabled) {
			Log.e(tag, msg, e);
		}
	}

	/* Short names of the levels above. */
	public static void v(String tag, String msg) { verbose(tag, msg); }
	public static void v(String tag, String msg, Throwable e) { verbose(tag, msg, e); }
	public static void d(String tag, String msg) { debug(tag, msg); }
	public static void d(String tag, String msg, Throwable e) { debug(tag, msg, e); }
	public static void i(String tag, String msg) { info(tag, msg); }
	public static void i(String tag, String msg, Throwable e) { info(tag, msg, e); }
	public static void e(String tag, String msg) { error(tag, msg); }
	public static void e(String tag, String msg, Throwable e) { error(tag, msg, e); }

	public static void setDebugEnabled(boolean debugLogEnabled) {
		// Takes effect for every later debug call anywhere in the process, because the flag is
		// static.
		debugEnabled = debugLogEnabled;
	}
	
	public static void setVerboseEnabled(boolean verboseLogEnabled) {
		// Works the same way as setDebugEnabled, for the verbose level only.
		verboseEnabled = verboseLogEnabled;
	}
	
	// =================================================================================================================
	// Members
	// =================================================================================================================

	/** If true, write all debug logs to Android system log, otherwise do not record. **/
	private static boolean debugEnabled = false;
	/** If true, write all info logs to Android system log, otherwise do not record. **/
	private static boolean infoEnabled = true;
	/** If true, write all verbose logs to Android system log, otherwise do not record. **/
	private static boolean verboseEnabled = false;
	/** If true, write all warn logs to Android system log, otherwise do not record. **/
	private static boolean warnEnabled = true;
	/** If true, write all error logs to Android system log, otherwise do not record. **/
	private static boolean errorEnabled = true;
	
}
